package com.wm.distman.install;

/**
 * An error or warning that a panel registers; the start prints them when the run ends. Severity 0
 * is an error, which makes the run fail, and 1 a warning.
 */
public class InstallerError {

    private final String source;
    private final int severity;
    private final String message;

    public InstallerError(final String source, final int severity, final String message) {
        this.source = source;
        this.severity = severity;
        this.message = message;
    }

    public int getSeverity() {
        return this.severity;
    }

    @Override
    public String toString() {
        return (this.severity == 0 ? "ERROR " : "WARNING ") + this.source + " " + this.message;
    }
}
