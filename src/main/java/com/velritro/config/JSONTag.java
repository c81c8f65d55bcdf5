/*
 * Names the keys read from web-service JSON replies. Every parser takes TYPE and MESSAGE from the
 * root, and most also take DATA, then read the endpoint-specific keys inside that DATA object.
 */
package com.velritro.config;

/**
 * All custom json tags.
 */
public class JSONTag {

	// Keys
	public final static String TYPE = "type";
	public final static String MESSAGE = "message";
	public final static String DATA = "data";
	/**
	 * Compared with equalsIgnoreCase against the TYPE value, so "success" and "SUCCESS" both mark
	 * success, and any other value yields false.
	 */
	public final static String TYPE_SUCCESS = "success";

	// get_statistic
	public final static String GET_STATISTIC_ACCOUNT_NUMBER = "account_number";
	public final static String GET_STATISTIC_ACCOUNT_STATUS = "account_status";
	public final static String GET_STATISTIC_ACTIVATION_DATE = "activation_date";
	public final static String GET_STATISTIC_EXPIRATION_DATE = "expiration_date";
	public final static String GET_STATISTIC_BANDWIDTH_RESET_DATE = "bandwidth_reset_date";
	public final static String GET_STATISTIC_FIRSTNAME = "personal_firstname";
	public final static String GET_STATISTIC_LASTNAME = "personal_lastname";
	public final static String GET_STATISTIC_PHONENUMBER = "personal_phonenumber";
	public final static String GET_STATISTIC_IS_TRIAL = "is_trial";
	public final static String GET_STATISTIC_ANTIPHISHING_ATTACKS = "antiphishing_attacks";
	public final static String GET_STATISTIC_PARENTAL_CONTROL = "parental_control";
	
	// Data usage
	public final static String DATA_USAGE_POINTS_TOTAL = "points_total";
	public final static String DATA_USAGE_3G = "3g";
	public final static String DATA_USAGE_WIFI = "wifi";

	// Traffic usage
	public final static String TRAFFIC_USAGE_TOTAL = "total";
	public final static String TRAFFIC_USAGE_MONTHLY = "monthly";
	public final static String TRAFFIC_USAGE_REMAINING = "remaining";
	
	/**
	 * Holds per-point attack counts keyed "1", "2" and onward up to points_total.
	 */
	public final static String FISHING_ATTACK_ATTACKS = "attacks";
	
}
