/*
 * Turns the get-countries JSON reply into a flat list of VPNServer objects, with one entry per
 * server across all countries. The reply must carry a top-level "type" and, on success, a "data"
 * array whose country objects each hold "country", "default" and a "servers" array of objects with
 * "ip" and "ip_no_encryption".
 */
package com.peltatro.factory;

import android.util.Log;

import com.foxykeep.datadroid.exception.DataException;
import com.peltatro.model.VPNServer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetCountriesJsonFactory {

    private final static String TAG = GetCountriesJsonFactory.class.getSimpleName();

    private GetCountriesJsonFactory() {
    }

    public static ArrayList<VPNServer> parseResult(String wsResponse) throws DataException {
        ArrayList<VPNServer> vpnServersList = new ArrayList<VPNServer>();
        try {
            JSONObject parser = new JSONObject(wsResponse);
            // A type other than "success" returns an empty list rather than an error, and
            // GetCountriesOperation then leaves the stored servers untouched.
            boolean resultType = parser.getString("type").equalsIgnoreCase("success");
            if (resultType) {
                JSONArray data = parser.getJSONArray("data");
                int length = data.length();
                for (int i = 0; i < length; i++) {
                    JSONObject server_data = data.getJSONObject(i);
                    JSONArray servers = server_data.getJSONArray("servers");
                    int serversLength = servers.length();
                    for (int j = 0; j < serversLength; j++) {
                        JSONObject server = servers.getJSONObject(j);
                        VPNServer vpnServer = new VPNServer();
                        // A country with several servers gets index suffixes, so "X" with two
                        // servers becomes "X 0" and "X 1", while a single server keeps the plain
                        // name "X".
                        if (servers.length() > 1) {
                            vpnServer.setCountry(server_data.getString("country") + " " + j);
                        } else {
                            vpnServer.setCountry(server_data.getString("country"));
                        }
                        vpnServer.setIpWithCert(server.getString("ip"));
                        vpnServer.setIp(server.getString("ip_no_encryption"));
                        // The flag comes from the country object, so all servers of one country
                        // share it, and only "1" after trimming counts as true.
                        vpnServer.setDefault(server_data.getString("default").trim().equalsIgnoreCase("1"));
                        vpnServersList.add(vpnServer);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
            throw new DataException(e);
        }

        return vpnServersList;
    }
}
