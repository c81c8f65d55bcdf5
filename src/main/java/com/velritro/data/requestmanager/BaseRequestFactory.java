/*
 * Gives each web-service operation an integer request type and builds DataDroid Request objects
 * that carry only that type. It also names the Bundle keys under which the JSON parsers store
 * their results, so the code that runs a request and the code that reads its result bundle meet on
 * these constants. None of the factory methods adds parameters to the Request it returns.
 */
package com.velritro.data.requestmanager;

import com.foxykeep.datadroid.requestmanager.Request;

/**
 * Request factory. Defines the requests that can be used in the app.
 */
public class BaseRequestFactory {

	/**
	 * Each code is unique and they run 0 to 15 with no gaps. A new operation needs a number not
	 * already taken, or two requests could not be told apart by type.
	 */
	public final static int REQUEST_TYPE_LOGIN = 0;
	public final static int REQUEST_TYPE_GET_COUNTRIES = 1;
	public final static int REQUEST_TYPE_GET_COUNTRIES_IN_BACKGROUND = 2;
	public final static int REQUEST_TYPE_GET_STATISTIC = 3;
	public final static int REQUEST_TYPE_DATA_USAGE = 4;
	public final static int REQUEST_TYPE_GET_AUTO_LOGIN_LINK = 5;
	public final static int REQUEST_TYPE_CERT_GENERATE = 6;
	public final static int REQUEST_TYPE_CERT_PART = 7;
	public final static int REQUEST_TYPE_CERT_SHA1 = 8;
	public final static int REQUEST_TYPE_TRAFFIC_USAGE = 9;
	public final static int REQUEST_TYPE_SEND_WARNING = 10;
	public final static int REQUEST_TYPE_RESEND_AN = 11;
	public final static int REQUEST_TYPE_SET_PARENTAL_CONTROL = 12;
	public final static int REQUEST_TYPE_BUY_LICENSE = 13;
	public final static int REQUEST_TYPE_UPDATE_DETAILS = 14;
	public final static int REQUEST_TYPE_GET_FISHING_ATTACK = 15;

	// Common extras
	public final static String BUNDLE_EXTRA_DATA = "data";
	/**
	 * Every parser stores the root MESSAGE string from the reply under this key.
	 */
	public final static String BUNDLE_EXTRA_MESSAGE = "message";
	/**
	 * Holds a boolean, not a string, so it must be read with getBoolean. It is true only when the
	 * reply's type equals success, ignoring case.
	 */
	public final static String BUNDLE_EXTRA_TYPE = "type";
	
	// Traffic usage
	public final static String BUNDLE_EXTRA_TRAFFIC_USAGE_TOTAL = "total_usage";
	public final static String BUNDLE_EXTRA_TRAFFIC_USAGE_REMAINING = "remaining_bandwidth";
	
	// Get statistic
	public final static String BUNDLE_EXTRA_GET_STATISTIC_ACCOUNT_NUMBER = "account_number";
	/**
	 * These share their string values with the matching JSONTag keys, so account_number names both
	 * the reply field and the bundle entry. The parser still maps each key explicitly, so the two
	 * sets could diverge without breaking it.
	 */
	public final static String BUNDLE_EXTRA_GET_STATISTIC_ACCOUNT_STATUS = "account_status";
	public final static String BUNDLE_EXTRA_GET_STATISTIC_ACTIVATION_DATE = "activation_date";
	public final static String BUNDLE_EXTRA_GET_STATISTIC_EXPIRATION_DATE = "expiration_date";
	public final static String BUNDLE_EXTRA_GET_STATISTIC_BANDWIDTH_RESET_DATE = "bandwidth_reset_date";
	public final static String BUNDLE_EXTRA_GET_STATISTIC_FIRSTNAME = "personal_firstname";
	public final static String BUNDLE_EXTRA_GET_STATISTIC_LASTNAME = "personal_lastname";
	public final static String BUNDLE_EXTRA_GET_STATISTIC_PHONENUMBER = "personal_phonenumber";
	public final static String BUNDLE_EXTRA_GET_STATISTIC_IS_TRIAL = "is_trial";
	public final static String BUNDLE_EXTRA_GET_STATISTIC_ANTIPHISHING_ATTACKS = "antiphishing_attacks";
	public final static String BUNDLE_EXTRA_GET_STATISTIC_PARENTAL_CONTROL = "parental_control";

	// Data usage
	public final static String BUNDLE_EXTRA_DATA_USAGE_LIST = "data_usage_list";

	// Auto login link
	public final static String BUNDLE_EXTRA_GET_AUTO_LOGIN_LINK = "data_usage_get_auto_login_link";

	/**
	 * Holds the license string from BuyLicenseJsonFactory, which stays empty when the purchase
	 * reply is not a success.
	 */
	public final static String BUNDLE_EXTRA_BUY_LICENSE = "license";

	/**
	 * Holds an Integer list with one count per point, in order from key 1 upward. The list is
	 * empty when the reply is not a success.
	 */
	public final static String BUNDLE_EXTRA_FISHING_ATTACK_LIST = "fishing_attack_list";

	/**
	 * Like every factory method here, this returns a new Request on each call. Parameters attached
	 * by one caller therefore never reach another request.
	 */
	public static Request getLoginRequest() {
		return new Request(REQUEST_TYPE_LOGIN);
	}

	public static Request getCountriesRequest() {
		return new Request(REQUEST_TYPE_GET_COUNTRIES);
	}
	
	/**
	 * Differs from getCountriesRequest only by its type code, 2 instead of 1, which is the only
	 * way anything downstream can tell the two countries fetches apart.
	 */
	public static Request getCountriesInBackgroundRequest() {
		return new Request(REQUEST_TYPE_GET_COUNTRIES_IN_BACKGROUND);
	}

	public static Request getStatisticRequest() {
		return new Request(REQUEST_TYPE_GET_STATISTIC);
	}

	public static Request getDataUsageRequest() {
		return new Request(REQUEST_TYPE_DATA_USAGE);
	}

	public static Request getGetAutoLoginLinkRequest() {
		return new Request(REQUEST_TYPE_GET_AUTO_LOGIN_LINK);
	}
	
	public static Request getCertGenerateRequest() {
		return new Request(REQUEST_TYPE_CERT_GENERATE);
	}
	
	public static Request getCertPartRequest() {
		return new Request(REQUEST_TYPE_CERT_PART);
	}
	
	public static Request getCertSHA1Request() {
		return new Request(REQUEST_TYPE_CERT_SHA1);
	}
	
	public static Request getTrafficUsageRequest() {
		return new Request(REQUEST_TYPE_TRAFFIC_USAGE);
	}
	
	public static Request getSendWarningRequest() {
		return new Request(REQUEST_TYPE_SEND_WARNING);
	}
	
	public static Request getResendANRequest() {
		return new Request(REQUEST_TYPE_RESEND_AN);
	}

	public static Request getSetParentalControlRequest() {
		return new Request(REQUEST_TYPE_SET_PARENTAL_CONTROL);
	}
	
	public static Request getBuyLicenseRequest() {
		return new Request(REQUEST_TYPE_BUY_LICENSE);
	}
	
	public static Request getUpdateDetailsRequest() {
		return new Request(REQUEST_TYPE_UPDATE_DETAILS);
	}
	public static Request getFishingAttackRequest() {
		return new Request(REQUEST_TYPE_GET_FISHING_ATTACK);
	}
}
