package fr.alnelin.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.alnelin.AppHarness;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.NormalPage;
import fr.alnelin.catalog.objects.Page;
import fr.alnelin.catalog.objects.SummaryRow;
import fr.alnelin.catalog.objects.SummaryScroll;
import fr.alnelin.catalogs.LoadCatalogue;
import fr.alnelin.home.Start;
import fr.alnelin.utils.UiUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/** The catalogue opened as the catalogue home's tap opens it, at that page, its image shown. */
	static CatalogActivity open(int page) {
		final Start start = AppHarness.startApp();
		new LoadCatalogue(start, page, false).execute(UiUtils.getTaskFromConfig(start, "ktaSum"));
		AppHarness.waitUntil("the catalogue opens", () -> shadowOf(start).peekNextStartedActivity() != null);
		CatalogActivity activity = AppHarness.nextActivity(start, CatalogActivity.class);
		AppHarness.waitUntil("the page image shows", () -> image(catalog().getCurrentPage()).getDrawable() != null);
		return activity;
	}

	static Catalog catalog() {
		return (Catalog) object("catalog");
	}

	static AbstractContainer object(String id) {
		return ScopingManager.getInstance().getObjectById(id);
	}

	static ImageView image(int page) {
		return (ImageView) ((NormalPage) ((Page) catalog().getChildAt(page)).getChildAt(0)).getChildAt(0);
	}

	/** A finger's tap at that point of the view, through the window. */
	static void tap(CatalogActivity activity, View view, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		AppHarness.idle();
	}

	static void press(CatalogActivity activity, String button) {
		View view = object(button);
		tap(activity, view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	@Test
	public void theButtonsMoveThePageAndItsImageIsDownloaded() {
		CatalogActivity activity = open(0);
		File folder = new File(activity.getExternalFilesDir(null), "CataloguePrintemps");
		assertEquals(0, catalog().getCurrentPage());
		assertTrue(new File(folder, "0000.png").isFile());

		press(activity, "next_btn");
		assertEquals(1, catalog().getCurrentPage());
		AppHarness.waitUntil("page 1 shows", () -> image(1).getDrawable() != null);
		assertTrue(new File(folder, "0001.png").isFile());
		assertEquals(View.VISIBLE, catalog().getChildAt(1).getVisibility());
		assertEquals(View.GONE, catalog().getChildAt(0).getVisibility());

		press(activity, "last_btn");
		assertEquals(4, catalog().getCurrentPage());
		AppHarness.waitUntil("page 4 shows", () -> image(4).getDrawable() != null);
		press(activity, "next_btn");
		assertEquals(4, catalog().getCurrentPage());

		press(activity, "prev_btn");
		assertEquals(3, catalog().getCurrentPage());
		AppHarness.waitUntil("page 3 shows", () -> image(3).getDrawable() != null);
		assertTrue(AppHarness.server().requests().contains("GET /kta/data/0003.png"));
		assertTrue(!new File(folder, "0002.png").exists());
	}

	@Test
	public void theSummaryListsItsEntriesAndARowOpensItsPage() {
		CatalogActivity activity = open(0);
		press(activity, "summary_btn");
		assertTrue(catalog().getIsInSummary());
		final SummaryScroll scroll = (SummaryScroll) object("summaryScroll");
		AppHarness.waitUntil("the thumbnails show", () -> scroll.getSummaryRows().size() == 5
				&& ((ImageView) scroll.getSummaryRows().get(4).getChildAt(2)).getDrawable() != null);
		assertEquals("Sommaire", ((TextView) ((AbstractContainer) object("catalogTitle")).getChildAt(0)).getText().toString());
		assertEquals("Le salon", ((TextView) scroll.getSummaryRows().get(1).getChildAt(0)).getText().toString());
		assertEquals("Page 1", ((TextView) scroll.getSummaryRows().get(1).getChildAt(1)).getText().toString());
		assertEquals("La salle à manger", ((TextView) scroll.getSummaryRows().get(2).getChildAt(0)).getText().toString());
		assertEquals(1, scroll.getSummaryRows().get(2).getChildCount());

		SummaryRow row = scroll.getSummaryRows().get(3);
		tap(activity, scroll, row.getXPos() + 5, row.getYPos() + 5);
		assertTrue(!catalog().getIsInSummary());
		assertNull(object("summaryScroll").getParent());
		assertEquals(3, catalog().getCurrentPage());
		AppHarness.waitUntil("page 3 shows", () -> image(3).getDrawable() != null);

		press(activity, "summary_btn");
		assertTrue(catalog().getIsInSummary());
		press(activity, "summary_btn");
		assertTrue(!catalog().getIsInSummary());
		assertEquals(3, catalog().getCurrentPage());
	}
}
