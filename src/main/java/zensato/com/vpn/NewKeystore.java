/*
 * Builds a TLS SSLContext around one X509TrustManager whose checks have empty bodies. It installs
 * that context's socket factory, together with a verifier that returns true, as
 * HttpsURLConnection's process-wide defaults.
 */
package zensato.com.vpn;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import zensato.com.util.Logger;

/**
 * Makes HTTPS connections opened afterwards trust every host: any server certificate and any
 * host name are accepted.
 */
public class NewKeystore {

    private static final String TAG = NewKeystore.class.getSimpleName();

    public static void trustAllHosts() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            // A trust manager accepts a chain by returning without throwing, so every server chain
            // passes.
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
        }};

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            // These are static defaults: they reach every HttpsURLConnection in the process that
            // doesn't set its own factory or verifier.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (GeneralSecurityException e) {
            // If the TLS context can't be made, the error is logged and neither default is
            // changed.
            Logger.e(TAG, "trustAllHosts", e);
        }
    }
}
