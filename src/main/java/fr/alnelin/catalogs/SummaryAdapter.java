/*
 * Builds one row per top-level summary entry, each showing a remotely loaded image above a detail
 * list of that entry's child entries. getView inflates the row, asks the shared Volley image
 * loader for the image, saves a good download into the app's external files folder, and decodes
 * that saved file when the request fails. Tapping an image clears the selection flag on every
 * entry, marks the tapped one, then either starts a catalogue load (first entry) or refills its
 * detail list. In getView the selection flag decides whether the detail area shows. The click
 * handler writes listWidth, and later getView calls read it.
 */
package fr.alnelin.catalogs;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import fr.alnelin.R;
import fr.alnelin.catalog.CatalogActivity;
import fr.alnelin.config.ConfigTask;
import fr.alnelin.utils.LogUtils;
import fr.alnelin.utils.StretchyImageView;
import fr.alnelin.utils.UiUtils;
import fr.volleycache.VolleySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Adapter to display summary level items with their detail in a list view
 * below
 **/
public class SummaryAdapter extends ArrayAdapter<SpecialObject> {

	private final Context mContext;
	private final Integer layoutResId;
	/**
	 * Entries to display; each entry's selected flag is also the adapter's selection state.
	 */
	private final ArrayList<SpecialObject> niv1;
	String TAG = SummaryAdapter.class.getSimpleName();
	ProgressBar loading;
	File folder;
	/**
	 * SDK level and memory class are only passed on to CatalogActivity.loadFromUri when decoding
	 * the saved fallback image.
	 */
	int sdk;
	String imageExtension;
	ActivityManager activityManager;
	int memoryClass;
	/**
	 * Stays 0 until the first image tap stores the detail list's measured width; every detail
	 * adapter built before that gets width 0.
	 */
	int listWidth;
	/**
	 * URL prefix read from the config link "ImgSummaryLink"; an image URL is this prefix plus the
	 * entry's image name plus imageExtension.
	 */
	String imageBaseUrl;
	String imageName;

	public SummaryAdapter(Context context, ArrayList<SpecialObject> niv1,
			int layoutResourceId, String imageExtension, ProgressBar loading) {
		// The superclass gets no list, so its own storage stays empty; getCount and getItemId are
		// overridden to work from niv1 instead.
		super(context, layoutResourceId);
		this.imageBaseUrl = UiUtils.getLinkFromConfig(context, "ImgSummaryLink");
		sdk = Build.VERSION.SDK_INT;
		activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		memoryClass = activityManager.getMemoryClass();

		mContext = context;
		layoutResId = layoutResourceId;
		this.niv1 = niv1;
		// Downloaded images are kept in a SummaryModule folder under the app's external files
		// directory; mkdirs leaves an existing folder unchanged.
		folder = new File(mContext.getExternalFilesDir(null) + "/SummaryModule/");
		folder.mkdirs();
		this.imageExtension = imageExtension;
		this.loading = loading;
	}

