/*
 * Binds a list of store items to list rows. getCount reports the list size, and getView inflates a
 * new row for each call, without reusing convertView. It fills the title, the labelled distance in
 * km and the address. It also asks the shared Volley image loader to load the store's visual into
 * the row image.
 */
package fr.alnelin.storelocator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import fr.alnelin.R;
import fr.volleycache.VolleySingleton;

import java.util.List;

/**
 * Represents the store item adapter
 * <ul>
 * <li>
 * Displaying the store icon, name, distance from the current position and address</li>
 * <li>
 * The more advanced UI work is done in store_list_item.xml</li>
 * </ul>
 */
public class StoreListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Kept by reference as passed, so rows follow the caller's list order and size.
     */
    private final List<StoreItem> mList;
    LayoutInflater inflater;

    public StoreListAdapter(final Context context, final List<StoreItem> list) {
        this.mContext = context;
        this.mList = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return mList.size();
    }

    /*
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /*
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so a store's id changes when the list is re-sorted.
        return position;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StoreItem store = mList.get(position);
        // Get rowView from inflater
        View rowView = inflater.inflate(R.layout.store_list_item, null);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.store_image);
        String link = store.getVisual();
        // A null or empty visual makes no request, leaving the layout's own image.
        if (link != null && !"".equals(link)) {
            // A default resource of 0 leaves the view unchanged while loading; image_holder is
            // shown only if loading fails.
            VolleySingleton.getInstance(mContext).getImageLoader().get(link, ImageLoader.getImageListener(imageView, 0, R.drawable.image_holder));
        }
        TextView title = (TextView) rowView.findViewById(R.id.store_title);
        TextView distance = (TextView) rowView.findViewById(R.id.text_distance);
        TextView address = (TextView) rowView.findViewById(R.id.text_address);

        title.setText(store.getLabel());
        // The distance is appended as-is; a distance of 2.5 shows the label text followed by
        // 2.5km.
        distance.setText(mContext.getResources().getString(R.string.distance_label)+store.getDistance()+"km");
        address.setText(store.getAddress());
        // Return rowView
        return rowView;
    }

}
