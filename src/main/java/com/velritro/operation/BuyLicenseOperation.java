/*
 * Builds a license purchase request and sends it to the buy-license endpoint. The request carries
 * the API key, email, billing cycle, purchase data, signature and optional first and last names.
 * The reply body is handed to BuyLicenseJsonFactory, whose Bundle is the result. A cycle ending in
 * "_50" is split into the plain cycle plus a bandwidth parameter before sending.
 */
package com.velritro.operation;

import android.content.Context;
import android.os.Bundle;

import com.velritro.config.WSConfig;
import com.velritro.factory.BuyLicenseJsonFactory;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

public final class BuyLicenseOperation implements RequestService.Operation {

	public static final String PARAM_EMAIL 			 = "email";
	public static final String PARAM_CYCLE 			 = "cycle";
	public static final String PARAM_FIRST_NAME 	 = "first_name";
	public static final String PARAM_LAST_NAME 		 = "last_name";
	public static final String PARAM_PURCHASE_DATA   = "purchase_data";
	public static final String PARAM_PURCHASE_SIGNATURE = "purchase_signature";

	private static final String TAG = BuyLicenseOperation.class.getSimpleName();

	@Override
	public Bundle execute(final Context context, final Request request)
			throws ConnectionException, DataException {

		HashMap<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);
		String email 		 = request.getString(PARAM_EMAIL);
		String cycle 		 = request.getString(PARAM_CYCLE);
		String fisrtName 	 = request.getString(PARAM_FIRST_NAME);
		String lastName 	 = request.getString(PARAM_LAST_NAME);
        String purchaseData  = request.getString(PARAM_PURCHASE_DATA);
        String purchaseSignature  = request.getString(PARAM_PURCHASE_SIGNATURE);

        //checking for 50gb plan
        if (cycle.endsWith("_50")) {
            int i = cycle.indexOf("_50");
            cycle=cycle.substring(0, i);
            parameterMap.put("bw","50Gb");
        }


		parameterMap.put("email", email);
		parameterMap.put("cycle", cycle);
		// The purchase data and signature go out under the same keys they are read from in the
		// Request.
		parameterMap.put(PARAM_PURCHASE_DATA, purchaseData);
        parameterMap.put(PARAM_PURCHASE_SIGNATURE, purchaseSignature);
		// Each name is added only when it is present, so a missing name leaves its f_name or
		// l_name key out of the map entirely rather than mapping it to null.
		if (fisrtName != null) {
			parameterMap.put("f_name", fisrtName);
		}
		if (lastName != null) {
			parameterMap.put("l_name", lastName);
		}


		NetworkConnection networkConnection = new NetworkConnection(context,
				WSConfig.WS_BUY_LICENSE_URL);
		networkConnection.setParameters(parameterMap);

		NetworkConnection.ConnectionResult result = networkConnection.execute();

		return BuyLicenseJsonFactory.parseResult(result.body);
	}
}
