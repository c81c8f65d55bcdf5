/*
 * Holds the endpoint URLs, the API key value and the request parameter names as static state
 * shared by the whole process. The URL fields start out null and are filled only by setRoot, which
 * picks a root URL and key for the app type and then has initUrls append each endpoint name to
 * that root. Code that reads a URL before setRoot runs sees null, and a later setRoot call with a
 * known type overwrites every URL and the key.
 */
package com.velritro.config;

/**
 * All URL for webservices.
 */

public class WSConfig {

	/**
	 * Set only by setRoot, and every endpoint URL is this prefix followed directly by an endpoint
	 * name.
	 */
	public static String ROOT_URL;

	public static final String WS_API_KEY = "api_key";

	public static final String WS_PARAM_EMAIL = "email";

	public static String WS_LOGIN_URL;

	public static final String WS_PARAM_LICENSE = "license";
	// Countries
	public static String WS_GET_COUNTRIES_URL;

	// Get Statistic
	public static String WS_GET_STATISTIC_URL;
	// VPN Usage
	public static String WS_DATA_USAGE_URL;
	// Get Auto Login Link
	public static String WS_AUTO_LOGIN_URL;
	
	// Generate certificate
	public static String WS_CERT_GENERATE_URL;
	// Get certificate part
	public static String WS_CERT_PART_URL;
	// Get certificate SHA1
	public static String WS_CERT_SHA1_URL;
	
	// Traffic usage params
	public static final String WS_TRAFFIC_USAGE_PARAM_COUNTER = "counter";
	// Traffic usage
	public static String WS_TRAFFIC_USAGE_URL;
	
	// Data usage params
	public static final String WS_DATA_USAGE_PARAM_PERIOD = "period";
	
	// Send bandwidth expiration warning
	public static String WS_SEND_WARNING_URL;
	
	// Resend account number
	public static String WS_RESEND_AN_URL;
	
	// Set parental control
	public static final String WS_SET_PARENTAL_PARAM_SET_PARENTAL_CONTROL_FLAG = "setParentalControlFlag";
	public static final String WS_SET_PARENTAL_PARAM_PASSWORD = "user_password";
	public static final String WS_SET_PARENTAL_PARAM_FLAG = "flag";
	public static final String WS_SET_PARENTAL_PARAM_SUBMIT = "submit";
	public static String WS_SET_PARENTAL_CONTROL_URL;
	
	// Buy License
	public static String WS_BUY_LICENSE_URL;
	public static final String WS_BUY_LICENSE_PURCHASE_DATA = "purchase_data";
	public static final String WS_BUY_LICENSE_PURCHASE_SIGNATURE = "purchase_signature";
	public static final String WS_BUY_LICENSE_CYCLE = "cycle";
	public static final String WS_BUY_LICENSE_BW = "bw";
	public static final String WS_BUY_LICENSE_BW_VALUE = "50Gb";
	public static final String WS_BUY_LICENSE_FIRST_NAME = "f_name";
	public static final String WS_BUY_LICENSE_LAST_NAME = "l_name";
	
	// Update Details
	public static String WS_UPDATE_DETAILS_URL;
	
	// Fishing Attack
	public static String WS_FISHING_ATTACK_URL;
	
	/**
	 * Assigned in the same switch branch as ROOT_URL, so the key and server are chosen together.
	 */
	public static String WS_API_KEY_VALUE;
	
	/**
	 * The only values setRoot recognises; any other value matches no case.
	 */
	public static final int APP_TYPE_OCS = 0;
	public static final int APP_TYPE_VPN4ALL = 1;
	
	public static final String WS_UPDATE_DETAILS_FIRST_NAME = "f_name";
	public static final String WS_UPDATE_DETAILS_LAST_NAME = "l_name";
	
	/**
	 * For an unrecognised app_type no case runs, so ROOT_URL and the key keep their earlier values
	 * and initUrls rebuilds the URLs from that earlier root.
	 */
	public static void setRoot(int app_type) {
		switch (app_type) {
			case APP_TYPE_OCS:
				// This root can be replaced at run time through the ocs.server system property,
				// and the fixed path suffix is appended either way.
				ROOT_URL = System.getProperty("ocs.server", "https://api-one.example") + "/api/index.php?/0/";
				WS_API_KEY_VALUE = "API_KEY_PLACEHOLDER_1";
				break;
			case APP_TYPE_VPN4ALL:
				ROOT_URL = "https://api-two.example/0/";
				WS_API_KEY_VALUE = "API_KEY_PLACEHOLDER_2";
				break;
		}
		
		// Must come after the switch, because initUrls copies ROOT_URL at call time. Later changes
		// to ROOT_URL don't reach the URL fields until this runs again.
		initUrls();
	}
	
	/**
	 * Each URL is ROOT_URL with the endpoint name appended directly, with no separator added. Both
	 * roots in setRoot end in a slash, so a root ending in /0/ gives .../0/accountLogin.
	 */
	private static void initUrls() {
		WS_LOGIN_URL = ROOT_URL + "accountLogin";
		WS_GET_COUNTRIES_URL = ROOT_URL + "getVPNServers";
		WS_GET_STATISTIC_URL = ROOT_URL + "getStatistics";
		WS_DATA_USAGE_URL = ROOT_URL + "getVPNUsageStat";
		WS_AUTO_LOGIN_URL = ROOT_URL + "autoLoginToWHMCS";
		WS_CERT_GENERATE_URL = ROOT_URL + "generateCert";
		WS_CERT_PART_URL = ROOT_URL + "getCertPath";
		WS_CERT_SHA1_URL = ROOT_URL + "getCertSHA1";
		WS_TRAFFIC_USAGE_URL = ROOT_URL + "getTrafficUsage";
		WS_SEND_WARNING_URL = ROOT_URL + "sendBandwidthExpirationNotice";
		WS_RESEND_AN_URL = ROOT_URL + "resendAccountNumber";
		WS_SET_PARENTAL_CONTROL_URL = ROOT_URL + "setParentalControlFlag";
		WS_BUY_LICENSE_URL = ROOT_URL + "buyLicense";
		WS_UPDATE_DETAILS_URL = ROOT_URL + "updateUserDetails";
		WS_FISHING_ATTACK_URL = ROOT_URL + "getFishingStat";
	}
}
