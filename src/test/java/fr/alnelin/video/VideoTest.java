/*
 * Checks the video section reached from Start's drawer. It covers the category tabs, each
 * category's grid, search and the group filter, and the player activity with one page per video.
 * Category pages and player pages are both looked up by id through static FragmentDataMapping
 * methods, so the helpers wait for a page built for the current screen before the tests use it.
 * One test stops Volley's request queue to hold the answers back. It checks that the screen does
 * nothing before its categories arrive and stays without a pager once it has been left.
 */
package fr.alnelin.video;

import static fr.alnelin.AppHarness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;

import fr.alnelin.AppHarness;
import fr.alnelin.R;
import fr.alnelin.home.Start;
import fr.volleycache.VolleySingleton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/**
	 * Base URL of the first category's videos; each player page's video URI is this followed by a
	 * file name.
	 */
	static final String CAT1 = "http://localhost:8765/video/cat1//video01/";

	/** A tab per category, its grid, search, filter, and a tap opens the player. */
	@Test
	public void categoriesTabsGridSearchFilterAndPlayer() {
		Start start = AppHarness.startApp();
		AppHarness.openDrawerEntry(start, "videocontroller");
		final VideoCategoriesFragment fragment = (VideoCategoriesFragment) start.getSupportFragmentManager().findFragmentByTag("videoCategoriesFragment");
		// Category 1's page holds the grid that the rest of the test works with.
		VideoCategoryFragment page = pageOf(fragment, 1);
		GridView grid = page.grid;

		// The tab layout's first child is the strip, and each tab in it holds its icon at index 0
		// and its title at index 1.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) fragment.v.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(2, tabs.getChildCount());
		assertEquals("Cuisine", ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("Jardin", ((TextView) ((ViewGroup) tabs.getChildAt(1)).getChildAt(1)).getText().toString());
		final ImageView icon = (ImageView) ((ViewGroup) tabs.getChildAt(1)).getChildAt(0);
		// the served tab_jardin.png is plain #2E9E3C
		waitUntil("tab icon", () -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF2E9E3C);
		// The grid images are fetched from the server, so the test waits for one of those requests
		// before counting items.
		waitUntil("grid images", () -> AppHarness.server().requests().contains("GET /video/img/video1/salade.png"));
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Soupe de potiron\n3 vidéos", titleAt(grid, 0));

		// search by title (and titleM), then a search that finds nothing
		fragment.sv.setQuery("POMMES", true);
		AppHarness.idle();
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Tarte aux pommes\n2 vidéos", titleAt(grid, 0));
		fragment.sv.setQuery("crêpe", true);
		AppHarness.idle();
		assertNull(grid.getAdapter());
		assertEquals(View.VISIBLE, page.no_results.getVisibility());

		// filter on "Entrées": the dialog lists "Toutes" and the group's categories
		MaterialDialog dialog = openFilter(start);
		assertEquals(3, dialog.getItems().size());
		assertEquals("Entrées", dialog.getItems().get(1).toString());
		RecyclerView list = dialog.getRecyclerView();
		// The dialog's list has not been laid out yet, so it is measured and laid out by hand to
		// create its rows before one is clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 800);
		list.getChildAt(1).performClick();
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		AppHarness.idle();
		// Applying the filter keeps that group's two videos and clears the search box.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Salade niçoise\n1 vidéo", titleAt(grid, 1));
		assertEquals("", fragment.sv.getQuery().toString());
		// reopened, it keeps the choice
		assertArrayEquals(new Integer[] { 1 }, openFilter(start).getSelectedIndices());
		ShadowDialog.getLatestDialog().dismiss();

		// a tap on Salade (id 3) opens its player
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		PlayVideo player = AppHarness.nextActivity(start, PlayVideo.class);
		assertEquals("Salade niçoise (1 vidéo)", player.getSupportActionBar().getTitle().toString());
		waitUntil("player pages", () -> player.pager != null && player.pager.getAdapter().getCount() == 1);
		assertTrue(AppHarness.server().requests().contains("GET /video/cat1//video03/video03.xml"));
	}

	/** A page per video on its URL; next/previous move the pager, the left page pauses. */
	@Test
	public void playerPagesNextPreviousAndPause() {
		Start start = AppHarness.startApp();
		AppHarness.openDrawerEntry(start, "videocontroller");
		VideoCategoriesFragment fragment = (VideoCategoriesFragment) start.getSupportFragmentManager().findFragmentByTag("videoCategoriesFragment");
		GridView grid = pageOf(fragment, 1).grid;
		// Position 0 is Soupe de potiron, which has three videos, so the player gets three pages.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		final PlayVideo player = AppHarness.nextActivity(start, PlayVideo.class);
		// The wait also requires page 1's VideoView, which later steps read through page(1).
		waitUntil("player pages", () -> player.pager != null && PlayVideo.VideoFragmentDataMapping.getFragmentById("video_viewpager_fragment1") != null
				&& PlayVideo.VideoFragmentDataMapping.getFragmentById("video_viewpager_fragment1").video != null);

		assertEquals(3, player.pager.getAdapter().getCount());
		ViewGroup tabs = (ViewGroup) player.tabs.getChildAt(0);
		assertEquals(3, tabs.getChildCount());
		// The player's tabs are plain TextViews holding the video titles.
		assertEquals("Épluchage", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Mixage", ((TextView) tabs.getChildAt(2)).getText().toString());

		PlayVideoFragment first = page(0);
		assertEquals(CAT1 + "soupe_1.m4v", shadowOf(first.video).getVideoURIString());
		// Pressing next moves the pager one page on and pauses the page left behind.
		assertEquals(ShadowVideoView.START, shadowOf(first.video).getCurrentVideoState());

		// next from the first page: the second page shows, the first pauses
		controllerButton(first, "next").performClick();
		AppHarness.idle();
		assertEquals(1, player.pager.getCurrentItem());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(first.video).getCurrentVideoState());
		assertEquals(CAT1 + "soupe_2.m4v", shadowOf(page(1).video).getVideoURIString());

		// previous goes back, and next from the first page goes to the second page again
		controllerButton(page(1), "prev").performClick();
		AppHarness.idle();
		assertEquals(0, player.pager.getCurrentItem());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(page(1).video).getCurrentVideoState());
		controllerButton(page(0), "next").performClick();
		AppHarness.idle();
		assertEquals(1, player.pager.getCurrentItem());

		// a tab tap moves the pager too
		tabs.getChildAt(2).performClick();
		AppHarness.idle();
		assertEquals(2, player.pager.getCurrentItem());
	}

	/** Before its categories arrive, the screen's filter, search and close do nothing, and it can be left. */
	@Test
	public void theScreenWaitsForItsCategoriesAndCanBeLeftBeforeThem() {
		Start start = AppHarness.startApp();
		// a slow network: the requests wait in the queue
		RequestQueue queue = VolleySingleton.getInstance(start).getRequestQueue();
		queue.stop();
		AppHarness.openDrawerEntry(start, "videocontroller");
		VideoCategoriesFragment fragment = (VideoCategoriesFragment) start.getSupportFragmentManager().findFragmentByTag("videoCategoriesFragment");
		// Filtering, searching, clearing the search and closing the search view all run with no
		// categories loaded, and none of them opens a MaterialDialog.
		shadowOf(start).clickMenuItem(R.id.filter_videos);
		fragment.sv.setQuery("soupe", true);
		fragment.sv.setQuery("", false);
		fragment.sv.setIconified(true);
		AppHarness.idle();
		assertTrue(!(ShadowDialog.getLatestDialog() instanceof MaterialDialog));

		// The screen is left before the queue restarts. After two seconds of real time for the
		// answers to come back, the left fragment still has no pager.
		AppHarness.openDrawerEntry(start, "webView");
		queue.start();
		long end = System.currentTimeMillis() + 2000;
		waitUntil("the requests had time to answer", () -> System.currentTimeMillis() > end);
		assertNull(fragment.pager);
	}

	static VideoCategoryFragment pageOf(VideoCategoriesFragment fragment, int categoryId) {
		waitUntil("video grid", () -> {
			// Pages are found by id through a static method, so a page from an earlier screen can
			// match. Comparing contexts keeps only a page made for this fragment.
			VideoCategoryFragment page = (VideoCategoryFragment) VideoCategoriesFragment.FragmentDataMapping.getFragmentById("viewpager_fragment" + categoryId);
			return fragment.pager != null && page != null && page.mContext == fragment.mContext && page.grid.getAdapter() != null;
		});
		return (VideoCategoryFragment) VideoCategoriesFragment.FragmentDataMapping.getFragmentById("viewpager_fragment" + categoryId);
	}

	static String titleAt(GridView grid, int position) {
		// Builds the grid item at that position and reads its title, which holds the name with the
		// video count on a second line.
		View item = grid.getAdapter().getView(position, null, grid);
		return ((TextView) item.findViewById(R.id.video_categ_title)).getText().toString();
	}

	static MaterialDialog openFilter(Start start) {
		// Clicks the filter item through Start's shadow, then returns the latest dialog, which is
		// the filter dialog.
		shadowOf(start).clickMenuItem(R.id.filter_videos);
		AppHarness.idle();
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	static PlayVideoFragment page(int position) {
		// Player pages are registered under video_viewpager_fragment followed by their position.
		return PlayVideo.VideoFragmentDataMapping.getFragmentById("video_viewpager_fragment" + position);
	}

	/** The media controller's button, as VideoView shows the controller once its video is prepared. */
	static View controllerButton(PlayVideoFragment page, String name) {
		// Anchoring the controller to the page's VideoView builds the controller's layout. The
		// button is then found by its framework id name, such as next or prev.
		page.mc.setAnchorView(page.video);
		return page.mc.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
	}
}
