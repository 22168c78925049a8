/*
 * Shadows Activity so that every enterPictureInPictureMode call throws, letting a test check how
 * the screen reports a refusal.
 */
package gt.com.tigosports;

import android.app.Activity;
import android.app.PictureInPictureParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** A device without picture-in-picture refuses to enter it, as Android does. */
@Implements(Activity.class)
public class NoPictureInPicture extends ShadowActivity {
    @Implementation
    @Override
    protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
        // No return value is ever given.
        throw new IllegalStateException("picture-in-picture is not supported");
    }
}
