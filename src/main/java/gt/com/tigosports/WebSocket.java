/*
 * Keeps one GraphQL subscription socket and turns its server messages into local app broadcasts.
 * config broadcasts a request for settings and, through a receiver, gets back url, host and
 * authorization. createWebSocketClient uses these to open a client with the graphql-transport-ws
 * subprotocol and queue connection_init plus two subscriptions. Incoming next frames become
 * exitPlayer or exitPlayerClosedSession broadcasts. Outgoing text goes through a queue drained one
 * message per 500 ms on the handler. A server close schedules reconnect, which tears down and
 * rebuilds the client after 5 s, and all these paths share the client, receiver and flags.
 */
package gt.com.tigosports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tech.gusavila92.websocketclient.WebSocketClient;

public class WebSocket {
    /**
     * Created with no looper argument, so it binds to the creating thread's looper; the object
     * must be built on a thread that has one, and every paced send and reconnect runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Outgoing frames waiting for their 500 ms slot; messages added while the client is null stay
     * here until a later send finds a client.
     */
    private final Queue<String> messageQueue = new LinkedList<>();
    /**
     * True while a send's 500 ms delay is pending; it stops sendMessage from starting a second
     * send chain.
     */
    private boolean isSending = false;
    /**
     * Set on close and cleared on open, so repeated close callbacks schedule one rebuild, not
     * several.
     */
    private boolean reconnecting = false;
    private WebSocketClient webSocketClient;
    private BroadcastReceiver receiver;
    /**
     * Kept so removeWebSocketClient can cancel the rebuild that is still waiting on the handler.
     */
    private Runnable reconnectTask;
    private Context contextApp;

    /**
     * Asks for the socket settings, then registers the reply receiver unless it is registered
     * already; later calls only repeat the request and never add a second receiver.
     */
    public void config(Context contextApp) {
        this.contextApp = contextApp;
        Intent intent = new Intent("eventGetConfigSocket");
        Bundle bundle = new Bundle();
        bundle.putBoolean("refresh", true);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this.contextApp).sendBroadcastSync(intent);

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("WebSocket-onReceive", "START");
                    String url = intent.getExtras().getString("url");
                    String host = intent.getExtras().getString("host");
                    String authorization = intent.getExtras().getString("authorization");

