/*
 * Parses a monthly traffic reply into a Bundle with the success flag, the message, the total
 * monthly usage and the remaining bandwidth. Any missing key or malformed JSON is logged and
 * rethrown as DataException, so a partly filled Bundle is never returned.
 */
package com.velritro.factory;

import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.DataException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrafficUsageFactory {

    private static final String TAG = TrafficUsageFactory.class.getSimpleName();

    private TrafficUsageFactory() {
        // This class shoudn't be instantiated
    }

    public static Bundle parseResult(final String wsResponse) throws DataException {
        boolean resultType;
        String message			= "";
        String totalUsage		= "";
        String remainBandwidth  = "";

        try {
            JSONObject parser 	 	= new JSONObject(wsResponse);
            String type  	 	= parser.getString("type");
            // The "data" object must be present even when the type is not success, because
            // getJSONObject throws when it is absent.
            JSONObject data  	 	= parser.getJSONObject("data");
            message  	 		= parser.getString("message");
            resultType 		 	= type.equalsIgnoreCase("success");
            JSONObject monthly 	 	= data.getJSONObject("monthly");
            // Both figures are read with getString, so numeric JSON values are passed on in their
            // text form.
            totalUsage 			 	= monthly.getString("total");
            remainBandwidth 		 	= data.getString("remaining");

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
            throw new DataException(e);
        }

        Log.d("TRAFFIC", "");

        Bundle bundle = new Bundle();
        bundle.putBoolean("type", resultType);
        bundle.putString("message", message);
        bundle.putString("total_usage", totalUsage);
        bundle.putString("remaining_bandwidth", remainBandwidth);

        return bundle;
    }
}
