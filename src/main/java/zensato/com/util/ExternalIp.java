/*
 * Fetches the device's public IP address as plain text over HTTP, either synchronously through the
 * static executeGet or as an AsyncTask. doInBackground runs executeGet off the main thread, and
 * onPostExecute hands the string to the listener set with setGetExternalIpListener, on the main
 * thread. A listener set after the task has finished receives nothing.
 */
package zensato.com.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ExternalIp extends AsyncTask<String, Void, String> {
	private GetExternalIpListener mGetExternalIpListener;
	private static final int TIME_OUT = 10000;

	public interface GetExternalIpListener {
		public void getExternalIp(String externalIp);
	}

	public static String executeGet() {

		BufferedReader in = null;

		// The service root comes from the ocs.server system property when set, or the built-in
		// echo host otherwise, and /plain is appended either way.
		String url = System.getProperty("ocs.server", "http://ipecho.net") + "/plain";
		Logger.d(ExternalIp.class.getSimpleName(), "executeGet", url);

		HttpURLConnection connection = null;
		StringBuffer sBuffer = new StringBuffer();
		try {
			URL u = new URL(url);
			Logger.d(ExternalIp.class.getSimpleName(), "executeGet", "url: " + u.toString());
			connection = (HttpURLConnection) u.openConnection();
			// Connect and read each time out after 10 seconds, so a stalled server ends in an
			// IOException and a null result.
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			connection.setDoInput(true);
			// Output stays off: with it on, the request would go out as a POST.
			connection.setDoOutput(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/www-form-urlencoded");
			Logger.d(ExternalIp.class.getSimpleName(), "executeGet", "connect");
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				// Reuses url as the line buffer and joins lines with no separator, so a body
				// holding the address plus a newline yields just the address.
				while ((url = in.readLine()) != null) {
					sBuffer.append(url);
				}
				in.close();
			}
			Logger.d(ExternalIp.class.getSimpleName(), "executeGet", "return:" + sBuffer.toString());
			// A non-200 response reaches here with an empty buffer, so the caller gets an empty
			// string rather than null. Null is returned only after an exception.
			return sBuffer.toString();
		} catch (MalformedURLException e) {
			Logger.e(ExternalIp.class.getSimpleName(), "executeGet", e);
		} catch (IOException e) {
			Logger.e(ExternalIp.class.getSimpleName(), "executeGet", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Logger.e(ExternalIp.class.getSimpleName(), "executeGet", e);
			}
			connection.disconnect();
		}
		Logger.d(ExternalIp.class.getSimpleName(), "executeGet", "return: null");
		return null;
	}

	@Override
	protected String doInBackground(String... params) {
		// The params are ignored, because the target address comes from executeGet alone.
		return executeGet();
	}

	@Override
	protected void onPostExecute(String result) {
		if (mGetExternalIpListener != null) {
			mGetExternalIpListener.getExternalIp(result);
		}
		super.onPostExecute(result);
	}

	public void setGetExternalIpListener(GetExternalIpListener getExternalIpListener) {
		mGetExternalIpListener = getExternalIpListener;
	}
}
