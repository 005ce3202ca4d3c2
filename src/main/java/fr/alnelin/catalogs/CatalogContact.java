/*
 * Shows the catalog_contact layout as a title-less activity that closes when its catalog_contact
 * view is clicked or when a touch ends outside its window.
 */
package fr.alnelin.catalogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import fr.alnelin.R;

public class CatalogContact extends Activity {
		
	public static final String TAG = CatalogContact.class.getSimpleName();
	Context mContext;
	
	
	
    /** Called when the activity is first created. */
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;		
		// Must come before setContentView, since Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.catalog_contact);
		findViewById(R.id.catalog_contact).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CatalogContact.this.finish();				
			}
		});
				
		
	}
	
 	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	boolean ret = true;
    	// Only ACTION_UP can close the activity; every other action, and an ACTION_UP inside the
    	// hit rectangle, gets Activity's default result.
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_UP:
    		
    		// close the activity when the touch ends outside of its window
    		Rect r = new Rect(0,0,0,0);
    		// The decor view's hit rectangle stands for the window's bounds in the containment
    		// test below.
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
