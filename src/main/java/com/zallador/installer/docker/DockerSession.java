package com.zallador.installer.docker;

import com.wm.distman.install.CommandLineArgs;
import com.zallador.installer.utils.Util;

import java.nio.file.Path;

/**
 * The Docker image to create, as the command line gives it.
 */
public class DockerSession {

    private final CommandLineArgs commandLineArgs;

    public DockerSession(final CommandLineArgs commandLineArgs) {
        this.commandLineArgs = commandLineArgs;
    }

    /**
     * The build context: the folder of the installer executable.
     */
    public Path getInstallerExecutableDir() {
        return Util.getInstallerScriptHome();
    }

    public String getImageName() {
        return this.commandLineArgs.getDockerImageName();
    }

    /**
     * Null when no base image was given.
     */
    public String getBaseImage() {
        return this.commandLineArgs.getDockerBaseImage();
    }

    public String getRegistryUser() {
        return this.commandLineArgs.getDockerRegistryUser();
    }

    public String getRegistryPwd() {
        return this.commandLineArgs.getDockerRegistryPassword();
    }
}
