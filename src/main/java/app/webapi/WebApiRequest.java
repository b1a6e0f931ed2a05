package app.webapi;

import android.content.Context;

import org.json.JSONObject;

import app.watermark.WatermarkConnector;

/**
 * One web API request: its parameters are built from the JSON params, and its connection binds
 * the watermark service, which then polls with them.
 */
public class WebApiRequest extends WatermarkConnector {

    public WebApiRequest(Context context, String profile, JSONObject params) {
        super(context, context.getPackageName(), profile, params);
    }
}
