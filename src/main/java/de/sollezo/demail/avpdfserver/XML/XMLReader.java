/*
 * parses an XML string in memory into a DOM document and reads string values from it by XPath;
 * callers parse once with readXml and then query the returned document with getTextByXpath.
 */
package de.sollezo.demail.avpdfserver.XML;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLReader {
	static final Logger log = Logger.getLogger(XMLReader.class);

	public static Document readXml(String xml) throws SAXException, IOException, ParserConfigurationException {
		log.debug("entering readXml");
		// the factory keeps its default settings, so the parser is not namespace aware, and
		// malformed input ends in a SAXException.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static String getTextByXpath(Document doc, String xpath) throws XPathExpressionException {
		log.debug("entering getTextByXpath: " + xpath);
		// evaluate without a return type gives the string value of the result, which is the empty
		// string when nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
	}
}
