package fr.alnelin.storelocator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import fr.alnelin.BaseActivity;
import fr.alnelin.R;
import fr.alnelin.config.ConfigProvider;
import fr.alnelin.utils.LogUtils;
import fr.alnelin.utils.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Represents the activity of displaying a list of stores, sorted by distance
 * or alphabetically and filtered by a search string.
 */
public class StoreListActivity extends BaseActivity {
    /**
     * Sort modes passed to createStoreList. Any other value leaves the list in the order it was
     * loaded.
     */
    private static final int ALFA = 1;
    private static final int DIST = 2;
    String TAG = StoreListActivity.class.getSimpleName();
    List<StoreItem> storeList = new ArrayList<>();
    List<StoreItem> sortedList = new ArrayList<>();
    Location mLocation = null;
    /**
     * This is the sort last chosen on a tab. Search callbacks reuse it so the order stays the same
     * while the user types.
     */
    int sort = DIST;
    String searchString = "";
    ImageView alphaSort;
    TextView distanceSort;
    Context mContext;
    FrameLayout emptyFrame;
    ListView storeListView;
    LocationHelper locHelper;
    SearchView sv;
    TextView emptyHolder;
    RelativeLayout listContainer;
    /**
     * Set only when a tablet shows the list in portrait. onConfigurationChanged reads it to decide
     * whether to restart the activity on a switch to landscape.
     */
    private boolean fromP = false;
    /**
     * Must match the requestCode checked in onRequestPermissionsResult.
     */
    private final int REQUEST_LOCATION = 0;

    public Toolbar toolbar;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        mContext = StoreListActivity.this;

        setContentView(R.layout.store_list_layout);

