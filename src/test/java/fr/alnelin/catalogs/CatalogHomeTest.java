/*
 * Robolectric tests drive the catalogue summary screen through AppHarness. Each test opens the
 * "ktaSum" drawer entry and waits until every visible grid cell shows a downloaded image instead
 * of the loading placeholder. It then checks the server's request log, pixel colours, the saved
 * copies, a sideways drag and a tap on a group. The helpers openCatalogHome, image and imagesShown
 * are package-level so LoadCatalogueTest can reuse them.
 */
package fr.alnelin.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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

@RunWith(RobolectricTestRunner.class)
public class CatalogHomeTest {

	/** The ktaSum drawer entry, once each summary group in sight shows its image instead of the loading one. */
	static TwoWayGridView openCatalogHome(Start start) {
		AppHarness.openDrawerEntry(start, "ktaSum");
		final TwoWayGridView grid = (TwoWayGridView) start.findViewById(R.id.gridview);
		// The adapter check comes first; imagesShown also needs at least one child, so an empty or
		// unbound grid keeps the wait going.
		AppHarness.waitUntil("the summary images are shown", () -> grid.getAdapter() != null && imagesShown(grid));
		return grid;
	}

	static boolean imagesShown(TwoWayGridView grid) {
		// The placeholder is compared by pixel content with sameAs, so a cell still counts as
		// loading even when it holds a different bitmap object with the same pixels.
		Bitmap loading = ((BitmapDrawable) grid.getResources().getDrawable(R.drawable.image_holder_loanding)).getBitmap();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// A cell fails when its drawable is not a bitmap, for example while unset, or when its
			// bitmap matches the placeholder.
			if (!(image(grid, i).getDrawable() instanceof BitmapDrawable) || loading.sameAs(((BitmapDrawable) image(grid, i).getDrawable()).getBitmap())) {
				return false;
			}
		}
		// This returns false for a grid with no children, so the wait cannot pass before any cell
		// is laid out.
		return grid.getChildCount() > 0;
	}

	/**
	 * The group argument is a child index among the views on screen, not an adapter position;
	 * after scrolling the caller must subtract getFirstVisiblePosition.
	 */
	static ImageView image(TwoWayGridView grid, int group) {
		return (ImageView) grid.getChildAt(group).findViewById(R.id.iv_catalog_home_item);
	}

	static int colour(ImageView image) {
		// Only the top-left pixel is read, and the mask drops the alpha byte to give 0xRRGGBB for
		// comparison with the stub images.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF;
	}

	@Test
	public void summaryGroupsShowTheirImageAndAnEntryOpensTheCatalogueAtItsPage() {
		Start start = AppHarness.startApp();
		TwoWayGridView grid = openCatalogHome(start);

		// The extension comes from the fragment's own method with the current orientation, so the
		// expected request and file names match what the fragment builds.
		String extension = CatalogHomeFragment.getImageExtension(-1, start.getResources().getConfiguration().orientation, start);
		assertTrue(AppHarness.server().requests().contains("GET /catalogs/summary_list.xml"));
		assertTrue(AppHarness.server().requests().contains("GET /catalogs/maison" + extension));
		assertEquals(0x1A8B6B, colour(image(grid, 1)));
		// The downloaded image is also saved under SummaryModule in the app's external files
		// folder.
		assertTrue(new File(start.getExternalFilesDir(null), "SummaryModule/maison" + extension).isFile());
		// the third group is beyond the screen's width until the grid is dragged sideways
		assertEquals(3, grid.getAdapter().getCount());
		// Only adapter positions 0 and 1 are laid out before the drag.
		assertEquals(1, grid.getLastVisiblePosition());
		long time = SystemClock.uptimeMillis();
		// The drag goes down at x=300, then makes 13 moves from x=280 to x=40 in steps of 20, each
		// 100 ms later, and goes up at x=40 at time+1400, 260 px to the left in all.
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 100, 0));
		for (int x = 280; x >= 40; x -= 20) {
			grid.dispatchTouchEvent(MotionEvent.obtain(time, time += 100, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 40, 100, 0));
		AppHarness.waitUntil("the last group's image shows", () -> grid.getLastVisiblePosition() == 2 && imagesShown(grid));
		// Position 2 is turned into a child index by subtracting the first visible position, for
		// example 2 - 1 = 1 if the grid scrolled by one group.
		assertEquals(0x0099CC, colour(image(grid, 2 - grid.getFirstVisiblePosition())));
		// Scrolling back makes child indices 0 and 1 stand again for groups 0 and 1, which the tap
		// below relies on.
		grid.setSelection(0);
		AppHarness.waitUntil("the grid is back at its start", () -> grid.getFirstVisiblePosition() == 0 && imagesShown(grid));

		// a tap on the "Maison" image shows its entries over the group's colour
		image(grid, 1).performClick();
		AppHarness.waitUntil("the group's entries show", () -> grid.getChildAt(1).findViewById(R.id.rl_catalog_home_item_detail).getVisibility() == View.VISIBLE);
		// The group that was not tapped keeps its entry panel hidden.
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.rl_catalog_home_item_detail).getVisibility());
		ListView entries = (ListView) grid.getChildAt(1).findViewById(R.id.lv_catalog_home_item_detail);
		assertEquals(View.VISIBLE, entries.getVisibility());
		assertEquals(2, entries.getAdapter().getCount());
		// The row is built fresh from the adapter with no recycled view, so its title can be read
		// whether or not it is laid out.
		View diningRoom = entries.getAdapter().getView(1, null, entries);
		assertEquals("La salle à manger", ((TextView) diningRoom.findViewById(R.id.tv_catalog_home_list_item)).getText().toString());

		entries.performItemClick(diningRoom, 1, 1);
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
		// take it on the next line.
		AppHarness.waitUntil("the catalogue opens", () -> shadowOf(start).peekNextStartedActivity() != null);
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
		// The -1 default makes a missing startWithPage extra fail the check.
		assertEquals(2, intent.getIntExtra("startWithPage", -1));
	}

	@Test
	public void withTheServerDownTheSavedSummaryAndImagesAreShown() throws Exception {
		Start start = AppHarness.startApp();
		String extension = CatalogHomeFragment.getImageExtension(-1, start.getResources().getConfiguration().orientation, start);
		File folder = new File(start.getExternalFilesDir(null), "SummaryModule");
		// The folder is created first, because Files.copy below needs the target's parent to
		// exist.
		folder.mkdirs();
		for (String name : new String[] { "summary_list.xml", "printemps" + extension, "maison" + extension }) {
			Files.copy(new File("stubs/content/catalogs", name).toPath(), new File(folder, name).toPath());
		}
		// the list is due for a refresh, which fails
		new File(folder, "summary_list.xml").setLastModified(0);
		AppHarness.server().setDown(true);

		TwoWayGridView grid = openCatalogHome(start);
		// The harness still logs the request while the server is down, which proves a refresh was
		// tried.
		assertTrue(AppHarness.server().requests().contains("GET /catalogs/summary_list.xml"));

		assertTrue(AppHarness.server().requests().contains("GET /catalogs/maison" + extension));
		// Both colours come from the seeded copies, because the server answers nothing.
		assertEquals(0x8B1A3A, colour(image(grid, 0)));
		assertEquals(0x1A8B6B, colour(image(grid, 1)));
	}
}
