/*
 * Tests the navigation drawer: the rows built from the config's tasks, in order, with their view
 * types, and that choosing the "pushSettings" entry puts a SettingsFragment into content_frame and
 * sets the action bar title.
 */
package fr.alnelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.alnelin.AppHarness;
import fr.alnelin.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	/** Each row as its view type and its visible title ("-" for a separator without one). */
	static List<String> rows(Start start) {
		ListView menu = (ListView) start.findViewById(R.id.menu_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Each row view is built from the adapter with no recycled view, so rows outside the
			// visible list are included too.
			View row = menu.getAdapter().getView(i, null, menu);
			TextView title = (TextView) row.findViewById(R.id.tv_titlemenu);
			// Each row becomes "viewType:title"; a hidden title is written as "-", so a separator
			// shows up as, for example, "1:-".
			rows.add(menu.getAdapter().getItemViewType(i) + ":" + (title.getVisibility() == View.VISIBLE ? title.getText() : "-"));
		}
		return rows;
	}

	@Test
	public void drawerShowsTheConfigTasksThenSettingsAndARowOpensItsModule() {
		Start start = AppHarness.startApp();

		// the first task (the logo) is left out; untyped tasks are separators, titled above tag 5
		assertEquals("[0:Accueil, 1:Nos services, 0:Catalogue Printemps, 0:Nos magasins, 0:Vidéos, 0:Facebook, 1:-, "
				+ "0:Nos engagements, 1:-, 2:Réglages]", rows(start).toString());

		AppHarness.openDrawerEntry(start, "pushSettings");
		// The settings screen must be the fragment now in content_frame.
		assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
		assertEquals("Réglages", start.getSupportActionBar().getTitle());
	}
}
