package com.zallador.installer.updatemanager;

/**
 * How an Update Manager run ended. A failed run's message is the Update Manager's output, which
 * lists the fixes it could not install under "The following fixes could not be installed:".
 */
public final class UpdateManagerExitCodes {

    public static final UpdateManagerExitCodes OK = new UpdateManagerExitCodes(0, "The Update Manager finished.");
    public static final UpdateManagerExitCodes ERROR_NOT_STARTED = new UpdateManagerExitCodes(-1, "The Update Manager was not started.");

    private final int exitCode;
    private final String message;

    private UpdateManagerExitCodes(final int exitCode, final String message) {
        this.exitCode = exitCode;
        this.message = message;
    }

    public static UpdateManagerExitCodes fromExitCode(final int exitCode, final String output) {
        return exitCode == 0 ? OK : new UpdateManagerExitCodes(exitCode, output);
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        return "exit code " + this.exitCode + ": " + this.message;
    }
}
