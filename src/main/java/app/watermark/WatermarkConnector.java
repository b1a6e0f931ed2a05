/*
 * Builds the request parameters for a watermark time-table GET from a JSON media object and wires
 * a bound WatermarkService to them. The constructor fixes apiParams once. When the service
 * connects, the connection hands it the current listener and those parameters and then starts its
 * polling. On disconnect it cancels the pending poll and drops its references. The listener field
 * is read at connect time, so it has to be set before binding.
 */
package app.watermark;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONObject;

import config.ApiParams;

public abstract class WatermarkConnector {

    public WatermarkConnector(Context context, String packageName, String appId, Object media) {
        this.context = context;
        apiParams = createApiParams(packageName, appId, media);
    }

    public final Context context;
    public ApiParams apiParams;

    public WatermarkService.LocalBinder binder = null;
    public WatermarkService.WatermarkListener listener = null;
// connection to service
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
// When Service is connected
            WatermarkConnector.this.binder = (WatermarkService.LocalBinder)binder;
        // set apps callback
            WatermarkConnector.this.binder.getService().listener = listener;
            // Both assignments must come before startPolling, which names its thread after
            // apiParams.packageName and takes the first delay from apiParams.timeout.
            WatermarkConnector.this.binder.getService().apiParams = apiParams;
        // start polling task on WatermarkService
            WatermarkConnector.this.binder.startPolling();
        }
        @Override
        public void onServiceDisconnected(ComponentName cn) {
// When Service is disconnected
            binder.getService().handler.removeCallbacks(binder.getService().pollTask);
            binder.getService().listener = null;
            binder = null;
        }
    };

    private ApiParams createApiParams(String packageName, String appId, Object media) {
        // media must be a JSONObject. Its JSON text is sent Base64-encoded without line breaks as
        // the media query parameter.
        String mediaQuery = Base64.encodeToString(
                ((JSONObject) media).toString().getBytes(), Base64.NO_WRAP);
// Build API parameters
        ApiParams params = new ApiParams();
        try {
            String url = (mediaQuery != null) ?
                String.format(WATERMARK_GET_URI+"?media=%s", mediaQuery) :
                WATERMARK_GET_URI;
            params.packageName = "com.example.app-watermarking";
            params.method = "GET";
            params.url = url;
            // The service reads timeout as seconds between polls, so 60 gives a 60000 ms interval.
            params.timeout = 60;
        } catch (Exception e) {
        }
        return params;
    }

    private static final String WATERMARK_GET_URI = "https://license.example/player/license_api_getWatermarkTimeTable.php";
}
