/*
 * Tracks every connection it opened in one of two maps, busy or free, each mapping the connection
 * to the element it was opened with. getConnection moves a free connection for the same element to
 * busy, or opens a new one; free moves it back; closeAllConnections closes both sets. All methods
 * synchronize on the pool.
 */
package com.selbeto.commons.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the JDBC connections it opened, and hands a freed one out again for the same element
 */
public class ConnectionPool {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(ConnectionPool.class);
  //Connections
  private Map<Connection, ConnectionElement> busyConnections = new HashMap<Connection, ConnectionElement>();
  private Map<Connection, ConnectionElement> freeConnections = new HashMap<Connection, ConnectionElement>();

  public synchronized Connection getConnection(ConnectionElement element) throws SQLException {
    Connection connection = null;
    for (Map.Entry<Connection, ConnectionElement> entry : freeConnections.entrySet()) {
      // Elements are compared by identity, so only the very instance used to open a connection can
      // reuse it.
      if (entry.getValue() == element) {
        connection = entry.getKey();
        break;
      }
    }
    if (connection != null) {
      freeConnections.remove(connection);
    } else {
      LOG.debug("Opening connection: " + element.getUrl());
      connection = DriverManager.getConnection(element.getUrl(), element.getUsername(), element.getPassword());
    }
    busyConnections.put(connection, element);
    return connection;
  }

  public synchronized void free(Connection connection) {
    // A connection that is not busy, such as one freed twice, is ignored.
    ConnectionElement element = busyConnections.remove(connection);
    if (element != null) {
      freeConnections.put(connection, element);
    }
  }

  public synchronized void closeAllConnections() {
    List<Connection> connections = new ArrayList<Connection>(busyConnections.keySet());
    connections.addAll(freeConnections.keySet());
    for (Connection connection : connections) {
      try {
        connection.close();
      } catch (SQLException e) {
        LOG.error("closeAllConnections", e);
      }
    }
    busyConnections.clear();
    freeConnections.clear();
  }

  /**
   * Only drops the maps without closing anything, so closeAllConnections must run first.
   */
  public synchronized void destroy() {
    busyConnections = null;
    freeConnections = null;
  }
}
