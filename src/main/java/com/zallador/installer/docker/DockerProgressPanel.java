/*
 * Builds a Docker image of a product installation by running the installer inside a Docker build
 * and then repackaging what it installed. `installExecute` logs in to the registry if needed and
 * writes a base Dockerfile that copies in the installer, its script, an optional install image and
 * license files, then runs the installer and product-specific RUN steps. It builds that base
 * image, creates a container from it, and copies logs, the installer exit code and the installed
 * tree back to the host. The final image is then built from a Dockerfile found in that copied
 * tree. The helpers read `ds`, so they depend on `installExecute` assigning it first; the
 * container, base image and temporary directory are removed in `finally`.
 */
package com.zallador.installer.docker;

import com.zallador.installer.docker.dockerfile.Dockerfile;
import com.zallador.installer.docker.dockerfile.DockerfileGenerationException;
import com.zallador.installer.docker.dockerfile.DockerfileGenerator;
import com.zallador.installer.updatemanager.FileUtil;
import com.zallador.installer.updatemanager.UpdatesInstallationSession;
import com.zallador.installer.utils.CommandExecutor;
import com.zallador.installer.utils.Util;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.GenericInstallerProgressPanel;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerPersistException;
import com.wm.distman.install.NetworkProxy;
import com.wm.distman.install.SilentInstallManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DockerProgressPanel extends GenericInstallerProgressPanel {

    private static final String DOCKERIGNORE = ".dockerignore";

    /**
     * Prefix of the per-run host directory that receives the installation copied out of the
     * container; see the name built in `installExecute`.
     */
    private static final String TEMP_INSTALLATION_DIR_PREFIX = "tmp";
    private static final String DOCKERFILE = "Dockerfile";
    private static final String DOCKERFILE_IS_APIGW = "Dockerfile_IS_APIGW";
    private static final String DOCKERFILE_IS = "Dockerfile_IS";
    /**
     * File the generated RUN step writes the installer's exit status into under /tmp in the image;
     * it is copied back to the install directory on the host and checked there.
     */
    private static final String INSTALLER_EXIT_CODE = "installer_exit_code";

    /**
     * Assigned at the start of `installExecute` and read by the login, Dockerfile and run-entry
     * helpers, which would see null if called before it.
     */
    private DockerSession ds;

    @Override
    public boolean isInstallPanelEnabled() {
        DebugLog.debug(15, "DPP >> Checking DockerProgressPanel");
        // The panel runs only when image creation is requested and the run is neither writing a
        // script nor an image-writer install.
        return installerAccess.isDockerCreateImage() &&
                !installerAccess.getCommandLineArgs().isWriteScript() &&
                !installerAccess.isImageWriterInstall();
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
    public boolean isDockerModeEnabled() {
        return true;
    }

    @Override
    public boolean installExecute() {
        DebugLog.debug(16, "Executing DockerProgressPanel");
        ds = new DockerSession(installerAccess.getCommandLineArgs());
        Path workDir = ds.getInstallerExecutableDir();
        String imageName = ds.getImageName();
        String imageNameBase = imageName + "-base";
        // A unique directory name per run, e.g. image "myimg" at millis 12345 gives
        // "tmp_myimg_12345".
        String tempInstallationDir = TEMP_INSTALLATION_DIR_PREFIX + "_" + imageName + '_' + System.currentTimeMillis();
        DockerClient dockerClient = new DockerClient(ds);
        Optional<String> baseImageId = Optional.empty();
        boolean isLoginSuccessfulOrNoLoginNeeded = performRepositoryLogin(dockerClient);

        // A failed login has already registered its error, so the panel stops without building and
        // still reports completion.
        if (!isLoginSuccessfulOrNoLoginNeeded) {
            return true;
        }

        // Stays null until a container exists, so `finally` only removes one that was actually
        // created.
        String containerId = null;

        try {
            Path dockerfileBasePath = workDir.resolve(DOCKERFILE + "-base");

            DebugLog.debug(16, "DPP>> Retrieving installer script.");
            String installerScriptName = retrieveInstallerScript();

            List<String> additionalDockerfileEntries = new ArrayList<>();

            // For image-reader installs the install image must be copied into the build so the
            // installer inside can read it.
            if (installerAccess.isImageReaderInstall())
                additionalDockerfileEntries.add(getCopyImageCommand(workDir));

            additionalDockerfileEntries.addAll(retrieveLicenseFiles(workDir));

            // The run entries get imageName + "-is" as the API gateway base image, matching the
            // tag given later to the IS image when API gateway is selected.
            Dockerfile dockerfileBase = generateDockerfile(additionalDockerfileEntries, prepareAdditionalRunEntries(imageName + "-is"), installerScriptName);

            try {
                dockerfileBase.store(dockerfileBasePath);
            } catch (DockerfileGenerationException e) {
                throw new DockerImageGenerationException(e);
            }

            logOperation(String.format("Preparing environment for '%s' Docker image build ...", imageName));
            NetworkProxy proxy = installerAccess.getCommandLineArgs().getHttpProxy();
            // A copy of the current environment, so the proxy variable reaches the build process
            // without touching the JVM's own environment.
            Map<String, String> processBuilderEnvironment = new HashMap<>(System.getenv());

            if (proxy != null && proxy.isActive()) {
                processBuilderEnvironment.put("http_proxy", proxy.constructProxyEnvironmentVariable());
            }

            dockerClient.buildImage().withDockerFile(dockerfileBasePath.toFile()).withTag(imageNameBase)
                .exec(processBuilderEnvironment, true);

            // The first 12 characters of the trimmed listing are taken as the image ID; the same
            // ID is used to create the container and to remove the base image in `finally`.
            baseImageId = Optional.of(dockerClient.listImages().withTag(imageNameBase).exec().getCommandOutput().trim().substring(0, 12));
            // The installer already ran during the base build, so a container created from that
            // image holds the finished installation to copy out.
            containerId = dockerClient.createContainer().withId(baseImageId.get()).exec().getCommandOutput().trim().substring(0, 12);

            String selectedFixesField = (String) installerAccess.getSilentInstallManager().getSilentProperties().get("selectedFixes");

            // Update Manager logs exist only when fixes were selected; they land under
            // <installDir>/install/logs on the host.
            if (selectedFixesField != null && !selectedFixesField.isEmpty()) {
                dockerClient.copy().from(containerId).usingSource(retrieveFormattedInstallDir() + "SAGUpdateManager/logs/launcher.log").toDestination(Paths.get(retrieveFormattedInstallDir()).resolve("install").resolve("logs").resolve("launcherLog.txt").toString()).exec(false);
                dockerClient.copy().from(containerId).usingSource(retrieveFormattedInstallDir() + "SAGUpdateManager/UpdateManager/logs/debug/debug.log").toDestination(Paths.get(retrieveFormattedInstallDir()).resolve("install").resolve("logs").resolve("updatesLog.txt").toString()).exec(false);
            }

            // The generated RUN step wrote the exit status here inside the image; it is copied to
            // <installDir>/installer_exit_code on the host.
            Path installerExitCodePath = Paths.get(retrieveFormattedInstallDir()).resolve(INSTALLER_EXIT_CODE);
            dockerClient.copy().from(containerId).usingSource(String.format("/tmp/%s", INSTALLER_EXIT_CODE)).toDestination(installerExitCodePath.toString()).exec();

            try {
                if (Files.exists(installerExitCodePath)) {
                    List<String> installOperationExitCodeOutputs = Files.readAllLines(installerExitCodePath);

                    // The first line must be exactly "0"; an empty file or any other status fails
                    // the whole build.
                    if (installOperationExitCodeOutputs.isEmpty() || !installOperationExitCodeOutputs.get(0).equals("0")) {
                        throw new DockerImageGenerationException("There was an error during installation");
                    }
                } else {
                    throw new DockerImageGenerationException("Not able to read the status of the install operation.");
                }
            } catch (IOException e) {
                throw new DockerImageGenerationException("Not able to read the status of the install operation.", e);
            }

            // Copies the whole installed tree out of the container into the per-run temporary
            // directory, which becomes the build context for the final image.
            dockerClient.copy().from(containerId).usingSource(retrieveFormattedInstallDir()).toDestination("./" + tempInstallationDir).exec();

            Path tempInstallationWorkDir = workDir.resolve(tempInstallationDir);

            logOperation(String.format("Building '%s' Docker image ...", imageName));
            // A second client bound to the copied installation, so the final builds use it as
            // their working directory.
            DockerClient dockerClientTempInstallation = new DockerClient(tempInstallationWorkDir.toFile());

            // Universal Messaging uses its own Dockerfile and .dockerignore from tools/docker,
            // with the session base image or centos:8 passed as the BASE_IMAGE build argument.
            if (isUMSelected()) {
                Path umDockerPath = tempInstallationWorkDir.resolve("UniversalMessaging").resolve("tools").resolve("docker");
                copyFromSourceToDestination(umDockerPath.resolve(DOCKERIGNORE), tempInstallationWorkDir.resolve(DOCKERIGNORE));
                final File umDockerfile = umDockerPath.resolve(DOCKERFILE).toFile();
                String umBaseImage = ds.getBaseImage() != null ? ds.getBaseImage() : "centos:8";

                dockerClientTempInstallation.buildImage().withDockerFile(umDockerfile).withBuildArg("BASE_IMAGE=" + umBaseImage)
                    .withTag(imageName).exec(processBuilderEnvironment, true);
            } else {
                // When API gateway is also selected, the IS image is tagged imageName-is, the base
                // that the API gateway Dockerfile was generated against.
                dockerClientTempInstallation.buildImage().withDockerFile(tempInstallationWorkDir.resolve(DOCKERFILE_IS).toFile())
                    .withTag(isAPIGWSelected() ? imageName + "-is" : imageName).exec(processBuilderEnvironment, true);
            }

            if (isAPIGWSelected()) {
                dockerClient.listImages().withTag(imageName + "-is").exec().getCommandOutput().trim().substring(0, 12);

                CommandExecutor commandExecutor = new CommandExecutor();

                try {
                    // The RUN steps set the API gateway ignore file aside as .dockerignore_apigw;
                    // moving it back makes it the active ignore file for the API gateway build.
                    commandExecutor.command("mv", tempInstallationWorkDir.resolve(DOCKERIGNORE + "_apigw").toString(), tempInstallationWorkDir.resolve(DOCKERIGNORE).toString());
                    commandExecutor.execute(tempInstallationWorkDir.toFile(), null);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new DockerImageGenerationException(e);
                } catch (IOException e) {
                    throw new DockerImageGenerationException(e);
                }

                String instanceName;

                try {
                    // The PIECore instance name locates the packages directory where
                    // Dockerfile_IS_APIGW was generated.
                    instanceName = installerAccess.getInstallerPersist().getProductConfiguration("PIECore").getProperty("instance.name");
                } catch (InstallerPersistException e) {
                    throw new DockerImageGenerationException(e);
                }

                Path apiGWDockerfilePath = tempInstallationWorkDir.resolve("IntegrationServer").resolve("instances").resolve(instanceName)
                    .resolve("packages").resolve(DOCKERFILE_IS_APIGW);

                dockerClientTempInstallation.buildImage().withDockerFile(apiGWDockerfilePath.toFile())
                    .withTag(imageName).exec(processBuilderEnvironment, true);
            }

            logOperation(String.format("Successfully build '%s' Docker image.", imageName));
        } catch (DockerImageGenerationException | DockerClientExecutionException e) {
            DebugLog.printStackTrace(16, e);
            // Build failures are recorded as installer errors with the exception text rather than
            // thrown, and the panel still returns true.
            installerAccess.registerError(new InstallerError("Installer", 0, msg("DockerProgressPanel.failedDockerImagePreparation", imageName, e.toString())));
            return true;
        } finally {
            // Cleanup runs on success and failure alike; the container is removed before the base
            // image because Docker will not remove an image that a container still uses.
            if (containerId != null) {
                removeContainer(dockerClient, containerId);
            }

            baseImageId.ifPresent(s -> removeDockerImage(dockerClient, s));
            removeTempInstallationDir(workDir.resolve(tempInstallationDir).toFile());
        }

        return true;
    }

    /**
     * A removal failure is registered but not thrown, so the remaining cleanup steps in `finally`
     * still run.
     */
    private void removeContainer(DockerClient dockerClient, String containerId) {
        try {
            dockerClient.removeContainer().withId(containerId).exec();
        } catch (DockerClientExecutionException e) {
            DebugLog.printStackTrace(16, e);
            installerAccess.registerError(new InstallerError("Installer", 1, msg("DockerProgressPanel.failedContainerRemoval", containerId)));
        }
    }

    /**
     * Prints a blank line and then the message to the console, and also writes it to the debug
     * log.
     */
    private void logOperation(String message) {
        System.out.println();
        DebugLog.debug(15, message);
        System.out.println(message);
    }

    private boolean performRepositoryLogin(DockerClient dockerClient) {
        // Login happens only when both user and password are set; otherwise no registry contact is
        // made and the build proceeds.
        if ((ds.getRegistryUser() != null) && (ds.getRegistryPwd() != null)) {
            try {
                dockerClient.login().exec();
            } catch (DockerClientExecutionException e) {
                DebugLog.printStackTrace(16, e);
                installerAccess.registerError(new InstallerError("Installer", 0, msg("DockerProgressPanel.failedDockerLogin", e.toString())));
                return false;
            }
        }

        return true;
    }

    private void copyFromSourceToDestination(Path source, Path destination) {
        // A missing source is skipped silently, and a failed copy is only logged, so the build
        // continues without that file.
        if (Files.exists(source)) {
            try {
                DebugLog.debug(16, String.format("DPP>> Copying %s to %s ...", source, destination));
                Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                DebugLog.debug(16, String.format("DPP>> %s was copied successfully to %s", source, destination));
            } catch (IOException e) {
                DebugLog.debug(13, String.format("DPP>> Unable to copy %s to %s directory.", source, destination));
            }
        }
    }

    private void removeTempInstallationDir(File tempInstallationDir) {
        if (tempInstallationDir.exists()) {
            FileUtil.delete(tempInstallationDir);
        }
    }

    /**
     * Like container removal, a failure here is registered as an error but does not interrupt the
     * remaining cleanup.
     */
    private void removeDockerImage(DockerClient dockerClient, String imageId) {
        try {
            dockerClient.removeImage().withId(imageId).exec();
        } catch (DockerClientExecutionException e) {
            DebugLog.printStackTrace(e);
            installerAccess.registerError(new InstallerError("Installer", 1, msg("DockerProgressPanel.failedBaseDockerImageRemoval", imageId)));
        }
    }

    private String retrieveFormattedInstallDir() {
        String installDir = installerAccess.getInstallDir();
        // Guarantees a trailing slash so callers can append relative paths, e.g. "/opt/sag"
        // becomes "/opt/sag/" and then "/opt/sag/SAGUpdateManager/logs/launcher.log".
        return installDir.endsWith("/") ? installDir : installDir + '/';
    }

    private List<String> retrieveLicenseFiles(Path workDir) throws DockerImageGenerationException {
        Map<String, String> licensePaths;

        try {
            // Maps each license's absolute path to its file name; on a duplicate key the first
            // entry is kept.
            licensePaths = extractProductsLicensePaths().stream().map(File::new)
                .collect(Collectors.toMap(File::getAbsolutePath, File::getName, (x, y) -> x));
        } catch (InstallerPersistException e) {
            throw new DockerImageGenerationException(e);
        }

        List<String> licensePathsToAdd = new ArrayList<>();

        for (Map.Entry<String, String> licensePathEntry : licensePaths.entrySet()) {
            File licenseFile = new File(licensePathEntry.getKey());

            if (licenseFile.exists()) {
                // Licenses are copied into workDir under their file name so the build context
                // contains them; the copy is skipped when the license already sits at that spot.
                Path targetPath = workDir.resolve(licensePathEntry.getValue());

                if (targetPath.compareTo(licenseFile.toPath()) != 0) {
                    try {
                        Path target = Files.copy(licenseFile.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
                        // The copy in workDir is temporary and is deleted when the JVM exits.
                        target.toFile().deleteOnExit();
                    } catch (IOException e) {
                        throw new DockerImageGenerationException(e);
                    }
                }

                // Produces a COPY entry "name absolutePath", e.g. /licenses/key.xml gives "key.xml
                // /licenses/key.xml", so the image holds the license at the same path as on the
                // host.
                licensePathsToAdd.add(licensePathEntry.getValue() + " " + licensePathEntry.getKey());
            }
        }

        DebugLog.debug(16, String.format("DPP>> Prepare command for copying license files: %s", Arrays.toString(licensePathsToAdd.toArray())));
        return licensePathsToAdd;
    }

    private String retrieveInstallerScript() throws DockerImageGenerationException {
        SilentInstallManager silentInstallManager = installerAccess.getSilentInstallManager();
        Optional<File> installerScript;

        // Interactive runs write a script on demand and delete it at exit; other runs use the
        // script that was read, which is then also copied to the installer script home.
        if (installerAccess.isInteractiveInstall()) {
            installerScript = silentInstallManager.writeScriptOnDemand();
            installerScript.ifPresent(File::deleteOnExit);
        } else {
            installerScript = Optional.of(new File(silentInstallManager.getReadFilename()));
        }

        // Without an existing script file the installer cannot run unattended inside the image, so
        // the build is aborted.
        if (!installerScript.isPresent() || !installerScript.get().exists()) {
            throw new DockerImageGenerationException("Installer script needed for docker image preparation is not available.");
        }

        File installerScriptFile = installerScript.get();
        String installerScriptName = installerScriptFile.getName();
        DebugLog.debug(16, String.format("DPP>> Using %s installer script.", installerScriptFile));

        if (!installerAccess.isInteractiveInstall()) {
            try {
                Files.copy(installerScript.get().toPath(), Paths.get(Util.getInstallerScriptHome().toString(), installerScriptName), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                String errorMessage = "DPP>> Cannot copy installer script from " + installerScript.get().toPath()
                    + " to " + Paths.get(Util.getInstallerScriptHome().toString(), installerScriptName).toString() + " because: "
                    + "Error msg: " + e.getMessage() + System.lineSeparator()
                    + "Stacktrace: " + Arrays.toString(e.getStackTrace());

                DebugLog.debug(12, errorMessage);

                // The copy failure is logged in detail at level 12, but the caller only sees that
                // the script is unavailable.
                throw new DockerImageGenerationException("Installer script needed for docker image preparation is not available.");

            }
        }

        return installerScriptName;
    }

    /**
     * Collects the non-empty license.file setting of every remote-enabled product; the set drops
     * duplicate paths.
     */
    private Set<String> extractProductsLicensePaths() throws InstallerPersistException {
        Set<String> paths = new HashSet<>();

        for (String product : getRemoteProducts()) {
            String licensePath = (String) installerAccess.getInstallerPersist().getProductConfiguration(product).get("license.file");

            if (!Util.isNullOrEmpty(licensePath)) {
                paths.add(licensePath);
            }
        }

        return paths;
    }

    private Dockerfile generateDockerfile(List<String> additionalCopyEntries, List<String> additionalRunEntries, String installerScriptName) {
        String installDir = installerAccess.getInstallDir();
        String baseImage = ds.getBaseImage() != null ? ds.getBaseImage() : "centos:8";
        // The installer executable is named by the INSTALLER_SCRIPT_NAME environment variable and
        // copied from the build context into /tmp.
        String installerExecutableName = System.getenv().get("INSTALLER_SCRIPT_NAME");

        Optional<String> updateManagerRepositoryOptional = getUpdateManagerRepositoryOptional();
        // Expands to "-updateManagerRepository <repo>" or to an empty string, which only leaves an
        // extra space in the command.
        String updateManagerRepositorySwitch = updateManagerRepositoryOptional.isPresent() ? String.format("%s %s", "-updateManagerRepository", updateManagerRepositoryOptional.get()) : "";

        String installerExecutablePath = String.format("/tmp/%s", installerExecutableName);
        String installerExitCodePath = String.format("/tmp/%s", INSTALLER_EXIT_CODE);
        String installerScriptPath = String.format("/tmp/%s", installerScriptName);

        // The installer and the echo are joined with ";", so the RUN step succeeds even if the
        // installer fails; the real status travels in the exit-code file checked after the build.
        return DockerfileGenerator.newBuilder()
            .from(baseImage)
            .env(String.format("SAG_HOME %s", installDir))
            .copy(String.format("%s %s", installerExecutableName, installerExecutablePath))
            .copy(String.format("%s %s", installerScriptName, installerScriptPath))
            .copy(additionalCopyEntries)
            .run(String.format("chmod 755 %s; sh %s -console %s -readScript %s -scriptErrorInteract no -debugLvl %s -debugOut; echo $? > %s",
                installerExecutablePath, installerExecutablePath, updateManagerRepositorySwitch, installerScriptPath, DebugLog.getStringFromSeverity(DebugLog.getDebugLevel(), true), installerExitCodePath))
            .run(additionalRunEntries)
            .build();
    }

    private Optional<String> getUpdateManagerRepositoryOptional() {
        UpdatesInstallationSession updatesInstallationSession = installerAccess.getUpdatesInstallationSession();

        // Empty when there is no session, the session is not initialized, or it has no repository
        // set.
        return updatesInstallationSession != null && updatesInstallationSession.isInitialized() ?
            Optional.ofNullable(updatesInstallationSession.getUpdatesInstallationSessionOptions().getUpdateManagerRepository()) : Optional.empty();
    }

    /**
     * The parameter is passed to the API gateway script as --base.image, while the PIECore script
     * uses the session base image or centos:8.
     */
    private List<String> prepareAdditionalRunEntries(String baseImage) {
        List<String> additionalRunEntries = new ArrayList<>();
        String installDir = installerAccess.getInstallDir();

        if (isPIECoreSelected()) {
            String pieCoreCreateDockerCommand = String.format("cd %s/IntegrationServer/docker; ./is_container.sh createDockerfile -Dimage.name=%s",
                installDir, ds.getBaseImage() != null ? ds.getBaseImage() : "centos:8");

            additionalRunEntries.add(pieCoreCreateDockerCommand);
        }

        if (isAPIGWSelected()) {
            String apiGWCreateDockerCommand = String.format("cd %s/IntegrationServer/docker; ./apigw_container.sh createDockerfile --base.image %s",
                installDir, baseImage);
            String dockerIgnorePath = installDir + '/' + DOCKERIGNORE;

            // These four steps run in order: the IS ignore file is set aside, the gateway script
            // runs, the ignore file present afterward is saved as _apigw, and the IS one is
            // restored.
            additionalRunEntries.add(String.format("mv %s %s_is", dockerIgnorePath, dockerIgnorePath));
            additionalRunEntries.add(apiGWCreateDockerCommand);
            additionalRunEntries.add(String.format("mv %s %s_apigw", dockerIgnorePath, dockerIgnorePath));
            additionalRunEntries.add(String.format("mv %s_is %s", dockerIgnorePath, dockerIgnorePath));
        }

        return additionalRunEntries;
    }

    /**
     * Builds a COPY entry whose source is the image path relative to workDir. For example, workDir
     * /home/u/inst and image /home/u/inst/images/p.zip give "/images/p.zip". The destination is
     * the image path as given, or /tmp/<name> when the path has no parent directory.
     */
    private String getCopyImageCommand(Path workDir) {
        File imageFile = installerAccess.getInstallImageReader().getImageFile();
        String imageFilePath = imageFile.getParent() == null ? "/tmp/" + imageFile.toString() : imageFile.toString();
        Path imageDirPathOnHost = Paths.get(imageFile.getAbsolutePath()).getParent();
        Path relativePathToImageOnHost = workDir.relativize(imageDirPathOnHost);
        Path relativeImagePathToCopy = Paths.get(File.separator, relativePathToImageOnHost.toString(), imageFile.getName());
        String lineToAdd = String.format("%s %s", relativeImagePathToCopy.toString(), imageFilePath);
        DebugLog.debug(16, String.format("DPP>> Prepare command for copying installer image: %s", lineToAdd));
        return lineToAdd;
    }

    private boolean isPIECoreSelected() {
        return getRemoteProducts().contains("PIECore");
    }

    private boolean isUMSelected() {
        return getRemoteProducts().contains("NUMRealmServer");
    }

    private boolean isAPIGWSelected() {
        return getRemoteProducts().contains("YAI");
    }

    /**
     * The PIECore, NUMRealmServer and YAI checks above all test membership in this set of
     * remote-enabled product names.
     */
    private Set<String> getRemoteProducts() {
        return installerAccess.getInstallerProductProps().getRemoteEnabledProductNamesSet();
    }
}
