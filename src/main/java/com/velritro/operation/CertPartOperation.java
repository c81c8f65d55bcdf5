/*
 * Sends the API key and license to the WS_CERT_PART_URL endpoint and passes the raw reply body to
 * CertPartJsonFactory. The Bundle that factory builds becomes the operation's result. Connection
 * and data exceptions are passed to the caller.
 */
package com.velritro.operation;

import android.content.Context;
import android.os.Bundle;

import com.velritro.config.WSConfig;
import com.velritro.factory.CertPartJsonFactory;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

public final class CertPartOperation implements RequestService.Operation {
	
	public static final String PARAM_LICENSE = "license";
	
	private static final String TAG = CertPartOperation.class.getSimpleName();
	
	@Override
	public Bundle execute(final Context context, final Request request)
			throws ConnectionException, DataException {
		
		HashMap<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);
		String license = request.getString(PARAM_LICENSE);		
		// A null license is still stored, because HashMap accepts null values.
		parameterMap.put(PARAM_LICENSE, license);
		
		
		NetworkConnection networkConnection = new NetworkConnection(context,
				WSConfig.WS_CERT_PART_URL);
		
		networkConnection.setParameters(parameterMap);

		NetworkConnection.ConnectionResult result = networkConnection.execute();

		return CertPartJsonFactory.parseResult(result.body);
	}

}
