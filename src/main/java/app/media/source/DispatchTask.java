/*
 * Defers an OverlayView.applyStyles call as a Runnable, holding the overlay and its three JSON
 * arguments in fields until run is invoked.
 */
package app.media.source;

import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    /**
     * Selects the action in run; the only constructor sets it to 1, and run's default branch
     * handles every value.
     */
    public final int kind;

    public final Object overlay;
    public final Object style;
    public final Object color;
    public final Object position;

    /**
     * kind 1 keeps the overlay and three JSON objects for OverlayView.applyStyles.
     */
    public DispatchTask(OverlayView overlayView, JSONObject style, JSONObject color, JSONObject position) {
        this.kind = 1;
        this.overlay = overlayView;
        this.style = style;
        this.color = color;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                // Casts each field back to the type the constructor stored.
                OverlayView.applyStyles((OverlayView) overlay, (JSONObject) style, (JSONObject) color, (JSONObject) position);
                return;
        }
    }
}
