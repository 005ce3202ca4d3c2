package fr.alnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import fr.alnelin.config.ConfigTask;
import fr.alnelin.contentserver.ContentServer;
import fr.alnelin.home.DrawerMenuAdapter;
import fr.alnelin.home.FirstLoad;
import fr.alnelin.home.Start;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Runs the app as its users do: the content server up, FirstLoad launched, then the screens it
 * opens.
 */
public class AppHarness {

	public static ContentServer server() {
		try {
			return ContentServer.startShared();
		} catch (Exception e) {
			throw new AssertionError("content server", e);
		}
	}

	/** FirstLoad launched as the launcher does, with the server up and fresh; returns the Start it opens. */
	public static Start startApp() {
		server().reset();
		final FirstLoad firstLoad = Robolectric.buildActivity(FirstLoad.class).setup().get();
		waitUntil("FirstLoad opens a screen", () -> shadowOf(firstLoad).peekNextStartedActivity() != null);
		return nextActivity(firstLoad, Start.class);
	}

	/** The activity that from started, created and resumed from its intent. */
	public static <T extends Activity> T nextActivity(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the drawer, clicks the row of the first task of that type and lets the drawer close. */
	@SuppressWarnings("unchecked")
	public static void openDrawerEntry(Start start, String type) {
		DrawerLayout drawer = (DrawerLayout) start.findViewById(R.id.drawer);
		drawer.openDrawer(Gravity.START, false);
		ListView menu = (ListView) start.findViewById(R.id.menu_list);
		try {
			Field rows = DrawerMenuAdapter.class.getDeclaredField("mList");
			rows.setAccessible(true);
			List<ConfigTask> tasks = (List<ConfigTask>) rows.get(menu.getAdapter());
			for (int i = 0; i < tasks.size(); i++) {
				if (type.equals(tasks.get(i).getType())) {
					menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
					idle();
					// nothing is drawn here, so the drawer's closing slide would never end
					drawer.closeDrawer(Gravity.START, false);
					idle();
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		fail("no drawer entry of type " + type);
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the background threads run until the condition holds (30 s at most). */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// the app's clock moves on with the wait, so delayed posts (Volley's image hand-over) run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
