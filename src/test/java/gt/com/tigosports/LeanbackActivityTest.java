/*
 * Runs LeanbackActivity under Robolectric through a Caller, which builds the launch Intent and
 * records every broadcast the screen sends, and a Caller.Media server, which serves test media on
 * loopback and logs each request with its session headers. Each test starts one or more screens,
 * moves the clock with runUntil or run until an expected event arrives, and then checks the
 * recorded events and their extras, views, orientation or the player field. JUnit builds a new
 * instance for each test, so every test gets its own Caller and server, and the server is stopped
 * afterwards.
 */
package gt.com.tigosports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LeanbackActivityTest {
    /**
     * Its constructor empties the shared LocalBroadcastManager, so this test hears only its own
     * screens.
     */
    private final Caller caller = new Caller();
    /**
     * The server binds port 0, so each test gets a free port, which media.url reads back.
     */
    private final Caller.Media media = Caller.Media.start();

    @After
    public void stopServing() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges.
        media.server.stop(0);
    }

    @Test
    public void hlsPlaysWithTheSessionHeaders() {
        ActivityController<LeanbackActivity> screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));

        // The clock moves for up to 10000 ms in 20 ms steps; the assertion fails if "Video
        // Finished" never arrives in that time.
        assertTrue(caller.runUntil(() -> caller.events().contains("Video Finished"), 10000));
        assertEquals(Arrays.asList("VideoValidateSession", "Video Started", "Video Finished"), caller.events().subList(0, 3));
        assertEquals("Sample", ((TextView) screen.get().findViewById(R.id.titleVideo)).getText().toString());
        // tts and cts carry the Intent's token and user. Authorization stays null because
        // socketUrl is unset, so the settings request gets no reply. The list must hold exactly
        // these two requests, in this order.
        assertEquals(Arrays.asList("/index.m3u8 tts=token-1 cts=user-1 authorization=null",
                "/seg0.ts tts=token-1 cts=user-1 authorization=null"), media.requests);
    }

    @Test
    @Config(shadows = DisplaySurface.class)
    public void qualityFollowsTheVideoHeight() {
        // Without this decoder and the DisplaySurface shadow the video track never plays, and the
        // description would stay empty.
        Caller.giveVideoDecoder();
        ActivityController<LeanbackActivity> screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));
        TextView description = screen.get().findViewById(R.id.descriptionVideo);
        assertTrue(caller.runUntil(() -> description.getText().length() > 0, 3000));
        assertEquals("HD", description.getText().toString());
        assertTrue(caller.runUntil(() -> caller.events().contains("Video Finished"), 5000));
        // The same number appears as the "90P" option in the quality dialog below.
        assertEquals(90, caller.last("evenPlayExoplayer").getLongExtra("quality", 0));

        screen.get().findViewById(R.id.exo_quality).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Calidad", shadowOf(dialog).getTitle().toString());
        // getThemeResId is called by reflection on the dialog's context to check that the dialog
        // was built with TintTheme.
        assertEquals(R.style.TintTheme, (int) ReflectionHelpers.callInstanceMethod(dialog.getContext(), "getThemeResId"));
        assertTrue(Caller.texts(dialog.getWindow().getDecorView()).contains("90P"));
    }

    @Test
    public void dashPlaysWithTheDrmFlag() {
        for (String type : new String[] {"dash", "mpd"}) {
            // Cleared on each round, so last() sees only this round's broadcasts; the dash round
            // expects none at all.
            caller.heard.clear();
            caller.start(Caller.intent(type, media.url("manifest.mpd")).putExtra("isDrm", type.equals("mpd")));
            assertTrue(caller.runUntil(() -> caller.events().contains("Video Finished"), 10000));
            Intent drmStatus = caller.last("drmStatusExoPlayer");
            if (type.equals("mpd")) {
                assertTrue(drmStatus.getBooleanExtra("satus", false));
            } else {
                // Plain dash expects no drmStatusExoPlayer broadcast, not one that is false.
                assertNull(drmStatus);
            }
        }
    }

    @Test
    @Config(shadows = {DisplaySurface.class, Widevine.class})
    public void refusedLicenseFailsTheVideo() {
        Caller.giveVideoDecoder();
        // The media server has no file at /license, so every license request gets a 404.
        caller.start(Caller.intent("dash", media.url("protected.mpd"))
                .putExtra("wServer", media.url("license")).putExtra("licenseToken", "Bearer license-1"));
        // The player asks four times, up to 2 s apart on its clock, and each ask takes real time.
        assertTrue(caller.runUntil(() -> caller.last("drmStatusExoPlayer") != null, 60000));
        assertFalse(caller.last("drmStatusExoPlayer").getBooleanExtra("satus", true));
        // Trace: heard ends [..., "Video Failed", drmStatusExoPlayer], so the failure is expected
        // just before the final status.
        Intent failed = caller.heard.get(caller.heard.size() - 2);
        assertEquals("Video Failed", failed.getStringExtra("event"));
        // The license request carries licenseToken as Authorization and no tts or cts.
        assertTrue(media.requests.contains("/license tts=null cts=null authorization=Bearer license-1"));
    }

    @Test
    public void adsWrapEitherStreamAndTheContentStillPlays() {
        for (String type : new String[] {"m3u8", "dash"}) {
            String url = media.url(type.equals("m3u8") ? "index.m3u8" : "manifest.mpd");
            ActivityController<LeanbackActivity> screen = caller.start(Caller.intent(type, url)
                    .putExtra("adsbody", "{\"status\":true,\"url\":\"" + media.url("ads.xml") + "\"}"));
            assertNotNull(ReflectionHelpers.getField(screen.get(), "imaAdsLoader"));
            // The content prepares only once the ads loader has handed AdsMediaSource its ad state.
            assertTrue(caller.runUntil(() -> caller.events().contains("Video Finished"), 10000));
            // Without this, the next round's runUntil would pass at once on the previous stream's
            // "Video Finished".
            caller.heard.clear();
        }
        ActivityController<LeanbackActivity> screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8"))
                .putExtra("adsbody", "{\"status\":false}"));
        assertNull(ReflectionHelpers.getField(screen.get(), "imaAdsLoader"));

        Intent withoutOptions = Caller.intent("m3u8", media.url("index.m3u8"));
        // Removing the extras, instead of leaving them as "{}", checks that the screen still
        // builds a player when they are missing.
        withoutOptions.removeExtra("adsbody");
        withoutOptions.removeExtra("objectwm");
        screen = caller.start(withoutOptions);
        assertNull(ReflectionHelpers.getField(screen.get(), "imaAdsLoader"));
        assertNotNull(screen.get().player);
    }

    @Test
    public void eventsFollowPlayback() {
        ActivityController<LeanbackActivity> screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));
        assertTrue(caller.runUntil(() -> caller.events().contains("Video Started"), 3000));
        // The pause comes 500 ms after the start, so the position in "Video Paused" is above 0
        // (checked below).
        caller.run(500);
        screen.get().player.pause();
        caller.run(500);
        screen.get().player.play();
        assertTrue(caller.runUntil(() -> caller.events().contains("Video Finished"), 5000));
        // Caller.Media has no missing.m3u8 and answers 404, which is expected to end in "Video
        // Failed".
        caller.start(Caller.intent("m3u8", media.url("missing.m3u8")));
        assertTrue(caller.runUntil(() -> caller.events().contains("Video Failed"), 3000));

        assertEquals(Arrays.asList("VideoValidateSession", "Video Started", "Video Paused", "Video Resumed",
                "Video Finished"), caller.events().subList(0, 5));
        for (Intent event : caller.heard) {
            // "VideoValidateSession" has no space after "Video", so this check does not cover it.
            if (event.hasExtra("event") && event.getStringExtra("event").startsWith("Video ")) {
                assertTrue(event.hasExtra("position") && event.hasExtra("duration") && event.hasExtra("quality"));
            }
        }
        assertTrue(caller.event("Video Paused").getLongExtra("position", 0) > 0);
    }

    @Test
    public void fullscreenTogglesPortraitAndLandscape() {
        LeanbackActivity screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8"))).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        screen.findViewById(R.id.exo_fullscreeN).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        screen.findViewById(R.id.exo_fullscreeN).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
    }

    @Test
    public void castButtonShowsOnlyWhenValidAndItsTapEntersPictureInPicture() {
        LeanbackActivity hidden = caller.start(Caller.intent("m3u8", media.url("index.m3u8"))).get();
        // With isValidChromecast "false" the button is expected to be GONE, not merely hidden.
        assertEquals(View.GONE, hidden.findViewById(R.id.exo_chromecast).getVisibility());

        LeanbackActivity screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8"))
                .putExtra("isValidChromecast", "true")).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.exo_chromecast).getVisibility());
        screen.findViewById(R.id.exo_chromecast).performClick();
        Intent cast = caller.last("eventRunChromecast");
        assertEquals("requestSession_Send", cast.getStringExtra("event"));
        assertTrue(cast.getBooleanExtra("validate", false));
        assertTrue(screen.isInPictureInPictureMode());
    }

    @Test
    public void pictureInPictureKeepsThePlayerAndReportsItsChanges() {
        ActivityController<LeanbackActivity> screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));
        // userLeaving delivers the user-leave hint, which is expected to put the screen into
        // picture-in-picture.
        screen.userLeaving();
        assertTrue(screen.get().isInPictureInPictureMode());
        Configuration configuration = screen.get().getResources().getConfiguration();
        screen.get().onPictureInPictureModeChanged(true, configuration);
        assertTrue(caller.last("evenPlayExoplayerIsPIP").getBooleanExtra("status", false));
        // Unlike the plain pause in the last test, a pause while in picture-in-picture must keep
        // the player.
        screen.pause();
        assertNotNull(screen.get().player);

        screen.get().onPictureInPictureModeChanged(false, configuration);
        assertFalse(caller.last("evenPlayExoplayerIsPIP").getBooleanExtra("status", true));
    }

    @Test
    @Config(shadows = NoPictureInPicture.class)
    public void aRefusedPictureInPictureIsReported() {
        caller.start(Caller.intent("m3u8", media.url("index.m3u8"))).userLeaving();
        assertEquals("Video Failed PIP", caller.last("evenPlayExoplayer").getStringExtra("event"));
    }

    @Test
    public void everyResumeOutsidePictureInPictureChecksTheSession() {
        ActivityController<LeanbackActivity> screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));
        // setup() already resumed the screen once, so this second resume makes the count 2.
        screen.pause().resume();
        assertEquals(2, Collections.frequency(caller.events(), "VideoValidateSession"));
        assertTrue(caller.event("VideoValidateSession").getBooleanExtra("validate", false));
        assertNotNull(screen.get().player);

        // Once in picture-in-picture, a pause and resume add no third check.
        screen.userLeaving();
        screen.pause().resume();
        assertEquals(2, Collections.frequency(caller.events(), "VideoValidateSession"));
    }

    @Test
    public void backExitPlayerAndClosePipCloseTheScreen() {
        ActivityController<LeanbackActivity> screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));
        assertTrue(caller.runUntil(() -> caller.events().contains("Video Started"), 3000));
        caller.run(400);
        screen.get().onBackPressed();
        Intent closed = caller.event("Video Closed");
        assertTrue(closed.getLongExtra("position", 0) > 0);
        assertEquals(2000, closed.getLongExtra("duration", 0));
        assertNull(screen.get().player);
        // Kept so that its orientation can be checked after the next screen has run.
        LeanbackActivity closedScreen = screen.pause().stop().destroy().get();

        screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));
        caller.broadcasts.sendBroadcast(new Intent("exitPlayer"));
        // LocalBroadcastManager delivers on the main looper, so the clock must move before the
        // receiver runs.
        caller.run(20);
        assertNull(screen.get().player);
        assertTrue(screen.get().isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, closedScreen.getRequestedOrientation());
        // With the finishing flag cleared, a second exitPlayer is expected to leave the screen as
        // it is.
        shadowOf(screen.get()).resetIsFinishing();
        caller.broadcasts.sendBroadcast(new Intent("exitPlayer"));
        caller.run(20);
        assertFalse(screen.get().isFinishing());

        screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));
        // ClosePIPExoplayer is not among Caller.ACTIONS, so the caller doesn't record it, yet it
        // must finish the screen.
        caller.broadcasts.sendBroadcast(new Intent("ClosePIPExoplayer"));
        caller.run(20);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void pauseAndStopReleaseThePlayerAndStartBuildsItAgain() {
        ActivityController<LeanbackActivity> screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));
        assertTrue(caller.runUntil(() -> caller.events().contains("Video Started"), 3000));
        screen.pause();
        assertNull(screen.get().player);
        screen.stop();
        assertNull(screen.get().player);
        // start builds a new player, which reports "Video Resumed" rather than "Video Started".
        screen.start();
        assertNotNull(screen.get().player);
        assertTrue(caller.runUntil(() -> caller.events().contains("Video Resumed"), 3000));
    }
}
