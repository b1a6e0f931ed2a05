package download;

/**
 * Keys of the "DownloadMaster" preferences: stop, download.simultaneously and 3g.
 */
public enum DownloadFlag {
    STOP,
    SIMUL_DL,
    NET_3G
}
