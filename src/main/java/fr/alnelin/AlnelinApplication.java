/*
 * Application entry point that, on each process start, stores itself in a static field, starts
 * Crashlytics, builds a Google Analytics tracker from the analytics XML config and resets the
 * saved menu selection to "home". getInstance and getTracker hand the instance and the tracker to
 * other code.
 */
package fr.alnelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AlnelinApplication extends MultiDexApplication {

    Tracker mTracker;
    Context mContext;
    private static AlnelinApplication instance;

    @Override
    public void onCreate() {
        // Set first so that getInstance returns this object for all code run after this point;
        // before onCreate runs it returns null.
        instance = this;
        mContext = this;

        Crashlytics.start(this);

        mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        GoogleAnalytics.getInstance(this).setDryRun(false);


        /**
         * init pour le menu
         */
        SharedPreferences settings = getSharedPreferences("AlnelinConfigPrefs", AlnelinApplication.MODE_PRIVATE);
        SharedPreferences.Editor edt = settings.edit();
        edt.putString("menu_item_pressed", "home");
        edt.commit();

        super.onCreate();
    }

    public static AlnelinApplication getInstance() {
        return instance;
    }

    synchronized public Tracker getTracker() {
        return mTracker;
    }

}
