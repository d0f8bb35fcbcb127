/*
 * Fallback constants: the socket port used when avpdfserver.socket.port is not set, plus the
 * service name and version.
 */
package de.sollezo.demail.avpdfserver.config;

public class DefaultSettings {
    public static final int SERVER_SOCKET_PORT = 1111;
    public static final String DEF_ENCODING = "UTF-8";
    
    public static final String VERSION = "1.0.9";
    public static final String SERVICENAME = "AV PDF Server";
}
