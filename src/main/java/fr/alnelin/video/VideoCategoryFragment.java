/*
 * Shows one category's items in a grid and opens the video player when an item is tapped.
 * newInstance packs the group, category id and link into arguments and registers the instance in
 * VideoCategoriesFragment's shared map, so the parent can reach it; onCreate unpacks the arguments
 * and onCreateView shows the full list. loadContent rebuilds the grid in one of three modes: "no"
 * for all items, "search" for a case-insensitive title match and "filter" for a match on category
 * names. The parent calls it again on search, filter and restore.
 */
package fr.alnelin.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.alnelin.R;
import fr.alnelin.home.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoCategoryFragment extends Fragment {

    String TAG = VideoCategoryFragment.class.getSimpleName();

    View v;
    Start mContext;
    FragmentManager mFragmentManager;
    GridView grid;
    ProgressBar progressBar;
    TextView no_results;

    CategoryGroup group;
    int category_id;
    String categ_link;


    public static VideoCategoryFragment newInstance(CategoryGroup g, int category_id, String categ_link) {
        VideoCategoryFragment f = new VideoCategoryFragment();

        Bundle b = new Bundle();
        b.putSerializable("categ_group", g);
        b.putInt("category_id", category_id);
        b.putString("categ_link", categ_link);
        f.setArguments(b);

        // The key must match the one the parent builds from categs, "viewpager_fragment" plus the
        // category id.
        VideoCategoriesFragment.FragmentDataMapping.updateData("viewpager_fragment" + category_id, f);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, group stays null and loadContent shows nothing.
        this.group = (getArguments() != null) ? (CategoryGroup) getArguments().getSerializable("categ_group") : null;
        this.category_id = (getArguments() != null) ? getArguments().getInt("category_id") : 0;
        this.categ_link = (getArguments() != null) ? getArguments().getString("categ_link") : null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = (Start) getActivity();
        mFragmentManager = this.getFragmentManager();
        v = inflater.inflate(R.layout.videocategory_fragment, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        no_results = (TextView) v.findViewById(R.id.categs_noresult);
        no_results.setVisibility(View.GONE);

        grid = (GridView) v.findViewById(R.id.categs_grid);

        // Normal mode (not in search mode)
        loadContent("no", "", new String[0]);

        return v;
    }


    /*
    *   @param option : "no" | "search" | "filter"
    */
    public void loadContent(String option, String text, String[] selected_categs) {
        if (group != null) {

            // Starts empty, so an unknown option leaves nothing to show and the grid keeps its
            // previous content.
            List<Category> list = new ArrayList<Category>();

            if ("no".equals(option)) {
                no_results.setVisibility(View.GONE);
                list = group.getCategoriesList();
            }

            if ("search".equals(option)) {
                if (text == null) {
                    return;
                }

                for (Category c : group.getCategoriesList()) {
                    // An item matches when its title or its getTitleM text contains the query, all
                    // lowered with the default locale; for example, "Sea" matches a title "Deep
                    // sea".
                    if ((c.getTitle().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) ||
                            (c.getTitleM().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault())))
                            ) {
                        list.add(c);
                    }
                }

                // No results found
                if (list.size() == 0) {
                    // Clearing the adapter hides the previous results behind the no-result text.
                    grid.setAdapter(null);
                    no_results.setVisibility(View.VISIBLE);
                }
            }

            if ("filter".equals(option)) {
                if (selected_categs == null) {
                    return;
                }


                // When no label is checked, or the first label equals "Toutes", every item is
                // shown.
                if ((selected_categs.length == 0) || ("Toutes".equals(selected_categs[0])) ) {
                    list = group.getCategoriesList();

                } else {
                    // The outer loop runs over the labels, so for labels A then B the grid lists
                    // all A items followed by all B items.
                    for (int i = 0; i < selected_categs.length; ++i) {
                        for (Category c : group.getCategoriesList()) {
                            if (c.getCategory().toLowerCase(Locale.getDefault()).equals(selected_categs[i].toLowerCase(Locale.getDefault()))) {
                                list.add(c);
                            }
                        }
                    }
                }



                // No results found
                if (list.size() == 0) {
                    grid.setAdapter(null);
                    no_results.setVisibility(View.VISIBLE);
                }
            }



            // Only a non-empty result replaces the adapter and the click listener; an empty result
            // leaves the no-result text in place.
            if ((group != null) && (list != null) && (list.size() != 0)) {
                no_results.setVisibility(View.GONE);

                VideoGridViewAdapter adapter = new VideoGridViewAdapter(mContext, list, group.getImage_type(), category_id);
                grid.setAdapter(adapter);

                // Items shown in the grid, used to resolve clicked positions
                final List<Category> shownList = list;
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Bundle bundle = new Bundle();
                        // The player receives the tapped item's id together with this page's
                        // category link.
                        bundle.putInt("categ_id", shownList.get(position).getId());
                        bundle.putString("categ_id_link", categ_link);

                        // For example, title "X", getTitleM "Y" and subtitle "Z" give "X Y (Z)".
                        String categ_title = shownList.get(position).getTitle() + " " + shownList.get(position).getTitleM() + " (" + shownList.get(position).getSubtitle() + ")";
                        bundle.putString("categ_title", categ_title);

                        Intent intent = new Intent(mContext, PlayVideo.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        mContext.overridePendingTransition(R.anim.video_in, R.anim.dummy_anim);
                    }
                });

            }
        }

    } // end of loadContent()


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the column count from resources for the new configuration.
        grid.setNumColumns(this.getResources().getInteger(R.integer.video_categs_gridview_columns));
        super.onConfigurationChanged(newConfig);
    }
}
