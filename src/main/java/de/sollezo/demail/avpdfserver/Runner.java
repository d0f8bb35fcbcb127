/*
 * Serves PDF conversion requests one at a time over a socket. The constructor creates the socket
 * wrapper and starts its thread, and run calls processRequest in a loop until the stopped flag is
 * set. Each request is read as XML and checked for its pdf_mode, then answered with a version
 * line, an error response or the converted PDF. All errorAndClose overloads end in the
 * three-argument form, so each error path builds and writes one response through
 * XMLResponseBulder.
 */
package de.sollezo.demail.avpdfserver;

import de.sollezo.demail.avpdfserver.FOP.FopConverter;
import de.sollezo.demail.avpdfserver.FOP.FopPDFModes;
import de.sollezo.demail.avpdfserver.XML.XMLReader;
import de.sollezo.demail.avpdfserver.XML.XMLResponseBulder;
import de.sollezo.demail.avpdfserver.config.DefaultSettings;
import de.sollezo.demail.avpdfserver.socket.AVPDFSocket;

import java.io.IOException;
import java.net.Socket;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * runnable for process socket request
 *
 */

public class Runner implements Runnable {

    static final Logger log = Logger.getLogger(Runner.class);

    private final AVPDFSocket serverSocket;
    /**
     * Volatile because Stop is called from another thread while run reads the flag; it is checked
     * only after each processRequest returns, so a stop waits for the current request to finish.
     */
    private volatile boolean stopped = false;

    private static final String PDFMODE_GETVERSION = "-1";

    public Runner(int port) throws IOException
    {
        log.info("create Runner");
        // Either call can throw IOException, which leaves the runner unconstructed; ServiceControl
        // then logs it and never enters its wait loop.
        serverSocket = new AVPDFSocket(port, this);
        serverSocket.startThread();
    }

    public boolean isRunning() {
        return !stopped;
    }

    private void processRequest() {
        log.debug("entering processRequest");
        /*
         * accept socket request
         */
        try (final Socket socket = serverSocket.getSocket().accept()) {
            log.info("new request received");

            /*
             * read xml and check pdf mode
             */
            String pdf_mode = null;
            byte[] xmlFile = null;
            byte[] xslFile = null;

            /*
             * read input data
             */
            final String rawXML = serverSocket.readFromSocket(socket);
            final Document xmlDoc;

            /*
             * first read and verify request
             */
            log.debug("verify and read xml");
            try {
                // A request that cannot be parsed gets FOP_INVALID_XML_REQUEST with the parser
                // message appended, e.g. "invalid xml request: m", and processing stops.
                xmlDoc = XMLReader.readXml(rawXML);
            } catch (SAXException | IOException | ParserConfigurationException ex) {
                errorAndClose(FopReturnCodes.FOP_INVALID_XML_REQUEST, ex, socket);
                return;
            }

            /*
             * read vars from xml
             */
            log.debug("read vars from xml");
            try {
                log.debug("reading '/xml/params/pdf_mode' from request!");
                pdf_mode = XMLReader.getTextByXpath(xmlDoc, "/xml/params/pdf_mode");
            } catch (XPathExpressionException ex) {
                // On an XPath failure pdf_mode stays null, and the mode check below decides what
                // that means.
                log.fatal("error on reading '/xml/params/pdf_mode' from request!", ex);
            }

            // Three outcomes: an invalid mode answers FOP_NO_PDF_MODE, the version mode answers
            // the server version through versionAndClose, and any other mode goes on to the
            // conversion.
            if (!FopPDFModes.isValid(pdf_mode)) {
                errorAndClose(FopReturnCodes.FOP_NO_PDF_MODE, socket);
            } else if (FopPDFModes.isMode(FopPDFModes.FOP_MODE_VERSION, pdf_mode)) {
                versionAndClose(socket);
            } else {
                // retnum stays FOP_SUCCESS on this path; every failure leaves through
                // errorAndClose with its own code instead of changing it.
                int retnum = FopReturnCodes.FOP_SUCCESS;
                byte[] transformres = null;
                String errorMsg = FopReturnCodes.encode(retnum);

                try {
                    if (PDFMODE_GETVERSION.equalsIgnoreCase(pdf_mode)) {
                        log.debug("request version");
                        errorMsg = FopConverter.VERSION_INFO;
                    } else {
                        log.debug("request pdf");

                        log.debug("reading '/xml/xml_file' from request!");
                        // Both documents arrive Base64-encoded in the request and are decoded to
                        // raw bytes before the null checks below.
                        xmlFile = DatatypeConverter.parseBase64Binary(XMLReader.getTextByXpath(xmlDoc, "/xml/xml_file"));

                        log.debug("reading '/xml/xsl_file' from request!");
                        xslFile = DatatypeConverter.parseBase64Binary(XMLReader.getTextByXpath(xmlDoc, "/xml/xsl_file"));

                        if (null == xmlFile) {
                            errorAndClose(FopReturnCodes.FOP_NO_XML_FILE, socket);
                            return;
                        }
                        if (null == xslFile) {
                            errorAndClose(FopReturnCodes.FOP_NO_XSL_FILE, socket);
                            return;
                        }

                        // The last argument is true only when the mode string is "1" in any case;
                        // a null result is answered with FOP_CONVERSION_ERROR.
                        transformres = FopConverter.transformXMLToPDF(xmlFile, xslFile, "1".equalsIgnoreCase(pdf_mode));
                        if (null == transformres) {
                            errorAndClose(FopReturnCodes.FOP_CONVERSION_ERROR, socket);
                            return;
                        }
                    }
                } catch (IOException | XPathExpressionException ex) {
                    /*
                     *  catch processing errors
                     */
                    log.fatal("error on processing request!", ex);
                    // The exception text becomes the message; when it is null or empty,
                    // errorAndClose falls back to the text for FOP_OTHER_ERROR.
                    errorAndClose(FopReturnCodes.FOP_OTHER_ERROR, ex.getMessage(), socket);
                    return;
                }
                try {
                    // On the VERSION_INFO path transformres is still null, so the response carries
                    // only the code and errorMsg.
                    String answer = XMLResponseBulder.buildXMLResponse(transformres, retnum, errorMsg);
                    log.debug("send answer to socket " + answer);
                    serverSocket.writeAnswerAndClose(socket, answer);
                } catch (TransformerException ex) {
                    log.fatal(ex);
                    errorAndClose(FopReturnCodes.FOP_OTHER_ERROR, ex.getMessage(), socket);
                    return;
                }
            }
        } catch (Throwable ex) {
            // Catching Throwable keeps one failing request, including exceptions thrown by the
            // answer helpers, from ending the run loop; the failure is only logged.
            log.fatal(ex);
        }
    }

