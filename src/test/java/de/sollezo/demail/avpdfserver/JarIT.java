/*
 * tests the packaged jar: one reads a merged service file inside it, the other starts it with java
 * -jar in a temporary folder, waits for its startup log and asks it for a PDF over the socket.
 */
package de.sollezo.demail.avpdfserver;

import static de.sollezo.demail.avpdfserver.Requests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * the built jar, started as a user starts it, in a folder with its own system.properties
 */
public class JarIT {

    @Test
    public void jarMergesServiceFilesOfItsLibraries() throws Exception {
        // the jar's path comes from the "jar" system property, which must be set when the test
        // runs.
        try (JarFile jar = new JarFile(System.getProperty("jar"))) {
            String preloaders = new String(jar.getInputStream(
                    jar.getEntry("META-INF/services/org.apache.xmlgraphics.image.loader.spi.ImagePreloader")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // both providers appear only if the service files of xmlgraphics and FOP were joined
            // into one, rather than one replacing the other.
            assertTrue(preloaders, preloaders.contains("org.apache.xmlgraphics.image.loader.impl.PreloaderRawPNG"));
            assertTrue(preloaders, preloaders.contains("org.apache.fop.image.loader.batik.PreloaderSVG"));
        }
    }

    @Test
    public void jarStartsOnConfiguredPortAndRendersPdf() throws Exception {
        int port = freePort();
        File dir = Files.createTempDirectory("avpdfserver").toFile();
        // the process runs in this folder, so this file is the system.properties in its working
        // directory.
        Files.writeString(new File(dir, "system.properties").toPath(), "avpdfserver.socket.port=" + port + "\n");
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", System.getProperty("jar"))
                .directory(dir).redirectErrorStream(true).start();
        try (BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
            String console = "";
            String line;
            // reads output until the line with the port has been read or the stream ends, so the
            // checks below see the startup log up to that point.
            while (!console.contains("avpdfserver.socket.port: ") && (line = log.readLine()) != null) {
                console += line + "\n";
            }
            assertTrue(console, console.contains("Starting AV PDF Server Version 1.0.9"));
            assertTrue(console, console.contains("avpdfserver.socket.port: " + port));

            // the server may not listen yet when its log line appears, so the request is retried.
            Document answer = sendWhenUp(port, request("0", XML, TEXT_XSL));
            assertEquals("success", text(answer, "error_msg"));
            assertTrue(isPdf(pdf(answer)));
        } finally {
            // stops the server even when an assertion failed.
            server.destroy();
        }
    }
}
