/*
 * Raises the app's alarm for a numbered reason with sound and vibration according to stored
 * preferences. When the screen is locked, it also wakes the screen and posts a notification that
 * reopens the given activity. Nothing happens unless a Bluetooth device address has been stored.
 * The single instance keeps the NotificationManager it obtained until cancelNotification removes
 * every posted notification and drops that reference. stopAlert ends only sound and vibration, so
 * silencing an alarm completely takes both calls.
 */
package com.solderio.egg.manager;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.solderio.egg.R;
import com.solderio.egg.consant.ReasonTextParser;
import com.solderio.egg.utils.MusicAlert;
import com.solderio.egg.utils.VibratorAlert;

public class AlertManager {
    private NotificationManager mNotificationManager;

    private AlertManager() {
    }

    /**
     * The JVM initializes the holder class on first access, so the instance is created lazily and
     * exactly once.
     */
    public static AlertManager getAlertManager() {
        return AlertManagerHolder.INSTANCE;
    }

    public void alert(int reason, Activity activity) {

        alert(reason, activity, activity);
    }

    public void alert(int reason, Context context, Activity notifyActivity) {

        String deviceAddress = SharedPrefsManager.getStringPreference(context, "PREF_BLUETOOTH_MAC");
        // A null or empty stored address makes the whole call a no-op.
        if (!(deviceAddress == null || deviceAddress.equals(""))) {
            // 启动声音报警
            // read preference first
            boolean audioAlertFlag = SharedPrefsManager.getBooleanPreference(context, "PREF_ALERT_AUDIO", true);
            boolean vibrateAlertFlag = SharedPrefsManager.getBooleanPreference(context, "PREF_ALERT_VIBRATE", true);

            if (audioAlertFlag) {
                MusicAlert.getInstance().PlaySound(context);
            }
            if (vibrateAlertFlag) {
                VibratorAlert.getInstance().vibrate(context, new long[]{500, 1000}, true);
            }

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
            // When the device is not locked, only sound and vibration run and no notification is
            // posted.
            if (locked) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // briefly acquire a wake lock to turn the screen on
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
                wl.acquire();
                wl.release();
                if (mNotificationManager == null) {
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }

                Notification notification = getNotification(reason, context, notifyActivity);
                // The reason doubles as the notification id, so a repeat of the same reason
                // replaces its earlier notification instead of adding another.
                mNotificationManager.notify(reason, notification);
            }
        }
    }

    public void stopAlert() {
        MusicAlert.getInstance().stopMusic();
        VibratorAlert.getInstance().stopVibrate();
    }

    public void cancelNotification() {
        if (mNotificationManager != null) {
            // cancelAll removes every notification this app posted, and clearing the field makes
            // the next locked alert fetch the service again.
            mNotificationManager.cancelAll();
            mNotificationManager = null;
        }
    }

    private Notification getNotification(int reason, Context context, Activity notifyActivity) {
        // Tapping the notification starts the activity's class again with the reason in the
        // extras.
        Intent intent = new Intent(context, notifyActivity.getClass());
        intent.putExtra("reason", reason);
        intent.putExtra("source", 800);
        // The reason is the request code, so each reason keeps its own PendingIntent and its own
        // extras; FLAG_UPDATE_CURRENT updates only a repeat of the same reason.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, reason, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String reasonText = ReasonTextParser.parseReasonText(reason);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("宝蛋儿警报！" + reasonText)
                .setContentTitle("宝蛋儿警报！")
                .setContentText(reasonText)
                .setContentIntent(pendingIntent);
        // Public visibility, available from Lollipop on, shows the full notification content on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        Notification notification = builder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    private static class AlertManagerHolder {
        private static final AlertManager INSTANCE = new AlertManager();
    }
}
