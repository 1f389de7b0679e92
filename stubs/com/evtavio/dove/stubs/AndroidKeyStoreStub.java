// Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a provider of that name whose
// KeyStore and RSA KeyPairGenerator keep each pair in memory under KeyGenParameterSpec's alias.
// The certificate only carries the public key. Tests install it before MainActivity starts.
package com.evtavio.dove.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStub extends Provider {
  private static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device key store");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Store(); }
    });
    putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Generator(); }
    });
  }

  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStub());
  }

  private static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException();
    }

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override public KeyPair generateKeyPair() {
      try {
        // Only the spec's alias and key size are read, and the pair comes from the JDK's software
        // RSA generator. The real AndroidKeyStore also enforces the spec's purposes, digests and
        // paddings and keeps the private key inside the device's key store.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        rsa.initialize(spec.getKeySize());
        KeyPair pair = rsa.generateKeyPair();
        PAIRS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }

  private static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream in, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return PAIRS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = PAIRS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }
    @Override public Certificate engineGetCertificate(String alias) {
      KeyPair pair = PAIRS.get(alias);
      return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
    }
    // What neither licence class calls is not kept.
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
    @Override public Date engineGetCreationDate(String alias) { throw unused(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw unused();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unused(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw unused(); }
    @Override public void engineDeleteEntry(String alias) { throw unused(); }
    @Override public Enumeration<String> engineAliases() { throw unused(); }
    @Override public int engineSize() { throw unused(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
    @Override public String engineGetCertificateAlias(Certificate certificate) { throw unused(); }
    @Override public void engineStore(OutputStream out, char[] password) { throw unused(); }
  }

  private static UnsupportedOperationException unused() {
    return new UnsupportedOperationException("not used by the app");
  }

  /**
   * The real AndroidKeyStore returns an X.509 certificate, while this one's getEncoded gives just
   * the public key's encoding and its verify methods throw.
   */
  private static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }

    @Override public PublicKey getPublicKey() { return key; }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey signer) { throw unused(); }
    @Override public void verify(PublicKey signer, String provider) { throw unused(); }
    @Override public String toString() { return "AndroidKeyStore stand-in certificate"; }
  }
}
