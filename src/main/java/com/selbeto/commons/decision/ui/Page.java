/*
 * Describes one page of a decision app, parsed from a DOM page element into settings, a parameter
 * map, a list of Sections, an event map and decision text. getHtmlDisplay fills the app's layout
 * template with request values or page parameters, the app's tabs and each section's contents and
 * fields, then counts a page view in the context. processForm clears the context's form errors and
 * runs every field's validation, and those errors then show on the next render. prev and next link
 * pages into a chain, but only through their setters, since nothing here sets them.
 */
package com.selbeto.commons.decision.ui;

import com.selbeto.commons.db.DatabaseUtils;
import com.selbeto.commons.decision.engine.DecisionAppManager;
import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.text.StringUtils;
import com.selbeto.commons.text.Template;
import com.selbeto.commons.xml.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Description of an iSurvey page and the sections of Content and Fields to be
 * displayed
 */
public class Page {

  public static final Log LOG = LogFactory.getLog(Page.class);

  private String id = "";
  /**
   * Defaults that the string setters keep when the matching attribute is blank: enabled true,
   * layout "default", attempts -1.
   */
  private boolean enabled = true;
  private String layout = "default";
  private int attempts = -1;
  private Page prev = null, next = null;

  // Data
  private Map<String, String> parameters = new HashMap<String, String>();
  private List<Section> sections = new ArrayList<Section>();
  /**
   * Maps an event name, one of onLoad, onValidate, onSuccess, onError or onFailure, to the class
   * name that handles it.
   */
  private Map<String, String> events = new HashMap<String, String>();
  /**
   * hasDecision reports true only once this holds non-blank text.
   */
  private String decision = null;

  public Page() {
  }

