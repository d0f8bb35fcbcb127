/*
 * calls the request, response, converter and mode classes directly, without a socket, and checks
 * what each gives back for good, empty, broken and unknown input built with the Requests helper.
 */
package de.sollezo.demail.avpdfserver;

import static de.sollezo.demail.avpdfserver.Requests.*;
import static org.junit.Assert.*;

import de.sollezo.demail.avpdfserver.FOP.FopConverter;
import de.sollezo.demail.avpdfserver.FOP.FopPDFModes;
import de.sollezo.demail.avpdfserver.XML.XMLReader;
import de.sollezo.demail.avpdfserver.socket.RequestPDFMode;
import de.sollezo.demail.avpdfserver.socket.SocketRequest;
import de.sollezo.demail.avpdfserver.socket.SocketResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CallsForOtherCodeTest {

    @Test
    public void socketRequestReadsModeAndFiles() throws Exception {
        SocketRequest pdfa = new SocketRequest();
        // mode "1" selects PDF/A, and the Base64 contents of xml_file and xsl_file are expected
        // back as exactly the bytes that were encoded.
        assertTrue(pdfa.processRAWData(request("1", XML, BOX_XSL)));
        assertEquals(RequestPDFMode.PDF_MODE_PDFA, pdfa.getPdf_mode());
        assertArrayEquals(XML, pdfa.getXmlreport());
        assertArrayEquals(BOX_XSL, pdfa.getStylesheet());

        SocketRequest version = new SocketRequest();
        assertTrue(version.processRAWData(VERSION_REQUEST));
        assertEquals(RequestPDFMode.PDF_MODE_VERSION, version.getPdf_mode());
        // the version request carries no xml_file, so the report is expected to stay null.
        assertNull(version.getXmlreport());

        // empty input is answered with false, while text that is not XML lets the SAXException
        // reach the caller.
        assertFalse(new SocketRequest().processRAWData(""));
        assertThrows(SAXException.class, () -> new SocketRequest().processRAWData("not xml"));
    }

    @Test
    public void socketResponseCarriesPdf() throws Exception {
        // ISO-8859-1 maps each character to one byte, so the bytes compare exactly after the
        // Base64 round trip through the response.
        byte[] pdf = "%PDF-1.4 test".getBytes(StandardCharsets.ISO_8859_1);
        SocketResponse response = new SocketResponse();
        assertTrue(response.processResponse(pdf, FopReturnCodes.FOP_SUCCESS, FopReturnCodes.encode(FopReturnCodes.FOP_SUCCESS)));
        Document answer = XMLReader.readXml(response.getResonsedata());
        assertEquals("0", text(answer, "error_code"));
        assertEquals("success", text(answer, "error_msg"));
        assertArrayEquals(pdf, pdf(answer));
    }

    @Test
    public void transformInMemoryGivesPdfOrNull() throws Exception {
        byte[] pdf = FopConverter.transformXMLToPDFEx(XML, TEXT_XSL, false);
        assertTrue(isPdf(pdf));
        // a stylesheet cut off after its opening tag yields null instead of an exception.
        assertNull(FopConverter.transformXMLToPDFEx(XML, "<xsl:stylesheet".getBytes(StandardCharsets.UTF_8), false));
    }

    @Test
    public void pdfModesDecodeOnlyKnownModes() {
        // "-1" is version and "1" PDF/A, while an unlisted number such as "2" decodes to the
        // undefined mode; isValid refuses null, empty and non-numeric text.
        assertEquals(FopPDFModes.FOP_MODE_VERSION, FopPDFModes.decode("-1"));
        assertEquals(FopPDFModes.FOP_MODE_PDFA, FopPDFModes.decode("1"));
        assertEquals(FopPDFModes.FOP_MODE_UNDEF, FopPDFModes.decode("2"));
        assertTrue(FopPDFModes.isValid("0"));
        assertFalse(FopPDFModes.isValid(null));
        assertFalse(FopPDFModes.isValid(""));
        assertFalse(FopPDFModes.isValid("pdf"));

        // the request side maps the same strings to its own enum.
        assertEquals(RequestPDFMode.PDF_MODE_NORM, RequestPDFMode.decode("0"));
        assertEquals(RequestPDFMode.PDF_MODE_VERSION, RequestPDFMode.decode("-1"));
        assertEquals(RequestPDFMode.PDF_MODE_UNDEF, RequestPDFMode.decode("2"));
    }
}
