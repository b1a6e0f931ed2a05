/*
 * Provisions the device for Widevine DRM. The platform MediaDrm produces a provisioning request,
 * an ExoPlayer HTTP callback sends it to a server, and the server's reply is handed back to the
 * same MediaDrm instance.
 */
package drm.provisioning;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.UUID;

public class ProvisioningHelper {

  @FunctionalInterface
  public interface Action {
    void afterProvisioning();
  }

  public static void provisionDevice() throws DeniedByServerException, UnsupportedSchemeException,
      MediaDrmCallbackException {
    HttpMediaDrmCallback provisioner = new HttpMediaDrmCallback(
        null,
        new DefaultHttpDataSource.Factory());
    UUID uuid = C.WIDEVINE_UUID;
    // Try-with-resources closes the MediaDrm even when the HTTP call or the response handling
    // throws, so a failed attempt does not leave it open.
    try (MediaDrm drm = new MediaDrm(uuid)) {
      MediaDrm.ProvisionRequest request = drm.getProvisionRequest();
      // The platform request's data and default URL are copied into ExoPlayer's request type, and
      // the callback sends that data to that URL.
      byte[] response = provisioner.executeProvisionRequest(uuid,
          new ExoMediaDrm.ProvisionRequest(request.getData(), request.getDefaultUrl()));
      drm.provideProvisionResponse(response);
    }
  }
}
