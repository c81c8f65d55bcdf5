/*
 * Maps a network type, and for mobile networks its subtype, to a short label. getTypeOfNetwork
 * handles the type and passes only TYPE_MOBILE subtypes to getMobileGeneration, whose label it
 * appends after "MOBILE ".
 */
package zensato.com.util;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/**
 * Names the device's network for the connection log.
 */
public class Connectivity {

	/**
	 * Takes NetworkInfo's type and subtype, e.g. TYPE_MOBILE with NETWORK_TYPE_UMTS gives
	 * "MOBILE 3G (UMTS)". An unknown type or subtype gives "UNKNOWN" in its place.
	 */
	public String getTypeOfNetwork(int type, int subtype) {
		switch (type) {
		case ConnectivityManager.TYPE_WIFI:
			return "WIFI";
		case ConnectivityManager.TYPE_WIMAX:
			return "WIMAX";
		case ConnectivityManager.TYPE_ETHERNET:
			return "ETHERNET";
		// This is the only place the subtype is read. Wi-Fi, WiMAX and Ethernet ignore it, and a
		// mobile subtype not listed below gives "MOBILE UNKNOWN".
		case ConnectivityManager.TYPE_MOBILE:
			return "MOBILE " + getMobileGeneration(subtype);
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Groups each listed subtype under its generation and keeps the technology in brackets, so two
	 * subtypes of one generation still give different labels, e.g. "2G (GPRS)" and "2G (EDGE)".
	 */
	private String getMobileGeneration(int subtype) {
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "2G (GPRS)";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "2G (EDGE)";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "2G (CDMA)";
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "2G (1xRTT)";
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G (IDEN)";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "3G (UMTS)";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "3G (EVDO rev. 0)";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "3G (EVDO rev. A)";
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return "3G (EVDO rev. B)";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "3G (HSDPA)";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "3G (HSUPA)";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "3G (HSPA)";
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G (HSPA+)";
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "3G (eHRPD)";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G (LTE)";
		default:
			return "UNKNOWN";
		}
	}
}
