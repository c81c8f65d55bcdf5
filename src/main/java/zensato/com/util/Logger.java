/*
 * Holds the logging tags and the file location chosen per app type, and provides the d, e and
 * writeToFile entry points used across the package. Those bodies are empty, so calls such as the
 * ones in ExternalIp and CheckKeystoreUnlock produce no output, whatever DEBUG is set to. The tags
 * carry the app name only after init has run.
 */
package zensato.com.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

public class Logger {

	public static final boolean DEBUG = false;

	private final static boolean WRITE_IN_FILE = true;

	private static String TAG;

	public static String DEBUG_TAG = "DEBUG/";

	private static String ERROR_TAG = "ERROR/";

	private static File LOG_FILE;

	/**
	 * The pattern gives the day of the month, 12-hour time with milliseconds, and then a colon and
	 * a space.
	 */
	private final static SimpleDateFormat FORMAT = new SimpleDateFormat("dd hh:mm:ss:SSS: ");

	/**
	 * Appends the tag every time it is called, so a second call gives "DEBUG/ZENSATO2ZENSATO2".
	 * Other types leave TAG null, which gives "DEBUG/null".
	 */
	public static void init(Util.AppType appType) {

		switch (appType) {
		case OCS:
			TAG = "ZENSATO2";
			break;
		case VPN4ALL:
			TAG = "VPN4ALL2";
			break;
		default:
			break;
		}
		DEBUG_TAG = DEBUG_TAG + TAG;
		ERROR_TAG = ERROR_TAG + TAG;
		// The file sits at the storage root and is named after the tag, so OCS gives ZENSATO2.txt.
		LOG_FILE = new File(Environment.getExternalStorageDirectory(), TAG + ".txt");
	}
	
	public static void deleteLogFile(){
	}

	public static void d(String nameOfClass, String nameOfMethod) {
	}

	public static void d(String nameOfClass, String nameOfMethod, String parameters) {
	}

	public static void e(String nameOfClass, String nameOfMethod, String parameters) {
	}

	public static void e(String nameOfClass, String nameOfMethod, Throwable throwable) {
	}

	public static void writeToFile(String log) {
	}

	private static String convertLongToDateTime() {
		return FORMAT.format(System.currentTimeMillis());
	}
}
