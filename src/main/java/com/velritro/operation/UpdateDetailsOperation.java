/*
 * Sends a license number and a first and last name to the update-details endpoint, then returns
 * the Bundle that UpdateDetailsJsonFactory builds from the reply body. The PARAM_ constants are
 * the keys the caller uses for the Request extras. The license key doubles as the wire parameter
 * name, while the names go out as f_name and l_name.
 */
package com.velritro.operation;

import android.content.Context;
import android.os.Bundle;

import com.velritro.config.WSConfig;
import com.velritro.factory.UpdateDetailsJsonFactory;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;
import java.util.Map;

public final class UpdateDetailsOperation implements RequestService.Operation {

    public final static String PARAM_LICENSE = "license";
    public final static String PARAM_FIRST_NAME = "first_name";
    public final static String PARAM_LAST_NAME = "last_name";

    private final static String TAG = UpdateDetailsOperation.class.getSimpleName();

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        Map<String, String> parameterMap = new HashMap<String, String>();
        // The api key is sent with the request, as in GetCountriesOperation.
        parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);

        String license = request.getString(PARAM_LICENSE);
        String firstName = request.getString(PARAM_FIRST_NAME);
        String lastName = request.getString(PARAM_LAST_NAME);

        // The values go into the map exactly as read from the request, with no checks on them.
        parameterMap.put(PARAM_LICENSE, license);
        parameterMap.put("f_name", firstName);
        parameterMap.put("l_name", lastName);

        NetworkConnection networkConnection = new NetworkConnection(context, WSConfig.WS_UPDATE_DETAILS_URL);
        networkConnection.setParameters(parameterMap);

        // A network failure surfaces as ConnectionException and a parse failure as DataException.
        // Both are declared on execute and pass through to the RequestService, since nothing in
        // this method catches them.
        final NetworkConnection.ConnectionResult result = networkConnection.execute();

        return UpdateDetailsJsonFactory.parseResult(result.body);
    }
}
