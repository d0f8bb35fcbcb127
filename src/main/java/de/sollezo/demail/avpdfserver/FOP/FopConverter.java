/*
 * Renders an XML document to PDF: an XSLT stylesheet must turn the XML into XSL-FO, and Apache FOP
 * takes that output directly as SAX events. transformXMLToPDF keeps the input, the stylesheet and
 * the output in temporary files made by writeToTempFile. It writes through the stream from
 * registerNewPDFOutput and removes the files with deleteFile once they exist. transformXMLToPDFEx
 * runs the same pipeline on in-memory streams. Both set the stylesheet parameter versionParam to
 * 2.0, can request PDF/A-1b, and return null when FOP or the transformation reports an error.
 */
package de.sollezo.demail.avpdfserver.FOP;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;

public class FopConverter {
	static final Logger log = Logger.getLogger(FopConverter.class);

	public static final String VERSION = "1.0.3";
	/**
	 * Evaluates to "Online (Version: 1.0.3)".
	 */
	public static final String VERSION_INFO = "Online (Version: " + VERSION
			+ ")";

	/**
	 * Transforms XML to PDF. The XSLT stylesheet has to produce XSL:FO, which is
	 * rendered to PDF. The data is passed through temporary files.
	 * 
	 * @param xml
	 *            The input XML
	 * @param stylesheet
	 *            The XSLT stylesheet
	 * @param pdfamode
	 *            Whether to create PDF/A-1b
	 * @return the PDF, or null on error
	 */
	public static byte[] transformXMLToPDF(byte[] xml, byte[] stylesheet, boolean pdfamode) {
	    log.info("==============================================");
	    log.info("start transfrom xml to pdf");
	    
	    log.debug("write temp files");

	    File xmlFile;
	    File stylesheetFile;
	    File pdfOutput;
	    // If any of the three files cannot be created, the method returns null before FOP is set
	    // up, and files already created wait for their delete-on-exit mark.
	    try {
	        xmlFile = writeToTempFile("xml", xml);
	        stylesheetFile = writeToTempFile("xsl", stylesheet);
	        // Passing no data makes the PDF target start as an empty file, which FileOutputStream
	        // later truncates and fills.
	        pdfOutput = writeToTempFile("pdf", null);
	    } catch (IOException ex) {
	        log.error("can't create tempfiles: "+ex.getMessage());
	        return null;
	    }

	    log.debug("create and setup fop factory");
    	// FOP resolves relative URIs in the FO, such as images or fonts, against the process's
    	// working directory.
    	FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
    	FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
		
		if(pdfamode) {
    		// Requests PDF/A-1b output from FOP's PDF renderer through the user agent's renderer
    		// options map.
    		foUserAgent.getRendererOptions().put("pdf-a-mode", "PDF/A-1b");
    	}
    	
        // Closing the buffered stream at the end of this block flushes the last bytes to disk, and
        // that must happen before the file is read back below.
        try (OutputStream out = registerNewPDFOutput(pdfOutput)) {
    		Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);
    		
    		TransformerFactory factory = TransformerFactory.newInstance();
    		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    		Transformer transformer = factory.newTransformer(new StreamSource(stylesheetFile));
    		transformer.setParameter("versionParam", "2.0");
    		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    		
    	    log.debug("transform and get result");
    		// FOP's default handler takes the transformer's output as SAX events, so the FO is
    		// never written out as text, and the PDF is finished when the transformation ends the
    		// document.
    		Result res = new SAXResult(fop.getDefaultHandler());
    		transformer.transform(new StreamSource(xmlFile), res);
    	} catch (IOException | FOPException | TransformerException ex) {
            log.error("xml not transformed to pdf: "+ex.getMessage());
            // The temporary files are removed before returning null, so a failed call leaves none
            // of them behind.
            deleteFile(xmlFile);
            deleteFile(stylesheetFile);
            deleteFile(pdfOutput);
            return null;
	    } catch (Throwable ex) {
            log.fatal("xml not transformed to pdf: "+ex.getMessage());
            deleteFile(xmlFile);
            deleteFile(stylesheetFile);
            deleteFile(pdfOutput);
            return null;	        
	    }
		
