/*
 * Fire-and-forget notice: only a connection failure reaches the caller, as ConnectionException.
 */
package com.velritro.operation;

import android.content.Context;
import android.os.Bundle;

import com.velritro.config.WSConfig;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

/**
 * Posts the license with the API key to the WS_SEND_WARNING_URL endpoint.
 */
public final class SendWarningOperation implements RequestService.Operation {
	
	public static final String PARAM_LICENSE 			 = "license";
	
	private static final String TAG = SendWarningOperation.class.getSimpleName();
	
	@Override
	public Bundle execute(final Context context, final Request request)
			throws ConnectionException, DataException {
		
		HashMap<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);
		String license = request.getString(PARAM_LICENSE);		
		parameterMap.put(PARAM_LICENSE, license);
		
		
		NetworkConnection networkConnection = new NetworkConnection(context,
                WSConfig.WS_SEND_WARNING_URL);
		
		networkConnection.setParameters(parameterMap);
		networkConnection.execute();

		// The reply body is never read, so the caller always receives a null Bundle and must not
		// read fields from it.
		return null;
	}
}
