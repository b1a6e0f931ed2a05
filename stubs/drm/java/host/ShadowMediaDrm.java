package host;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's DRM module (MediaDrm's native part), which Robolectric lacks: it opens
 * and closes sessions and makes the key request a licence server is sent, from the content's
 * initialisation data; and it provisions: its provision request carries a nonce of its own (web-safe Base64, as
 * the signedRequest), its default URL is the provisioning server, and it takes only the server's answer to that
 * request, the JSON {"signedResponse": web-safe Base64 of the SHA-256 of the request}. The provisioning server is a
 * setting of this stand-in: the system property drm.provisioning.url, by default the web stand-in on this machine.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final SecureRandom random = new SecureRandom();
    private final Set<String> sessions = new HashSet<>();
    private byte[] provisionRequest;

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

    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequestNative(int certType, String certAuthority) {
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        provisionRequest = Base64.getUrlEncoder().withoutPadding().encode(nonce);
        MediaDrm.ProvisionRequest request = ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
        ReflectionHelpers.setField(request, "mData", provisionRequest);
        ReflectionHelpers.setField(request, "mDefaultUrl",
                System.getProperty("drm.provisioning.url", "http://127.0.0.1:8080/provisioning/widevine?key=stand-in"));
        return request;
    }

    /** Refuses, as a device does, an empty or malformed response, or one that does not answer the pending request. */
    @Implementation
    protected MediaDrm.Certificate provideProvisionResponseNative(byte[] response) throws DeniedByServerException {
        try {
            String signedResponse = new JSONObject(new String(response, StandardCharsets.UTF_8)).getString("signedResponse");
            if (provisionRequest == null || !Arrays.equals(Base64.getUrlDecoder().decode(signedResponse),
                    MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(provisionRequest)))) {
                throw new DeniedByServerException("provisioning response does not answer the request");
            }
        } catch (JSONException | IllegalArgumentException | java.security.NoSuchAlgorithmException e) {
            throw new DeniedByServerException("malformed provisioning response: " + e.getMessage());
        }
        provisionRequest = null;
        return ReflectionHelpers.callConstructor(MediaDrm.Certificate.class);
    }
}
