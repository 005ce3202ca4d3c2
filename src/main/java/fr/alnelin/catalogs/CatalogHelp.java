/*
 * Shows a title-less help window holding a gallery of four help pages, with a description and
 * left/right arrows that follow the selected page. onCreate first measures the screen, then sizes
 * the window. On devices UiUtils.isRealTablet accepts, it sizes a centred window from the screen
 * size and the action-bar height; on other devices it uses the full screen. A contact icon opens
 * CatalogContact, and a touch that ends outside the window closes this activity.
 */
package fr.alnelin.catalogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import fr.alnelin.BaseActivity;
import fr.alnelin.R;
import fr.alnelin.utils.UiUtils;

public class CatalogHelp extends BaseActivity {
		
	public static final String TAG = CatalogHelp.class.getSimpleName();
	Context context;
	/**
	 * Pixel sizes of the display, read before super.onCreate; screen_height is reduced further on
	 * Honeycomb.
	 */
	private int screen_width;
	private int screen_height;
	private int window_height;
	private int window_width;
	

    /**
     * Description strings indexed by gallery position, so the gallery's adapter may offer at most
     * four items; position 3 is treated as the last page below.
     */
    private final Integer[] mDescIds = new Integer[] {
    		R.string.kta_dbtap_description,
    		R.string.kta_zoom_description,
    		R.string.kta_tap_description,
    		R.string.kta_lecture_description,
    };

    /** Called when the activity is first created. */
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		//get screen size
 		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screen_width = metrics.widthPixels;
		screen_height = metrics.heightPixels;
		
 		// Requested before setContentView, as Android requires for window features.
 		requestWindowFeature(Window.FEATURE_NO_TITLE);
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.catalog_help);
 		context = this;
 		UiUtils.checkSize(this);
 		
 		
 		// For example, at density 1.5 the reduction is ceil(48 * 1.5) = 72 px.
 		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB ) // if version is honeyComb
 		{
 			//subtract 48dp from the available height
 			screen_height -= Math.ceil(48 * getResources().getDisplayMetrics().density);
 		}
 		
    	if(UiUtils.isRealTablet(context)) //the real one
    	{
	 		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	    	{
	 			// Portrait example: an 800 x 1280 screen with a 64 px action-bar height gives a
	 			// window 736 px wide and 1280*0.5 - 64 = 576 px high.
	 			window_width = (int)(screen_width - getResources().getDimension( R.dimen.actionbar_height) );
	    		window_height = (int)(screen_height*0.5 - getResources().getDimension( R.dimen.actionbar_height) );  		
	    		
	    	}
	 		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	    	{
	 			
	    		// Landscape example: a 1280 x 800 screen with a 64 px action-bar height gives
	    		// 1280*0.6 = 768 px wide and 800 - 128 = 672 px high.
	    		window_width = (int)(screen_width*(0.6) );
	    		window_height = (int)(screen_height - 2*getResources().getDimension( R.dimen.actionbar_height) );
	 	
	    	}
	 		
	 		this.getWindow().setGravity(Gravity.CENTER);
    	}else {
    		  		
    		window_width = screen_width;
    		window_height =  screen_height;
    		
    		
    	}
 		
		
		getWindow().setLayout(window_width, window_height);
		

		final Gallery gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapterKtaHelp(this));
        
        final TextView photo_desc = (TextView)findViewById(R.id.photo_desc);
        final ImageView icon_d = (ImageView)findViewById(R.id.goRight);
        final ImageView icon_g = (ImageView)findViewById(R.id.goLeft);

        
        gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				photo_desc.setText(mDescIds[position]);
				
				// Both arrows are shown first, so that moving away from an end page brings back
				// the arrow hidden there; then the left arrow is hidden on the first page and the
				// right one on the last.
				icon_g.setVisibility(View.VISIBLE);
				icon_d.setVisibility(View.VISIBLE);
				
				if(position == 0)
				{
					icon_g.setVisibility(View.GONE);
				}
				
				if(position == 3)
				{
					icon_d.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        	
        });
        
        ImageView contact = (ImageView)findViewById(R.id.catalog_contact);
        contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(CatalogHelp.this,CatalogContact.class);			
				startActivity(i);
			}
        	
        });
		
	}
 	
 	
 	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	boolean ret = true;
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_UP:
    		
    		// close the activity when the touch ends outside of its window
    		Rect r = new Rect(0,0,0,0);
    		getWindow().getDecorView().getHitRect(r);
    		boolean res = r.contains((int)event.getX(), (int)event.getY());
    		if((res ==  false))
    		{
    			finish();
    		}else
    		{ret = super.onTouchEvent(event);}
    		
    		break;
    	default:
    		ret = super.onTouchEvent(event);
    		break;
    	}
    	return ret;
    }
}
