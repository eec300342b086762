package com.selbeto.commons.decision.engine;

import com.selbeto.commons.decision.ui.Field;
import com.selbeto.commons.decision.ui.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DecisionContext is a mechanism for storing and accessing state information
 * about a Decision application
 */
public class DecisionContext {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(DecisionContext.class);
  //Constants
  public static final String WEBAPP_URL = "webapp-url";
  public static final String CONTEXT_PATH = "context-path";
  public static final String NAMESPACE = "namespace";
  public static final String DECISION_APP = "decision-app";
  private String appName = null;
  //Context
  private String contextPath = "";
  private boolean isNew = true;
  private boolean valid = true;
  private String namespace = "";
  //Navigation Variables
  private String currentPageId = "";
  /**
   * This is the index into each parameter's value array when the same page is visited repeatedly.
   * getParameter(name) reads the value at this index.
   */
  private int currentPageIterator = 0;
  //Form data
  private Map<String, String> formErrors = new HashMap<String, String>();
  private Map<String, String[]> parameters = new HashMap<String, String[]>();
  //History:
  private Map<String, Integer> pageViewCounts = new HashMap<String, Integer>();
  //Attributes:
  private Map<String, Object> attributes = new HashMap<String, Object>();
  //Locale:
  private Locale locale = null;

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public String getContextPath() {
    return contextPath;
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }

  public boolean isNew() {
    return isNew;
  }

  public boolean isValid() {
    return valid;
  }

  public void setNew(boolean aNew) {
    isNew = aNew;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public int getCurrentPageIterator() {
    return currentPageIterator;
  }

  public void setCurrentPageIterator(int currentPageIterator) {
    this.currentPageIterator = currentPageIterator;
  }

  public Map<String, String> getFormErrors() {
    return formErrors;
  }

  public void setFormErrors(Map<String, String> formErrors) {
    this.formErrors = formErrors;
  }

  public Map<String, String[]> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String[]> parameters) {
    this.parameters = parameters;
  }

  public String getCurrentPageId() {
    return currentPageId;
  }