    @Override
    public void run()
    {
        try {
            while (isRunning()) {
                processRequest();
            }
        } finally {
            try {
                // Closes the listening socket once the loop ends; the null checks cover a wrapper
                // that holds no socket.
                if (null != serverSocket && null != serverSocket.getSocket()) {
                    serverSocket.getSocket().close();
                }
            } catch (IOException ex) {
                log.error("Socketfehler: " + ex.getMessage());
            }
        }
        stopped = true;
    }

    /**
     *
     * generic error function
     *
     * @param errorCode
     * @param errorMessage
     * @param socket
     * @throws IOException
     */
    private void errorAndClose(final int errorCode, final String errorMessage, final Socket socket) throws IOException {
        log.debug("entering errorAndClose");
        String xmlRes = "";
        String errorMsg = errorMessage;
        // A null or empty message falls back to the code's own text, e.g. code -302 gives "no
        // pdf_mode".
        if (null == errorMessage || errorMsg.isEmpty()) {
            errorMsg = FopReturnCodes.encode(errorCode);
        }
        try {
            // If building the XML fails, xmlRes stays the empty string, and that empty answer is
            // still written to the socket.
            xmlRes = XMLResponseBulder.buildXMLResponse(null, errorCode, errorMsg);
        } catch (TransformerException | ParserConfigurationException ex) {
            log.fatal(ex);
        }

        // In this class FOP_SUCCESS reaches here only from versionAndClose, so it is logged as
        // info rather than as an error.
        if (FopReturnCodes.FOP_SUCCESS == errorCode) {
            log.info("Success: " + errorMsg);
        } else {
            log.error("Error " + errorCode + ": " + errorMsg);
        }
        serverSocket.writeAnswerAndClose(socket, xmlRes);
        log.debug("leaving errorAndClose");
    }

    /**
     *
     * generic error function
     *
     * @param errorCode
     * @param socket
     * @throws IOException
     */
    private void errorAndClose(final int errorCode, final Socket socket) throws IOException {
        errorAndClose(errorCode, FopReturnCodes.encode(errorCode), socket);
    }

    /**
     *
     * error function with details exception
     *
     * @param errorCode
     * @param ex
     * @param socket
     * @throws IOException
     */
    private void errorAndClose(final int errorCode, final Exception ex, final Socket socket) throws IOException {
        log.debug("entering errorAndClose(int errorCode, Exception ex, final Socket socket)");
        String msg = FopReturnCodes.encode(errorCode);
        if (null != ex) {
            msg += ": " + ex.getMessage();
        }
        errorAndClose(errorCode, msg, socket);
    }

    /**
     *
     * mode get version
     *
     * @param socket
     * @throws IOException
     */
    private void versionAndClose(final Socket socket) throws IOException {
        log.debug("entering versionAndClose(final Socket socket)");
        // Reuses the error path with FOP_SUCCESS, so the version text is sent as the message of a
        // success response with no PDF.
        errorAndClose(FopReturnCodes.FOP_SUCCESS, "Online (Version: " + DefaultSettings.VERSION + " )", socket);
    }

    public void Stop() {
        // Does not close anything itself; run closes the socket in its finally block after leaving
        // the loop.
        stopped = true;
    }
}
