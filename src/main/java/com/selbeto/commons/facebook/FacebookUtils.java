package com.selbeto.commons.facebook;

import com.selbeto.commons.address.AddressUtils;
import com.selbeto.commons.net.HTTPFile;
import com.selbeto.commons.net.HTTPUtils;
import com.selbeto.commons.text.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for handling OAuth tokens and user info
 */
public class FacebookUtils {

  // Standard logging interface
  private static Log LOG = LogFactory.getLog(FacebookUtils.class);

  // User Constants
  public final static String ID = "id";
  public final static String USERNAME = "username";
  public final static String LINK = "link";
  public final static String THIRD_PARTY_ID = "third_party_id";
  public final static String NAME = "name";
  public final static String FIRST_NAME = "first_name";
  public final static String MIDDLE_NAME = "middle_name";
  public final static String LAST_NAME = "last_name";
  public final static String EMAIL = "email";
  public final static String GENDER = "gender";
  public final static String LOCALE = "locale";
  public final static String TIMEZONE = "timezone";
  public final static String VERIFIED = "verified";
  public final static String LOCATION = "location";
  public final static String HOMETOWN = "hometown";
  public final static String COUNTRY = "country";
  public final static String CITY = "city";
  public final static String STATE = "state";

  /**
   * Returns the Graph API address: the system property facebook.graph.url, else
   * https://graph.facebook.com
   *
   * @return the address without a trailing slash
   */
  private static String getGraphUrl() {
    return System.getProperty("facebook.graph.url", "https://graph.facebook.com");
  }

  /**
   * Returns the cookie name: fbsr_+appId
   *
   * @param appId
   * @return the cookie name
   */
  public static String getFacebookCookieName(String appId) {
    return "fbsr_" + appId;
  }

  /**
   * Decodes a base64url encoded value into a UTF8 string
   *
   * @param base64url
   * @return the decoded string, or null on error
   */
  private static String base64UrlDecode(String base64url) {
    for (int i = 0; i < (4 - base64url.length() % 4); i++) {
      LOG.debug("Padding");
      base64url = base64url + "=";
    }
    String base64 = StringUtils.replace(base64url, "-", "+");
    base64 = StringUtils.replace(base64, "_", "/");
    try {
      return new String(Base64.decodeBase64(base64.getBytes("UTF8")), "UTF8");
    } catch (Exception e) {
      LOG.error("base64UrlDecode", e);
    }
    return null;
  }

