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

    /**
     * Throws SubtitleParseException when "default" is missing or any JSON read fails. Without
     * "items" the map stays empty.
     */
    public SubtitleTrack(JSONObject om, View view, SimpleExoPlayer player) throws SubtitleParseException {
        om.toString();
        if (om.has("default") == false) {
            throw new SubtitleParseException("no default parameters");
        }
        try {
            cues = new TreeMap<Long, String>();
            final JSONObject vDef = om.getJSONObject("default");
            if (om.has("items")) {
                final int cnt = om.getJSONArray("items").length();
                if (cnt > 0) {
                    final JSONArray vItems = om.getJSONArray("items");
                    for (int i = 0; i < vItems.length(); i += 1) {
                        String.valueOf(vItems.getJSONObject(i));
                        // mergeJson writes into vDef itself, so each item is layered on the
                        // default plus every earlier item. Keys an item omits keep the last value
                        // set.
                        mergeJson(vDef, vItems.getJSONObject(i));
                        addRange(vDef);
                    }
                } else {
                    // An empty items array still yields one cue, from the default's own range.
                    addRange(vDef);
                }
            }
        } catch (Exception ee) {
            // Any failure, including a missing range, start or end, becomes this one exception.
            // The cause is dropped.
            throw new SubtitleParseException("insufficient json response.");
        }

        final OverlayView overlay = (OverlayView) view;

        // Hand the player and overlay to a task run on the main thread.
        if (player != null && overlay != null) {
            final EventTask proxy = new EventTask(this, player, overlay);
            Handler postman = new Handler(Looper.getMainLooper());
            postman.post(proxy);
        }
    }

    // Recursively merges jsonread into jsondefault and returns jsondefault.
    public final JSONObject mergeJson(JSONObject jsondefault, JSONObject jsonread) throws JSONException {
        final Iterator<String> keys = jsonread.keys();
        while (keys.hasNext()) {
            String key =  keys.next();

            if (jsonread.get(key) instanceof JSONObject) {
                final JSONObject read = (JSONObject) jsonread.get(key);
                if (jsondefault.has(key) == true) {
                    mergeJson(jsondefault.getJSONObject(key), read);
                } else {
                    jsondefault.put(key, read);
                }
            } else {
                jsondefault.put(key, jsonread.get(key));
            }
        }
        return jsondefault;
    }

    public final void addRange(JSONObject contents) throws JSONException {
        final JSONObject range = contents.getJSONObject("range");
        // The start key holds the merged JSON and the end key holds "". A later put for the same
        // second replaces the earlier value. Ranges 10–15 then 15–20 leave keys 10, 15 (second
        // item) and 20 ("").
        cues.put(range.getLong("start"), contents.toString());
        cues.put(range.getLong("end"), "");
    }

    public void showCueAt(OverlayView overlay, long timestamp) {
        // Division truncates, and floorEntry takes the latest key at or before. 14999 ms gives 14,
        // which shows the cue keyed 10. Before the first key nothing is updated.
        final Map.Entry<Long, String> entry = cues.floorEntry(timestamp / 1000L);
        if (entry != null) {
            overlay.updateFromJson(entry.getValue());
        }
    }
}
