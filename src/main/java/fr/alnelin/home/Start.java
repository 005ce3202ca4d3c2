/*
 * Main screen: a navigation drawer beside a content frame whose fragment is swapped by menu
 * choice. onCreate reads task rows from the config content provider and builds the drawer from
 * them. It then opens the web view home page, unless the activity is being restored, and handles
 * any push extras from the launching intent. loadFragment maps a type string to a fragment stored
 * under a fixed tag, so picking a screen again pops the back stack back to that fragment instead
 * of building a new one. Push consent and registration data live in the "AlnelinPrefs"
 * preferences, and onNewIntent repeats the push handling for each new intent.
 */
package fr.alnelin.home;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.alnelin.BaseActivity;
import fr.alnelin.R;
import fr.alnelin.catalogs.CatalogHomeFragment;
import fr.alnelin.config.ConfigProvider;
import fr.alnelin.config.ConfigTask;
import fr.alnelin.push.ServerUtilities;
import fr.alnelin.storelocator.StoreListActivity;
import fr.alnelin.storelocator.StoreMapFragment;
import fr.alnelin.utils.LogUtils;
import fr.alnelin.utils.UiUtils;
import fr.alnelin.video.VideoCategoriesFragment;

import java.util.ArrayList;

public class Start extends BaseActivity {

	/**
	 * Taken from the runtime class, so a subclass would log under its own simple name.
	 */
	final String TAG = this.getClass().getSimpleName();
	Context mContext;
	public Toolbar toolbar;

	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;
	RelativeLayout mDrawerList;
	ListView menu_list;

	/**
	 * Filled only by createGroupList and never cleared, so each call to setDrawerContent appends
	 * the provider rows again.
	 */
	final ArrayList<ConfigTask> groupList = new ArrayList<ConfigTask>();
	/**
	 * Static so updateSliderMenuContent can reach it without an instance; it holds the adapter
	 * built by the most recent setDrawerContent.
	 */
	static DrawerMenuAdapter adapter;

	String fragmUrl;
	boolean fromPush = false;
	String fromPushMessage = "";
	boolean doMajInPushBD = false; // si true, doit mettre la regid de la bd à jour

	GoogleCloudMessaging gcm;
	String regId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// *******PREFS***************
		prefs = mContext.getSharedPreferences("AlnelinPrefs", Context.MODE_PRIVATE);
		// Kept so checkAndShowPushAlert can record that the push question has been asked.
		editor = prefs.edit();
		setContentView(R.layout.start);

		// The views must be looked up first, because setDrawerContent uses mDrawerLayout and
		// menu_list straight away.
		initMenuViewsAndActions();

		setDrawerContent();
		Bundle bundle = getIntent().getExtras();

		// getString returns null for a missing key, so fromPushMessage can become null here.
		if (bundle != null) {
			fragmUrl = bundle.getString("module_url_to_open");
			fromPush = bundle.getBoolean("fromPush", false);
			fromPushMessage = bundle.getString("fromPushMessage");
			doMajInPushBD = bundle.getBoolean("doMajInPushBD", false);
		}

