/*
 * Checked exception for a Docker client command that fails, built from a message or a cause.
 */
package com.zallador.installer.docker;

public class DockerClientExecutionException extends Exception {

    public DockerClientExecutionException(final String message) {
        super(message);
    }

    public DockerClientExecutionException(final Throwable cause) {
        super(cause);
    }
}
