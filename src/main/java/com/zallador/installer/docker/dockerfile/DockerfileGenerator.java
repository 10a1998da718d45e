/*
 * Each call appends one "INSTRUCTION arguments" line and returns the builder, so calls chain. The
 * list forms add one instruction per element.
 */
package com.zallador.installer.docker.dockerfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Dockerfile a line an instruction, in the order the builder is called.
 */
public class DockerfileGenerator {

    private final List<String> lines = new ArrayList<>();

    public static DockerfileGenerator newBuilder() {
        return new DockerfileGenerator();
    }

    public DockerfileGenerator from(final String image) {
        return this.add("FROM", image);
    }

    public DockerfileGenerator env(final String variable) {
        return this.add("ENV", variable);
    }

    public DockerfileGenerator copy(final String sourceAndDestination) {
        return this.add("COPY", sourceAndDestination);
    }

    /**
     * For example, copy(["a /opt/a", "b /opt/b"]) adds two COPY lines in list order.
     */
    public DockerfileGenerator copy(final List<String> sourcesAndDestinations) {
        sourcesAndDestinations.forEach(this::copy);
        return this;
    }

    public DockerfileGenerator run(final String command) {
        return this.add("RUN", command);
    }

    public DockerfileGenerator run(final List<String> commands) {
        commands.forEach(this::run);
        return this;
    }

    /**
     * The lines are copied, so builder calls made after build do not change a Dockerfile that was
     * already built.
     */
    public Dockerfile build() {
        return new Dockerfile(new ArrayList<>(this.lines));
    }

    /**
     * The arguments are joined as given, with no quoting or escaping.
     */
    private DockerfileGenerator add(final String instruction, final String arguments) {
        this.lines.add(instruction + " " + arguments);
        return this;
    }
}
