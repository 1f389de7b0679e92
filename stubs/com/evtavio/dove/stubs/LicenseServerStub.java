// Stand-in for the licence server at licenses.memora.example: HTTPS on port 443 of this machine
// (stubs/hosts points the name here), with the TLS key that the build makes in target/stubs-tls.p12.
// POST /activate reads the signed request and refuses it with 403, as a server without this
// product's licences would; any other request gets 404.
package com.evtavio.dove.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenseServerStub {
  private static HttpsServer server;

  private LicenseServerStub() {}

  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = "memora".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stubs.tls"))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      try (InputStream body = exchange.getRequestBody()) { body.readAllBytes(); }
      boolean activate = "POST".equals(exchange.getRequestMethod()) &&
          "/activate".equals(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(activate ? 403 : 404, -1);
      exchange.close();
    });
    server.start();
  }
}
