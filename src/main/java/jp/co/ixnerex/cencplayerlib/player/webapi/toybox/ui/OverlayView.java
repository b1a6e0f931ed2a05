/*
 * Shows one text overlay in a RelativeLayout from JSON of the form
 * {"style":{"size","color":{r,g,b,a},"position":{x,y}},"text"}. updateFromJson parses it and posts
 * to the main-thread handler in this order: a code-0 OverlayTask if no TextView exists yet, the
 * styling task, the text task, then a code-2 OverlayTask. onMeasure records the pixel size and
 * reposts the stored style, since size and position are percentages of that size. Failures post a
 * code-1 OverlayTask through reportError.
 */
package jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.source.DispatchTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.dispatch.TaskDispatcher;

public class OverlayView extends RelativeLayout {
    public static final int DEFAULT_VALUE = 0;
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextView textView;
    /**
     * Pixel size from the last onMeasure; both stay 0 before the first measure, so styles applied
     * earlier give text size 0 at position 0,0.
     */
    public int width = 0;
    public int height = 0;
    public JSONObject styleJson;
    public float density;

    public static void applyText(OverlayView view, String text) {
        TextView textView = view.getTextView();
        if (textView != null) {
            textView.setText(text);
        }
    }

    public static void showTextView(OverlayView view) {
        TextView textView = view.getTextView();
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static void hideTextView(OverlayView view) {
        TextView textView = view.getTextView();
        if (textView != null) {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Example: width 1080 px, density 3.0 and size 5 give 1080 / 3.0 * 0.05 = 18, which
     * setTextSize(float) takes as scaled pixels. A null TextView or argument, or a missing size, x
     * or y, ends in reportError.
     */
    public static void applyStyles(OverlayView view, JSONObject style, JSONObject color, JSONObject position) {
        try {
            TextView textView = view.getTextView();
            if (textView == null) {
                throw new Exception("no textView");
            }
            double size = style.getDouble("size");
            // size is a percentage of the view width, in dp
            textView.setTextSize((float) (view.width / view.density * (size / 100.0)));
            // white unless a complete color is given
            int textColor = Color.WHITE;
            try {
                // Alpha is a 0 to 1 fraction scaled and truncated, so a = 0.5 gives 127; any
                // missing r, g, b or a keeps white.
                textColor = Color.argb((int) (color.getDouble("a") * 255.0), color.getInt("r"), color.getInt("g"),
                        color.getInt("b"));
            } catch (JSONException e) {
            }
            textView.setTextColor(textColor);
            // x and y are percentages of the measured size: x = 10 at width 1080 puts the text at
            // 108 px.
            textView.setX((float) (position.getDouble("x") / 100.0 * view.width));
            textView.setY((float) (position.getDouble("y") / 100.0 * view.height));
        } catch (Exception e) {
            view.reportError();
        }
    }

    /**
     * Synchronized on the view. When textView is null it posts a code-0 OverlayTask and still
     * returns null, because that post runs later.
     */
    private synchronized TextView getTextView() {
        if (textView == null) {
            mainHandler.post(new OverlayTask(this, 0));
        }
        return textView;
    }

    /**
     * Throws before posting anything if color or position is missing; size is only checked later,
     * inside applyStyles.
     */
    private void setStyles(JSONObject styles) throws JSONException {
        JSONObject position = styles.getJSONObject("position");
        JSONObject color = styles.getJSONObject("color");
        mainHandler.post(new DispatchTask(this, styles, color, position));
    }


    private void setText(final String text) {
        mainHandler.post(new TaskDispatcher(this, text));
    }

    public final void reportError() {
        mainHandler.post(new OverlayTask(this, 1));
    }

    public OverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // Reposted on every measure so percentage size and position follow the new dimensions.
        if (this.styleJson != null) {
            try {
                setStyles(this.styleJson);
            }catch (Exception e) {
                e.printStackTrace();
                reportError();
            }
        }
    }

    public void updateFromJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Called first so any code-0 task is queued ahead of the style and text tasks on the
            // same handler.
            getTextView();
            // Stored before setStyles runs, so a style lacking color or position stays stored and
            // fails again on each onMeasure.
            this.styleJson = jsonObject.getJSONObject("style");
            setStyles(this.styleJson);
            // A missing "text" reports an error after the style task is already queued, and skips
            // the text and code-2 tasks.
            String text = jsonObject.getString("text");
            setText(text);
            mainHandler.post(new OverlayTask(this, 2));
        } catch (Exception e) {
            e.printStackTrace();
            reportError();
        }
    }


}
