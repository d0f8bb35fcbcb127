/*
 * runs start in its own thread, checks it answers a version request, then calls stop and expects
 * start to return.
 */
package de.sollezo.demail.avpdfserver;

import static de.sollezo.demail.avpdfserver.Requests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ServiceControlTest {

    /** as the Windows service host does: start blocks in one thread until stop is called from another */
    @Test
    public void startServesUntilStopThenReturns() throws Exception {
        int port = freePort();
        File settings = new File("system.properties");
        // written to the working directory, where the server reads its settings, and deleted
        // afterwards.
        Files.writeString(settings.toPath(), "avpdfserver.socket.port=" + port + "\n");
        try {
            Thread service = new Thread(() -> ServiceControl.start(new String[0]));
            service.start();
            assertEquals("0", text(sendWhenUp(port, VERSION_REQUEST), "error_code"));

            ServiceControl.stop(new String[0]);
            // join waits at most 5 s, so a start that never returns fails the isAlive check
            // instead of hanging the run.
            service.join(5000);
            assertFalse(service.isAlive());
        } finally {
            settings.delete();
        }
    }
}
