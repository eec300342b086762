/*
 * Names a file on disk for HTTPUtils.post, paired with the file name reported in its part header.
 */
package com.selbeto.commons.net;

/**
 * A local file to upload, and the file name sent with it
 */
public class HTTPFile {

  private String path = null;
  private String filename = null;

  public HTTPFile(String path, String filename) {
    this.path = path;
    this.filename = filename;
  }

  public String getPath() {
    return path;
  }

  public String getFilename() {
    return filename;
  }
}
