package com.zallador.installer.updatemanager;

/**
 * The fix repository and options for the fixes of this run. It is initialized when a repository
 * was given.
 */
public class UpdatesInstallationSession {

    private final UpdatesInstallationSessionOptions options;

    public UpdatesInstallationSession(final UpdatesInstallationSessionOptions options) {
        this.options = options;
    }

    public boolean isInitialized() {
        return this.options.getUpdateManagerRepository() != null;
    }

    public FixRepoDesc getUpdatesRepository() {
        return this.isInitialized() ? new FixRepoDesc(this.options.getUpdateManagerRepository()) : null;
    }

    public UpdatesInstallationSessionOptions getUpdatesInstallationSessionOptions() {
        return this.options;
    }
}
