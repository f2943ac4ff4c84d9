package com.lorrario.server;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the game's purchase-verification server. It listens with TLS on 127.0.0.1 (a
 * self-signed key that keytool makes once a run), on the port after the one in url(), as
 * VerificationRequest expects. Each HTTPS request carries what VerificationWriter writes: the
 * purchase JSON, its signature and the device id. It answers the purchase's order id and "ok" when
 * the signature is the store's (SHA1withRSA over the JSON, base64), "invalid signature" otherwise.
 */
public class VerificationServer implements Closeable {
    private static final String TAG = "VerificationServer";
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final PublicKey storeKey;
    private final SSLServerSocket serverSocket;
    private final List<String> deviceIds = new CopyOnWriteArrayList<>();

    public VerificationServer(PublicKey storeKey) throws Exception {
        this.storeKey = storeKey;
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers(), null, null);
        serverSocket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /** The url to give BillingAdapter.init: the client connects to the port after the one in it. */
    public String url() {
        return "http://127.0.0.1:" + (serverSocket.getLocalPort() - 1) + "/verify";
    }

    /** The device ids that requests carried, in order. */
    public List<String> deviceIds() {
        return deviceIds;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /** Made once a run: keytool takes a while. */
    private static KeyManager[] keyManagers;

    private static synchronized KeyManager[] keyManagers() throws Exception {
        if (keyManagers != null) return keyManagers;
        File dir = Files.createTempDirectory("verification").toFile();
        File store = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server",
                "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        keyManagers = kmf.getKeyManagers();
        return keyManagers;
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> answer(socket), TAG + " request").start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) Log.e(TAG, "accept", e);
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            DataInputStream request = new DataInputStream(new ByteArrayInputStream(body));
            String purchaseData = request.readUTF();
            String signature = request.readUTF();
            String deviceId = request.readUTF();
            deviceIds.add(deviceId);
            String orderId = new JSONObject(purchaseData).optString("orderId");
            String verdict = signedByStore(purchaseData, signature) ? "ok" : "invalid signature";
            Log.i(TAG, "order " + orderId + " from device " + deviceId + ": " + verdict);

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(answer);
            ds.writeUTF(orderId);
            ds.writeUTF(verdict);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.size()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            answer.writeTo(out);
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, "request", e);
        }
    }

    private boolean signedByStore(String purchaseData, String signature) {
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(storeKey);
            check.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
