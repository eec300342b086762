/*
 * Stores a layout element's direct text and CDATA as its display string; text inside nested child
 * elements is not included.
 */
package com.selbeto.commons.decision.ui;

import com.selbeto.commons.xml.XMLUtils;

import org.w3c.dom.Element;

/**
 * The template text that a page is rendered through
 */
public class Layout {

  private String display = "";

  public Layout(Element layout) {
    display = XMLUtils.getNodeText(layout);
  }

  public String getDisplay() {
    return display;
  }
}