                    createWebSocketClient(url, host, authorization);
                }
            };
            LocalBroadcastManager.getInstance(this.contextApp).registerReceiver(receiver, new IntentFilter("eventSetConfigSocket"));
        }
    }

    private void createWebSocketClient(String url, String host, String authorization) {
        Log.i("WebSocket-", "createWebSocketClient");
        URI uri;
        // An unparsable url is logged and the call returns without building a client, leaving
        // existing state as it was.
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Only one client at a time: calls with new settings are ignored until
        // removeWebSocketClient nulls the field.
        if (webSocketClient == null) {
            webSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen() {
                    Log.i("WebSocket-open", "Session is starting");
                    reconnecting = false;
                }

                @Override
                public void onTextReceived(String s) {
                    Log.i("WebSocket-msg", s);
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // A frame without a type raises JSONException and is dropped by the catch
                        // below.
                        String type = jsonObject.getString("type");
                        // Only "next" frames carry subscription data. The payload is matched by
                        // subscription name as a substring, and both checks run, so one payload
                        // can raise both broadcasts. They are posted, not sent in place, so their
                        // receivers run on the main thread rather than the socket's.
                        if (type.equals("next")) {
                            JSONObject payload = jsonObject.getJSONObject("payload");
                            if (payload.toString().contains("subscribeEC")) {
                                Log.i("WebSocket-msg", "subscribeEC");
                                Intent intent = new Intent("exitPlayer");
                                Bundle bundle = new Bundle();
                                intent.putExtras(bundle);
                                LocalBroadcastManager.getInstance(contextApp).sendBroadcast(intent);
                            }
                            if (payload.toString().contains("subscribeClosedSession")) {
                                Log.i("WebSocket-msg", "subscribeClosedSession");
                                Intent intent = new Intent("exitPlayerClosedSession");
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("refresh", true);
                                intent.putExtras(bundle);
                                LocalBroadcastManager.getInstance(contextApp).sendBroadcast(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onBinaryReceived(byte[] data) {
                }

                @Override
                public void onPingReceived(byte[] data) {
                    Log.i("WebSocket-onPing", data.toString());
                }

                @Override
                public void onPongReceived(byte[] data) {
                    Log.i("WebSocket-onPong", data.toString());
                }

                @Override
                public void onException(Exception e) {
                    Log.i("WebSocket-errorr", String.valueOf(e.getMessage()));
                    System.out.println(e.getMessage());
                }

                @Override
                public void onCloseReceived() {
                    Log.i("WebSocket-", "Closed ");
                    System.out.println("onCloseReceived");

                    // Example: a close that arrives while a rebuild is already pending sees
                    // reconnecting true and schedules nothing more.
                    if (!reconnecting) {
                        reconnecting = true;
                        reconnect(url, host, authorization);
                    }
                }
            };
            try {
                // The connect timeout of 300000 ms is five minutes and the read timeout of 120000
                // ms is two minutes.
                webSocketClient.setConnectTimeout(300000);
                webSocketClient.setReadTimeout(120000);
                webSocketClient.enableAutomaticReconnection(5000);
                // The subprotocol header selects graphql-transport-ws, whose handshake expects
                // connection_init before any subscribe message.
                webSocketClient.addHeader("Sec-WebSocket-Protocol", "graphql-transport-ws");
                webSocketClient.addHeader("Authorization", authorization);
                webSocketClient.connect();

                String connectionInit = "{\"type\": \"connection_init\"}";
                // Messages go through the paced queue, so with an empty queue connection_init is
                // sent at once, subscribeEC about 500 ms later and closedSession about 1000 ms
                // later.
                sendMessage(connectionInit);

                // Each subscription gets its own random id, because the protocol pairs replies
                // with subscriptions by id.
                String subscribeEC = "{\n" +
                        "  \"id\": \"" + UUID.randomUUID().toString() + "\",\n" +
                        "  \"type\": \"subscribe\",\n" +
                        "  \"payload\": {\n" +
                        "    \"query\": \"subscription { subscribeEC { userId deviceId enableView } }\"\n" +
                        "  }\n" +
                        "}";
                sendMessage(subscribeEC);

                String closedSession = "{\n" +
                        "  \"id\": \"" + UUID.randomUUID().toString() + "\",\n" +
                        "  \"type\": \"subscribe\",\n" +
                        "  \"payload\": {\n" +
                        "    \"query\": \"subscription { subscribeClosedSession { userId deviceId enableView } }\"\n" +
                        "  }\n" +
                        "}";
                sendMessage(closedSession);

            } catch (NullPointerException | IllegalArgumentException | IllegalStateException e) {
                Log.e("WebSocket", "Error en: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Nulling the client lets createWebSocketClient build a new one, and nulling the receiver lets
     * a later config register it again. A pending reconnect is cancelled.
     */
    public void removeWebSocketClient() {
        if (webSocketClient != null) {
            handler.removeCallbacks(reconnectTask);
            // After this, eventSetConfigSocket replies are not heard until config runs again,
            // which also holds after a rebuild by reconnect.
            LocalBroadcastManager.getInstance(contextApp).unregisterReceiver(receiver);
            receiver = null;
            webSocketClient.close();
            webSocketClient = null;
        }
    }

    public void sendMessage(String message) {
        messageQueue.add(message);
        if (!isSending) {
            sendNextMessage();
        }
    }

    // Sends queued messages one at a time, spaced 500 ms apart.
    private void sendNextMessage() {
        // On an empty queue or a null client the chain stops with isSending false, so the next
        // sendMessage starts it again.
        if (!messageQueue.isEmpty() && webSocketClient != null) {
            isSending = true;
            String message = messageQueue.poll();
            webSocketClient.send(message);
            // The delayed step clears isSending before recursing, so a message added during the
            // wait is sent by this chain rather than starting a second one.
            handler.postDelayed(() -> {
                isSending = false;
                sendNextMessage();
            }, 500);
        }
    }

    private void reconnect(String url, String host, String authorization) {
        // After 5 s, rebuilds the client from the last settings.
        reconnectTask = () -> {
            Log.i("WebSocket-Reconnect", "Intentando reconectar...");
            // Tearing down first nulls the client, which is what lets createWebSocketClient build
            // a new one with the captured settings.
            removeWebSocketClient();
            createWebSocketClient(url, host, authorization);
        };
        // Each call overwrites reconnectTask, so only the latest scheduled rebuild can be
        // cancelled.
        handler.postDelayed(reconnectTask, 5000);
    }
}
