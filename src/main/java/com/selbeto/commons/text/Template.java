/*
 * Scans text for ${name} placeholders, lists their names, and substitutes values registered under
 * the full placeholder, leaving any unregistered placeholder as written. Section.getContent uses
 * it by reading getVariables, adding one value per name, then calling getParsedText.
 */
package com.selbeto.commons.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with ${name} placeholders, each replaced by the value kept for the whole placeholder
 */
public class Template {

  /**
   * Group 1 is the name up to the first closing brace, so ${a} yields a and braces cannot nest.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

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

  /**
   * The key must be the whole placeholder, such as ${a}, not the bare name a.
   */
  public void addParseElement(String placeholder, String value) {
    parseElements.put(placeholder, value);
  }

  /**
   * @return the names between "${" and "}", each once, in the order they appear
   */
  public List<String> getVariables() {
    List<String> variables = new ArrayList<String>();
    Matcher matcher = PLACEHOLDER.matcher(text);
    while (matcher.find()) {
      if (!variables.contains(matcher.group(1))) {
        variables.add(matcher.group(1));
      }
    }
    return variables;
  }

  /**
   * @return the text with every kept placeholder replaced; the others stay as written
   */
  public String getParsedText() {
    StringBuilder parsed = new StringBuilder();
    Matcher matcher = PLACEHOLDER.matcher(text);
    while (matcher.find()) {
      String value = parseElements.containsKey(matcher.group()) ? parseElements.get(matcher.group()) : matcher.group();
      // quoteReplacement keeps $ and backslash in values literal instead of being read as group
      // references.
      matcher.appendReplacement(parsed, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(parsed);
    return parsed.toString();
  }
}
