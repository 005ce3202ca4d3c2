package fr.alnelin.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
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
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogHomeTest {

	/** The ktaSum drawer entry, once the grid shows an image in every summary group. */
	static TwoWayGridView openCatalogHome(Start start, int groups) {
		AppHarness.openDrawerEntry(start, "ktaSum");
		final TwoWayGridView grid = (TwoWayGridView) start.findViewById(R.id.gridview);
		AppHarness.waitUntil("the summary images are shown", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (grid.getChildCount() != groups) {
				return false;
			}
			for (int i = 0; i < groups; i++) {
				if (!(image(grid, i).getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
			}
			return true;
		});
		return grid;
	}

	static ImageView image(TwoWayGridView grid, int group) {
		return (ImageView) grid.getChildAt(group).findViewById(R.id.iv_catalog_home_item);
	}

	static int colour(ImageView image) {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return bitmap.getPixel(0, 0) & 0xFFFFFF;
	}

	@Test
	public void summaryGroupsShowTheirImageAndAnEntryOpensTheCatalogueAtItsPage() {
		Start start = AppHarness.startApp();
		TwoWayGridView grid = openCatalogHome(start, 3);

		String extension = CatalogHomeFragment.getImageExtension(-1, start.getResources().getConfiguration().orientation, start);
		assertTrue(AppHarness.server().requests().contains("GET /catalogs/summary_list.xml"));
		assertTrue(AppHarness.server().requests().contains("GET /catalogs/maison" + extension));
		assertEquals(0x1A8B6B, colour(image(grid, 1)));
		assertTrue(new File(start.getExternalFilesDir(null), "SummaryModule/maison" + extension).isFile());

		// a tap on the "Maison" image shows its entries over the group's colour
		image(grid, 1).performClick();
		AppHarness.waitUntil("the group's entries show", () -> grid.getChildAt(1).findViewById(R.id.rl_catalog_home_item_detail).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, grid.getChildAt(2).findViewById(R.id.rl_catalog_home_item_detail).getVisibility());
		ListView entries = (ListView) grid.getChildAt(1).findViewById(R.id.lv_catalog_home_item_detail);
		assertEquals(View.VISIBLE, entries.getVisibility());
		assertEquals(2, entries.getAdapter().getCount());
		View salon = entries.getAdapter().getView(1, null, entries);
		assertEquals("Salon", ((TextView) salon.findViewById(R.id.tv_catalog_home_list_item)).getText().toString());

		entries.performItemClick(salon, 1, 1);
		AppHarness.waitUntil("the catalogue opens", () -> shadowOf(start).peekNextStartedActivity() != null);
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("startWithPage", -1));
	}

	@Test
	public void anImageThatCannotBeFetchedComesFromItsSavedCopy() throws Exception {
		Start start = AppHarness.startApp();
		String extension = CatalogHomeFragment.getImageExtension(-1, start.getResources().getConfiguration().orientation, start);
		File saved = new File(start.getExternalFilesDir(null), "SummaryModule/jardin" + extension);
		saved.getParentFile().mkdirs();
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		FileOutputStream out = new FileOutputStream(saved);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		AppHarness.server().put("/catalogs/jardin" + extension, "not an image");

		TwoWayGridView grid = openCatalogHome(start, 3);

		assertTrue(AppHarness.server().requests().contains("GET /catalogs/jardin" + extension));
		assertEquals(0xFF0000, colour(image(grid, 2)));
		assertNotNull(grid.getAdapter());
	}
}
