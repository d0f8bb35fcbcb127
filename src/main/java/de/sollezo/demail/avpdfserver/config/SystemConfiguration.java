/*
 * Loads a properties file once per JVM and publishes every entry as a Java system property, so
 * other code reads these settings through System.getProperty. getInstance creates the singleton
 * lazily, and the constructor runs init. init asks getInputStream to search several locations,
 * loads the file and hands the entries to setProperties. A file that cannot be found raises
 * ConfigurationException and leaves no instance cached, so the next getInstance call searches
 * again.
 */
package de.sollezo.demail.avpdfserver.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SystemConfiguration {
    private static final Logger log = Logger.getLogger(SystemConfiguration.class);

    public final static String DEFAULT_CONF_NAME = "system.properties";
    
    /**
     * Set by the constructor before init runs, because getInputStream builds every search path
     * from it.
     */
    String filename = null;
    Properties props = null;
    private static SystemConfiguration instance=null; 

    public String getFilename() {
        return filename;
    }
    public Properties getProperties() {
        return props;
    }

    private SystemConfiguration() throws ConfigurationException, IOException {
        this(DEFAULT_CONF_NAME);
    }

    private SystemConfiguration(String propertyFilename) throws ConfigurationException, IOException{
        log.debug("entering SystemConf("+propertyFilename+")");
        filename = propertyFilename;
        init();
    }

    /**
     * Synchronized so that concurrent first calls create and load only one instance.
     */
    public synchronized static SystemConfiguration getInstance() throws ConfigurationException, IOException {
        
        log.debug("entering getInstance()");
        if(null == instance){
            instance = new SystemConfiguration();
        }
        return instance;
    }


    private void init() throws ConfigurationException, IOException{        
        log.debug("init");
        // try-with-resources accepts a null resource and skips closing it, so the null check below
        // is reached, and a real stream is closed whether loading succeeds or fails.
        try (InputStream is = getInputStream()) {
            
            if (null == is) {
                throw new ConfigurationException("could not load " + filename);
            }
            props = new Properties();
            props.load(is);
            // Runs only after load returns normally, so no system property changes when the file
            // is missing or load throws.
            setProperties();
        }
    }

    /**
     * Tries locations in order and returns the first that opens: ./name, ./conf/name, the class
     * loader root, the path relative to this class's package, then user.dir/name and
     * user.dir/conf/name. Returns null if none of them exists.
     */
    private InputStream getInputStream() {
        log.debug("entering getInputStream");
        InputStream res;

        // The body runs only once: each break exits early as soon as a location works, and the
        // last break ends the search.
        do {
            try {
                log.debug("searching ./" + filename);
                // FileInputStream throws when the file is missing; the catch logs it and moves on
                // to the next location.
                res = new FileInputStream("./" + filename);
                break;
            } catch (Exception e) {
                log.debug("could not load properties: " + e.getMessage());
                res = null;
            }

            try {
                log.debug("searching ./conf/" + filename);
                res = new FileInputStream("./conf/" + filename);
                break;
            } catch (Exception e) {
                log.debug("could not load properties: " + e.getMessage());
                res = null;
            }
            
            try {
                log.debug("getClassLoader().getResourceAsStream("+filename+")");
                // Resource lookups return null instead of throwing when nothing is found, so they
                // break only on a non-null stream.
                res = getClass().getClassLoader().getResourceAsStream(filename);
                if (null != res) {
                    break;
                }
            } catch (Exception e) {
                log.debug("could not load properties: " + e.getMessage());
                res = null;
            }
                
            try {
                log.debug(".getResourceAsStream("+filename+")");
                // Without a leading slash the name resolves inside this class's package, e.g.
                // de/sollezo/demail/avpdfserver/config/system.properties.
                res = getClass().getResourceAsStream(filename);
                if (null != res) {
                    break;
                }
            } catch (Exception e) {
                log.debug("could not load properties: " + e.getMessage());
                res = null;
            }

            try {
                String userdir = System.getProperty("user.dir");
                // When user.dir is unset nothing breaks, and res keeps the null left by the
                // earlier attempts.
                if(null != userdir) {
                    String nfile = userdir + File.separator + filename;
                    log.debug("searching: " + nfile);
                    res = new FileInputStream(nfile);
                    break;
                }
            } catch (Exception e) {
                log.debug("could not load properties: " + e.getMessage());
                res = null;
            }

            try {
                String userdir = System.getProperty("user.dir");
                if(null != userdir) {
                    String nfile = userdir + File.separator + "conf"+File.separator + filename;
                    log.debug("searching: " + nfile);
                    res = new FileInputStream(nfile);
                    break;
                }
            } catch (Exception e) {
                log.debug("could not load properties: " + e.getMessage());
                res = null;
            }
            break;
        } while (true);

        return res;
    }

    /**
     * Each entry overwrites any system property with the same key, so values from the file win
     * over -D settings given at startup.
     */
    private void setProperties(){
        log.debug("entering setProperties");
        Enumeration<?> propertyNames = props.propertyNames();
        while(propertyNames.hasMoreElements()){
            try{
                // A failing entry is logged and skipped so the remaining entries are still
                // applied.
                String key = (String)propertyNames.nextElement();
                String value = props.getProperty(key, "");
                log.info("setting system-property: "+key+" => "+value);
                System.setProperty(key, value);
            } catch(Exception e){
                log.warn("could not process property-entry: "+e.getMessage());
            }

        }
    }
}
