/*
 * Parses a buy-license reply into a Bundle with the success flag, the server message and the
 * license string. JSON errors are logged and rethrown as DataException.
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
 * Parser for the buy license response. It is a json string and it contains the
 * license data that needs to be parsed.
 */
public final class BuyLicenseJsonFactory {

	private static final String TAG = BuyLicenseJsonFactory.class.getSimpleName();

	private BuyLicenseJsonFactory() {

	}

	public static Bundle parseResult(String result) throws DataException {

		boolean type = false;
		String message = null;
		// Starts empty rather than null, so a failed purchase still gives a non-null license
		// entry.
		String license = "";
		
		try {

			JSONObject root = new JSONObject(result);

			type = root.getString(JSONTag.TYPE).equalsIgnoreCase(JSONTag.TYPE_SUCCESS);
			message = root.getString(JSONTag.MESSAGE);

			if (type) {
				JSONObject data = root.getJSONObject(JSONTag.DATA);
				// On success DATA must be an object holding the license under key "0". A DATA
				// string or a missing "0" key throws, and that becomes DataException.
				license = data.getString("0");
			}

		} catch (final JSONException e1) {
			Log.e(TAG, "JSONException", e1);
			throw new DataException(e1);
		}

		final Bundle resultBundle = new Bundle();
		resultBundle.putBoolean(BaseRequestFactory.BUNDLE_EXTRA_TYPE, type);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_MESSAGE, message);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_BUY_LICENSE, license);

		return resultBundle;
	}

}
