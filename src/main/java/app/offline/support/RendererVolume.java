package app.offline.support;

import com.google.android.exoplayer2.Renderer;

// No-op handler for a renderer callback taking two float values.
public final class RendererVolume {
    /**
     * Both volumes are ignored without a range check, and the renderer is left unchanged.
     */
    public static void setVolumes(Renderer renderer, float masterVolume, float channelVolume) {}
}
