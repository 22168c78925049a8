/*
 * A Robolectric shadow for MediaDrm that replaces session opening, key requests and playback
 * components with fixed results built by reflection, so no DRM engine runs.
 */
package gt.com.tigosports;

import android.media.MediaDrm;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Widevine is a device's DRM: this shadow stands in for its MediaDrm, far enough for a session to
 * open and ask for a license.
 */
@Implements(MediaDrm.class)
public class Widevine {
    @Implementation
    protected byte[] openSession() {
        // The same one-byte id is returned on every call.
        return new byte[] {1};
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        // The arguments are ignored: every request carries one byte of data and an empty default
        // URL, with its fields set through reflection.
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", new byte[] {2});
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        return request;
    }

    @RealObject
    private MediaDrm drm;

    @Implementation
    protected MediaDrm.PlaybackComponent getPlaybackComponent(byte[] sessionId) {
        // Built from the MediaDrm being shadowed, which Robolectric puts in drm through
        // @RealObject, and the given session id.
        return ReflectionHelpers.callConstructor(MediaDrm.PlaybackComponent.class,
                ClassParameter.from(MediaDrm.class, drm), ClassParameter.from(byte[].class, sessionId));
    }
}
