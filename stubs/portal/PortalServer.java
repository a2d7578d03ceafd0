/*
 * Stand-in for the portal server that ApiClient talks to, which can't be had here. It does the
 * portal's work in memory on the JDK's HTTP server: accounts and tokens, the server list from
 * servers.json beside this file, each account's status and VLESS link, and on connect a fresh
 * WireGuard key pair and the account's address. Failures answer JSON {"error": "..."}.
 * Start: java portal.PortalServer PORT [SERVERS_JSON]   (binds 127.0.0.1)
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.XECPrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalServer {

  private static final class Account {
    final int id;
    final String password;
    final String name;
    final UUID uuid = UUID.randomUUID();
    String address;
    boolean connected;

    Account(int id, String password, String name) {
      this.id = id;
      this.password = password;
      this.name = name;
    }
  }

  /** A request the portal turns down: its HTTP status and the error text. */
  private static final class Refusal extends Exception {
    final int status;

    Refusal(int status, String error) {
      super(error);
      this.status = status;
    }
  }

  private final HttpServer http;
  private final JSONArray servers;
  private final Map<String, Account> accountsByEmail = new HashMap<>();
  private final Map<String, Account> accountsByToken = new HashMap<>();
  private final SecureRandom random = new SecureRandom();

  public PortalServer(int port, Path serversFile) throws IOException, JSONException {
    servers = new JSONArray(new String(Files.readAllBytes(serversFile), StandardCharsets.UTF_8));
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/", this::handle);
    http.start();
  }

  public static void main(String[] args) throws Exception {
    PortalServer portal = new PortalServer(Integer.parseInt(args[0]),
        Path.of(args.length > 1 ? args[1] : "stubs/portal/servers.json"));
    System.out.println("Portal stand-in at " + portal.base());
  }

  /** The API's base address, as ApiClient.BASE takes it. */
  public String base() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String reply;
    try {
      reply = route(exchange).toString();
    } catch (Refusal refusal) {
      status = refusal.status;
      reply = error(refusal.getMessage());
    } catch (JSONException e) {
      status = 400;
      reply = error("Bad request: " + e.getMessage());
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String error(String text) {
    try {
      return new JSONObject().put("error", text).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private Object route(HttpExchange exchange) throws IOException, JSONException, Refusal {
    String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    if (call.equals("POST /api/auth/register")) return register(body(exchange));
    if (call.equals("POST /api/auth/login")) return login(body(exchange));

    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    Account account = auth != null && auth.startsWith("Bearer ")
        ? accountsByToken.get(auth.substring("Bearer ".length())) : null;
    if (account == null) throw new Refusal(401, "Sign in first");
    switch (call) {
      case "GET /api/vpn/servers":
        return servers;
      case "GET /api/vpn/status":
        return new JSONObject().put("connected", account.connected);
      case "GET /api/vpn/vless":
        String host = exchange.getLocalAddress().getHostString();
        return new JSONObject().put("url", "vless://" + account.uuid + "@" + host
            + ":443?encryption=none&security=tls&type=tcp#" + account.name);
      case "POST /api/vpn/connect":
        return connect(account, body(exchange).getInt("serverId"));
      default:
        throw new Refusal(404, "No such call: " + call);
    }
  }

  private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
    return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private JSONObject register(JSONObject body) throws JSONException, Refusal {
    String email = body.getString("email");
    if (accountsByEmail.containsKey(email)) throw new Refusal(409, "This email is already registered");
    if (!body.optBoolean("acceptAup")) throw new Refusal(400, "Accept the acceptable use policy to register");
    Account account = new Account(accountsByEmail.size() + 1, body.getString("password"),
        body.optString("name", email));
    accountsByEmail.put(email, account);
    return signIn(account);
  }

  private JSONObject login(JSONObject body) throws JSONException, Refusal {
    Account account = accountsByEmail.get(body.getString("email"));
    if (account == null || !account.password.equals(body.getString("password"))) {
      throw new Refusal(401, "Wrong email or password");
    }
    return signIn(account);
  }

  private JSONObject signIn(Account account) throws JSONException {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    accountsByToken.put(token, account);
    return new JSONObject().put("token", token);
  }

  private JSONObject connect(Account account, int serverId) throws JSONException, Refusal {
    JSONObject server = null;
    for (int i = 0; i < servers.length(); i++) {
      if (servers.getJSONObject(i).getInt("id") == serverId) server = servers.getJSONObject(i);
    }
    if (server == null) throw new Refusal(404, "No server with id " + serverId);
    byte[] privateKey;
    try {
      privateKey = ((XECPrivateKey) KeyPairGenerator.getInstance("X25519", "SunEC")
          .generateKeyPair().getPrivate()).getScalar().orElseThrow();
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    // One address per account from 10.8.0.0/16, kept across connects.
    if (account.address == null) account.address = "10.8." + (account.id + 1) / 256 + "." + (account.id + 1) % 256;
    account.connected = true;
    return new JSONObject()
        .put("clientPrivateKey", Base64.getEncoder().encodeToString(privateKey))
        .put("assignedIp", account.address)
        .put("serverPublicKey", server.getString("publicKey"))
        .put("serverEndpoint", server.getString("endpoint"));
  }
}
