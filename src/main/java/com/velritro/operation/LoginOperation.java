/*
 * Sends a login request made of the API key, email and license to the login endpoint, and returns
 * the Bundle that LoginJsonFactory builds from the reply body. Connection failures come out as
 * ConnectionException and parsing failures as DataException, neither caught here.
 */
package com.velritro.operation;

import android.content.Context;
import android.os.Bundle;

import com.velritro.config.WSConfig;
import com.velritro.factory.LoginJsonFactory;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

public final class LoginOperation implements RequestService.Operation {

    public static final String PARAM_EMAIL   = "email";
    public static final String PARAM_LICENSE = "license";

    private static final String TAG = LoginOperation.class.getSimpleName();

    @Override
    public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException {

        HashMap<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);
        String email = request.getString(PARAM_EMAIL);
        String license = request.getString(PARAM_LICENSE);
        parameterMap.put(PARAM_EMAIL, email);
        // Both credentials go out under the same keys used to read them from the Request, so
        // renaming a PARAM constant changes the wire name as well.
        parameterMap.put(PARAM_LICENSE, license);

        NetworkConnection networkConnection = new NetworkConnection(context,
                WSConfig.WS_LOGIN_URL);
        networkConnection.setParameters(parameterMap);

        NetworkConnection.ConnectionResult result = networkConnection.execute();

        return LoginJsonFactory.parseResult(result.body);
    }



}
