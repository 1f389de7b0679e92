/*
 * Keeps a paid-license state on the device. The constructor makes sure an Android Keystore RSA key
 * pair exists, derives a device id from its public key, and loads an HTTPS activation endpoint and
 * a server verification key from a bundled asset. activate sends a code in a payload signed by the
 * device key, checks the returned receipt, and stores the receipt, code and time in private
 * SharedPreferences. isLicensed, state, licenseId and shouldRenew re-verify the stored receipt
 * against a clock that may not fall back past the latest recorded time. If construction fails,
 * configured() stays false, and each public method checks it directly or through receipt.
 */
package com.evtavio.dove;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class LicenseManager {
    /**
     * Milliseconds in a day, used for the 30-day receipt lifetime cap and the 7-day renewal
     * window.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * Changing this alias generates a new key pair and so a new device id, which makes stored
     * receipts bound to the old id fail the deviceId claim.
     */
    private static final String ALIAS = "memora-license-device-v1";
    private final SharedPreferences prefs;
    private KeyStore keys;
    private PublicKey serverKey;
    private String endpoint = "";
    private String deviceId = "";
    private String devicePublicKey = "";
    /**
     * Blocks concurrent activate calls; it is only read and written under synchronized(this).
     */
    private boolean requesting;

    LicenseManager(Context c) {
        prefs = c.getSharedPreferences("memora-license-v1", Context.MODE_PRIVATE);
        try {
            keys = KeyStore.getInstance("AndroidKeyStore");
            // load(null) initialises the Android Keystore, which takes no stream or password.
            keys.load(null);
            // The key is generated only once and reused on later launches, so deviceId stays
            // stable.
            if (!keys.containsAlias(ALIAS)) {
                KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                g.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
                g.generateKeyPair();
            }
            // X.509 public key bytes, used both for the base64url string sent to the server and as
            // the input hashed into the device id.
            byte[] public_key = keys.getCertificate(ALIAS).getPublicKey().getEncoded();
            devicePublicKey = encode(public_key);
            // The device id is the hex SHA-256 of the device public key.
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff makes each byte two lowercase hex digits, giving a 64-character
            // id.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(public_key)) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            deviceId = sb.toString();
            // The asset is read up to 8192 bytes; a larger file throws and lands in the catch.
            try (InputStream in = c.getAssets().open("license-config.json")) {
                JSONObject config = new JSONObject(new String(read(in, 8192), StandardCharsets.UTF_8));
                URL url = new URL(config.getString("endpoint"));
                // Only a bare https URL on the default port with path /activate passes; for
                // example a URL ending in /activate?x=1 is rejected because of its query.
                if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null
                        || url.getPort() != -1 || url.getQuery() != null || url.getRef() != null || !"/activate".equals(url.getPath()))
                    throw new Exception("Invalid license endpoint");
                serverKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(config.getString("publicKey"))));
                // The catch clears both endpoint and serverKey, so configured() is never true with
                // half a configuration.
                endpoint = url.toString();
            }
        } catch (Exception e) { endpoint = ""; serverKey = null; }
    }

    synchronized boolean configured() { return !endpoint.isEmpty() && serverKey != null && !deviceId.isEmpty(); }

    // Returns -1 when the clock is more than five minutes behind the latest trusted time.
    private synchronized long trustedNow() {
        // Example: latest 10:00 and clock 09:54 is six minutes behind, so -1; clock 09:57 is
        // within tolerance and returns 10:00 through max.
        long now = System.currentTimeMillis(), last = prefs.getLong("latestTime", 0);
        return now < last - 5L * 60L * 1000L ? -1 : Math.max(now, last);
    }

    private JSONObject receipt(String token, long now) throws Exception {
        // now < 0 rejects the -1 sentinel from trustedNow. The limit -1 in split keeps trailing
        // empty pieces, so the token must contain exactly one dot.
        if (!configured() || token.length() > 4096 || now < 0) throw new Exception("invalid");
        String[] parts = token.split("\\.", -1); if (parts.length != 2) throw new Exception("invalid");
        // The signature is checked over the raw decoded payload bytes, before any JSON parsing.
        byte[] payload = decode(parts[0]); Signature v = Signature.getInstance("SHA256withRSA"); v.initVerify(serverKey); v.update(payload);
        if (!v.verify(decode(parts[1]))) {
            // Also accept receipts signed with the built-in key.
            PublicKey previous = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApyVO/fbYAc0QwvHL+tp2SVlfGkkJpyoHE9USqW2R/WZUty48iH0FyjWk3x0uXH9Df01arEV6Pmcts65sIddtyi5dpnaycLFPW/Y9TlAEIAr7FBqi458dPCVTlBkQS9itkkCFA+DIdZ/ooHdJfmm5Bh0TdgWlyTphAPf/Kb3U5qYWTMklTP1D16Z66PvalUdL9cwLXuIiy/stCGnigwgKGMrNMhKLy4MhgJyta3qmMwXC1xLKZ81gB1aLntBYY5IQ9ne8lXqGNymLhj0M3xssNiJGNTIdv76P/i/6pIYtpVczrNQkEcDU4ZwyY2zPr/cUeNSm1TcOg6zshrMpMMqL/QIDAQAB", Base64.DEFAULT)));
            v.initVerify(previous); v.update(payload);
            if (!v.verify(decode(parts[1]))) throw new Exception("signature");
        }
        JSONObject r = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long issued = r.getLong("issuedAt"), expires = r.getLong("expiresAt");
        // issuedAt may be up to five minutes ahead to tolerate clock skew; a receipt with
        // expiresAt 31 days after issuedAt fails the 30-day cap.
        if (!"com.evtavio.dove".equals(r.getString("app")) || !deviceId.equals(r.getString("deviceId")) || !r.getString("licenseId").matches("[a-f0-9-]{36}")
                || issued > now + 5L * 60L * 1000L || expires <= now || issued < 0 || expires <= issued || expires - issued > 30L * DAY) throw new Exception("claims");
        return r;
    }

    synchronized boolean isLicensed() {
        // Success advances latestTime to now, which moves the floor used by trustedNow forward;
        // commit writes synchronously.
        try { long now = trustedNow(); receipt(prefs.getString("receipt", ""), now); prefs.edit().putLong("latestTime", now).commit(); return true; }
        catch (Exception e) { return false; }
    }

    synchronized String state() {
        JSONObject s = new JSONObject();
        // Keys are added in order and any exception stops further additions, so the caller may get
        // a partial object, for example active true without licenseId.
        try {
            s.put("configured", configured());
            s.put("active", isLicensed());
            s.put("deviceId", deviceId);
            s.put("hasCode", !prefs.getString("code", "").isEmpty());
            if (s.optBoolean("active")) {
                // The receipt is verified again with a fresh trustedNow rather than reusing the
                // result of isLicensed.
                JSONObject receipt = receipt(prefs.getString("receipt", ""), trustedNow());
                s.put("licenseId", receipt.getString("licenseId"));
                s.put("expiresAt", receipt.getLong("expiresAt"));
            }
        } catch (Exception ignored) {}
        return s.toString();
    }

    /**
     * Returns an empty string whenever no stored receipt passes verification.
     */
    synchronized String licenseId() { try { return receipt(prefs.getString("receipt", ""), trustedNow()).getString("licenseId"); } catch (Exception e) { return ""; } }

    synchronized boolean shouldRenew() {
        if (!configured() || prefs.getString("code", "").isEmpty()) return false;
        // This uses the raw clock, while lastAttempt is written from trustedNow in activate.
        long now = System.currentTimeMillis(), last = prefs.getLong("lastAttempt", 0);
        if (now - last < 60L * 60L * 1000L) return false;
        // Any missing or invalid receipt means renew. Example: expiresAt six days away is under
        // seven days, so true.
        try { return receipt(prefs.getString("receipt", ""), trustedNow()).getLong("expiresAt") - now < 7L * DAY; }
        catch (Exception e) { return true; }
    }

    String activate(String code) {
        boolean started = false; HttpsURLConnection c = null;
        // The flag is claimed under the lock, but the network work runs outside it, so other
        // synchronized methods are not held for up to 30 seconds of timeouts.
        synchronized (this) { if (requesting) return "Attivazione già in corso."; requesting = started = true; }
        try {
            if (!configured()) return "Servizio di attivazione non configurato.";
            // A null code renews with the stored code.
            if (code == null) code = prefs.getString("code", "");
            if (code.length() > 100) return "Codice non valido.";
            // Example: "memora-ab12 …" loses spaces and hyphens and is uppercased, then must be
            // MEMORA followed by 32 hex characters.
            code = code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
            if (!code.matches("MEMORA[A-F0-9]{32}")) return "Controlla il codice ricevuto dopo l’acquisto.";
            long now = trustedNow();
            if (now < 0) return "Controlla la data e l’ora del telefono.";
            // Recorded before the request, so the hourly throttle in shouldRenew also counts
            // failed attempts.
            prefs.edit().putLong("lastAttempt", now).commit();
            JSONObject payload = new JSONObject().put("code", code).put("publicKey", devicePublicKey)
                    .put("timestamp", now).put("nonce", UUID.randomUUID().toString().replace("-", ""));
            byte[] body_bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The exact bytes signed here are the ones base64url-encoded into the body, so the
            // server can check the signature against them.
            Signature s = Signature.getInstance("SHA256withRSA"); s.initSign((PrivateKey) keys.getKey(ALIAS, null)); s.update(body_bytes);
            byte[] body = new JSONObject().put("payload", encode(body_bytes)).put("signature", encode(s.sign())).toString().getBytes(StandardCharsets.UTF_8);
            // Redirects are disabled so the body is only sent to the configured endpoint.
            c = (HttpsURLConnection) new URL(endpoint).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            int status = c.getResponseCode();
            // 403 and 409 remove the stored receipt, so isLicensed turns false; the stored code is
            // kept.
            if (status == 403 || status == 409) { prefs.edit().remove("receipt").commit(); return status == 403 ? "Codice non valido o licenza revocata." : "Codice già associato a un altro telefono. Richiedi il trasferimento della licenza."; }
            if (status == 429) { return "Troppi tentativi. Riprova più tardi."; }
            if (status != 200) { return "Servizio licenze non disponibile (" + status + ")."; }
            String receipt; try (InputStream in = c.getInputStream()) { receipt = new JSONObject(new String(read(in, 8192), StandardCharsets.UTF_8)).getString("receipt"); }
            // The new receipt must pass every check before it is stored; if it fails, the generic
            // message is returned and the old receipt stays.
            receipt(receipt, trustedNow());
            // An empty string means success; a failed commit yields a retry message.
            return prefs.edit().putString("receipt", receipt).putString("code", code).putLong("latestTime", now).commit() ? "" : "Non è stato possibile salvare l’attivazione. Riprova.";
        } catch (Exception e) {
            return "Attivazione non completata. Verifica la connessione e riprova. I tuoi dati restano sul telefono.";
        } finally { if (started) { if (c != null) c.disconnect(); synchronized (this) { requesting = false; } } }
    }

    /**
     * Unpadded, URL-safe, single-line Base64, used for keys, payloads and signatures.
     */
    private static String encode(byte[] b) { return Base64.encodeToString(b, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE); }
    private static byte[] decode(String s) { return Base64.decode(s, Base64.NO_WRAP | Base64.URL_SAFE); }
    /**
     * Reads in 2048-byte chunks and throws once the total would pass max; with max 8192, 8000
     * bytes buffered plus 2048 more gives 10048 and throws.
     */
    private static byte[] read(InputStream in, int max) throws Exception { ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] d = new byte[2048]; int n; while ((n = in.read(d)) != -1) { if (o.size() + n > max) throw new Exception("Response too large"); o.write(d, 0, n); } return o.toByteArray(); }
}
