/*
 * Sends the API key, license and period to the WS_FISHING_ATTACK_URL endpoint. It returns the
 * Bundle that FishingAttackJsonFactory builds from the reply body. Connection and parsing failures
 * are not caught and go straight to the caller.
 */
package com.velritro.operation;

import android.content.Context;
import android.os.Bundle;

import com.velritro.config.WSConfig;
import com.velritro.factory.FishingAttackJsonFactory;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

public final class FishingAttackOperation implements RequestService.Operation {
	
	public static final String PARAM_LICENSE = "license";
	public static final String PARAM_PERIOD  = "period";
	
	private static final String TAG = FishingAttackOperation.class.getSimpleName();
	
	@Override
	public Bundle execute(final Context context, final Request request)
			throws ConnectionException, DataException {
		
		HashMap<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);
		String license = request.getString(PARAM_LICENSE);		
		String period 	 = request.getString(PARAM_PERIOD);
		parameterMap.put(PARAM_LICENSE, license);
		// The license and the period are forwarded unvalidated, under the same keys used to read
		// them from the Request.
		parameterMap.put(PARAM_PERIOD, period);
		
		
		NetworkConnection networkConnection = new NetworkConnection(context,
                WSConfig.WS_FISHING_ATTACK_URL);
		
		networkConnection.setParameters(parameterMap);

		NetworkConnection.ConnectionResult result = networkConnection.execute();

		return FishingAttackJsonFactory.parseResult(result.body);
	}
}
