/*
 * Holds the whole state of one installer run and answers every IInstallerAccess question from
 * three sources: the parsed command line, the script properties and the bundled installer
 * settings. The constructor loads the script when -readScript is given, fills in a default install
 * folder, loads the settings resource and builds the shared helpers, passing the same
 * scriptProperties object to the silent install manager, the product properties and the persist
 * object. The fix tree and panel are created on first use, and the methods for them, for the
 * install variables and for registering errors are synchronized on this object.
 */
package com.wm.distman.install;

import com.wm.distman.helpers.StartMenuHelperFactory;
import com.zallador.installer.fixes.tree.FixTree;
import com.zallador.installer.fixes.tree.IFixTree;
import com.zallador.installer.updatemanager.DownloadUMResult;
import com.zallador.installer.updatemanager.UpdatesInstallationSession;
import com.zallador.installer.updatemanager.UpdatesInstallationSessionOptions;

import javax.swing.JPanel;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CompletionService;
import java.util.stream.Collectors;

/**
 * The installer access object of one run, built by the start from the command line and the
 * script. Interactive runs keep the script's properties in memory, starting empty.
 */
public class InstallerAccess implements IInstallerAccess {

    /**
     * Install variable names must start with this prefix; checkInstallVarName enforces it on both
     * get and set.
     */
    private static final String INSTALL_VAR_PREFIX = "com/wm/distman/install/";

    private final CommandLineArgs commandLineArgs;
    /**
     * Filled from the -readScript file, or empty for an interactive run, then given defaults; the
     * same object is passed to the silent install manager, the product properties and the persist
     * object.
     */
    private final Properties scriptProperties = new Properties();
    /**
     * Settings bundled next to this class; isFeatureEnabled reads them.
     */
    private final Properties settings = new Properties();
    /**
     * Loaded at construction, so a missing bundle fails the constructor with
     * MissingResourceException.
     */
    private final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.wm.distman.install.InstallerMessages");
    private final TempFilesUtils tempFilesUtils;
    private final SilentInstallManager silentInstallManager;
    private final UpdatesInstallationSession updatesInstallationSession;
    private final InstallerProductProps installerProductProps;
    private final InstallerPersist installerPersist;
    private final ProgressUpdater progressUpdater = new ProgressUpdater();
    private final Map<String, Object> installVars = new HashMap<>();
    /**
     * Filled by registerError; run reads it at the end to print the errors and choose the exit
     * code.
     */
    private final List<InstallerError> errors = new ArrayList<>();
    /**
     * Computed once in the constructor, so creating the install folder later in the run does not
     * change it.
     */
    private final boolean firstInstallation;
    private JPanel panel;
    private CompletionService<DownloadUMResult> downloadUpdateManagerThreadPool;
    private DownloadStatistic downloadStatistic;
    private IFixTree fixTree;

    public InstallerAccess(final CommandLineArgs commandLineArgs) throws IOException {
        this.commandLineArgs = commandLineArgs;
        if (commandLineArgs.getReadScript() != null) {
            // Read by Properties.load as key=value text; an unreadable file makes the constructor
            // throw IOException.
            try (Reader reader = Files.newBufferedReader(Paths.get(commandLineArgs.getReadScript()))) {
                this.scriptProperties.load(reader);
            }
        }
        // A script without installDir, and every interactive run, installs into ZallaDor under the
        // user's home folder; this must come before firstInstallation and the log folder, which
        // both read getInstallDir.
        this.scriptProperties.putIfAbsent("installDir", new File(System.getProperty("user.home"), "ZallaDor").getAbsolutePath());
        // Looked up relative to this class's package; if the resource is missing, in is null and
        // load throws NullPointerException.
        try (InputStream in = InstallerAccess.class.getResourceAsStream("installer-settings.properties")) {
            this.settings.load(in);
        }
        this.tempFilesUtils = new TempFilesUtils();
        // Also gets the script path, which is null for an interactive run.
        this.silentInstallManager = new SilentInstallManager(this.scriptProperties, commandLineArgs.getReadScript());
        // The session uses the -updateManagerRepository location, the -proxy and the script's
        // showAllFixes flag, where any value other than true, ignoring case, means false.
        this.updatesInstallationSession = new UpdatesInstallationSession(new UpdatesInstallationSessionOptions(
            commandLineArgs.getUpdateManagerRepository(), commandLineArgs.getHttpProxy(),
            Boolean.parseBoolean(this.scriptProperties.getProperty("showAllFixes"))));
        this.installerProductProps = new InstallerProductProps(this.scriptProperties);
        // Built after the product properties because it takes them.
        this.installerPersist = new InstallerPersist(this.scriptProperties, this.installerProductProps);
        // An installation that this installer made before holds its "install" folder.
        this.firstInstallation = !new File(this.getInstallDir(), "install").exists();
    }

    public List<InstallerError> getErrors() {
        return this.errors;
    }

    @Override
    public boolean isDockerCreateImage() {
        // Docker image creation is on whenever -dockerImage was given.
        return this.commandLineArgs.getDockerImageName() != null;
    }

    @Override
    public boolean isImageWriterInstall() {
        return this.commandLineArgs.getWriteImage() != null;
    }

    @Override
    public boolean isImageReaderInstall() {
        return this.commandLineArgs.getReadImage() != null;
    }

    @Override
    public boolean isFeatureEnabled(final String feature) {
        // A missing feature reads as false, as does any value other than true ignoring case.
        return Boolean.parseBoolean(this.settings.getProperty(feature));
    }

    @Override
    public boolean isFirstInstallation() {
        return this.firstInstallation;
    }

    @Override
    public boolean isAddFixes() {
        // True when the script's selectedFixes lists at least one non-blank name.
        return !this.getSelectedFixes().isEmpty();
    }

