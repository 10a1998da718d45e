/*
 * Runs DockerProgressPanel's install step directly for a script with two products sharing one
 * licence file, with installer.script.home pointing at a temporary folder. It then checks the
 * base-stage Dockerfile the panel writes there and the files it copies beside it. The property is
 * cleared after each test so it can't leak into other tests in the same JVM.
 */
package com.zallador.installer.docker;

import com.wm.distman.install.CommandLineArgs;
import com.wm.distman.install.InstallerAccess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DockerProgressPanelTest {

    @TempDir
    Path dir;

    @AfterEach
    void clearInstallerHome() {
        System.clearProperty("installer.script.home");
    }

    /**
     * The base stage's Dockerfile is stored before any docker command runs, whatever docker the
     * PATH holds; with none the build fails and the run registers an error.
     */
    @Test
    void baseDockerfileInstallsWithScriptLicenceAndImage() throws Exception {
        final Path licence = Files.writeString(Files.createDirectories(this.dir.resolve("licences")).resolve("licence.xml"), "<licence/>");
        final Path image = this.dir.resolve("image.zip");
        final Path script = Files.writeString(this.dir.resolve("licences/script.txt"), "installDir=/opt/zd\nselectedProducts=PIECore,YAI\n"
            + "PIECore.license.file=" + licence + "\nYAI.license.file=" + licence + "\n");
        // Makes the temporary folder the installer's home, which is where Dockerfile-base and the
        // copied files are expected.
        System.setProperty("installer.script.home", this.dir.toString());
        final InstallerAccess access = new InstallerAccess(CommandLineArgs.parse(new String[] {"-console", "-readScript", script.toString(),
            "-dockerImage", "zd", "-dockerBaseImage", "registry.example.com/zd/base", "-readImage", image.toString()}));
        final DockerProgressPanel panel = new DockerProgressPanel();
        panel.setInstallerAccess(access);

        panel.installExecute();

        // The line at index 2 isn't checked, and the installer command line is checked only for
        // its script switches.
        final List<String> lines = Files.readAllLines(this.dir.resolve("Dockerfile-base"));
        assertEquals(List.of("FROM registry.example.com/zd/base", "ENV SAG_HOME /opt/zd"), lines.subList(0, 2));
        // The script is copied to /tmp/script.txt, which the following RUN line reads; the licence
        // keeps the path the script gave it.
        assertEquals(List.of("COPY script.txt /tmp/script.txt", "COPY /image.zip " + image, "COPY licence.xml " + licence), lines.subList(3, 6));
        assertTrue(lines.get(6).contains("-readScript /tmp/script.txt -scriptErrorInteract no"), lines.get(6));
        // The first product's .dockerignore is moved aside while the apigw step builds on zd-is
        // and writes its own, then restored as the final file.
        assertEquals(List.of("RUN cd /opt/zd/IntegrationServer/docker; ./is_container.sh createDockerfile -Dimage.name=registry.example.com/zd/base",
            "RUN mv /opt/zd/.dockerignore /opt/zd/.dockerignore_is",
            "RUN cd /opt/zd/IntegrationServer/docker; ./apigw_container.sh createDockerfile --base.image zd-is",
            "RUN mv /opt/zd/.dockerignore /opt/zd/.dockerignore_apigw",
            "RUN mv /opt/zd/.dockerignore_is /opt/zd/.dockerignore"), lines.subList(7, lines.size()));
        // The script and licence are copied by file name next to the Dockerfile, so docker can
        // COPY them from the build folder.
        assertTrue(Files.exists(this.dir.resolve("script.txt")) && Files.exists(this.dir.resolve("licence.xml")));
        assertEquals(0, access.getErrors().get(0).getSeverity());
    }
}
