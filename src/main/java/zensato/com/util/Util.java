/*
 * Holds the app-wide build type and name, chosen once at start-up, plus calendar, date-format and
 * platform-version helpers based on the device's current date and defaults. initAppType must run
 * before code reads APP_TYPE or VPN_NAME; switching on a null APP_TYPE throws
 * NullPointerException.
 */
package zensato.com.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Util class contain some util function
 */
public class Util {

    /**
     * Static and mutable; both stay null until initAppType runs.
     */
    public static AppType APP_TYPE;
    public static String VPN_NAME;

    /**
     * Also initialises Logger with the same type, then sets VPN_NAME to match.
     */
    public static void initAppType(AppType appType) {
        APP_TYPE = appType;
        Logger.init(appType);
        switch (APP_TYPE) {
            case OCS:
                VPN_NAME = "OCS DATAGARD";
                break;
            case VPN4ALL:
                VPN_NAME = "VPN4ALL";
                break;
        }
    }

    /**
     * Formats milliseconds as MM/dd/yyyy in the default time zone, dropping the time of day.
     */
    public static String convertLongToString(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        Date d = new Date(time);

        return sdf.format(d);
    }

    /**
     * Checks the day against the length of the current month only; February allows 29 in a year
     * divisible by 4 and 28 otherwise, so day 30 fails in February but passes in April.
     */
    public static boolean checkDayAvailable(int day) {
        Calendar calendar = Calendar.getInstance();
        //Note: January is 0
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month == 1 || month == 3 || month == 5 || month == 7 ||
                month == 8 || month == 10 || month == 12) {
            return day > 0 && day <= 31;
        } else if (month == 2) {
            if (calendar.get(Calendar.YEAR) % 100 == 0) {
                if (calendar.get(Calendar.YEAR) % 4 == 0)
                    return day > 0 && day <= 29;
                else
                    return day > 0 && day <= 28;
            } else if (calendar.get(Calendar.YEAR) % 4 == 0) {
                return day > 0 && day <= 29;
            } else {
                return day > 0 && day <= 28;
            }
        } else {
            return day > 0 && day <= 30;
        }
    }

    /**
     * Same month rules as checkDayAvailable, returning the length instead of a bounds test.
     */
    public static int getTotalDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        //Note: January is 0
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month == 1 || month == 3 || month == 5 || month == 7 ||
                month == 8 || month == 10 || month == 12) {
            return 31;
        } else if (month == 2) {
            if (calendar.get(Calendar.YEAR) % 100 == 0) {
                if (calendar.get(Calendar.YEAR) % 4 == 0)
                    return 29;
                else
                    return 28;
            } else if (calendar.get(Calendar.YEAR) % 4 == 0) {
                return 29;
            } else {
                return 28;
            }
        } else {
            return 30;
        }
    }

    public static void startUnlockKeystoreActivity(Context context) {
        Intent i = new Intent("android.credentials.UNLOCK");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * True above GINGERBREAD_MR1, or on it when RELEASE is neither 2.3 nor 2.3.3 (case ignored);
     * for example, 2.3.4 gives true and 2.3.3 gives false.
     */
    public static boolean checkVersionOver233() {
        int osVersion = Build.VERSION.SDK_INT;
        String osVersionName = Build.VERSION.RELEASE;
        return osVersion > Build.VERSION_CODES.GINGERBREAD_MR1 ||
                (osVersion == Build.VERSION_CODES.GINGERBREAD_MR1 && !osVersionName.equalsIgnoreCase("2.3") && !osVersionName.equalsIgnoreCase("2.3.3"));
    }

    public enum AppType {
        OCS, VPN4ALL
    }

}
