/*
 * Holds, in final fields set once by the constructor, the repository address, proxy and showAll
 * flag chosen for a fix run, stored as given, nulls included.
 */
package com.zallador.installer.updatemanager;

import com.wm.distman.install.NetworkProxy;

public class UpdatesInstallationSessionOptions {

    /**
     * A null value makes UpdatesInstallationSession report itself as not initialized.
     */
    private final String updateManagerRepository;
    private final NetworkProxy proxyData;
    private final boolean showAll;

    public UpdatesInstallationSessionOptions(final String updateManagerRepository, final NetworkProxy proxyData, final boolean showAll) {
        this.updateManagerRepository = updateManagerRepository;
        this.proxyData = proxyData;
        this.showAll = showAll;
    }

    public String getUpdateManagerRepository() {
        return this.updateManagerRepository;
    }

    public NetworkProxy getProxyData() {
        return this.proxyData;
    }

    public boolean isShowAll() {
        return this.showAll;
    }
}
