/*
 * Drives the app's web-page screens through Start's drawer and checks what each one shows: the
 * home page, a link entry and the Facebook page. Each test opens an entry and then reads two
 * things. The first is the fragment in the content frame. The second is the last URL that
 * fragment's WebView was asked to load, as Robolectric's shadow records it.
 */
package fr.alnelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import fr.alnelin.AppHarness;
import fr.alnelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {

	static final String HOME = "http://localhost:8765/home/index.html";
	static final String LINK = "http://localhost:8765/pages/engagements.html";

	/**
	 * Returns whichever fragment currently fills the content frame, which after a drawer entry is
	 * opened is the one that entry shows.
	 */
	static Fragment shown(Start start) {
		return start.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static String lastUrl(Start start) {
		// Expects the shown fragment's view to hold a WebView with id webView, and reports the URL
		// of its latest loadUrl call.
		return shadowOf((WebView) shown(start).getView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void homePageLoadsThePhoneUrlAndResetsWhenOpenedAgain() {
		Start start = AppHarness.startApp();
		HomeFragment home = (HomeFragment) shown(start);
		assertEquals(HOME, lastUrl(start));
		assertEquals("Accueil", start.getSupportActionBar().getTitle());

		// the user follows a link, goes elsewhere, then picks the home entry again
		((WebView) home.getView().findViewById(R.id.webView)).loadUrl(LINK);
		AppHarness.openDrawerEntry(start, "pushSettings");
		AppHarness.openDrawerEntry(start, "webView");
		// The same fragment instance comes back rather than a new one, and it has loaded the home
		// URL again over the followed link and cleared its back history.
		assertSame(home, shown(start));
		assertEquals(HOME, lastUrl(start));
		assertTrue(shadowOf((WebView) home.getView().findViewById(R.id.webView)).wasClearHistoryCalled());
	}

	@Test
	public void linkEntryLoadsItsUrlUnderItsTitle() {
		Start start = AppHarness.startApp();
		AppHarness.openDrawerEntry(start, "url");
		// The tag joins homeFragment with the entry's URL, so each link entry is kept under a tag
		// of its own.
		assertEquals("homeFragment" + LINK, shown(start).getTag());
		assertEquals(LINK, lastUrl(start));
		assertEquals("Nos engagements", start.getSupportActionBar().getTitle());
	}

	@Test
	public void facebookPageLoadsWithItsProgressBarAndRefreshReloadsIt() {
		Start start = AppHarness.startApp();
		AppHarness.openDrawerEntry(start, "facebook");
		FacebookFragment facebook = (FacebookFragment) shown(start);
		WebView webView = (WebView) facebook.getView().findViewById(R.id.webView);
		assertEquals("http://localhost:8765/facebook/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals("Facebook", start.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, facebook.progressBar.getVisibility());

		// pages now load (as the user follows a link): the bar hides once loaded
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		webView.loadUrl(LINK);
		AppHarness.idle();
		assertEquals(View.GONE, facebook.progressBar.getVisibility());

		MenuItem refresh = start.toolbar.getMenu().findItem(R.id.refresh);
		assertNotNull(refresh);
		// Start handles the refresh item. It reloads the Facebook URL and shows the bar again
		// until the looper runs.
		assertTrue(start.onOptionsItemSelected(refresh));
		assertEquals(View.VISIBLE, facebook.progressBar.getVisibility());
		assertEquals("http://localhost:8765/facebook/index.html", shadowOf(webView).getLastLoadedUrl());
		AppHarness.idle();
		assertEquals(View.GONE, facebook.progressBar.getVisibility());
	}
}
