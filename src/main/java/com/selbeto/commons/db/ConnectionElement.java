/*
 * Carries the three values a ConnectionPool passes to DriverManager when it has no free connection
 * for this element.
 */
package com.selbeto.commons.db;

/**
 * The JDBC url, user and password that a pool opens connections with
 */
public class ConnectionElement {

  private String url = null;
  private String username = null;
  private String password = null;

  /**
   * The pool matches elements by reference, so two instances with equal values never share
   * connections.
   */
  public ConnectionElement(String url, String username, String password) {
    this.url = url;
    this.username = username;
    this.password = password;
  }

  public String getUrl() {
    return url;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
