/*
 * Supplies null-tolerant checks and HTML escaping for the text the decision pages build.
 */
package com.selbeto.commons.text;

/**
 * Text helpers used when building HTML and reading definitions
 */
public class StringUtils {

  /**
   * @param value
   * @return true when value is not null and has a non-blank character
   */
  public static boolean hasText(String value) {
    return value != null && value.trim().length() > 0;
  }

  /**
   * Escapes text for use as element content, null gives ""
   *
   * @param value
   * @return the escaped text
   */
  public static String toHtml(String value) {
    if (value == null) {
      return "";
    }
    // Ampersands are replaced first so the entities added next aren't escaped again: "a<b" gives
    // "a&lt;b", not "a&amp;lt;b".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Escapes text for use inside a single or double quoted attribute value, null gives ""
   *
   * @param value
   * @return the escaped text
   */
  public static String toHtmlValue(String value) {
    // Quotes are escaped after toHtml, so the result can sit inside either quote style.
    return toHtml(value).replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Replaces every occurrence of find literally; a null replacement removes it
   *
   * @param value
   * @param find
   * @param replacement
   * @return the new text
   */
  public static String replace(String value, String find, String replacement) {
    // All occurrences are replaced without regular expressions, so a find of "." matches only a
    // literal dot.
    return value.replace(find, replacement == null ? "" : replacement);
  }
}
