package gt.com.tigosports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the app that starts the screen: the Intent with its extras, the broadcasts that
 * it hears, and the clock, which under Robolectric moves only when it is told to.
 */
class Caller {
    static final String[] ACTIONS = {"evenPlayExoplayer", "drmStatusExoPlayer", "evenPlayExoplayerIsPIP",
            "eventRunChromecast", "eventGetConfigSocket", "exitPlayer", "exitPlayerClosedSession"};

    final List<Intent> heard = new ArrayList<>();
    /** Where the settings reply points the socket; null leaves the settings request unanswered. */
    String socketUrl;
    final LocalBroadcastManager broadcasts;

    Caller() {
        // The manager is a static singleton that would keep the receivers of earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                onHeard(intent);
                if (intent.getAction().equals("eventGetConfigSocket") && socketUrl != null) {
                    // Answered after the caller's own round trip, not from inside the request.
                    new Handler(Looper.getMainLooper()).post(() -> broadcasts.sendBroadcast(
                            new Intent("eventSetConfigSocket").putExtra("url", socketUrl)
                                    .putExtra("host", "127.0.0.1").putExtra("authorization", "Bearer session-1")));
                }
            }
        };
        for (String action : ACTIONS) {
            broadcasts.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    void onHeard(Intent intent) {
    }

    /** Every extra that initplayer reads; options the caller has no value for are left plain. */
    static Intent intent(String type, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), LeanbackActivity.class)
                .putExtra("url", url).putExtra("title", "Sample").putExtra("type", type)
                .putExtra("token", "token-1").putExtra("user", "user-1")
                .putExtra("isLive", false).putExtra("isDrm", false)
                .putExtra("licenseToken", "").putExtra("wServer", "")
                .putExtra("objectwm", "{}").putExtra("adsbody", "{}")
                .putExtra("isVecima", false).putExtra("isValidChromecast", "false");
    }

    /** A pass-through H.264 decoder, so that video tracks play and report their size; with DisplaySurface. */
    static void giveVideoDecoder() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodec.addDecoder("test.avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    ActivityController<LeanbackActivity> start(Intent intent) {
        return Robolectric.buildActivity(LeanbackActivity.class, intent).setup();
    }

    /** Moves the clock in small steps, so that ExoPlayer's own threads keep up with it. */
    boolean runUntil(BooleanSupplier done, long milliseconds) {
        for (long t = 0; t < milliseconds && !done.getAsBoolean(); t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            sleep(2);
        }
        return done.getAsBoolean();
    }

    /** Waits up to 5 s in real time, with the clock standing, for what other threads do. */
    static boolean await(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            sleep(20);
        }
        return done.getAsBoolean();
    }

    private static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void run(long milliseconds) {
        runUntil(() -> false, milliseconds);
    }

    /** The texts that a view shows, its children's included. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The "event" of each evenPlayExoplayer broadcast, in order. */
    List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals("evenPlayExoplayer")) {
                events.add(intent.getStringExtra("event"));
            }
        }
        return events;
    }

    /** The evenPlayExoplayer broadcast that brought this event. */
    Intent event(String name) {
        for (Intent intent : heard) {
            if (name.equals(intent.getStringExtra("event"))) {
                return intent;
            }
        }
        return null;
    }

    Intent last(String action) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getAction().equals(action)) {
                return heard.get(i);
            }
        }
        return null;
    }

    /**
     * Serves the test media on loopback and keeps each request's path and session headers; a path
     * that it lacks, such as a license server's, answers 404.
     */
    static final class Media {
        final HttpServer server;
        final List<String> requests = new CopyOnWriteArrayList<>();

        static Media start() {
            try {
                return new Media();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private Media() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(path + " tts=" + exchange.getRequestHeaders().getFirst("tts")
                        + " cts=" + exchange.getRequestHeaders().getFirst("cts")
                        + " authorization=" + exchange.getRequestHeaders().getFirst("Authorization"));
                try (InputStream in = Caller.class.getResourceAsStream("/media" + path)) {
                    if (in == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        byte[] body = in.readAllBytes();
                        exchange.sendResponseHeaders(200, body.length);
                        exchange.getResponseBody().write(body);
                    }
                }
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
        }
    }
}
