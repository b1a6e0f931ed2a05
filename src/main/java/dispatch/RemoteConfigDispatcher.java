package dispatch;

import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;

/**
 * The remote-config step of the update check: the checker that waits for the fetched values and
 * the version code of the latest release that it found before the fetch.
 */
public final class RemoteConfigDispatcher {
    public final AppUpdateMain appUpdateMain;
    public final int availableVersionCode;

    public RemoteConfigDispatcher(AppUpdateMain appUpdateMain, int availableVersionCode) {
        this.appUpdateMain = appUpdateMain;
        this.availableVersionCode = availableVersionCode;
    }
}
