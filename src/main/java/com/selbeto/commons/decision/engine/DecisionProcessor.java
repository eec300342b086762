package com.selbeto.commons.decision.engine;

import bsh.Interpreter;

import com.selbeto.commons.decision.ui.Page;
import com.selbeto.commons.objects.ObjectUtils;
import com.selbeto.commons.text.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DecisionProcessor is responsible for managing calls that make a Decision
 * App... Decision processing is:
 * <p/>
 * getCurrentPage() - Retrieves the page that the user is currently on
 * prepareDisplay() - Runs the page's onLoad event and returns the page's HTML
 * processForm() - Processes a submitted form, runs the onValidate, onSuccess,
 * onError and onFailure events and determines the next page to display
 */
public class DecisionProcessor {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(DecisionProcessor.class);
  /**
   * Returned in place of HTML when the page is disabled or its onLoad fails.
   */
  public static final String PAGE_ERROR =
      "The application was not able to load the page requested.";

  //Activation Classes (for page events)
  private Map<String, Object> classes = new HashMap<String, Object>();

  /**
   * Provides the HTML for the current page with session data in mind...
   *
   * @param decisionAppManager
   * @param decisionContext
   * @return the page HTML, or PAGE_ERROR if the page could not be loaded
   */
  public String prepareDisplay(DecisionAppManager decisionAppManager, DecisionContext decisionContext) throws Exception {
    LOG.debug("Preparing page for display...");
    // Get the current page from the applicationContext
    Page currentPage = getCurrentPage(decisionAppManager, decisionContext);

    // Get the HTML form
    if (currentPage.isEnabled()) {
      // Execute the onLoad event if necessary and process
      boolean success = true;
      // A page without an onLoad mapping renders directly. A disabled page skips all events.
      if (currentPage.hasEvent("onLoad")) {
        success = executeEvent("onLoad", currentPage.getEvents(), decisionAppManager, decisionContext);
      }
      // Only return the page if the onLoad method succeeded...
      if (success) {
        return currentPage.getHtmlDisplay(decisionAppManager, decisionContext);
      } else {
        // The onLoad failed so check if the onFailure needs to be handled
        executeEvent("onFailure", currentPage.getEvents(), decisionAppManager, decisionContext);
      }
    }
    // Reached for a disabled page and after a failed onLoad. The onFailure result does not change
    // what is returned.
    return PAGE_ERROR;
  }

  /**
   * The form has been submitted from a browser session, so process the fields
   * into appropriate errors and stuff...and the take the module to the next
   * page...
   *
   * @param decisionAppManager Description of the Parameter
   * @param decisionContext    Description of the Parameter
   */
  public void processForm(DecisionAppManager decisionAppManager, DecisionContext decisionContext) throws Exception {
    LOG.debug("Processing form....");
    // Get the current page from the applicationContext
    Page currentPage = getCurrentPage(decisionAppManager, decisionContext);

    // Process the form if the current page is Enabled
    if (currentPage.isEnabled()) {
      // The page processes the submission first so the submitted values are in the context before
      // onValidate reads them.
      currentPage.processForm(decisionAppManager, decisionContext, classes);

      // The form was submitted...check if the page should do validation...
      LOG.debug("executing onValidate...");
      // executeEvent returns true when no onValidate is mapped, so such a page goes straight to
      // the form-error check.
      boolean success = executeEvent("onValidate", currentPage.getEvents(), decisionAppManager, decisionContext);

      // Any Validation Data Exceptions?
      if (!success) {
        // Validation failed to execute, so run the onFailure event
        LOG.debug("onValidate failed...executing onFailure...");
        executeEvent("onFailure", currentPage.getEvents(), decisionAppManager, decisionContext);
      } else if (!decisionContext.hasFormErrors()) {
        // Everything validated...
        LOG.debug("no form errors reported...executing onSuccess...");
        // onSuccess runs only when execution succeeded and no form errors were recorded.
        success = executeEvent("onSuccess", currentPage.getEvents(), decisionAppManager, decisionContext);
        if (success) {
          LOG.debug("determine branching...");
          try {
            // A decision script must pick the next page itself through "context", since nothing
            // here advances the page after it.
            if (currentPage.hasDecision()) {
              // Process the branching logic
              Interpreter interpreter = new Interpreter();
              interpreter.set("manager", decisionAppManager);
              interpreter.set("context", decisionContext);
              interpreter.eval(currentPage.getDecision());
            } else {
              // Advance the page to the next page
              Page nextPage = currentPage.getNext();
              if (nextPage != null) {
                decisionContext.setCurrentPageId(nextPage.getId());
              } else {
                // An empty id makes the next getCurrentPage fall back to the app's start page.
                // Both branches reset the iterator to 0.
                decisionContext.setCurrentPageId("");
              }
            }
          } catch (Exception e) {
            // Branching failed to execute
            executeEvent("onFailure", currentPage.getEvents(), decisionAppManager, decisionContext);
          }
        } else {
          // onSuccess failed to execute
          executeEvent("onFailure", currentPage.getEvents(), decisionAppManager, decisionContext);
        }
      } else {
        // Check onError
        if (!executeEvent("onError", currentPage.getEvents(), decisionAppManager, decisionContext)) {
          // onError failed to execute
          executeEvent("onFailure", currentPage.getEvents(), decisionAppManager, decisionContext);
        }
      }
    }
  }

