/*
 * Drives one installer run: main parses the arguments, builds the access object and exits with the
 * code that run returns. run sets up the log beside the image or under the install folder, opens
 * the window unless in console mode, then gives each of three panels the access object and runs
 * the enabled ones in order. A panel that throws is logged and registered as an error and the run
 * goes on to the next panel; afterwards the script may be written, temp folders are removed and
 * the errors are printed.
 */
package com.wm.distman.install;

import com.zallador.installer.docker.DockerProgressPanel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

/**
 * The start of the installer: reads the command line, builds the installer access object and
 * runs the panels in installer order. Without -console the panels show in a window.
 */
public class Installer {

    public static void main(final String[] args) throws IOException {
        final CommandLineArgs commandLineArgs;
        try {
            commandLineArgs = CommandLineArgs.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(CommandLineArgs.USAGE);
            // Exit code 2 marks a bad command line; the return is needed because Java's definite
            // assignment rules do not know that exit never returns.
            System.exit(2);
            return;
        }
        // Failures while building the access object, such as an unreadable script, leave main as
        // IOException.
        System.exit(run(new InstallerAccess(commandLineArgs)));
    }

    /**
     * Runs the enabled panels and returns the exit code: 0 when no error was registered.
     */
    public static int run(final InstallerAccess installerAccess) {
        final CommandLineArgs commandLineArgs = installerAccess.getCommandLineArgs();
        System.out.println(new InstallerVersion().getInstallerVersion());
        // An image writer install logs into the folder of the image file, e.g. -writeImage
        // out/img.zip logs to out/installLog.txt; other runs log under the install folder's
        // install/logs.
        final File logsDir = installerAccess.isImageWriterInstall()
            ? installerAccess.getInstallImageWriter().getImageFile().getAbsoluteFile().getParentFile()
            : new File(installerAccess.getInstallDir(), "install" + File.separator + "logs");
        // Has to run before any panel, or their messages find no file and the level stays at its
        // default.
        DebugLog.init(new File(logsDir, "installLog.txt"), commandLineArgs.getDebugLvl(), commandLineArgs.isDebugOut());
        final JFrame frame = commandLineArgs.isConsole() ? null : openWindow(installerAccess);
        final List<GenericInstallerActionPanel> panels = Arrays.asList(
            new DownloadUpdateManagerPanel(), new FixInstallPanel(), new DockerProgressPanel());
        for (GenericInstallerActionPanel panel : panels) {
            final String name = panel.getClass().getSimpleName();
            // Set before the enabled check, so skipped panels hold the access object too.
            panel.setInstallerAccess(installerAccess);
            if (!isEnabled(panel, installerAccess)) {
                DebugLog.debug(15, "Skipping panel " + name);
                continue;
            }
            DebugLog.debug(15, "Running panel " + name);
            try {
                if (frame != null && panel instanceof GenericInstallerProgressPanel) {
                    // The panel's GUI is rebuilt on the Swing thread and the run waits for it, so
                    // installExecute starts only once the window shows that panel.
                    SwingUtilities.invokeAndWait(() -> {
                        installerAccess.getPanel().removeAll();
                        ((GenericInstallerProgressPanel) panel).installSetupGUI();
                        installerAccess.getPanel().revalidate();
                        installerAccess.getPanel().repaint();
                    });
                }
                // The returned boolean is not looked at; only exceptions and the errors that
                // panels register count.
                panel.installExecute();
            } catch (RuntimeException | InterruptedException | InvocationTargetException e) {
                // InvocationTargetException comes from invokeAndWait when the GUI setup throws,
                // and InterruptedException from waiting for it.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                DebugLog.printStackTrace(e);
                // Severity 0, so a failed panel makes the exit code 1.
                installerAccess.registerError(new InstallerError(name, 0, e.toString()));
            }
        }
        if (commandLineArgs.isWriteScript()) {
            try {
                installerAccess.getSilentInstallManager().writeScript(new File(commandLineArgs.getWriteScript()));
            } catch (IOException e) {
                // A failed script write is also a severity 0 error and sets exit code 1.
                installerAccess.registerError(new InstallerError("Installer", 0, "Cannot write the script: " + e));
            }
        }
        // Runs whether or not errors were registered.
        installerAccess.getTempFilesUtils().deleteTempDirs();
        int exitCode = 0;
        for (InstallerError error : installerAccess.getErrors()) {
            System.out.println(error);
            // Only severity 0 sets exit code 1; other errors are printed but the run can still end
            // with 0.
            if (error.getSeverity() == 0) {
                exitCode = 1;
            }
        }
        System.out.println(exitCode == 0 ? "Installation finished." : "Installation finished with errors, see " + DebugLog.getDebugLogFile());
        if (frame != null) {
            // Disposed later on the Swing thread, so run returns without waiting for the window to
            // close.
            SwingUtilities.invokeLater(frame::dispose);
        }
        return exitCode;
    }

    /**
     * Docker image creation that is not also an image writer install runs only the panels made for
     * it; console and script runs only the panels that can run without the window.
     */
    private static boolean isEnabled(final GenericInstallerActionPanel panel, final IInstallerAccess installerAccess) {
        if (!panel.isInstallPanelEnabled()) {
            return false;
        }
        // Checked in this order: a Docker-only run ignores the console and script modes, and
        // console mode wins over a script.
        if (installerAccess.isDockerCreateImage() && !installerAccess.isImageWriterInstall()) {
            return panel.isDockerModeEnabled();
        }
        if (installerAccess.getCommandLineArgs().isConsole()) {
            return panel.isConsoleEnabled();
        }
        // A window run without a script runs every install-enabled panel; a script run only the
        // silent-enabled ones.
        return !installerAccess.isScriptInstall() || panel.isSilentEnabled();
    }

    private static JFrame openWindow(final IInstallerAccess installerAccess) {
        final JFrame frame = new JFrame("Installer");
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setContentPane(installerAccess.getPanel());
        frame.setSize(600, 160);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return frame;
    }
}