    @Override
    public boolean isScriptInstall() {
        return this.commandLineArgs.getReadScript() != null;
    }

    @Override
    public boolean isEditScriptInstall() {
        // Editing means reading one script and writing another in the same run.
        return this.isScriptInstall() && this.commandLineArgs.isWriteScript();
    }

    @Override
    public boolean isInteractiveInstall() {
        // Interactive means only that no -readScript was given, even in console mode.
        return !this.isScriptInstall();
    }

    @Override
    public String getInstallDir() {
        return this.scriptProperties.getProperty("installDir");
    }

    @Override
    public TempFilesUtils getTempFilesUtils() {
        return this.tempFilesUtils;
    }

    @Override
    public void setDownloadUpdateManagerThreadPool(final CompletionService<DownloadUMResult> downloadUpdateManagerThreadPool) {
        this.downloadUpdateManagerThreadPool = downloadUpdateManagerThreadPool;
    }

    @Override
    public CompletionService<DownloadUMResult> getDownloadUpdateManagerThreadPool() {
        return this.downloadUpdateManagerThreadPool;
    }

    @Override
    public UpdatesInstallationSession getUpdatesInstallationSession() {
        return this.updatesInstallationSession;
    }

    @Override
    public synchronized void setInstallVar(final String name, final Object value) throws IllegalAccessException {
        // Both access methods are synchronized because the map is a plain HashMap.
        this.installVars.put(this.checkInstallVarName(name), value);
    }

    @Override
    public synchronized Object getInstallVar(final String name) throws IllegalAccessException {
        return this.installVars.get(this.checkInstallVarName(name));
    }

    private String checkInstallVarName(final String name) throws IllegalAccessException {
        if (!name.startsWith(INSTALL_VAR_PREFIX)) {
            throw new IllegalAccessException("Install variable " + name + " is not under " + INSTALL_VAR_PREFIX);
        }
        return name;
    }

    @Override
    public ResourceBundle getResourceBundle() {
        return this.resourceBundle;
    }

    @Override
    public synchronized void registerError(final InstallerError error) {
        // Severity 0 errors are logged as error (12) and others as warning (13), so both appear at
        // the default level.
        DebugLog.debug(error.getSeverity() == 0 ? 12 : 13, error.toString());
        this.errors.add(error);
    }

    @Override
    public ProgressUpdater getProgressUpdater() {
        return this.progressUpdater;
    }

    @Override
    public String getImagePlatform() {
        return this.commandLineArgs.getImagePlatform();
    }

    @Override
    public StartMenuHelperFactory getStartMenuHelperFactory() {
        // A new factory on each call; it holds no state.
        return new StartMenuHelperFactory();
    }

    @Override
    public String getStartMenuFolder() {
        // Start menu folder used when the script names none.
        return this.scriptProperties.getProperty("startMenuFolder", "ZallaDor");
    }

    /**
     * The fixes named in the script's selectedFixes, with what the fix repository lists for them.
     */
    @Override
    public synchronized IFixTree getFixTree() {
        // Loaded on the first call and kept, so the tree is not rebuilt for later calls.
        if (this.fixTree == null) {
            this.fixTree = FixTree.load(this.getSelectedFixes(), this.updatesInstallationSession.getUpdatesRepository(),
                this.commandLineArgs.getHttpProxy());
        }
        return this.fixTree;
    }

    private List<String> getSelectedFixes() {
        // Splits on commas, trims and drops blanks, e.g. " fixA, ,fixB " gives [fixA, fixB];
        // without the property the list is empty.
        return Arrays.stream(this.scriptProperties.getProperty("selectedFixes", "").split(","))
            .map(String::trim).filter(fix -> !fix.isEmpty()).collect(Collectors.toList());
    }

    @Override
    public void setDownloadStatistic(final DownloadStatistic downloadStatistic) {
        this.downloadStatistic = downloadStatistic;
    }

    @Override
    public DownloadStatistic getDownloadStatistic() {
        return this.downloadStatistic;
    }

    @Override
    public InstallImage getInstallImageWriter() {
        // A new InstallImage on each call; null when -writeImage was not given.
        return this.isImageWriterInstall() ? new InstallImage(new File(this.commandLineArgs.getWriteImage())) : null;
    }

    @Override
    public InstallImage getInstallImageReader() {
        return this.isImageReaderInstall() ? new InstallImage(new File(this.commandLineArgs.getReadImage())) : null;
    }

    @Override
    public DSConnect getDSConnect() {
        // A new object on each call; a field is null when the script names no username or
        // password.
        return new DSConnect(this.scriptProperties.getProperty("username"), this.scriptProperties.getProperty("password"));
    }

    @Override
    public synchronized JPanel getPanel() {
        // Created on first use and then shared: the window's content pane and every progress
        // panel's GUI use this one panel.
        if (this.panel == null) {
            this.panel = new JPanel();
        }
        return this.panel;
    }

    @Override
    public DMButton makeSpinnerButton() {
        final DMButton spinnerButton = new DMButton("");
        // No border and no filled background, so the button shows only its content.
        spinnerButton.setBorderPainted(false);
        spinnerButton.setContentAreaFilled(false);
        // Hands the new button to the shared progress updater.
        this.progressUpdater.setSpinnerButton(spinnerButton);
        return spinnerButton;
    }

    @Override
    public CommandLineArgs getCommandLineArgs() {
        return this.commandLineArgs;
    }

    @Override
    public SilentInstallManager getSilentInstallManager() {
        return this.silentInstallManager;
    }

    @Override
    public InstallerPersist getInstallerPersist() {
        return this.installerPersist;
    }

    @Override
    public InstallerProductProps getInstallerProductProps() {
        return this.installerProductProps;
    }
}
