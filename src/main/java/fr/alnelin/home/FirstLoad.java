/*
 * Launch screen that, on a background AsyncTask, makes sure a config file and a stores file exist
 * on disk and are loaded into the app's content provider, then picks the next screen. Each file
 * follows the same steps. Existing, up-to-date data is kept. Stale data is refreshed only when
 * online. With no data, the file is downloaded, or copied from a raw resource when offline or the
 * download fails. One status value, download_status, passes from the config step through the
 * stores step to onPostExecute. There it either shows an error alert or compares versionCode with
 * the config's minVersion and currentVersion to block, offer an update, or open Start.
 */
package fr.alnelin.home;

import static fr.alnelin.utils.LogUtils.LOGD;

import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.alnelin.AlnelinApplication;
import fr.alnelin.BaseActivity;
import fr.alnelin.R;
import fr.alnelin.config.ConfigHandler;
import fr.alnelin.config.ConfigProvider;
import fr.alnelin.config.ConfigProvider.ContentProviderHelper;
import fr.alnelin.utils.UiUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**Activity displayed on launch while config file and store information is downloaded
 * */
public class FirstLoad extends BaseActivity {
	final String TAG = getClass().getSimpleName();
	Context mContext;
	downloadConfig task;
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	/**
	 * Holds versionName, used only to build the per-version first-run preference key.
	 */
	String app_version;

	/**Override onCreate method for
	 * -check package_name folder
	 * -read the installed application version
	 * -start a new download task if none exists
	 * @see android.app.Activity#onCreate(android.os.Bundle)*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes first.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.firstload);
		// parseConfig repeats this call when UiUtils.folder is null; the config and stores files
		// are placed in that folder.
		UiUtils.createPackageFolder(mContext);
		
		app_preferences = mContext.getSharedPreferences("AlnelinConfigPrefs",MODE_PRIVATE);
		try {
			app_version =  this.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// With no package info the key becomes "firstTimeInApplication1.0".
			app_version = "1.0";
		}


		// task starts null on a new instance, so onCreate starts one download run.
		if(task == null)
		{
			task = new downloadConfig();
			task.execute(mContext);
		}
	}

	/**clean database
	 * */
	void upgradeDatabase(ContentResolver resolver) {
		//Delete old database information
		ContentProviderClient cpClient = resolver.acquireContentProviderClient(ConfigProvider.class.getName());
		// The authority used is the provider's full class name, so the provider must be registered
		// under it. getLocalContentProvider gives the provider object itself when it runs in this
		// process, which is what lets resetDatabase be called directly.
		ConfigProvider cp = (ConfigProvider) cpClient.getLocalContentProvider();
		cp.resetDatabase(mContext);
		cpClient.release();
	}

