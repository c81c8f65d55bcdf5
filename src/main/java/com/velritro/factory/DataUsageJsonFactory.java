/*
 * Turns a data-usage reply into a Bundle with the success flag, the server message and a list of
 * DataUsageDay entries. Each entry stands for one numbered point and holds that point's Wi-Fi and
 * 3G figures. The list is empty when the reply is not a success, and any JSON error is logged and
 * rethrown as DataException.
 */
package com.velritro.factory;

import android.os.Bundle;
import android.util.Log;

import com.velritro.config.JSONTag;
import com.velritro.data.requestmanager.BaseRequestFactory;
import com.velritro.model.DataUsageDay;
import com.foxykeep.datadroid.exception.DataException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the data usage response. It is a json string and it contains the
 * data that needs to be parsed.
 */
public final class DataUsageJsonFactory {

	private static final String TAG = DataUsageJsonFactory.class.getSimpleName();

	private DataUsageJsonFactory() {

	}

	public static Bundle parseResult(String result) throws DataException {

		// Created up front, so a failed reply puts an empty list in the bundle rather than null.
		ArrayList<DataUsageDay> dataUsageDayList = new ArrayList<DataUsageDay>();
		
		boolean type = false;
		String message = null;
		
		try {

			JSONObject root = new JSONObject(result);

			type = root.getString(JSONTag.TYPE).equalsIgnoreCase(JSONTag.TYPE_SUCCESS);
			message = root.getString(JSONTag.MESSAGE);

			if (type) {
				JSONObject data = root.getJSONObject(JSONTag.DATA);
				
				// Each of the wifi and 3g objects must hold an integer entry for every key from
				// "1" up to this count.
				int points_total = data.getInt(JSONTag.DATA_USAGE_POINTS_TOTAL);
				
				JSONObject wifi = data.getJSONObject(JSONTag.DATA_USAGE_WIFI);
				JSONObject g3 = data.getJSONObject(JSONTag.DATA_USAGE_3G);
				
				// Keys start at 1, not 0. With points_total 3, keys "1", "2" and "3" are read from
				// both objects and the list gets three days in that order. A count of 0 or less
				// gives an empty list, and a missing key in either object throws.
				for (int i = 1; i <= points_total; ++i) {
					DataUsageDay dataUsageDay = new DataUsageDay();
					dataUsageDay.setWiFiData(wifi.getInt(String.valueOf(i)));
					dataUsageDay.set3gDataUsed(g3.getInt(String.valueOf(i)));
					
					dataUsageDayList.add(dataUsageDay);
				}
			}

		} catch (final JSONException e1) {
			Log.e(TAG, "JSONException", e1);
			throw new DataException(e1);
		}

		final Bundle resultBundle = new Bundle();
		resultBundle.putBoolean(BaseRequestFactory.BUNDLE_EXTRA_TYPE, type);
		resultBundle.putString(BaseRequestFactory.BUNDLE_EXTRA_MESSAGE, message);
		resultBundle.putParcelableArrayList(BaseRequestFactory.BUNDLE_EXTRA_DATA_USAGE_LIST, dataUsageDayList);

		return resultBundle;
	}

}
