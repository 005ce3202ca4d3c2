package fr.alnelin;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.alnelin.home.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's run: the content server up, the app launched from FirstLoad under Robolectric, then
 * each drawer entry opened in turn, printing what each screen shows. Not part of the test suite
 * (run it with -Dtest=RunApp).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws InterruptedException {
		Start start = AppHarness.startApp();
		print("Start", start.getWindow().getDecorView());
		DrawerLayout drawer = (DrawerLayout) start.findViewById(R.id.drawer);
		drawer.openDrawer(Gravity.START, false);
		AppHarness.idle();
		print("drawer", start.findViewById(R.id.left_drawer));
		drawer.closeDrawer(Gravity.START, false);
		for (String type : new String[] { "webView", "ktaSum", "storelocator", "videocontroller", "facebook", "url", "pushSettings" }) {
			AppHarness.openDrawerEntry(start, type);
			// lets the screen's downloads come in
			for (int i = 0; i < 100; i++) {
				AppHarness.idle();
				Thread.sleep(20);
			}
			print(type + " (" + start.getSupportActionBar().getTitle() + ")", start.findViewById(R.id.content_frame));
		}
	}

	static void print(String screen, View root) {
		System.out.println("== " + screen);
		printTree(root, "  ");
	}

	static void printTree(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println(indent + "[image]");
		} else if (view instanceof WebView) {
			System.out.println(indent + "web page: " + ((WebView) view).getUrl());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTree(group.getChildAt(i), indent);
			}
		}
	}
}
