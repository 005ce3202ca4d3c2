/*
 * Loads a two-level video catalogue and shows it as swipeable tabs with search and filter
 * controls. On view creation it fetches the category list, then chains one request per category,
 * one after another, each reply appending a CategoryGroup and starting the next request until the
 * last one calls loadContent. loadContent builds the pager, whose adapter pairs position i of
 * categs with entry i of categs_groups, and creates one filter slot per category. Search, filter
 * and close actions find the page fragment for current_category through the static fragments map,
 * which VideoCategoryFragment.newInstance fills, and ask it to reload in "search", "filter" or
 * "no" mode.
 */
package fr.alnelin.video;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import fr.alnelin.R;
import fr.alnelin.home.Start;
import fr.alnelin.utils.LogUtils;
import fr.alnelin.utils.UiUtils;
import fr.volleycache.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCategoriesFragment extends Fragment {

    String TAG = VideoCategoriesFragment.class.getSimpleName();
    View v;
    ProgressBar loading;
    ViewPager pager;
    Start mContext;

    /**
     * Parsed from the first reply; it stays null until that reply arrives and is set to null when
     * parsing fails.
     */
    Categories categs;
    /**
     * One group per category, appended in fetch order, so entry i belongs to
     * categs.getCategs().get(i) because each group is requested only after the previous one
     * arrived.
     */
    List<CategoryGroup> categs_groups = new ArrayList<CategoryGroup>();

    Toolbar toolbar;
    ImageView filter;
    public SearchView sv;

    /**
     * Shared by every instance of this class: maps "viewpager_fragment" plus a category id to the
     * last page fragment that VideoCategoryFragment.newInstance created for that id.
     */
    static Map<String,  Fragment> fragments = new HashMap<String, Fragment>();
    /**
     * Pager position of the selected tab; it indexes categs, categs_groups and the filter list
     * alike.
     */
    public int current_category = 0;

    /**
     * Per tab, the indices checked in the filter dialog. It stays empty until loadContent fills
     * it, and the menu handlers treat an empty list as content not yet loaded.
     */
    List<Integer[]> filter_categs_for_each_category = new ArrayList<Integer[]>();

    /**
     * The category that requestCategoryGroup is currently fetching. Its order matches categs.getCategs().
     */
    int index_categ = 0;
    /**
     * Set by a search submit; while it is true, a page change reloads the searched page
     * unfiltered.
     */
    boolean inSearchMode = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set an OptionsMenu in this Fragment
        setHasOptionsMenu(true);

        mContext = (Start) getActivity();
        v = inflater.inflate(R.layout.videocategories_fragment, container, false);
        loading = (ProgressBar) this.v.findViewById(R.id.progressBar);
        loading.setVisibility(View.VISIBLE);

        // Reset so that a recreated view fetches again from the first category instead of
        // continuing a previous chain, pairs its tabs with its own groups and starts on page 0.
        index_categ = 0;
        categs_groups.clear();
        filter_categs_for_each_category.clear();
        current_category = 0;

        // Get and load categories list from web service
        String link = UiUtils.getLinkFromConfig(mContext, "VideoPath") + this.getResources().getString(R.string.videos_categories);
        // Only the first request is sent here; each later one is sent from the previous reply, and
        // the pager appears once every group has arrived.
        request(link);

        return v;

    }


    /**
     * Fetches the category list. On success it parses it into categs and, if at least one category
     * is announced, starts requestCategoryGroup at index_categ, which onCreateView set to 0. When
     * parsing yields null or nritems is 0, the spinner is hidden and nothing else happens.
     */
    public void request(String link) {
        RequestQueue queue = VolleySingleton.getInstance(mContext).getRequestQueue();

        Response.Listener<String> succesListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
                loading.setVisibility(View.GONE);
                VideoCategoriesParser parser = new VideoCategoriesParser();
                VideoCategoriesFragment.this.categs = parser.parse(result);

                if ((categs != null) && (categs.nrItems != 0)) {
                    // The spinner is shown again for the per-category chain.
                    loading.setVisibility(View.VISIBLE);

                    LogUtils.LOGD(TAG, "request index_categ" + index_categ);
                    requestCategoryGroup(VideoCategoriesFragment.this.categs.getCategs().get(index_categ).getLink_to_category_list() + VideoCategoriesFragment.this.getResources().getString(R.string.videos_category));
                }


            }

        }; // end of Volley's Response.Listener


        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // typically notify user of error
                loading.setVisibility(View.GONE);


                // A missing connection takes priority over Volley's message; a null message falls
                // back to the generic server alert.
                if (!UiUtils.connectionAvailable(mContext)) {
                    UiUtils.showAlert(mContext, R.string.no_connexion);
                } else if (error.getMessage() != null) {
                    UiUtils.showAlert(mContext, error.getMessage());
                } else {
                    UiUtils.showAlert(mContext, R.string.no_server);
                }
            }

        }; // end of Volley's Response.ErrorListener


        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                link, succesListener, errorListener);
        // Tagging with this fragment lets onDestroyView cancel every request of this screen in one
        // call.
        stringRequest.setTag(this);


        queue.add(stringRequest);


    } // end of request()


    /**
     * Fetches one category's group. Each success appends it to categs_groups and then either
     * requests the next index or, at the last one, calls loadContent. An error shows an alert and
     * ends the chain, so no pager is built.
     */
    public void requestCategoryGroup(String link) {
        RequestQueue queue = VolleySingleton.getInstance(mContext).getRequestQueue();

        Response.Listener<String> succesListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
                // Hidden on the first group reply and not shown again for the rest of the chain.
                loading.setVisibility(View.GONE);
                VideoCategoryParser parser = new VideoCategoryParser();
                CategoryGroup g = parser.parse(result);

                categs_groups.add(g);

                // With nrItems 3, the replies at index 0 and 1 advance to 1 and 2; at index 2 this
                // test fails and the next branch calls loadContent.
                if (index_categ < VideoCategoriesFragment.this.categs.nrItems - 1) {
                    index_categ++;
                    requestCategoryGroup(VideoCategoriesFragment.this.categs.getCategs().get(index_categ).getLink_to_category_list() + VideoCategoriesFragment.this.getResources().getString(R.string.videos_category));
                    LogUtils.LOGD(TAG, "requestCategoryGroup index_categ" + index_categ);

                } else if (index_categ == categs.getCategs().size() - 1) {
                    LogUtils.LOGD(TAG, "load content" + index_categ);
                    loadContent();
                }


            }

        }; // end of Volley's Response.Listener


        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // typically notify user of error
                loading.setVisibility(View.GONE);


                if (!UiUtils.connectionAvailable(mContext)) {
                    UiUtils.showAlert(mContext, R.string.no_connexion);
                } else if (error.getMessage() != null) {
                    UiUtils.showAlert(mContext, error.getMessage());
                } else {
                    UiUtils.showAlert(mContext, R.string.no_server);
                }
            }

        }; // end of Volley's Response.ErrorListener


        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                link, succesListener, errorListener);
        stringRequest.setTag(this);


        queue.add(stringRequest);


    } // end of requestCategoryGroup()


    /**
     * Requests still in flight when the view goes are cancelled, so none answers a detached
     * fragment; a new view requests again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        VolleySingleton.getInstance(mContext).getRequestQueue().cancelAll(this);
    }


    /*
    * Load viewpager and PagerSlidingTabStrip once
    * categories and all category items have been retrieved
    */
    public void loadContent() {
        // Runs once, from the last group reply, and uses the view inflated in onCreateView.
        pager = (ViewPager) v.findViewById(R.id.video_pager);

        // The child fragment manager keeps the page fragments scoped to this fragment.
        pager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        tabs.setViewPager(pager);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // restoreCategories runs before pos is stored, so it reloads the page that was
            // searched and not the page just selected.
            public void onPageSelected(int pos) {
                if (inSearchMode == true) {
                    restoreCategories();
                }

                current_category = pos;
            }
        });

        // Initialize filters
        filter_categs_for_each_category = new ArrayList<Integer[]>();
        // One empty selection per category, so the filter dialog opens with nothing checked on
        // every tab.
        for (int i = 0; i < categs.nrItems; ++i) {
            filter_categs_for_each_category.add(i, new Integer[]{});
        }

    } // end of loadContent()


    /**
     * Inflates the search menu and wires the SearchView. Closing it clears the current tab's
     * filter and reloads that page unfiltered; submitting clears the same filter and runs a name
     * search on the current page.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_videos, menu);


        MenuItem searchItem = menu.findItem(R.id.search_videos);

        if (searchItem != null) {
            sv = (SearchView) MenuItemCompat.getActionView(searchItem);

            // Configure the search info and add any event listeners...
            sv.setQueryHint(getResources().getString(R.string.search_videos));
            sv.setFocusable(false);
            sv.clearFocus();
            sv.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Nothing to restore before the content is loaded.
                    if (filter_categs_for_each_category.isEmpty()) return false;
                    // Only the slot at current_category is changed; the loop checks each index
                    // against it.
                    for (int i = 0; i < categs.nrItems; ++i) {
                        if (i == current_category) {
                            filter_categs_for_each_category.set(i, new Integer[]{});
                        }
                    }

                    // Besides reloading, this also empties the query text and ends search mode.
                    restoreCategories();
                    // Returning false keeps the SearchView's default close behaviour.
                    return false;
                }
            });

            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Nothing to search before the content is loaded.
                    if (filter_categs_for_each_category.isEmpty()) return true;
                    // Reinitialize filter if search comes after filter
                    inSearchMode = true;

                    for (int i = 0; i < categs.nrItems; ++i) {
                        if (i == current_category) {
                            filter_categs_for_each_category.set(i, new Integer[]{});
                        }
                    }
                    searchCategoriesByName(query);


                    // Send stats to analytics if search
                    UiUtils.sendEventStats(VideoCategoriesFragment.this.getResources().getString(R.string.pathLaunchVideo),
                            VideoCategoriesFragment.this.getResources().getString(R.string.eventVideoSearch),
                            null);

                    // Returning true marks the submit as handled, so the SearchView does not start
                    // its default search action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone does nothing; search runs only on submit.
                    return false;
                }
            });
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter_videos:
                if (filter_categs_for_each_category.isEmpty()) break;

                // The dialog lists the current group's filter categories and pre-checks the
                // indices stored for this tab. Both lists are indexed by current_category, so
                // nothing opens before the content is loaded.
                new MaterialDialog.Builder(mContext)
                        .title(mContext.getResources().getString(R.string.filter_categs_title))
                        .items(categs_groups.get(current_category).getFilterCategs())
                        .itemsCallbackMultiChoice(filter_categs_for_each_category.get(current_category), new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                                // Clearing the query and the search flag first makes a filter
                                // replace any active search.
                                sv.setQuery("", false);
                                inSearchMode = false;

                                // Labels rather than indices are passed on, because the page
                                // compares them with each item's category name.
                                String[] checkedLabels = new String[text.length];
                                for (int i = 0; i < text.length; ++i) {
                                    checkedLabels[i] = text[i].toString();
                                }

                                // Stored so the dialog reopens for this tab with the same boxes
                                // checked.
                                filter_categs_for_each_category.set(current_category, which);
                                filterCategoriesByType(checkedLabels);

                                return true;
                            }
                        })
                        .positiveText(mContext.getResources().getString(R.string.filter_categs_select))
                        .titleColorRes(R.color.gray)
                        .positiveColorRes(R.color.app_theme_complementary)
                        .build()
                        .show();


                break;
            default:
                break;
        }

        // Every item, including a handled filter click, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem searchItem = menu.findItem(R.id.search_videos);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Configure the search info and add any event listeners
        if ((searchView) != null) {
            searchView.setQueryHint(this.getResources().getString(R.string.search_videos));
            // Focus is dropped each time the menu is prepared.
            searchView.clearFocus();
        }


    }

    /**
     * Builds one VideoCategoryFragment per category from categs and categs_groups at the same
     * position, and supplies tab icon URLs and titles from categs.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconAndTextTabProvider {

        public ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Both branches give the parsed list size; for example, nritems 4 with 3 parsed items
            // gives 3 pages.
            return (categs.getNrItems() == categs.getCategs().size()) ? categs.getNrItems() : categs.getCategs().size();
        }

        @Override
        public Fragment getItem(int position) {

            VideoCategoryFragment fragment = null;

            try {
                // newInstance also records the page in the shared fragments map. Any exception
                // here is caught and printed, and null is returned as the page.
                fragment = VideoCategoryFragment.newInstance(categs_groups.get(position), categs.getCategs().get(position).getId(), categs.getCategs().get(position).getLink_to_category_list());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return fragment;
        }

        @Override
        public String getPageResourcesImage(int position) {
            // Icon URLs are built on the same configured base path as the web service links.
            return UiUtils.getLinkFromConfig(getActivity(), "VideoPath") + categs.getCategs().get(position).getImage_name();
        }

        @Override
        public String getPageResourcesText(int position) {
            return categs.getCategs().get(position).title;
        }

    }


    /**
     * Finds the current page through the shared map and asks it to keep the items whose titles
     * contain key. A page that is not in the map is skipped, and the keyboard is hidden in either
     * case.
     */
    public void searchCategoriesByName(String key) {
        VideoCategoryFragment fragm = (VideoCategoryFragment) FragmentDataMapping.getFragmentById("viewpager_fragment" + categs.getCategs().get(current_category).getId());
        if (fragm != null) {
            fragm.loadContent("search", key, new String[0]);
        }

        // Hide keyboard for search
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sv.getWindowToken(), 0);
    }


    /**
     * Leaves search mode, reloads the current page in full and empties the query; setQuery with
     * false does not submit again.
     */
    public void restoreCategories() {
        inSearchMode = false;


        VideoCategoryFragment fragm = (VideoCategoryFragment) FragmentDataMapping.getFragmentById("viewpager_fragment" + categs.getCategs().get(current_category).getId());
        if (fragm != null) {
            fragm.loadContent("no", "", new String[0]);
        }

        //Clear search filter
        sv.setQuery("", false);
    }


    /**
     * Reloads the current page in filter mode using the checked labels, then hides the keyboard.
     */
    public void filterCategoriesByType(String[] key) {
        VideoCategoryFragment fragm = (VideoCategoryFragment) FragmentDataMapping.getFragmentById("viewpager_fragment" + categs.getCategs().get(current_category).getId());
        if (fragm != null) {
            fragm.loadContent("filter", "", key);
        }


        // Hide keyboard for search
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sv.getWindowToken(), 0);
    }

    /**
     * Static accessors for the shared fragments map; each id keeps only the fragment stored last
     * under it.
     */
    static class FragmentDataMapping {
        public static void initData() {
            // Replaces the map with an empty one, dropping every stored page.
            fragments = new HashMap<String, Fragment>();
        }

        public static void updateData(String fragmentId, Fragment fragment) {
            fragments.put(fragmentId, fragment);
        }

        public static Fragment getFragmentById(String fragmentId) {
            return fragments.get(fragmentId);
        }

    }


}
