package com.selbeto.commons.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A text with ${name} placeholders, each replaced by the value kept for the whole placeholder
 */
public class Template {

  private String text = null;
  private Map<String, String> parseElements = new LinkedHashMap<String, String>();

  public Template(String text) {
    this.text = text;
  }

  public Map<String, String> getParseElements() {
    return parseElements;
  }

  public void setParseElements(Map<String, String> parseElements) {
    this.parseElements = parseElements;
  }

  public void addParseElement(String placeholder, String value) {
    parseElements.put(placeholder, value);
  }

  /**
   * @return the names between "${" and "}", each once, in the order they appear
   */
  public List<String> getVariables() {
    List<String> variables = new ArrayList<String>();
    int start = text.indexOf("${");
    while (start > -1) {
      int end = text.indexOf("}", start);
      if (end == -1) {
        break;
      }
      String name = text.substring(start + 2, end);
      if (!variables.contains(name)) {
        variables.add(name);
      }
      start = text.indexOf("${", end);
    }
    return variables;
  }

  /**
   * @return the text with every kept placeholder replaced; the others stay as written
   */
  public String getParsedText() {
    StringBuilder parsed = new StringBuilder();
    int last = 0;
    int start = text.indexOf("${");
    while (start > -1) {
      int end = text.indexOf("}", start);
      if (end == -1) {
        break;
      }
      String placeholder = text.substring(start, end + 1);
      parsed.append(text, last, start);
      parsed.append(parseElements.containsKey(placeholder) ? parseElements.get(placeholder) : placeholder);
      last = end + 1;
      start = text.indexOf("${", last);
    }
    parsed.append(text.substring(last));
    return parsed.toString();
  }
}