	/**Restore task state after application is killed
	 * @see android.support.v4.app.FragmentActivity#onRestoreInstanceState(android.os.Bundle)*/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.getBoolean("task_done")) {
			task = new downloadConfig();
		}else {
			task = null;
		}
	}

	/**Save task state in case of stop or pause of application
	 * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)*/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes false only while a task exists and has not finished; every other case writes
		// true.
		if (task != null) {
			if ((task.getStatus() != AsyncTask.Status.FINISHED)) {
				outState.putBoolean("task_done", false);
			}else{
				outState.putBoolean("task_done",true);
			}
		}else{
			outState.putBoolean("task_done",true);
		}
		super.onSaveInstanceState(outState);
	}

	/**override methods for analytics
	 * @see fr.alnelin.BaseActivity#onStart()*/
	@Override
	public void onStart() {
		super.onStart();
		// Reports one screen view to analytics on each start, named by a string resource.
		Tracker t = ((AlnelinApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.pathFirstLoad));
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**Call static method to parse the new config file
	 * @return : value representing the state of parsing
	 * */
	int parseConfig() {
		if(UiUtils.folder == null)
			UiUtils.createPackageFolder(mContext);

		// Stays DOWNLOAD_ERROR when the file is missing or reading or parsing throws; otherwise
		// the parser's own status is returned.
		int parsing_config_status = this.DOWNLOAD_ERROR;
		ConfigHandler config_parser;

		File fMenu = new File(UiUtils.folder, getResources().getString(R.string.config_name));
		if (fMenu.isFile()) {
			try {
				URL u = fMenu.toURI().toURL();
				InputStream inputStream = u.openStream();

				config_parser = new ConfigHandler();
				parsing_config_status = config_parser.parse(inputStream,mContext);
			} catch (Exception e) {
				LOGD(TAG," Parse Config XML error: ",e);
			}
		}
		return parsing_config_status;
	}

	/**AsyncTask class for
	 * -download config file from server
	 * -read config data and init members
	 * -update database for using configuration information
	 * -call download task for store file
	 */
	class downloadConfig extends AsyncTask<Context, Integer, Void> {
		Cursor configCursor;
		ContentResolver resolver ;
		int progress_value;
		float minVersion,currentVersion;
		String updateLink;

		/**
		 * Starts as success and is overwritten by each step. onPostExecute reads it, so its last
		 * value decides the outcome.
		 */
		int download_status = DOWNLOAD_SUCCES;

		@Override
		protected Void doInBackground(Context... c) {
			// put download in background thread
			publishProgress(progress_value);

			//Config download/parsing/update start here
			File fconfig;
			fconfig = new File(UiUtils.folder, getResources().getString(R.string.config_name));
			
			resolver = getContentResolver();

			// The flag key includes versionName, so each installed version gets its own first-run
			// pass. For example, version "2.1" reads "firstTimeInApplication2.1". On that pass the
			// config file and the provider's database are deleted before anything is read.
			boolean firstTimeInApplication = app_preferences.getBoolean("firstTimeInApplication" + app_version, true);
			if(firstTimeInApplication)
			{
				fconfig.delete();
				mContext.deleteDatabase("ConfigAlnelin.db");
			}
			// If the query throws, the provider's database is reset and the query retried once; a
			// second failure is not caught here.
			try{
				configCursor = resolver.query(Uri.withAppendedPath(ContentProviderHelper.CONTENT_URI, "config"), null, null, null, null);
			}catch(Exception e){
				e.printStackTrace();
				upgradeDatabase(resolver);
				//Reset cursor
				configCursor =  resolver.query(Uri.withAppendedPath(ContentProviderHelper.CONTENT_URI, "config"), null, null, null, null);
			}		

			// A row in the config table means an earlier parse succeeded, so only a refresh is
			// considered. No row, or a null cursor, means a file must be obtained.
			if (configCursor != null && configCursor.moveToFirst()) {
				//File exists
				if (UiUtils.hasToBeDownloaded(fconfig,mContext)) {
					//Config exist & is old
					if(UiUtils.connectionAvailable(mContext))
					{
						LOGD(TAG,"case: old config + connexion - action: try to download config");
						fconfig.delete();
						download_status = UiUtils.staticDownload(getString(R.string.link_config), fconfig);
						if(download_status == DOWNLOAD_SUCCES)
						{
							LOGD(TAG,"case: new config downloaded with succes , action: parse config + update database");
							// Tables are reset only after a new file has arrived, so a failed
							// download leaves the old data in place.
							upgradeDatabase(resolver);
							//Parse downloaded configuration	
							download_status = parseConfig();
						}else{
							LOGD(TAG,"case: old config + connexion - error on downloading config , action: keep old database");
							// A failed refresh is turned into success so startup goes on with the
							// data already stored.
							download_status = DOWNLOAD_SUCCES;
						}
					}else{
						LOGD(TAG,"case: no connexion to download new config file , action: no action on database");
					}
				}else{
					//Config exist & is up to date
					LOGD(TAG,"case: config up to date, action: no action on database");
				}
			} else {
				//File doesn't exist - update database
				if(!(UiUtils.connectionAvailable(mContext)))
				{
					LOGD(TAG,"case: no config + no connexion , action: use config offline");
					// The config bundled as a raw resource is the offline fallback.
					InputStream in = getResources().openRawResource(R.raw.config);
					download_status = UiUtils.copyFile(in, fconfig);
				}else{
					LOGD(TAG,"case: no config + connexion , action: try to download config");
					download_status = UiUtils.staticDownload(getString(R.string.link_config), fconfig);
					if(download_status != DOWNLOAD_SUCCES)
					{
						LOGD(TAG,"case: no config + connexion - error on downloading config, action: use config offline");
						InputStream in = getResources().openRawResource(R.raw.config);
						download_status = UiUtils.copyFile(in, fconfig);
					}
				}
				if(download_status == DOWNLOAD_SUCCES)
				{
					LOGD(TAG,"case: config succesfully updated , action: parse config + update database");
					// On a first run the database was just deleted, so no reset is needed. The
					// flag is cleared only after a file was obtained, so a first run that fails
					// here repeats the first-run pass on the next launch.
					if(firstTimeInApplication){
						editor = app_preferences.edit();
						editor.putBoolean("firstTimeInApplication" + app_version, false);
						editor.commit();
					}else {
						upgradeDatabase(resolver);
					}
					//Parse offline configuration
					download_status = parseConfig();
				}else{
					LOGD(TAG,"case: error on coping offline config , action: no action");
					// Skips the stores step and the progress update. onPostExecute still runs and
					// acts on the failing status.
					return null;
				}
			}

			//Config download/parsing/update end here
			progress_value++;
			publishProgress(progress_value);

			//Store parsing start here
			downloadAndParseStores();
			
			return null;
		}

		/**Download and parse store file in background
		 * */
		public void downloadAndParseStores() {
			File fStores;
			Cursor storeCursor = null;
			// The link comes from the config entry "StoresPath", so it reflects whatever config
			// the step above left in the provider.
			String storesLink = UiUtils.getLinkFromConfig(mContext, "StoresPath");
			fStores = new File(UiUtils.folder, getResources().getString(R.string.storefile_name));

			resolver = getContentResolver();

			try{
				// A failed query leaves storeCursor null, which is treated like an empty table and
				// leads to fetching the file.
				storeCursor = resolver.query(Uri.withAppendedPath(ContentProviderHelper.CONTENT_URI, "stores"), null, null,null, null);
			}catch(Exception e){
				e.printStackTrace();
			}

			if (storeCursor != null && storeCursor.moveToFirst()) {
				//File exists
				if (UiUtils.hasToBeDownloaded(fStores,mContext)) {
					//Stores exist & is old
					if(UiUtils.connectionAvailable(mContext))
					{		
						LOGD(TAG,"case: old store + connexion - action: try to download store");
						fStores.delete();
						// A failed refresh keeps the old table and leaves the config step's
						// status; a new file's parse result becomes the status.
						if(UiUtils.staticDownload(storesLink, fStores) == DOWNLOAD_SUCCES)
						{
							LOGD(TAG,"case: new store downloaded with success , action: parse store + update table");
							download_status = UiUtils.parseStores(mContext);
						}else{
							LOGD(TAG,"case: old store + connexion - error on downloading store , action: keep old table");
						}
					}else{
						LOGD(TAG,"case: no connexion to download new store file , action: no action on table");
					}
				}else{
					//Stores exist & is up to date
					LOGD(TAG,"case: store up to date, action: no action on table");
				}						
			} else {
				//File doesn't exist - update database
				if(!(UiUtils.connectionAvailable(mContext)))
				{
					LOGD(TAG,"case: no store + no connexion , action: use store offline");
					InputStream in = getResources().openRawResource(R.raw.stores);
					// In this branch the stores result replaces whatever status the config step
					// left. For example, a config parse error followed by a successful copy and
					// parse ends as that parse's status.
					download_status = UiUtils.copyFile(in, fStores);
				}else{
					LOGD(TAG,"case: no store + connexion , action: try to download store");
					download_status = UiUtils.staticDownload(storesLink, fStores);
					if(download_status != DOWNLOAD_SUCCES)
					{
						LOGD(TAG,"case: no store + connexion - error on downloading store, action: use store offline");
						InputStream in = getResources().openRawResource(R.raw.stores);
						download_status = UiUtils.copyFile(in, fStores);
					}			
				}
				if(download_status == DOWNLOAD_SUCCES)
				{				
					LOGD(TAG,"case: store successfully updated , action: parse store + update table");
					download_status = UiUtils.parseStores(mContext);
				}else{
					LOGD(TAG,"case: error on coping offline store , action: no action");
				}	
			}
			if (storeCursor != null) storeCursor.close();

		}
		@Override
		protected void onPostExecute(Void result) {
			//Modify UI
			if (configCursor != null) configCursor.close();
			// Runs on the UI thread. Each alert is skipped if the activity is already finishing,
			// and a status matching none of the three constants does nothing on screen.
			if (download_status == DOWNLOAD_ERROR && !isFinishing()) 
				UiUtils.showAlertAndFinish(mContext, R.string.no_server,2000);
			if (download_status == NOCONNECTION_ERROR && !isFinishing()){
				UiUtils.showAlertAndFinish(mContext, R.string.no_connexion,2500);
			}
			if(download_status == DOWNLOAD_SUCCES)
			{
				// This local float shadows the versionName field and holds the integer
				// versionCode.
				float app_version;

				try {
					app_version = FirstLoad.this.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionCode;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
					app_version = 1;
				}
				LOGD("APP VERSION IS", app_version+"");

				try{
					// Re-queried here so the version limits come from the config as parsed in this
					// run.
					configCursor = resolver.query(Uri.withAppendedPath(ContentProviderHelper.CONTENT_URI, "config"), null, null, null, null);
				}catch(Exception e){
					e.printStackTrace();
					configCursor = null;
				}		

				if (configCursor != null && configCursor.moveToFirst()) {
					// Both limits are stored as strings and parsed as floats. With no row the
					// fields stay 0, so neither check below triggers for a non-negative
					// versionCode and Start opens.
					minVersion = Float.parseFloat(configCursor.getString(configCursor.getColumnIndex("minVersion")));
					currentVersion = Float.parseFloat(configCursor.getString(configCursor.getColumnIndex("currentVersion")));
					updateLink = configCursor.getString(configCursor.getColumnIndex("updateLink"));
				}
				if (configCursor != null) configCursor.close();
				
				//Check version installed
				if(app_version < minVersion){
					// Too-old installs get only a message screen; nothing is started or finished.
					setContentView(R.layout.layout_message);
					TextView tv = (TextView) findViewById(R.id.tv_message);
					tv.setText(getString(R.string.text_minversion));
				}
				else if(app_version < currentVersion)
				{
					AlertDialog.Builder builderW = new AlertDialog.Builder(FirstLoad.this);
					// OK opens updateLink with ACTION_VIEW and closes this screen.
					builderW.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
							marketLaunch.setData(Uri.parse(updateLink));
							startActivity(marketLaunch);
							finish();
						}
					});
					builderW.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Declining the update opens Start without the doMajInPushBD extra.
							Intent intent = new Intent(FirstLoad.this,Start.class);	
							startActivity(intent );
							overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
							finish();
						}
					});
					builderW.setMessage(getResources().getString(R.string.text_minversion)).create().show();
				}else{
					Bundle bundle = new Bundle();
					// Only an up-to-date install passes doMajInPushBD as true to Start.
					bundle.putBoolean("doMajInPushBD", true);
					
					Intent intent = new Intent(mContext,Start.class);
					intent.putExtras(bundle);
					startActivity(intent );
					overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
					finish();
				}						
			}
		}
	}
}
