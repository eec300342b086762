/*
 * Performs GET and multipart POST requests with HttpURLConnection through three shared helpers.
 * open creates a connection that follows redirects, body requires a 2xx status before handing out
 * the response stream, and read collects that stream as UTF-8 text. The String-returning methods
 * log any IOException, a malformed URL included, and return null. The file download lets the
 * exception propagate instead.
 */
package com.selbeto.commons.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plain HTTP requests
 */
public class HTTPUtils {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(HTTPUtils.class);

  /**
   * @return the body of a successful response, or null on failure
   */
  public static String get(String url) {
    try {
      return read(open(url));
    } catch (IOException e) {
      LOG.error("get " + url, e);
    }
    return null;
  }

  /**
   * Writes the body of a successful response to the file, following redirects
   *
   * @throws IOException when the request fails
   */
  public static void get(String url, File destinationFile) throws IOException {
    HttpURLConnection connection = open(url);
    // A redirect to another protocol is not followed by the connection itself
    int redirects = 0;
    // getResponseCode sends the request. Up to five 3xx responses with a Location are followed by
    // hand, the counter rising only when both other checks pass, and a sixth redirect reaches body
    // and fails as a non-2xx status.
    while (connection.getResponseCode() / 100 == 3 && connection.getHeaderField("Location") != null && redirects++ < 5) {
      connection = open(new URL(connection.getURL(), connection.getHeaderField("Location")).toString());
    }
    try (InputStream in = body(connection)) {
      // Because body checks the status first, a failed request leaves any existing file untouched;
      // otherwise the file is overwritten.
      Files.copy(in, destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Sends the parameters and files as multipart/form-data, each file as a part named by its key
   *
   * @return the body of a successful response, or null on failure
   */
  public static String post(String url, Map<String, String> parameters, Map<String, HTTPFile> files) {
    // A random boundary makes it unlikely that part delimiters appear inside the data.
    String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      try (OutputStream out = connection.getOutputStream()) {
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
          write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter.getKey() + "\"\r\n\r\n"
              + parameter.getValue() + "\r\n");
        }
        for (Map.Entry<String, HTTPFile> file : files.entrySet()) {
          write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
              + "\"; filename=\"" + file.getValue().getFilename() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
          // File bytes are streamed straight from the path, then a CRLF ends the part before the
          // next delimiter.
          Files.copy(Paths.get(file.getValue().getPath()), out);
          write(out, "\r\n");
        }
        // The trailing -- marks the last delimiter; the stream must close before read, which the
        // try block ensures.
        write(out, "--" + boundary + "--\r\n");
      }
      return read(connection);
    } catch (IOException e) {
      LOG.error("post " + url, e);
    }
    return null;
  }

  private static HttpURLConnection open(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setInstanceFollowRedirects(true);
    return connection;
  }

  private static InputStream body(HttpURLConnection connection) throws IOException {
    if (connection.getResponseCode() / 100 != 2) {
      throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
    }
    return connection.getInputStream();
  }

  private static String read(HttpURLConnection connection) throws IOException {
    try (InputStream in = body(connection)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      in.transferTo(bytes);
      // Bytes are always decoded as UTF-8, whatever charset the response declares.
      return bytes.toString(StandardCharsets.UTF_8);
    }
  }

  private static void write(OutputStream out, String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.UTF_8));
  }
}
