/*
 * Turns XML-wrapped chat text into section-sign colour codes. An element named after a colour
 * writes § plus its hex index before its text and §r after it. Any other element passes only its
 * text through. Input that fails to parse comes back as given.
 */
package util;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ColorParser {
  /**
   * Chat colours in the order of their codes, 0 to f.
   */
  private static final List<String> COLORS = Arrays.asList("black", "dark_blue", "dark_green", "dark_aqua",
      "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
      "yellow", "white");
  
  /**
   * Text that is not XML comes back unchanged.
   */
  public static String parseColors(String text) {
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // DefaultHandler ignores warnings and errors that it is handed. Fatal parse errors still
      // throw and reach the catch below.
      builder.setErrorHandler(new DefaultHandler());
      return parse(builder.parse(new InputSource(new StringReader(text))).getDocumentElement());
    } catch (Exception e) {
      return text;
    }
  }
  
  private static String parse(Node node) {
    if (node instanceof Text) {
      return node.getNodeValue();
    }
    // For example, red is index 12 and gives §c. Nesting dark_blue around green gives §1§a before
    // the text and §r§r after it.
    int color = COLORS.indexOf(node.getNodeName());
    StringBuilder result = new StringBuilder();
    if (color >= 0) {
      result.append('§').append(Integer.toHexString(color));
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      result.append(parse(child));
    }
    if (color >= 0) {
      result.append("§r");
    }
    return result.toString();
  }
}
