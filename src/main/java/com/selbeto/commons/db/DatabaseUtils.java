/*
 * Turns loose yes-or-no text into a boolean.
 */
package com.selbeto.commons.db;

/**
 * Value conversions for database and definition fields
 */
public class DatabaseUtils {

  /**
   * @return true for true, t, yes, y, on and 1 in any case, else false
   */
  public static boolean parseBoolean(String value) {
    if (value == null) {
      return false;
    }
    // Trimming first means " Yes " counts as true, while anything unlisted, including an empty
    // string, is false.
    String text = value.trim().toLowerCase();
    return "true".equals(text) || "t".equals(text) || "yes".equals(text) || "y".equals(text)
        || "on".equals(text) || "1".equals(text);
  }
}
