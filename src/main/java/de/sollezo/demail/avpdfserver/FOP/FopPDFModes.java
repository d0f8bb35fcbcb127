/*
 * Maps PDF mode strings to integer codes, where a mode's string form is its decimal number: "-1"
 * is FOP_MODE_VERSION, "0" FOP_MODE_NORM and "1" FOP_MODE_PDFA. Any other text decodes to
 * FOP_MODE_UNDEF.
 */
package de.sollezo.demail.avpdfserver.FOP;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FopPDFModes {
	private static final Logger log = Logger.getLogger(FopPDFModes.class);
	
	public static final int FOP_MODE_UNDEF = -10;
	
	public static final int FOP_MODE_VERSION = -1;
	public static final int FOP_MODE_NORM = 0;
	public static final int FOP_MODE_PDFA = 1;

	/**
	 * decode scans every code from FIRST to LAST inclusive, so a new mode must be numbered inside
	 * this range or the bounds must move.
	 */
	private static final int FOP_MODE_FIRST = FOP_MODE_VERSION;
	private static final int FOP_MODE_LAST  = FOP_MODE_PDFA;

	
	public static final int decode(String mode) {
		log.debug("entering decode: "+mode);
		
		int	result = FOP_MODE_UNDEF; // undef!

		for(int currmode = FOP_MODE_FIRST; currmode <= FOP_MODE_LAST; currmode++) {
			// Compares against the decimal text, so "1" decodes to 1 but "01" or " 1" give
			// FOP_MODE_UNDEF, and null never matches because equalsIgnoreCase(null) is false.
			if(encode(currmode).equalsIgnoreCase(mode)) {
				log.debug("found mode");
				result = currmode;
				break;
			}
		}

		log.debug("leaving decode: "+result);
		return result;
	}

	public static final String encode(int mode) {
		log.debug("entering encode: "+mode);
		return String.valueOf(mode);
	}
	
	public static final boolean isValid(String mode) {
		log.debug("entering isValid: "+mode);
		int currmode;
		boolean result = false;

		// Null and empty strings are rejected before decoding.
		if(mode != null &&
		   !StringUtils.isEmpty(mode)) {
			currmode = decode(mode);
			
			switch(currmode) {
				case FOP_MODE_VERSION:
				case FOP_MODE_NORM:
				case FOP_MODE_PDFA:
					result = true;
					break;
				default:
					result = false;	
			}
		}

		log.debug("leaving isValid: "+result);
		return result;
	}
	
	public static final boolean isMode(int mode, String pdf_mode) {
		log.debug("entering isMode: "+mode+", '"+pdf_mode+"'");
		// True when pdf_mode decodes to mode, so passing FOP_MODE_UNDEF matches every unrecognized
		// string.
		return (mode == FopPDFModes.decode(pdf_mode));
	}	
}
