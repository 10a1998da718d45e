/*
 * Checked exception for a product configuration that cannot be given, such as an unselected
 * product.
 */
package com.wm.distman.install;

public class InstallerPersistException extends Exception {

    public InstallerPersistException(final String message) {
        super(message);
    }
}
