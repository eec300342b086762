/*
 * Holds one content element's id and direct text for a section to fill and display.
 */
package com.selbeto.commons.decision.ui;

import com.selbeto.commons.text.StringUtils;
import com.selbeto.commons.xml.XMLUtils;

import org.w3c.dom.Element;

/**
 * A piece of text in a section, with ${name} placeholders filled when displayed
 */
public class Content {

  /**
   * Content without an id attribute uses default, so a second such content in a section replaces
   * the first there.
   */
  private String id = "default";
  private String text = "";

  public Content(Element content) {
    if (StringUtils.hasText(content.getAttribute("id"))) {
      id = content.getAttribute("id");
    }
    text = XMLUtils.getNodeText(content);
  }

  public String getId() {
    return id;
  }

  public String getText() {
    return text;
  }
}
