package webapi;

import android.content.Context;

import jp.co.ixnerex.cencplayerlib.player.core.PlayerConfig;

/**
 * Base of a web API plug-in that the player creates by reflection (no-arg constructor), sets up
 * with initParam and setCompletion, and starts and stops with the player.
 */
public abstract class ApiStarter {

    /**
     * Receives the results of the plug-in. Implemented by the player.
     */
    public interface WebApiCallback {
    }

    public ApiStarter() {
    }

    public abstract void initParam(Context context, PlayerConfig appParameters);

    public abstract void setCompletion(WebApiCallback completion);

    public abstract void kickAPIAccessService();

    public abstract void stopAPIAccessService();

    public abstract boolean ignoreExceptions(Object licenseUrl);

    public void startAPIs() {
        kickAPIAccessService();
    }

    public void stopAPIs() {
        stopAPIAccessService();
    }
}