		byte[] ret=null;
	    if (null != pdfOutput) {
	        try {
                ret = FileUtils.readFileToByteArray(pdfOutput);
            } catch (IOException ex) {
                log.error("can not read created file: "+ex.getMessage());
                ret = null;
            }
		}
		
        // Cleanup runs whether or not the read succeeded, because the bytes are already in memory.
        deleteFile(xmlFile);
        deleteFile(stylesheetFile);
        deleteFile(pdfOutput);

	    if (null != ret) {
	        log.info("finished transfrom xml to pdf");
	    } else {
	        log.warn("error on transfrom xml to pdf");	        
	    }
	    return ret;
	}	
	
	/**
	 * Names the file with the extension as both prefix and suffix, e.g. "xml" gives something like
	 * xml12345.xml; every caller passes three letters, the shortest prefix File.createTempFile
	 * accepts. Null data yields an empty file, and deleteOnExit covers files that never reach
	 * deleteFile.
	 */
	protected static File writeToTempFile(String extension, byte[] data) throws IOException {
	    log.debug("enering writeToTempFile("+extension+")");
        File tempFile = File.createTempFile(extension, "."+extension);
        log.debug("tempfile: "+tempFile.getAbsoluteFile());
        tempFile.deleteOnExit();
        if (null != data) {
            FileUtils.writeByteArrayToFile(tempFile, data);
        } else {
            FileUtils.writeStringToFile(tempFile, "");
        }
        return tempFile;
	}
	
	/**
	 * Ignores null, and a failed delete is only logged, so cleanup never throws to the caller.
	 */
	protected static void deleteFile(File delfile) {
	    if (null != delfile) {
	        if (delfile.exists()) {
	            log.debug("deleting file: "+delfile.getAbsolutePath());
                if (!delfile.delete()) {
                    log.error("error on delete file: "+delfile.getAbsolutePath());
                }
	        } else {
	            log.debug("delete file not exits: "+delfile.getAbsolutePath());
	        }
	    }
	}

	
    /**
     * The caller owns the returned stream and must close it so the buffered PDF bytes reach the
     * file.
     */
    protected static OutputStream registerNewPDFOutput(final File pdfOutput) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(pdfOutput));
    }

    /**
     * In-memory variant that reads the input and stylesheet from byte arrays and collects the PDF
     * in a ByteArrayOutputStream, so no files or cleanup are involved. Only FOPException and
     * TransformerException become null; any other exception propagates to the caller.
     */
    public static byte[] transformXMLToPDFEx(byte[] xml,
            byte[] stylesheet, boolean pdfamode) throws UnsupportedEncodingException {
        
        log.info("entering transformXMLToPDFEx");
        
        FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
        FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
        
        if(pdfamode) {
            foUserAgent.getRendererOptions().put("pdf-a-mode", "PDF/A-1b");
        }
    
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] result;

        try {
                
            Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);
            
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = factory.newTransformer(new StreamSource(new ByteArrayInputStream(stylesheet)));
            transformer.setParameter("versionParam", "2.0");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            
            log.debug("transform and get result");
            Result res = new SAXResult(fop.getDefaultHandler());
            transformer.transform(new StreamSource(new ByteArrayInputStream(xml)), res);

            // Taken after transform returns, when FOP has finished the document; a
            // ByteArrayOutputStream needs no flush or close first.
            result = out.toByteArray();

            log.info("finished transfrom xml to pdf");
        } catch (FOPException|TransformerException ex) {
            log.error("xml not transformed to pdf: "+ex.getMessage());
            result = null;
        }
        
        return result;
    }
}
