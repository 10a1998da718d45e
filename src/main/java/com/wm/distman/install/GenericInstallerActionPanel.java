package com.wm.distman.install;

/**
 * A panel of the installer that runs one step of the installation. The start hands every panel
 * the installer access object and runs installExecute when the panel is enabled for the mode.
 */
public abstract class GenericInstallerActionPanel {

    protected IInstallerAccess installerAccess;

    public void setInstallerAccess(final IInstallerAccess installerAccess) {
        this.installerAccess = installerAccess;
    }

    public IInstallerAccess getInstallerAccess() {
        return this.installerAccess;
    }

    public boolean isInstallPanelEnabled() {
        return true;
    }

    public boolean isSilentEnabled() {
        return false;
    }

    public boolean isConsoleEnabled() {
        return false;
    }

    public boolean isDockerModeEnabled() {
        return false;
    }

    public abstract boolean installExecute();
}
