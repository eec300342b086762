/*
 * Reads one application element into lookup maps. Parameters, layouts, tabs and validators come
 * from optional container elements, and pages are built in document order and chained through
 * setPrev and setNext. The start page is the first page unless a start attribute names another.
 * After construction the object is only read, through getters that return single values or, for
 * tabs and validators, the maps themselves.
 */
package com.selbeto.commons.decision.engine;

import com.selbeto.commons.decision.ui.Layout;
import com.selbeto.commons.decision.ui.Page;
import com.selbeto.commons.decision.ui.Tab;
import com.selbeto.commons.text.StringUtils;
import com.selbeto.commons.xml.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * An application built from an application element: its parameters, layouts, tabs, validators and
 * the pages in order, each linked to the one before and after it
 */
public class DecisionApp {
  //Static Variables
  public static final Log LOG = LogFactory.getLog(DecisionApp.class);

  private String name = null;
  private String startId = null;
  private Map<String, String> parameters = new HashMap<String, String>();
  private Map<String, Layout> layouts = new HashMap<String, Layout>();
  private Map<String, Tab> tabs = new LinkedHashMap<String, Tab>();
  private Map<String, String> validators = new HashMap<String, String>();
  private Map<String, Page> pages = new LinkedHashMap<String, Page>();

  public DecisionApp(Element application) {
    name = application.getAttribute("name");
    LOG.debug("Populating application: " + name);

    // Setup the parameters Map, read the same way as a page's
    Element parametersElement = XMLUtils.getFirstElement(application, "parameters");
    if (parametersElement != null) {
      for (Element thisParameter : XMLUtils.getElements(parametersElement, "parameter")) {
        String value = thisParameter.getAttribute("value");
        // A blank or missing value attribute (DOM getAttribute gives "" when absent) falls back to
        // the element text, so a parameter element named a with text x maps a to x.
        if (!StringUtils.hasText(value)) {
          value = XMLUtils.getNodeText(thisParameter);
        }
        parameters.put(thisParameter.getAttribute("name"), value);
      }
    }

    // Setup the layouts, tabs and validators
    for (Element layout : getChildren(application, "layouts", "layout")) {
      layouts.put(layout.getAttribute("name"), new Layout(layout));
    }
    for (Element tab : getChildren(application, "tabs", "tab")) {
      tabs.put(tab.getAttribute("name"), new Tab(tab));
    }
    for (Element validator : getChildren(application, "validators", "validator")) {
      // Validators are kept as class name strings keyed by name; nothing here loads or checks the
      // class.
      validators.put(validator.getAttribute("name"), validator.getAttribute("class"));
    }

    // Setup the pages in order
    Page prev = null;
    for (Element pageElement : getChildren(application, "pages", "page")) {
      Page page = new Page(pageElement);
      // Each page after the first is linked both ways to the one before it, giving form.next =
      // second and second.prev = form.
      if (prev != null) {
        prev.setNext(page);
        page.setPrev(prev);
      } else {
        startId = page.getId();
      }
      // A repeated page id replaces the earlier map entry but keeps its position, while the links
      // made to the earlier page remain.
      pages.put(page.getId(), page);
      prev = page;
    }
    // A non-blank start attribute replaces the first page's id as the start.
    if (StringUtils.hasText(application.getAttribute("start"))) {
      startId = application.getAttribute("start");
    }
  }

  /**
   * A missing container, such as no pages element, yields an empty list, so the loops above simply
   * skip.
   */
  private static List<Element> getChildren(Element application, String listName, String name) {
    Element list = XMLUtils.getFirstElement(application, listName);
    return list == null ? new ArrayList<Element>() : XMLUtils.getElements(list, name);
  }

  public String getName() {
    return name;
  }

  public String getStartId() {
    return startId;
  }

  public Page getPage(String id) {
    return pages.get(id);
  }

  public String getParam(String name) {
    return parameters.get(name);
  }

  public Layout getLayout(String name) {
    return layouts.get(name);
  }

  public Map<String, Tab> getTabs() {
    return tabs;
  }

  public Map<String, String> getValidators() {
    return validators;
  }
}
