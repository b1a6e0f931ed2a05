package app.media.source;

import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

import org.json.JSONObject;

/**
 * Runnable with two uses, told apart by kind. Its arguments are stored untyped and cast back in
 * run().
 */
public final class DispatchTask implements Runnable {
    public final int kind;

    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    /**
     * kind 1 keeps the overlay and three JSON objects for OverlayView.applyTextStyle.
     */
    public DispatchTask(OverlayView overlayView, JSONObject firstJson, JSONObject secondJson, JSONObject thirdJson) {
        this.kind = 1;
        this.target = overlayView;
        this.arg1 = firstJson;
        this.arg2 = secondJson;
        this.arg3 = thirdJson;
    }

    @Override
    public final void run() {
        // Each cast matches the types its constructor stored. Any kind other than 0 takes the
        // overlay path.
        switch (kind) {
            default:
                OverlayView.applyStyles((OverlayView) target, (JSONObject) arg1, (JSONObject) arg2, (JSONObject) arg3);
                return;
        }
    }
}
