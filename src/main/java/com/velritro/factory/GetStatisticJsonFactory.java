/*
 * Turns a get-statistic reply into a Bundle with the success flag, the server message and the
 * account fields from DATA: number, status, the three dates, name, phone, the trial and
 * antiphishing values, and the parental-control flag. Each field is copied from its DATA key to
 * the bundle key with the same text. A missing key anywhere is logged and rethrown as
 * DataException, so no bundle is returned with only some fields filled.
 */
package com.velritro.factory;

import android.os.Bundle;
import android.util.Log;

import com.velritro.config.JSONTag;
import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.exception.DataException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the get statistic response. It is a json string and it
 * contains the account data that needs to be parsed.
 */
public final class GetStatisticJsonFactory {

	private static final String TAG = GetStatisticJsonFactory.class.getSimpleName();

	private GetStatisticJsonFactory() {

	}

	public static Bundle parseResult(String result) throws DataException {

		boolean type = false;
		String message = null;
		String account_number = null;
		String account_status = null;
		String activation_date = null;
		String expiration_date = null;
		String bandwidth_reset_date = null;
		String firstname = null;
		String lastname = null;
		String phonenumber = null;
		// Both this and antiphishing_attacks are kept as strings. getString turns a number or
		// boolean in the reply into its text, so true becomes "true".
		String is_trial = null;
		String antiphishing_attacks = null;
		// This default is never returned, because any path that returns the bundle has already
		// read the flag from DATA.
		boolean parental_control = false;
		
		try {

			JSONObject root = new JSONObject(result);

			type = root.getString(JSONTag.TYPE).equalsIgnoreCase(JSONTag.TYPE_SUCCESS);
			message = root.getString(JSONTag.MESSAGE);

			// DATA is required even when TYPE is not success. A failure reply without a DATA
			// object therefore throws instead of returning the message.
			JSONObject data = root.getJSONObject(JSONTag.DATA);
			
			account_number = data.getString(JSONTag.GET_STATISTIC_ACCOUNT_NUMBER);
			account_status = data.getString(JSONTag.GET_STATISTIC_ACCOUNT_STATUS);
			activation_date = data.getString(JSONTag.GET_STATISTIC_ACTIVATION_DATE);
			expiration_date = data.getString(JSONTag.GET_STATISTIC_EXPIRATION_DATE);
			bandwidth_reset_date = data.getString(JSONTag.GET_STATISTIC_BANDWIDTH_RESET_DATE);
			firstname = data.getString(JSONTag.GET_STATISTIC_FIRSTNAME);
			lastname = data.getString(JSONTag.GET_STATISTIC_LASTNAME);
			phonenumber = data.getString(JSONTag.GET_STATISTIC_PHONENUMBER);
			is_trial = data.getString(JSONTag.GET_STATISTIC_IS_TRIAL);
			antiphishing_attacks = data.getString(JSONTag.GET_STATISTIC_ANTIPHISHING_ATTACKS);
			// This is the only field read as a boolean. It accepts a JSON true or false, or the
			// strings "true" and "false", and anything else throws.
			parental_control = data.getBoolean(JSONTag.GET_STATISTIC_PARENTAL_CONTROL);

		} catch (final JSONException e1) {
			Log.e(TAG, "JSONException", e1);
			throw new DataException(e1);
		}

		final Bundle resultBundle = new Bundle();
		resultBundle.putBoolean(BaseRequestFactory.BUNDLE_EXTRA_TYPE, type);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_MESSAGE, message);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_ACCOUNT_NUMBER, account_number);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_ACCOUNT_STATUS, account_status);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_ACTIVATION_DATE, activation_date);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_EXPIRATION_DATE, expiration_date);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_BANDWIDTH_RESET_DATE, bandwidth_reset_date);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_FIRSTNAME, firstname);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_LASTNAME, lastname);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_PHONENUMBER, phonenumber);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_IS_TRIAL, is_trial);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_ANTIPHISHING_ATTACKS, antiphishing_attacks);
		// Stored as a boolean, unlike is_trial, so readers must use getBoolean for this key and
		// getString for the others.
		resultBundle.putBoolean(BaseRequestFactory.BUNDLE_EXTRA_GET_STATISTIC_PARENTAL_CONTROL, parental_control);
		return resultBundle;
	}

}
