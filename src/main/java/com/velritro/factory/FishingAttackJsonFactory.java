/*
 * Turns a fishing-attack reply into a Bundle with the success flag, the server message and an
 * Integer list of attack counts, one per numbered point. The list stays empty unless the reply is
 * a success, and JSON errors are logged and rethrown as DataException.
 */
package com.velritro.factory;

import android.os.Bundle;
import android.util.Log;

import com.velritro.config.JSONTag;
import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.exception.DataException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the fishing attack response. It is a json string and it contains the
 * data that needs to be parsed.
 */
public final class FishingAttackJsonFactory {

	private static final String TAG = FishingAttackJsonFactory.class.getSimpleName();

	private FishingAttackJsonFactory() {

	}

	public static Bundle parseResult(String result) throws DataException {

		ArrayList<Integer> attacksList = new ArrayList<Integer>();
		
		boolean type = false;
		String message = null;
		
		try {

			JSONObject root = new JSONObject(result);

			type = root.getString(JSONTag.TYPE).equalsIgnoreCase(JSONTag.TYPE_SUCCESS);
			message = root.getString(JSONTag.MESSAGE);

			if (type) {
				JSONObject data = root.getJSONObject(JSONTag.DATA);
				
				// Uses the same points_total key and the same 1-based numbering as the data-usage
				// reply.
				int points_total = data.getInt(JSONTag.DATA_USAGE_POINTS_TOTAL);
				
				JSONObject attacks = data.getJSONObject(JSONTag.FISHING_ATTACK_ATTACKS);
				// With points_total 2, the values at keys "1" and "2" are appended in that order.
				// A count of 0 or less leaves the list empty, and a missing or non-integer entry
				// throws.
				for (int i = 1; i <= points_total; ++i) {
					attacksList.add(attacks.getInt(String.valueOf(i)));
				}
			}

		} catch (final JSONException e1) {
			Log.e(TAG, "JSONException", e1);
			throw new DataException(e1);
		}

		final Bundle resultBundle = new Bundle();
		resultBundle.putBoolean(BaseRequestFactory.BUNDLE_EXTRA_TYPE, type);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_MESSAGE, message);
		resultBundle.putIntegerArrayList(BaseRequestFactory.BUNDLE_EXTRA_FISHING_ATTACK_LIST, attacksList);

		return resultBundle;
	}

}
