package fr.alnelin.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import fr.alnelin.R;
import fr.alnelin.home.Start;

/**
 * GCM's message broadcast, sent by Play services when the app's push server pushes a message:
 * the text is posted as a notification whose tap opens Start, which shows it.
 */
public class PushReceiver extends BroadcastReceiver {

	/** The extra of the broadcast that holds the pushed text. */
	public static final String EXTRA_MESSAGE = "message";

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		Intent open = new Intent(context, Start.class);
		open.putExtra("fromPush", true);
		open.putExtra("fromPushMessage", message);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification.build());
	}
}
