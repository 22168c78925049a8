/*
 * Stand-in for the back end's GraphQL subscription server (graphql-transport-ws), which can't be
 * had here. It runs on Java-WebSocket's server on loopback: it acknowledges connection_init, keeps
 * each subscribe's id and the subscription that it names, sends "next" frames to a subscription's
 * subscribers when asked, and can close its sockets.
 */
package graphqlws;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionServer extends WebSocketServer {
    private static final Pattern SUBSCRIPTION = Pattern.compile("subscription\\s*\\{\\s*(\\w+)");

    /**
     * What arrived, in order: "open <subprotocol> authorization=<header>" for each socket, then
     * each text frame.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private SubscriptionServer() {
        super(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(new Draft_6455(
                Collections.<IExtension>emptyList(),
                Collections.<IProtocol>singletonList(new Protocol("graphql-transport-ws")))));
        setReuseAddr(true);
    }

    public static SubscriptionServer begin() throws InterruptedException {
        SubscriptionServer server = new SubscriptionServer();
        server.start();
        server.started.await();
        return server;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/graphql";
    }

    /** How many subscribes name this subscription. */
    public int subscribers(String name) {
        int count = 0;
        for (Subscription subscription : subscriptions) {
            count += subscription.name.equals(name) ? 1 : 0;
        }
        return count;
    }

    /** Sends a "next" frame, with data under the subscription's name, to each of its subscribers. */
    public void publish(String name) throws JSONException {
        for (Subscription subscription : subscriptions) {
            if (subscription.name.equals(name)) {
                JSONObject data = new JSONObject().put(name, new JSONObject().put("enableView", false));
                subscription.socket.send(new JSONObject().put("id", subscription.id).put("type", "next")
                        .put("payload", new JSONObject().put("data", data)).toString());
            }
        }
    }

    /** Closes every open socket, as a server that drops its clients does. */
    public void closeSockets() {
        for (WebSocket socket : new ArrayList<>(getConnections())) {
            socket.close();
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        received.add("open " + socket.getProtocol() + " authorization=" + handshake.getFieldValue("Authorization"));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        received.add(message);
        try {
            JSONObject frame = new JSONObject(message);
            String type = frame.getString("type");
            if (type.equals("connection_init")) {
                socket.send("{\"type\":\"connection_ack\"}");
            } else if (type.equals("subscribe")) {
                Matcher name = SUBSCRIPTION.matcher(frame.getJSONObject("payload").getString("query"));
                if (name.find()) {
                    subscriptions.add(new Subscription(socket, frame.getString("id"), name.group(1)));
                }
            }
        } catch (JSONException e) {
            socket.close(4400, "Invalid message");
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        subscriptions.removeIf(subscription -> subscription.socket == socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    private static final class Subscription {
        final WebSocket socket;
        final String id;
        final String name;

        Subscription(WebSocket socket, String id, String name) {
            this.socket = socket;
            this.id = id;
            this.name = name;
        }
    }
}