        // Runtime location permission exists only from API 23. Older versions fetch the location
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the ACCESS_FINE_LOCATION permission is already available.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // LOCATION permission has not been granted.
                requestLocationPermission();
            } else {
                // Location permission has been granted. Fetch the current location.
                locHelper = new LocationHelper();
                // locationResult is a field initialised before onCreate runs, so it is never null
                // here.
                locHelper.getLocation(mContext, locationResult);
            }
        } else {
            // Android version is lesser than 6.0, no runtime permission needed.
            locHelper = new LocationHelper();
            locHelper.getLocation(mContext, locationResult);
        }
        //Linking the UI elements to the programming objects
        listContainer = (RelativeLayout) findViewById(R.id.list_container);
        storeListView = (ListView) findViewById(R.id.storelistView);
        emptyHolder = (TextView) findViewById(R.id.empty);
        distanceSort = (TextView) findViewById(R.id.location_text);
        // If no location has been received yet, getLocationName returns an empty string, so this
        // label can start blank.
        distanceSort.setText(getLocationName());
        alphaSort = (ImageView) findViewById(R.id.alpha_image);
        emptyFrame = (FrameLayout) findViewById(R.id.empty_frame);

        //Nice animation to the end user
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // Only real tablets get a resized container. In landscape it takes a third of the
            // screen width, for example 1920 px gives 640 px. In portrait it takes the full width.
            if (UiUtils.isRealTablet(mContext)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    listContainer.getLayoutParams().width = width / 3;
                } else {
                    listContainer.getLayoutParams().width = width;
                    fromP = true;
                }
            }
            // The container starts one screen height below its place and fully transparent. It
            // then slides up and fades in over 500 ms.
            listContainer.setY(height);
            listContainer.setAlpha(0.0f);
            ViewPropertyAnimator.animate(listContainer).setDuration(500).translationY(0).alpha(1);
        }

        designActionbar();
        // Creating the list of all stores by default, sorted by distance
        createStoreList("", DIST);

        //Action made on the distance sort tab
        distanceSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check location
                locHelper = new LocationHelper();
                // The location is requested again on each tap. The list is sorted with whatever
                // mLocation holds when createStoreList runs.
                locHelper.getLocation(mContext, locationResult);
                distanceSort.setText(getLocationName());
                // Sort the store list by distance
                createStoreList(searchString, DIST);
                sort = DIST;


            }
        });
        //Actions made on the alphabetical sort tab
        alphaSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sort the store list content in alphabetical order
                createStoreList(searchString, ALFA);
                sort = ALFA;

            }
        });

        emptyFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
    }

    /*
     * The method is used to catch the touch events on the screen. If the user
     * presses the screen and not the content, the screen closes
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An ACTION_UP outside the decor view's hit rect closes the activity at once, with no
        // animation. Every other event goes to the default handling.
        boolean value = true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect dialogBounds = new Rect(0, 0, 0, 0);
            getWindow().getDecorView().getHitRect(dialogBounds);
            if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
                finish();
                overridePendingTransition(0, 0);
                return value;
            }
        }

        value = super.onTouchEvent(event);
        return value;
    }

    /**
     * Draws the actionbar.
     */
    public void designActionbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // The support action bar title set just below replaces this title with the "storelocator"
        // task title from the config.
        toolbar.setTitle(getResources().getString(R.string.app_name));
        toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_theme));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(UiUtils.getTaskFromConfig(mContext, "storelocator").getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreListActivity.this.onBackPressed();

            }
        });
    }

    /*
     * @see android.support.v7.app.AppCompatActivity#onCreateOptionsMenu(android
     * .view.Menu)
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_list_menu, menu); // Inflate the
        // menu;
        // this adds
        // items to
        // the
        // action
        // bar
        // if it is
        // present.

        /**
         * Searching using a search view.
         */
        final MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            sv = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                searchItem.setActionView(sv);
            }

            // The search field opens already expanded.
            sv.setIconified(false);
            sv.setQueryHint(getResources().getString(R.string.search_default_value));

            sv.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    // Only the query text is cleared. Returning false lets the SearchView run its
                    // own close handling.
                    sv.setQuery("", false);
                    return false;
                }
            });

            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String submited) {
                    // The query is stored so that switching sort tabs keeps the same filter.
                    searchString = submited;
                    createStoreList(submited, sort);

                    UiUtils.sendEventStats(getResources().getString(R.string.pathLaunchStoreLocator),
                            getResources().getString(R.string.eventStoreSearchStore), null);

                    // Returning false keeps the SearchView's default submit action.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String changed) {
                    // The list is rebuilt on every keystroke. An empty query brings back the full
                    // list.
                    createStoreList(changed, sort);
                    searchString = changed;
                    return false;
                }
            });
        } else {
            LogUtils.LOGD("StoreListActivity", "search item null");
        }
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * @see android.app.Activity#onBackPressed()
     */
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        // The container slides down by one screen height and fades out. The activity finishes only
        // once that animation ends. A cancelled animation does not finish it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;

            final Animator.AnimatorListener listener = new Animator.AnimatorListener() {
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

            ViewPropertyAnimator.animate(listContainer).setDuration(500).translationY(height).alpha(0).setListener(listener);
        } else {
            // Below API 14 the activity closes without animation.
            finish();
        }
    }

    /*
     * @see
     * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            if (UiUtils.isRealTablet(mContext)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Same sizing rule as in onCreate, for example 1920 px wide gives 640 px.
                    listContainer.getLayoutParams().width = width / 3;

                    // A tablet activity first created in portrait is restarted when it turns to
                    // landscape.
                    if (fromP) {
                        // Restart the activity when it was started in portrait
                        final Intent intent = getIntent();
                        finish();
                        overridePendingTransition(0, 0);
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                startActivity(intent);
                            }
                        };
                        // The saved intent is started from a posted runnable, so it runs on a
                        // later message after finish() has been called.
                        handler.postDelayed(r, 1);
                    }
                } else {
                    listContainer.getLayoutParams().width = width;
                }
            }
        }
    }

    /**
     * Updates the store list, so only the ones matching the search string appear
     *
     * @param search the string used as a filter to the store list
     * @param sort   the sort order, alphabetical or by distance
     */
    public void createStoreList(String search, int sort) {
        LogUtils.LOGD("CRITERIA:", "String is: " + search + " and Sort is " + sort);
        // The empty placeholder is hidden first. It is shown again at the end only when the new
        // list is empty.
        emptyHolder.setVisibility(View.GONE);

        if (search.length() > 0) {
            storeList = new ArrayList<>();
            // Filter the stores using the search string.
            final ContentResolver resolver = mContext.getContentResolver();

            // The search text is passed as bound selection arguments wrapped in %. For example
            // "lyon" becomes "%lyon%" and matches that text anywhere in the label, address,
            // country or city.
            Cursor storeCursor = resolver.query(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "stores"),
                    null, "label LIKE ? OR address LIKE ? OR country LIKE ? OR city LIKE ? ",
                    new String[]{"%" + search + "%", "%" + search + "%", "%" + search + "%", "%" + search + "%"}, null);
            if (storeCursor.moveToFirst()) {

                do {
                    storeList.add(UiUtils.getStoreFromCursor(storeCursor, mLocation));
                } while (storeCursor.moveToNext());
            }
            // The cursor is closed whether or not it returned rows.
            storeCursor.close();
        } else {
            storeList = UiUtils.getAllStoresFromConfig(mContext, mLocation);
        }

        // sortedList points to the same list as storeList, so sorting one also reorders the other.
        sortedList = storeList;
        switch (sort) {
            case ALFA:
                Collections.sort(sortedList, new NameStoreComparator());
                break;
            case DIST:
                Collections.sort(sortedList, new DistanceStoreComparator());
                break;
            default:
                break;
        }
        // A new adapter is built for every call, so the ListView always shows the current
        // sortedList.
        StoreListAdapter filterAdapter = new StoreListAdapter(mContext, sortedList);
        storeListView.setAdapter(filterAdapter);
        if (sortedList.size() < 1) {
            emptyHolder.setVisibility(View.VISIBLE);
        }

        //Defines the action to do when a store from the list is clicked
        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UiUtils.sendEventStats(getResources().getString(R.string.pathLaunchStoreLocator),
                        getResources().getString(R.string.eventStoreDescriptionSeen), null);
                // Showing the store description on a new screen
                Intent intent = new Intent(StoreListActivity.this, StoreDetailActivity.class);
                Bundle b = new Bundle();
                // The position indexes the sortedList field at click time. Each call to this
                // method replaces the adapter and that list together, so the two stay aligned.
                b.putString("storeId", sortedList.get(position).getId());
                intent.putExtras(b);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Returns the name of the current location, or an empty string if it cannot be resolved
     */
    public String getLocationName() {

        String locName = "";

        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        try {
            // Asks for a single address and uses its second address line. If mLocation is null or
            // the geocoder fails, the exception is caught and an empty string is returned.
            List<Address> listAddresses = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
            if (null != listAddresses && listAddresses.size() > 0) {
                locName = listAddresses.get(0).getAddressLine(1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locName;
    }

    /**
     * Requests the {@link android.Manifest.permission#ACCESS_FINE_LOCATION}
     * permission. If an additional rationale should be displayed, the user has
     * to launch the request from a SnackBar that includes additional
     * information.
     */
    private void requestLocationPermission() {
        LogUtils.LOGI(TAG, "LOCATION permission has NOT been granted. Requesting permission.");

        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale((BaseActivity) mContext,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.

            LogUtils.LOGI(TAG, "Displaying location permission rationale to provide additional context.");


            // This runs from onCreate before listContainer is linked, so the view is looked up.
            final Snackbar mySnackbar = Snackbar.make(findViewById(R.id.list_container), R.string.permission_location_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions((BaseActivity) mContext,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_LOCATION);
                        }
                    });
            TextView msgView = (TextView) mySnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            // Up to ten lines are allowed so a long rationale text is not cut off.
            msgView.setMaxLines(10);
            mySnackbar.show();

        } else {
            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions((BaseActivity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            LogUtils.LOGI(TAG, "Received response for LOCATION permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted, the location can be fetched
                LogUtils.LOGI(TAG, "LOCATION permission has now been granted.");
                locHelper = new LocationHelper();
                locHelper.getLocation(mContext, locationResult);
            } else {
                LogUtils.LOGI(TAG, "LOCATION permission was NOT granted.");
                Snackbar.make(listContainer, R.string.permission_location_not_granted,
                        Snackbar.LENGTH_LONG)
                        .show();
            }

        } else {
            // Other request codes are left to the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult(){
        @Override
        public void gotLocation(Location location){
            //Got the location!
            try {
                // Stores a copy of the delivered location. If the copy throws, mLocation stays
                // null and stores are listed without it.
                mLocation = new Location(location);
            } catch (Exception e) {
                mLocation = null;
                e.printStackTrace();
            }
            // A location that arrives once the list is built refreshes its label and distances.
            if (storeListView != null) {
                distanceSort.setText(getLocationName());
                createStoreList(searchString, sort);
            }
        }
    };
}