  /**
   * Gets the currentPage attribute of the DecisionProcessor object
   *
   * @param decisionAppManager Description of Parameter
   * @param decisionContext    Description of Parameter
   * @return The currentPage value
   */
  public static Page getCurrentPage(DecisionAppManager decisionAppManager, DecisionContext decisionContext) {
    String currentPageId = decisionContext.getCurrentPageId();
    // An empty id resolves to the start page and is stored back, so later calls and scripts see
    // the same id.
    if (!StringUtils.hasText(currentPageId)) {
      currentPageId = decisionAppManager.getDecisionApp(decisionContext.getAppName()).getStartId();
      decisionContext.setCurrentPageId(currentPageId);
    }
    LOG.debug("currentPageId: " + currentPageId);
    return decisionAppManager.getDecisionApp(decisionContext.getAppName()).getPage(currentPageId);
  }

  /**
   * Executes an activation event
   *
   * @param name             the name of the event
   * @param events           event names mapped to the class handling them
   * @param decisionAppManager
   * @param decisionContext
   * @return false if the event's handler failed to execute, otherwise its result
   */
  public boolean executeEvent(String name, Map<String, String> events, DecisionAppManager decisionAppManager, DecisionContext decisionContext) {
    // Run the page event if it exists, exceptions are the responsibility of the
    // session method...
    boolean success = true;
    // An event with no mapping counts as success.
    if (events.containsKey(name)) {
      String className = events.get(name);
      Object object = null;
      // Handler instances are cached by class name and shared across calls and contexts, so any
      // instance state a handler keeps carries over between requests.
      if (classes.containsKey(className)) {
        object = classes.get(className);
      } else {
        // Only successful instances are cached. A failed load is logged and retried on the next
        // call, and object stays null for the invocation below.
        try {
          // The handler class needs an accessible no-argument constructor.
          object = Class.forName(className).newInstance();
          classes.put(className, object);
        } catch (ClassNotFoundException e) {
          LOG.error("Class Not Found Exception. MESSAGE = " + e.getMessage());
        } catch (InstantiationException e) {
          LOG.error("Instantiation Exception. MESSAGE = " + e.getMessage());
        } catch (IllegalAccessException e) {
          LOG.error("Illegal Argument Exception. MESSAGE = " + e.getMessage());
        }
      }
      try {
        // Any exception here, including one thrown by the handler's execute, becomes false so that
        // the calling flow can run onFailure. A handler that returns normally decides the result
        // itself.
        success = ObjectUtils.invokeMethod(object, "execute", decisionAppManager, decisionContext);
      } catch (Exception e) {
        success = false;
        e.printStackTrace(System.out);
        LOG.debug("Exception while trying to execute page " + className + " error: " + e.getMessage());
        // Do not pass this exception on, so that the processing can continue
      }
    }
    return success;
  }
}
