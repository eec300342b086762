/*
 * Turns a section element into ordered maps of its direct content and field children. At display
 * time it fills a content's placeholders from the user's context, falling back to the page
 * parameters.
 */
package com.selbeto.commons.decision.ui;

import com.selbeto.commons.decision.engine.DecisionContext;
import com.selbeto.commons.text.StringUtils;
import com.selbeto.commons.text.Template;
import com.selbeto.commons.xml.XMLUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A section of a page: its contents by id and its fields, both in document order
 */
public class Section {

  private String id = "default";
  private Map<String, Content> contents = new LinkedHashMap<String, Content>();
  private Map<String, Field> fields = new LinkedHashMap<String, Field>();

  public Section(Element section) {
    if (StringUtils.hasText(section.getAttribute("id"))) {
      id = section.getAttribute("id");
    }
    for (Element contentElement : XMLUtils.getElements(section, "content")) {
      Content content = new Content(contentElement);
      // Unnamed contents all share the id default, and any repeated id replaces the earlier entry.
      contents.put(content.getId(), content);
    }
    // Fields sharing a name, such as radio buttons, each keep their own key
    for (Element fieldElement : XMLUtils.getElements(section, "field")) {
      Field field = new Field(fieldElement);
      // The key is the count so far plus the name, so two fields named color become 0:color and
      // 1:color.
      fields.put(fields.size() + ":" + field.getName(), field);
    }
  }

  public String getId() {
    return id;
  }

  public Map<String, Content> getContents() {
    return contents;
  }

  public Map<String, Field> getFields() {
    return fields;
  }

  /**
   * Returns a copy of the keys, so callers may reorder it without touching the section.
   */
  public List<String> getOrderedFields() {
    return new ArrayList<String>(fields.keySet());
  }

  /**
   * Fills each ${name} of the content from the context parameter, else the page parameter, else ""
   */
  public String getContent(DecisionContext context, Content content, Map<String, String> pageParameters) {
    Template template = new Template(content.getText());
    for (String name : template.getVariables()) {
      String value = context.getParameter(name);
      // A blank context value also falls back; when neither source has a value, toHtmlValue(null)
      // gives "", so the placeholder disappears.
      if (!StringUtils.hasText(value)) {
        value = pageParameters.get(name);
      }
      template.addParseElement("${" + name + "}", StringUtils.toHtmlValue(value));
    }
    return template.getParsedText();
  }
}
