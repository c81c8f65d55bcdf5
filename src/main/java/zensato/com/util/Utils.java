package zensato.com.util;

import android.content.Context;
import android.util.Patterns;

import java.util.Locale;

import zensato.com.R;

/**
 * Helpers for the bandwidth figures, the e-mail check and the messages shown to the user.
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Keys passed to getMessage, written as the server words the same errors, so a local check and
	 * a server answer show the same string.
	 */
	public static final String STR_EMAIL_IS_REQUIRED_PARAMETER = "Email is required parameter";
	public static final String STR_LICENSE_IS_REQUIRED_PARAMETER = "License is required parameter";
	private static final String STR_LICENSE_NOT_FOUND = "License not found";
	private static final String STR_INVALID_LOGIN = "Invalid login";

	/** Units are binary, as in Format: 1 Mb is 1024 * 1024 bytes. */
	private static final long MB = 1024 * 1024;
	private static final long GB = MB * 1024;

	/**
	 * Turns a stored limit such as "250Mb" or "1Gb" into bytes. The settings screen stores an empty
	 * field as "00" plus the unit, and its watcher never lets 0 be typed, so a zero limit means no
	 * limit was set: it gives Long.MAX_VALUE, which no usage reaches. A limit that can't be read
	 * gives the same.
	 */
	public static long convertStringToLong(String limit) {
		String text = limit.trim();
		long unit = MB;
		int end = text.indexOf("M");
		if (end < 0) {
			unit = GB;
			end = text.indexOf("G");
		}
		try {
			long number = Long.parseLong(end < 0 ? text : text.substring(0, end));
			if (number <= 0 || number > Long.MAX_VALUE / unit) {
				return Long.MAX_VALUE;
			}
			return number * unit;
		} catch (NumberFormatException e) {
			Logger.e(TAG, "convertStringToLong", limit);
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Shows bytes in Mb with two decimals, or in Gb from 1 Gb up, with the locale's decimal
	 * separator: 1572864 gives "1.50 Mb".
	 */
	public static String convertLongToBwDisplay(long bytes, Locale locale) {
		if (bytes >= GB) {
			return String.format(locale, "%.2f Gb", (double) bytes / GB);
		}
		return String.format(locale, "%.2f Mb", (double) bytes / MB);
	}

	public static boolean isValidEmailAddress(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * Gives the app's string for a known server message or STR_* key, ignoring case. Any other
	 * message is shown as the server sent it.
	 */
	public static String getMessage(String message, Context context) {
		if (message == null) {
			return "";
		}
		String key = message.trim();
		if (key.equalsIgnoreCase(STR_EMAIL_IS_REQUIRED_PARAMETER)) {
			return context.getString(R.string.msg_type_email);
		} else if (key.equalsIgnoreCase(STR_LICENSE_IS_REQUIRED_PARAMETER)) {
			return context.getString(R.string.msg_type_account_number);
		} else if (key.equalsIgnoreCase(STR_LICENSE_NOT_FOUND)) {
			return context.getString(R.string.license_not_found);
		} else if (key.equalsIgnoreCase(STR_INVALID_LOGIN)) {
			return context.getString(R.string.invalid_login);
		}
		return message;
	}
}
