/*
 * Checks the watermark that LeanbackActivity draws into drawLineImageView from the objectwm extra:
 * its text, size and colour; that it moves within the screen's bounds; that it hides and shows
 * according to timeOn and timeOff; and that its timer stops once the screen pauses or closes.
 * Drawing goes through RecordingCanvas, which keeps each drawText call instead of pixels, so a
 * test reads the position by drawing again later. The waits use Thread.sleep, not the Robolectric
 * clock, and still expect the text to move, so the watermark keeps real time.
 */
package gt.com.tigosports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {
    private final Caller caller = new Caller();

    /** Keeps what each drawText call drew: the text, x, y, text size and colour. */
    private static final class RecordingCanvas extends Canvas {
        final List<Object[]> texts = new ArrayList<>();

        RecordingCanvas() {
            // A 1x1 bitmap is enough, since the pixels are never read.
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // The casts drop the fractions, so positions compare as whole pixels.
            texts.add(new Object[] {text, (int) x, (int) y, (int) paint.getTextSize(), paint.getColor()});
        }
    }

    private static List<Object[]> draw(Drawable drawable) {
        RecordingCanvas canvas = new RecordingCanvas();
        drawable.draw(canvas);
        return canvas.texts;
    }

    private ActivityController<LeanbackActivity> start(String objectwm) {
        // No Caller.Media is started, so these tests don't depend on playback.
        return caller.start(Caller.intent("m3u8", "http://127.0.0.1:9/none.m3u8").putExtra("objectwm", objectwm));
    }

    private static Drawable watermark(ActivityController<LeanbackActivity> screen) {
        // null when no watermark was set, which the empty-id test relies on.
        return ((ImageView) screen.get().findViewById(R.id.drawLineImageView)).getDrawable();
    }

    /** The text stays where it is for longer than a jump: the timer no longer moves it. */
    private static void assertStandsStill(ActivityController<LeanbackActivity> screen) throws InterruptedException {
        Object[] first = draw(watermark(screen)).get(0);
        // 120 ms is longer than the jumps of 50 and 20 that the callers set, so a running timer
        // would have moved the text.
        Thread.sleep(120);
        Object[] later = draw(watermark(screen)).get(0);
        // Joining x and y into one string compares both values in a single assertion.
        assertEquals(first[1] + "," + first[2], later[1] + "," + later[2]);
    }

    private static void sleepUntil(long time) throws InterruptedException {
        // max keeps a time already past from giving Thread.sleep a negative value, which it
        // rejects.
        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
    }

    @Test
    public void idMovesEveryJumpAndShowsOnlyInItsTime() throws Exception {
        ActivityController<LeanbackActivity> screen = start(
                "{\"id\":\"viewer-7\",\"jump\":50,\"timeOn\":1,\"timeOff\":1,\"font\":30}");
        long shownSince = ReflectionHelpers.getField(screen.get(), "fechaOff");
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // In landscape, x must stay below the long side and y below the short side.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);

        Object[] first = draw(watermark(screen)).get(0);
        assertEquals("viewer-7", first[0]);
        assertEquals(30, first[3]);
        assertEquals(Color.WHITE, first[4]);
        Thread.sleep(120);
        Object[] second = draw(watermark(screen)).get(0);
        assertNotEquals(first[1] + "," + first[2], second[1] + "," + second[2]);
        for (Object[] text : new Object[][] {first, second}) {
            assertTrue((int) text[1] >= 0 && (int) text[1] < longSide && (int) text[2] >= 0 && (int) text[2] < shortSide);
        }

        // Measured from fechaOff instead of from now, so the checks fall at fixed points of the
        // on-and-off cycle, however long the earlier steps took.
        sleepUntil(shownSince + 2400);
        assertTrue(draw(watermark(screen)).isEmpty());
        sleepUntil(shownSince + 3100);
        assertTrue(draw(watermark(screen)).isEmpty());
        // Drawn again right away, exactly one text is expected.
        assertEquals(1, draw(watermark(screen)).size());

        screen.pause();
        assertStandsStill(screen);
    }

    @Test
    public void inPortraitEveryPositionLiesWithinTheNarrowSide() throws Exception {
        ActivityController<LeanbackActivity> screen = start(
                "{\"id\":\"viewer-7\",\"jump\":2,\"timeOn\":60,\"timeOff\":1,\"font\":30}");
        Configuration portrait = new Configuration(screen.get().getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        screen.configurationChange(portrait);
        // In portrait the screen runs through pause, stop, start and resume before sampling
        // begins.
        screen.pause().stop().start().resume();
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);

        // 300 samples at least 3 ms apart, with a jump of 2, see many moves; each x must stay
        // below the short side, which is the width in portrait.
        for (int i = 0; i < 300; i++) {
            Object[] text = draw(watermark(screen)).get(0);
            assertTrue(text[1] + " >= " + shortSide, (int) text[1] < shortSide);
            Thread.sleep(3);
        }
    }

    @Test
    public void closingThePictureInPictureWindowStopsTheWatermark() throws Exception {
        ActivityController<LeanbackActivity> screen = start(
                "{\"id\":\"viewer-7\",\"jump\":20,\"timeOn\":60,\"timeOff\":1,\"font\":30}");
        screen.userLeaving();
        screen.get().onPictureInPictureModeChanged(true, screen.get().getResources().getConfiguration());
        // Stopping while in picture-in-picture is expected to finish the screen.
        screen.pause().stop();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertStandsStill(screen);
    }

    @Test
    public void anEmptyIdDrawsNoWatermark() {
        ActivityController<LeanbackActivity> screen = start("{\"id\":\"\",\"jump\":50,\"timeOn\":1,\"timeOff\":1,\"font\":30}");
        // An empty id is expected to set no drawable and start no timer.
        assertNull(watermark(screen));
        assertNull(ReflectionHelpers.getField(screen.get(), "timer"));
    }
}
