/*
 * Tests FirstLoad, the launch activity. Its download task fetches config.xml and the store list
 * from the harness server and fills ConfigProvider's tables. The activity then starts Start and
 * finishes, unless the platform's version rules stop it. launch builds the activity, waits until
 * the task has finished and then idles, so dialogs or activity starts queued afterwards take
 * effect. The provider's content lasts across launches within a test, so later launches work on
 * what earlier ones saved. column reads one column of one provider table, and config wraps
 * platforms and tasks in a document with two fixed links.
 */
package fr.alnelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import fr.alnelin.AppHarness;
import fr.alnelin.R;
import fr.alnelin.config.ConfigProvider;
import fr.alnelin.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstLoadTest {

	static FirstLoad launch() {
		// setup() takes the activity through create, start and resume, which is where the download
		// task is started.
		final FirstLoad firstLoad = Robolectric.buildActivity(FirstLoad.class).setup().get();
		AppHarness.waitUntil("the download task ends", () -> firstLoad.task.getStatus() == AsyncTask.Status.FINISHED);
		// The task can report FINISHED before work it posted to the main thread has run, so the
		// main looper is drained here.
		AppHarness.idle();
		return firstLoad;
	}

	static List<String> column(FirstLoad activity, String table, String column) {
		// The table name is appended to the provider's content URI; a null projection returns
		// every column of every row.
		Cursor c = activity.getContentResolver().query(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, table), null, null, null, null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndex(column)));
		}
		// Each cursor is closed before returning, so repeated calls in one test do not leave
		// cursors open.
		c.close();
		return values;
	}

	static String config(String platforms, String tasks) {
		return "<config><platforms>" + platforms + "</platforms><links>"
				+ "<link name=\"StoresPath\" url=\"http://localhost:8765/stores.xml\"></link>"
				+ "<link name=\"Search\" url=\"http://localhost:8765/find?q=%@\"></link>"
				+ "</links><tasks>" + tasks + "</tasks></config>";
	}

	@Test
	public void servedConfigAndStoresFillTheProviderAndStartOpens() {
		AppHarness.server().reset();
		FirstLoad firstLoad = launch();

		List<String> requests = AppHarness.server().requests();
		// The request list is the failure message, so a missing request shows everything that was
		// fetched.
		assertTrue(requests.toString(), requests.contains("GET /config.xml"));
		assertTrue(requests.toString(), requests.contains("GET /stores.xml"));
		assertEquals("http://localhost:8765/video/", UiUtils.getLinkFromConfig(firstLoad, "VideoPath"));
		assertEquals("Catalogue Printemps", UiUtils.getTaskFromConfig(firstLoad, "ktaSum").getTitle());
		// store rules: label prefixes dropped, address lines joined, the week from the hour elements
		assertEquals("[Paris Opéra, Lyon Bellecour, Genève Rive]", column(firstLoad, "stores", "label").toString());
		assertEquals("12 boulevard Haussmann\nGalerie Est", column(firstLoad, "stores", "address").get(0));
		assertEquals("Lundi : 09:00-12:00 14:00-19:00\nMardi : 09:00-19:00\nMercredi :fermé\nJeudi :fermé\n"
				+ "Vendredi :fermé\nSamedi : 10:00-18:00\nDimanche :fermé", column(firstLoad, "stores", "week").get(0));
		assertEquals(Start.class.getName(), shadowOf(firstLoad).getNextStartedActivity().getComponent().getClassName());
		// FirstLoad finishes itself after starting Start.
		assertTrue(firstLoad.isFinishing());
	}

	@Test
	public void withTheServerDownTheBundledCopiesAreUsed() {
		AppHarness.server().reset();
		AppHarness.server().setDown(true);
		FirstLoad firstLoad = launch();

		// The config request is logged even with the server down; the task then falls back to the
		// bundled copies.
		assertTrue(AppHarness.server().requests().contains("GET /config.xml"));
		assertEquals("Accueil", UiUtils.getTaskFromConfig(firstLoad, "webView").getTitle());
		assertEquals(3, column(firstLoad, "stores", "storeid").size());
		assertEquals(Start.class.getName(), shadowOf(firstLoad).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void configRulesKeepCommonsAndAndroidAndEnabledTasksOnly() {
		AppHarness.server().reset();
		// A worked example of the filter: webView is kept, facebook with platforms="ios" is
		// dropped, url with enabled="false" is dropped, the opt for ios is dropped, and the opt
		// with no platform keeps storelocator, giving [webView, storelocator].
		AppHarness.server().put("/config.xml", config(
				"<platform name=\"commons\"><xmlcachedelay>60</xmlcachedelay></platform>"
						+ "<platform name=\"ios\"><minversion>9</minversion></platform>"
						+ "<platform name=\"android\"><minversion>1</minversion><currentVersion>2</currentVersion></platform>",
				"<task type=\"webView\" tag=\"1\" title=\"Accueil\" url1=\"localhost:8765/home/index.html\"></task>"
						+ "<task type=\"facebook\" tag=\"2\" title=\"iOS\" platforms=\"ios\"></task>"
						+ "<task type=\"url\" tag=\"3\" title=\"Off\" enabled=\"false\"></task>"
						+ "<opt platform=\"ios\"><task type=\"ktaSum\" tag=\"4\" title=\"iOS only\"></task></opt>"
						+ "<opt><task type=\"storelocator\" tag=\"5\" title=\"Magasins\"></task></opt>"));
		FirstLoad firstLoad = launch();

		assertEquals("[webView, storelocator]", column(firstLoad, "tasks", "type").toString());
		// The commons platform's cache delay is kept, and the minimum version comes from the
		// android platform only, 1 and not the ios 9.
		assertEquals("[60]", column(firstLoad, "config", "cacheDelay").toString());
		assertEquals("[1]", column(firstLoad, "config", "minVersion").toString());
		// The config's %@ placeholder is stored as the Java format specifier %s.
		assertEquals("http://localhost:8765/find?q=%s", UiUtils.getLinkFromConfig(firstLoad, "Search"));
	}

	@Test
	public void versionGateShowsTheMessageBelowMinversionAndTheUpdateDialogBelowCurrentVersion() {
		AppHarness.server().reset();
		String home = "<task type=\"webView\" tag=\"1\" title=\"Accueil\" url1=\"localhost:8765/home/index.html\"></task>";
		// xmlcachedelay 0 makes this config stale at once, so the next launch downloads it again;
		// with minversion 4 the launch is expected to stop on the message.
		AppHarness.server().put("/config.xml", config("<platform name=\"android\"><xmlcachedelay>0</xmlcachedelay>"
				+ "<minversion>4</minversion><currentVersion>4</currentVersion><updateLink>market://details?id=fr.alnelin</updateLink></platform>", home));
		FirstLoad blocked = launch();
		assertEquals(blocked.getString(R.string.text_minversion), ((TextView) blocked.findViewById(R.id.tv_message)).getText().toString());
		// A blocked launch starts nothing.
		assertNull(shadowOf(blocked).getNextStartedActivity());

		// a second launch downloads the stale config (and stores) again
		AppHarness.server().put("/config.xml", config("<platform name=\"android\"><xmlcachedelay>0</xmlcachedelay>"
				+ "<minversion>2</minversion><currentVersion>4</currentVersion><updateLink>market://details?id=fr.alnelin</updateLink></platform>", home));
		// minversion 2 with currentVersion 4 lets the launch through the minimum but shows the
		// update dialog instead.
		FirstLoad outdated = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(outdated.getString(R.string.text_minversion), shadowOf(dialog).getMessage().toString());
		// The negative button dismisses the update dialog; after idling, the launch goes on to
		// Start.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.idle();
		assertEquals(Start.class.getName(), shadowOf(outdated).getNextStartedActivity().getComponent().getClassName());
		// The stores were downloaded again in this launch and give three rows.
		assertEquals(3, column(outdated, "stores", "storeid").size());
	}

	/** A stale config or store list whose refresh fails stays in use, and Start opens on it. */
	@Test
	public void aStaleConfigOrStoreListIsKeptWhenItsRefreshFails() {
		AppHarness.server().reset();
		// A cache delay of 0 makes every later launch try a refresh, and versions of 0 keep the
		// version gate out of the way.
		String stale = "<platform name=\"android\"><xmlcachedelay>0</xmlcachedelay><minversion>0</minversion><currentVersion>0</currentVersion></platform>";
		AppHarness.server().put("/config.xml", config(stale, "<task type=\"webView\" tag=\"1\" title=\"Accueil\"></task>"));
		assertEquals(Start.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());

		// With the server down, the refresh fails and the saved "Accueil" config and three stores
		// must remain.
		AppHarness.server().setDown(true);
		FirstLoad offline = launch();
		assertEquals("Accueil", UiUtils.getTaskFromConfig(offline, "webView").getTitle());
		assertEquals(3, column(offline, "stores", "storeid").size());
		assertEquals(Start.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());

		// the config refreshes, its store link does not answer
		AppHarness.server().reset();
		// The store link is pointed at /gone.xml, which is never put on the server, so only the
		// store refresh fails while the config title changes to "Maison".
		AppHarness.server().put("/config.xml", config(stale, "<task type=\"webView\" tag=\"1\" title=\"Maison\"></task>")
				.replace("/stores.xml", "/gone.xml"));
		FirstLoad storesGone = launch();
		assertEquals("Maison", UiUtils.getTaskFromConfig(storesGone, "webView").getTitle());
		assertEquals(3, column(storesGone, "stores", "storeid").size());
		assertEquals(Start.class.getName(), shadowOf(storesGone).getNextStartedActivity().getComponent().getClassName());
	}

	/** A new version's first launch starts from an empty provider; later launches keep the fresh config. */
	@Test
	public void aNewVersionStartsAfreshOnceThenKeepsItsConfig() throws Exception {
		AppHarness.server().reset();
		launch();

		// updated to 3.1: a new process, whose provider opens its database anew
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Installing package info with a new versionName and then creating a fresh ConfigProvider
		// makes the next launch see a new app version with a newly opened database.
		PackageInfo info = pm.getPackageInfo("fr.alnelin", 0);
		info.versionName = "3.1";
		shadowOf(pm).installPackage(info);
		Robolectric.setupContentProvider(ConfigProvider.class, "fr.alnelin.config.ConfigProvider");
		AppHarness.server().reset();
		launch();
		// The new version's first launch fetches the config again, even though the previous launch
		// had just saved one.
		assertTrue(AppHarness.server().requests().contains("GET /config.xml"));

		AppHarness.server().reset();
		launch();
		// The third launch makes no config request, because the config saved by the second launch
		// is kept.
		assertTrue(!AppHarness.server().requests().contains("GET /config.xml"));
	}
}
