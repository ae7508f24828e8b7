/*
 * Starts a Java-WebSocket server on a free loopback port, then drives one WSCommunicator through
 * several steps: a send before connecting, an echo, a close from the server, a reconnect, a local
 * disconnect and a host that cannot form a URI. The server echoes each text back with an "echo:"
 * prefix and closes with code 1000 on "bye". The listener turns every callback into a string in a
 * shared queue, and each step asserts the next queued event, so callbacks are checked in arrival
 * order.
 */
package com.briberia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The WebSocket client against a server on this machine's loopback. */
public class WSCommunicatorTest extends AppTestBase {
    /**
     * Filled from the communicator's callback threads and drained by the test thread; the blocking
     * queue hands events between them.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private String next() throws InterruptedException {
        // Gives null after five seconds without an event, so a missing callback fails the
        // assertEquals instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsSendsReceivesAndReportsCloseAndBadUriAsErrors() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the OS pick a free port; getPort reads the bound port back once onStart has
        // fired.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            public void onError(WebSocket conn, Exception ex) { }
            public void onStart() { started.countDown(); }

            public void onMessage(WebSocket conn, String message) {
                if ("bye".equals(message)) {
                    conn.close(1000, "server done");
                } else {
                    conn.send("echo:" + message);
                }
            }
        };
        server.start();
        try {
            // Waits for onStart so the port is bound before the client connects.
            assertTrue(started.await(5, TimeUnit.SECONDS));
            String port = String.valueOf(server.getPort());
            WSCommunicator communicator = new WSCommunicator(new CommunicatorListener() {
                public void onOpen() { events.add("open"); }
                public void onMessage(String message) { events.add("message " + message); }
                public void onError(String error) { events.add("error " + error); }
            });
            assertFalse(communicator.sendMessage("too early"));
            communicator.connect("ws", "127.0.0.1", port, "game");
            assertEquals("open", next());
            assertTrue(communicator.isConnected());
            assertTrue(communicator.sendMessage("hi"));
            assertEquals("message echo:hi", next());
            communicator.sendMessage("bye");
            // A close started by the server reaches the listener as onError, with the close reason
            // wrapped in JSON.
            assertEquals("error {\"error\":\"server done\"}", next());
            assertFalse(communicator.sendMessage("after close"));

            communicator.connect("ws", "127.0.0.1", port, "game");
            assertEquals("open", next());
            communicator.disconnect();
            // A local disconnect must raise no callback at all, so this half-second poll has to
            // time out empty.
            assertNull(events.poll(500, TimeUnit.MILLISECONDS));

            communicator.connect("ws", "bad host", port, "game");
            // The space in the host keeps a URI from forming, so connect reports an error instead
            // of opening.
            assertEquals("error {\"error\": \"Bad uri\"}", next());
        } finally {
            server.stop(1000);
        }
    }
}
