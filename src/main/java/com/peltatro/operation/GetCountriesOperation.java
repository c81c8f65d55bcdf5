package com.peltatro.operation;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.velritro.config.WSConfig;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.peltatro.factory.GetCountriesJsonFactory;
import com.peltatro.model.VPNServer;
import com.peltatro.provider.PoCContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Request operation for types 1 and 2. It fetches the country list and replaces every stored
 * server row with it.
 */
public final class GetCountriesOperation implements RequestService.Operation {

    private final static String TAG = GetCountriesOperation.class.getSimpleName();

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("api_key", WSConfig.WS_API_KEY_VALUE);

        NetworkConnection networkConnection = new NetworkConnection(context, WSConfig.WS_GET_COUNTRIES_URL);
        networkConnection.setParameters(parameterMap);

        final NetworkConnection.ConnectionResult result = networkConnection.execute();

        ArrayList<VPNServer> vpnServersList = GetCountriesJsonFactory.parseResult(result.body);

        int serverCount = vpnServersList.size();
        // Batch replaces the stored servers. The old rows are deleted in the same batch, so a
        // parse failure (thrown above), a non-success reply (an empty list) or a failed batch
        // keeps them.
        if (vpnServersList != null && serverCount > 0) {
            ArrayList<ContentProviderOperation> operationList =
                    new ArrayList<ContentProviderOperation>();
            operationList.add(ContentProviderOperation.newDelete(PoCContent.DbPerson.CONTENT_URI).build());
            for (int i = 0; i < serverCount; i++) {
                operationList.add(ContentProviderOperation.newInsert(PoCContent.DbPerson.CONTENT_URI)
                        .withValues(vpnServersList.get(i).toContentValues())
                        .build());
            }

            // This authority must match the one in PoCContent.CONTENT_URI for the batch to reach
            // that provider.
            try {
                // Inserts the servers in the database
                context.getContentResolver().applyBatch("com.peltatro.provider.PoCProvider", operationList);
            } catch (RemoteException e) {
                // Both provider failures are rethrown as DataException, which this operation
                // declares alongside ConnectionException.
                throw new DataException(e);
            } catch (OperationApplicationException e) {
                throw new DataException(e);
            }
        }
        // No result Bundle is returned; callers read the servers through the content provider.
        return null;
    }
}
