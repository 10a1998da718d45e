/*
 * Holds the Dockerfile lines that DockerfileGenerator produces; the package-private constructor
 * leaves building to the generator.
 */
package com.zallador.installer.docker.dockerfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class Dockerfile {

    private final List<String> lines;

    Dockerfile(final List<String> lines) {
        this.lines = lines;
    }

    /**
     * Files.write creates or overwrites the file, one line per instruction. An I/O failure is
     * wrapped as DockerfileGenerationException.
     */
    public void store(final Path path) throws DockerfileGenerationException {
        try {
            Files.write(path, this.lines);
        } catch (IOException e) {
            throw new DockerfileGenerationException(e);
        }
    }
}
