/*
 * Sends the API key and license to the WS_RESEND_AN_URL endpoint. The reply is parsed by
 * ResendANFactory into a Bundle with a boolean "type" that is true on success and the server's
 * "message". Connection and parse failures reach the caller as exceptions.
 */
package com.velritro.operation;

import android.content.Context;
import android.os.Bundle;

import com.velritro.config.WSConfig;
import com.velritro.factory.ResendANFactory;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

public final class ResendANOperation implements RequestService.Operation {

	public static final String PARAM_LICENSE = "license";

	private static final String TAG = ResendANOperation.class.getSimpleName();

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException {

		HashMap<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);
		String license = request.getString(PARAM_LICENSE);		
		parameterMap.put(PARAM_LICENSE, license);
		
		
		NetworkConnection networkConnection = new NetworkConnection(context,
				WSConfig.WS_RESEND_AN_URL);
		
		networkConnection.setParameters(parameterMap);

		NetworkConnection.ConnectionResult result = networkConnection.execute();

        // If the reply lacks "type" or "message", or is not JSON, ResendANFactory throws
        // DataException instead of returning a Bundle.
        return ResendANFactory.parseResult(result.body);
	}

}
