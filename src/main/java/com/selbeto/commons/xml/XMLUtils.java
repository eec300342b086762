/*
 * Walks only the immediate children of a DOM element, either selecting child elements by tag name
 * or joining text nodes; getFirstElement is getElements followed by taking the first.
 */
package com.selbeto.commons.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Reads the direct children and text of DOM elements
 */
public class XMLUtils {

  /**
   * @return the first direct child element with this name, or null
   */
  public static Element getFirstElement(Element parent, String name) {
    List<Element> elements = getElements(parent, name);
    return elements.isEmpty() ? null : elements.get(0);
  }

  /**
   * @return the direct child elements with this name, in document order
   */
  public static List<Element> getElements(Element parent, String name) {
    List<Element> elements = new ArrayList<Element>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      // Deeper descendants with the same name are never returned, because only siblings of the
      // first child are visited.
      if (node instanceof Element && name.equals(node.getNodeName())) {
        elements.add((Element) node);
      }
    }
    return elements;
  }

  /**
   * @return the element's text and CDATA, or null for a null element
   */
  public static String getNodeText(Element element) {
    if (element == null) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      // CDATA sections extend Text, so they are included; comments and nested element text are
      // skipped, and an empty element gives "".
      if (node instanceof Text) {
        text.append(node.getNodeValue());
      }
    }
    return text.toString();
  }
}
