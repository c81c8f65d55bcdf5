/*
 * Stand-in for DataDroid's NetworkConnection (the library is served by no registry), written from
 * this app's callers: posts the parameters form-encoded (UTF-8) to the URL and returns the reply
 * body; a network failure or an HTTP error status raises ConnectionException.
 */
package com.foxykeep.datadroid.network;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class NetworkConnection {

    private final String mUrl;
    private Map<String, String> mParameters;

    /** The reply to a request. */
    public static final class ConnectionResult {
        public final String body;

        ConnectionResult(String body) {
            this.body = body;
        }
    }

    public NetworkConnection(Context context, String url) {
        mUrl = url;
    }

    public void setParameters(Map<String, String> parameters) {
        mParameters = parameters;
    }

    public ConnectionResult execute() throws ConnectionException {
        StringBuilder form = new StringBuilder();
        if (mParameters != null) {
            for (Map.Entry<String, String> entry : mParameters.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                form.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Every request in this stub is a POST, because no method can be set, and the context
            // passed to the constructor is ignored; DataDroid's NetworkConnection has setMethod
            // and sends GET unless another method is chosen.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new ConnectionException("HTTP status " + status + " from " + mUrl, status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new ConnectionResult(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
