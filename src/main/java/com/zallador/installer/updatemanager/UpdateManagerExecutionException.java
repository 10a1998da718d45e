/*
 * Checked exception that carries only a message, for a failed Update Manager run.
 */
package com.zallador.installer.updatemanager;

public class UpdateManagerExecutionException extends Exception {

    public UpdateManagerExecutionException(final String message) {
        super(message);
    }
}
