/*
 * Gets a BootstrapUpdateManager from getInstance, then call setRemoteRepoDesc and, if needed,
 * setProxyData. Both must come before downloadBootstrapper, which throws when no repository is
 * set. The downloaded file then goes to installUpdateManager, which runs it with sh inside the
 * instance dir. DownloadUpdateManagerThread follows this order.
 */
package com.zallador.installer.updatemanager;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.NetworkProxy;
import com.zallador.installer.docker.ExecResult;
import com.zallador.installer.utils.CommandExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.function.LongConsumer;

/**
 * Downloads the Update Manager bootstrapper from the fix repository and installs the Update
 * Manager with it into the SAGUpdateManager folder of the instance dir.
 */
public class BootstrapUpdateManager {

    /**
     * The same name is used under the temp dir locally and under "bootstrap/" in the repository.
     */
    static final String BOOTSTRAPPER = "UpdateManagerBootstrap.sh";

    private final File instanceDir;
    private final File tempDir;
    private FixRepoDesc remoteRepoDesc;
    private NetworkProxy proxyData;

    private BootstrapUpdateManager(final File instanceDir, final File tempDir) {
        this.instanceDir = instanceDir;
        this.tempDir = tempDir;
    }

    /**
     * Each call creates a new instance with its own repository and proxy settings.
     */
    public static BootstrapUpdateManager getInstance(final File instanceDir, final File tempDir) {
        return new BootstrapUpdateManager(instanceDir, tempDir);
    }

    public void setRemoteRepoDesc(final FixRepoDesc remoteRepoDesc) {
        this.remoteRepoDesc = remoteRepoDesc;
    }

    /**
     * A null or inactive proxy makes FixRepoDesc.open connect directly.
     */
    public void setProxyData(final NetworkProxy proxyData) {
        this.proxyData = proxyData;
    }

    /**
     * Downloads the bootstrapper into the temp dir, reporting each block's bytes. With a platform
     * it is the one the repository has for that platform, and null when it has none.
     */
    public File downloadBootstrapper(final String platform, final LongConsumer progress) throws IOException {
        if (this.remoteRepoDesc == null) {
            throw new IOException("No Update Manager repository is set.");
        }
        // With platform P, the file is stored as tempDir/P/UpdateManagerBootstrap.sh and fetched
        // from bootstrap/P/UpdateManagerBootstrap.sh.
        final String path = platform == null ? BOOTSTRAPPER : platform + "/" + BOOTSTRAPPER;
        final File bootstrapper = new File(this.tempDir, path);
        // This creates the platform subfolder that the output stream needs.
        bootstrapper.getParentFile().mkdirs();
        DebugLog.debug(15, "BUM>> Downloading " + path + " from " + this.remoteRepoDesc.getLocation());
        // The input is opened first and both streams close even when a write fails.
        try (InputStream in = this.remoteRepoDesc.open("bootstrap/" + path, this.proxyData);
             OutputStream out = Files.newOutputStream(bootstrapper.toPath())) {
            final byte[] buffer = new byte[65536];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
                // Each call reports the byte count of one block, up to 65536.
                // ProgressUpdater::addVal adds these up into the running total.
                progress.accept(read);
            }
        } catch (FileNotFoundException | NoSuchFileException e) {
            // Without a platform, the main bootstrapper is required, so its absence is rethrown.
            if (platform == null) {
                throw e;
            }
            DebugLog.debug(15, "BUM>> The repository has no bootstrapper for " + platform);
            return null;
        }
        return bootstrapper;
    }

    /**
     * Runs the bootstrapper and returns its exit code.
     */
    public int installUpdateManager(final File bootstrapper) throws IOException, InterruptedException {
        // The instance dir is the process's working directory and the parent of the install
        // folder, so it must exist first.
        this.instanceDir.mkdirs();
        final CommandExecutor commandExecutor = new CommandExecutor();
        // The license is accepted on the command line, and the Update Manager goes into
        // instanceDir/SAGUpdateManager.
        commandExecutor.command("sh", bootstrapper.getAbsolutePath(), "--accept-license", "-d",
            new File(this.instanceDir, "SAGUpdateManager").getAbsolutePath());
        final ExecResult result = commandExecutor.execute(this.instanceDir, null);
        // A zero exit is logged at level 15, and any other exit at level 12.
        DebugLog.debug(result.getExitCode() == 0 ? 15 : 12, "BUM>> Bootstrapper: " + result);
        return result.getExitCode();
    }
}
