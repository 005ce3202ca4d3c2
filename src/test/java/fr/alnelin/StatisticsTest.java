/*
 * Checks the analytics hits recorded, in order, while the app starts, opens the settings entry of
 * the drawer and shares a store from its detail screen.
 */
package fr.alnelin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import fr.alnelin.home.Start;
import fr.alnelin.storelocator.StoreDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	@Test
	public void screensAndEventsReachTheTracker() {
		Start start = AppHarness.startApp();
		AppHarness.openDrawerEntry(start, "pushSettings");
		// a store's detail, as the map opens it, shared
		Intent detail = new Intent(start, StoreDetailActivity.class).putExtra("storeId", "101");
		Robolectric.buildActivity(StoreDetailActivity.class, detail).setup().get().findViewById(R.id.share).performClick();

		List<String> hits = new ArrayList<String>();
		for (Map<String, String> hit : AlnelinApplication.getInstance().getTracker().getHits()) {
			// Every hit must carry the same tracking id.
			assertEquals("UA-00000000-1", hit.get("&tid"));
			// Each hit becomes one string: a screen view as its type and screen name (&cd), and an
			// event as its type, category (&ec) and action (&ea).
			hits.add(hit.get("&t") + " " + ("event".equals(hit.get("&t")) ? hit.get("&ec") + " " + hit.get("&ea") : hit.get("&cd")));
		}
		// Order matters: the loading screen, the home, the settings screen, then the share event.
		assertEquals("[screenview /chargement, screenview /accueil, screenview /reglages, event /magasins partage_magasin]", hits.toString());
	}
}
