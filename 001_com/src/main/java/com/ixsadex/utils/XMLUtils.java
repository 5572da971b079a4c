/*
 * Small XML helpers: parse a string into a namespace-aware DOM, pick the first node an XPath
 * expression finds, and serialise a node back to text.
 */
package com.ixsadex.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils {

  /** Serialise without the XML declaration. */
  public static final int OMIT_XML = 1;

  public static Document loadDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness lets local-name() tests and getElementsByTagNameNS match elements in any
    // namespace.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  public static Node getNode(String xpath, Document document) throws XPathExpressionException {
    // Returns the first match in document order, or null when nothing matches.
    return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
  }

  public static String toString(Node node, int flag) throws TransformerException {
    // A null node gives null rather than an exception, so getNode's result can be passed straight
    // in.
    if (node == null) {
      return null;
    }
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // Any flag other than OMIT_XML keeps the declaration.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, flag == OMIT_XML ? "yes" : "no");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(node), new StreamResult(writer));
    return writer.toString();
  }
}
