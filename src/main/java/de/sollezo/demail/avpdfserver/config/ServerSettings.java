/*
 * Works out the server socket port when the object is built. Loading SystemConfiguration first
 * copies the properties file into system properties. Then avpdfserver.socket.port is read from
 * them, falling back to DefaultSettings.SERVER_SOCKET_PORT.
 */
package de.sollezo.demail.avpdfserver.config;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ServerSettings {
	private static final Logger log = Logger.getLogger(ServerSettings.class);
	
	private static final String PROP_SERVER_SOCKET_PORT_NAME = "avpdfserver.socket.port";	
	private int socketport = DefaultSettings.SERVER_SOCKET_PORT;

	public ServerSettings() {
		log.debug("entering ctor");
		init();
	}

	private void init() {
	    log.debug("entering init");
	    
        // A missing or unreadable configuration is only logged, and the port then comes from a -D
        // property or the default.
        try {
            SystemConfiguration.getInstance();
        } catch (ConfigurationException | IOException ex) {
            log.fatal("error on loading system configuration!", ex);
        }
        
        String value = System.getProperty(PROP_SERVER_SOCKET_PORT_NAME, 
                String.valueOf(DefaultSettings.SERVER_SOCKET_PORT));
        if (null != value) {
            // A non-numeric value makes parseInt throw NumberFormatException out of the
            // constructor.
            socketport = Integer.parseInt(value);
        }
        log.info(PROP_SERVER_SOCKET_PORT_NAME+": "+socketport);
	}

	public int getSocketport() {
		return socketport;
	}
}
