/*
 * A Runnable whose run does nothing when executed.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

public class OfflineProgressiveDownloadStateRunnable implements Runnable {

    @Override
    public void run() {
    }
}
