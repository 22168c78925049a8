package gt.com.tigosports;

import android.content.Intent;

import graphqlws.SubscriptionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen as the app's caller does, under Robolectric: the extras come from -D options
 * (url, title, type, token, user, isLive, isDrm, licenseToken, wServer, objectwm, adsbody, isVecima,
 * isValidChromecast), the caller answers the socket's settings request with the subscription
 * server stand-in, and -Devents names the subscription events to send once subscribed. It runs for
 * -Dseconds of its clock and prints every broadcast that the screen sends and what the server received.
 * Not part of the test run: mvn test -Dtest=Start -Durl=... -Dtype=m3u8
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String[] TEXTS = {"url", "title", "type", "token", "user", "licenseToken", "wServer",
            "objectwm", "adsbody", "isValidChromecast"};
    private static final String[] FLAGS = {"isLive", "isDrm", "isVecima"};

    @Test
    public void start() throws Exception {
        SubscriptionServer server = SubscriptionServer.begin();
        Caller caller = new Caller() {
            @Override
            void onHeard(Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
        };
        caller.socketUrl = server.url();
        Intent intent = Caller.intent("m3u8", "");
        for (String name : TEXTS) {
            if (System.getProperty(name) != null) {
                intent.putExtra(name, System.getProperty(name));
            }
        }
        for (String name : FLAGS) {
            if (System.getProperty(name) != null) {
                intent.putExtra(name, Boolean.parseBoolean(System.getProperty(name)));
            }
        }
        caller.start(intent);

        String[] events = System.getProperty("events", "").split(",");
        caller.runUntil(() -> server.subscribers("subscribeClosedSession") > 0, 5000);
        for (String event : events) {
            if (!event.isEmpty()) {
                caller.run(1000);
                System.out.println("server sends " + event);
                server.publish(event);
            }
        }
        caller.run(1000L * Long.parseLong(System.getProperty("seconds", "10")));
        for (String frame : server.received) {
            System.out.println("server received " + frame.replaceAll("\\s+", " "));
        }
        server.stop();
    }
}
