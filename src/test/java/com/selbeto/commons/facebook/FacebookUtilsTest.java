package com.selbeto.commons.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import facebook.GraphStandIn;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FacebookUtilsTest {

  private static GraphStandIn graph;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port, which getPort reads back.
    graph = new GraphStandIn(0, "app", "secret", new File("stubs/users.json"));
    System.setProperty("facebook.graph.url", "http://localhost:" + graph.getPort());
  }

  @AfterClass
  public static void stop() {
    graph.stop();
  }

  // The sign-in step: the stand-in redirects back with a new code
  private static String signIn(String userId, String redirectUrl) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + graph.getPort()
        + "/dialog/oauth?client_id=app&redirect_uri=" + URLEncoder.encode(redirectUrl, "UTF-8") + "&user_id=" + userId).openConnection();
    connection.setInstanceFollowRedirects(false);
    String location = connection.getHeaderField("Location");
    return location.substring(location.indexOf("code=") + 5);
  }

  private static String token(String userId) throws Exception {
    return FacebookUtils.getAccessTokenFromCode("app", "secret", "http://localhost/back", signIn(userId, "http://localhost/back"));
  }

  @Test
  public void signedRequestGivesTokenOnlyWithValidSignature() throws Exception {
    for (String secret : new String[] {"secret", "other"}) {
      String payload = Base64.encodeBase64URLSafeString(
          ("{\"algorithm\":\"HMAC-SHA256\",\"code\":\"" + signIn("100001", "") + "\"}").getBytes(StandardCharsets.UTF_8));
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      String signature = Base64.encodeBase64URLSafeString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
      // A signed request is the URL-safe Base64 HMAC-SHA256 of the encoded payload, a dot, then
      // the payload; only the signature made with "secret" matches the secret passed here.
      String token = FacebookUtils.getAccessTokenFromSignedRequest("app", "secret", signature + "." + payload);
      // The secret is the assertion message, so a failure shows which case broke.
      assertEquals(secret, "secret".equals(secret), token != null);
    }
  }

  @Test
  public void codeGivesTokenOnlyWithAppSecret() throws Exception {
    assertNotNull(token("100001"));
    assertNull(FacebookUtils.getAccessTokenFromCode("app", "wrong", "http://localhost/back", signIn("100001", "http://localhost/back")));
    String redirectUrl = "http://localhost/back?from=home&step=2";
    assertNotNull(FacebookUtils.getAccessTokenFromCode("app", "secret", redirectUrl, signIn("100001", redirectUrl)));
  }

  @Test
  public void userDataDerivesCityStateAndCountry() throws Exception {
    Map<String, String> ann = FacebookUtils.requestUserData(token("100001"));
    assertEquals("ann@example.com", ann.get(FacebookUtils.EMAIL));
    assertEquals("Austin", ann.get(FacebookUtils.CITY));
    assertEquals("TX", ann.get(FacebookUtils.STATE));
    assertEquals("UNITED STATES", ann.get(FacebookUtils.COUNTRY));

    Map<String, String> tom = FacebookUtils.requestUserData(token("100002"));
    assertEquals("London", tom.get(FacebookUtils.CITY));
    assertEquals("UNITED KINGDOM", tom.get(FacebookUtils.COUNTRY));

    Map<String, String> chloe = FacebookUtils.requestUserData(token("100003"));
    assertEquals("CANADA", chloe.get(FacebookUtils.COUNTRY));
    assertFalse(chloe.containsKey(FacebookUtils.CITY));

    assertNull(FacebookUtils.requestUserData("unknown"));
  }

  @Test
  public void savesProfilePicture() throws Exception {
    File file = File.createTempFile("picture", ".png");
    FacebookUtils.saveUserPhoto(100001L, file);
    assertEquals(200, ImageIO.read(file).getWidth());
  }

  @Test
  public void postsPhotoWithMessage() throws Exception {
    File file = File.createTempFile("photo", ".jpg");
    // A JPEG start marker followed by a zero byte and CR LF; the exact-byte comparison below
    // checks that the upload carries them unchanged.
    Files.write(file.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 0, '\r', '\n', 1});
    String id = FacebookUtils.postPhoto(token("100002"), file, "photo.jpg", "Hello there");
    GraphStandIn.Photo photo = graph.getPhotos().get(id);
    assertEquals("Hello there", photo.message);
    assertEquals("photo.jpg", photo.filename);
    assertArrayEquals(Files.readAllBytes(file.toPath()), photo.bytes);
    assertNull(FacebookUtils.postPhoto(token("100002"), new File("missing.jpg"), "photo.jpg", "Hello"));
  }
}
