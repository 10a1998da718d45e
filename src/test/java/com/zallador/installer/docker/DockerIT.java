/*
 * Runs the packaged installer script as a child process whose PATH starts with the stubs folder,
 * so its docker calls reach a shell script that keeps images and containers under a temporary
 * folder. Before each test, a base image is built holding an is_container.sh that writes a
 * Dockerfile at the installation root. Tests then run the installer in docker mode against the
 * local fix repository. They inspect the built image by creating a container and copying files out
 * of it. One repository server is shared by all tests of the class.
 */
package com.zallador.installer.docker;

import com.wm.distman.install.RepositoryStandIn;
import com.zallador.installer.utils.CommandExecutor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.wm.distman.install.RepositoryStandIn.FIX_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Docker job of target/installer.sh on the docker stand-in (stubs/docker).
 */
class DockerIT {

    /**
     * The tests' own docker calls name the script by this absolute path, because their commands
     * are looked up on this JVM's PATH.
     */
    private static final String STUB_DOCKER = Paths.get("stubs/docker").toAbsolutePath().toString();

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
     * A command's program is looked up on this JVM's PATH, so the stand-in is named by its path
     * here; the installer started with the PATH below finds it by name.
     */
    private ExecResult run(final String... command) throws Exception {
        // Copies the JVM environment so the child keeps the rest of it, since CommandExecutor
        // replaces the whole environment with this map.
        final Map<String, String> env = new HashMap<>(System.getenv());
        // Puts the stubs folder first, so the docker script there is found before any other docker
        // on the PATH.
        env.put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + env.get("PATH"));
        // Points the docker script's state at this test's temporary folder, so images and
        // containers don't carry over between tests.
        env.put("DOCKER_STUB_HOME", this.dir.resolve("docker").toString());
        return new CommandExecutor().command(command).execute(this.dir.toFile(), env);
    }

    /**
     * The base image holds the product's is_container.sh, which writes Dockerfile_IS at the
     * installation root.
     */
    @BeforeEach
    void buildBaseImage() throws Exception {
        Files.copy(Paths.get("target/installer.sh"), this.dir.resolve("installer.sh"));
        final Path base = Files.createDirectories(this.dir.resolve("base"));
        // The printf writes Dockerfile_IS two levels up from the script's folder, which for
        // inst/IntegrationServer/docker is the installation root; SAG_HOME is expanded when the
        // script runs.
        Files.writeString(base.resolve("is_container.sh"), "printf 'FROM centos:8\\nCOPY . %s\\n' \"$SAG_HOME\" > ../../Dockerfile_IS\n");
        // Places the script in this test's inst/IntegrationServer/docker folder and makes it
        // executable, as the installer expects.
        Files.writeString(base.resolve("Dockerfile"), "FROM scratch\nCOPY is_container.sh " + this.dir.resolve("inst/IntegrationServer/docker") + "/\n"
            + "RUN chmod 755 " + this.dir.resolve("inst/IntegrationServer/docker/is_container.sh") + "\n");
        final ExecResult build = this.run(STUB_DOCKER, "build", "-t", "zd-base", "base");
        // The build result's text is the failure message, so a broken build shows the docker
        // script's output.
        assertEquals(0, build.getExitCode(), build.toString());
    }

    private ExecResult installer(final String selectedProducts, final String selectedFixes, final String... dockerSwitches) throws Exception {
        Files.writeString(this.dir.resolve("script.txt"), "installDir=" + this.dir.resolve("inst") + "\nselectedProducts=" + selectedProducts + "\nselectedFixes=" + selectedFixes + "\n");
        // The relative installer.sh and script.txt resolve in the temporary folder, where run
        // starts the child.
        final List<String> command = new ArrayList<>(List.of("sh", "installer.sh", "-console", "-readScript", "script.txt", "-updateManagerRepository", repository.getUrl(), "-dockerImage", "zd-app"));
        command.addAll(List.of(dockerSwitches));
        return this.run(command.toArray(new String[0]));
    }

    @Test
    void dockerModeBuildsTheImageOfTheInstallation() throws Exception {
        final ExecResult result = this.installer("PIECore", FIX_1, "-dockerBaseImage", "zd-base");

        assertEquals(0, result.getExitCode(), result.toString());
        // A 12-character image id shows zd-app exists, and the empty listing shows no zd-app-base
        // image is left.
        assertEquals(12, this.run(STUB_DOCKER, "image", "ls", "-q", "zd-app").getCommandOutput().trim().length());
        assertEquals("", this.run(STUB_DOCKER, "image", "ls", "-q", "zd-app-base").getCommandOutput());
        final String container = this.run(STUB_DOCKER, "create", "zd-app").getCommandOutput().trim();
        // The fix list is read at the install path it has inside the image.
        final ExecResult copy = this.run(STUB_DOCKER, "cp", container + ":" + this.dir.resolve("inst/fixes.installed"), "installed.txt");
        assertEquals(0, copy.getExitCode(), copy.toString());
        assertTrue(Files.readString(this.dir.resolve("installed.txt")).startsWith(FIX_1));
        // No tmp_ files may remain in the working folder after the run.
        try (var files = Files.list(this.dir)) {
            assertTrue(files.noneMatch(file -> file.getFileName().toString().startsWith("tmp_")));
        }
        // Exactly one container must exist, the one this test just created.
        assertEquals(1, this.dir.resolve("docker/containers").toFile().list().length);
    }

    @Test
    void failedInstallInsideTheImageFailsTheRun() throws Exception {
        // A fix missing from the repository makes the install inside the image fail, so the whole
        // run exits 1.
        final ExecResult result = this.installer("PIECore", "Missing_Fix_1.0", "-dockerBaseImage", "zd-base");

        assertEquals(1, result.getExitCode(), result.toString());
        assertTrue(result.getCommandOutput().contains("Docker image zd-app could not be prepared"), result.getCommandOutput());
    }

    /**
     * The Universal Messaging image is built from the Dockerfile and .dockerignore in its docker
     * folder, after a registry login whose password goes to docker's standard input.
     */
    @Test
    void universalMessagingImageLeavesOutWhatItsDockerignoreNames() throws Exception {
        final Path umBase = Files.createDirectories(this.dir.resolve("um-base/docker"));
        Files.writeString(umBase.resolve("Dockerfile"), "FROM scratch\nCOPY . /um\n");
        Files.writeString(umBase.resolve(".dockerignore"), "notes.txt\n");
        Files.writeString(umBase.resolve("../notes.txt"), "not for the image");
        // This base image copies its docker folder to the Universal Messaging tools path and
        // notes.txt into the install folder, so notes.txt would reach the app image unless
        // .dockerignore is honoured.
        Files.writeString(umBase.resolve("../Dockerfile"), "FROM zd-base\nCOPY docker " + this.dir.resolve("inst/UniversalMessaging/tools/docker") + "/\nCOPY notes.txt " + this.dir.resolve("inst") + "/\n");
        assertEquals(0, this.run(STUB_DOCKER, "build", "-t", "zd-um-base", "um-base").getExitCode());

        final ExecResult result = this.installer("NUMRealmServer", FIX_1, "-dockerBaseImage", "zd-um-base", "-dockerRegistryUser", "user", "-dockerRegistryPassword", "secret");

        assertEquals(0, result.getExitCode(), result.toString());
        final String container = this.run(STUB_DOCKER, "create", "zd-app").getCommandOutput().trim();
        // fixes.installed under /um shows the COPY . /um of the docker folder's Dockerfile picked
        // up the installation.
        assertEquals(0, this.run(STUB_DOCKER, "cp", container + ":/um/fixes.installed", "installed.txt").getExitCode());
        // Exit 1 on copying notes.txt shows that the file named in .dockerignore stayed out of the
        // image.
        assertEquals(1, this.run(STUB_DOCKER, "cp", container + ":/um/notes.txt", "notes.txt").getExitCode());
    }
}
