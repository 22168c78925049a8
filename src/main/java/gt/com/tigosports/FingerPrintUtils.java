package gt.com.tigosports;

import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Screen bounds and random positions for the watermark text.
 */
public class FingerPrintUtils {
    private static final Random random = new Random();

    /**
     * The screen's sides in portrait terms, whatever the current rotation: the width is the
     * shorter side and the height the longer.
     */
    public static Map<String, Integer> calculateDimensions(DisplayMetrics metrics) {
        Map<String, Integer> dimensions = new HashMap<>();
        dimensions.put("modifiedScreenWidth", Math.min(metrics.widthPixels, metrics.heightPixels));
        dimensions.put("modifiedScreenHeight", Math.max(metrics.widthPixels, metrics.heightPixels));
        return dimensions;
    }

    /**
     * A new random point with 0 <= x < maxWidth and 0 <= y < maxHeight.
     */
    public static Map<String, Integer> generateUUIDPosition(int maxWidth, int maxHeight) {
        Map<String, Integer> position = new HashMap<>();
        position.put("x", random.nextInt(maxWidth));
        position.put("y", random.nextInt(maxHeight));
        return position;
    }
}
