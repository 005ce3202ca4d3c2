/*
 * One pager page that streams a single video into a VideoView with a MediaController. newInstance
 * packs the address and position into the arguments and registers the new fragment in PlayVideo's
 * static map; onCreate reads them back, and onCreateView inflates the layout, wires the controller
 * and listeners, then starts playback if a connection is available. Navigation, error handling and
 * completion all read categ_items and pager from the hosting PlayVideo, so the fragment must be
 * attached to that activity after its list is loaded.
 */
package fr.alnelin.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import fr.alnelin.R;
import fr.alnelin.utils.LogUtils;
import fr.alnelin.utils.UiUtils;

public class PlayVideoFragment extends Fragment {
	
	String TAG = PlayVideoFragment.class.getSimpleName();
	
	PlayVideo mContext;
	FragmentManager mFragmentManager;
	
	View v;
	VideoView video;
	String video_link;
	ProgressBar loading;
	MediaController mc;
	int video_index = 0;
	
	/**
	 * video_id is the page position, and it also forms the map key "video_viewpager_fragment" +
	 * position that PlayVideo uses to pause this page.
	 */
	public static PlayVideoFragment newInstance(String video_link, int video_id) {
		PlayVideoFragment f = new PlayVideoFragment();

        Bundle args = new Bundle();
        args.putString("video_link", video_link);
        args.putInt("video_id", video_id);

        f.setArguments(args);
        PlayVideo.VideoFragmentDataMapping.updateData("video_viewpager_fragment" + video_id, f);

        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		video_link = getArguments() != null ? getArguments().getString("video_link") : null;
		video_index = getArguments() != null ? getArguments().getInt("video_id") : 0;
		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mContext = (PlayVideo) getActivity();
    	mFragmentManager = getFragmentManager();

    	v = inflater.inflate(R.layout.play_video_fragment, container, false);
    	   	
    	loading = (ProgressBar) v.findViewById(R.id.progressBar);
    	loading.setVisibility(View.GONE);

    	video = (VideoView) v.findViewById(R.id.video_view);
    	

    	loadContent();
    	
    	return v;
    }
    
    public void loadContent() {

        mc = new MediaController(video.getContext(), false); 
     
        // Next / previous buttons move the pager to the adjacent video
        mc.setPrevNextListeners(new View.OnClickListener() { 
            @Override 
            public void onClick(View v) { 
            	if (video_index != mContext.categ_items.size() - 1) {
            		mContext.pager.setCurrentItem(video_index + 1);
            	}
            } 
        }, new View.OnClickListener() { 
            @Override 
            public void onClick(View v) {   
            	if (video_index != 0) {
            		mContext.pager.setCurrentItem(video_index - 1);
            	}
            } 
        }); 
        
        video.setMediaController(mc); 
      
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

        	   @Override
        	   public void onPrepared(MediaPlayer mp) {
        		   
        		   UiUtils.sendEventStats(getResources().getString(R.string.pathLaunchVideo), getResources().getString(R.string.eventPlayVideo), null);
        		   
        		   loading.setVisibility(View.GONE);
        		 
        		   Handler handler = new Handler();

        		   Runnable r = new Runnable() {
        		      @Override
        		      public void run() {

        		          video.pause();
        		      }
        		   };
        		   // Pauses 100 ms after the video is prepared, so a page that loads without being
        		   // shown, such as a neighbour the pager builds ahead, is left stopped near its
        		   // start until the user presses play.
        		   handler.postDelayed(r, 100);
        	   }
        	});
        
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
	            
				loading.setVisibility(View.GONE);
				
				if (video_index != mContext.categ_items.size() - 1) {

					mContext.finish();
				}
                
                // Returning false lets VideoView carry on with its default error handling after
                // this listener.
                return false;
			}
		});

    	if (!UiUtils.connectionAvailable(mContext)) UiUtils.showAlert(mContext, R.string.no_connexion);
    	else play_video(video_link, video_index);
    }

    public void play_video(String link, int poz) {

    	LogUtils.LOGD(TAG, "video_link : " + link);
    	
    	loading.setVisibility(View.VISIBLE);
    	Uri uri=Uri.parse(link);
    	video.setVideoURI(uri);
    	video.requestFocus();
    	
         // start is called before the video is prepared; VideoView keeps the request and begins
         // once preparation completes, where the prepared listener pauses it again.
         video.start();
         
    	// When a video ends, move on to the next one
    	video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override 
            public void onCompletion(MediaPlayer mp) {   
            	// Positions run from 0 to size-1: the last entry stays on its page, while any
            	// other moves the pager to the next position, e.g. from 2 of 5 to 3.
            	if (video_index != mContext.categ_items.size() - 1) {
            		mContext.pager.setCurrentItem(video_index + 1);
            	}
            } 
        }); 
    }
    
    @Override 
    public void onStop() { 
    	
    	// Stops playback when the fragment stops, so the stream does not continue after the screen
    	// is left.
    	video.stopPlayback();
		super.onStop(); 

    }
}
