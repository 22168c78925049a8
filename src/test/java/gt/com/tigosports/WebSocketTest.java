/*
 * Robolectric tests that start a LeanbackActivity with an m3u8 URL from a local media server, with
 * the socket URL pointed at a local SubscriptionServer, and check its GraphQL subscription
 * traffic. The @Before method gives each test a fresh server and screen, and the @After method
 * stops both servers. The tests cover the order and spacing of the first frames, how the screen
 * reacts to each subscription's event, and reconnection after the server drops its sockets until
 * the screen closes.
 */
package gt.com.tigosports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import graphqlws.SubscriptionServer;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    private final Caller caller = new Caller();
    private final Caller.Media media = Caller.Media.start();
    private SubscriptionServer server;
    private ActivityController<LeanbackActivity> screen;

    @Before
    public void startScreen() throws Exception {
        server = SubscriptionServer.begin();
        // Set before the screen starts, so the started screen can reach this server.
        caller.socketUrl = server.url();
        screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));
    }

    @After
    public void stopServers() throws Exception {
        server.stop();
        media.server.stop(0);
    }

    private void subscribe() {
        // subscribeClosedSession is the second subscribe sent, so one subscriber for it means both
        // subscriptions are in place; this waits up to 3000.
        assertTrue(caller.runUntil(() -> server.subscribers("subscribeClosedSession") == 1, 3000));
    }

    @Test
    public void settingsOpenTheSocketAndSubscribeHalfASecondApart() throws Exception {
        List<String> received = server.received;
        assertTrue(received.toString(), Caller.await(() -> received.size() == 2));
        // This real-time pause lets a third frame that came too early land before the size check
        // below.
        Thread.sleep(200);
        // This entry is recorded by the server's onOpen: the negotiated subprotocol and the
        // Authorization header carrying the session token.
        assertEquals("open graphql-transport-ws authorization=Bearer session-1", received.get(0));
        assertTrue(received.get(1).contains("\"connection_init\""));
        assertEquals(2, received.size());

        caller.run(500);
        assertTrue(Caller.await(() -> received.size() == 3));
        assertTrue(received.get(2).contains("\"subscribe\"") && received.get(2).contains("subscribeEC"));
        caller.run(500);
        assertTrue(Caller.await(() -> received.size() == 4));
        assertTrue(received.get(3).contains("subscribeClosedSession"));
    }

    @Test
    public void subscriptionEventsCloseTheScreenOrReportTheClosedSession() throws Exception {
        subscribe();
        // An error frame naming subscribeEC comes first, and the asserts below require that it
        // does not close the screen.
        server.broadcast("{\"type\":\"error\",\"id\":\"1\",\"payload\":{\"subscribeEC\":{}}}");
        server.publish("subscribeClosedSession");
        assertTrue(caller.runUntil(() -> caller.last("exitPlayerClosedSession") != null, 2000));
        // A closed-session event must report with refresh set, while the screen and its player
        // stay up.
        assertTrue(caller.last("exitPlayerClosedSession").getBooleanExtra("refresh", false));
        assertFalse(screen.get().isFinishing());
        assertNotNull(screen.get().player);

        server.publish("subscribeEC");
        // A subscribeEC event must finish the screen, drop its player and close its socket.
        assertTrue(caller.runUntil(() -> screen.get().isFinishing(), 2000));
        assertNull(screen.get().player);
        assertTrue(Caller.await(() -> server.getConnections().isEmpty()));
    }

    @Test
    public void reconnectsAfterTheServerClosesUntilTheScreenCloses() throws Exception {
        subscribe();
        server.closeSockets();
        assertTrue(Caller.await(() -> server.getConnections().isEmpty()));
        // The server dropped the client, and after 4500 of run time there is still no new socket.
        caller.run(4500);
        assertEquals(0, server.getConnections().size());
        // By 5000 in total, the client has reconnected and sent both subscribes again with the
        // same token, so there are two opens.
        caller.run(500);
        subscribe();
        assertEquals(1, server.subscribers("subscribeEC"));
        assertEquals(2, Collections.frequency(server.received, "open graphql-transport-ws authorization=Bearer session-1"));

        server.closeSockets();
        assertTrue(Caller.await(() -> server.getConnections().isEmpty()));
        screen.get().onBackPressed();
        // This is longer than the 5000 reconnect wait, with a real pause after it, so a reconnect
        // after the screen closed would show.
        caller.run(6000);
        Thread.sleep(200);
        assertEquals(0, server.getConnections().size());
    }
}
