/*
 * Maps the integer status codes used in server responses to short text messages: the constants
 * hold the codes, and encode turns a code into the message that Runner puts into its XML answer
 * when no other message is given.
 */
package de.sollezo.demail.avpdfserver;

import org.apache.log4j.Logger;

public class FopReturnCodes
{
    private static final Logger log = Logger.getLogger(FopReturnCodes.class);

    public static final int FOP_SUCCESS = 0;
    public static final int FOP_NO_XML_FILE = -300;
    public static final int FOP_NO_XSL_FILE = -301;
    public static final int FOP_NO_PDF_MODE = -302;
    public static final int FOP_INVALID_XML_REQUEST = -303;
    public static final int FOP_CONVERSION_ERROR = -304;
    public static final int FOP_OTHER_ERROR = -400;

    public static final String encode(int errorcode)
    {
        log.debug("entering encode: " + errorcode);
        // Any code without a case below, such as 1 or -1, keeps this "?"; for example encode(-304)
        // returns "conversion error".
        String result = "?";
        switch (errorcode) {
            case FOP_SUCCESS:
                result = "success";
                break;
            case FOP_NO_XML_FILE:
                result = "no xml_file";
                break;
            case FOP_NO_XSL_FILE:
                result = "no xsl_file";
                break;
            case FOP_NO_PDF_MODE:
                result = "no pdf_mode";
                break;
            case FOP_INVALID_XML_REQUEST:
                result = "invalid xml request";
                break;
            case FOP_CONVERSION_ERROR:
                result = "conversion error";
                break;
            case FOP_OTHER_ERROR:
                result = "other error";
                break;
            default:
        }

        log.debug("leaving encode: " + result);
        return result;
    }
}
