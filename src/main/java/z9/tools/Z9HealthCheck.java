/*
 * healthCheck sends one GET to a URL, waits within the timeouts for the status and throws unless
 * it is 200; it then drains the body and always disconnects. For https to localhost, the
 * connection uses the TLS context from trustAllContext, which accepts any server certificate, and
 * a host name check that accepts any name.
 */
package z9.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Requests a health-check URL and fails unless it answers 200. */
public final class Z9HealthCheck {

    /**
     * Applied separately to connecting and to reading, so one check can take longer than 10 s in
     * total.
     */
    private static final int TIMEOUT_MILLIS = 10_000;

    private Z9HealthCheck() {
    }

    /**
     * Requests url with GET. Throws unless the answer is 200. For https on localhost, any
     * certificate is accepted: the daemon's own web server presents its self-signed one there.
     */
    public static void healthCheck(String url) throws IOException, GeneralSecurityException {
        URL u = new URL(url);
        // The cast holds for http and https URLs; other schemes fail here with ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        try {
            if (connection instanceof HttpsURLConnection && "localhost".equals(u.getHost())) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(trustAllContext().getSocketFactory());
                // These settings apply to this connection only, not to the JVM-wide defaults.
                https.setHostnameVerifier((hostname, session) -> true);
            }
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");
            // This call connects and sends the request, so the timeouts and TLS settings must be
            // set before it.
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("Health check failed: " + url + " answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                // The body is read fully, so a failure while reading it also fails the check.
                in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static SSLContext trustAllContext() throws GeneralSecurityException {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
        return context;
    }
}
