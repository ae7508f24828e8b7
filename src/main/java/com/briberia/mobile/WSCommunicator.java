/*
 * Wraps a WebSocket client so callers connect with separate URL parts, send text frames and get
 * open, text and error events through a CommunicatorListener. connect closes any existing client
 * before building a new one, and each client's close clears its own active flag so late callbacks
 * from a replaced client never reach the listener. Closures and failures both reach the listener
 * as a JSON string with an error field.
 */
package com.briberia.mobile;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WSCommunicator {

    private URI uri;
    private String host;
    private String port;
    private String path;
    private String protocol;

    /**
     * Null until the first successful connect, then replaced by each later one; isConnected and
     * disconnect check it for null.
     */
    private WebSocketClient client = null;

    private CommunicatorListener listener;

    public WSCommunicator(CommunicatorListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the message and returns false when there is no open connection; otherwise queues it as
     * a text frame and returns true.
     */
    public boolean sendMessage(String message) {
        if (isConnected()) {
            client.send(message);
        }
        else {
            Log.d(Const.BRIBERIA, "ignoring message because not connected");
            return false;
        }
        return true;
    }

    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    public void connect(String protocol, String host, String port, String path) {
        if (client != null) {
            client.close();
        }
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;

        try {
            uri = new URI(this.protocol + "://" + this.host + ":" + this.port + "/" + this.path);
        } catch (URISyntaxException e) {
            // On a malformed URI the listener gets this error and no new client is created.
            listener.onError("{\"error\": \"Bad uri\"}");
            return;
        }

        client = new WSClient(uri);

        Log.d(Const.BRIBERIA, "Connecting to " + uri);
        // Connecting runs in the background, and onOpen or onError reports the outcome.
        client.connect();

    }

    public boolean isConnected() {
        return client != null && client.getConnection().isOpen();
    }


    private class WSClient extends WebSocketClient {
        // Cleared on close so callbacks from a replaced client are ignored
        private volatile boolean active = true;

        public WSClient(URI uri) {
            super(uri);
        }

        @Override
        public void close() {
            active = false;
            super.close();
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            if (!active) {
                return;
            }
            listener.onOpen();
        }

        @Override
        public void onMessage(String message) {
            if (!active) {
                return;
            }

            listener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer byteBuffer) {
            // Binary frames are only logged, never passed to the listener.
            Log.d(Const.BRIBERIA, "byte message in web socket");
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(Const.BRIBERIA, "socket closed");
            // A close, local or remote, is reported as an error carrying the close reason, but a
            // client shut through close() has already cleared active and stays silent.
            onError(new Exception(reason));
        }

        @Override
        public void onError(Exception e) {
            if (!active) {
                return;
            }
            Log.d(Const.BRIBERIA, "error: " + e);
            String mess;
            try {
                JSONObject js = new JSONObject();
                // A null exception message becomes unknown, so the error field is never null.
                js.put("error", Objects.toString(e.getMessage(), "unknown"));
                mess = js.toString();
            } catch (JSONException ee) {
                Log.d(Const.BRIBERIA, "Error making json object", ee);
                mess = "{\"error\": \"unknown\"}";
            }
            listener.onError(mess);
        }
    }
}
