/*
 * Exercises the store locator from end to end. It covers the map fragment opened from Start's
 * drawer, the list and detail activities the map leads to, and the intents the detail sends. Three
 * stores are expected in the app's config, in this file order: Paris Opéra, Lyon Bellecour and
 * Genève Rive. One test deletes the config's stores entry through the ConfigProvider. The helpers
 * at the end open the map and wait on it, press toolbar items with the looper idled on both sides,
 * build GPS fixes, and read marker titles or list rows so that assertions compare plain strings.
 */
package fr.alnelin.storelocator;

import static fr.alnelin.AppHarness.nextActivity;
import static fr.alnelin.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import fr.alnelin.AppHarness;
import fr.alnelin.R;
import fr.alnelin.config.ConfigProvider;
import fr.alnelin.home.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreLocatorTest {

	/** One marker per served store, centred on them (again by the menu); an info-window tap opens the detail. */
	@Test
	public void mapShowsStoresAndOpensDetail() {
		Start start = AppHarness.startApp();
		GoogleMap map = openMap(start);
		// Markers follow the stores' file order, so index 1 is Lyon Bellecour at latitude 45.7578.
		assertEquals(Arrays.asList("Paris Opéra", "Lyon Bellecour", "Genève Rive"), titles(map));
		assertEquals(45.7578, map.getMarkers().get(1).getPosition().latitude, 1e-9);

		CameraUpdate first = map.getCameraUpdate();
		// The centerMap item replaces the camera update with a new one framing all the markers.
		clickMenu(start.toolbar, R.id.centerMap);
		CameraUpdate centred = map.getCameraUpdate();
		assertNotSame(first, centred);
		// The bounds take the extreme coordinates of the stores. South-west pairs Lyon's latitude
		// 45.7578 with Paris's longitude 2.3316. North-east pairs Paris's latitude 48.8719 with
		// the easternmost longitude 6.1490. The padding is 60.
		assertEquals(45.7578, centred.bounds.southwest.latitude, 1e-9);
		assertEquals(2.3316, centred.bounds.southwest.longitude, 1e-9);
		assertEquals(48.8719, centred.bounds.northeast.latitude, 1e-9);
		assertEquals(6.1490, centred.bounds.northeast.longitude, 1e-9);
		assertEquals(60, centred.padding);

		// An info-window tap on the third marker starts the detail activity for that store.
		map.performInfoWindowClick(map.getMarkers().get(2));
		StoreDetailActivity detail = nextActivity(start, StoreDetailActivity.class);
		assertEquals("Genève Rive", text(detail, R.id.title_text));

		// back after another screen: the same map again
		AppHarness.openDrawerEntry(start, "videocontroller");
		final ViewGroup tabs = (ViewGroup) start.findViewById(R.id.tabs);
		waitUntil("the videos show", () -> ((ViewGroup) tabs.getChildAt(0)).getChildCount() > 0);
		// The reopened map carries the same three markers and bounds, and its markers still open
		// the matching detail.
		map = openMap(start);
		assertEquals(Arrays.asList("Paris Opéra", "Lyon Bellecour", "Genève Rive"), titles(map));
		assertEquals(48.8719, map.getCameraUpdate().bounds.northeast.latitude, 1e-9);
		map.performInfoWindowClick(map.getMarkers().get(1));
		assertEquals("Lyon Bellecour", text(nextActivity(start, StoreDetailActivity.class), R.id.title_text));
	}

	/** The list by distance from the device, by name, narrowed by the search box, then a tap opens the detail. */
	@Test
	public void listSortsFiltersAndOpensDetail() {
		Context app = RuntimeEnvironment.getApplication();
		// The permission is granted and a last known GPS fix is set before launch, so the list can
		// sort by distance as soon as it opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(48.8566, 2.3522));

		Start start = AppHarness.startApp();
		openMap(start);
		clickMenu(start.toolbar, R.id.storeList);
		StoreListActivity list = nextActivity(start, StoreListActivity.class);
		assertEquals(Arrays.asList("Paris Opéra", "Lyon Bellecour", "Genève Rive"), rows(list, R.id.store_title));
		// The first row's distance is the label followed by kilometres. From the fix at 48.8566,
		// 2.3522 to Paris Opéra at 48.8719, 2.3316 is about 1.70 km north and 1.51 km west. That
		// comes to roughly 2.27 km, shown as 2.3km.
		assertEquals(list.getString(R.string.distance_label) + "2.3km", rows(list, R.id.text_distance).get(0));

		// The alphabetical button reorders the same rows by name.
		list.findViewById(R.id.alpha_image).performClick();
		assertEquals(Arrays.asList("Genève Rive", "Lyon Bellecour", "Paris Opéra"), rows(list, R.id.store_title));

		SearchView search = (SearchView) MenuItemCompat.getActionView(list.toolbar.getMenu().findItem(R.id.search));
		// The query matches a field other than the name. "france" keeps Lyon and Paris, in the
		// current name order, and drops Genève.
		search.setQuery("france", false);
		assertEquals(Arrays.asList("Lyon Bellecour", "Paris Opéra"), rows(list, R.id.store_title));
		assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());
		// A submitted query with no match empties the list and shows the empty view.
		search.setQuery("Berlin", true);
		assertEquals(0, rows(list, R.id.store_title).size());
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());

		// Clearing the query restores all three rows in name order, so position 1 is Lyon
		// Bellecour. performItemClick takes that row's view, which the adapter builds here.
		search.setQuery("", false);
		ListView listView = (ListView) list.findViewById(R.id.storelistView);
		listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
		StoreDetailActivity detail = nextActivity(list, StoreDetailActivity.class);
		assertEquals("Lyon Bellecour", text(detail, R.id.title_text));
	}

	/** Without the permission nor a fix the list keeps the file order; once denied, the next list explains before asking; the first fix sorts it. */
	@Test
	public void listWaitsForPermissionAndFirstFix() {
		Start start = AppHarness.startApp();
		openMap(start);
		clickMenu(start.toolbar, R.id.storeList);
		StoreListActivity list = nextActivity(start, StoreListActivity.class);
		// With no permission granted, opening the list asks for fine location and keeps the file
		// order.
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
				Arrays.asList(shadowOf(list).getLastRequestedPermission().requestedPermissions));
		assertEquals(Arrays.asList("Paris Opéra", "Lyon Bellecour", "Genève Rive"), rows(list, R.id.store_title));

		// Once the platform says to show a rationale, the next list shows the explanation in a
		// snackbar and requests nothing until the snackbar's action is pressed. The idle call lets
		// the snackbar appear.
		shadowOf(list.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		clickMenu(start.toolbar, R.id.storeList);
		list = nextActivity(start, StoreListActivity.class);
		AppHarness.idle();
		assertEquals(list.getString(R.string.permission_location_rationale), text(list, android.support.design.R.id.snackbar_text));
		// The newly built activity has recorded no request yet.
		assertNull(shadowOf(list).getLastRequestedPermission());
		list.findViewById(android.support.design.R.id.snackbar_action).performClick();
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
				Arrays.asList(shadowOf(list).getLastRequestedPermission().requestedPermissions));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The result callback is called directly, after the permission is really granted. The
		// first fix, at 46.2044 and 6.1432, lands in mLocation and re-sorts the rows with Genève
		// Rive nearest.
		list.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(46.2044, 6.1432));
		AppHarness.idle();
		assertEquals(46.2044, list.mLocation.getLatitude(), 1e-9);
		assertEquals(Arrays.asList("Genève Rive", "Lyon Bellecour", "Paris Opéra"), rows(list, R.id.store_title));
	}

	/** A config without stores shows the map with no marker, uncentred. */
	@Test
	public void aMapWithoutStoresShowsNoMarker() {
		Start start = AppHarness.startApp();
		// Deletes the stores entry through the content provider before the map is opened, so the
		// map gets no stores.
		start.getContentResolver().delete(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "stores"), null, null);
		// openMapReady is used here because openMap waits for a camera update, which stays null
		// without stores.
		GoogleMap map = openMapReady(start);
		AppHarness.idle();
		assertEquals(0, map.getMarkers().size());
		assertNull(map.getCameraUpdate());
	}

	/** Texts and served photo; call by SIM state; directions with and without Maps; share. */
	@Test
	public void detailShowsStoreAndSendsIntents() {
		Start start = AppHarness.startApp();
		GoogleMap map = openMap(start);
		map.performInfoWindowClick(map.getMarkers().get(0));
		final StoreDetailActivity detail = nextActivity(start, StoreDetailActivity.class);
		assertEquals("Paris Opéra", text(detail, R.id.title_text));
		// The address joins its lines with newlines and puts the postcode and city on the last
		// line.
		assertEquals("12 boulevard Haussmann\nGalerie Est\n75009   Paris", text(detail, R.id.address_text));
		assertEquals("0140000001", text(detail, R.id.phone_text));
		assertTrue(text(detail, R.id.program_text).startsWith("Lundi : 09:00-12:00 14:00-19:00\nMardi : 09:00-19:00\nMercredi :fermé"));
		final ImageView photo = (ImageView) detail.findViewById(R.id.imageView1);
		// The photo arrives asynchronously. The wait ends on a bitmap 16 pixels wide, and the
		// request log shows it was fetched from /stores/paris.png.
		waitUntil("store photo", () -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 16);
		assertTrue(AppHarness.server().requests().contains("GET /stores/paris.png"));

		TelephonyManager telephony = (TelephonyManager) detail.getSystemService(Context.TELEPHONY_SERVICE);
		// With a ready SIM the phone button dials the store's number. With the SIM absent it shows
		// the no_sim dialog and starts no activity.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		detail.findViewById(R.id.telephone).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0140000001", dial.getDataString());
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		detail.findViewById(R.id.telephone).performClick();
		AlertDialog noSim = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.no_sim), shadowOf(noSim).getMessage().toString());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());

		// Without the Maps package, the route button opens that app's Play Store page. Once the
		// package is installed, it sends a geo URI with the store's coordinates and name.
		detail.findViewById(R.id.route_icon).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.maps",
				shadowOf(detail).getNextStartedActivity().getDataString());
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(detail.getPackageManager()).installPackage(maps);
		detail.findViewById(R.id.route_icon).performClick();
		assertEquals("geo:0,0?q=48.8719,2.3316(Paris Opéra)", shadowOf(detail).getNextStartedActivity().getDataString());

		// Sharing wraps an ACTION_SEND in a chooser. Its text holds the name and the phone after
		// "Tel: ", and ends with the store's page URL.
		detail.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String body = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Paris Opéra") && body.contains("Tel: 0140000001")
				&& body.endsWith("http://localhost:8765/pages/paris.html"));
	}

	/** Opens the store locator from the drawer and returns its map once the markers are on it. */
	private static GoogleMap openMap(Start start) {
		final GoogleMap map = openMapReady(start);
		// A camera update appears only once stores are placed, since the test without stores sees
		// it stay null. So it marks that the markers are on the map.
		waitUntil("markers on the map", () -> map.getCameraUpdate() != null);
		return map;
	}

	/** Opens the store locator from the drawer and returns its map once it is ready. */
	private static GoogleMap openMapReady(Start start) {
		// The fragment is found by its storeMapFragment tag, and the map inside it by the child
		// fragment with id map.
		AppHarness.openDrawerEntry(start, "storelocator");
		StoreMapFragment fragment = (StoreMapFragment) start.getSupportFragmentManager().findFragmentByTag("storeMapFragment");
		SupportMapFragment child = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
		// A one-slot array holds the map that the asynchronous callback delivers, because the
		// lambda needs an effectively final holder to write to.
		final GoogleMap[] map = new GoogleMap[1];
		child.getMapAsync(m -> map[0] = m);
		waitUntil("the map", () -> map[0] != null);
		return map[0];
	}

	/**
	 * Builds a GPS fix at the given point, stamped with the current time.
	 */
	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static void clickMenu(Toolbar toolbar, int id) {
		// Idling first lets pending work on the toolbar finish. The assertion fails if nothing
		// handled the item, and idling afterwards lets the item's action run.
		AppHarness.idle();
		assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
		AppHarness.idle();
	}

	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/** The texts of that view in each row of the store list, as shown. */
	private static List<String> rows(StoreListActivity list, int id) {
		ListView listView = (ListView) list.findViewById(R.id.storelistView);
		List<String> texts = new ArrayList<>();
		// Each row is built afresh from the adapter for its position, so the texts follow the
		// adapter's current order and filter without a layout pass.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			texts.add(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
