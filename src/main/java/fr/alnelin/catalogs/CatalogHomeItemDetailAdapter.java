package fr.alnelin.catalogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.alnelin.R;

import java.util.ArrayList;

/**
 * Adapter to display the entries of a summary group in the list below its image
 **/
public class CatalogHomeItemDetailAdapter extends ArrayAdapter<SpecialObject> {

	private final Context mContext;
	private final int layoutResId;
	private final int width;

	public CatalogHomeItemDetailAdapter(Context context, ArrayList<SpecialObject> objects, int layoutResourceId, int width) {
		super(context, layoutResourceId, objects);
		mContext = context;
		layoutResId = layoutResourceId;
		this.width = width;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(layoutResId, parent, false);
		}
		TextView label = (TextView) convertView.findViewById(R.id.tv_catalog_home_list_item);
		label.setText(getItem(position).getLib());
		// the width of the detail list is known once its group was tapped
		if (width > 0) {
			label.setWidth(width);
		}
		return convertView;
	}
}
