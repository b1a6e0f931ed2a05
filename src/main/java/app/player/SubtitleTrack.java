/*
 * Turns a JSON subtitle timetable into a sorted map from seconds to overlay JSON, then posts an
 * EventTask with the player and overlay to the main thread. Each item is layered onto the running
 * defaults with mergeJson and stored as two entries: a start entry carrying the merged JSON and an
 * end entry carrying an empty string. showCueAt finds the last entry at or before a playback time
 * and passes its value to the overlay.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.watermark.SubtitleParseException;

import app.offline.support.EventTask;

// {"default": {...}, "items": [{"range": {"start": ..., "end": ...}, ...}, ...]}
public class SubtitleTrack {
    // Keyed by time in seconds.
    public TreeMap<Long, String> cues;

    public SubtitleTrack(JSONObject timetable, View view, SimpleExoPlayer player) throws SubtitleParseException {
        if (timetable.has("default") == false) {
            throw new SubtitleParseException("no default parameters");
        }
        try {
            cues = new TreeMap<Long, String>();
            final JSONObject defaults = timetable.getJSONObject("default");
            // Without an items key no cue is added; with an empty items array the default itself
            // becomes the only cue.
            if (timetable.has("items")) {
                final int itemCount = timetable.getJSONArray("items").length();
                if (itemCount > 0) {
                    final JSONArray items = timetable.getJSONArray("items");
                    for (int i = 0; i < items.length(); i += 1) {
                        // mergeJson writes into defaults itself, so each item is layered on the
                        // default plus every earlier item. Keys an item omits keep the last value
                        // set.
                        mergeJson(defaults, items.getJSONObject(i));
                        addRange(defaults);
                    }
                } else {
                    addRange(defaults);
                }
            }
        } catch (Exception e) {
            // Any parsing failure, including an item with no range, surfaces as this single
            // exception.
            throw new SubtitleParseException("insufficient json response.");
        }

        // This cast sits outside the try, so a view that is not an OverlayView throws
        // ClassCastException rather than the parse exception.
        final OverlayView overlay = (OverlayView) view;

        // Hand the player and overlay to a task run on the main thread.
        if (player != null && overlay != null) {
            final EventTask task = new EventTask(this, player, overlay);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(task);
        }
    }

    // Recursively merges source into target and returns target.
    public final JSONObject mergeJson(JSONObject target, JSONObject source) throws JSONException {
        final Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key =  keys.next();

            if (source.get(key) instanceof JSONObject) {
                final JSONObject read = (JSONObject) source.get(key);
                if (target.has(key) == true) {
                    // If the target key holds a non-object, getJSONObject throws; non-object
                    // source values, such as arrays, replace the target's value whole.
                    mergeJson(target.getJSONObject(key), read);
                } else {
                    target.put(key, read);
                }
            } else {
                target.put(key, source.get(key));
            }
        }
        return target;
    }

    public final void addRange(JSONObject contents) throws JSONException {
        final JSONObject range = contents.getJSONObject("range");
        // toString captures the merged state at this point, because later merges keep changing
        // contents. When one item's end equals the next item's start, the later start overwrites
        // the empty end entry.
        cues.put(range.getLong("start"), contents.toString());
        cues.put(range.getLong("end"), "");
    }

    public void showCueAt(OverlayView overlay, long timestamp) {
        // Milliseconds are truncated to seconds; before the first key, floorEntry returns null and
        // the overlay is left as it is.
        final Map.Entry<Long, String> entry = cues.floorEntry(timestamp / 1000L);
        if (entry != null) {
            overlay.updateFromJson(entry.getValue());
        }
    }
}
