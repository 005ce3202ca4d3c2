/*
 * Builds the rows of a navigation drawer list from a list of ConfigTask entries. getItemViewType
 * picks one of three row kinds from each entry's type string, and getViewTypeCount tells the list
 * there are three. For each position, getView inflates a new row for that kind and fills it from
 * the entry. It fills an icon, a title and a subtitle for menu and settings rows, and only a title
 * for separators. Icon names are turned into drawable resource ids of the app's own package at run
 * time.
 */
package fr.alnelin.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.alnelin.R;
import fr.alnelin.config.ConfigTask;

import java.util.ArrayList;
import java.util.Locale;

/**Custom listview adapter for navigation menu
 * */
public class DrawerMenuAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Holds the caller's list by reference, not a copy, so the row count and contents follow that
     * list.
     */
    ArrayList<ConfigTask> mList;

    /**
     * These values are view types, so each must stay in the range 0 to TYPE_MAX_COUNT - 1.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_SETTINGS = 2;
    private static final int TYPE_MAX_COUNT = 3;

    public DrawerMenuAdapter(Context context, ArrayList<ConfigTask> list) {
        super();
        mContext = context;
        mList = list;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class ViewHolder {
        public ImageView iv_menu_item;
        public TextView tv_title_menu_item, tv_subtitle_menu_item;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the ConfigTask at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {        
        return 0;
    }

    @SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	int type = getItemViewType(position);

    	ViewHolder holder = new ViewHolder();
		switch (type) {
		case TYPE_ITEM:
			convertView = mInflater.inflate(R.layout.menu_item, null);
			holder.iv_menu_item = (ImageView) convertView.findViewById(R.id.iv_menu);
			holder.tv_title_menu_item = (TextView) convertView.findViewById(R.id.tv_titlemenu);
			holder.tv_subtitle_menu_item = (TextView) convertView.findViewById(R.id.tv_subtitlemenu);
		
			convertView.setTag(holder);
			
			//Menu top (id = 0)
			if("0".equals(mList.get(position).getMenu()))
			{	
				// For top-menu entries the icon name is reduced before lookup: "iOs_Home.png"
				// loses its prefix and suffix and is lowercased with French rules, giving the
				// drawable name "home".
				if(mList.get(position).getIconMore() != null)
					holder.iv_menu_item.setImageResource(mContext.getResources().getIdentifier(mList.get(position).getIconMore().replace("iOs_", "").replace(".png", "").toLowerCase(Locale.FRANCE), "drawable", mContext.getPackageName()));			
			}
			//Menu section
			else
			{
				// Section entries only lose ".png", with no prefix removal or lowercasing, so
				// "news.png" looks up the drawable "news".
				holder.iv_menu_item.setImageResource(mContext.getResources().getIdentifier(mList.get(position).getIcon().replace(".png",""), "drawable", mContext.getPackageName()));
			}
			
			// && binds tighter than ||, so the icon shows when iconMore is non-null and non-empty,
			// or when the entry is not in menu "0". A top-menu entry with no iconMore gets no
			// icon.
			if(mList.get(position).getIconMore() != null && !mList.get(position).getIconMore().isEmpty()|| !"0".equals(mList.get(position).getMenu())){
				holder.iv_menu_item.setVisibility(View.VISIBLE);
			}else{
				holder.iv_menu_item.setVisibility(View.GONE);
			}
			
			holder.tv_title_menu_item.setText(mList.get(position).getTitle());
			
			 if(mList.get(position).getSubtitle()!=null)
			 {
				 holder.tv_subtitle_menu_item.setText(mList.get(position).getSubtitle());
				 holder.tv_subtitle_menu_item.setVisibility(View.VISIBLE);
			 }else{
				 holder.tv_subtitle_menu_item.setVisibility(View.GONE);
			 }
			break;
		case TYPE_SEPARATOR:
			convertView = mInflater.inflate(R.layout.list_separator, null);
			holder.tv_title_menu_item = (TextView) convertView.findViewById(R.id.tv_titlemenu);
			
			 if(mList.get(position).getTitle()!=null)
			 {
				 holder.tv_title_menu_item.setVisibility(View.VISIBLE);
				 holder.tv_title_menu_item.setText(mList.get(position).getTitle());
			 }else{
				 holder.tv_title_menu_item.setVisibility(View.GONE);
			 }
			break;
		case TYPE_SETTINGS:
			convertView = mInflater.inflate(R.layout.menu_item, null);
			holder.iv_menu_item = (ImageView) convertView.findViewById(R.id.iv_menu);
			holder.tv_title_menu_item = (TextView) convertView.findViewById(R.id.tv_titlemenu);
			holder.tv_subtitle_menu_item = (TextView) convertView.findViewById(R.id.tv_subtitlemenu);
		
			convertView.setTag(holder);
			holder.iv_menu_item.setImageResource(mContext.getResources().getIdentifier(mList.get(position).getIcon().replace(".png",""), "drawable", mContext.getPackageName()));
			holder.tv_title_menu_item.setText(mList.get(position).getTitle());
			
			 // Unlike normal items, which hide the subtitle only when it is null, settings rows
			 // hide it when it is an empty string.
			 if(!mList.get(position).getSubtitle().isEmpty())
			 {
				 holder.tv_subtitle_menu_item.setText(mList.get(position).getSubtitle());
				 holder.tv_subtitle_menu_item.setVisibility(View.VISIBLE);
			 }else{
				 holder.tv_subtitle_menu_item.setVisibility(View.GONE);
			 }
			break;
		}
        return convertView;
    }

    /**Method overide for check item display type
     * @see android.widget.BaseAdapter#getItemViewType(int)*/
    @Override
    	public int getItemViewType(int position) {
    		// "separator" gives 1 and "pushSettings" gives 2. Any other type, including null,
    		// gives 0, because "separator".equals(null) is false.
    		return (("separator".equals(mList.get(position).getType()))?(TYPE_SEPARATOR):((("pushSettings".equals(mList.get(position).getType()))?TYPE_SETTINGS:TYPE_ITEM)));
    	}

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

}
