/*
 * Checks the docker command lines that DockerClient's steps prepare, without running any of them.
 * The client is built from parsed image and registry switches. Each step's prepareCommand fills
 * the client's shared CommandExecutor, whose command list the tests read.
 */
package com.zallador.installer.docker;

import com.wm.distman.install.CommandLineArgs;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DockerClientTest {

    private final DockerClient client = new DockerClient(new DockerSession(CommandLineArgs.parse(new String[] {
        "-dockerImage", "app", "-dockerBaseImage", "registry.example.com/team/base",
        "-dockerRegistryUser", "user", "-dockerRegistryPassword", "secret"})));

    /**
     * Reads the executor right after prepareCommand, so it shows only the step just prepared.
     */
    private List<String> command(final DockerClient.Step step) {
        step.prepareCommand();
        return this.client.getCommandExecutor().command();
    }

    @Test
    void loginKeepsThePasswordOutOfTheCommand() {
        // Login uses the host part of the base image as the registry and asks for the password on
        // stdin, so neither the command nor its logging copy holds it.
        assertEquals(List.of("docker", "login", "registry.example.com", "-u", "user", "--password-stdin"), this.command(this.client.login()));
        assertEquals(List.of("docker", "login", "registry.example.com", "-u", "user", "--password-stdin"),
            this.client.getCommandExecutor().getObfuscatedCommand());

        // A later step empties the logging copy, since setting a command without one clears it.
        this.command(this.client.version());
        assertEquals(List.of(), this.client.getCommandExecutor().getObfuscatedCommand());
    }

    @Test
    void stepsBuildDockersCommands() {
        // Build arguments keep the order they were added in, and the Dockerfile is passed as an
        // absolute path.
        assertEquals(List.of("docker", "build", "--build-arg", "A=1", "--build-arg", "B=2", "-f", new File("/ctx/Dockerfile").getAbsolutePath(), "-t", "app", "."),
            this.command(this.client.buildImage().withDockerFile(new File("/ctx/Dockerfile")).withBuildArg("A=1").withBuildArg("B=2").withTag("app")));
        assertEquals(List.of("docker", "image", "ls", "-q", "app"), this.command(this.client.listImages().withTag("app")));
        assertEquals(List.of("docker", "cp", "abc:/opt/x", "./out"), this.command(this.client.copy().from("abc").usingSource("/opt/x").toDestination("./out")));
        assertEquals(List.of("docker", "create", "f00"), this.command(this.client.createContainer().withId("f00")));
    }
}
