/*
 * Checked exception for a failed Update Manager download, built from a message, a cause, or both.
 */
package com.zallador.installer.updatemanager;

public class UpdateManagerDownloadException extends Exception {

    public UpdateManagerDownloadException(final String message) {
        super(message);
    }

    public UpdateManagerDownloadException(final Throwable cause) {
        super(cause);
    }

    public UpdateManagerDownloadException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
