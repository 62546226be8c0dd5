/*
 * Stand-in for the service's API at https://api.service.example, for tests: the one endpoint that
 * TokenRefreshWorker calls, served over HTTPS on 127.0.0.1:443 with the key pair of the store that
 * javax.net.ssl.trustStore names (surefire's argLine; a hosts file maps the API's host here).
 */
package app.norvitix.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiStandIn {
  private ApiStandIn() {}

  static HttpsServer start() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server =
        HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/push/native/subscriptions/refresh", ApiStandIn::refresh);
    server.start();
    return server;
  }

  /** The registration the API gives a session's token: the same pair always gives the same id. */
  static String registrationId(String session, String token) throws NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest((session + "\n" + token).getBytes(StandardCharsets.UTF_8));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
  }

  private static void refresh(HttpExchange exchange) throws IOException {
    String session = null;
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
      if (cookie.startsWith("session=") && cookie.length() > 8) session = cookie.substring(8);
    }
    String token = null;
    try {
      token = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
          StandardCharsets.UTF_8)).optString("token", null);
    } catch (JSONException ignored) {
    }
    int status = !"POST".equals(exchange.getRequestMethod()) ? 405
        : !UrlPolicy.ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin")) ? 403
        : session == null ? 401
        : token == null || token.isEmpty() ? 400 : 200;
    String body = "{}";
    try {
      if (status == 200) {
        body = new JSONObject().put("data", new JSONObject().put("pushEnabled", true)
            .put("nativeRegistrationId", registrationId(session, token))).toString();
      }
    } catch (JSONException | NoSuchAlgorithmException exception) {
      throw new IOException(exception);
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
