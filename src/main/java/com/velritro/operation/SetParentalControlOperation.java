/*
 * Sends the API key, a fixed "submit" action value, the license and the parental-control flag to
 * the parental-control endpoint. It returns the Bundle that SetParentalControlJsonFactory builds
 * from the reply body. Connection and parsing failures are passed to the caller.
 */
package com.velritro.operation;

import android.content.Context;
import android.os.Bundle;

import com.velritro.config.WSConfig;
import com.velritro.factory.SetParentalControlJsonFactory;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

public final class SetParentalControlOperation implements RequestService.Operation {
	
	public static final String PARAM_LICENSE 	 = "license";
	public static final String PARAM_PASSWORD 	 = "password";
	/**
	 * PARAM_PASSWORD is declared alongside these keys, but execute reads only the license and flag
	 * from the Request.
	 */
	public static final String PARAM_FLAG 		 = "flag";
	
	private static final String TAG = SetParentalControlOperation.class.getSimpleName();
	
	@Override
	public Bundle execute(final Context context, final Request request)
			throws ConnectionException, DataException {
			
		HashMap<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);
		// This fixed "submit" value is sent with every call, alongside the caller-supplied flag.
		parameterMap.put("submit", "setParentalControlFlag");
		String license 	 = request.getString(PARAM_LICENSE);		
		String flag 		 = request.getString(PARAM_FLAG);
		parameterMap.put(PARAM_LICENSE, license);
		parameterMap.put(PARAM_FLAG, flag);
		
		NetworkConnection networkConnection = new NetworkConnection(context,
                WSConfig.WS_SET_PARENTAL_CONTROL_URL);
		
		networkConnection.setParameters(parameterMap);

		NetworkConnection.ConnectionResult result = networkConnection.execute();

		return SetParentalControlJsonFactory.parseResult(result.body);
	}
}
