package com.wm.distman.install;

/**
 * How fast a download went.
 */
public class DownloadStatistic {

    private final long bytes;
    private final long millis;

    public DownloadStatistic(final long bytes, final long millis) {
        this.bytes = bytes;
        this.millis = millis;
    }

    /**
     * The transfer rate in KB/s, at least 1.
     */
    public long getTransferRate() {
        return Math.max(1L, this.bytes * 1000L / 1024L / Math.max(1L, this.millis));
    }
}
