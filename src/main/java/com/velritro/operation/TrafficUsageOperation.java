/*
 * Requests a license's traffic usage from the WS_TRAFFIC_USAGE_URL endpoint. The reply body goes
 * to TrafficUsageFactory, which returns the success flag, message, monthly total and remaining
 * bandwidth. Connection and parse failures go to the caller.
 */
package com.velritro.operation;

import android.content.Context;
import android.os.Bundle;

import com.velritro.config.WSConfig;
import com.velritro.factory.TrafficUsageFactory;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

public final class TrafficUsageOperation implements RequestService.Operation {

	public static final String PARAM_LICENSE 	 = "license";

	private static final String TAG = TrafficUsageOperation.class.getSimpleName();

	@Override
	public Bundle execute(final Context context, final Request request)
			throws ConnectionException, DataException {

		HashMap<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);
		String license = request.getString(PARAM_LICENSE);
		parameterMap.put(PARAM_LICENSE, license);
		// The counter is always "monthly", which matches TrafficUsageFactory reading its total
		// from the reply's data.monthly object.
		parameterMap.put("counter", "monthly");

		NetworkConnection networkConnection = new NetworkConnection(context,
                WSConfig.WS_TRAFFIC_USAGE_URL);

		networkConnection.setParameters(parameterMap);

		NetworkConnection.ConnectionResult result = networkConnection.execute();

		return TrafficUsageFactory.parseResult(result.body);
	}
}
