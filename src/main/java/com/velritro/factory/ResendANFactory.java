/*
 * Turns a JSON web-service reply into a Bundle holding a boolean success flag under "type" and the
 * server's "message". Malformed JSON or a missing key is logged and rethrown as DataException.
 */
package com.velritro.factory;

import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.DataException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResendANFactory {

    private static final String TAG = ResendANFactory.class.getSimpleName();

    private ResendANFactory() {
        // This class shoudn't be instantiated
    }

    public static Bundle parseResult(final String wsResponse) throws DataException {
        String message;
        boolean resultType;

        try {

            JSONObject parser 	= new JSONObject(wsResponse);
            String type = parser.getString("type");
            message 	= parser.getString("message");
            // The match ignores case, so "Success" or "SUCCESS" give true, and any other type,
            // such as "error", gives false.
            resultType  = type.equalsIgnoreCase("success");

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
            throw new DataException(e);
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("type", resultType);
        bundle.putString("message", message);

        return bundle;
    }

}
