package com.wm.distman.install;

import com.zallador.installer.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Properties;

/**
 * The installer script: the properties read with -readScript, or kept in memory by an
 * interactive run.
 */
public class SilentInstallManager {

    private final Properties silentProperties;
    private final String readFilename;

    public SilentInstallManager(final Properties silentProperties, final String readFilename) {
        this.silentProperties = silentProperties;
        this.readFilename = readFilename;
    }

    public Properties getSilentProperties() {
        return this.silentProperties;
    }

    public String getReadFilename() {
        return this.readFilename;
    }

    /**
     * Writes the script into the installer script home; empty when it cannot be written.
     */
    public Optional<File> writeScriptOnDemand() {
        final File script = Util.getInstallerScriptHome().resolve("installerScript.txt").toFile();
        try {
            this.writeScript(script);
            return Optional.of(script);
        } catch (IOException e) {
            DebugLog.printStackTrace(12, e);
            return Optional.empty();
        }
    }

    public void writeScript(final File script) throws IOException {
        try (Writer writer = Files.newBufferedWriter(script.toPath())) {
            this.silentProperties.store(writer, "Installer script");
        }
    }
}