  public void setCurrentPageId(String currentPageId) {
    this.currentPageId = currentPageId;
    // Reset the iterator on this new page
    currentPageIterator = 0;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public boolean hasFormErrors() {
    // A null error map counts as having no errors.
    if (formErrors != null && formErrors.size() > 0) {
      return true;
    }
    return false;
  }

  public void setParameter(String name, String value) {
    setParameter(currentPageIterator, name, value);
  }

  /**
   * Stores value at position count of the name's value list. For example, with {"a","b"}, count 0
   * gives {"x","b"} and count 2 gives {"a","b","x"}. An empty or new list always appends, so the
   * value lands at index 0 whatever count is. A count above the list size throws
   * IndexOutOfBoundsException.
   */
  public void setParameter(int count, String name, String value) {
    if (parameters == null) {
      parameters = new HashMap<String, String[]>();
    }
    LOG.debug("setting context param: " + name + ", value: " + value);
    List<String> values = null;
    if (parameters.get(name) != null) {
      // The array is copied into an ArrayList because the list from Arrays.asList is fixed-size
      // and cannot grow.
      values = new ArrayList<String>(Arrays.asList(parameters.get(name)));
    }
    if (values == null) {
      // The value list does not exist yet...it's new or may have been removed
      values = new ArrayList<String>();
    }
    if (values.size() > 0 && count != values.size()) {
      values.set(count, value);
    } else {
      values.add(value);
    }
    LOG.debug("storing param <" + name + "> with values = " + values);
    // A new array replaces the stored one, so earlier callers of getParameterValues keep the old
    // values.
    parameters.put(name, values.toArray(new String[values.size()]));
  }

  public void resetParameter(String name) {
    if (name != null) {
      // After removal, the next setParameter for this name starts a new list at index 0.
      if (parameters.containsKey(name)) {
        parameters.remove(name);
      }
    }
  }

  public String getParameter(String name) {
    // Returns null for a null or missing name, and also when the iterator points past the stored
    // values, e.g. one value with the iterator at 1.
    try {
      if (name != null) {
        if (parameters.containsKey(name)) {
          return parameters.get(name)[currentPageIterator];
        } else {
          return null;
        }
      }
    } catch (Exception e) {
    }
    return null;
  }

  public String getParameter(String name, int index) {
    // Works the same way with an explicit index: an out-of-range or negative index yields null.
    try {
      if (name != null) {
        if (parameters.containsKey(name)) {
          return parameters.get(name)[index];
        } else {
          return null;
        }
      }
    } catch (Exception e) {
    }
    return null;
  }

  public String[] getParameterValues(String name) {
    if (name != null) {
      if (parameters.containsKey(name)) {
        // Returns the stored array itself, not a copy.
        return parameters.get(name);
      } else {
        return null;
      }
    }
    return null;
  }

  /**
   * Returns -1 when the parameter is absent, which cannot be told apart from a stored "-1". A
   * non-numeric value throws NumberFormatException.
   */
  public long getParameterAsLong(String name) {
    String value = getParameter(name);
    if (value != null) {
      return Long.parseLong(value);
    }
    return -1;
  }

  /**
   * Parses as int, so values outside int range throw, but the result is widened to long.
   */
  public long getParameterAsInt(String name) {
    String value = getParameter(name);
    if (value != null) {
      return Integer.parseInt(value);
    }
    return -1;
  }

  /**
   * Add form error for a parameter. Will automatically suffix the parameter
   * name with "Error"
   *
   * @param param the parameter name
   * @param message the error message
   */
  public void addFormError(String param, String message) {
    // addFormError("email", m) stores the message under "emailError". hasError and getError add
    // the same suffix, so pass the bare name to all three.
    formErrors.put(param + "Error", message);
  }

  /**
   * Check if the parameter has an error. The parameter will automatically be
   * suffixed with "Error"
   *
   * @param param
   * @return true if the parameter has an error
   */
  public boolean hasError(String param) {
    return formErrors.containsKey(param + "Error");
  }

  /**
   * Gets the error for the parameter, the name is suffixed with "Error"
   *
   * @param param the parameter name
   * @return The error message related to the parameter
   */
  public String getError(String param) {
    return formErrors.get(param + "Error");
  }

  /**
   * Checks if the request has a parameter
   *
   * @param name parameter name
   * @return true if the parameter exists
   */
  public boolean hasParam(String name) {
    return parameters.containsKey(name);
  }

  /**
   * Has the same effect as setCurrentPageId.
   */
  public void setNextPage(String currentPageId) {
    this.currentPageId = currentPageId;
    // Reset the iterator on this new page
    this.currentPageIterator = 0;
  }

  /**
   * Keeps the count so the revisited page reads and writes the next slot of each parameter through
   * setParameter(name, value) and getParameter(name).
   */
  public void setNextPageIteration(String currentPageId) {
    // Increment the iterator on this same page
    currentPageIterator++;
    this.currentPageId = currentPageId;
  }

  public void resetPageView(String name) {
    // Stores 0 rather than removing the entry; getPageViewCount returns 0 either way.
    pageViewCounts.put(name, 0);
  }

  public void incrementPageView(String name) {
    // A name not seen before starts at 0, so its first increment stores 1.
    int count = 0;
    if (pageViewCounts.get(name) != null) {
      count = pageViewCounts.get(name);
    }
    count++;
    pageViewCounts.put(name, count);
  }

  public int getPageViewCount(String name) {
    if (pageViewCounts.get(name) != null) {
      return pageViewCounts.get(name);
    }
    return 0;
  }

  /**
   * Stores a request parameter without its "decision" prefix
   *
   * @param page
   * @param name the prefixed request parameter name
   * @param value the parameter value
   */
  public void processRequestParameter(Page page, String name, String value) {
    // Drops the first eight characters without checking them, so "decisionEmail" is stored as
    // "Email". Names shorter than eight characters throw StringIndexOutOfBoundsException.
    String newName = name.substring(Field.HTML_FIELD_PREFIX.length());
    setParameter(newName, value);
  }

  /**
   * Retrieves an attribute
   *
   * @param name the attribute name
   * @return the attribute, or null if not set
   */
  public Object getAttribute(String name) {
    // A stored null and a missing name both return null.
    if (attributes.containsKey(name)) {
      return attributes.get(name);
    } else {
      return null;
    }
  }

  public void setAttribute(String name, Object object) {
    attributes.put(name, object);
  }

  public void invalidate() {
    // Only clears the flag that isValid reports; nothing here sets it back.
    valid = false;
  }
}
