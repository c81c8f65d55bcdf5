package zensato.com.util;

import com.velritro.config.WSConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

/**
 * Reports the data compression state to the API. Both calls block, so callers run them off the
 * main thread.
 */
public class SendCompressionData {

	private static final String TAG = SendCompressionData.class.getSimpleName();

	/** Built from ROOT_URL when sent, since WSConfig.setRoot may run after this class loads. */
	private static final String ENDPOINT = "sendCompressionData";

	/**
	 * The first IPv4 address of an interface that is up and not loopback, or null when there is
	 * none.
	 */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "getLocalIpAddress", e);
		}
		return null;
	}

	/**
	 * Posts the API key, license, local address and state ("on" or "off"). Nobody waits for the
	 * answer, so a failure is only logged.
	 */
	public static void send(String license, String ip, String state) {
		HttpURLConnection connection = null;
		try {
			String body = WSConfig.WS_API_KEY + "=" + encode(WSConfig.WS_API_KEY_VALUE)
					+ "&" + WSConfig.WS_PARAM_LICENSE + "=" + encode(license)
					+ "&ip=" + encode(ip)
					+ "&state=" + encode(state);
			connection = (HttpURLConnection) new URL(WSConfig.ROOT_URL + ENDPOINT).openConnection();
			connection.setConnectTimeout(20 * 1000);
			connection.setReadTimeout(20 * 1000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			Logger.d(TAG, "send", "state " + state + " answered " + connection.getResponseCode());
		} catch (Exception e) {
			Logger.e(TAG, "send", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
