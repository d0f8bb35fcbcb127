/*
 * Turns a transformation result, an error code and a message into the XML reply string that
 * getResonsedata returns.
 */
package de.sollezo.demail.avpdfserver.socket;

import de.sollezo.demail.avpdfserver.FopReturnCodes;
import de.sollezo.demail.avpdfserver.XML.XMLResponseBulder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

public class SocketResponse {

    static final Logger log = Logger.getLogger(SocketResponse.class);
    
    private String resonsedata;
    private String errormsg;

   /**
    * Starts both strings empty rather than null.
    */
   private void init() {
        log.debug("entering init");
        resonsedata = "";
        errormsg = "";
    }

    public SocketResponse() {
        log.debug("entering ctor");
        init();
    }
    
    /**
     * If building the reply fails, the exception message is kept in errormsg and a second reply is
     * built with no PDF and FOP_OTHER_ERROR. Exceptions from that second build are thrown, so any
     * returned value is true.
     */
    public boolean processResponse(byte[] transformresult, int errorcode, String errormsg) throws TransformerException, ParserConfigurationException {
        log.debug("entering processResponse");
        boolean result = false;
        
        try {
            this.resonsedata = XMLResponseBulder.buildXMLResponse(transformresult, errorcode, errormsg);
            result = true;
        } catch (TransformerException | ParserConfigurationException ex) {
            this.errormsg = ex.getMessage();
            log.fatal(ex);
        }
        
        // if there is an error on building the response, send it back this way with an unset pdf
        if (!result) {
            this.resonsedata = XMLResponseBulder.buildXMLResponse(null, FopReturnCodes.FOP_OTHER_ERROR, this.errormsg);
            result = true;
        }
        
        return result;
    }
    
    public String getResonsedata() {
        return resonsedata;
    }

    public String getErrormsg() {
        return errormsg;
    }
}