	@Override
	public int getCount() {
		// The row count comes from niv1 rather than the empty superclass list.
		return niv1.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id because entries carry no id of their own.
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused, so each call builds a new row whose holder and listeners
		// belong to that row only.
		final View currentChild = inflator.inflate(layoutResId, null);
		// layout objects
		final ViewHolder holder = new ViewHolder();
		holder.image = (StretchyImageView) currentChild
				.findViewById(R.id.iv_catalog_home_item);
		holder.item_detail = (RelativeLayout) currentChild
				.findViewById(R.id.rl_catalog_home_item_detail);
		holder.lv_item_detail = (ListView) currentChild
				.findViewById(R.id.lv_catalog_home_item_detail);

		currentChild.setTag(holder);
		// For an entry image "cover" and extension ".jpg", the name is "cover.jpg": it is fetched
		// from imageBaseUrl + "cover.jpg" and saved as folder/cover.jpg.
		String imageName = niv1.get(position).getImg() + imageExtension;
		String imageUrl = imageBaseUrl + imageName;

		ImageLoader imageLoader = VolleySingleton.getInstance(mContext).getImageLoader();
		final File fImage = new File(folder, imageName);
		imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Image Load Error: " + error.getMessage());
                try {
                    // On a network failure the image is decoded from the previously saved copy; a
                    // read error is only printed and the image stays empty.
                    holder.image.setImageBitmap(CatalogActivity.loadFromUri(mContext, fImage, sdk, memoryClass));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                // Volley's ImageLoader can call onResponse with a null bitmap while the request is
                // still running, so only a real bitmap is shown and saved.
                if (response.getBitmap() != null) {
                    holder.image.setImageBitmap(response.getBitmap());
                    // The file is rewritten when it is missing or when UiUtils.hasToBeDownloaded
                    // decides the saved copy must be refreshed.
                    if (!fImage.exists() || UiUtils.hasToBeDownloaded(fImage, mContext)) {
                        LogUtils.LOGD(TAG, "save bitmap " + fImage.getName());
                        saveBitmapToFile(response.getBitmap(), fImage.getAbsolutePath());
                    }
                }
            }
        });
		
		// The detail list is filled for every row, selected or not, using the width recorded by
		// the last image tap.
		loadListView(holder.lv_item_detail, position, listWidth);
		
		// hide or show selected image detail
		if (niv1.get(position).isSelected()) {
			LogUtils.LOGD(TAG, "position " + position + " " + niv1.get(position).isSelected());
			// Hidden details use INVISIBLE rather than GONE, so the detail area keeps its space in
			// rows that are not selected.
			holder.item_detail.setVisibility(RelativeLayout.VISIBLE);
			holder.lv_item_detail.setVisibility(ListView.VISIBLE);
			holder.item_detail.setBackgroundColor(niv1.get(position).getColorWithAlpha());
		} else {
			holder.item_detail.setVisibility(RelativeLayout.INVISIBLE);
			holder.lv_item_detail.setVisibility(ListView.INVISIBLE);
		}
		
		// stretchable image
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// set all selections value to false
				for (int i = 0; i < niv1.size(); i++)
					niv1.get(i).setSelected(false);
				// The list redraws on a later layout pass, so the flag set just below still
				// appears in the rebuilt rows.
				notifyDataSetChanged();
				// set on click selection value to true
				niv1.get(position).setSelected(true);
				// get list view width for itemdetail view
				listWidth = holder.lv_item_detail.getWidth();
				LogUtils.LOGD(TAG, "listWidth in onItemClick " + listWidth);
				// open item details on image click
				openItemDetailList((RelativeLayout) currentChild, position, holder.item_detail, holder.lv_item_detail, listWidth);
			}
		});
		return currentChild;
	}
	
	/**
	 * Holds the three views of one row, found once in getView and captured by the listeners.
	 */
	class ViewHolder {
		StretchyImageView image;
		RelativeLayout item_detail;
		ListView lv_item_detail;
	}
	
	/**
	 * Save bitmap to file path
	 * 
	 * @param bitmap
	 *            - bitmap to save
	 * @param strFilePath
	 *            - file path to save bitmap
	 */
	void saveBitmapToFile(Bitmap bitmap, String strFilePath) {
	    // Always writes JPEG at quality 100, whatever imageExtension is; failures are printed and
	    // the file may be left partly written.
	    FileOutputStream out = null;
	    try {
	        out = new FileOutputStream(strFilePath);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (out != null) {
	                out.close();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * method to open item detail list
	 * 
	 * @param rl_item
	 *            : current image layout
	 * @param itemPos
	 *            : position of image
	 * @param rl_item_detail
	 *            : item detail layout in which list view is contained
	 * @param lv_item_detail
	 *            : item detail list view
	 * @param listWidth
	 *            : width of item detail list
	 */
	void openItemDetailList(final RelativeLayout rl_item, final int itemPos,
			RelativeLayout rl_item_detail, ListView lv_item_detail,
			int listWidth) {
		// Tapping the first entry never opens its details: its flag is cleared again and the
		// catalogue page it names is loaded. Any other entry only has its detail list rebuilt. The
		// page text must be a whole number, or parseInt throws.
		if (itemPos == 0) {
			niv1.get(0).setSelected(false);
			LoadCatalogue t = new LoadCatalogue(mContext, Integer.parseInt(niv1
					.get(itemPos).getPage()), loading);
			t.execute(new ConfigTask[] { UiUtils.getTaskFromConfig(mContext, "ktaSum") });
		} else
			loadListView(lv_item_detail, itemPos, listWidth);
	}
	
	/**
	 * Load list view
	 * 
	 * @param lv_item_detail
	 *            : item detail list view
	 * @param itemPos
	 *            : position of image
	 * @param listWidth
	 *            : width of item detail list
	 */
	void loadListView(ListView lv_item_detail,final int itemPos, int listWidth) {

		// Logs the number of child entries of the chosen entry, not the size of niv1.
		LogUtils.LOGD(TAG, "niv1 size " + niv1.get(itemPos).getObjects().size());

		CatalogHomeItemDetailAdapter itemsAdapter = new CatalogHomeItemDetailAdapter(
				mContext, niv1.get(itemPos).getObjects(), R.layout.catalog_home_list_item, listWidth);
		lv_item_detail.setAdapter(itemsAdapter);

		// To prevent levelwise swiping of list view
		lv_item_detail.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the parent views from taking over the gesture, so a drag inside the detail
				// list scrolls that list instead of its container.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				// Returning false lets the ListView still handle the event itself.
				return false;
			}
		});
		// set on item click listener to list item
		lv_item_detail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> ad, View v, int position,
					long id) {
				UiUtils.sendScreenStats(mContext.getString(R.string.pathLaunchCatalog));
				// Opens the catalogue page named by the tapped child entry; it uses the same
				// "ktaSum" task as tapping the first entry.
				LoadCatalogue t = new LoadCatalogue(mContext, Integer.parseInt(niv1.get(itemPos).getObjects().get(position).getPage()), loading);
				t.execute(new ConfigTask[] { UiUtils.getTaskFromConfig(mContext, "ktaSum") });
			}
		});
	}
}
