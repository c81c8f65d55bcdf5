/*
 * Appends timestamped lines to logfile.txt in an app-specific folder on external storage. init
 * resolves the file once from Util.APP_TYPE and caches it in LOG_FILE, and every public method
 * calls init first, so the folder is fixed after the first call. writeLog goes through createFile,
 * which writes a header when it first makes the file. clearLogFile deletes the file, so the next
 * write starts a new file with a new header.
 */
package zensato.com.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class LogFile {

	private static File LOG_FILE;

	private static void init() {
		if (LOG_FILE == null) {
			File dir = Environment.getExternalStorageDirectory();
			switch (Util.APP_TYPE) {
			case OCS:
				dir = new File(Environment.getExternalStorageDirectory(), "OCS DATAGARD");
				break;
			case VPN4ALL:
				dir = new File(Environment.getExternalStorageDirectory(), "VPN4ALL");
				break;

			default:
				break;
			}
			if (!dir.exists()) {
				// mkdir creates only this one folder level under the storage root.
				dir.mkdir();
			}
			LOG_FILE = new File(dir, "logfile.txt");
		}
	}

	public static void writeLog(String data) {
		writeLog(data, true);
	}

	public static void writeLog(String data, boolean addTime) {
		init();
		BufferedWriter bufferedWriter = null;
		try {
			// Each entry begins with a newline, so the header written on creation leaves a blank
			// first line.
			data = "\n" + (addTime ? convertLongToDateTime() + " : " : "") + data;
			createFile();
			// The second argument opens the file in append mode, which keeps earlier entries.
			FileWriter fileWriter = new FileWriter(LOG_FILE.getPath(), true);
			bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(data);
			bufferedWriter.close();
		} catch (IOException e) {
			Log.d(LogFile.class.getSimpleName(), e.getMessage());
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {

				}
			}
		}
	}

	public static void clearLogFile() {
		init();
		if (LOG_FILE.exists()) {
			LOG_FILE.delete();
		}
	}

	public static void writeBegin() {
		writeLog("------------------------ begin ANDROID log file ------------------------\n", false);
	}

	public static void createFile() {
		init();
		try {
			if (!LOG_FILE.exists()) {
				LOG_FILE.createNewFile();
				// writeBegin calls back into writeLog and createFile, and that inner createFile
				// stops because the file now exists.
				writeBegin();
			}
		} catch (IOException e) {
			Log.d(LogFile.class.getSimpleName(), e.getMessage());
		}
	}

	private static String convertLongToDateTime() {
		// The pattern prints the abbreviated month, the day, the year, and 12-hour time with an
		// AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mma");
		return sdf.format(System.currentTimeMillis());
	}

	public static String pathToLogFile() {
		init();
		return LOG_FILE.getAbsolutePath();
	}
}
