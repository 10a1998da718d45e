/*
 * The start passes one implementation to every panel through setInstallerAccess. Panels read the
 * run's mode, its settings and the shared helpers from it, and its setters hold values made during
 * the run, such as the download thread pool and the download statistic. Registered errors are
 * collected here and decide the exit code at the end.
 */
package com.wm.distman.install;

import com.wm.distman.helpers.StartMenuHelperFactory;
import com.zallador.installer.fixes.tree.IFixTree;
import com.zallador.installer.updatemanager.DownloadUMResult;
import com.zallador.installer.updatemanager.UpdatesInstallationSession;

import javax.swing.JPanel;
import java.util.ResourceBundle;
import java.util.concurrent.CompletionService;

/**
 * What the panels know of the running installation: its mode, its settings and the objects it
 * shares between panels.
 */
public interface IInstallerAccess {

    boolean isDockerCreateImage();

    boolean isImageWriterInstall();

    boolean isImageReaderInstall();

    /**
     * Whether the named feature is switched on in the installer's bundled settings.
     */
    boolean isFeatureEnabled(String feature);

    boolean isFirstInstallation();

    boolean isAddFixes();

    boolean isScriptInstall();

    boolean isEditScriptInstall();

    boolean isInteractiveInstall();

    String getInstallDir();

    TempFilesUtils getTempFilesUtils();

    void setDownloadUpdateManagerThreadPool(CompletionService<DownloadUMResult> downloadUpdateManagerThreadPool);

    CompletionService<DownloadUMResult> getDownloadUpdateManagerThreadPool();

    UpdatesInstallationSession getUpdatesInstallationSession();

    /**
     * Install variables are named under "com/wm/distman/install/"; any other name throws.
     */
    void setInstallVar(String name, Object value) throws IllegalAccessException;

    /**
     * Same name rule as setInstallVar; a name that was never set reads as null.
     */
    Object getInstallVar(String name) throws IllegalAccessException;

    ResourceBundle getResourceBundle();

    /**
     * Errors of severity 0 make the run end with exit code 1.
     */
    void registerError(InstallerError error);

    ProgressUpdater getProgressUpdater();

    String getImagePlatform();

    StartMenuHelperFactory getStartMenuHelperFactory();

    String getStartMenuFolder();

    IFixTree getFixTree();

    void setDownloadStatistic(DownloadStatistic downloadStatistic);

    DownloadStatistic getDownloadStatistic();

    InstallImage getInstallImageWriter();

    InstallImage getInstallImageReader();

    DSConnect getDSConnect();

    JPanel getPanel();

    /**
     * Also hands the new button to the shared progress updater.
     */
    DMButton makeSpinnerButton();

    CommandLineArgs getCommandLineArgs();

    SilentInstallManager getSilentInstallManager();

    InstallerPersist getInstallerPersist();

    InstallerProductProps getInstallerProductProps();
}
