/*
 * Runs the installer end to end in console script mode against a local fix repository server,
 * which is started once for the class and shared by all its tests. Each test writes a script
 * naming a fresh temporary install folder and the selected fixes, then parses it with extra
 * switches into an InstallerAccess. It checks Installer.run's exit code together with one or more
 * of the install log, the fixes.installed list, the selection left in the fix tree and the written
 * image.
 */
package com.wm.distman.install;

import com.zallador.installer.fixes.IUMockBase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import static com.wm.distman.install.RepositoryStandIn.FIX_1;
import static com.wm.distman.install.RepositoryStandIn.FIX_2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Script runs of the start against the fix repository stand-in.
 */
class InstallerTest {

    /**
     * The fixes.installed line for the first fix: its id and version, a tab, then its display
     * name.
     */
    private static final String FIX_1_INSTALLED = FIX_1 + "\tIntegration Server Core Fix 1";

    private static RepositoryStandIn repository;

    @TempDir
    Path dir;

    @BeforeAll
    static void startRepository() throws Exception {
        repository = new RepositoryStandIn();
    }

    @AfterAll
    static void stopRepository() {
        repository.close();
    }

    /**
     * Extra switches are appended after the default repository switch, so the download test can
     * add a second -updateManagerRepository that points at an unused port.
     */
    private InstallerAccess access(final String selectedFixes, final String... switches) throws IOException {
        final Path script = Files.writeString(this.dir.resolve("script.txt"),
            "installDir=" + this.dir.resolve("inst") + "\nselectedFixes=" + selectedFixes + "\n");
        final List<String> args = new ArrayList<>(List.of("-console", "-readScript", script.toString(),
            "-updateManagerRepository", repository.getUrl()));
        args.addAll(Arrays.asList(switches));
        return new InstallerAccess(CommandLineArgs.parse(args.toArray(new String[0])));
    }

    /**
     * Reads the fixes.installed file under the install folder, one line per fix.
     */
    private List<String> installedFixes() throws IOException {
        return Files.readAllLines(this.dir.resolve("inst/fixes.installed"));
    }

    private static List<String> selectedFixes(final InstallerAccess access) {
        // Reduces the fix tree's selection to id-and-version strings, so it compares directly with
        // the names written to the script.
        return access.getFixTree().getAllSelectedFixes().stream().map(IUMockBase::getIdAndVersion).collect(Collectors.toList());
    }

    @Test
    void scriptRunInstallsTheSelectedFixes() throws Exception {
        // With both fixes available, the run exits 0; the log must show the download and fix
        // install panels ran and the docker panel was skipped.
        assertEquals(0, Installer.run(this.access(FIX_1 + "," + FIX_2)));

        final String log = Files.readString(this.dir.resolve("inst/install/logs/installLog.txt"));
        assertTrue(log.contains("Running panel DownloadUpdateManagerPanel"));
        assertTrue(log.contains("Running panel FixInstallPanel"));
        assertTrue(log.contains("Skipping panel DockerProgressPanel"));
        assertEquals(List.of(FIX_1_INSTALLED, FIX_2 + "\tUniversal Messaging Server Fix 2"), this.installedFixes());
    }

    @Test
    void fixTheRepositoryLacksIsDeselectedAndFailsTheRun() throws Exception {
        final InstallerAccess access = this.access(FIX_1 + ",Missing_Fix_1.0");

        // A fix missing from the repository is dropped from the selection and makes the run exit
        // 1, while the other fix is still installed.
        assertEquals(1, Installer.run(access));
        assertEquals(List.of(FIX_1), selectedFixes(access));
        assertEquals(List.of(FIX_1_INSTALLED), this.installedFixes());
    }

    @Test
    void updateManagerDownloadFailureDeselectsAllFixesWithAWarning() throws Exception {
        // Nothing listens on a port from freePort, so the download fails; the run still exits 0,
        // with nothing selected and a first error of severity 1.
        final InstallerAccess access = this.access(FIX_1, "-updateManagerRepository", "http://127.0.0.1:" + RepositoryStandIn.freePort());

        assertEquals(0, Installer.run(access));
        assertEquals(List.of(), selectedFixes(access));
        assertEquals(1, access.getErrors().get(0).getSeverity());
    }

    @Test
    void imageWriterRunPutsBootstrapperAndFixesIntoTheImage() throws Exception {
        final Path image = this.dir.resolve("image.zip");

        assertEquals(0, Installer.run(this.access(FIX_1 + "," + FIX_2, "-writeImage", image.toString())));
        try (ZipFile zip = new ZipFile(image.toFile())) {
            final List<String> entries = zip.stream().map(entry -> entry.getName()).collect(Collectors.toList());
            assertTrue(entries.containsAll(List.of("UpdateManagerBootstrap.sh", "fixes/" + FIX_1 + ".zip", "fixes/" + FIX_2 + ".zip")), entries.toString());
        }
        // Writing an image must not create the install folder.
        assertFalse(Files.exists(this.dir.resolve("inst")));
    }

    @Test
    void runIntoAnExistingInstallationAddsNoFixes() throws Exception {
        // A pre-existing install subfolder makes the run skip the fix install panel, so no
        // fixes.installed is written.
        Files.createDirectories(this.dir.resolve("inst/install"));

        assertEquals(0, Installer.run(this.access(FIX_1)));
        assertTrue(Files.readString(this.dir.resolve("inst/install/logs/installLog.txt")).contains("Skipping panel FixInstallPanel"));
        assertFalse(Files.exists(this.dir.resolve("inst/fixes.installed")));
    }
}
