package com.velritro.factory;

import android.os.Bundle;
import android.util.Log;

import com.velritro.config.JSONTag;
import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.exception.DataException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the get auto login link response. It is a json string and it
 * contains the data that needs to be parsed.
 */
public final class GetAutoLoginLinkJsonFactory {

	private static final String TAG = GetAutoLoginLinkJsonFactory.class.getSimpleName();

	private GetAutoLoginLinkJsonFactory() {

	}

	/**
	 * Data stays null when type is not success.
	 */
	public static Bundle parseResult(String result) throws DataException {

		boolean type = false;
		String message = null;
		String data = null;

		try {

			JSONObject root = new JSONObject(result);

			type = root.getString(JSONTag.TYPE).equalsIgnoreCase(JSONTag.TYPE_SUCCESS);
			message = root.getString(JSONTag.MESSAGE);

			if (type) {
				// The link arrives with HTML-escaped ampersands, and unescaping restores the query
				// separators, e.g. a=1&amp;b=2 becomes a=1&b=2. Only &amp; is unescaped.
				data = root.getString(JSONTag.DATA).replaceAll("&amp;", "&");
			}

		} catch (final JSONException e) {
			Log.e(TAG, "JSONException", e);
			throw new DataException(e);
		}

		final Bundle resultBundle = new Bundle();
		resultBundle.putBoolean(BaseRequestFactory.BUNDLE_EXTRA_TYPE, type);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_MESSAGE, message);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_GET_AUTO_LOGIN_LINK, data);

		return resultBundle;
	}

}
