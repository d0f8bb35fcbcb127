/*
 * Holds one parsed request. processRAWData keeps the raw text, parses it as XML, and reads the pdf
 * mode followed by the base64 report and stylesheet from fixed XPath locations, which the getters
 * then expose. A version request skips both documents and leaves them null. A false result means
 * the input was empty or an XPath lookup failed, and in the latter case getErrormsg holds the
 * exception message. Parse failures are thrown to the caller instead.
 */
package de.sollezo.demail.avpdfserver.socket;

import de.sollezo.demail.avpdfserver.XML.XMLReader;

import java.io.IOException;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SocketRequest {

   static final Logger log = Logger.getLogger(SocketRequest.class);
   
   private static final String XML_PDFMODE_PATH = "/xml/params/pdf_mode";
   private static final String XML_XMLREPORT_PATH = "/xml/xml_file";
   private static final String XML_STYLESHEET_PATH = "/xml/xsl_file";
   
   private int pdf_mode;
   private byte[] xmlreport;
   private byte[] stylesheet;
   private String rawdata;
   private String errormsg;
   
   
   /**
    * Resets every field to its empty state; errormsg starts as an empty string, not null, so
    * callers can read it even after a success.
    */
   private void init() {
       log.debug("entering init");
       
       pdf_mode = RequestPDFMode.PDF_MODE_UNDEF;
       xmlreport = null;
       stylesheet = null;
       rawdata = null;
       errormsg = "";
       
   }
    public SocketRequest() {
        log.debug("entering ctor");
        init();
    }
    
    /**
     * Every mode except the version query needs the report, an undefined mode included.
     */
    private boolean PDFModeNeedsXMLReport() {
        log.debug("entering PDFModeNeedsXMLReport()");
        return (pdf_mode != RequestPDFMode.PDF_MODE_VERSION);
    }
    
    private boolean PDFModeNeedsStylesheet() {
        log.debug("entering PDFModeNeedsStylesheet()");
        return (pdf_mode != RequestPDFMode.PDF_MODE_VERSION);
    }
    
    public boolean processRAWData(String rawdata) throws SAXException, IOException, ParserConfigurationException {
        log.debug("entering processRAWData");
        this.rawdata = rawdata;
        boolean result = false;
        
        // Null or empty input returns false without parsing and leaves errormsg unchanged.
        if (StringUtils.isNotEmpty(rawdata)) {
            log.debug("verify and read xml");
            // verify the xml
            Document xmlDoc = XMLReader.readXml(rawdata);
            
            log.debug("read vars from xml");
            // fill vars
            try {
                log.fatal("reading '" + XML_PDFMODE_PATH + "' from request!");
                String pdf_mode_str = XMLReader.getTextByXpath(xmlDoc, XML_PDFMODE_PATH);
                pdf_mode = RequestPDFMode.decode(pdf_mode_str);
                
                if (PDFModeNeedsXMLReport()) {
                    log.debug("reading '" + XML_XMLREPORT_PATH + "' from request!");
                    // parseBase64Binary turns the base64 text of the element into the raw bytes of
                    // the report.
                    xmlreport = DatatypeConverter.parseBase64Binary(XMLReader.getTextByXpath(xmlDoc, XML_XMLREPORT_PATH));
                }
                
                if (PDFModeNeedsStylesheet()) {
                    log.debug("reading '" + XML_STYLESHEET_PATH + " ' from request!");
                    stylesheet = DatatypeConverter.parseBase64Binary(XMLReader.getTextByXpath(xmlDoc, XML_STYLESHEET_PATH));
                }
                
                // everything is allright
                result = true;
                
            } catch (XPathExpressionException ex) {
                log.fatal("error on processing request!", ex);
                errormsg = ex.getMessage();
            }
        }
        
        log.debug("leaving processRAWData: " + result);
        return result;
    }

    public int getPdf_mode() {
        return pdf_mode;
    }

    public byte[] getXmlreport() {
        return xmlreport;
    }

    public byte[] getStylesheet() {
        return stylesheet;
    }

    public String getRawdata() {
        return rawdata;
    }

    public String getErrormsg() {
        return errormsg;
    }

    
}
