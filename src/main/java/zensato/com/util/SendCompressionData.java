package zensato.com.util;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.velritro.config.WSConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;

/**
 * Reports the data compression state to the API. Both calls block, so callers run them off the
 * main thread.
 */
public class SendCompressionData {

	private static final String TAG = SendCompressionData.class.getSimpleName();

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
	 * Posts the API key, license, local address and state ("on" or "off") as the operations post
	 * theirs. Nobody waits for the answer, so a failure is only logged.
	 */
	public static void send(String license, String ip, String state) {
		HashMap<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put(WSConfig.WS_API_KEY, WSConfig.WS_API_KEY_VALUE);
		parameterMap.put(WSConfig.WS_PARAM_LICENSE, license);
		parameterMap.put("ip", ip);
		parameterMap.put("state", state);
		// Built from ROOT_URL when sent, since WSConfig.setRoot may run after this class loads.
		NetworkConnection networkConnection = new NetworkConnection(null, WSConfig.ROOT_URL + ENDPOINT);
		networkConnection.setParameters(parameterMap);
		try {
			networkConnection.execute();
		} catch (ConnectionException e) {
			Logger.e(TAG, "send", e);
		}
	}
}
