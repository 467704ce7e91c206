package io.dcloud.uniplugin.utils;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * HTTPS set-up of the shared OkHttpClient: TLS through the system's trusted certificates, and
 * plain HTTP still allowed, since the service's base URL may be http://.
 */
public class HttpsUtils {

    public static void buildHttps(OkHttpClient.Builder builder) {
        builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{trustManager}, null);
                    builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManager);
                    return;
                }
            }
        } catch (GeneralSecurityException e) {
            // OkHttp's own TLS defaults stay in place
            Log.w("HttpsUtils", "buildHttps : " + e.getLocalizedMessage());
        }
    }
}
