/*
 * Holds the installer version string, which starts with a built-in default and can be replaced
 * through the setter.
 */
package com.wm.distman.install;

public class InstallerVersion {
    protected String installerVersion = "Version 10.7.0.0.391 071321";

    public InstallerVersion() {}

    public String getInstallerVersion() {
        return this.installerVersion;
    }

    public void setInstallerVersion(String installerVersion) {
        this.installerVersion = installerVersion;
    }
}
