/*
 * Checked exception that wraps the I/O failure of storing a Dockerfile.
 */
package com.zallador.installer.docker.dockerfile;

public class DockerfileGenerationException extends Exception {

    public DockerfileGenerationException(final Throwable cause) {
        super(cause);
    }
}
