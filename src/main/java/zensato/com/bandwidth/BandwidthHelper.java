/*
 * Keeps per-account data-usage counters as longs in the app's default SharedPreferences. The
 * constructor builds most keys by appending the username to a base name, so different accounts
 * keep separate values. Getters fall back to 0, and setters commit at once. The static check
 * method ties the counters to a monthly billing cycle: it stores the next reset moment and, once
 * the clock passes it, zeroes part of the counters through clear and schedules the next reset.
 */
package zensato.com.bandwidth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

import zensato.com.util.Preferences;

public class BandwidthHelper {

    /**
     * These two keys get no username suffix, so every account on the device shares them.
     */
    private static final String ADDITIONAL_DATA_AFTER_BILLING_RESET = "additional data after billing reset";
    private static final String NEXT_BILLING_RESET_TIME = "next billing reset time";

    private final SharedPreferences fSharedPreferences;

    /**
     * The key names of this helper's username.
     */
    private String usage_bandwidth;
    private String ocs_bandwidth;
    private String wifi_bandwidth;
    private String mobile_bandwidth;
    private String device_mobile_start_bandwidth;
    private String device_mobile_end_bandwidth;
    private String remain_bandwidth;
    private String mobile_bw_save;
    private String mobile_bw_total;
    private String device_mobile_before_login_bandwidth;

    private String usage_connectvpn_bandwidth;
    private String wifi_connectvpn_bandwidth;

    public BandwidthHelper(Context context, String username) {
        fSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        ocs_bandwidth = "ocs_bandwidth" + username;
        wifi_bandwidth = "wifi_bandwidth" + username;
        mobile_bandwidth = "mobile_bandwidth" + username;
        // Unlike the other keys, this one has no username suffix, so the starting mobile value is
        // shared by all accounts.
        device_mobile_start_bandwidth = "device_mobile_start_bandwidth";
        device_mobile_end_bandwidth = "device_mobile_end_bandwidth" + username;
        usage_bandwidth = "usage_bandwidth" + username;
        remain_bandwidth = "remain_bandwidth" + username;
        mobile_bw_save = "mobile_bw_save" + username;
        mobile_bw_total = "mobile_bw_total" + username;

        device_mobile_before_login_bandwidth = "device_mobile_before_login_bandwidth" + username;

        usage_connectvpn_bandwidth = "usage_connectvpn_bandwidth" + username;
        wifi_connectvpn_bandwidth = "wifi_connectvpn_bandwidth" + username;
    }

    public long getMobileBandwidthSaved() {
        return fSharedPreferences.getLong(mobile_bw_save, 0);
    }

    public void setMobileBandwidthSaved(long mobileBwSaved) {
        // commit writes synchronously, and its boolean result is ignored, as in every setter here.
        fSharedPreferences.edit().putLong(mobile_bw_save, mobileBwSaved).commit();
    }

    public void setOcsBandwidth(long ocsBandwidth) {
        fSharedPreferences.edit().putLong(ocs_bandwidth, ocsBandwidth).commit();
    }

    public long getOcsBandwidth() {
        return fSharedPreferences.getLong(ocs_bandwidth, 0);
    }

    public long getBandwidth() {
        return fSharedPreferences.getLong(wifi_bandwidth, 0);
    }

    public void setBandwidth(long wifiBandwidth) {
        fSharedPreferences.edit().putLong(wifi_bandwidth, wifiBandwidth).commit();
    }

    public void setMobileBandwidth(long mobileBandwidth) {
        fSharedPreferences.edit().putLong(mobile_bandwidth, mobileBandwidth).commit();
    }

    public long getMobileBandwidth() {
        return fSharedPreferences.getLong(mobile_bandwidth, 0);
    }

    public void setEndMobileBW(long endMobileBW) {
        fSharedPreferences.edit().putLong(device_mobile_end_bandwidth, endMobileBW).commit();
    }

    public void setStartMobileBW(long startMobileBW) {
        fSharedPreferences.edit().putLong(device_mobile_start_bandwidth, startMobileBW).commit();
    }

    public long getStartMobileBW() {
        return fSharedPreferences.getLong(device_mobile_start_bandwidth, 0);
    }

    public long getEndMobileBW() {
        return fSharedPreferences.getLong(device_mobile_end_bandwidth, 0);
    }

    public long getUsageBandwidth() {
        return fSharedPreferences.getLong(usage_bandwidth, 0);
    }

    public void setUsageBandwidth(long usageBandwidth) {
        fSharedPreferences.edit().putLong(usage_bandwidth, usageBandwidth).commit();
    }

    public long getUsageConnectVPNBandwidth() {
        return fSharedPreferences.getLong(usage_connectvpn_bandwidth, 0);
    }

    public void setUsageConnectVPNBandwidth(long usageBandwidth) {
        fSharedPreferences.edit().putLong(usage_connectvpn_bandwidth, usageBandwidth).commit();
    }

    public long getWifiConnectVPNBandwidth() {
        return fSharedPreferences.getLong(wifi_connectvpn_bandwidth, 0);
    }

    public void setWifiConnectVPNBandwidth(long usageBandwidth) {
        fSharedPreferences.edit().putLong(wifi_connectvpn_bandwidth, usageBandwidth).commit();
    }

    public long getRemainBandwidth() {
        // Returns 0 when never set; ProfileActivity logs out when this is below 950000.
        return fSharedPreferences.getLong(remain_bandwidth, 0);
    }

    public void setRemainBandwidth(long remainBandwidth) {
        fSharedPreferences.edit().putLong(remain_bandwidth, remainBandwidth).commit();
    }

