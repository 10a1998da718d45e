/*
 * Runs bin/UpdateManagerCMD.sh under the configured home as a child shell process, fed by a
 * property script written to a temporary file. A Builder fills the private fields, and execute
 * then writes the Properties and builds the command line from the repository location, platform,
 * proxy and showAll flag. It starts the process in the install directory, polls it to feed a
 * progress callback, reads the merged output from a second temporary file and maps the exit code.
 * Both temporary files are deleted on every way out of execute.
 */
package com.zallador.installer.updatemanager;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.NetworkProxy;
import com.wm.distman.install.ProgressUpdater;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

/**
 * Runs the installed Update Manager on a property file for one fix operation.
 */
public class UpdateManagerExecutor {

    /**
     * Working folder of the child, and the target named in the debug line unless the operation is
     * CREATE_IMAGE.
     */
    private File installDirectory;
    /**
     * Must hold bin/UpdateManagerCMD.sh and be writable, since both temporary files are created
     * here.
     */
    private File updateManagerHome;
    private Properties propertyFile;
    private File fixImagePath;
    /**
     * Its location becomes the -repository argument and must not be null, because List.of rejects
     * null elements.
     */
    private FixRepoDesc remoteDescriptor;
    private NetworkProxy fixProxyData;
    /**
     * Its action becomes the header comment of the written script, so it must be set before
     * execute.
     */
    private FixOperation fixOperation;
    /**
     * Passed as -platform; a null value makes List.of throw before any process starts.
     */
    private String platform;
    private boolean showAll;
    private ProgressUpdater progressUpdater;

    private UpdateManagerExecutor() {
    }

    /**
     * Writes the property file, runs the Update Manager with it and maps its exit code. While it
     * runs, addVal gets progressValues' "valueToAdd" every "timeToSleep" ms.
     */
    public UpdateManagerExitCodes execute(final LongConsumer addVal, final Map<String, Long> progressValues) throws UpdateManagerExecutionException {
        // Declared outside the try so finally can delete whatever was created before a failure.
        File script = null;
        File output = null;
        try {
            script = File.createTempFile("fixes", ".script", this.updateManagerHome);
            output = File.createTempFile("fixes", ".out", this.updateManagerHome);
            try (Writer writer = Files.newBufferedWriter(script.toPath())) {
                // The writer is closed here, so the script is complete on disk before the child
                // reads it.
                this.propertyFile.store(writer, this.fixOperation.getAction());
            }
            final List<String> command = new ArrayList<>(List.of("sh", new File(this.updateManagerHome, "bin/UpdateManagerCMD.sh").getAbsolutePath(),
                "-readScript", script.getAbsolutePath(), "-repository", this.remoteDescriptor.getLocation(), "-platform", this.platform));
            // A proxy that is null or inactive adds no -proxy switch.
            if (this.fixProxyData != null && this.fixProxyData.isActive()) {
                command.add("-proxy");
                command.add(this.fixProxyData.constructProxyEnvironmentVariable());
            }
            if (this.showAll) {
                command.add("-showAll");
            }
            DebugLog.debug(15, "UME>> Running " + command + " for " + (this.fixOperation == FixOperation.CREATE_IMAGE ? this.fixImagePath : this.installDirectory));
            // stderr joins stdout in the output file, so no pipe can fill up, and the log gets
            // both streams interleaved.
            final Process process = new ProcessBuilder(command).directory(this.installDirectory).redirectErrorStream(true)
                .redirectOutput(output).start();
            // Each timeout with the child still running adds valueToAdd once: with timeToSleep 500
            // and a 1.6 s run, waitFor returns false three times and addVal is called three times.
            // Both keys must be present, because unboxing a missing value throws
            // NullPointerException.
            while (!process.waitFor(progressValues.get("timeToSleep"), TimeUnit.MILLISECONDS)) {
                addVal.accept(progressValues.get("valueToAdd"));
            }
            // Read only after the child exits, so the file holds all of its output, decoded with
            // the platform charset.
            final String commandOutput = new String(Files.readAllBytes(output.toPath()));
            DebugLog.debug(15, "UME>> Update Manager output:" + System.lineSeparator() + commandOutput);
            // Exit 0 maps to the shared OK value, and any other code keeps the whole output as its
            // message.
            return UpdateManagerExitCodes.fromExitCode(process.exitValue(), commandOutput);
        } catch (IOException e) {
            DebugLog.printStackTrace(12, e);
            throw new UpdateManagerExecutionException("Could not run the Update Manager in " + this.updateManagerHome + ": " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new UpdateManagerExecutionException("Interrupted while the Update Manager ran.");
        } finally {
            if (script != null) {
                script.delete();
            }
            if (output != null) {
                output.delete();
            }
        }
    }

    /**
     * Fills one executor in place; build hands out that same instance every time, so setters
     * called after build still change it.
     */
    public static class Builder {

        private final UpdateManagerExecutor updateManagerExecutor = new UpdateManagerExecutor();

        public Builder setInstallDirectory(final File installDirectory) {
            this.updateManagerExecutor.installDirectory = installDirectory;
            return this;
        }

        public Builder setUpdateManagerHome(final File updateManagerHome) {
            this.updateManagerExecutor.updateManagerHome = updateManagerHome;
            return this;
        }

        public Builder setPropertyFile(final Properties propertyFile) {
            this.updateManagerExecutor.propertyFile = propertyFile;
            return this;
        }

        public Builder setFixImagePath(final File fixImagePath) {
            this.updateManagerExecutor.fixImagePath = fixImagePath;
            return this;
        }

        public Builder setRemoteDescriptor(final FixRepoDesc remoteDescriptor) {
            this.updateManagerExecutor.remoteDescriptor = remoteDescriptor;
            return this;
        }

        public Builder setFixProxyData(final NetworkProxy fixProxyData) {
            this.updateManagerExecutor.fixProxyData = fixProxyData;
            return this;
        }

        public Builder setFixOperation(final FixOperation fixOperation) {
            this.updateManagerExecutor.fixOperation = fixOperation;
            return this;
        }

        public Builder setPlatform(final String platform) {
            this.updateManagerExecutor.platform = platform;
            return this;
        }

        public Builder setShowAll(final boolean showAll) {
            this.updateManagerExecutor.showAll = showAll;
            return this;
        }

        public Builder setProgressUpdater(final ProgressUpdater progressUpdater) {
            this.updateManagerExecutor.progressUpdater = progressUpdater;
            return this;
        }

        public UpdateManagerExecutor build() {
            return this.updateManagerExecutor;
        }
    }
}
