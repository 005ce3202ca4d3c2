/*
 * Checks the app's push registration and message handling against the local test server's request
 * log and the app's shared preferences. Play services are installed as a package and the app is
 * launched. The first-launch question then decides whether a register or an unregister request is
 * posted. After that, the stored registration_id and registered_versionCode decide what later
 * launches and the settings checkbox send. A second test feeds a GCM receive broadcast and follows
 * the notification's tap back into Start.
 */
package fr.alnelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.widget.CheckedTextView;
import android.widget.TextView;

import fr.alnelin.AppHarness;
import fr.alnelin.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	static SharedPreferences prefs() {
		// Reads the same preference file the app writes, so the test can wait on registration_id
		// and registered_versionCode and can alter them.
		return RuntimeEnvironment.getApplication().getSharedPreferences("AlnelinPrefs", Context.MODE_PRIVATE);
	}

	static void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Called before each launch so the shadow package manager reports the Play services
		// package as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Waits until the push server got a request starting with that text, and returns it. */
	static String pushRequest(String prefix) {
		// Polls the server's request log until some entry starts with the prefix. It then returns
		// the first matching entry in the log's order.
		AppHarness.waitUntil(prefix, () -> AppHarness.server().requests().stream().anyMatch(r -> r.startsWith(prefix)));
		return AppHarness.server().requests().stream().filter(r -> r.startsWith(prefix)).findFirst().get();
	}

	@Test
	public void pushIsAskedOnceFollowsTheSettingsAndIsUpdatedOnLaterLaunches() {
		installPlayServices();
		AppHarness.startApp();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Souhaitez-vous recevoir nos notifications ?", message(question));
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String register = pushRequest("POST /push/register regId=");
		// The id is read back only once it is stored. The register request is expected to carry
		// exactly that id and version 3.
		AppHarness.waitUntil("id stored", () -> !prefs().getString("registration_id", "").isEmpty());
		String regId = prefs().getString("registration_id", "");
		assertEquals("POST /push/register regId=" + regId + "&version=3", register);
		assertEquals(3, prefs().getInt("registered_versionCode", 0));
		// The server keeps a map from registration id to version string, which holds "3" for the
		// new id.
		assertEquals("3", AppHarness.server().registrations().get(regId));

		// next launch: no question, the same version updates the server's record
		Start start = AppHarness.startApp();
		// The latest dialog is still the first one, so this second launch asked nothing.
		assertSame(question, ShadowDialog.getLatestDialog());
		assertEquals("POST /push/update regId=" + regId + "&version=3", pushRequest("POST /push/update"));

		// the settings checkbox shows the state and toggles it
		AppHarness.openDrawerEntry(start, "pushSettings");
		CheckedTextView checkBox = (CheckedTextView) start.findViewById(R.id.ctv_push);
		assertTrue(checkBox.isChecked());
		checkBox.performClick();
		assertFalse(checkBox.isChecked());
		// Unchecking posts an unregister with the stored id. The id then leaves both the
		// preferences and the server's map.
		assertEquals("POST /push/unregister regId=" + regId, pushRequest("POST /push/unregister"));
		AppHarness.waitUntil("id cleared", () -> !prefs().contains("registration_id"));
		assertFalse(AppHarness.server().registrations().containsKey(regId));
		checkBox.performClick();
		// Checking again registers anew, and the id is read once more because the new registration
		// stores its own.
		assertTrue(checkBox.isChecked());
		AppHarness.waitUntil("id stored again", () -> !prefs().getString("registration_id", "").isEmpty());
		regId = prefs().getString("registration_id", "");

		// a launch after an update of the app registers again
		prefs().edit().putInt("registered_versionCode", 2).commit();
		AppHarness.startApp();
		assertEquals("POST /push/register regId=" + regId + "&version=3", pushRequest("POST /push/register"));
		AppHarness.waitUntil("version stored", () -> prefs().getInt("registered_versionCode", 0) == 3);

		// on a fresh install, no unregisters
		prefs().edit().clear().commit();
		AppHarness.startApp();
		question = (AlertDialog) ShadowDialog.getLatestDialog();
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("POST /push/unregister regId=", pushRequest("POST /push/unregister"));
		assertFalse(prefs().contains("registration_id"));
	}

	/** GCM's broadcast, as Play services sends it, is notified; the notification's tap opens Start, which shows the message. */
	@Test
	public void aPushedMessageIsNotifiedAndItsTapShowsIt() throws Exception {
		installPlayServices();
		AppHarness.startApp();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Application app = RuntimeEnvironment.getApplication();
		// Builds the receive intent aimed at this app's package and category. The extra named
		// message carries the pushed text.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("fr.alnelin").addCategory("fr.alnelin");
		push.putExtra("message", "Soldes : -20 % ce week-end");
		// Sent as an ordered broadcast under the app's C2D_MESSAGE permission. The idle call then
		// lets the receiver's work post the notification.
		app.sendOrderedBroadcast(push, "fr.alnelin.permission.C2D_MESSAGE");
		AppHarness.idle();

		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals("Alnelin", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Soldes : -20 % ce week-end", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The small icon is compared by resource id with the application's own icon.
		assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());

		// Firing the notification's pending intent records an activity start naming Start.
		// Building a new Start from that intent shows the pushed text in a dialog.
		notification.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(Start.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(Start.class, tap).setup();
		assertEquals("Soldes : -20 % ce week-end", message(ShadowDialog.getLatestDialog()));
	}
}
