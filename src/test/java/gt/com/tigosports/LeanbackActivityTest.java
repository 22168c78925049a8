package gt.com.tigosports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LeanbackActivityTest {
    private final Caller caller = new Caller();
    private final Caller.Media media = Caller.Media.start();

    @After
    public void stopServing() {
        media.server.stop(0);
    }

    @Test
    public void hlsPlaysWithTheSessionHeaders() {
        ActivityController<LeanbackActivity> screen = caller.start(Caller.intent("m3u8", media.url("index.m3u8")));

        assertTrue(caller.runUntil(() -> caller.events().contains("Video Finished"), 10000));
        assertEquals(Arrays.asList("VideoValidateSession", "Video Started", "Video Finished"), caller.events().subList(0, 3));
        assertEquals("Sample", ((TextView) screen.get().findViewById(R.id.titleVideo)).getText().toString());
        assertEquals(Arrays.asList("/index.m3u8 tts=token-1 cts=user-1", "/seg0.ts tts=token-1 cts=user-1"),
                media.requests);
    }
}
