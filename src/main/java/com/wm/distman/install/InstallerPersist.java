/*
 * Hands out the configuration of one selected product, built from the script properties whose
 * names start with the product name and a dot. The selection is checked against
 * InstallerProductProps on every call, so a change to selectedProducts takes effect at once.
 */
package com.wm.distman.install;

import java.util.Properties;

/**
 * The configuration of the selected products: the script's "<product>.<key>" properties.
 */
public class InstallerPersist {

    private final Properties scriptProperties;
    private final InstallerProductProps installerProductProps;

    public InstallerPersist(final Properties scriptProperties, final InstallerProductProps installerProductProps) {
        this.scriptProperties = scriptProperties;
        this.installerProductProps = installerProductProps;
    }

    /**
     * The prefix is stripped, so for product "abc" the entry "abc.port=80" becomes "port=80" and
     * "abc.x.y" becomes "x.y". "abcd.port" does not match. A product that is not selected throws
     * rather than returning an empty set.
     */
    public Properties getProductConfiguration(final String product) throws InstallerPersistException {
        if (!this.installerProductProps.getRemoteEnabledProductNamesSet().contains(product)) {
            throw new InstallerPersistException("Product " + product + " is not selected.");
        }
        final Properties configuration = new Properties();
        final String prefix = product + ".";
        for (String name : this.scriptProperties.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                configuration.setProperty(name.substring(prefix.length()), this.scriptProperties.getProperty(name));
            }
        }
        return configuration;
    }
}
