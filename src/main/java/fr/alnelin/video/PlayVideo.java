/*
 * Screen that plays the videos of one category in swipeable tabs. onCreate reads the category id,
 * title and base link from the launching intent, builds the folder and XML index addresses, and
 * queues a Volley GET for the index. On success the XML is parsed into categ_items and the pager
 * and tab strip are built, one PlayVideoFragment per entry; the adapter is only set after
 * categ_items is filled, since getCount reads it. Fragments register in a static map keyed by
 * position so the page-change listener can pause the page being left.
 */
package fr.alnelin.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import fr.alnelin.BaseActivity;
import fr.alnelin.R;
import fr.alnelin.utils.UiUtils;
import fr.volleycache.VolleySingleton;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class PlayVideo extends BaseActivity{

	final String TAG = getClass().getSimpleName();
	int current_categ_id = 0;
	/**
	 * Position of the page currently shown; the page-change listener reads it as the page being
	 * left before overwriting it with the new position.
	 */
	int selected_categ_id = 0;
	String current_categ_link = "";
	String current_categ_xml_link = "";
	String current_categ_title = "";
	List<Subcategory> categ_items;
	
	
	Context mContext;
	
	public Toolbar toolbar;
    DrawerLayout mDrawerLayout;
    
    SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	ViewPager pager;
	PagerSlidingTabStrip tabs;
	
	FrameLayout blackMask;
	
	ProgressBar loading;
	
	/**
	 * Static, so it is shared by every instance of this screen and outlives each one; an entry is
	 * replaced by key when a fragment for the same position is created again.
	 */
	static HashMap<String, PlayVideoFragment> fragments =  new HashMap<String, PlayVideoFragment>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = PlayVideo.this;
		prefs = mContext.getSharedPreferences("AlnelinPrefs", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		setContentView(R.layout.play_video);

		current_categ_id = getIntent().getExtras().getInt("categ_id");
		current_categ_title = getIntent().getExtras().getString("categ_title");
		
		blackMask = (FrameLayout) findViewById(R.id.black_mask);
		loading = (ProgressBar) findViewById(R.id.progressBar);
		loading.setVisibility(View.VISIBLE);
		
		toolbar = (Toolbar) findViewById(R.id.video_toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
                  
        toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_theme)); 
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(current_categ_title);
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
        
        // Hide the black mask once the opening animation is over
        Handler handler = new Handler();  
        Runnable r = new Runnable() {
          @Override
          public void run() {
        	  blackMask.setVisibility(View.GONE);
          	}
        };     
        // The delay comes from the video_anim_duration resource, so the mask disappears when the
        // entry animation is expected to end.
        handler.postDelayed(r, mContext.getResources().getInteger(R.integer.video_anim_duration));
        
		current_categ_link =  getIntent().getExtras().getString("categ_id_link");
		// DecimalFormat("00") pads the id to at least two digits: with id 3 and base link "base",
		// the folder becomes "base/video03/" and the next line gives "base/video03/video03.xml";
		// an id of 123 stays "123".
		current_categ_link = current_categ_link + "/video" + new DecimalFormat("00").format(current_categ_id) + "/" ;
		current_categ_xml_link = current_categ_link + "video" + new DecimalFormat("00").format(current_categ_id) + ".xml";

		request(current_categ_xml_link);
	}
	
	/**
	 * Sends the GET through the shared Volley queue; both listeners hide the spinner, and only the
	 * success path builds the tabs, so a failed request leaves the screen without pages.
	 */
	public void request(final String link) {
		
		RequestQueue queue = VolleySingleton.getInstance(mContext).getRequestQueue();
		
		Response.Listener<String> succesListener = new Response.Listener<String>() {
			
			@Override
			public void onResponse(String result) {
				loading.setVisibility(View.GONE);

				categ_items = new VideoSubcategoryParser().parse(result);
				loadContent();
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				loading.setVisibility(View.GONE);

				// The connection check comes first so its message takes priority; otherwise
				// Volley's message is shown when present, and a generic server message when not.
				if (!UiUtils.connectionAvailable(mContext)) UiUtils.showAlert(mContext, R.string.no_connexion);
				else if(error.getMessage() != null) UiUtils.showAlert(mContext, error.getMessage());
				else UiUtils.showAlert(mContext, R.string.no_server);
			}
		};
			
		StringRequest stringRequest = new StringRequest(Request.Method.GET, link, succesListener, errorListener);
	    
	    queue.add(stringRequest);

	}
	
	public void loadContent() {
		loadTabs();
	}
	
	public void loadTabs() {

		pager = (ViewPager) findViewById(R.id.video_pager);		
		pager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));	
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.video_tabs);			
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int pos) {
					// Pause the video of the page being left
					PlayVideoFragment fragm = VideoFragmentDataMapping.getFragmentById("video_viewpager_fragment" + selected_categ_id);
					if (fragm != null) {
						fragm.video.pause();
						fragm.mc.hide(); 
					} 
					selected_categ_id = pos;
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				
				@Override
				public void onPageScrollStateChanged(int state) {}
			});	
		}
	
	@Override
	public void onBackPressed() {
	   finish();
	   overridePendingTransition(R.anim.dummy_anim, R.anim.video_out);
	}
	
	// Keeps the created video fragments by id so that they can be found again from the pager
	static class VideoFragmentDataMapping {
        public static void initData() {
        	fragments =  new HashMap<String, PlayVideoFragment>();
        }
        
        public static void updateData(String fragmentId, PlayVideoFragment fragment) {
        	fragments.put(fragmentId, fragment);
        }
        
        public static PlayVideoFragment getFragmentById(String fragmentId) {
            return fragments.get(fragmentId);
        }
	}	
	/**
	 * FragmentStatePagerAdapter may destroy and recreate fragments as pages move away, so getItem
	 * can run several times for one position, each time registering a new fragment in the static
	 * map under the same key.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return categ_items.size();
		}

		@Override
		public Fragment getItem(int position) {
			PlayVideoFragment fragment = null;
			try {
				// Stores the full video address on the entry: folder "base/video03/" with name
				// "intro" and type "mp4" gives "base/video03/intro.mp4".
				categ_items.get(position).setVideo_link(current_categ_link + categ_items.get(position).getVideo_name() + "." + categ_items.get(position).getVideo_type());
				fragment = PlayVideoFragment.newInstance(categ_items.get(position).getVideo_link(), position);			
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fragment;
		}
		
		@Override
		public String getPageTitle (int position) {
			return categ_items.get(position).getTitle();
		}
	}
}
