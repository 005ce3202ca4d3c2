package fr.alnelin;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.Tracker;

import fr.alnelin.home.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	@Test
	public void screensReachTheTracker() {
		Start start = AppHarness.startApp();
		AppHarness.openDrawerEntry(start, "pushSettings");

		List<String> screens = new ArrayList<String>();
		Tracker tracker = AlnelinApplication.getInstance().getTracker();
		for (Map<String, String> hit : tracker.getHits()) {
			assertEquals("UA-00000000-1", hit.get("&tid"));
			screens.add(hit.get("&t") + " " + hit.get("&cd"));
		}
		assertEquals("[screenview /chargement, screenview /accueil, screenview /reglages]", screens.toString());
	}
}
