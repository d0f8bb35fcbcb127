/*
 * Turns a result into a small XML envelope: a root element named xml holding error_code, error_msg
 * and pdf_file, with the PDF bytes in pdf_file as Base64 text. The DOM is built in memory and
 * written through an identity Transformer into a String, which is returned. Parser and transformer
 * failures propagate as exceptions.
 */
package de.sollezo.demail.avpdfserver.XML;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLResponseBulder {
	static final Logger log = Logger.getLogger(XMLResponseBulder.class);

	public static String buildXMLResponse(byte[] response, int errorcode, String errormessage) throws TransformerException, ParserConfigurationException {
		log.debug("entering buildXMLResponse");

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		log.debug("docBuilder.newDocument()");
		Document doc = docBuilder.newDocument();
		
		Element rootElement = doc.createElement("xml");
		doc.appendChild(rootElement);
		
		log.debug("doc.createElement(\"error_code\")");
		Element xmlerrorcode = doc.createElement("error_code");
		// The code is written as plain decimal text, e.g. -10 becomes "-10".
		xmlerrorcode.appendChild(doc.createTextNode(String.valueOf(errorcode)));
		rootElement.appendChild(xmlerrorcode);
		
		log.debug("doc.createElement(\"error_msg\")");
		Element xmlerrormsg = doc.createElement("error_msg");
		xmlerrormsg.appendChild(doc.createTextNode(errormessage));
		rootElement.appendChild(xmlerrormsg);
		
		log.debug("doc.createElement(\"pdf_file\")");
		// Without a PDF the element is still added, just empty, so the response carries all three
		// children.
		Element xmlpdffile = doc.createElement("pdf_file");
		
		if(null != response) {
		    log.debug("xmlpdffile.setNodeValue(Base64.encodeBase64String(response))");
		    // Base64 turns the binary PDF into characters that are legal in XML text.
		    xmlpdffile.appendChild(doc.createTextNode(Base64.encodeBase64String(response)));
		}
		rootElement.appendChild(xmlpdffile);

		log.debug("transformerFactory = TransformerFactory.newInstance()");
		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		log.debug("transformer = transformerFactory.newTransformer()");
		Transformer transformer = transformerFactory.newTransformer();
		// Because the output goes to a StringWriter, this only sets the encoding named in the XML
		// declaration; the String's bytes are produced later by whoever writes it out.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

		log.debug("domSource = new DOMSource(doc)");
		DOMSource domSource = new DOMSource(doc);
		
		log.debug("writer = new StringWriter()");
		StringWriter writer = new StringWriter();
		
		log.debug("streamRes = new StreamResult(writer)");
		StreamResult streamRes = new StreamResult(writer);

		log.debug("transformer.transform(domSource, streamRes)");
		transformer.transform(domSource, streamRes);

		log.debug("result = writer.toString()");
	    String result = writer.toString();
        
        log.debug("leaving buildXMLResponse: "+result);
		return result;
	}	
}
