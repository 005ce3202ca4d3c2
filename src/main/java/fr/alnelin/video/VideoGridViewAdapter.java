/*
 * Shows a list of Category objects as a grid, inflating one cell per position with a remote image
 * and a three-part title. getView builds the image URL from a configured base path, the category
 * id and image type given to the constructor, and the item's image name. On extra-high-density
 * real tablets it switches to the @2x variant, then hands the URL to the shared Volley
 * ImageLoader, which shows a loading drawable and falls back to a placeholder.
 */
package fr.alnelin.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import fr.alnelin.R;
import fr.alnelin.utils.UiUtils;
import fr.volleycache.VolleySingleton;

import java.util.List;

public class VideoGridViewAdapter extends BaseAdapter {
	private final Context mContext;
	List<Category> list;
	LayoutInflater inflater;
	String image_type;
	int category_id;

	public VideoGridViewAdapter(Context context, List<Category> list, String image_type,int category_id) {
		this.mContext = context;
		this.list = list;
		this.image_type=image_type;
		this.category_id = category_id;
		this.inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category cat = list.get(position);

		View itemView = inflater.inflate(R.layout.video_grid_item, null);

		ImageView video_categ_image = (ImageView) itemView.findViewById(R.id.video_categ_image);
		
		// With base path "B", category_id 3, image name "foo" and type "jpg", this gives
		// "B/video3/foo.jpg".
		String url_image = UiUtils.getLinkFromConfig(mContext, "Imgvideopath") + "/video" + category_id + "/" + cat.getImage_name() + "." + image_type ;
		if(url_image!=null && !"".equals(url_image)){

			if(mContext.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH && UiUtils.isRealTablet(mContext)) {
				url_image = url_image.replace(("." + image_type), ("@2x." + image_type));
			}	

			VolleySingleton.getInstance(mContext).getImageLoader().get(url_image, ImageLoader.getImageListener(
					video_categ_image,
					R.drawable.image_holder_loanding,
					R.drawable.image_holder));
		}

		TextView video_categ_title = (TextView) itemView.findViewById(R.id.video_categ_title);
		// The title and titleM share the first line and the subtitle goes on a second line.
		video_categ_title.setText(cat.getTitle() + " " + cat.getTitleM() + "\n" + cat.getSubtitle());

		return itemView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
