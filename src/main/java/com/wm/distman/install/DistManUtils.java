/*
 * Static helpers shared by the installer: message text from a resource bundle, file copying,
 * platform detection and a sleep that keeps the interrupt flag.
 */
package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class DistManUtils {

    public static String msg(final ResourceBundle bundle, final String key, final Object... args) {
        // The bundle text is a MessageFormat pattern, so {0} takes the first argument and {1} the
        // second.
        return MessageFormat.format(bundle.getString(key), args);
    }

    public static void copyFile(final File from, final File to, final boolean overwrite) throws IOException {
        if (overwrite) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // Without overwrite, an existing target makes Files.copy throw
            // FileAlreadyExistsException.
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /**
     * The package string of this host's platform, as fix repositories name platforms: for example
     * LNXAMD64 for Linux on x86_64.
     */
    public static String pkgString() {
        final String arch = System.getProperty("os.arch").toUpperCase(Locale.ROOT);
        final String os = System.getProperty("os.name");
        if (isAnyWindows()) {
            return "W64";
        }
        if (os.startsWith("Mac")) {
            return "OSX";
        }
        // Any other architecture keeps its upper-case JVM name, e.g. aarch64 gives LNXAARCH64.
        return "LNX" + ("X86_64".equals(arch) ? "AMD64" : arch);
    }

    public static boolean isAnyWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static void safeSleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Returns early on interruption but sets the flag again so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
