package util;

import android.content.Context;
import android.content.Intent;

import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;
import app.offline.SourceUriParser;

/** URI 파싱 후 오프라인 파트 브로드캐스트 발행 */
public class OfflinePartBroadcastTask extends SourceUriParser.UriParseTask {

    public final Context context;
    public final String launchMode;

    public OfflinePartBroadcastTask(Context context, String launchMode) {
        this.context = context;
        this.launchMode = launchMode;
    }

    @Override
    public void onPostExecute(PlayerConfig config) {
        // The parse result is a PlayerConfig or null. A null result, or a null context, sends
        // nothing.
        if(config != null) {
            // The config is changed in place, so the broadcast carries this launch mode.
            config.launchMode = this.launchMode;
            if(context != null) {
                Intent intent = new Intent("offline_part");
                intent.putExtra("app_params", config);
                intent.setFlags(67108864);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }
}
