/*
 * Checks that BaseRequestManager reports each of four outcomes to its listener on the main thread:
 * a valid JSON reply, an unparseable reply, an HTTP 500, and a port with no listener. A local
 * HttpServer answers by path, and four WSConfig URLs are pointed at it. The requests queued
 * through the manager run when the service intents Robolectric recorded are replayed into
 * BaseService.onStartCommand. The main looper is then idled until every request has reported, and
 * each outcome string records which thread the callback ran on.
 */
package com.peltatro.data.requestmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.peltatro.data.service.BaseService;
import com.sun.net.httpserver.HttpServer;
import com.velritro.config.WSConfig;
import com.velritro.data.requestmanager.BaseRequestFactory;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestManagerTest {

    @Test
    public void requestsComeBackToTheListenerOnTheMainThread() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress() when
        // the root URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The /link reply carries an HTML-escaped "&amp;" in its data, while the assertion
            // below expects "&b=2". /garbled returns "<html>", and every other path gets an empty
            // body.
            byte[] body = (path.equals("/link")
                    ? "{\"type\":\"success\",\"message\":\"ok\",\"data\":\"https://x/?a=1&amp;b=2\"}"
                    : path.equals("/garbled") ? "<html>" : "").getBytes(StandardCharsets.UTF_8);
            // Only /fail gets status 500. For an empty body the length is 0, which makes
            // HttpServer use chunked encoding; the response still ends at close().
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closedPort;
        // The socket is closed as soon as its port is read, so the cert-generate URL points at a
        // port where nothing is expected to listen.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        Application app = RuntimeEnvironment.getApplication();
        BaseRequestManager manager = BaseRequestManager.from(app, WSConfig.APP_TYPE_OCS);
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        WSConfig.WS_AUTO_LOGIN_URL = root + "/link";
        WSConfig.WS_RESEND_AN_URL = root + "/garbled";
        WSConfig.WS_CERT_PART_URL = root + "/fail";
        WSConfig.WS_CERT_GENERATE_URL = "http://127.0.0.1:" + closedPort + "/";

        // Keyed by request type, so each of the four requests fills one slot; the polling loop
        // stops once all four are filled.
        final Map<Integer, String> outcomes = new HashMap<Integer, String>();
        // Under Robolectric the test thread is the main looper's thread, so this comparison tells
        // whether a callback was posted to the main looper or ran on a worker thread.
        final Thread main = Thread.currentThread();
        RequestManager.RequestListener listener = new RequestManager.RequestListener() {
            public void onRequestFinished(Request request, Bundle data) {
                put(request, data.getBoolean("type") + " "
                        + data.getString(BaseRequestFactory.BUNDLE_EXTRA_GET_AUTO_LOGIN_LINK));
            }
            public void onRequestConnectionError(Request request, int statusCode) {
                put(request, "connection " + statusCode);
            }
            public void onRequestDataError(Request request) {
                put(request, "data");
            }
            public void onRequestCustomError(Request request, Bundle data) {
                put(request, "custom");
            }
            private void put(Request request, String outcome) {
                boolean onMain = Thread.currentThread() == main;
                outcomes.put(request.getRequestType(), onMain + " " + outcome);
            }
        };
        Request[] requests = {BaseRequestFactory.getGetAutoLoginLinkRequest(),
                BaseRequestFactory.getResendANRequest(), BaseRequestFactory.getCertPartRequest(),
                BaseRequestFactory.getCertGenerateRequest()};
        // execute() only queues the request. The service start it causes is recorded by
        // Robolectric instead of run, which is why the intents are replayed below.
        for (Request request : requests) {
            request.put("license", "123");
            manager.execute(request, listener);
        }

        BaseService service = Robolectric.buildService(BaseService.class).create().get();
        Intent started;
        // Start ids begin at 1 and grow with each intent, as the system would number them.
        for (int id = 1; (started = shadowOf(app).getNextStartedService()) != null; id++) {
            service.onStartCommand(started, 0, id);
        }
        // Up to 400 rounds of 25 ms, about 10 s. Each sleep gives the worker threads time for
        // their HTTP calls, and idle() then runs the callbacks they posted to the main looper.
        for (int i = 0; i < 400 && outcomes.size() < requests.length; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);

        // The factory's Bundle; a malformed reply; an HTTP error; no server at all.
        assertEquals("true true https://x/?a=1&b=2",
                outcomes.get(BaseRequestFactory.REQUEST_TYPE_GET_AUTO_LOGIN_LINK));
        // "<html>" cannot be parsed, so the manager reports a data error rather than a connection
        // error.
        assertEquals("true data", outcomes.get(BaseRequestFactory.REQUEST_TYPE_RESEND_AN));
        assertEquals("true connection 500", outcomes.get(BaseRequestFactory.REQUEST_TYPE_CERT_PART));
        // With no server there is no HTTP status, and the manager reports -1.
        assertEquals("true connection -1",
                outcomes.get(BaseRequestFactory.REQUEST_TYPE_CERT_GENERATE));
        // Once its callback has run, the manager no longer counts the first request as in
        // progress.
        assertFalse(manager.isRequestInProgress(requests[0]));
    }
}
