/*
 * Static helpers for an Android app: delayed Crouton banners in three colours, network and
 * screen-size checks, a private files folder, cached file downloads, lookups of configuration rows
 * from ConfigProvider into ConfigTask and StoreItem objects, and analytics hits. Static state
 * links some calls: createPackageFolder sets folder, which parseStores reads and creates on
 * demand, and checkSize writes screenSize, which isRealTablet reads right after calling it.
 * hasToBeDownloaded compares a file's age with the configured cache delay, and staticDownload
 * streams a URL into a file through copyFile. Download results use the DOWNLOAD_ERROR and
 * DOWNLOAD_SUCCES codes.
 */
package fr.alnelin.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;
import de.keyboardsurfer.android.widget.crouton.Style;

import fr.alnelin.AlnelinApplication;
import fr.alnelin.R;
import fr.alnelin.config.ConfigProvider;
import fr.alnelin.config.ConfigTask;
import fr.alnelin.storelocator.StoreHandler;
import fr.alnelin.storelocator.StoreItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class UiUtils {

	public static final String TAG = UiUtils.class.getSimpleName();

	/**
	 * Set by createPackageFolder to the app's data directory plus "/files", or to an
	 * external-storage path if the package lookup fails.
	 */
	static String folderPath;
	static File storesFile, configFile;
	/**
	 * Null until createPackageFolder runs; parseStores calls that method when it finds it null.
	 */
	public static File folder;

	/**
	 * One of "small", "normal", "large", "xlarge" or "undefined", written by checkSize.
	 */
	public static String screenSize;

	/**
	 * Status codes returned by parseStores, staticDownload and copyFile; staticDownload and
	 * copyFile only ever return the first two.
	 */
	public static int DOWNLOAD_ERROR = 0;
	public static int DOWNLOAD_SUCCES = 1;
    public static int NOCONNECTION_ERROR = 2;

	public AlertDialog.Builder builderW;


	/**
	 * Posts a red alert banner 500 ms later that stays for 5000 ms. new Handler() binds to the
	 * calling thread's Looper, so call this from a thread that has one, normally the UI thread.
	 * The context is cast to Activity when the banner is built, so any other Context fails at that
	 * point.
	 */
	@SuppressLint("ResourceAsColor")
	public static void showAlert(final Context context, final int stringID) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	Style CUSTOM = new Style.Builder().setBackgroundColor(R.color.bkg_crouton_alert).build();

		    	Crouton.makeText((Activity)context, stringID, CUSTOM)
		    	.setConfiguration(new Configuration.Builder().setDuration(5000).build())
		    	.show();
		    }
		}, 500);
	}



	@SuppressLint("ResourceAsColor")
	public static void showAlert(final Context context, final String text) {
		// Resolved now, before the delayed post, so a null text falls back to the no_server
		// string.
		final String defaultText = context.getResources().getString(R.string.no_server);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	Style CUSTOM = new Style.Builder().setBackgroundColor(R.color.bkg_crouton_alert).build();

		    	Crouton.makeText((Activity)context, (text==null?defaultText:text), CUSTOM)
		    	.setConfiguration(new Configuration.Builder().setDuration(5000).build())
		    	.show();
		    }
		}, 500);
	}

	/**
	 * Same as showAlert, but with the confirm background colour.
	 */
	@SuppressLint("ResourceAsColor")
	public static void showAlertConfirm(final Context context, final int stringID) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	Style CUSTOM = new Style.Builder().setBackgroundColor(R.color.bkg_crouton_confirm).build();
		    	Crouton.makeText((Activity)context, stringID, CUSTOM)
		    	.setConfiguration(new Configuration.Builder().setDuration(5000).build())
		    	.show();
		    }
		}, 500);
	}

	@SuppressLint("ResourceAsColor")
	public static void showAlertConfirm(final Context context, final String text) {
		// Resolved now, before the delayed post, so a null text falls back to the no_server
		// string.
		final String defaultText = context.getResources().getString(R.string.no_server);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	Style CUSTOM = new Style.Builder().setBackgroundColor(R.color.bkg_crouton_confirm).build();

		    	Crouton.makeText((Activity)context, (text==null?defaultText:text), CUSTOM)
		    	.setConfiguration(new Configuration.Builder().setDuration(5000).build())
		    	.show();
		    }
		}, 500);
	}

	/**
	 * Same as showAlert, but with the info background colour.
	 */
	@SuppressLint("ResourceAsColor")
	public static void showAlertInfo(final Context context, final int stringID) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	Style CUSTOM = new Style.Builder().setBackgroundColor(R.color.bkg_crouton_info).build();

		    	Crouton.makeText((Activity)context, stringID, CUSTOM)
		    	.setConfiguration(new Configuration.Builder().setDuration(5000).build())
		    	.show();

		    }
		}, 500);
	}

	@SuppressLint("ResourceAsColor")
	public static void showAlertInfo(final Context context, final String text) {
		// Resolved now, before the delayed post, so a null text falls back to the no_server
		// string.
		final String defaultText = context.getResources().getString(R.string.no_server);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	Style CUSTOM = new Style.Builder().setBackgroundColor(R.color.bkg_crouton_info).build();

		    	Crouton.makeText((Activity)context, (text==null?defaultText:text), CUSTOM)
		    	.setConfiguration(new Configuration.Builder().setDuration(5000).build())
		    	.show();
		    }
		}, 500);
	}

	/**
	 * Unlike the other banners, this one shows at once, for the caller's duration. When Crouton
	 * removes the banner, the callback finishes the Activity, so the screen closes once the
	 * message has been seen.
	 */
	@SuppressLint("ResourceAsColor")
	public static void showAlertAndFinish(final Context context, final int stringID, final int duration) {
		final LifecycleCallback myCallback = new LifecycleCallback() {
			@Override
			public void onDisplayed() {}
			@Override
			public void onRemoved() { ((Activity) context).finish();}
		};

		// The duration goes into the Style's configuration, not into setConfiguration on the
		// Crouton as in the other helpers.
		Configuration myConfig = new Configuration.Builder().setDuration(duration).build();

		Style CUSTOM = new Style.Builder().setConfiguration(myConfig).setBackgroundColor(R.color.bkg_crouton_alert).build();

		Crouton toShow = Crouton.makeText((Activity)context, stringID, CUSTOM);
		toShow.setLifecycleCallback(myCallback);
		toShow.show();
	}

	/**
	 * Checks only the Wi-Fi and mobile types. Either one in CONNECTED state makes the result true.
	 * A type the device lacks returns null and counts as not connected.
	 */
	public static boolean connectionAvailable(Context mContext) {
		boolean connected = false;
		// check network connections
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if ((wifi != null) && (wifi.getState() == NetworkInfo.State.CONNECTED)) {
			  connected = true;
			}
			if ((mobile != null) && (mobile.getState() == NetworkInfo.State.CONNECTED)) {
			  connected = true;
			}
		return connected;
	}

	public static void checkSize (Context mContext) {
		android.content.res.Configuration myConfig = new android.content.res.Configuration();
		myConfig.setToDefaults();
		// The mask keeps only the size bits of screenLayout and drops the long/short and direction
		// flags that share the field.
		switch (mContext.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) {
			case android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSize = "small";
				break;
			case android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenSize = "normal";
				break;
			case android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSize = "large";
				break;
			// SCREENLAYOUT_SIZE_XLARGE (platform value 4) is the "xlarge"
			// bucket.
			case android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSize = "xlarge";
				break;
			case android.content.res.Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
				screenSize = "undefined";
				break;
			// Any bucket not listed above is treated as "normal".
			default:
				screenSize = "normal";
				break;
		}
	}

	public static void createPackageFolder(Context mContext) { 
		// Uses the app's private data directory. The catch covers the case where the app's own
		// package cannot be found.
		try {folderPath = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).applicationInfo.dataDir + "/files";}
		catch (PackageManager.NameNotFoundException e1) {
			folderPath = Environment.getExternalStorageDirectory()+"/"+ mContext.getString(R.string.app_name);
			e1.printStackTrace();
		}

		folder = new File(folderPath);
		// mkdirs returns false without error if the folder already exists, so repeated calls are
		// harmless.
		folder.mkdirs();
		// Android's media scanner skips folders that contain a .nomedia file, so downloaded images
		// here stay out of the gallery.
		File f = new File(folder, ".nomedia");
		try {
			// createNewFile returns false when the file exists, so repeated calls don't fail.
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns StoreHandler's result, or DOWNLOAD_ERROR (0) when any exception occurs, for example
	 * a missing stores file or malformed XML.
	 */
	public static int parseStores(Context mContext) {
		
		if (folder == null) {
			createPackageFolder(mContext);
		}
		
		storesFile = new File(folder, mContext.getResources().getString(R.string.storefile_name));

		int parse;
		try {
			// The file is opened through a file: URL stream, and StoreHandler parses it from
			// there.
			parse = new StoreHandler().parse(storesFile.toURI().toURL().openStream(), mContext);
		} catch (Exception e) {
			LogUtils.LOGD(TAG, " Parse Stores XML error: ", e);
			parse = DOWNLOAD_ERROR;
		} 	
		return parse;
	}

	/**
	 * Logs a file's text with a newline after each line. Read errors are ignored, so whatever was
	 * read before the error is logged, or an empty string if the file could not be opened.
	 */
	public static void showFileContent(File f) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			String line;

			 while ((line = br.readLine()) != null) {
		            text.append(line);
		            text.append('\n');
		        }
			br.close();
		} catch (IOException e) {
		}
       LogUtils.LOGD(TAG, "content of file "+f.getName()+ " : " + text);
	}

	public static String getLinkFromConfig(Context mContext, String linkName) {
		// we do a request to get link
		String urlString = null;
		// The value is bound as a LIKE pattern, so % or _ in linkName act as wildcards. Only the
		// first matching row's url is used. The result is null when nothing matches.
		Cursor linksCursor = mContext.getContentResolver().query(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "links"), null,"name LIKE ? ", new String[] { linkName }, null);
    	
		if (linksCursor.moveToFirst()) {
			urlString = linksCursor.getString(linksCursor.getColumnIndex("url"));
		}
		linksCursor.close();
		return urlString;
	}

	public static ConfigTask getTaskFromConfig(Context mContext, String taskType) {
		// we do a request to get task
		ConfigTask configTask = null;
		// Works the same way as getLinkFromConfig on the "tasks" table: the first row whose type
		// matches taskType, or null when there is none.
		Cursor tasksCursor = mContext.getContentResolver().query(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "tasks"), null,"type LIKE ? ", new String[] { taskType }, null);
    	
		if (tasksCursor.moveToFirst()) {
			configTask = getTaskFromCursor(tasksCursor);
		}
		tasksCursor.close();
		return configTask;
	}

	public static StoreItem getStoreFromConfig(Context mContext, String id) {
		// we do a request to get store
		StoreItem item = null;
		Cursor storesCursor = mContext.getContentResolver().query(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "stores"), null,"storeid LIKE ? ", new String[] { id }, null);
    	
		if (storesCursor.moveToFirst()) {
			// With a null location, the StoreItem's distance is computed without a reference
			// point.
			item = getStoreFromCursor(storesCursor, null);
		}
		storesCursor.close();
		return item;
	}

	/**
	 * Returns every row of the stores table, in cursor order. Each store's distance is set from
	 * mLocation. The list is empty, never null, when there are no rows.
	 */
	public static ArrayList<StoreItem> getAllStoresFromConfig (Context mContext, Location mLocation) {
		ArrayList<StoreItem> groupList; 
		
		Cursor storesCursor = mContext.getContentResolver().query(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "stores"), null,null, null, null);
    	
		groupList = new ArrayList<StoreItem>();
		
		if (storesCursor.moveToFirst()) {
			do {
				groupList.add(getStoreFromCursor(storesCursor, mLocation));
			} while (storesCursor.moveToNext());
		}
		storesCursor.close();
		return groupList;
	}

	/**
	 * Maps the cursor's current row to a ConfigTask. The caller must have positioned the cursor.
	 * The "id" column goes to tagid, and every value stays a string, including position and
	 * expiration.
	 */
	public static ConfigTask getTaskFromCursor(Cursor c) {
		ConfigTask task = new ConfigTask();
		task.setTagid(c.getString(c.getColumnIndex("id")));
		task.setSubtitle(c.getString(c.getColumnIndex("subtitle")));
		task.setTitle(c.getString(c.getColumnIndex("title")));
		task.setIcon(c.getString(c.getColumnIndex("icon")));
		task.setIconMore(c.getString(c.getColumnIndex("iconMore")));
		task.setType(c.getString(c.getColumnIndex("type")));
		task.setUrl(c.getString(c.getColumnIndex("url")));
		task.setUrl1(c.getString(c.getColumnIndex("url1")));
		task.setMenu(c.getString(c.getColumnIndex("menu")));
		task.setPosition(c.getString(c.getColumnIndex("position")));
		task.setExpiration(c.getString(c.getColumnIndex("expiration")));
		return task;
	}

	/**
	 * Reads the cursor's current row. lat and lng are stored as text, so a null or non-numeric
	 * value makes Double.parseDouble throw, and the exception reaches the caller.
	 */
	public static StoreItem getStoreFromCursor(Cursor c, Location mLocation) {
		StoreItem item = new StoreItem();

		item.setAddress(c.getString(c.getColumnIndex("address")));
		item.setCity(c.getString(c.getColumnIndex("city")));
		item.setCountry(c.getString(c.getColumnIndex("country")));
		item.setFax(c.getString(c.getColumnIndex("fax")));
		item.setId(c.getString(c.getColumnIndex("storeid")));
		item.setLabel(c.getString(c.getColumnIndex("label")));
		item.setLat(Double.parseDouble(c.getString(c.getColumnIndex("lat"))));
		item.setLng(Double.parseDouble(c.getString(c.getColumnIndex("lng"))));
		item.setPhone(c.getString(c.getColumnIndex("phonenumber")));
		item.setPostCode(c.getString(c.getColumnIndex("postalcode")));
		item.setUrl(c.getString(c.getColumnIndex("url")));
		item.setVisual(c.getString(c.getColumnIndex("visual")));
		item.setWeek(c.getString(c.getColumnIndex("week")));
		item.setDistance(mLocation);
		return item;
	}

	/**
	 * Reads the cache delay in seconds (hasToBeDownloaded multiplies it by 1000 to get
	 * milliseconds). A missing or non-numeric value, or any other exception, gives 0.
	 */
	public static int getCacheDelay(Cursor c) {
		int cacheDelay;
		try {
			cacheDelay = Integer.parseInt(c.getString(c.getColumnIndex("cacheDelay")));
		} catch (NumberFormatException e1) {
			cacheDelay = 0;
			e1.printStackTrace();
		} catch (Exception e) {
			cacheDelay = 0;
			e.printStackTrace();
		}
		return cacheDelay;
	}

    /**
     * When the config table is empty, returns false even if the file is missing. When a config row
     * exists, returns true if the file is absent or older than the cache delay.
     */
    public static boolean hasToBeDownloaded(File f, Context mContext) {
    	Cursor configCursor = mContext.getContentResolver().query(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "config"), null, null, null, null);
    	if(configCursor.moveToFirst()) {
    		int cachedelay = UiUtils.getCacheDelay(configCursor);
    		if(! f.isFile()) {
    			configCursor.close();
    			return true;
    		}
    		else { //If file already exists, then check the delay
    	        // The 1000L literal makes the product a long, so large delays don't overflow int.
    	        // For example, 3,000,000 s becomes 3,000,000,000 ms.
    	        Long MAXFILEAGE = cachedelay*1000L;
    	        Long lastmodified = f.lastModified();
    	        Long currentTime = System.currentTimeMillis();
    	        //If current time is after (local file timestamp + maximum allowed age in cache for this resource)
    	        if( (lastmodified + MAXFILEAGE)<currentTime) {
    				configCursor.close();
    				return true;
    	        }
    		}
    	}
    	configCursor.close();
		return false;
    }

    /**
     * Returns DOWNLOAD_SUCCES only after the whole body has been written to the file. Any
     * exception returns DOWNLOAD_ERROR.
     */
    public static int staticDownload(String url, File file) {
		HttpURLConnection http = null;
		try {
			URL httpUrl = new URL(url);
			http = (HttpURLConnection) httpUrl.openConnection();
			http.setDoInput(true);
			http.setConnectTimeout(10000);	// 10 seconds at most
			http.connect();
			// An HTTP error status makes getInputStream throw, often FileNotFoundException, and
			// that is caught below as a download error.
			InputStream input = http.getInputStream();
			// A copy that fails part way leaves no truncated file behind.
			if (copyFile(input, file) != DOWNLOAD_SUCCES) {
				file.delete();
				return DOWNLOAD_ERROR;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
            return DOWNLOAD_ERROR;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
            return DOWNLOAD_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
            return DOWNLOAD_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
            return DOWNLOAD_ERROR;
		} finally {
			// Runs on every path, including the early returns inside the try and the catches.
			if (http != null) http.disconnect();
		}
		return DOWNLOAD_SUCCES;
    }

	/**
	 * Overwrites destFile in 1024-byte chunks and closes both streams, so callers must not reuse
	 * the input stream afterwards.
	 */
	public static int copyFile(InputStream in, File destFile) {
		// FileOutputStream truncates an existing destFile before the first write.
		byte[] buffer = new byte[1024];
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(destFile);
		    while (true) {
		        // read returns -1 only at end of stream. A shorter read still returns a positive
		        // count, so only count bytes are written.
		        int count = in.read(buffer);
		        if (count == -1)
		            break;
		        out.write(buffer, 0, count);
		    }
		    in.close();
			// Ensure that everything is really written out and close
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Both streams are closed on failure too. out is still null if the FileOutputStream
			// constructor threw.
			try {
				in.close();
				if (out != null) out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
            return DOWNLOAD_ERROR;
		}
        return DOWNLOAD_SUCCES;
	} 
	
    /**
     * Requires an Activity context, for both the cast and the window metrics. Also refreshes the
     * shared screenSize through checkSize.
     */
    public static boolean isRealTablet (Context context) 
	{
    	DisplayMetrics dm = new DisplayMetrics();
    	((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int screen_width = dm.widthPixels;
    	int screen_height = dm.heightPixels;
    	checkSize(context);
    	if ("large".equals(screenSize) || "xlarge".equals(screenSize)) {
    			// Portrait needs width above 750 and height above 975 pixels. Any other
    			// orientation needs height above 700 and width above 1020. For example, a
    			// large-bucket 800x1280 portrait screen returns true, and 600x1024 returns false.
    			if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
    				if (screen_width > 750 && screen_height >975){ return true;}
    			}
    			else if (screen_height > 700 && screen_width>1020){ return true;}
    	}
    	return false;
	}

    /**
     * A null label sends the event with category and action only.
     */
    public static void sendEventStats (String category, String action, String label) {
        Tracker t = AlnelinApplication.getInstance().getTracker();
            if (label!=null) {t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());}
            else {t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());}
    }
    public static void sendScreenStats (String path) {
        Tracker t = AlnelinApplication.getInstance().getTracker();
        // The screen name is set on the shared tracker, so it also applies to later hits sent
        // through that tracker.
        t.setScreenName(path);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

}