    public void setTotalMobileBandwidth(long total) {
        fSharedPreferences.edit().putLong(mobile_bw_total, total).commit();
    }

    public long getTotalMobileBandwidth() {
        return fSharedPreferences.getLong(mobile_bw_total, 0);
    }

    public void setBeforeLoginMobileBW(long startMobileBW) {
        fSharedPreferences.edit().putLong(device_mobile_before_login_bandwidth, startMobileBW).commit();
    }

    public long getBeforeLoginStartMobileBW() {
        return fSharedPreferences.getLong(device_mobile_before_login_bandwidth, 0);
    }

    public void setNextBillingResetTime(long value) {
        fSharedPreferences.edit().putLong(NEXT_BILLING_RESET_TIME, value).commit();
    }

    public long getNextBillingResetTime() {
        // -1 marks that no reset time has been stored yet, and check computes one in that case.
        return fSharedPreferences.getLong(NEXT_BILLING_RESET_TIME, -1);
    }

    /**
     * Zeroes five counters at a billing reset. The remaining, mobile, mobile total, wifi-VPN,
     * device start/end and before-login values are kept.
     */
    public void clear() {
        setMobileBandwidthSaved(0);
        setUsageBandwidth(0);
        setUsageConnectVPNBandwidth(0);
        setBandwidth(0);
        setOcsBandwidth(0);
    }

    /**
     * Reads the billing day from Preferences as text. For example, with billing day 15 and a first
     * call on 20 March, it stores midnight 15 April. A call after that moment clears the counters
     * and stores 15 May. A non-numeric billing day throws NumberFormatException, which is caught,
     * leaving the counters and the stored time unchanged.
     */
    public static void check(Context context, String username) {
        Preferences preferences = new Preferences(context);
        BandwidthHelper bandwidthHelper = new BandwidthHelper(context, username);

        try {
            int dayInMonth = Integer.valueOf(preferences.getBillingDate());
            long nextResetBillingTime = bandwidthHelper.getNextBillingResetTime();

            if (nextResetBillingTime == -1) {
                nextResetBillingTime = calculateNextResetBillingTime(dayInMonth);
            }

            if (System.currentTimeMillis() > nextResetBillingTime) {
                bandwidthHelper.clear();
                nextResetBillingTime = calculateNextResetBillingTime(dayInMonth);
            }

            // Written back on every successful pass, so the first computed time persists even when
            // nothing was cleared.
            bandwidthHelper.setNextBillingResetTime(nextResetBillingTime);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns midnight of the next billing day. The day is clamped to the length of the month it
     * falls in. For example, billing day 31 on 10 April gives 30 April. On 30 April it gives 31 May.
     */
    private static long calculateNextResetBillingTime(int day) {
        final Calendar calendar = Calendar.getInstance();
        int dayOfBillingDate = day;

        // Sizes the current month only; the next month is sized separately below.
        int numberOfDaysInCurrentMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Clamp the billing day to the length of the month
        while (dayOfBillingDate > numberOfDaysInCurrentMonth) {
            --dayOfBillingDate;
        }

        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Equal days also roll forward: on the billing day itself that midnight has already
        // passed, so the next reset is a month later.
        if (currentDay >= dayOfBillingDate) {
            GregorianCalendar gregorianCalendar = new GregorianCalendar();

            // Calendar months are 0-based, so adding 1 and taking % 12 names the next month and
            // wraps December (11) to January (0). The leap test uses the current year, which only
            // matters when the next month is February, and that February falls in the same year.
            numberOfDaysInCurrentMonth = daysInMonth((calendar.get(Calendar.MONTH) + 1) % 12, gregorianCalendar.isLeapYear(calendar.get(Calendar.YEAR)));

            dayOfBillingDate = day;
            while (dayOfBillingDate > numberOfDaysInCurrentMonth) {
                --dayOfBillingDate;
            }

            // For December this sets month 12, which the lenient Calendar rolls into January of
            // the next year.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
            // The day is set after the month advances and already fits the next month, so 31
            // January becomes 28 February instead of rolling into March.
            calendar.set(Calendar.DAY_OF_MONTH, dayOfBillingDate);
            // Both HOUR and HOUR_OF_DAY are zeroed; with HOUR_OF_DAY set last, the time resolves
            // to midnight.
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            return calendar.getTimeInMillis();
        } else {
            // The billing day is still ahead this month. For example, day 20 on 10 June gives
            // midnight 20 June.
            calendar.set(Calendar.DAY_OF_MONTH, dayOfBillingDate);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            return calendar.getTimeInMillis();
        }

    }

    /**
     * Returns the default-locale month name for a 0-based index, or "invalid" outside 0 to 11.
     */
    private static String tmpGetMonthForInt(int num) {
        String month = "invalid";
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] monthNames = symbols.getMonths();
        if (num >= 0 && num <= 11) {
            month = monthNames[num];
        }

        return month;
    }

    /**
     * Uses Calendar's 0-based months: 1 is February, and 3, 5, 8 and 10 are April, June, September
     * and November. An index outside 0 to 11 returns 0.
     */
    public static int daysInMonth(int month, boolean isLeapYear) {
        int days = 0;
        if (month >= 0 && month <= 11) {
            switch (month) {
                case 1:
                    days = (isLeapYear ? 29 : 28);
                    break;
                case 3:
                case 5:
                case 8:
                case 10:
                    days = 30;
                    break;
                default:
                    days = 31;
            }
        }
        return days;
    }
}
