package jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Main-thread step of the overlay, told apart by kind: 0 creates the overlay's text view, 1 hides
 * it (a parse error or the end of a range), 2 shows it once styles and text are posted.
 */
public final class OverlayTask implements Runnable {
    public final OverlayView view;
    public final int kind;

    public OverlayTask(OverlayView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Every getTextView call while the view is missing posts this task, so only the
                // first one creates it.
                synchronized (view) {
                    if (view.textView == null) {
                        TextView textView = new TextView(view.context);
                        view.addView(textView, new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        view.textView = textView;
                    }
                }
                break;
            case 1:
                OverlayView.hideTextView(view);
                break;
            default:
                OverlayView.showTextView(view);
                break;
        }
    }
}