  /**
   * Checks the HMAC-SHA256 signature of a signed request payload
   *
   * @param appSecret
   * @param sig64     the base64url encoded signature
   * @param json64    the base64url encoded payload
   * @return true if the signature matches the payload
   */
  private static boolean isValidSignature(String appSecret, String sig64, String json64) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(appSecret.getBytes("UTF8"), "HmacSHA256"));
    // The HMAC is taken over the payload still in its base64url text form, so json64 must be
    // passed exactly as it was received.
    byte[] expected = mac.doFinal(json64.getBytes("UTF8"));
    // Maps the base64url alphabet to standard base64 so the decoder accepts it.
    String base64 = StringUtils.replace(sig64, "-", "+");
    base64 = StringUtils.replace(base64, "_", "/");
    // Pads to a multiple of 4 before decoding. A 32-byte HMAC-SHA256 value is 43 base64url
    // characters, which become 44 with one '='.
    while (base64.length() % 4 != 0) {
      base64 = base64 + "=";
    }
    byte[] actual = Base64.decodeBase64(base64.getBytes("UTF8"));
    // MessageDigest.isEqual compares every byte, so the time taken does not depend on where the
    // first mismatch is. Arrays of different length compare unequal.
    return MessageDigest.isEqual(expected, actual);
  }

  /**
   * Exchanges the code in a signed request for an access token
   *
   * @param appId
   * @param appSecret
   * @param payload
   * @return the access token, or null
   */
  public static String getAccessTokenFromSignedRequest(String appId, String appSecret, String payload) {
    try {
      LOG.debug("Payload: " + payload);

      // Parse the cookie
      String value[] = payload.split("\\.");
      // A payload with no '.' has one piece, so value[1] throws. The catch below then returns
      // null.
      LOG.debug("Value1: " + value[0]);
      LOG.debug("Value2: " + value[1]);

      String sig64 = value[0];
      // The decoded signature is used only for the debug line; the check below uses the encoded
      // sig64.
      String sig = base64UrlDecode(sig64);
      LOG.debug("Sig: " + sig);

      String json64 = value[1];
      // The payload is decoded and used only after its signature matches.
      if (!isValidSignature(appSecret, sig64, json64)) {
        LOG.warn("Signed request signature does not match");
        return null;
      }
      String json = base64UrlDecode(json64);
      LOG.debug("Data: " + json);

      JSONObject jsonObject = JSONObject.fromObject(json);
      // getString throws when "code" is absent, so the method returns null.
      String code = jsonObject.getString("code");
      LOG.debug("Code: " + code);

      // Get Access Token
      String url = getGraphUrl() + "/oauth/access_token?" +
          "client_id=" + appId +
          "&redirect_uri=" +
          "&client_secret=" + appSecret +
          "&code=" + code;

      // Send back the access_token
      String result = HTTPUtils.get(url);
      LOG.debug("Response received: " + (result != null));
      // A null response throws here and is caught below, giving null.
      if (!result.startsWith("access_token=")) {
        return null;
      }
      // The offset 13 is the length of "access_token=", so "access_token=abc&expires=5183" yields
      // "abc". Without "&expires=", as for a token that does not expire, the token runs to the end.
      result = result.substring(13, result.contains("&expires=") ? result.indexOf("&expires=") : result.length());
      return result;
    } catch (Exception e) {
      LOG.error("getAccessTokenFromSignedRequest", e);
      return null;
    }
  }

  /**
   * Exchanges an authorization code for an access token
   *
   * @param appId
   * @param appSecret
   * @param redirectUrl
   * @param code
   * @return the access token, or null
   */
  public static String getAccessTokenFromCode(String appId, String appSecret, String redirectUrl, String code) {
    try {
      LOG.debug("Code: " + code);

      // Get the access code
      String url = getGraphUrl() + "/oauth/access_token?" +
          "client_id=" + appId +
          "&redirect_uri=" + URLEncoder.encode(redirectUrl, "UTF-8") +
          "&client_secret=" + appSecret +
          "&code=" + code;

      // Send back the access_token
      String result = HTTPUtils.get(url);
      LOG.debug("Response received: " + (result != null));
      if (!result.startsWith("access_token=")) {
        return null;
      }
      // The offset 13 is the length of "access_token=". Without "&expires=", the token runs to the
      // end.
      result = result.substring(13, result.contains("&expires=") ? result.indexOf("&expires=") : result.length());
      return result;
    } catch (Exception e) {
      LOG.error("getAccessTokenFromCode", e);
      return null;
    }
  }

  /**
   * Requests the user's profile values and derives city, state and country from the location
   *
   * @param accessToken
   * @return the user values, or null
   */
  public static Map<String, String> requestUserData(String accessToken) {
    // A blank token returns null without making a request.
    if (!StringUtils.hasText(accessToken)) {
      return null;
    }
    Map<String, String> result = new HashMap<String, String>();
    try {
      String url = getGraphUrl() + "/me" +
          "?fields=" + ID + "," + NAME + "," + FIRST_NAME + "," + MIDDLE_NAME + "," + LAST_NAME + "," + EMAIL + "," +
          GENDER + "," + LOCALE + "," + HOMETOWN + "," + LOCATION + "," + USERNAME + "," + LINK + "," +
          THIRD_PARTY_ID + "," + TIMEZONE + "," + VERIFIED +
          "&access_token=" + accessToken;
      String json = HTTPUtils.get(url);
      if (json == null) {
        return null;
      }
      JSONObject jsonObject = JSONObject.fromObject(json);
      if (LOG.isDebugEnabled()) {
        LOG.debug(jsonObject.toString());
        LOG.debug("facebook id: " + jsonObject.getString(ID));
      }
      // ID is read without a has() check. If it is missing, the exception discards the whole map
      // and null is returned.
      result.put(ID, jsonObject.getString(ID));
      if (jsonObject.has(USERNAME)) {
        result.put(USERNAME, jsonObject.getString(USERNAME));
      }
      if (jsonObject.has(LINK)) {
        result.put(LINK, jsonObject.getString(LINK));
      }
      if (jsonObject.has(THIRD_PARTY_ID)) {
        result.put(THIRD_PARTY_ID, jsonObject.getString(THIRD_PARTY_ID));
      }
      if (jsonObject.has(NAME)) {
        result.put(NAME, jsonObject.getString(NAME));
      }
      if (jsonObject.has(FIRST_NAME)) {
        result.put(FIRST_NAME, jsonObject.getString(FIRST_NAME));
      }
      if (jsonObject.has(MIDDLE_NAME)) {
        result.put(MIDDLE_NAME, jsonObject.getString(MIDDLE_NAME));
      }
      if (jsonObject.has(LAST_NAME)) {
        result.put(LAST_NAME, jsonObject.getString(LAST_NAME));
      }
      if (jsonObject.has(EMAIL)) {
        result.put(EMAIL, jsonObject.getString(EMAIL));
      }
      if (jsonObject.has(GENDER)) {
        result.put(GENDER, jsonObject.getString(GENDER));
      }
      if (jsonObject.has(LOCALE)) {
        result.put(LOCALE, jsonObject.getString(LOCALE));
      }
      if (jsonObject.has(TIMEZONE)) {
        result.put(TIMEZONE, jsonObject.getString(TIMEZONE));
      }
      if (jsonObject.has(VERIFIED)) {
        result.put(VERIFIED, jsonObject.getString(VERIFIED));
      }
      // Location
      if (jsonObject.has(LOCATION)) {
        // Location and hometown are objects; only their non-blank name text is kept.
        if (jsonObject.getJSONObject(LOCATION).has(NAME)) {
          String value = jsonObject.getJSONObject(LOCATION).getString(NAME);
          if (StringUtils.hasText(value)) {
            result.put(LOCATION, value);
          }
        }
      }
      // Hometown
      if (jsonObject.has(HOMETOWN)) {
        if (jsonObject.getJSONObject(HOMETOWN).has(NAME)) {
          String value = jsonObject.getJSONObject(HOMETOWN).getString(NAME);
          if (StringUtils.hasText(value)) {
            result.put(HOMETOWN, value);
          }
        }
      }
      // Process the best location
      String location = null;
      // The current location takes precedence over the hometown.
      if (result.containsKey(LOCATION)) {
        location = result.get(LOCATION);
      } else {
        if (result.containsKey(HOMETOWN)) {
          location = result.get(HOMETOWN);
        }
      }
      if (location != null) {
        LOG.info("Checking location: " + location);
        // Pieces are not trimmed. "Austin, Texas" splits into "Austin" and " Texas", with the
        // leading space kept.
        String[] locationPieces = location.split(",");
        // A location with no comma sets no city, state or country.
        if (locationPieces.length > 1) {
          // Check for the country name first
          String country = AddressUtils.getIdFromValue(AddressUtils.COUNTRIES, locationPieces[locationPieces.length - 1]);
          if (StringUtils.hasText(country)) {
            LOG.debug("Found country: " + country);
            result.put(COUNTRY, country);
            if ("UNITED STATES".equals(country)) {
              result.put(CITY, locationPieces[0]);
              // The state is set only for exactly three pieces, as in "Austin, Texas, United
              // States".
              if (locationPieces.length == 3) {
                result.put(STATE, locationPieces[1]);
              }
            } else if ("CANADA".equals(country)) {
              result.put(CITY, locationPieces[0]);
            } else {
              result.put(CITY, locationPieces[0]);
            }
          } else {
            // Check against the US states list
            String stateId = AddressUtils.getIdFromValue(AddressUtils.US_STATES, locationPieces[locationPieces.length - 1]);
            if (StringUtils.hasText(stateId)) {
              LOG.debug("Found US State: " + stateId);
              // With at least two pieces, length - 2 is a valid index. The stored state is stateId.
              result.put(CITY, locationPieces[locationPieces.length - 2]);
              result.put(STATE, stateId);
              result.put(COUNTRY, "UNITED STATES");
            } else {
              // Check against the Canada states list
              stateId = AddressUtils.getIdFromValue(AddressUtils.CANADA_STATES, locationPieces[locationPieces.length - 1]);
              if (StringUtils.hasText(stateId)) {
                LOG.debug("Found Canada State: " + stateId);
                // A Canadian province match sets only the country, not the city or state.
                result.put(COUNTRY, "CANADA");
              }
            }
          }
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("location values: {" + result.get(CITY) + "},{" + result.get(STATE) + "},{" + result.get(COUNTRY) + "}");
        }
      }
      // Return the user info
      return result;
    } catch (Exception e) {
      // Any failure returns null rather than the partly filled map.
      LOG.error("requestUserData", e);
    }
    return null;
  }

  /**
   * Downloads the user's large profile picture
   *
   * @param userId
   * @param destinationFile
   * @throws IOException
   */
  public static void saveUserPhoto(long userId, File destinationFile) throws IOException {
    // The picture URL needs no access token, only the numeric user id.
    String url = getGraphUrl() + "/" + userId + "/picture?type=large";
    HTTPUtils.get(url, destinationFile);
  }

  /**
   * Posts a photo to the user's photos
   *
   * @param accessToken
   * @param sourceFile
   * @param filename
   * @param description
   * @return the id of the posted photo, or null
   */
  public static String postPhoto(String accessToken, File sourceFile, String filename, String description) throws IOException {
    if (!StringUtils.hasText(accessToken)) {
      LOG.warn("accessToken is required");
      return null;
    }
    // Missing input is logged and returns null instead of throwing.
    if (sourceFile == null || !sourceFile.exists()) {
      LOG.warn("file is required");
      return null;
    }
    if (!StringUtils.hasText(filename)) {
      LOG.warn("displayName is required");
      return null;
    }
    Map<String, String> parameters = new HashMap<String, String>();
    if (StringUtils.hasText(description)) {
      parameters.put("message", description);
    }
    Map<String, HTTPFile> files = new HashMap<String, HTTPFile>();
    // The file goes in the "source" form field; filename is the name sent with it.
    files.put("source", new HTTPFile(sourceFile.getPath(), filename));
    try {
      String url = getGraphUrl() + "/me/photos?" +
          "access_token=" + accessToken;
      String json = HTTPUtils.post(url, parameters, files);
      if (json == null) {
        return null;
      }
      JSONObject jsonObject = JSONObject.fromObject(json);
      if (LOG.isDebugEnabled()) {
        LOG.debug(jsonObject.toString());
        LOG.debug("facebook id: " + jsonObject.getString(ID));
      }
      // Returns the id of the new photo. A response without an id throws and the method returns
      // null.
      return jsonObject.getString(ID);
    } catch (Exception e) {
      LOG.error("postPhoto", e);
      return null;
    }
  }
}
