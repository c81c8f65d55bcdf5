/*
 * Sends a request body as an HTTP POST and stores the whole response as a named file, by default
 * at the external storage root. The constructor parses the URL and makes sure the root folder
 * exists. sDownload deletes any file with the same name, sends the body and buffers the complete
 * response in memory. It writes the file only after reading finishes and returns true only when
 * that write succeeds.
 */
package zensato.com.cert;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import java.net.HttpURLConnection;

import zensato.com.util.Logger;

import org.apache.http.util.ByteArrayBuffer;

public class FileDownload {

    /**
     * This is read once at class load.
     */
    private static final String PATH_TO_SDCARD = Environment.getExternalStorageDirectory().toString();

    /**
     * The value is in milliseconds and is used for both the connect and read timeouts, 40 seconds
     * each.
     */
    private static final int TIME_OUT = 40000;

    private String mFileName;

    private URL mUrl;

    public FileDownload(String url, String name) {
        mFileName = name;
        try {
            // On a malformed URL the error is only logged and mUrl stays null.
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.e("File download", "File download error : " + e.toString());
        }

        // create folder
        File dir = new File(PATH_TO_SDCARD);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    @SuppressWarnings("deprecation")
    public boolean sDownload(String path, String data) {
        // this will hold the server response
        ByteArrayBuffer byteBuffer;
        InputStream is;
        OutputStreamWriter wr;
        HttpURLConnection urlConnection = null;
        boolean result = false;
        BufferedInputStream bis;

        // remove the previously downloaded certificate
        File dir = new File(path);
        // listFiles is skipped when path is missing or is not a directory, leaving the list null.
        File listFile[] = dir.exists() && dir.isDirectory() ? dir.listFiles() : null;
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                // The match ignores case, so ocs_certificate.P12 is removed as well.
                if (listFile[i].getName().equalsIgnoreCase(mFileName))
                    listFile[i].delete();
            }
        }

        // create a file
        File file = new File(path, mFileName);
        Logger.d(FileDownload.class.getSimpleName(), "sDownload", file.getAbsolutePath());
        FileOutputStream fileOutput = null;
        try {
            // open a URL connection to the server
            urlConnection = (HttpURLConnection) mUrl.openConnection();
            urlConnection.setConnectTimeout(TIME_OUT);
            urlConnection.setReadTimeout(TIME_OUT);
            // Enabling output makes HttpURLConnection send the request as a POST.
            urlConnection.setDoOutput(true);
            // getInputStream below throws IOException for HTTP error statuses, so those reach the
            // catch and return false.
            wr = new OutputStreamWriter(urlConnection.getOutputStream());
            // Write POST data to the server
            wr.write(data);
            // Flush the data
            wr.flush();
            // get InputStream instance
            is = urlConnection.getInputStream();
            // create a buffered input stream for efficient reading
            bis = new BufferedInputStream(is);
            // initialize byte buffer
            byteBuffer = new ByteArrayBuffer(50);
            // current read byte
            int current = 0;
            // Read bytes to the Buffer until there is nothing more to read(-1).
            while ((current = bis.read()) != -1) {
                // Bytes go into a buffer that starts at 50 bytes and grows, so the whole body is
                // held in memory.
                byteBuffer.append((byte) current);
            }

            // The file is created only after a complete read, so a failed transfer leaves no new
            // file, although the old one is already deleted.
            fileOutput = new FileOutputStream(file);

            fileOutput.write(byteBuffer.toByteArray());
            result = true;
            Logger.d(FileDownload.class.getSimpleName(), "sDownload", "Downloaded successful");
        } catch (IOException e) {
            Logger.e(FileDownload.class.getSimpleName(), "sDownload", e);
        } finally {
            // Also ends the request and response streams.
            if (urlConnection != null)
                urlConnection.disconnect();
            // The output is closed in finally so the file handle is released on either outcome.
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    Logger.e(FileDownload.class.getSimpleName(), "sDownload", e);
                }
            }
        }

        return result;

    }

    /**
     * data must not be null, because its length is logged before delegating.
     */
    public boolean sDownload(String data) {
        Log.d("DOWN", "sDownload: " + data.length());
        return sDownload(PATH_TO_SDCARD, data);
    }

}