		// Only on first creation; on recreation the fragment manager restores the fragments and
		// back stack itself. The "webView" branch reads its URL from the config task, so fragmUrl
		// is not what it loads.
		if (savedInstanceState == null) loadFragment("webView", fragmUrl, "");
		// The push message dialog is shown before the push consent check, which may show a second
		// dialog.
		if (fromPush) showPushMessage();
		checkAndShowPushAlert();
	}

	private void initMenuViewsAndActions() {
		menu_list = (ListView) findViewById(R.id.menu_list);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);

	}

	public void setDrawerContent() {
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		createGroupList();
		designActionbar();

		// Display list for the adapter: provider rows, with untyped rows turned into separators,
		// followed by a fixed settings entry.
		final ArrayList<ConfigTask> listWithSeparators = new ArrayList<ConfigTask>();

		// ajout pour avoir des séparateurs sur le menu
		for (int i = 0; i < groupList.size(); i++) {
			if (i > 0) {
				if (groupList.get(i).getType() == null) {
					ConfigTask separator = new ConfigTask("separator");
					if (Integer.parseInt(groupList.get(i).getTagid()) > 5) {
						separator.setTitle(groupList.get(i).getTitle());
					}
					listWithSeparators.add(separator);
				} else {
					listWithSeparators.add(groupList.get(i));
				}
			}
		}

		// Appended after the loop, so the drawer ends with a separator and the settings entry even
		// when the provider returns no rows.
		ConfigTask separator = new ConfigTask("separator");
		listWithSeparators.add(separator);
		ConfigTask pushSettingsTask = new ConfigTask();
		pushSettingsTask.setTitle(getResources().getString(R.string.menu_txt_settings));
		pushSettingsTask.setType("pushSettings");
		pushSettingsTask.setIcon("settings");
		listWithSeparators.add(pushSettingsTask);

		adapter = new DrawerMenuAdapter(Start.this, listWithSeparators);
		menu_list.setAdapter(adapter);

		menu_list.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Entries with a null type do nothing when tapped; typed entries pass their type,
				// URL and title to loadFragment.
				if (listWithSeparators.get(position).getType() != null) {
					loadFragment(listWithSeparators.get(position).getType(),listWithSeparators.get(position).getUrl(), listWithSeparators.get(position).getTitle());
				}
			}
		});
	}

	/**
	 * Requires setDrawerContent to have run at least once, since it uses the static adapter.
	 */
	public static void updateSliderMenuContent(){ adapter.notifyDataSetChanged();}

	/**
	 * Closes the drawer, then runs at most one branch, because each branch matches a different
	 * type. Each branch logs a screen stat, sets the title and looks its fragment up by tag. If
	 * the fragment is missing, it replaces content_frame and pushes a back stack entry named after
	 * that tag. If it is present, popBackStackImmediate(tag, 0) pops the entries above that one so
	 * it shows again. An unknown type only closes the drawer.
	 */
	void loadFragment(String type, String url, String links_title) {
		FragmentManager fm = getSupportFragmentManager();


		mDrawerLayout.closeDrawer(mDrawerList);

		if ("webView".equals(type)) {
			UiUtils.sendScreenStats(getString(R.string.pathLaunchHome));
			ConfigTask task = UiUtils.getTaskFromConfig(mContext, "webView");

			// Si tablette charger une url, si mobile charger une autre.
			String url_to_load;
			// Tablets load the task's url and phones its url1.
			if (UiUtils.isRealTablet(mContext)) {
				url_to_load = task.getUrl();
			} else {
				url_to_load = task.getUrl1();
			}

			if (!url_to_load.contains("http://") && !url_to_load.contains("https://"))
				url_to_load = "http://" + url_to_load;

			getSupportActionBar().setTitle(task.getTitle());
			// The tag includes the URL with backslashes removed, so each distinct URL keeps its
			// own HomeFragment; the same URL reuses it after resetWebView.
			String fragmentName = "homeFragment" + url_to_load.replace("\\", "");
			HomeFragment homeFragment = (HomeFragment) fm.findFragmentByTag(fragmentName);

			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				Bundle args = new Bundle();
				args.putString("url", url_to_load);
				homeFragment.setArguments(args);

				fm.beginTransaction().addToBackStack(fragmentName).replace(R.id.content_frame, homeFragment, fragmentName).commit();
			} else {
				homeFragment.resetWebView();
				fm.popBackStackImmediate(fragmentName, 0);
			}

		} else if ("ktaSum".equals(type)) {
			UiUtils.sendScreenStats(getString(R.string.pathLaunchCatalogSummary));
			ConfigTask task = UiUtils.getTaskFromConfig(mContext, "ktaSum");
			getSupportActionBar().setTitle(task.getTitle());

			CatalogHomeFragment homeFragment = (CatalogHomeFragment) fm.findFragmentByTag("catalogHomeFragment");

			if (homeFragment == null) {
				homeFragment = new CatalogHomeFragment();
				fm.beginTransaction().addToBackStack("catalogHomeFragment").replace(R.id.content_frame, homeFragment, "catalogHomeFragment").commit();
			} else {
				fm.popBackStackImmediate("catalogHomeFragment", 0);
			}
		} else if ("storelocator".equals(type)) {
			UiUtils.sendScreenStats(getString(R.string.pathLaunchStoreLocator));
			ConfigTask task = UiUtils.getTaskFromConfig(mContext, "storelocator");
			getSupportActionBar().setTitle(task.getTitle());

			StoreMapFragment storeMapFragment = (StoreMapFragment) fm.findFragmentByTag("storeMapFragment");

			// Creation de la map s'il elle n'est pas en cache et on l'affiche
			if (storeMapFragment == null) {
				storeMapFragment = new StoreMapFragment();
				fm.beginTransaction().addToBackStack("storeMapFragment").replace(R.id.content_frame, storeMapFragment, "storeMapFragment").commit();
			} else {
				fm.popBackStackImmediate("storeMapFragment", 0);
			}
		}else if ("videocontroller".equals(type)) {
			UiUtils.sendScreenStats(getString(R.string.pathLaunchVideo));
			ConfigTask task = UiUtils.getTaskFromConfig(mContext, "videocontroller");
			getSupportActionBar().setTitle(task.getTitle());

			VideoCategoriesFragment videoCategoriesFragment = (VideoCategoriesFragment) fm.findFragmentByTag("videoCategoriesFragment");

			// Creation des categories video si elles ne sont pas en cache et on les affiche
			if (videoCategoriesFragment == null) {
				videoCategoriesFragment = new VideoCategoriesFragment();
				fm.beginTransaction().addToBackStack("videoCategoriesFragment").replace(R.id.content_frame, videoCategoriesFragment, "videoCategoriesFragment").commit();
			} else {
				fm.popBackStackImmediate("videoCategoriesFragment", 0);
			}
		}
		// Starts a new if chain, but the type strings differ, so still at most one branch runs per
		// call.
		if ("facebook".equals(type)) {
			UiUtils.sendScreenStats(getString(R.string.pathLaunchFacebook));
			ConfigTask task = UiUtils.getTaskFromConfig(mContext, "facebook");
			getSupportActionBar().setTitle(task.getTitle());

			FacebookFragment facebookFragment = (FacebookFragment) fm.findFragmentByTag("facebookFragment");

			if (facebookFragment == null) {
				facebookFragment = new FacebookFragment();
				fm.beginTransaction().addToBackStack("facebookFragment").replace(R.id.content_frame, facebookFragment, "facebookFragment").commit();
			} else {
				fm.popBackStackImmediate("facebookFragment", 0);
			}
		} else if ("url".equals(type)) {
			// Unlike the config-driven branches, this one uses the URL and title passed by the
			// tapped menu item. The args bundle is attached only when a new fragment is created.
			UiUtils.sendScreenStats(getString(R.string.pathLaunchUrl));
			getSupportActionBar().setTitle(links_title);

			String fragmentName = "homeFragment" + url.replace("\\", "");
			HomeFragment homeFragment = (HomeFragment) fm.findFragmentByTag(fragmentName);

			Bundle args = new Bundle();
			args.putString("url", url);

			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				homeFragment.setArguments(args);
				fm.beginTransaction().addToBackStack(fragmentName).replace(R.id.content_frame, homeFragment, fragmentName).commit();
			} else {
				homeFragment.resetWebView();
				fm.popBackStackImmediate(fragmentName, 0);
			}

		} else if ("pushSettings".equals(type)) {
			UiUtils.sendScreenStats(getString(R.string.pathLaunchSettings));
			getSupportActionBar().setTitle(getResources().getString(R.string.menu_txt_settings));

			// The tag matches the type string, so the settings entry is found again under the same
			// name.
			SettingsFragment settingsFragment = (SettingsFragment) fm.findFragmentByTag("pushSettings");

			if (settingsFragment == null) {
				settingsFragment = new SettingsFragment();
				fm.beginTransaction().addToBackStack("pushSettings").replace(R.id.content_frame, settingsFragment, "pushSettings").commit();
			} else {
				fm.popBackStackImmediate("pushSettings", 0);
			}
		}
	}

	/**
	 * Queries the "tasks" path of the config provider and converts each row, in cursor order, with
	 * UiUtils.getTaskFromCursor. The cursor is closed once all rows are read.
	 */
	private void createGroupList() {
		ContentResolver resolver = getContentResolver();
		Cursor c = resolver.query(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "tasks"), null, null, null, null);
		if (c.moveToFirst()) {
			do {
				groupList.add(UiUtils.getTaskFromCursor(c));
			} while (c.moveToNext());
		}
		c.close();
		LogUtils.LOGD("Start", "menu list size: " + groupList.size());
	}


	/**
	 * Installs the toolbar as the action bar and wires the drawer toggle to it. The toggle
	 * invalidates the options menu when the drawer opens or closes, so onCreateOptionsMenu runs
	 * again and shows the actions for the fragment now visible.
	 */
	public void designActionbar() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Sets the Toolbar to act as the ActionBar for this Activity window.
		// Make sure the toolbar exists in the activity and is not null
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setTitle(getString(R.string.app_name));
		toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_theme));
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        LogUtils.LOGE(TAG, "MAP ROTATION!!!!!!!");
		// Recharge le fragment store s'il est visible
		FragmentManager fm = getSupportFragmentManager();
		StoreMapFragment storeMapFragment = (StoreMapFragment) fm.findFragmentByTag("storeMapFragment");
		if (storeMapFragment != null && storeMapFragment.isVisible()) {
			fm.beginTransaction().replace(R.id.content_frame, storeMapFragment, "storeMapFragment").commitAllowingStateLoss();
		}

		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		FragmentManager fm = getSupportFragmentManager();
		switch (item.getItemId()) {
			case R.id.storeList:
				Log.e("HERE", "CALL LIST!");
				Intent intent = new Intent(this, StoreListActivity.class);
				startActivity(intent);
				this.overridePendingTransition(0, 0);
				return true;
			case R.id.centerMap:
				StoreMapFragment map = (StoreMapFragment) fm.findFragmentByTag("storeMapFragment");
				map.centerMap();
				return true;
			case R.id.refresh:
				FacebookFragment facebookFragment = (FacebookFragment) fm.findFragmentByTag("facebookFragment");
				facebookFragment.progressBar.setVisibility(View.VISIBLE);
				facebookFragment.loadPage();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		FragmentManager fm = getSupportFragmentManager();
		FacebookFragment facebookFragment = (FacebookFragment) fm.findFragmentByTag("facebookFragment");
		StoreMapFragment storeMapFragment = (StoreMapFragment) fm.findFragmentByTag("storeMapFragment");
		if (facebookFragment != null && facebookFragment.isVisible()) {
			getMenuInflater().inflate(R.menu.webview_refresh, menu);
		}
		if (storeMapFragment != null && storeMapFragment.isVisible()) {
			getMenuInflater().inflate(R.menu.store_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * The title goes back to the app name whatever fragment comes next. With one back stack entry
	 * left, the activity finishes rather than popping to an empty content frame.
	 */
	public void onBackPressed() {
		getSupportActionBar().setTitle(getString(R.string.app_name));
		supportInvalidateOptionsMenu();
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else {
			super.onBackPressed();    //overrides back logic for backstack fragments

		}
	}


	/**
	 * Does nothing without Play Services. On the first run (the preference defaults to true) the
	 * flag is set false and committed before the dialog shows, so the question is asked only once
	 * even if it is dismissed. Yes registers and No unregisters. On later runs, a refresh happens
	 * only when doMajInPushBD is set and a registration id is stored. A stored version code that
	 * differs from the current one (the default is 1 when missing) triggers a full
	 * re-registration; otherwise the existing id is updated.
	 */
	private void checkAndShowPushAlert() {
		if (havePlayServices()) {
			if (prefs.getBoolean("show_alert_push", true)) {
				editor.putBoolean("show_alert_push", false);
				editor.commit();
				AlertDialog.Builder builderW = new AlertDialog.Builder(mContext);
				builderW.setNegativeButton(R.string.push_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LogUtils.LOGD(TAG, "unregisterInBackground");
						ServerUtilities.unregisterInBackground(mContext);
						dialog.cancel();
					}
				});

				builderW.setPositiveButton(R.string.push_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LogUtils.LOGD(TAG, "registerInBackground");
						ServerUtilities.registerInBackground(mContext);
						dialog.cancel();
					}
				});
				builderW.setMessage(R.string.push_question).create().show();
			} else {
				LogUtils.LOGD(TAG, "doMajInPushBD = " + doMajInPushBD);
				if (doMajInPushBD) {
					if (!prefs.getString("registration_id", "").isEmpty()) {
						if (prefs.getInt("registered_versionCode", 1) != ServerUtilities.getVersionCode(mContext)) {
							LogUtils.LOGD(TAG, "registerInBackground - dif versions");
							ServerUtilities.registerInBackground(mContext);
						} else {
							LogUtils.LOGD(TAG, "majRegistrationInBackground ");
							ServerUtilities.majRegistrationInBackground(mContext, prefs.getString("registration_id", ""));
						}
					}
				}
			}
		}
	}

	/**
	 * Any result other than SUCCESS returns false. If the error is user-recoverable, the Play
	 * Services resolution dialog is shown first; otherwise the problem is only logged.
	 */
	private boolean havePlayServices() {
		boolean havePlayServices = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				LogUtils.LOGI(TAG, "This device is not supported.");
			}
			havePlayServices = false;
		}
		return havePlayServices;
	}


	/**
	 * fromPush is cleared before the dialog opens, so the same message is not shown again by a
	 * later call. Pressing OK clears the stored message.
	 */
	private void showPushMessage() {
		fromPush = false;
		// Show Push Message without accepting Alert dialog
		AlertDialog.Builder builderW = new AlertDialog.Builder(mContext);
		builderW.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				fromPushMessage = null;
			}
		});
		builderW.setMessage(fromPushMessage).create().show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			fromPush = bundle.getBoolean("fromPush", false);
			fromPushMessage = bundle.getString("fromPushMessage");
			doMajInPushBD = bundle.getBoolean("doMajInPushBD");
		}
		if (fromPush) showPushMessage();
		checkAndShowPushAlert();
		super.onNewIntent(intent);
	}

}
