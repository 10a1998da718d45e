/*
 * Checked exception that the start menu helper throws, carrying either a message or the failure
 * that caused it.
 */
package com.wm.distman.helpers;

public class StartMenuHelperException extends Exception {

    public StartMenuHelperException(final String message) {
        super(message);
    }

    public StartMenuHelperException(final Throwable cause) {
        super(cause);
    }
}
