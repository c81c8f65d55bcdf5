/*
 * Runs the countries request and a login request through BaseRequestManager against the server
 * from TestSupport.startServer. It then reads the rows the countries download stored in the
 * DbPerson table. Both requests are queued first, their service intents are replayed into
 * BaseService, and the main looper is idled until both listeners have reported. The server is
 * stopped in a finally block, so a failed wait does not leave it running for later tests.
 */
package com.peltatro.operation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.peltatro.data.requestmanager.BaseRequestManager;
import com.peltatro.data.service.BaseService;
import com.peltatro.provider.PoCContent;
import com.velritro.config.WSConfig;
import com.velritro.data.requestmanager.BaseRequestFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;
import zensato.com.TestSupport;

/** Countries download into the provider and sign-in, against the stand-in server named by ocs.server. */
@RunWith(RobolectricTestRunner.class)
public class CountriesAndSignInTest {

    @Test
    public void countriesFillTheProviderAndSignInIsRefused() throws Exception {
        StandInServer server = TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        final Map<Integer, String> outcomes = new HashMap<Integer, String>();
        try {
            BaseRequestManager manager = BaseRequestManager.from(app, WSConfig.APP_TYPE_OCS);
            RequestManager.RequestListener listener = new RequestManager.RequestListener() {
                // A Bundle without "type" is recorded as "done", which is what the countries
                // request is expected to give. The login reply carries "type", and "type false"
                // means the server refused the sign-in rather than failed.
                public void onRequestFinished(Request request, Bundle data) {
                    outcomes.put(request.getRequestType(),
                            data.containsKey("type") ? "type " + data.getBoolean("type") : "done");
                }
                public void onRequestConnectionError(Request request, int statusCode) {
                    outcomes.put(request.getRequestType(), "connection " + statusCode);
                }
                public void onRequestDataError(Request request) {
                    outcomes.put(request.getRequestType(), "data");
                }
                public void onRequestCustomError(Request request, Bundle data) {
                    outcomes.put(request.getRequestType(), "custom");
                }
            };
            // Both requests are queued before the service exists. Their intents wait in
            // Robolectric's started-service list and are replayed in order below.
            manager.execute(BaseRequestFactory.getCountriesRequest(), listener);
            Request login = BaseRequestFactory.getLoginRequest();
            login.put("email", "first.user@mail.example");
            login.put("license", "1000001");
            manager.execute(login, listener);

            BaseService service = Robolectric.buildService(BaseService.class).create().get();
            Intent started;
            for (int id = 1; (started = shadowOf(app).getNextStartedService()) != null; id++) {
                service.onStartCommand(started, 0, id);
            }
            // Two slots, one per request, end the wait early; otherwise it gives up after about 10
            // s and the assertions report what is missing.
            for (int i = 0; i < 400 && outcomes.size() < 2; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }

        assertEquals("done", outcomes.get(BaseRequestFactory.REQUEST_TYPE_GET_COUNTRIES));
        assertEquals("type false", outcomes.get(BaseRequestFactory.REQUEST_TYPE_LOGIN));
        List<String> rows = new ArrayList<String>();
        // No selection and no sort order are given, so the expected list below also fixes the
        // order in which the provider returns rows.
        Cursor cursor = app.getContentResolver().query(PoCContent.DbPerson.CONTENT_URI,
                PoCContent.DbPerson.PROJECTION, null, null, null);
        while (cursor.moveToNext()) {
            // Column 1 is the country name, column 2 the default flag as 0 or 1, and columns 3 and
            // 4 the two addresses of the server.
            rows.add(cursor.getString(1) + " " + cursor.getInt(2) + " " + cursor.getString(3) + " " + cursor.getString(4));
        }
        cursor.close();
        // The three United States servers become "United States 0", "1" and "2", while countries
        // with one server keep their bare names. Netherlands is the only row flagged as default.
        assertEquals(Arrays.asList("Germany 0 192.0.2.11 192.0.2.111", "Netherlands 1 192.0.2.21 192.0.2.121",
                "United States 0 0 198.51.100.31 198.51.100.131", "United States 1 0 198.51.100.32 198.51.100.132",
                "United States 2 0 198.51.100.33 198.51.100.133", "Japan 0 198.51.100.41 198.51.100.141"), rows);
    }
}
