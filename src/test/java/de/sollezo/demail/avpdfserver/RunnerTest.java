/*
 * starts one Runner on a free port for the whole class and sends it requests over a socket,
 * checking error_code and error_msg of each answer: 0 for version and PDF requests, -302 for a
 * missing or unknown mode, -303 for text that is not XML, and -304 when conversion fails.
 */
package de.sollezo.demail.avpdfserver;

import static de.sollezo.demail.avpdfserver.Requests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class RunnerTest {

    private static int port;

    @BeforeClass
    public static void startRunner() throws Exception {
        port = freePort();
        // all tests share this one server.
        new Runner(port);
    }

    private static void assertAnswer(Document answer, int errorCode, String errorMsg) {
        assertEquals(String.valueOf(errorCode), text(answer, "error_code"));
        assertEquals(errorMsg, text(answer, "error_msg"));
    }

    @Test
    public void versionRequestAnswersOnline() throws Exception {
        Document answer = send(port, VERSION_REQUEST);
        assertAnswer(answer, 0, "Online (Version: 1.0.9 )");
        // a version answer still has a pdf_file element, left empty.
        assertEquals("", text(answer, "pdf_file"));
        // a request whose lines arrive apart is read to its end
        assertAnswer(send(port, "<xml><params><pdf_mode>-1</pdf_mode></params>\n", "</xml>"), 0, "Online (Version: 1.0.9 )");
    }

    @Test
    public void pdfModeRendersPdf() throws Exception {
        Document answer = send(port, request("0", XML, TEXT_XSL));
        assertAnswer(answer, 0, "success");
        assertTrue(isPdf(pdf(answer)));
    }

    @Test
    public void pdfaModeMarksPdfAsPartOne() throws Exception {
        Document answer = send(port, request("1", XML, BOX_XSL));
        assertAnswer(answer, 0, "success");
        // the PDF/A identification in the XMP metadata is plain text in the file, so it is
        // searched for directly.
        assertTrue(new String(pdf(answer), StandardCharsets.ISO_8859_1).contains("<pdfaid:part>1</pdfaid:part>"));
    }

    @Test
    public void requestThatIsNotXmlIsRefused() throws Exception {
        Document answer = send(port, "not xml");
        assertEquals("-303", text(answer, "error_code"));
        // the reason after the prefix comes from parsing and is not compared.
        assertTrue(text(answer, "error_msg").startsWith("invalid xml request: "));
    }

    @Test
    public void missingOrUnknownPdfModeIsRefused() throws Exception {
        assertAnswer(send(port, "<xml><params/></xml>"), -302, "no pdf_mode");
        // mode "2" is answered like a missing mode.
        assertAnswer(send(port, request("2", XML, TEXT_XSL)), -302, "no pdf_mode");
    }

    @Test
    public void failedConversionIsAnsweredConversionError() throws Exception {
        // a stylesheet cut off after its opening tag cannot be compiled.
        Document answer = send(port, request("0", XML, "<xsl:stylesheet".getBytes(StandardCharsets.UTF_8)));
        assertAnswer(answer, -304, "conversion error");
        assertEquals("", text(answer, "pdf_file"));
        // PDF/A-1b refuses text in FOP's base-14 fonts, which are never embedded
        assertAnswer(send(port, request("1", XML, TEXT_XSL)), -304, "conversion error");
        // the stylesheet may call no Java code on the server
        byte[] javaCall = stylesheet("<fo:block><xsl:value-of xmlns:sys=\"http://xml.apache.org/xalan/java/java.lang.System\""
                + " select=\"sys:getProperty('java.version')\"/></fo:block>");
        // the Xalan java extension namespace would call System.getProperty; the server is expected
        // to refuse it with a conversion error instead of returning a value.
        assertAnswer(send(port, request("0", XML, javaCall)), -304, "conversion error");
    }
}
