/*
 * Opens an IPv4 server socket with a backlog of four and prepares the given Runner on a daemon
 * thread. The constructor binds the socket but does not start the thread: startThread must follow,
 * and stopThread waits at most one second for the thread to end. Connections are accepted through
 * getSocket, while readFromSocket, writeAnswerAndClose and closeSocket each work on a Socket
 * passed in.
 */
package de.sollezo.demail.avpdfserver.socket;

import de.sollezo.demail.avpdfserver.Runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class AVPDFSocket {

    static final Logger log = Logger.getLogger(AVPDFSocket.class);

    final int port;
    final ServerSocket socket;
    private final int MAX_REQUESTS = 4; // backlog of the server socket
    final Thread t;
    boolean running = false;
    Runner r;

    public AVPDFSocket(int portNumber, Runner runner) throws IOException {
        log.info("open socket on port " + portNumber);
        this.port = portNumber;
        this.r = runner;

        InetAddress addr = Inet4Address.getByName("0.0.0.0");
        socket = new ServerSocket(port, MAX_REQUESTS, addr);
        t = new Thread(runner);
        // As a daemon, the thread does not keep the JVM alive once all non-daemon threads end.
        t.setDaemon(true);
    }

    /**
     * starts the thread
     */
    public void startThread() {
        log.info("starting thread");
        this.running = true;
        t.start();
    }

    /**
     * stops the thread
     */
    public void stopThread() throws InterruptedException {
        log.info("stopping thread");
        this.running = false;
        t.join(1000);
    }

    public ServerSocket getSocket() {
        return socket;
    }

    public String readFromSocket(Socket socket) throws IOException {
        log.info("read from socket");
        String rawXML = "";
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String socketInput;

        // Lines are joined without their line breaks, and readLine returning null at the end of
        // the stream also ends the loop.
        while ((socketInput = in.readLine()) != null) {
            rawXML += socketInput;
            log.debug(rawXML);
            // a request ends with its root's end tag: wait for the rest of one that is still open
            if (!in.ready() && (!rawXML.contains("<xml>") || rawXML.contains("</xml>"))) {
                break;
            }
        }
        log.debug("finished");
        return rawXML;
    }

    public void writeAnswerAndClose(Socket socket, String answer) throws IOException {
        sendAnswer(socket, answer);
        closeSocket(socket);
    }

    public void closeSocket(Socket socket) throws IOException {
        socket.getOutputStream().flush();
        // Closing a socket's output stream also closes the socket itself.
        socket.getOutputStream().close();
    }

    private void sendAnswer(Socket socket, String answer) throws IOException {
        // With autoflush on, println sends the answer and a line separator at once.
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.println(answer);
    }

}
