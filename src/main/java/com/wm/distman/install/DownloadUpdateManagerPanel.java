/*
 * Starts the update manager download in the background for the later fix step, and does not wait
 * for it to finish. installExecute wraps a cached thread pool in a completion service and
 * registers that service on the installer access, where FixInstallPanel later polls it for the
 * result. It then configures a BootstrapUpdateManager with the session's repository and proxy and
 * submits one DownloadUpdateManagerThread to that service. isInstallPanelEnabled uses the same
 * rules as FixInstallPanel, plus one extra Docker check.
 */
package com.wm.distman.install;

import com.zallador.installer.updatemanager.BootstrapUpdateManager;
import com.zallador.installer.updatemanager.DownloadUMResult;
import com.zallador.installer.updatemanager.DownloadUpdateManagerThread;
import com.zallador.installer.updatemanager.UpdatesInstallationSession;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadUpdateManagerPanel extends GenericInstallerActionPanel {

    @Override
    public boolean isInstallPanelEnabled() {
        // Docker image creation runs this panel only when an image is also being written; every
        // other case falls through to the shared fix rules. For example, a first, non-scripted
        // installation with the feature and add-fixes on reaches the last branch and returns true.
        if (this.installerAccess.isDockerCreateImage() && !this.installerAccess.isImageWriterInstall()) {
            return false;
        }
        if (!this.installerAccess.isFeatureEnabled("installUpdatesEnabled")) {
            return false;
        } else if (!this.installerAccess.isImageWriterInstall() && !this.installerAccess.isFirstInstallation()) {
            return false;
        } else if (!this.installerAccess.isAddFixes()) {
            return false;
        } else if (this.installerAccess.isFirstInstallation() && this.installerAccess.isScriptInstall()) {
            return true;
        } else if (!this.installerAccess.isScriptInstall() && !this.installerAccess.isEditScriptInstall()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSilentEnabled() {
        return true;
    }

    @Override
    public boolean isConsoleEnabled() {
        return true;
    }

    @Override
    public boolean installExecute() {
        final File installDir = new File(this.getInstallerAccess().getInstallDir());
        final ExecutorService executorService = Executors.newCachedThreadPool();
        final CompletionService<DownloadUMResult> completionService = new ExecutorCompletionService<>(executorService);
        File bumInstanceDir = null;
        try {
            // The service is registered before the task is submitted, so the fix panel can collect
            // the DownloadUMResult from it.
            installerAccess.setDownloadUpdateManagerThreadPool(completionService);
            final TempFilesUtils tempFilesUtils = this.installerAccess.getTempFilesUtils();
            // For image writes the bootstrap update manager works in the temp files directory
            // instead of the install directory, and the launcher log is read from there as well.
            bumInstanceDir = this.installerAccess.isImageWriterInstall() ? tempFilesUtils.getTempFilesDir() : installDir;
            final BootstrapUpdateManager bootstrapUpdateManager = BootstrapUpdateManager.getInstance(bumInstanceDir, tempFilesUtils.getTempFilesDir());
            final UpdatesInstallationSession updatesInstallationSession = this.installerAccess.getUpdatesInstallationSession();
            bootstrapUpdateManager.setRemoteRepoDesc(updatesInstallationSession.getUpdatesRepository());
            bootstrapUpdateManager.setProxyData(updatesInstallationSession.getUpdatesInstallationSessionOptions().getProxyData());
            final ProgressUpdater pu = new ProgressUpdater();
            final DownloadUpdateManagerThread downloadUpdateManagerThread = new DownloadUpdateManagerThread(bootstrapUpdateManager, pu, installerAccess);
            completionService.submit(downloadUpdateManagerThread);
            // shutdown refuses new tasks but lets the submitted download keep running; the method
            // returns without waiting for it.
            executorService.shutdown();
            // The ProgressUpdater that the download thread reports to is also stored as an install
            // variable under this key.
            this.installerAccess.setInstallVar("com/wm/distman/install/dump/progress", pu);
        } catch (final IllegalAccessException e) {
            // A failed setup is registered with code 1 and a message chosen for image or install
            // mode, and the panel still returns true.
            String msg;
            if (this.installerAccess.isImageWriterInstall()) {
                msg = DistManUtils.msg(this.installerAccess.getResourceBundle(), "FixInstallPanel.failedUpdateManagerImage");
            } else {
                msg = DistManUtils.msg(this.installerAccess.getResourceBundle(), "FixInstallPanel.failedUpdateManagerInstall");
            }
            this.installerAccess.registerError(new InstallerError("DUMPT>>", 1, msg));
            DebugLog.printStackTrace(13, e);
        } finally {
            // Runs on success and on failure, copying logs/launcher.log from the instance
            // directory next to the installer debug log.
            this.copyLauncherLog(bumInstanceDir);
        }
        return true;
    }

    private void copyLauncherLog(final File dir)
    {
        File launcherLog = new File(dir + File.separator + "logs" + File.separator + "launcher.log" );
        try {
            DistManUtils.copyFile(launcherLog, new File(DebugLog.getDebugLogFile().getParentFile(), "launcher.log"),
                true);
        } catch (IOException e) {
            DebugLog.printStackTrace(13, e);
        }
    }
}
