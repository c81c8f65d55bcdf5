package com.velritro.factory;

import android.os.Bundle;
import android.util.Log;

import com.velritro.config.JSONTag;
import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.exception.DataException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the set parental control response. It is a json string and it contains
 * the data that needs to be parsed.
 */
public final class SetParentalControlJsonFactory {

	private static final String TAG = SetParentalControlJsonFactory.class.getSimpleName();

	private SetParentalControlJsonFactory() {

	}

	/**
	 * Reads only type and message. Malformed JSON or a missing type or message throws
	 * DataException.
	 */
	public static Bundle parseResult(String result) throws DataException {

		boolean type = false;
		String message = null;

		try {

			JSONObject root = new JSONObject(result);

			type = root.getString(JSONTag.TYPE).equalsIgnoreCase(JSONTag.TYPE_SUCCESS);
			message = root.getString(JSONTag.MESSAGE);

		} catch (final JSONException e1) {
			Log.e(TAG, "JSONException", e1);
			throw new DataException(e1);
		}

		final Bundle resultBundle = new Bundle();
		resultBundle.putBoolean(BaseRequestFactory.BUNDLE_EXTRA_TYPE, type);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_MESSAGE, message);

		return resultBundle;
	}

}