  /**
   * Built from a page element: id, enabled, attempts and layout attributes, then parameters,
   * sections, events and the decision text. Parameters are read before events, so an event body
   * stored as "onLoad.script" and the like replaces a declared parameter of the same name.
   */
  public Page(Element page) {
    LOG.debug("Populating page...");
    setId(page.getAttribute("id"));
    setEnabled(page.getAttribute("enabled"));
    setAttempts(page.getAttribute("attempts"));
    setLayout(page.getAttribute("layout"));

    // Setup the parameters Map
    Element parametersElement = XMLUtils.getFirstElement(page, "parameters");
    if (parametersElement != null) {
      List<Element> thisParameterList = XMLUtils.getElements(parametersElement, "parameter");
      for (Element thisParameter : thisParameterList) {
        String name = thisParameter.getAttribute("name");
        String value = thisParameter.getAttribute("value");
        // The value attribute wins, and the element's text is used only when that attribute is
        // blank.
        if (!StringUtils.hasText(value)) {
          value = XMLUtils.getNodeText(thisParameter);
        }
        parameters.put(name, value);
      }
    }

    // Setup all the sections
    Element sections = XMLUtils.getFirstElement(page, "sections");
    if (sections != null) {
      List<Element> sectionList = XMLUtils.getElements(sections, "section");
      Iterator<Element> i = sectionList.iterator();
      while (i.hasNext()) {
        Section thisSection = new Section(i.next());
        this.sections.add(thisSection);
      }
    }

    // Setup the events
    Element eventsElement = XMLUtils.getFirstElement(page, "events");
    if (eventsElement != null) {
      Element onLoad = XMLUtils.getFirstElement(eventsElement, "onLoad");
      Element onValidate = XMLUtils.getFirstElement(eventsElement, "onValidate");
      Element onSuccess = XMLUtils.getFirstElement(eventsElement, "onSuccess");
      Element onError = XMLUtils.getFirstElement(eventsElement, "onError");
      Element onFailure = XMLUtils.getFirstElement(eventsElement, "onFailure");
      if (onLoad != null) {
        // add event to event list
        if (StringUtils.hasText(onLoad.getAttribute("class"))) {
          events.put("onLoad", onLoad.getAttribute("class"));
        } else {
          events.put("onLoad", "com.selbeto.commons.decision.components.load.PrepareData");
        }
        // Add data for the event to the parameter list
        String script = XMLUtils.getNodeText(onLoad);
        parameters.put("onLoad.script", script);
      }
      if (onValidate != null) {
        // add event to event list
        if (StringUtils.hasText(onValidate.getAttribute("class"))) {
          events.put("onValidate", onValidate.getAttribute("class"));
        } else {
          events.put("onValidate", "com.selbeto.commons.decision.components.validate.ProcessData");
        }
        // Add data for the event to the parameter list
        String script = XMLUtils.getNodeText(onValidate);
        parameters.put("onValidate.script", script);
      }
      if (onSuccess != null) {
        // add event to event list
        if (StringUtils.hasText(onSuccess.getAttribute("class"))) {
          events.put("onSuccess", onSuccess.getAttribute("class"));
        } else {
          events.put("onSuccess", "com.selbeto.commons.decision.components.success.OnSuccess");
        }
        // Add data for the event to the parameter list
        String script = XMLUtils.getNodeText(onSuccess);
        parameters.put("onSuccess.script", script);
      }
      if (onError != null) {
        // add event to event list
        if (StringUtils.hasText(onError.getAttribute("class"))) {
          events.put("onError", onError.getAttribute("class"));
        } else {
          events.put("onError", "com.selbeto.commons.decision.components.error.OnError");
        }
        // Add data for the event to the parameter list
        String script = XMLUtils.getNodeText(onError);
        parameters.put("onError.script", script);
      }
      if (onFailure != null) {
        // add event to event list
        if (StringUtils.hasText(onFailure.getAttribute("class"))) {
          events.put("onFailure", onFailure.getAttribute("class"));
        } else {
          events.put("onFailure", "com.selbeto.commons.decision.components.failure.OnFailure");
        }
        // Add data for the event to the parameter list
        String script = XMLUtils.getNodeText(onFailure);
        parameters.put("onFailure.script", script);
      }
    }

    // Setup the decision
    Element decisionElement = XMLUtils.getFirstElement(page, "decision");
    // Stores whatever text the first decision element under the page holds.
    setDecision(XMLUtils.getNodeText(decisionElement));
  }

  public String getDecision() {
    return decision;
  }

