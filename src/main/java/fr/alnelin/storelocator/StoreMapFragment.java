package fr.alnelin.storelocator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.alnelin.R;
import fr.alnelin.utils.LogUtils;
import fr.alnelin.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the map containing all possible store points available
 * <ul>
 * <li>
 * Displaying the store icon, name, position</li>
 * </ul>
 */
public class StoreMapFragment extends SupportMapFragment {
    String TAG = StoreMapFragment.class.getSimpleName();
    Context mContext;
    View view, root;
    List<StoreItem> stores = new ArrayList<>();
    List<Marker> markers = new ArrayList<>();
    /**
     * This field is static, so every instance of this fragment shares the last map delivered to
     * onMapReady.
     */
    private static GoogleMap mMap;

    /**
     * Attaches the context
     *
     * @param activity The parent activity context.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /*
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // On a return visit the map fragment of the earlier view is still held, and the layout's
        // <fragment> would duplicate its id: it goes, with its markers, and the layout makes a new one.
        Fragment oldMap = getChildFragmentManager().findFragmentById(R.id.map);
        if (oldMap != null) getChildFragmentManager().beginTransaction().remove(oldMap).commitNowAllowingStateLoss();
        markers.clear();
        try {
            // If inflation throws, the error is only printed and this method returns null.
            view = inflater.inflate(R.layout.stores_on_map, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadContent();

        return view;
    }

    public void loadContent() {

        // Stores are loaded with a null location, because the map needs only their coordinates and
        // labels.
        stores = UiUtils.getAllStoresFromConfig(mContext, null);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        OnMapReadyCallback mOnMapReadyCallback = new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                LogUtils.LOGD(TAG, "OnMapReadyCallback");
                mMap = map;
                if (mMap != null) {

                    // One marker is added per store, in store order, titled with the store label.
                    // The info-window lookup below depends on that order.
                    MapsInitializer.initialize(mContext);
                    for (int i = 0; i < stores.size(); i++) {
                        markers.add(mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.store_annotation)).position(new LatLng(stores.get(i).getLat(), stores.get(i).getLng()))
                                .title(stores.get(i).getLabel())));
                    }
                    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            for (int i = 0; i < stores.size(); i++) {
                                // Markers are added in store order, so the tapped marker's index
                                // is its store's, whatever the labels.
                                if (markers.get(i).equals(marker)) {
                                    UiUtils.sendEventStats(getResources().getString(R.string.pathLaunchStoreLocator),
                                            getResources().getString(R.string.eventStoreDescriptionSeen), null);

                                    Intent intent = new Intent(mContext, StoreDetailActivity.class);
                                    Bundle b = new Bundle();
                                    b.putString("storeId", stores.get(i).getId());
                                    intent.putExtras(b);
                                    startActivity(intent);
                                    ((Activity) mContext).overridePendingTransition(0, 0);
                                    break;
                                }
                            }

                        }
                    });
                    // Centring runs only after the markers exist, since the bounds are built from
                    // them.
                    centerMap();
                }
            }
        };

        // If the child map fragment is not found, no markers are added and the map is never
        // centred.
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(mOnMapReadyCallback);
        }
    }

    public void centerMap() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < markers.size(); i++) {
            builder.include(markers.get(i).getPosition());
        }

        // LatLngBounds.Builder.build() throws IllegalStateException when nothing was included, so
        // a map without stores is left as it is.
        if (markers.isEmpty()) return;
        LatLngBounds bounds = builder.build();
        // Padding in pixels kept between the outermost markers and the map edges.
        int padding = 60;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
    }
}
