/*
 * Maps the pdf mode text of a request to an int code: "0" gives PDF_MODE_NORM (1), "1" gives
 * PDF_MODE_PDFA (2) and "-1" gives PDF_MODE_VERSION (-100).
 */
package de.sollezo.demail.avpdfserver.socket;

public class RequestPDFMode {
    
   public static final int PDF_MODE_VERSION = -100;
   public static final int PDF_MODE_UNDEF = 0;
   public static final int PDF_MODE_NORM = 1;
   public static final int PDF_MODE_PDFA = 2;
   
   private static final String PDF_MODE_NORM_STR = "0";
   private static final String PDF_MODE_PDFA_STR = "1";
   private static final String PDF_MODE_VERSION_STR = "-1";
   
    public static int decode(String pdfmode) {
       // Any other text, including null, stays PDF_MODE_UNDEF, since equalsIgnoreCase returns
       // false for a null argument.
       int result = PDF_MODE_UNDEF;
       
        if (PDF_MODE_NORM_STR.equalsIgnoreCase(pdfmode)) {
            result = PDF_MODE_NORM;
        } else if (PDF_MODE_PDFA_STR.equalsIgnoreCase(pdfmode)) {
            result = PDF_MODE_PDFA;
        } else if (PDF_MODE_VERSION_STR.equalsIgnoreCase(pdfmode)) {
            result = PDF_MODE_VERSION;
        } 
       
       return result;
   }
   
}
