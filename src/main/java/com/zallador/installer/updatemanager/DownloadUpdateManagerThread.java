/*
 * Runs as a Callable in the background. It downloads the main bootstrapper and records its size
 * and download time. It then downloads the image platform's bootstrapper when one is set, and
 * finally installs the Update Manager. Both downloads add their bytes to the shared
 * ProgressUpdater.
 */
package com.zallador.installer.updatemanager;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DownloadStatistic;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.ProgressUpdater;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Downloads the Update Manager bootstrapper and installs the Update Manager with it, in the
 * background. Any failure ends in a result whose exitcode is false.
 */
public class DownloadUpdateManagerThread implements Callable<DownloadUMResult> {

    private final BootstrapUpdateManager bootstrapUpdateManager;
    private final ProgressUpdater progressUpdater;
    private final IInstallerAccess installerAccess;

    public DownloadUpdateManagerThread(final BootstrapUpdateManager bootstrapUpdateManager, final ProgressUpdater progressUpdater,
        final IInstallerAccess installerAccess) {
        this.bootstrapUpdateManager = bootstrapUpdateManager;
        this.progressUpdater = progressUpdater;
        this.installerAccess = installerAccess;
    }

    @Override
    public DownloadUMResult call() {
        final DownloadUMResult result = new DownloadUMResult();
        try {
            final long start = System.currentTimeMillis();
            // With a null platform, downloadBootstrapper returns a file or throws, so
            // bootstrapperFile is not null when the next line runs.
            result.bootstrapperFile = this.bootstrapUpdateManager.downloadBootstrapper(null, this.progressUpdater::addVal);
            // The statistic covers only this first download, with its time in milliseconds.
            this.installerAccess.setDownloadStatistic(new DownloadStatistic(result.bootstrapperFile.length(), System.currentTimeMillis() - start));
            final String imagePlatform = this.installerAccess.getImagePlatform();
            // bootstrapperForImage stays null when the repository has no bootstrapper for that
            // platform, and installation still goes ahead.
            if (imagePlatform != null) {
                result.bootstrapperForImage = this.bootstrapUpdateManager.downloadBootstrapper(imagePlatform, this.progressUpdater::addVal);
            }
            // The install runs the main bootstrapper, not the image one.
            result.exitcode = this.bootstrapUpdateManager.installUpdateManager(result.bootstrapperFile) == 0;
        } catch (IOException e) {
            DebugLog.printStackTrace(12, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the thread running this task can still see it.
            Thread.currentThread().interrupt();
            DebugLog.printStackTrace(12, e);
        }
        return result;
    }
}
