/*
 * Shows the app's single persistent status notification and checks the stored account against
 * expiry, remaining bandwidth and status. checkNotExprire gates login by clearing the login flag
 * when any check fails. showExprireNotification picks one dialog from the same stored values and
 * sends a low-bandwidth warning at most once until bandwidth recovers. Dialog buttons and warnings
 * reach the app only through one static listener, which must be registered before those paths run.
 */
package zensato.com.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

import zensato.com.R;
import zensato.com.activity.LoginActivity;
import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.vpn4.OcsVpnApi;

/**
 * Helper class for notification
 */
public class NotificationHelper {

    /**
     * Milliseconds in one hour; dividing a millisecond gap by it gives whole hours, truncated
     * toward zero.
     */
    private static final int TIME_HOUR = 3600000;
    /**
     * Shared by every static call; when null, the dialog button only closes the dialog and the
     * warning flag is still set with no callback.
     */
    private static NotificationActionListener mNotificationActionListener;

    public interface NotificationActionListener {

        public void goToSite();

        public void sendWarning();
    }

    /**
     * Notification id
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * Show notification
     *
     * @param context      the application context
     * @param title        the title
     * @param textContent  the contents
     * @param resourceIcon the icon
     */
    public static void showNotification(Context context, String title, String textContent, int resourceIcon) {
        // Posts only while VpnPreferences reports power on; otherwise the call does nothing.
        VpnPreferences vpnPreferences = new VpnPreferences(context);
        if (vpnPreferences.isPowerOn()) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Zero means no icon was given, so the app icon is used.
            if (resourceIcon == 0) {
                resourceIcon = R.drawable.icon_zensato;
            }
            CharSequence tickerText = context.getString(R.string.app_name_display);
            long when = System.currentTimeMillis();
            Notification notification = new Notification(resourceIcon, tickerText, when);
            // Assigned with =, so this is the only flag; the notification survives a clear-all and
            // is removed only through cancel().
            notification.flags = Notification.FLAG_NO_CLEAR;
            Intent notificationIntent = new Intent(context, LoginActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping opens LoginActivity in a new task; with IS_ICS the existing task is cleared
            // first, otherwise the login screen is kept out of history and recents.
            if (OcsVpnApi.IS_ICS) {
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }

            // NOTIFICATION_ID is both request code and notification id, so each call replaces the
            // earlier notification instead of adding another.
            PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, 0);
            notification.setLatestEventInfo(context, title, textContent, contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public static void cancel(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Returns false, and clears the login flag, when the stored account is expired, low on
     * remaining bandwidth or not Active (any case); with no account number it returns true without
     * checking.
     */
    public static boolean checkNotExprire(Context context) {
        VpnPreferences vpnPreferences = new VpnPreferences(context);
        Preferences preferences = new Preferences(context);
        if (!vpnPreferences.getAccountNumber().equalsIgnoreCase("")) {
            long time = 0;
            try {
                // An empty or unparsable date is swallowed and time stays 0, so the gap below is
                // far negative and the account counts as expired.
                time = Date.parse(preferences.getExpirationDate());
            } catch (Exception e) {
                e.printStackTrace();
            }
            long currentDate = Calendar.getInstance().getTimeInMillis();
            // Whole hours until expiry. Truncation toward zero means half an hour past gives
            // -1,800,000 / 3,600,000 = 0, which still passes; only a full hour past gives -1.
            long isDay = (time - currentDate) / TIME_HOUR;
            if (isDay < 0) {
                vpnPreferences.setLogin(false);
                return false;
            }
            BandwidthHelper bandwidthHelper = new BandwidthHelper(context, vpnPreferences.getAccountNumber());
            // Compares the raw getRemainBandwidth value, before the /1000 scaling used in
            // showExprireNotification.
            if (bandwidthHelper.getRemainBandwidth() < 950000) {
                vpnPreferences.setLogin(false);
                return false;
            }
            if (!preferences.getAccountStatus().equalsIgnoreCase("Active")) {
                vpnPreferences.setLogin(false);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only when the status is exactly Active or Suspended (case-sensitive here). The first
     * matching branch wins, so a paid active account both within 24 hours and at or under 100 gets
     * the combined message.
     */
    public static void showExprireNotification(Context context) {
        VpnPreferences vpnPreferences = new VpnPreferences(context);
        Preferences preferences = new Preferences(context);
        if (!vpnPreferences.getAccountNumber().equalsIgnoreCase("") && (preferences.getAccountStatus().equals("Active")
                || preferences.getAccountStatus().equals("Suspended"))) {
            long time = 0;
            try {
                time = Date.parse(preferences.getExpirationDate());
            } catch (Exception e) {
                e.printStackTrace();
            }
            long currentDate = Calendar.getInstance().getTimeInMillis();
            long isDay = (time - currentDate) / TIME_HOUR;
            BandwidthHelper bandwidthHelper = new BandwidthHelper(context, vpnPreferences.getAccountNumber());
            // A raw 150000 becomes 150.0, above the limit; 100000 becomes 100.0, which counts as
            // low.
            double bandwitdthRemain = bandwidthHelper.getRemainBandwidth() / 1000.0;
            // Clearing the flag once bandwidth recovers lets the next drop warn again.
            if (bandwitdthRemain > 100 && preferences.getIsWarnSend().equals("true")) {
                preferences.setWarnSend("false");
            }
            boolean needToSendWarn = false;
            if (preferences.getIsTrial().equals("false") && preferences.getAccountStatus().equals("Active") && isDay <= 24 &&
                    bandwitdthRemain <= 100) {
                needToSendWarn = true;
                showDialog(context, context.getString(R.string.notif_paid_active_1_day_bw_reach), context.getString(R.string.btn_statistic_renew_now));
            } else if (preferences.getIsTrial().equals("false") && preferences.getAccountStatus().equals("Suspended")) {
                showDialog(context, context.getString(R.string.notif_paid_not_active), context.getString(R.string.btn_statistic_renew_now));
            } else if (preferences.getIsTrial().equals("false") && preferences.getAccountStatus().equals("Active") && isDay <= 24) {
                showDialog(context, context.getString(R.string.notif_paid_active_1_day), context.getString(R.string.btn_statistic_renew_now));
            } else if (preferences.getIsTrial().equals("false") && preferences.getAccountStatus().equals("Active") &&
                    bandwitdthRemain <= 100) {
                needToSendWarn = true;
                showDialog(context, context.getString(R.string.notif_paid_active_bw_reach), context.getString(R.string.btn_statistic_upgrade_now));
            } else if (preferences.getIsTrial().equals("true")) {
                // A trial near expiry gets the dialog but no warning; a low-bandwidth trial warns
                // with no dialog.
                if (isDay <= 24) {
                    showDialog(context, context.getString(R.string.trial_expired), context.getString(R.string.btn_statistic_renew_now));
                } else if (bandwitdthRemain <= 100) {
                    needToSendWarn = true;
                }
            }

            // The flag is set even without a listener, so the warning is not retried later.
            if (needToSendWarn && preferences.getIsWarnSend().equals("false")) {
                if (null != mNotificationActionListener) {
                    mNotificationActionListener.sendWarning();
                }
                preferences.setWarnSend("true");
            }
        }

    }

    /**
     * Needs a context able to show a dialog window. Cancel just closes it; the neutral button
     * closes it and calls goToSite if a listener is set.
     */
    private static void showDialog(Context context, String message, String button) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(R.string.btn_cancel, null)
                .setNeutralButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (null != mNotificationActionListener) {
                            mNotificationActionListener.goToSite();
                        }
                    }
                }).show();
    }

    public static void setNotificationActionListener(NotificationActionListener notificationActionListener) {
        mNotificationActionListener = notificationActionListener;
    }
}
