package zensato.com.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 Writes a support log file to external storage.
 Steps:
 1. set up when begin session.
 2. write to log file when you think data is importance
 3. when something unexpected happened and you want to stop your app, delete or not delete log file depend on what you want to do .
 * */
public class SupportFile {


    /**
     * Created lazily by init() and cached for the life of the process.
     */
    private static File SUPPORT_FILE;


    private static void init() {
        // Util.initAppType must run first, because switching on a null APP_TYPE throws
        // NullPointerException.
        if (SUPPORT_FILE == null) {
            File dir = Environment.getExternalStorageDirectory();

            switch (Util.APP_TYPE) {
                case OCS:
                    dir = new File(Environment.getExternalStorageDirectory(),
                            "OCS DATAGARD");
                    break;
                case VPN4ALL:
                    dir = new File(Environment.getExternalStorageDirectory(),
                            "VPN4ALL");
                    break;
            }

            // mkdir creates only the last directory level, and its result is ignored.
            if (!dir.exists()) {
                dir.mkdir();
            }
            SUPPORT_FILE = new File(dir, "supportfile.txt");
        }
    }

    /*
     * Write to log file
     * */
    public static void writeLog(String str) {
        BufferedWriter bufferedWriter = null;

        try {
            init();

            if (!SUPPORT_FILE.exists())
                SUPPORT_FILE.createNewFile();

            // Opened in append mode and closed on every call, so each entry is written out before
            // the method returns.
            FileWriter fileWriter = new FileWriter(SUPPORT_FILE.getPath(), true);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(str);

            bufferedWriter.close();

        } catch (IOException e) {
            // I/O failures are only logged, and callers never see them.
            Log.d(SupportFile.class.getSimpleName(), e.getMessage());
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /*
    * Write current date and time
    * */
    public static void writeTime() {
        String str = "\n\n DATE and TIME: " + convertLongToDateTime() + "\n\n";
        writeLog(str);
    }

    /*
    * Write begin session, replacing any previous file
    * */
    public static void writeBegin() {
        init();

        // The old file is deleted before the header is written, so each session starts a fresh
        // file.
        if (SUPPORT_FILE.exists())
            SUPPORT_FILE.delete();

        String str = "------------------------ begin ANDROID support file ------------------------\n\n";
        writeLog(str);
    }

    /*
    * Write end session
    * */
    public static void writeEnd() {
        String str = "\n------------------------ end ANDROID support file ------------------------\n\n";
        writeLog(str);
    }

    private static String convertLongToDateTime() {
        // Uses a 12-hour clock with an AM/PM marker, formatted in the default locale and time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mma");
        Date d = new Date(System.currentTimeMillis());
        return sdf.format(d);
    }

    /*
    * Get path to support file
    * */
    public static String pathToSupportFile() {
        init();
        // Returns the path even if nothing has been written to the file yet.
        return SUPPORT_FILE.getAbsolutePath();
    }

}
