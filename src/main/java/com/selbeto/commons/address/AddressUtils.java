/*
 * Holds lookup tables for countries, US states and Canadian provinces, each an insertion-ordered
 * map from id to display name, and finds an id back from a name. The state maps are filled from
 * literal code and name pairs through toMap. The country map is created empty by its field
 * initializer and filled by the static block, which runs after all field initializers, so every
 * table is complete before any caller can read it.
 */
package com.selbeto.commons.address;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Countries and states by id, with their names
 */
public class AddressUtils {

  /**
   * Every ISO country, keyed by its English name in upper case
   */
  public static final Map<String, String> COUNTRIES = new LinkedHashMap<String, String>();
  /**
   * The 50 US states and DC by postal code
   */
  public static final Map<String, String> US_STATES = toMap(
      "AL", "Alabama", "AK", "Alaska", "AZ", "Arizona", "AR", "Arkansas", "CA", "California",
      "CO", "Colorado", "CT", "Connecticut", "DE", "Delaware", "DC", "District of Columbia",
      "FL", "Florida", "GA", "Georgia", "HI", "Hawaii", "ID", "Idaho", "IL", "Illinois",
      "IN", "Indiana", "IA", "Iowa", "KS", "Kansas", "KY", "Kentucky", "LA", "Louisiana",
      "ME", "Maine", "MD", "Maryland", "MA", "Massachusetts", "MI", "Michigan", "MN", "Minnesota",
      "MS", "Mississippi", "MO", "Missouri", "MT", "Montana", "NE", "Nebraska", "NV", "Nevada",
      "NH", "New Hampshire", "NJ", "New Jersey", "NM", "New Mexico", "NY", "New York",
      "NC", "North Carolina", "ND", "North Dakota", "OH", "Ohio", "OK", "Oklahoma", "OR", "Oregon",
      "PA", "Pennsylvania", "RI", "Rhode Island", "SC", "South Carolina", "SD", "South Dakota",
      "TN", "Tennessee", "TX", "Texas", "UT", "Utah", "VT", "Vermont", "VA", "Virginia",
      "WA", "Washington", "WV", "West Virginia", "WI", "Wisconsin", "WY", "Wyoming");
  /**
   * The Canadian provinces and territories by postal code
   */
  public static final Map<String, String> CANADA_STATES = toMap(
      "AB", "Alberta", "BC", "British Columbia", "MB", "Manitoba", "NB", "New Brunswick",
      "NL", "Newfoundland and Labrador", "NS", "Nova Scotia", "NT", "Northwest Territories",
      "NU", "Nunavut", "ON", "Ontario", "PE", "Prince Edward Island", "QC", "Quebec",
      "SK", "Saskatchewan", "YT", "Yukon");

  static {
    // Countries come from the JDK's ISO codes, so the id stored for a country is its upper-cased
    // English name rather than a code.
    for (String code : Locale.getISOCountries()) {
      String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
      COUNTRIES.put(name.toUpperCase(Locale.ENGLISH), name);
    }
  }

  private static Map<String, String> toMap(String... idsAndNames) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    // Arguments are read as id, name pairs, so their count must be even: "AL", "Alabama" puts AL
    // to Alabama.
    for (int i = 0; i < idsAndNames.length; i += 2) {
      map.put(idsAndNames[i], idsAndNames[i + 1]);
    }
    return map;
  }

  /**
   * @return the id whose name equals the trimmed value, ignoring case, or null
   */
  public static String getIdFromValue(Map<String, String> map, String value) {
    if (value == null) {
      return null;
    }
    for (Map.Entry<String, String> entry : map.entrySet()) {
      // The first match in map order wins; " texas " on US_STATES trims, matches Texas ignoring
      // case and returns TX.
      if (entry.getValue().equalsIgnoreCase(value.trim())) {
        return entry.getKey();
      }
    }
    return null;
  }
}
