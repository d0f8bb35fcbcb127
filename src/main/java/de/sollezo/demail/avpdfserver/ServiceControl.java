/*
 * Starts and stops the conversion server from the command line. main picks a mode from the first
 * argument, and startService reads ServerSettings, creates a Runner on the configured port, then
 * polls a shared static stop flag every 100 ms. stopService, reached through either stop method,
 * sets that flag, so the polling loop ends and the runner is told to stop. One lazily created
 * instance holds the settings.
 */
package de.sollezo.demail.avpdfserver;

import de.sollezo.demail.avpdfserver.config.DefaultSettings;
import de.sollezo.demail.avpdfserver.config.ServerSettings;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ServiceControl
{
    static final Logger log = Logger.getLogger(ServiceControl.class);

    /**
     * Static and volatile so that a stop from another thread is seen by the polling loop in
     * startService; nothing clears it, so once it is set any later startService leaves its loop at
     * the first check.
     */
    private static volatile boolean isstoped = false;
    private static ServiceControl   instance = null;

    private ServerSettings serversettings = null;

    private ServiceControl()
    {
        log.debug("entering ctor");
    }

    /**
     * synchronized so that concurrent callers all get the one lazily created instance.
     */
    public static synchronized ServiceControl getInstance() {
        log.debug("entering getInstance");
        if (null == instance) {
            instance = new ServiceControl();
        }
        return instance;
    }

    private void stopService() {
        log.debug("entering stopService");
        isstoped = true;
    }

    private void startService() {
        log.debug("entering startService");
        try {
            log.info("-------------------------------------------------------------------------------");
            log.info("Starting " + DefaultSettings.SERVICENAME + " Version " + DefaultSettings.VERSION);
            serversettings = new ServerSettings();
            final Runner runner = new Runner(serversettings.getSocketport());

            // Blocks the calling thread until the flag is set or the sleep is interrupted; either
            // way the runner is stopped afterwards.
            while (true) {
                if (isstoped) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    log.fatal(ex);
                    break;
                }
            }
            /*
             * thread stop
             */
            runner.Stop();
        } catch (IOException ex) {
            // An IOException from creating the Runner ends startService after logging, without
            // entering the wait loop.
            log.fatal(ex);
        }
    }
    /**
     *
     * start service
     *
     * @param args
     */
    public static void start(String[] args) {
        log.debug("entering start");
        final ServiceControl inst = ServiceControl.getInstance();
        if (null != inst) {
            inst.startService();
        }
    }
    /**
     *
     * stop service
     *
     * @param args
     */
    public static void stop(String[] args) {
        // The arguments are ignored; this delegates to the no-argument stop.
        ServiceControl.stop();
    }

    public static void stop() {
        log.debug("entering stop");
        log.info("Stopping " + DefaultSettings.SERVICENAME + " Version " + DefaultSettings.VERSION);
        log.info("-------------------------------------------------------------------------------");
        final ServiceControl inst = ServiceControl.getInstance();
        if (null != inst) {
            inst.stopService();
        }
    }

    /**
     *
     * main function
     *
     * @param args
     */
	public static void main(final String[] args) {
        log.debug("entering main");
        final ServiceControl inst = ServiceControl.getInstance();
        if (null != inst) {
            if (args.length > 0) {
                int idx;
                for (idx = 0;idx < args.length;idx++) {
                    log.debug("args[" + idx + "]: " + args[idx]);
                }
                // Only the first argument counts: "stop" in any case sets the flag in this
                // process, while any other argument, or none, starts the service and blocks until
                // it is stopped.
                final String mode = args[0];
                if ("start".equalsIgnoreCase(mode)) {
                    inst.startService();
                } else if ("stop".equalsIgnoreCase(mode)) {
                    inst.stopService();
                } else {
                    inst.startService();
                }
            } else {
                inst.startService();
            }
        }
    }
}
