/*
 * Keeps a registry of decision applications keyed by name, together with the shared engines and
 * database pool that components and scripts reach through the manager. Applications are built from
 * XML elements and looked up by the application name stored in each DecisionContext. Connections
 * are borrowed with useConnection and handed back with freeConnection, both through the pool.
 * After shutdown the pool is gone, so useConnection logs the failure and returns null.
 */
package com.selbeto.commons.decision.engine;

import com.selbeto.commons.db.ConnectionElement;
import com.selbeto.commons.db.ConnectionPool;
import com.selbeto.commons.workflow.ObjectHookManager;
import com.selbeto.commons.workflow.WorkflowManager;
import com.selbeto.commons.xml.XMLUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.w3c.dom.Element;

public class DecisionAppManager {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(DecisionAppManager.class);
  public static final String APPLICATION_CONTEXT = "APPLICATION_CONTEXT";
  //Objects
  private Map<String, DecisionApp> decisionAppList = null;
  private DecisionProcessor decisionProcessor = null;
  //Framework Engines
  private WorkflowManager workflowManager = null;
  private ObjectHookManager objectHookManager = null;
  private Scheduler scheduler = null;
  //Preferences
  private Map<String, String> applicationPrefs = null;
  //Database
  private ConnectionPool connectionPool = null;
  private ConnectionElement connectionElement = null;

  /**
   * Only the processor is set here; every other field stays null until its setter is called.
   */
  public DecisionAppManager(DecisionProcessor dp) {
    decisionProcessor = dp;
  }

  public Map<String, String> getApplicationPrefs() {
    return applicationPrefs;
  }

  public void setApplicationPrefs(Map<String, String> applicationPrefs) {
    this.applicationPrefs = applicationPrefs;
  }

  public Map<String, DecisionApp> getDecisionAppList() {
    return decisionAppList;
  }

  public void setDecisionAppList(HashMap<String, DecisionApp> decisionAppList) {
    this.decisionAppList = decisionAppList;
  }

  public DecisionProcessor getDecisionProcessor() {
    return decisionProcessor;
  }

  public void setDecisionProcessor(DecisionProcessor decisionProcessor) {
    this.decisionProcessor = decisionProcessor;
  }

  public WorkflowManager getWorkflowManager() {
    return workflowManager;
  }

  public void setWorkflowManager(WorkflowManager workflowManager) {
    this.workflowManager = workflowManager;
  }

  public ObjectHookManager getObjectHookManager() {
    return objectHookManager;
  }

  public void setObjectHookManager(ObjectHookManager objectHookManager) {
    this.objectHookManager = objectHookManager;
  }

  public Scheduler getScheduler() {
    return scheduler;
  }

  public void setScheduler(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  public ConnectionPool getConnectionPool() {
    return connectionPool;
  }

  public void setConnectionPool(ConnectionPool connectionPool) {
    this.connectionPool = connectionPool;
  }

  public ConnectionElement getConnectionElement() {
    return connectionElement;
  }

  public void setConnectionElement(ConnectionElement connectionElement) {
    this.connectionElement = connectionElement;
  }

  /**
   * Any exception, including the one raised when no pool has been set, is logged and turned into a
   * null return, so callers must check for null.
   */
  public Connection useConnection() {
    try {
      return connectionPool.getConnection(connectionElement);
    } catch (Exception e) {
      LOG.error("useConnection Error", e);
    }
    return null;
  }

  /**
   * A null connection is ignored, so a null result from useConnection can be passed straight back.
   */
  public void freeConnection(Connection db) {
    if (db != null) {
      connectionPool.free(db);
    }
  }

  /**
   * Adds new applications to the app list
   *
   * @param appList element containing the application definition
   */
  public void addDecisionApp(Element appList) {
    // The map is created lazily, so applications can be added even if setDecisionAppList was never
    // called.
    if (decisionAppList == null) {
      decisionAppList = new HashMap<String, DecisionApp>();
    }
    try {
      // Only the first "application" child is read. An application whose name is already
      // registered replaces the earlier one, and a parse failure is printed while the application
      // is skipped.
      Element appElement = XMLUtils.getFirstElement(appList, "application");
      DecisionApp decisionApp = new DecisionApp(appElement);
      decisionAppList.put(decisionApp.getName(), decisionApp);
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  public DecisionApp getDecisionApp(String name) {
    // Returns null for an unknown name, and throws NullPointerException if no application was ever
    // added or set.
    return decisionAppList.get(name);
  }

  /**
   * Now shutdown any of the systems that were started...
   *
   * @return true when shutdown completed
   */
  public boolean shutdown() {
    // The flag is never changed, so shutdown always returns true.
    boolean success = true;
    if (connectionPool != null) {
      connectionPool.closeAllConnections();
      connectionPool.destroy();
      // Clearing the reference makes a second shutdown skip the close.
      connectionPool = null;
    }
    LOG.info("Shutdown complete");
    return success;
  }
}
