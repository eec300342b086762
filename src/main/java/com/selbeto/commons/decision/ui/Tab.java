/*
 * Holds a tab's label and href and renders them as a link.
 */
package com.selbeto.commons.decision.ui;

import com.selbeto.commons.text.StringUtils;

import org.w3c.dom.Element;

/**
 * A link shown in every page's ${tabs}
 */
public class Tab {

  private String label = "";
  private String href = "";

  public Tab(Element tab) {
    label = tab.getAttribute("label");
    href = tab.getAttribute("href");
  }

  public String getHtml() {
    // The href is escaped for an attribute and the label as content: label One with href /one
    // gives an anchor to /one reading One.
    return "<a href=\"" + StringUtils.toHtmlValue(href) + "\">" + StringUtils.toHtml(label) + "</a>";
  }
}
