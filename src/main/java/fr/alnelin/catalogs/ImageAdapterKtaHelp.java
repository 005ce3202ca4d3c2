/*
 * Feeds a gallery a fixed array of four help drawables, one ImageView per position, each filling
 * its cell and scaled to fit inside it.
 */
package fr.alnelin.catalogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import fr.alnelin.R;

/**
 * The pictures of the catalog help gallery, one per help text of CatalogHelp (same order).
 */
public class ImageAdapterKtaHelp extends BaseAdapter {

	private final Context mContext;

	private final Integer[] mImageIds = {
			R.drawable.kta_help_dbtap,
			R.drawable.kta_help_zoom,
			R.drawable.kta_help_tap,
			R.drawable.kta_help_lecture,
	};

	public ImageAdapterKtaHelp(Context context) {
		mContext = context;
	}

	public int getCount() {
		return mImageIds.length;
	}

	public Object getItem(int position) {
		return mImageIds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled ImageView from the gallery is reused and anything else is replaced by a new
		// one, so only the resource and layout need setting each time.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		imageView.setImageResource(mImageIds[position]);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Gallery.LayoutParams are used because the parent is a Gallery.
		imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}
}
