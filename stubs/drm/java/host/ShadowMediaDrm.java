package host;

import android.media.MediaDrm;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's DRM module (MediaDrm's native part), which Robolectric lacks: it opens
 * and closes sessions and makes the key request a licence server is sent, from the content's
 * initialisation data.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final SecureRandom random = new SecureRandom();
    private final Set<String> sessions = new HashSet<>();

    @Implementation
    protected byte[] openSessionNative(int level) {
        byte[] sessionId = new byte[8];
        random.nextBytes(sessionId);
        sessions.add(new String(sessionId, java.nio.charset.StandardCharsets.ISO_8859_1));
        return sessionId;
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        sessions.remove(new String(sessionId, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        if (!sessions.contains(new String(scope, java.nio.charset.StandardCharsets.ISO_8859_1))) {
            throw new IllegalStateException("no such session");
        }
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }
}
