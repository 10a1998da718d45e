/*
 * Installs the selected fixes, or adds them to an install image, by running an update manager that
 * an earlier step downloads in the background. installExecute waits for that download, fills a
 * Properties set with the operation, directories, selected fixes and repository credentials, and
 * runs an UpdateManagerExecutor that moves the shared ProgressUpdater forward through addVal.
 * After that it either puts a bootstrapper and the fix image into the install image, or on Windows
 * creates a start menu shortcut. Failures unselect fixes in the fix tree and are reported through
 * registerError, and the update manager's debug log is copied next to the installer log in a
 * finally block.
 */
package com.wm.distman.install;

import com.zallador.installer.fixes.IUMock;
import com.zallador.installer.fixes.IUMockBase;
import com.zallador.installer.fixes.tree.IFixTree;
import com.zallador.installer.updatemanager.CipherSession;
import com.zallador.installer.updatemanager.DownloadUMResult;
import com.zallador.installer.updatemanager.FixOperation;
import com.zallador.installer.updatemanager.FixRepoDesc;
import com.zallador.installer.updatemanager.UpdateManagerDownloadException;
import com.zallador.installer.updatemanager.UpdateManagerExecutionException;
import com.zallador.installer.updatemanager.UpdateManagerExecutor;
import com.zallador.installer.updatemanager.UpdateManagerExitCodes;
import com.zallador.installer.updatemanager.UpdatesInstallationSession;
import com.zallador.installer.updatemanager.UpdatesInstallationSessionOptions;
import com.zallador.installer.utils.ProgressUtil;
import com.zallador.installer.utils.ZipFileUtils;
import com.wm.distman.helpers.IStartMenuHelper;
import com.wm.distman.helpers.StartMenuHelperException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class FixInstallPanel extends GenericInstallerProgressPanel {

    private static final String UPDATE_MANAGER_11_0 = "Update Manager 11.0";
    /**
     * Header text that comes before the list of failed fix names in an exit code message;
     * unselectAllFailedFixesIfExists reads names only from lines at or after it.
     */
    private static final String EXPECTED_FAIL_FIX_MESSAGE = "The following fixes could not be installed";
    /**
     * Directory under the install or temp directory that holds the update manager; its debug log
     * is also read from under it.
     */
    private static final String SAG_UPDATE_MANAGER_ROOT_DIR = "SAGUpdateManager";
    private static final String COULD_NOT_DOWNLOAD_UPDATE_MANAGER = "FIP>> Could not download Update Manager.";
    private DMLabel progressLabel;
    /**
     * Taken from installer access in initVars; every progress call in this class goes through it,
     * so initVars must run before anything else in installExecute.
     */
    private ProgressUpdater pu;

    /**
     * Binds the updater to progressLabel, which only installSetupGUI creates, and then resets the
     * progress. The 30000 reserved while waiting for the download and the 70000 spread in
     * calculateAndGetProgressValues add up to the 100000 given here.
     */
    public void initVars() {
        this.pu = this.installerAccess.getProgressUpdater();
        this.pu.setDisplayFooterBytes(false);
        this.pu.initUI(this.installerAccess, this.progressLabel);
        this.pu.setProgressText(this.msg("FixInstallPanel.prepareUpdates"), "", -1);
        this.pu.setValues(0L, 100000L, 0, 100);
    }

    @Override
    public boolean isInstallPanelEnabled() {
        // The first matching condition decides. For example, an edit-script first installation
        // with fixes selected is not a script install, so it passes the check at 157 but fails the
        // one at 159 and returns false.
        if (!this.installerAccess.isFeatureEnabled("installUpdatesEnabled")) {
            return false;
        } else if (!this.installerAccess.isImageWriterInstall() && !this.installerAccess.isFirstInstallation()) {
            return false;
        } else if (!this.getInstallerAccess().isAddFixes()) {
            return false;
        } else if (this.getInstallerAccess().isFirstInstallation() && this.getInstallerAccess().isScriptInstall()) {
            return true;
        } else if (!this.getInstallerAccess().isScriptInstall() && !this.getInstallerAccess().isEditScriptInstall()) {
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
        DebugLog.debug("> FixInstallPanel.installExecute");
        this.initVars();
        this.pu.startCycle(true);
        File tempFilesDir = null;
        try {
            // Image writes run CREATE_IMAGE against the temp files directory; all other installs
            // put fixes into the real install directory.
            final FixOperation fixOperation = this.getInstallerAccess().isImageWriterInstall() ? FixOperation.CREATE_IMAGE : FixOperation.INSTALL_FIXES;
            tempFilesDir = this.getInstallerAccess().getTempFilesUtils().getTempFilesDir();
            final File installDir = (fixOperation == FixOperation.CREATE_IMAGE) ? tempFilesDir : new File(this.getInstallerAccess().getInstallDir());
            final File sumHomeDir = new File(installDir, SAG_UPDATE_MANAGER_ROOT_DIR);
            // Blocks until the background download finishes; if it fails, execution jumps straight
            // to the UpdateManagerDownloadException handler.
            final DownloadUMResult resultUM = this.downloadUpdateManager(sumHomeDir.toPath());
            final String imagePlatform = this.getInstallerAccess().getImagePlatform();
            final String platformParameter = imagePlatform != null ? imagePlatform : DistManUtils.pkgString();
            final File fixImagePath = new File(tempFilesDir, "FixImage.zip");
            final Properties propFile = new Properties();
            // Only image creation needs the target zip path and the platform; createEmpowerImage
            // is L for images and N for installs.
            if (fixOperation == FixOperation.CREATE_IMAGE) {
                propFile.put("imageFile", fixImagePath.getAbsolutePath());
                propFile.put("platform", platformParameter);
                propFile.put("createEmpowerImage", "L");
            } else {
                propFile.put("createEmpowerImage", "N");
            }
            propFile.put("installDir", installDir.getAbsolutePath());
            propFile.put("combooption", "Fix Management");
            propFile.put("action", fixOperation.getAction());
            this.addSelectedFixesInPropFile(propFile);
            final UpdatesInstallationSession session = this.installerAccess.getUpdatesInstallationSession();
            final FixRepoDesc fixRepoDesc = session.getUpdatesRepository();
            // Throws UpdateManagerDownloadException when the credential lookup fails; an image
            // repository adds no credentials at all.
            this.setCredentials(propFile, fixRepoDesc);
            final UpdatesInstallationSessionOptions sessionOptions = session.getUpdatesInstallationSessionOptions();
            final UpdateManagerExecutor ume = new UpdateManagerExecutor.Builder().setInstallDirectory(installDir).setUpdateManagerHome(sumHomeDir).setPropertyFile(propFile).setFixImagePath(fixImagePath).setRemoteDescriptor(fixRepoDesc).setFixProxyData(sessionOptions.getProxyData()).setFixOperation(fixOperation).setPlatform(platformParameter).setShowAll(sessionOptions.isShowAll()).setProgressUpdater(this.pu).build();
            final String displayMessage = (fixOperation == FixOperation.CREATE_IMAGE) ? "FixInstallPanel.addToImage" : "FixInstallPanel.install";
            this.pu.setProgressText(this.msg(displayMessage), "", -1);
            // Chooses the addVal step size and the sleep interval that the executor uses to move
            // the bar while the update manager runs.
            final Map<String, Long> progressValues = this.calculateAndGetProgressValues(fixOperation);
            final UpdateManagerExitCodes umec = ume.execute(this.pu::addVal, progressValues);
            DebugLog.debug(umec == UpdateManagerExitCodes.OK ? 15 : 12, "UpdateManagerExitCode for operation " + fixOperation + " is " + umec);
            // On a non-OK exit, the fixes named in the exit message, or all fixes if none are
            // named, are unselected before the failure is thrown, so the fix tree no longer shows
            // what did not install.
            if (umec != UpdateManagerExitCodes.OK) {
                this.unselectAllFailedFixesIfExists(umec);
                throw new UpdateManagerExecutionException(umec.toString());
            }
            // In image mode the bootstrapper is added to the install image first and FixImage.zip
            // is then merged into it; an IOException in either step arrives as
            // UpdateManagerDownloadException and is handled as a warning.
            if (fixOperation == FixOperation.CREATE_IMAGE) {
                final File image = this.addBootstrapperToImage(resultUM, tempFilesDir);
                this.mergeImageWithFixImage(fixImagePath, image);
            } else {
                final String rootInstallDir = this.installerAccess.getInstallDir();
                final Path rootSumHome = Paths.get(rootInstallDir, SAG_UPDATE_MANAGER_ROOT_DIR);
                // The shortcut is created only on Windows, and only when the update manager
                // directory exists under the install directory.
                if (DistManUtils.isAnyWindows() && Files.exists(rootSumHome)) {
                    final IStartMenuHelper helper = this.installerAccess.getStartMenuHelperFactory().createStartMenuHelper();
                    final String rootFolder = this.installerAccess.getStartMenuFolder();
                    final String topFolderTools = rootFolder + "\\Tools";
                    try {
                        helper.createFolder(23, rootFolder);
                        helper.createFolder(23, topFolderTools);
                        // An existing shortcut with the same name is deleted and then checked
                        // again; a failed delete is only logged, and creation still goes ahead.
                        if (helper.shortcutExists(23, topFolderTools, UPDATE_MANAGER_11_0)) {
                            helper.deleteShortcut(23, topFolderTools, UPDATE_MANAGER_11_0);
                            if (helper.shortcutExists(23, topFolderTools, UPDATE_MANAGER_11_0)) {
                                DebugLog.debug("FIP > Shortcut was not deleted successfully.");
                            } else {
                                DebugLog.debug("FIP > Shortcut is deleted successfully.");
                            }
                        }
                        // The shortcut points at the bundled javaw.exe under jvm/jre/bin and uses
                        // the bin folder as its working directory.
                        helper.createShortcut(23, topFolderTools, UPDATE_MANAGER_11_0, Paths.get(rootSumHome.toAbsolutePath().toString(), "jvm", "jre", "bin", "javaw.exe").toAbsolutePath().toString(), "-cp SUMlauncher.jar com.zallador.plm.sum.client.launcher.installer.MainImage", null, 0, Paths.get(rootSumHome.toAbsolutePath().toString(), "bin").toAbsolutePath().toString(), "Software AG Update Manager");
                    } catch (StartMenuHelperException e) {
                        // Shortcut errors are logged and do not fail the fix installation.
                        DebugLog.debug(13, "Cannot create shortcut for ZallaDor Update Manager located in " + rootSumHome.toAbsolutePath().toString());
                    }
                }
            }
        } catch (final UpdateManagerDownloadException e) {
            // Download failures unselect fixes using the ERROR_NOT_STARTED message; unless that
            // message contains the failure header, every fix and group is unselected. The failure
            // is then registered with code 1.
            DebugLog.printStackTrace(13, e);
            this.unselectAllFailedFixesIfExists(UpdateManagerExitCodes.ERROR_NOT_STARTED);
            this.handleInstallerWarning();
        } catch (final UpdateManagerExecutionException e) {
            // A non-OK exit code ends up here with code 0, after the fix tree was already adjusted
            // in the try block.
            DebugLog.printStackTrace(12, e);
            this.getInstallerAccess().registerError(new InstallerError("Installer", 0, this.msg("FixInstallPanel.failedUpdateManagerInstall")));
        } finally {
            // The Update Manager debug log is read from under the directory it was installed in.
            this.copyDebugLog(this.getInstallerAccess().isImageWriterInstall() ? tempFilesDir : new File(this.getInstallerAccess().getInstallDir()));
        }
        // Also reached after either handled failure, since both are caught; the method returns
        // true whenever it finishes, and failures are reported only through registerError.
        this.pu.stopCycle(true);
        DebugLog.debug("< FixInstallPanel.installExecute");
        return true;
    }

    private void copyDebugLog(final File dir)
    {
        // Builds the path dir/SAGUpdateManager/UpdateManager/logs/debug/debug.log; a copy failure
        // is only logged.
        File sumDebugLog = new File(dir + File.separator + SAG_UPDATE_MANAGER_ROOT_DIR + File.separator + "UpdateManager" +
            File.separator + "logs" + File.separator + "debug" + File.separator + "debug.log");
        try {
            DistManUtils.copyFile(sumDebugLog, new File(DebugLog.getDebugLogFile().getParentFile(), "debug.log"),
                true);
        } catch (IOException e) {
            DebugLog.printStackTrace(13, e);
        }
    }

    /**
     * Without the header the whole selection is cleared. Otherwise each line from the header
     * onward whose trimmed text starts with a dash gives one display name: "...could not be
     * installed:\n - Fix A\n-Fix B" yields "Fix A" and "Fix B". Dash lines before the header are
     * ignored, and duplicates collapse in the set.
     */
    private void unselectAllFailedFixesIfExists(UpdateManagerExitCodes umec) {
        String errorMsg = umec.getMessage();
        if (!errorMsg.contains(EXPECTED_FAIL_FIX_MESSAGE)) {
            getInstallerAccess().getFixTree().unselectAllFixesAndGroups();
            return;
        }

        List<String> allErrorMsgLines = Arrays.asList(errorMsg.split("\\r?\\n"));
        Set<String> allFailedFixesDisplayNames = new HashSet<>();
        boolean isExpectedMessageReached = false;
        for (String currentLine : allErrorMsgLines) {
            if (isExpectedMessageReached || currentLine.contains(EXPECTED_FAIL_FIX_MESSAGE)) {
                isExpectedMessageReached = true;
                if (currentLine.trim().startsWith("-")) {
                    allFailedFixesDisplayNames.add(currentLine.trim().substring(1).trim());
                }
            }
        }

        IFixTree fixTree = getInstallerAccess().getFixTree();
        allFailedFixesDisplayNames.stream().forEach(fixTree::unselectFixByDisplayName);
    }

    /*
        This map is for the ProgressUpdater::addVal calls made while the Update Manager runs.
        For INSTALL_FIXES operation we have to set it relative to all selected fixes.
        The more fixes there are, less addVal method will add.
        For CREATE_IMAGE operation - we are "guessing" the timeouts depending on size of selected fixes.
    */
    private Map<String, Long> calculateAndGetProgressValues(final FixOperation fixOperation) {
        Map<String, Long> progressValues = new HashMap<>();
        Set<IUMock> allSelectedFixes = getInstallerAccess().getFixTree().getAllSelectedFixes();
        // More fixes mean smaller steps and longer sleeps: 7 fixes give valueToAdd 4 with
        // timeToSleep 15, and 21 or more give 1 and 30.
        if (fixOperation == FixOperation.INSTALL_FIXES) {
            int selectedFixes = allSelectedFixes.size();
            if (selectedFixes <= 5) {
                progressValues.put("valueToAdd", 5L);
                progressValues.put("timeToSleep", 10L);
            } else if (selectedFixes <= 10) {
                progressValues.put("valueToAdd", 4L);
                progressValues.put("timeToSleep", 15L);
            } else if (selectedFixes <= 15) {
                progressValues.put("valueToAdd", 3L);
                progressValues.put("timeToSleep", 20L);
            } else if (selectedFixes <= 20) {
                progressValues.put("valueToAdd", 2L);
                progressValues.put("timeToSleep", 25L);
            } else {
                progressValues.put("valueToAdd", 1L);
                progressValues.put("timeToSleep", 30L);
            }
        } else {
            // The bar is spread over an estimated duration. For 10485760 bytes of fixes: 10240 KB,
            // at the default rate of 1024 this is 10 s, plus 120 gives 130 s, 70000/130 = 538 per
            // second, 1000/50 = 20 sleeps per second, so 26 per sleep.
            long sizeOfFixes = allSelectedFixes.stream().mapToLong(IUMock::getSize).sum();
            long sizeOfFixesInKB = sizeOfFixes/1024;

            DownloadStatistic downloadStatistic = getInstallerAccess().getDownloadStatistic();
            //transfer rate used as KB/s, 1024 when no download statistic is available
            long transferRateInKB = downloadStatistic == null ? 1024 : downloadStatistic.getTransferRate();

            long secondForDownloadFixes = sizeOfFixesInKB/transferRateInKB;

            //120 extra seconds so addVal still covers the progress bar when the download is fast
            long secondsForAllOperation = secondForDownloadFixes + 120;

            // Integer division truncates, so once the estimate exceeds 3500 seconds the per-second
            // value drops below 20 and the per-sleep value becomes 0.
            long valueToAddPerSecond = 70000 / secondsForAllOperation;

            long timeToSleepInMiliseconds = 50L;
            long timesToSleepInOneSecond = 1000 / timeToSleepInMiliseconds;

            long valueToAddPerSleep = valueToAddPerSecond / timesToSleepInOneSecond;

            progressValues.put("valueToAdd", valueToAddPerSleep);
            progressValues.put("timeToSleep", timeToSleepInMiliseconds);
        }

        return progressValues;
    }

    private void mergeImageWithFixImage(final File fixImagePath, final File image) throws UpdateManagerDownloadException {
        try {
            ZipFileUtils.mergeTwoImages(image, fixImagePath);
        } catch (final IOException e) {
            throw new UpdateManagerDownloadException(e);
        }
    }

    private File addBootstrapperToImage(final DownloadUMResult resultUM, final File tempFilesDir) throws UpdateManagerDownloadException {
        // Adds the temp SAGUpdateManager directory to the temp directory list held by
        // TempFilesUtils before the image is changed.
        this.installerAccess.getTempFilesUtils().getTempDirList().add(new File(tempFilesDir, SAG_UPDATE_MANAGER_ROOT_DIR));
        final File image = this.getInstallerAccess().getInstallImageWriter().getImageFile();
        try {
            // Uses the image-specific bootstrapper when it exists on disk; otherwise it falls back
            // to bootstrapperFile.
            if (resultUM.bootstrapperForImage != null && resultUM.bootstrapperForImage.exists()) {
                ZipFileUtils.addFileToZip(image.toPath(), resultUM.bootstrapperForImage);
            } else {
                ZipFileUtils.addFileToZip(image.toPath(), resultUM.bootstrapperFile);
            }
        } catch (final IOException e) {
            throw new UpdateManagerDownloadException("Could not add bootstrapper " + resultUM.bootstrapperForImage + " or " + resultUM.bootstrapperFile + " to " + image.getAbsolutePath(), e);
        }
        return image;
    }

    /**
     * Expects a download task to have been submitted to this service, as
     * DownloadUpdateManagerPanel does; otherwise poll keeps returning null and the loop never
     * ends. The loop polls every 10 ms and advances the bar while it waits.
     */
    private DownloadUMResult downloadUpdateManager(final Path sumHomeDir) throws UpdateManagerDownloadException {
        final CompletionService<DownloadUMResult> completionService = this.getInstallerAccess().getDownloadUpdateManagerThreadPool();
        Future<DownloadUMResult> result = completionService.poll();

        final Set<Path> directoriesToTrack = new HashSet<>();
        directoriesToTrack.add(sumHomeDir);

        //Advance the progress bar while the Update Manager download is still running.
        while (result == null) {
            DistManUtils.safeSleep(10L);
            // Below 30000, progress follows how much sumHomeDir has grown against the fixed size
            // constant: ProgressUtil turns that into a target on the 30000 scale and the bar is
            // moved toward it. A size of 0, or one above the constant, only polls. At 30000 or
            // more the bar moves by 2 on each pass.
            final boolean isProgressLimitReached = this.pu.getVal() >= 30000L;
            if (!isProgressLimitReached) {
                final long currentHomeDirSizeInBytes = ProgressUtil.getSizeOfDirectories(directoriesToTrack);
                if (currentHomeDirSizeInBytes == 0L || currentHomeDirSizeInBytes > 146800640L) {
                    result = completionService.poll();
                } else {
                    final double installedPercent = ProgressUtil.getPercentOfNumberFromOtherNumber(currentHomeDirSizeInBytes, 146800640L);
                    final double currentInstalledInValue = ProgressUtil.getNumberFromOtherNumberByPassedPercent(installedPercent, 30000L);
                    final long valueToAdd = ProgressUtil.calculateAndGetValueToAdd(this.pu.getVal(), currentInstalledInValue, 30000L);
                    this.pu.addVal(valueToAdd);
                    result = completionService.poll();
                }
            } else {
                this.pu.addVal(2);
                result = completionService.poll();
            }
        }
        DownloadUMResult resultUM;
        try {
            // The future has already completed here. An interruption restores the thread's
            // interrupt flag before it is wrapped, and a false exitcode also counts as a failed
            // download.
            resultUM = result.get();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UpdateManagerDownloadException(COULD_NOT_DOWNLOAD_UPDATE_MANAGER, e);
        } catch (final ExecutionException e) {
            throw new UpdateManagerDownloadException(COULD_NOT_DOWNLOAD_UPDATE_MANAGER, e);
        }
        if (!resultUM.exitcode) {
            throw new UpdateManagerDownloadException(COULD_NOT_DOWNLOAD_UPDATE_MANAGER);
        }
        return resultUM;
    }

    /**
     * Picks the image or install failure message and registers it with code 1 under the FIP>>
     * prefix.
     */
    private void handleInstallerWarning() {
        String msg;
        if (this.installerAccess.isImageWriterInstall()) {
            msg = DistManUtils.msg(this.installerAccess.getResourceBundle(), "FixInstallPanel.failedUpdateManagerImage");
        } else {
            msg = DistManUtils.msg(this.installerAccess.getResourceBundle(), "FixInstallPanel.failedUpdateManagerInstall");
        }
        installerAccess.registerError(new InstallerError("FIP>>", 1, msg));
    }

    private void addSelectedFixesInPropFile(final Properties propFile) {
        // Joins the id-and-version of each selected fix with commas, in the set's iteration order;
        // an empty selection gives an empty string.
        final String selectedFixes = this.installerAccess.getFixTree().getAllSelectedFixes().stream().map(IUMockBase::getIdAndVersion).collect(Collectors.joining(","));
        propFile.put("selectedFixes", selectedFixes);
    }

    private void setCredentials(final Properties propFile, final FixRepoDesc fixRepoDesc) throws UpdateManagerDownloadException {
        if (fixRepoDesc.getRepoType() == FixRepoDesc.FixRepoType.IMAGE) {
            return;
        }
        try {
            // Install variables take precedence; DSConnect fills each value only if it is still
            // null.
            String username = (String) this.getInstallerAccess().getInstallVar("com/wm/distman/install/username");
            String password = (String) this.getInstallerAccess().getInstallVar("com/wm/distman/install/password");

            final DSConnect dsConnect = this.getInstallerAccess().getDSConnect();
            if (dsConnect != null && username == null) {
                username = dsConnect.getUsername();
            }
            if (dsConnect != null && password == null) {
                password = dsConnect.getPassword();
            }
            if (!fixRepoDesc.getRepoType().isProduction()) {
                username = "sum";
                password = "<password>";
            }
            propFile.put("empowerUser", username);
            // Only the password is encrypted, with a newly initialised CipherSession; the user
            // name is stored as plain text.
            final CipherSession cipherSession = new CipherSession();
            cipherSession.initialize();
            propFile.put("empowerPwd", cipherSession.encrypt(password));
        } catch (IllegalAccessException e) {
            throw new UpdateManagerDownloadException(COULD_NOT_DOWNLOAD_UPDATE_MANAGER, e);
        }
    }

    @Override
    public IInstallerAccess getInstallerAccess() {
        return this.installerAccess;
    }

    @Override
    public boolean installSetupGUI() {
        DebugLog.debug("Call DLJarsProgressPanel.installSetupGUI");
        final GridBagLayout gBL = new GridBagLayout();
        this.installerAccess.getPanel().setLayout(gBL);
        this.progressLabel = new DMLabel("");
        this.progressLabel.setRequestFocusEnabled(false);
        GridBagConstraints gBC = this.generateGBCForDefaultProgress();
        final DMButton spinnerButton = this.installerAccess.makeSpinnerButton();
        gBL.setConstraints(spinnerButton, this.generateGBCForSpinnerButton());
        this.installerAccess.getPanel().add(spinnerButton);
        gBC = this.generateGBCForProgressLabelWithSpinnerButton();
        gBL.setConstraints(this.progressLabel, gBC);
        this.installerAccess.getPanel().add(this.progressLabel);
        return true;
    }
}
