/*
 * Serves a local HTTP imitation of the Facebook sign-in, the token exchange, /me, user pictures
 * and photo upload. Its answers come from a users JSON file and from in-memory maps of codes,
 * tokens and photos, all handled in one synchronized method.
 */
package facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Stand-in for the Facebook Graph API and its sign-in, which cannot be reached here. It serves, on
 * localhost, only the routes that FacebookUtils calls, plus the sign-in step that hands out codes:
 * GET /dialog/oauth, GET /oauth/access_token, GET /me, GET /{id}/picture and POST /me/photos.
 * Every answer is computed from the users file and from what was issued or uploaded.
 * <p/>
 * Start: GraphStandIn PORT APP_ID APP_SECRET USERS_FILE
 */
public class GraphStandIn {

  private final HttpServer server;
  private final String appId;
  private final String appSecret;
  private final File usersFile;
  private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
  private final Map<String, String> codes = new HashMap<String, String>();
  private final Map<String, String> codeRedirects = new HashMap<String, String>();
  private final Map<String, String> tokens = new HashMap<String, String>();
  private final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();

  /**
   * An uploaded photo
   */
  public static class Photo {
    public String userId;
    public String message;
    public String filename;
    public byte[] bytes;
  }

  public GraphStandIn(int port, String appId, String appSecret, File usersFile) throws IOException {
    this.appId = appId;
    this.appSecret = appSecret;
    this.usersFile = usersFile;
    JSONArray list = JSONArray.fromObject(new String(Files.readAllBytes(usersFile.toPath()), StandardCharsets.UTF_8));
    for (int i = 0; i < list.size(); i++) {
      users.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
    }
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    GraphStandIn standIn = new GraphStandIn(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
    System.out.println("Graph stand-in on http://localhost:" + standIn.getPort());
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public synchronized Map<String, Photo> getPhotos() {
    return new LinkedHashMap<String, Photo>(photos);
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
      String path = exchange.getRequestURI().getPath();
      String userId = tokens.get(query.get("access_token"));
      if (path.equals("/dialog/oauth")) {
        signIn(exchange, query);
      } else if (path.equals("/oauth/access_token")) {
        // A code is good once, and only with the redirect_uri that its sign-in was given
        String codeUser = codes.remove(query.get("code"));
        String codeRedirect = codeRedirects.remove(query.get("code"));
        if (!appId.equals(query.get("client_id")) || !appSecret.equals(query.get("client_secret")) || codeUser == null
            || !codeRedirect.equals(query.get("redirect_uri"))) {
          error(exchange, 400, "Invalid client or code");
          return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, codeUser);
        send(exchange, 200, "text/plain", ("access_token=" + token + "&expires=5183999").getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/me") && "GET".equals(exchange.getRequestMethod())) {
        if (userId == null) {
          error(exchange, 400, "Invalid access token");
          return;
        }
        JSONObject user = users.get(userId);
        JSONObject answer = new JSONObject();
        // With no fields parameter this answers with an empty object, and it never returns
        // picture, unlike the Graph API, which gives id and name by default.
        for (String field : query.getOrDefault("fields", "").split(",")) {
          if (user.has(field) && !"picture".equals(field)) {
            answer.put(field, user.get(field));
          }
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
      } else if (path.matches("/[^/]+/picture")) {
        JSONObject user = users.get(path.split("/")[1]);
        if (user == null) {
          error(exchange, 404, "Unknown user");
          return;
        }
        // Sends the image itself with status 200, unlike the Graph API, which by default answers a
        // picture request with a 302 redirect to the image.
        send(exchange, 200, "image/png", picture(user));
      } else if (path.equals("/me/photos") && "POST".equals(exchange.getRequestMethod())) {
        upload(exchange, userId);
      } else {
        error(exchange, 404, "Unknown path " + path);
      }
    } finally {
      exchange.close();
    }
  }

  // Signs the user in and sends the browser back to the app with a one-time code
  private void signIn(HttpExchange exchange, Map<String, String> query) throws IOException {
    String redirect = query.get("redirect_uri");
    // The user is chosen by the user_id parameter, and the redirect happens at once with no login
    // or consent page, unlike the real Facebook dialog.
    if (!appId.equals(query.get("client_id")) || !users.containsKey(query.get("user_id")) || redirect == null) {
      error(exchange, 400, "Invalid client, user or redirect_uri");
      return;
    }
    String code = UUID.randomUUID().toString().replace("-", "");
    codes.put(code, query.get("user_id"));
    codeRedirects.put(code, redirect);
    exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
    send(exchange, 302, "text/plain", new byte[0]);
  }

  // The user's picture file, else a blank placeholder PNG
  private byte[] picture(JSONObject user) throws IOException {
    if (user.has("picture") && user.getString("picture").length() > 0) {
      return Files.readAllBytes(new File(usersFile.getParentFile(), user.getString("picture")).toPath());
    }
    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  // Reads a multipart/form-data upload with a "source" file and an optional "message"
  private void upload(HttpExchange exchange, String userId) throws IOException {
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (userId == null || contentType == null || !contentType.contains("boundary=")) {
      error(exchange, 400, "Invalid access token or request");
      return;
    }
    // ISO-8859-1 maps every byte to one char, so the file bytes come back unchanged
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
    Photo photo = new Photo();
    photo.userId = userId;
    for (String part : body.split(Pattern.quote(boundary))) {
      int headerEnd = part.indexOf("\r\n\r\n");
      if (headerEnd == -1 || !part.endsWith("\r\n")) {
        continue;
      }
      String headers = part.substring(0, headerEnd);
      String content = part.substring(headerEnd + 4, part.length() - 2);
      if (headers.contains("name=\"source\"")) {
        photo.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
        int filename = headers.indexOf("filename=\"");
        photo.filename = filename == -1 ? null : headers.substring(filename + 10, headers.indexOf("\"", filename + 10));
      } else if (headers.contains("name=\"message\"")) {
        photo.message = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
      }
    }
    if (photo.bytes == null) {
      error(exchange, 400, "A source file is required");
      return;
    }
    String id = String.valueOf(1000 + photos.size());
    photos.put(id, photo);
    JSONObject answer = new JSONObject();
    answer.put("id", id);
    send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<String, String>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  private static void error(HttpExchange exchange, int status, String message) throws IOException {
    JSONObject error = new JSONObject();
    error.put("message", message);
    error.put("type", "OAuthException");
    JSONObject answer = new JSONObject();
    answer.put("error", error);
    send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
