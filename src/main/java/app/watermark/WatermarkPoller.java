package app.watermark;

import android.os.HandlerThread;

import app.offline.support.CallbackDispatcher;

import jp.co.ixnerex.cencplayer.webapi.WebAPIHelper;

import util.IsoFormatUtils;

import org.json.JSONObject;

import app.webapi.WebApiRequest;

public class WatermarkPoller implements Runnable
{
    @Override
    public void run()
    {
        JSONObject result = new JSONObject();
        // If fetching fails, the callback still runs, with an empty JSON object as the result.
        try {
            result = IsoFormatUtils.fetchJson(service, service.apiParams);
        } catch (Exception e) {
        }
        // Reschedules itself on the same handler one interval later until the service is marked
        // finished.
        // It does so before the result goes out: the helper removes the next poll once a result
        // has reached it.
        if(service.finished == false)
            service.handler.postDelayed(this, service.getIntervalMs());
        CallbackDispatcher dispatcher = (CallbackDispatcher) service.listener;
        WebAPIHelper.onKickResult((WebAPIHelper) dispatcher.first, (WebApiRequest) dispatcher.second, result);
    }

    public WatermarkPoller(WatermarkService outer, HandlerThread thread) {
        this.service = outer;
        this.thread = thread;
    }

    public final WatermarkService service;
    public final HandlerThread thread;
}
