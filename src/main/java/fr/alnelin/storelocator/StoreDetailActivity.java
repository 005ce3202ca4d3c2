/*
 * Shows one store's details in a panel that slides up over a transparent window and slides back
 * down before the activity closes. onCreate looks up the store from the "storeId" extra, fills the
 * text and image views, sizes the panel on tablets, and wires the dial, directions and share
 * buttons. onBackPressed, the toolbar arrow and taps on the empty frame all run the same exit
 * animation. fromP, set when a tablet opens the screen in portrait, tells onConfigurationChanged
 * to relaunch the activity when the screen later turns to landscape.
 */
package fr.alnelin.storelocator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import fr.alnelin.BaseActivity;
import fr.alnelin.R;
import fr.alnelin.utils.UiUtils;
import fr.volleycache.VolleySingleton;

public class StoreDetailActivity extends BaseActivity {

	Toolbar toolbar;
	RelativeLayout listContainer;
	FrameLayout emptyFrame;
	ImageView getDirections;
	ImageView photo;
	TextView title, address, telephone, hours, makeCall,shareStore;
	String storeId;
	StoreItem store;
	Context mContext;
	/**
	 * True only when a tablet opened this screen in portrait; onConfigurationChanged reads it to
	 * decide whether to relaunch.
	 */
	private boolean fromP = false;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A transparent window background lets the previous screen show around the sliding panel.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mContext=this;
		// The intent must carry a "storeId" string extra; if it has no extras at all, getExtras()
		// returns null and this line throws.
		storeId = getIntent().getExtras().getString("storeId");
		// store is used below with no null check, so the id must match a store in the config.
		store = UiUtils.getStoreFromConfig(mContext,storeId);
		setContentView(R.layout.store_detail);
		listContainer = (RelativeLayout) findViewById(R.id.list_container);
		title = (TextView) findViewById(R.id.title_text);
		address = (TextView) findViewById(R.id.address_text);
		telephone = (TextView) findViewById(R.id.phone_text);
		hours = (TextView) findViewById(R.id.program_text);
		photo = (ImageView) findViewById(R.id.imageView1);
		makeCall = (TextView) findViewById(R.id.telephone);
		getDirections = (ImageView) findViewById(R.id.route_icon);
		shareStore = (TextView) findViewById(R.id.share);
		title.setText(store.getLabel());
		address.setText(store.getAddress() + "\n" + store.getPostCode() + "   " + store.getCity());
		telephone.setText(store.getPhone());
		hours.setText(store.getWeek());
		ImageLoader mImageLoader = VolleySingleton.getInstance(mContext).getImageLoader();
		// The default resource is 0, so the view is left unchanged while the image loads;
		// image_holder is shown if the request fails.
		mImageLoader.get(store.getVisual(), ImageLoader.getImageListener(photo, 0, R.drawable.image_holder));
		designActionbar();
		emptyFrame = (FrameLayout) findViewById(R.id.empty_frame);
		// Below this API level the panel keeps its layout size and appears without the slide-in.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			if (UiUtils.isRealTablet(mContext)) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// For example, a landscape tablet 1920 px wide gets a 640 px panel, while a
					// portrait tablet gets the full width.
					listContainer.getLayoutParams().width = width / 3;
				} else {
					fromP=true;
					listContainer.getLayoutParams().width = width;
				}
			}
			// The panel starts one screen height down and fully transparent, then moves to its
			// laid-out place and fades in over 500 ms.
			listContainer.setY(height);
			listContainer.setAlpha(0);
			ViewPropertyAnimator.animate(listContainer).setDuration(500).translationY(0).alpha(1);
		}
		emptyFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		makeCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtils.sendEventStats(getResources().getString(R.string.pathLaunchStoreLocator),getResources().getString(R.string.eventCallStore),null);
				TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				int simState = telMgr.getSimState();
				AlertDialog.Builder builderW = new AlertDialog.Builder(mContext);
				builderW.setCancelable(true).setMessage(getString(R.string.no_sim)).setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				// Only SIM_STATE_READY opens the dialer. UNKNOWN and ABSENT show the no-SIM dialog
				// built above. PUK_REQUIRED and any other state do nothing.
				switch (simState) {
				case TelephonyManager.SIM_STATE_UNKNOWN:
					builderW.create().show();
					break;
				case TelephonyManager.SIM_STATE_ABSENT:
					builderW.create().show();
					break;
				case TelephonyManager.SIM_STATE_PUK_REQUIRED:
					break;
				case TelephonyManager.SIM_STATE_READY:
					Intent intent = new Intent(Intent.ACTION_DIAL);
					// ACTION_DIAL only fills in the number in the dialer and leaves placing the
					// call to the user.
					intent.setData(Uri.parse("tel:" + store.getPhone()));
					startActivity(intent);
					break;
				}
			}
		});

		getDirections.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtils.sendEventStats(getResources().getString(R.string.pathLaunchStoreLocator),getResources().getString(R.string.eventGetDirectionsStore),null);
				// For example, lat 48.85, lng 2.35 and label "Shop" give
				// geo:0,0?q=48.85,2.35(Shop), which asks the map app to search for that point.
				String uri = "geo:0,0?q=" +store.getLat() + "," + store.getLng() + "(" + store.getLabel() + ")";
				Uri intentUri = Uri.parse(uri);
				// If the maps package is missing or disabled, the user is sent to its store
				// listing instead.
				if (isGoogleMapsInstalled()) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, intentUri);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					
					startActivity(intent);
				} else {
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
				}

			}
		});
		
		
		shareStore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UiUtils.sendEventStats(getResources().getString(R.string.pathLaunchStoreLocator),getResources().getString(R.string.eventShareStore),null);
				String email_subject = getString(R.string.catalog_email_subject);
				// The body joins the label, address, phone, weekly hours and store URL between two
				// string resources.
				String email_content = getString(R.string.store_share_email_content1) +store.getLabel()+
						"\nAdresse: "+store.getAddress()+
						"\nTel: "+store.getPhone()+
						"\nHoraire:\n"+store.getWeek()+"\n" +getString(R.string.store_share_email_content2)+"\n"+
						store.getUrl();
				String email_chooser = getString(R.string.catalog_email_chooser);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
				intent.putExtra(Intent.EXTRA_TEXT, email_content);
				// The chooser lets the user pick any app that accepts text/plain.
				startActivity(Intent.createChooser(intent, email_chooser));
			}
		});

	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int height = size.y;
			Animator.AnimatorListener listener = new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					finish();
					overridePendingTransition(0, 0);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			};
			// The panel slides down one screen height and fades out. finish() runs only when the
			// animation ends, and the zero transition leaves the slide as the only exit effect.
			ViewPropertyAnimator.animate(listContainer).setDuration(500).translationY(height).alpha(0).setListener(listener);
		} else {
			// On older APIs the panel never slid in, so the activity closes at once.
			finish();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This applies the same width rule as onCreate to the new screen size.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			if (UiUtils.isRealTablet(mContext)) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					listContainer.getLayoutParams().width = width / 3;
					// Started in portrait: relaunch the activity to rebuild it for landscape
					if(fromP){
						final Intent intent = getIntent();
						finish();
						overridePendingTransition(0, 0);
						// startActivity is posted to run after this callback returns, so the old
						// instance is already finishing when the new one is built with the
						// landscape layout.
						Handler handler = new Handler();
						Runnable r = new Runnable() {							
							@Override
							public void run() {
								startActivity(intent);
							}
						};
						handler.postDelayed(r, 1);
					}
				} else {
					listContainer.getLayoutParams().width = width;
				}

			}
		}
	}
	
	public void designActionbar() {
		// toolbar is used after the null check, so the layout must contain R.id.toolbar or the
		// next lines throw.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		toolbar.setTitle(getResources().getString(R.string.app_name));
		toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_theme));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The visible title comes from the "storelocator" task in the config.
		getSupportActionBar().setTitle(UiUtils.getTaskFromConfig(mContext,"storelocator").getTitle());
		// The navigation arrow runs the same animated exit as the back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Returns true only if the maps package is installed and its enabled setting is ENABLED or
	 * DEFAULT. A disabled package or a NameNotFoundException gives false.
	 */
	public boolean isGoogleMapsInstalled() {
		try {
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			if ((getPackageManager().getApplicationEnabledSetting("com.google.android.apps.maps") == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) || (getPackageManager().getApplicationEnabledSetting("com.google.android.apps.maps") == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) ) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

}
