/*
 * Bridges the player to a web API call backed by WatermarkService. kickAPIAccessService sends the
 * configured content and license URLs, either binding the service or restarting polling on a
 * binding the request already holds, and keeps the request so a later stop can release it. The
 * result comes back through onKickResult, which builds a SubtitleTrack on the player fragment's
 * overlay and then releases the binding the same way stopAPIAccessService does. initParam and
 * setCompletion must run before a kick, because the kick reads appParameters and context and the
 * result handler reads completion.
 */
package jp.co.ixnerex.cencplayer.webapi;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import app.offline.support.CallbackDispatcher;
import app.player.ui.PlayerFragment;
import app.player.SubtitleTrack;
import app.watermark.SubtitleParseException;
import app.watermark.WatermarkService;

import app.webapi.WebApiRequest;

import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

import webapi.ApiStarter;

@Keep
public class WebAPIHelper extends ApiStarter {
    public static String TAG = WebAPIHelper.class.getSimpleName();
    public PlayerConfig appParameters;
    public Context context;
    public ApiStarter.WebApiCallback completion;
    // the request of the last kick, released when the player stops before its result
    public WebApiRequest request;

    /**
     * Kept from code shrinking; a new instance has no context or config until initParam sets them.
     */
    @Keep
    public WebAPIHelper() {
    }

    @Override
    public void initParam(Context context, PlayerConfig appParameters) {
        this.context = context;
        this.appParameters = appParameters;
    }

    @Override
    public void setCompletion(ApiStarter.WebApiCallback completion) {
        this.completion = completion;
    }

    @Override
    public void kickAPIAccessService() {
        String profile = appParameters.bitrateConfig.features;
        JSONObject params = new JSONObject();
        // A JSONException here is only logged, so the request is still built with whatever keys
        // were put before the failure.
        try {
            params.put("media_url", appParameters.getContentUrl());
            params.put("license_url", appParameters.getLicenseUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebApiRequest request = new WebApiRequest(context, profile, params);
        request.listener = new CallbackDispatcher(this, request);
        // Only the most recent request is kept, and that is the one stopAPIAccessService releases.
        this.request = request;
        WatermarkService.LocalBinder binder = request.binder;
        if (binder == null) {
            context.bindService(new Intent(context, WatermarkService.class), request.connection,
                    Context.BIND_AUTO_CREATE);
        } else {
            binder.startPolling();
        }
    }

    @Override
    public void stopAPIAccessService() {
        // A poll still pending would hand its result to a fragment whose activity is gone.
        WatermarkService.LocalBinder binder = request == null ? null : request.binder;
        // A stop before any kick (request null) or after the binding was already released (binder
        // null) does nothing.
        if (binder != null) {
            binder.getService().handler.removeCallbacks(binder.getService().pollTask);
            // The polling thread ends too; the next kick binds again and starts a new one.
            binder.getService().handler.getLooper().quitSafely();
            request.context.unbindService(request.connection);
            // Clearing the binder makes a later stop or result handler skip the unbind for this
            // request.
            request.binder = null;
        }
    }

    // entry point used by CallbackDispatcher when the request returns its result
    public static void onKickResult(WebAPIHelper helper, WebApiRequest request, JSONObject data) {
        helper.handleKickResult(request, data);
    }

    private void handleKickResult(WebApiRequest request, JSONObject data) {
        if (completion != null) {
            // completion must be a PlayerFragment.WebApiHandler; any other callback type fails
            // this cast.
            PlayerFragment.WebApiHandler handler = (PlayerFragment.WebApiHandler) completion;
            SimpleExoPlayer player = handler.fragment.playerManager.player;
            try {
                new SubtitleTrack(data, handler.fragment.overlayView, player);
            } catch (SubtitleParseException e) {
                e.printStackTrace();
                // On a parse failure the hosting activity finishes, unless the fragment's
                // webApi.ignoreExceptions accepts the license URL.
                if (!handler.fragment.webApi.ignoreExceptions(handler.fragment.appParams.getLicenseUrl())) {
                    handler.fragment.getActivity().finish();
                }
            }
        }
        // release the watermark service binding
        WatermarkService.LocalBinder binder = request.binder;
        if (binder != null) {
            WatermarkService service = binder.getService();
            service.handler.removeCallbacks(service.pollTask);
            // quitSafely ends the polling looper after messages already due have run; the poll
            // task was removed just before, so it does not run again.
            service.handler.getLooper().quitSafely();
            request.context.unbindService(request.connection);
            request.binder = null;
        }
    }

    @Override
    public boolean ignoreExceptions(Object licenseUrl) {
        try {
            String url = (String) licenseUrl;
        } catch (ClassCastException e) {
        }
        return false;
    }
}
