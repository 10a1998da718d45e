package com.zallador.installer.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Util {

    /**
     * The folder of the installer executable, which its launcher passes as installer.script.home;
     * the current folder when the installer was started otherwise.
     */
    public static Path getInstallerScriptHome() {
        return Paths.get(System.getProperty("installer.script.home", System.getProperty("user.dir")));
    }

    public static boolean isNullOrEmpty(final String text) {
        return text == null || text.isEmpty();
    }
}
