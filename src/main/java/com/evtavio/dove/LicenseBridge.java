/*
 * Runs licence activation and status checks for JavaScript in a WebView, using a device-bound RSA
 * key kept in the Android keystore. activate() sends a signed request off the UI thread, checks
 * the server's receipt, stores it in shared preferences and reports the outcome to the page
 * through callback(). status() re-reads that stored receipt and verifies it again on every call.
 * Both paths use keys() for one keystore entry and receipt() for the same checks on signature,
 * app, device and dates.
 */
package com.evtavio.dove;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class LicenseBridge {
  /**
   * Activation endpoint that receives the signed request body as a POST.
   */
  private static final String API =
    "https://licenses.memora.example/activate";
  /**
   * Keystore alias of the device key pair; the SHA-256 of its public key is the device identity a
   * receipt must match.
   */
  private static final String ALIAS = "memora_license_device_v1";
  /**
   * Shared-preferences file that holds the verified receipt token under the key "receipt".
   */
  private static final String PREFS = "memora_license";
  private final Context context;
  private final WebView web;

  LicenseBridge(Context context, WebView web) {
    this.context = context;
    this.web = web;
  }

  /**
   * Encodes without padding or line breaks so values can sit inside JSON strings and tokens
   * without escaping.
   */
  private static String b64(byte[] bytes) {
    return Base64.encodeToString(
      bytes,
      Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
    );
  }

  private static byte[] unb64(String value) {
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP);
  }

  private static String sha256Hex(byte[] bytes) throws Exception {
    byte[] hash =
      MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder out = new StringBuilder();
    for (byte b : hash) {
      // Masking with 0xff stops negative bytes from sign-extending, so each of the 32 digest bytes
      // gives exactly two hex digits, 64 characters in total.
      out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    }
    return out.toString();
  }

  private KeyPair keys() throws Exception {
    KeyStore keyStore =
      KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore needs load(null) before any lookup, even though there is no file to
    // read.
    keyStore.load(null);
    // The pair is generated only on first use; later calls rebuild it from the stored certificate
    // and private key, so the device id stays stable while the alias exists.
    if (!keyStore.containsAlias(ALIAS)) {
      KeyPairGenerator generator =
        KeyPairGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_RSA,
          "AndroidKeyStore"
        );
      // The key is restricted to signing with SHA-256 and PKCS#1 padding, which matches the
      // SHA256withRSA signer used in activate().
      generator.initialize(
        new KeyGenParameterSpec.Builder(
          ALIAS,
          KeyProperties.PURPOSE_SIGN
        )
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setSignaturePaddings(
            KeyProperties.SIGNATURE_PADDING_RSA_PKCS1
          )
          .setKeySize(2048)
          .build()
      );
      return generator.generateKeyPair();
    }
    Certificate certificate =
      keyStore.getCertificate(ALIAS);
    PrivateKey key =
      (PrivateKey) keyStore.getKey(ALIAS, null);
    return new KeyPair(certificate.getPublicKey(), key);
  }

  // Token format: base64url(payload) "." base64url(signature)
  private JSONObject receipt(String token) throws Exception {
    // With no configured server key nothing can be verified, so every receipt is rejected.
    if (BuildConfig.LICENSE_RECEIPT_PUBLIC_KEY.isEmpty()) {
      throw new SecurityException(
        "Chiave pubblica del server non configurata."
      );
    }
    // The -1 limit keeps empty trailing parts, so "abc." still yields two parts and "a.b.c" yields
    // three and is rejected.
    String[] parts = token.split("\\.", -1);
    if (parts.length != 2) {
      throw new SecurityException(
        "Ricevuta non valida."
      );
    }
    byte[] payload = unb64(parts[0]);
    byte[] signature = unb64(parts[1]);
    // The configured key is standard Base64 of an X.509 SubjectPublicKeyInfo, unlike the URL-safe
    // parts of the token.
    PublicKey publicKey =
      KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(
          Base64.decode(
            BuildConfig.LICENSE_RECEIPT_PUBLIC_KEY,
            Base64.DEFAULT
          )
        )
      );
    Signature verifier =
      Signature.getInstance("SHA256withRSA");
    verifier.initVerify(publicKey);
    verifier.update(payload);
    // The signature is checked over the raw payload bytes before any JSON is parsed.
    if (!verifier.verify(signature)) {
      throw new SecurityException(
        "Firma licenza non valida."
      );
    }
    JSONObject data =
      new JSONObject(
        new String(payload, StandardCharsets.UTF_8)
      );
    if (!BuildConfig.APPLICATION_ID.equals(
      data.optString("app")
    )) {
      throw new SecurityException(
        "Licenza per altra applicazione."
      );
    }
    // The receipt's deviceId must equal the hex SHA-256 of this device's public key, so a receipt
    // copied to another device fails here.
    String device = sha256Hex(
      keys().getPublic().getEncoded()
    );
    if (!device.equals(data.optString("deviceId"))) {
      throw new SecurityException(
        "Licenza per altro dispositivo."
      );
    }
    long now = System.currentTimeMillis();
    long issued = data.getLong("issuedAt");
    long expiry = data.getLong("expiresAt");
    // Allows 300000 ms (5 min) of clock skew on issuedAt and a lifetime of at most 30 days plus
    // that skew, 2,592,300,000 ms. Example: issuedAt = now - 1000 and expiresAt = issuedAt + 31
    // days is rejected.
    if (issued > now + 300000L || expiry <= now
        || expiry <= issued
        || expiry - issued > 30L * 24L * 60L * 60L * 1000L + 300000L) {
      throw new SecurityException(
        "Licenza scaduta o con date non valide."
      );
    }
    return data;
  }

  @JavascriptInterface
  public String status() {
    // Any failure, whether a missing field, a bad signature or a keystore error, reports an
    // inactive licence rather than throwing into JavaScript.
    try {
      String token = context
        .getSharedPreferences(PREFS, 0)
        .getString("receipt", "");
      if (token.isEmpty()) {
        return "{\"active\":false}";
      }
      JSONObject data = receipt(token);
      return
        new JSONObject()
          .put("active", true)
          .put("expiresAt", data.getLong("expiresAt"))
          .put("licenseId", data.optString("licenseId"))
          .toString();
    } catch (Exception error) {
      return "{\"active\":false}";
    }
  }

  @JavascriptInterface
  public void activate(String code) {
    // Whitespace and hyphens are removed and letters uppercased, so a grouped, lowercase code
    // passes the format check below.
    String normalized =
      code == null
        ? ""
        : code
          .replaceAll("[\\s-]", "")
          .toUpperCase(Locale.ROOT);
    if (!normalized.matches("MEMORA[A-F0-9]{32}")) {
      callback(false, "Formato seriale non valido.");
      return;
    }
    // Keystore work and network I/O run on a new background thread; the result comes back only
    // through callback().
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        if (BuildConfig.LICENSE_RECEIPT_PUBLIC_KEY.isEmpty()) {
          throw new SecurityException(
            "Attivazione non disponibile: chiave pubblica del server mancante."
          );
        }
        KeyPair pair = keys();
        // The timestamp and the random nonce make the signed bytes differ on each attempt;
        // publicKey lets the server bind the code to this device's key.
        JSONObject payload =
          new JSONObject()
            .put("code", code)
            .put(
              "timestamp",
              System.currentTimeMillis()
            )
            .put(
              "nonce",
              UUID.randomUUID()
                .toString()
                .replace("-", "")
            )
            .put(
              "publicKey",
              b64(pair.getPublic().getEncoded())
            );
        byte[] payloadBytes =
          payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer =
          Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(payloadBytes);
        // The signature covers exactly the bytes that are Base64-encoded into "payload", so the
        // JSON must not be re-serialised between signing and sending.
        String body =
          new JSONObject()
            .put("payload", b64(payloadBytes))
            .put("signature", b64(signer.sign()))
            .toString();
        connection =
          (HttpURLConnection)
            new URL(API).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setDoOutput(true);
        connection.setRequestProperty(
          "Content-Type",
          "application/json"
        );
        try (OutputStream stream =
          connection.getOutputStream()) {
          stream.write(
            body.getBytes(StandardCharsets.UTF_8)
          );
        }
        int status = connection.getResponseCode();
        // Any non-200 status is mapped to a message and thrown, so it reaches the catch block and
        // then the page.
        if (status != HttpURLConnection.HTTP_OK) {
          String reason;
          if (status == 403) {
            reason = "Seriale non valido o revocato.";
          } else if (status == 409) {
            reason = "Seriale già utilizzato su un altro telefono.";
          } else if (status == 429) {
            reason = "Troppi tentativi. Riprova più tardi.";
          } else {
            reason = "Servizio licenze non disponibile ("
              + status + ").";
          }
          throw new IllegalStateException(reason);
        }
        String response;
        try (InputStream stream =
          connection.getInputStream()) {
          ByteArrayOutputStream out =
            new ByteArrayOutputStream();
          byte[] buffer = new byte[2048];
          int count;
          while (
            (count = stream.read(buffer)) != -1
          ) {
            // The size is checked before each write, so up to 8192 + 2048 = 10240 bytes can be
            // accepted; one more chunk after that throws.
            if (out.size() > 8192) {
              throw new SecurityException(
                "Risposta troppo grande."
              );
            }
            out.write(buffer, 0, count);
          }
          response =
            new String(
              out.toByteArray(),
              StandardCharsets.UTF_8
            );
        }
        JSONObject ack =
          new JSONObject(response);
        String token = ack.getString("receipt");
        // The receipt is fully verified before it is stored, so a token that fails verification
        // never reaches preferences.
        receipt(token);
        context
          .getSharedPreferences(PREFS, 0)
          .edit()
          .putString("receipt", token)
          .apply();
        callback(true, "Memora PRO attivata.");
      } catch (Exception error) {
        // An exception's own message, which is often one of the Italian texts above, is passed to
        // the page; a generic text is used when it has none.
        callback(
          false,
          error.getMessage() == null
            ? "Attivazione non riuscita."
            : error.getMessage()
        );
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }).start();
  }

  private void callback(boolean ok, String message) {
    // evaluateJavascript must run on the WebView's UI thread, so the call is posted there from the
    // worker thread.
    web.post(() ->
      web.evaluateJavascript(
        "window.memoraLicenseResult && window.memoraLicenseResult("
          + ok + "," + JSONObject.quote(message) + ")",
        null
      )
    );
  }
}
