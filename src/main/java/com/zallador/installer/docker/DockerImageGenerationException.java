/*
 * Checked exception for a Docker image creation that fails, built from a message, a cause, or
 * both.
 */
package com.zallador.installer.docker;

public class DockerImageGenerationException extends Exception {

    public DockerImageGenerationException(final String message) {
        super(message);
    }

    public DockerImageGenerationException(final Throwable cause) {
        super(cause);
    }

    public DockerImageGenerationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
