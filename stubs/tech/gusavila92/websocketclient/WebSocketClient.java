/*
 * Stand-in for tech.gusavila92's WebSocketClient, which no reachable registry serves. It has only
 * the members that WebSocket.java calls and hands the real work on to Java-WebSocket's client.
 */
package tech.gusavila92.websocketclient;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public abstract class WebSocketClient {
    private final URI uri;
    private final Map<String, String> headers = new HashMap<>();
    private final List<String> pending = new ArrayList<>();
    private int connectTimeout;
    private int readTimeout;
    private long reconnectWait = -1;
    private volatile boolean closedByCaller;
    private volatile boolean open;
    private org.java_websocket.client.WebSocketClient socket;

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived();

    public void setConnectTimeout(int milliseconds) {
        connectTimeout = milliseconds;
    }

    public void setReadTimeout(int milliseconds) {
        readTimeout = milliseconds;
    }

    /** After a lost or failed connection, connects again after the given wait. */
    public void enableAutomaticReconnection(long waitMilliseconds) {
        reconnectWait = waitMilliseconds;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public synchronized void connect() {
        socket = new org.java_websocket.client.WebSocketClient(uri, new Draft_6455(), headers, connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                synchronized (WebSocketClient.this) {
                    for (String message : pending) {
                        send(message);
                    }
                    pending.clear();
                    open = true;
                }
                WebSocketClient.this.onOpen();
            }

            @Override
            public void onMessage(String message) {
                onTextReceived(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                onBinaryReceived(bytes.array());
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                super.onWebsocketPing(conn, f);
                onPingReceived(f.getPayloadData().array());
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                onPongReceived(f.getPayloadData().array());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                open = false;
                if (closedByCaller) {
                    return;
                }
                if (remote) {
                    onCloseReceived();
                } else if (reconnectWait >= 0) {
                    scheduleReconnect();
                }
            }

            @Override
            public void onError(Exception e) {
                onException(e);
            }
        };
        // The read timeout feeds only Java-WebSocket's lost-connection check, in whole seconds:
        // 2500 ms gives 2, and anything under 1000 gives 0, which turns the check off. The
        // library's client uses it as the socket's read timeout instead.
        socket.setConnectionLostTimeout(readTimeout / 1000);
        socket.connect();
    }

    /** Sends now when open, or once the socket opens, in the order given. */
    public synchronized void send(String message) {
        if (open) {
            socket.send(message);
        } else {
            pending.add(message);
        }
    }

    public synchronized void close() {
        closedByCaller = true;
        if (socket != null) {
            socket.close();
        }
    }

    private void scheduleReconnect() {
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (WebSocketClient.this) {
                    if (!closedByCaller) {
                        connect();
                    }
                }
            }
        }, reconnectWait);
    }
}
