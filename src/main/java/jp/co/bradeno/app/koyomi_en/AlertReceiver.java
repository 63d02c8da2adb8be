package jp.co.bradeno.app.koyomi_en;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.co.bradeno.app.koyomi.R;

/** The next-issue notice: an alarm on the day of the next record, then a notification. */
public class AlertReceiver extends BroadcastReceiver {
	static final String CHANNEL = "koyomi_en";

	/** Sets the alarm for the start of the day yyyyMMdd, in place of the one before; -1 sets none. */
	public static void setAlert(Context context, int date) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlertReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		am.cancel(pi);
		if (date < 0) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(date / 10000, date / 100 % 100 - 1, date % 100);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, LogoActivity.class), PendingIntent.FLAG_IMMUTABLE);
		Notification n = new Notification.Builder(context, CHANNEL)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText("A new issue is out.")
			.setContentIntent(pi)
			.setAutoCancel(true)
			.build();
		// LogoActivity.clearNotify cancels it under the same id.
		nm.notify(R.string.app_name, n);
	}
}
