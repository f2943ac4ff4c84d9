/*
 * Runnable that sends one purchase to a verification server and reports the outcome to its owning
 * BillingHelper. setupStatic must run first, since run reads the shared static url and device id.
 * The supplied VerificationStreamWriter writes the request body, and the reply is read as two UTF
 * strings. run derives an https url, posts the request and reads the reply, retrying after I/O
 * failures. Success calls completeVerification; bad replies and failures call verificationFailed
 * with -1003 or -1011.
 */
package com.lorrario.core.billing;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class VerificationRequest implements Runnable {
    private static final String TAG = "com.beldetix.billing.VerificationRequest";
    
    /**
     * Static and shared by all requests, so a later setupStatic call changes the target of
     * requests that have not yet run.
     */
    private static String VERIFICATION_SERVICE_URL;
    private VerificationStreamWriter writer;
    private Purchase purchase;
    private BillingHelper owner;
    private static String DEVICE_ID;

    /**
     * Creates a request that verifies the given purchase and reports the result to the owner
     */
    public VerificationRequest(VerificationStreamWriter writer, Purchase p, BillingHelper owner) {
        this.writer = writer;
        purchase = p;
        this.owner = owner;
    }
    
    /**
     * Sets the verification server url and the device id sent with each request
     */
    static public void setupStatic(String url, String deviceId) {
        VERIFICATION_SERVICE_URL = url;
        DEVICE_ID = deviceId;
    }

    // Installs a trust manager that accepts every certificate chain as the
    // default for https connections.
    private static void trustAllHosts() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[] {};
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                }
            }
        };

        // Install the all-trusting trust manager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Bogus implementation of HostNameVerfier to accept everything
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    @Override
    public void run() {
        HttpsURLConnection urlConnection = null;
        // Allows ten attempts in total: each failure decrements it and sleeps a minute, then the
        // loop stops once it reaches zero.
        int trycount = 10;
        URL url = null;
        try {
            VerificationRequest.trustAllHosts();
            // The secure server listens on the port following the one in the given url

            URL urlFromServer = new URL(VERIFICATION_SERVICE_URL);
            int port = urlFromServer.getPort();
            Log.i(TAG, "port " + port);
            // getPort gives -1 when the url names no port; -1 is kept, and the https url then uses
            // the protocol default. Example: a url with host h and port 8080 becomes https on
            // h:8081 with the same file part.
            if (port != -1) {
                ++port;
            }
            Log.i(TAG, "connect to port " + port);
            url = new URL("https", urlFromServer.getHost(), port, urlFromServer.getFile());
        } catch (MalformedURLException e) {
            // A malformed url fails at once with -1011 and no retries.
            owner.verificationFailed(-1011, purchase);
            return;
        }
        
        for (;;) {
            try {
                urlConnection = (HttpsURLConnection)url.openConnection();
                urlConnection.setHostnameVerifier(DO_NOT_VERIFY);
                urlConnection.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                // The body is fully written and flushed before getInputStream, which sends the
                // request and waits for the reply.
                writeStream(out);
                out.flush();
                // Get the server response
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                readStream(in);
                // Success leaves the loop without sleeping; readStream has already reported the
                // outcome.
                break;
            } catch (IOException e) {
                Log.e(TAG, "", e);
                // Each failed attempt reports -1011, so the owner can get several failures for one
                // purchase before a later attempt succeeds.
                owner.verificationFailed(-1011, purchase);
            } finally {
                if (urlConnection != null) {
                    // Runs after every attempt, so each retry opens a fresh connection.
                    urlConnection.disconnect();
                }
            }
            // retry after a connection failure
            --trycount;
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt during the wait ends the retries with no further report.
                break;
            }
            if (trycount <= 0) {
                break;
            }
        }
    }

    /**
     * Reads the order id, then the status, in the modified UTF-8 format of writeUTF. Completes
     * only when the status is exactly "ok" and the order id matches the purchase; otherwise it
     * fails with -1003. A short reply throws IOException, which run treats as a failed attempt.
     */
    private void readStream(InputStream in) throws IOException  {
        DataInputStream ds = new DataInputStream(in);
        String orderId = ds.readUTF();
        String response = ds.readUTF();
        Log.i(TAG, "verification response " + orderId + " " + response);
        if (response.equals("ok") && orderId.equals(purchase.getOrderId())) {
            owner.completeVerification(purchase);
        } else {
            owner.verificationFailed(-1003,
                purchase);
        }
    }

    void writeStream(OutputStream out) throws IOException {
        DataOutputStream ds = new DataOutputStream(out);
        // The writer decides the body format; the device id is the one given to setupStatic.
        writer.write(ds, DEVICE_ID);
    }
    
}