  public void setDecision(String decision) {
    this.decision = decision;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getLayout() {
    return layout;
  }

  public void setLayout(String layout) {
    // Blank input leaves the current layout, so a page without a layout attribute keeps "default".
    if (StringUtils.hasText(layout)) {
      this.layout = layout;
    }
  }

  public int getAttempts() {
    return attempts;
  }

  public void setAttempts(int attempts) {
    this.attempts = attempts;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public List<Section> getSections() {
    return sections;
  }

  public void setSections(List<Section> sections) {
    this.sections = sections;
  }

  public Map<String, String> getEvents() {
    return events;
  }

  public void setEvents(Map<String, String> events) {
    this.events = events;
  }

  public Page getPrev() {
    return prev;
  }

  public void setPrev(Page prev) {
    this.prev = prev;
  }

  public Page getNext() {
    return next;
  }

  public void setNext(Page next) {
    this.next = next;
  }

  // AUXILIARY METHODS
  public void setEnabled(String enabled) {
    if (StringUtils.hasText(enabled)) {
      // Blank input keeps the current value, so a page without an enabled attribute stays enabled.
      this.enabled = DatabaseUtils.parseBoolean(enabled);
    }
  }

  public void setAttempts(String attempts) {
    if (StringUtils.hasText(attempts)) {
      // Non-numeric text such as "three" makes Integer.parseInt throw NumberFormatException, which
      // aborts the Page(Element) constructor.
      this.attempts = Integer.parseInt(attempts);
    }
  }

  public String getHtmlDisplay(DecisionAppManager manager, DecisionContext context) {
    StringBuilder display = new StringBuilder();

    // Resolve the layout
    Layout currentLayout = manager.getDecisionApp(context.getAppName()).getLayout(layout);

    // Get the basic template
    Template content = new Template(currentLayout.getDisplay());

    // Placeholders for the final elements
    content.setParseElements(new HashMap<String, String>());

    // Get the dynamic variables and wire up the template variables and params
    Iterator<String> j = content.getVariables().iterator();
    while (j.hasNext()) {
      String variable = j.next();
      String key = variable;
      int idx = 0;
      boolean isDropDownlist = false;
      try {
        // "answer[2]" becomes key "answer" with idx 2, and "colors:list" becomes key "colors"
        // marked as a list. If the index is not a number, parseInt throws before key is cut, so
        // "x[a]" keeps key "x[a]" and idx 0.
        if (key.indexOf("[") > -1 && key.indexOf("]") > -1) {
          idx = Integer.parseInt(key.substring(key.indexOf("[") + 1, key.indexOf("]")));
          key = key.substring(0, key.indexOf("["));
        }
        if (key.indexOf(":list") > -1) {
          isDropDownlist = true;
          key = key.substring(0, key.indexOf(":list"));
        }
      } catch (Exception ex) {
        // Nothing here..
      }
      // Values are tried in order: submitted request value, then page parameter. Names starting
      // with "image" are left as they are. Any other unresolved placeholder is replaced with "" so
      // it does not show in the output.
      if (StringUtils.hasText(context.getParameter(key, idx))) {
        if (isDropDownlist) {
          // Joins every submitted value for the key, each escaped, with ", ", so ["red", "blue"]
          // renders as "red, blue".
          String[] datalist = context.getParameterValues(key);
          StringBuilder temp = new StringBuilder();
          for (int cnt = 0; cnt < datalist.length; cnt++) {
            temp.append(StringUtils.toHtmlValue(datalist[cnt]));
            if (cnt < (datalist.length - 1)) {
              temp.append(", ");
            }
          }
          content.addParseElement("${" + key + ":list}", temp.toString());
        } else {
          // Chooses between the plain placeholder "${key}" and the indexed "${key[idx]}" form, so
          // each variable is replaced with the value it named.
          if (variable.equals(key)) {
            content.addParseElement("${" + key + "}", StringUtils.toHtmlValue(context.getParameter(key)));
          } else {
            content.addParseElement("${" + key + "[" + idx + "]}", StringUtils.toHtmlValue(context.getParameter(key, idx)));
          }
        }
      } else if (StringUtils.hasText(parameters.get(key))) {
        // Uses the original variable as the placeholder, so an indexed variable still receives the
        // whole parameter value.
        content.addParseElement("${" + variable + "}", StringUtils.toHtmlValue(parameters.get(key)));
      } else if (key.startsWith("image")) {
        // disregard images
      } else if (content.getParseElements().containsKey(key)) {
        // element already added
      } else {
        // undefined
        content.addParseElement("${" + variable + "}", "");
      }
    }

    // Display the tabs
    StringBuilder tabsElement = new StringBuilder();
    // Every tab of the app is wrapped in brackets, in the iteration order of the app's tab map.
    Iterator<Tab> tabsList = manager.getDecisionApp(context.getAppName()).getTabs().values().iterator();
    while (tabsList.hasNext()) {
      Tab tab = tabsList.next();
      tabsElement.append(" [");
      tabsElement.append(tab.getHtml());
      tabsElement.append("] ");
    }
    content.addParseElement("${tabs}", tabsElement.toString());

    // Display all the sections
    StringBuilder defaultSection = new StringBuilder();
    Iterator<Section> i = sections.iterator();
    while (i.hasNext()) {
      Section thisSection = i.next();
      StringBuilder sectionElement = new StringBuilder();
      sectionElement.append("<span class=\"section\">");

      // Display unattended content
      Iterator<Content> k = thisSection.getContents().values().iterator();
      while (k.hasNext()) {
        Content thisContent = k.next();
        // Contents with an id other than "default" are published as "${content[id]}" placeholders
        // for the layout to place. The second pass puts the "default" ones at the top of the
        // section's own markup.
        if (!"default".equals(thisContent.getId())) {
          content.addParseElement("${content[" + thisContent.getId() + "]}", thisSection.getContent(context, thisContent, parameters));
        }
      }
      // Display the default content first
      k = thisSection.getContents().values().iterator();
      while (k.hasNext()) {
        Content thisContent = k.next();
        if ("default".equals(thisContent.getId())) {
          sectionElement.append(thisSection.getContent(context, thisContent, parameters));
        }
      }

      // Display all the fields
      Iterator<String> f = thisSection.getOrderedFields().iterator();
      while (f.hasNext()) {
        String key = f.next();
        Field field = thisSection.getFields().get(key);
        sectionElement.append(field.getHtml(context));
      }
      sectionElement.append("</span>");

      // Wire the section if not the default one
      if (!"default".equals(thisSection.getId())) {
        content.addParseElement("${section[" + thisSection.getId() + "]}", sectionElement.toString());
      } else {
        // Default sections get placed all together
        defaultSection.append(sectionElement);
      }
    }

    // Wire in the default section
    content.addParseElement("${sections}", defaultSection.toString());

    // Display the content of this page
    display.append(content.getParsedText());

    // Increase the page view counter
    context.incrementPageView(id);
    return display.toString();
  }

  public boolean processForm(DecisionAppManager manager, DecisionContext context, Map<String, Object> validatorInstances) {
    // Clears errors from an earlier submission first, so only this run's failures remain in the
    // context.
    context.getFormErrors().clear();
    boolean isValid = true;
    Iterator<Section> i = sections.iterator();
    while (i.hasNext()) {
      Section thisSection = i.next();
      Iterator<Field> j = thisSection.getFields().values().iterator();
      while (j.hasNext()) {
        Field field = j.next();
        // validate is called before the && so evaluation never skips it, and every field is
        // checked and reports its error even after an earlier failure.
        isValid = field.validate(manager, context, validatorInstances) && isValid;
      }
    }
    if (isValid) {
      LOG.debug("Form valid..");
    } else {
      LOG.debug("Form invalid..");
    }

    return isValid;
  }
  
  /**
   * Returns the prefixed control name of every field in section order, so a field "age"
   * contributes "decisionage".
   */
  public List<String> getRequestParams() {
    List<String> requestParams = new ArrayList<String>();
    Iterator<Section> i = sections.iterator();
    while (i.hasNext()) {
      Section thisSection = i.next();
      Iterator<Field> j = thisSection.getFields().values().iterator();
      while (j.hasNext()) {
        Field field = j.next();
        requestParams.add(Field.HTML_FIELD_PREFIX + field.getName());
      }
    }
    return requestParams;
  }

  public boolean hasEvent(String eventName) {
    return events.containsKey(eventName);
  }

  public String getEvent(String eventName) {
    return events.get(eventName);
  }

  /**
   * True only when the decision text is non-blank; null or whitespace counts as no decision.
   */
  public boolean hasDecision() {
    return StringUtils.hasText(decision);
  }

  public String getParam(String name) {
    return parameters.get(name);
  }

  /**
   * Searches sections in list order and returns the first field whose name matches, or null when
   * none does.
   */
  public Field getField(String name) {
    Iterator<Section> i = sections.iterator();
    while (i.hasNext()) {
      Section thisSection = i.next();
      Iterator<Field> j = thisSection.getFields().values().iterator();
      while (j.hasNext()) {
        Field field = j.next();
        if (name.equals(field.getName())) {
          return field;
        }
      }
    }
    return null;
  }
}
