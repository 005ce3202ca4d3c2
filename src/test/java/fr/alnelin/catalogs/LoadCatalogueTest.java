/*
 * Tests what tapping a summary group does once the catalogue home is open. With a connection, the
 * catalogue's description is saved to its folder and CatalogActivity starts with its extras. With
 * every network reported as disconnected and no saved description, only the no-connection alert
 * appears. The shows helper finds the alert by searching the window's view tree for a text view
 * with the exact text.
 */
package fr.alnelin.catalogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.alnelin.AppHarness;
import fr.alnelin.R;
import fr.alnelin.catalog.CatalogActivity;
import fr.alnelin.home.Start;
import fr.alnelin.utils.twowaygridview.TwoWayGridView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LoadCatalogueTest {

	/** Whether a text view under view shows text (the alerts). */
	public static boolean shows(View view, String text) {
		// Any TextView counts, including subclasses such as buttons, and the text must match
		// exactly as a string.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		// The search is depth-first and stops at the first matching descendant.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void theFirstGroupDownloadsTheDescriptionAndOpensTheCatalogueAtItsPage() throws Exception {
		Start start = AppHarness.startApp();
		TwoWayGridView grid = CatalogHomeTest.openCatalogHome(start);

		CatalogHomeTest.image(grid, 0).performClick();
		AppHarness.waitUntil("the catalogue opens", () -> shadowOf(start).peekNextStartedActivity() != null);

		File description = new File(start.getExternalFilesDir(null), "CataloguePrintemps/main_mobile.xml");
		// The saved description must equal the served stub byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/content/kta/config/main_mobile.xml").toPath()), Files.readAllBytes(description.toPath()));
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("CataloguePrintemps", intent.getStringExtra("catalogDesc"));
		// The first group opens at page 0; the -1 default makes a missing extra fail.
		assertEquals(0, intent.getIntExtra("startWithPage", -1));
		// The catalogue base URL points at the local test server's /kta/ path.
		assertEquals("http://localhost:8765/kta/", intent.getStringExtra("ktaUrl"));
		// the first group opens at once and shows no entries
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.rl_catalog_home_item_detail).getVisibility());
		// The progress bar must be GONE once the catalogue is started, not just hidden.
		assertEquals(View.GONE, start.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void withoutConnectionNorSavedDescriptionTheNoConnectionAlertShows() {
		Start start = AppHarness.startApp();
		TwoWayGridView grid = CatalogHomeTest.openCatalogHome(start);
		ConnectivityManager connectivity = (ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the mobile and the Wi-Fi network are set to DISCONNECTED, so neither network type
		// reports a connection.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}

		CatalogHomeTest.image(grid, 0).performClick();
		String alert = start.getString(R.string.no_connexion);
		AppHarness.waitUntil("the no-connection alert shows", () -> shows(start.getWindow().getDecorView(), alert));

		// getNextStartedActivity returns null here, so no activity was started after the tap.
		assertNull(shadowOf(start).getNextStartedActivity());
		// No description download was attempted either.
		assertFalse(AppHarness.server().requests().contains("GET /kta/config/main_mobile.xml"));
	}
}
