/*
 * Handles the daily reset broadcast. It looks up the current account's billing day and, on that
 * day, zeroes the mobile usage both in BandwidthHelper and in the account row. Every run then
 * schedules the next one for 00:01 tomorrow.
 */
package zensato.com.bandwidth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;

import zensato.com.model.Account;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;

public class CheckAndResetDateReceiver extends BroadcastReceiver {
	/**
	 * Request code of the alarm's PendingIntent; reusing it with an equal intent makes a new alarm
	 * replace the pending one.
	 */
	public static final int ALARM_ID = 101;

	@Override
	public void onReceive(Context context, Intent intent) {
		DatabaseManagement databaseManagement = new DatabaseManagement(context);
		databaseManagement.open();
		VpnPreferences vpnPreferences = new VpnPreferences(context);
		ArrayList<Account> accounts = databaseManagement.getAll(
				vpnPreferences.getEmail(), vpnPreferences.getAccountNumber());
		if (accounts.size() > 0) {
			// Only the first matching account is used.
			int date = accounts.get(0).billingDate;
			long timeSet = accounts.get(0).timeSetBillingDate;
			Calendar calendar = Calendar.getInstance();
			// Nothing resets until the current time is past when the billing day was set.
			if (calendar.getTimeInMillis() > timeSet) {
				// A billing day past the end of this month falls on its last day.
				if (date == calendar.get(Calendar.DATE)
						|| (calendar.get(Calendar.DATE) == Util
								.getTotalDayOfMonth() && date > calendar.get(Calendar.DATE))) {
					// With billing day 31 in a 30-day month, this runs on the 30th; with billing
					// day 15, it runs only on the 15th.
					BandwidthHelper bandwidthHelper = new BandwidthHelper(
							context, vpnPreferences.getAccountNumber());
					bandwidthHelper.setMobileBandwidth(0);
					bandwidthHelper.setMobileBandwidthSaved(0);
					databaseManagement.updateMobileBw(accounts.get(0).id, 0);
				}
			}
		}
		databaseManagement.close();
		// Rescheduled on every broadcast, even when no account matched, so the daily chain
		// continues.
		setCheckAlarm(context);
	}

	public static void setCheckAlarm(Context context) {
		Calendar calendar = Calendar.getInstance();
		// A lenient Calendar rolls day-of-year overflow into the next year, so December 31 moves
		// to January 1.
		calendar.set(Calendar.DAY_OF_YEAR,
				calendar.get(Calendar.DAY_OF_YEAR) + 1);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 1);
		AlarmManager mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent("zensato.com.RESET_DATE");
		PendingIntent operation = PendingIntent.getBroadcast(context, ALARM_ID,
				i, 0);
		// An RTC alarm does not wake the device; it is delivered at the next wake after the set
		// time.
		mAlarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
				operation);
	}

}
