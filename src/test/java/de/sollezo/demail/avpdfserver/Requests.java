/*
 * builds requests as a client sends them and reads answers back: request wraps Base64-encoded XML
 * and stylesheet in the XML envelope, send writes it on a new socket and parses the reply, and
 * text and pdf pick elements out of that reply.
 */
package de.sollezo.demail.avpdfserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import de.sollezo.demail.avpdfserver.XML.XMLReader;

import org.w3c.dom.Document;

/**
 * test helper: requests as a client sends them, and the answer read back
 */
public class Requests {

    public static final String VERSION_REQUEST = "<xml><params><pdf_mode>-1</pdf_mode></params></xml>";

    public static final byte[] XML = "<letter><to>Alice</to></letter>".getBytes(StandardCharsets.UTF_8);

    /** a stylesheet that writes the letter as text */
    public static final byte[] TEXT_XSL = stylesheet("<fo:block>Dear <xsl:value-of select=\"letter/to\"/></fo:block>");

    /** a stylesheet that draws a box and writes no text, which PDF/A-1b allows without fonts */
    public static final byte[] BOX_XSL = stylesheet(
            "<fo:block-container height=\"30mm\" border=\"1pt solid black\" background-color=\"#ccccff\"><fo:block/></fo:block-container>");

    /**
     * wraps a body in a stylesheet rendering one A4 page of 210 by 297 mm; the template matches
     * the root, so XPath in the body is relative to it, e.g. letter/to.
     */
    static byte[] stylesheet(String body) {
        return ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><xsl:template match=\"/\"><fo:root>"
                + "<fo:layout-master-set><fo:simple-page-master master-name=\"A4\" page-width=\"210mm\" page-height=\"297mm\">"
                + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
                + "<fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\">" + body
                + "</fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * mode is inserted as given, so tests can send values the server does not know, such as "2".
     */
    public static String request(String mode, byte[] xml, byte[] xsl) {
        return "<xml><params><pdf_mode>" + mode + "</pdf_mode></params>"
                + "<xml_file>" + Base64.getEncoder().encodeToString(xml) + "</xml_file>"
                + "<xsl_file>" + Base64.getEncoder().encodeToString(xsl) + "</xsl_file></xml>";
    }

    /** sends one request on a new connection, its parts a moment apart, and parses the answer */
    public static Document send(int port, String... parts) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            for (int idx = 0; idx < parts.length; idx++) {
                if (idx > 0) {
                    // waits between parts but not before the first, so each part goes out on its
                    // own.
                    Thread.sleep(300);
                }
                out.write(parts[idx].getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write('\n');
            out.flush();
            InputStream in = socket.getInputStream();
            // readAllBytes returns only at end of stream, so this waits until the server closes
            // the connection after its answer.
            return XMLReader.readXml(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** sends one request, retrying while the server is not yet listening */
    public static Document sendWhenUp(int port, String request) throws Exception {
        for (int tries = 0;; tries++) {
            try {
                return send(port, request);
            } catch (IOException ex) {
                // gives up after 102 attempts about 200 ms apart, roughly 20 seconds, and rethrows
                // the last connection error.
                if (tries > 100) {
                    throw ex;
                }
                Thread.sleep(200);
            }
        }
    }

    public static String text(Document answer, String tag) {
        // takes the first element with that tag anywhere in the answer; a missing tag ends in a
        // NullPointerException.
        return answer.getElementsByTagName(tag).item(0).getTextContent();
    }

    public static byte[] pdf(Document answer) {
        // the MIME decoder skips line breaks in the text, which the basic decoder would reject.
        return Base64.getMimeDecoder().decode(text(answer, "pdf_file"));
    }

    public static boolean isPdf(byte[] file) {
        // ISO-8859-1 turns every byte into one character, so any byte array converts and only the
        // first four bytes decide.
        return new String(file, StandardCharsets.ISO_8859_1).startsWith("%PDF");
    }

    public static int freePort() throws IOException {
        // port 0 lets the system choose a free port; the socket closes on return so the server
        // under test can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
