/*
 * Reads the selected product names from the script's comma-separated selectedProducts property.
 */
package com.wm.distman.install;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The products selected in the script's selectedProducts.
 */
public class InstallerProductProps {

    private final Properties scriptProperties;

    public InstallerProductProps(final Properties scriptProperties) {
        this.scriptProperties = scriptProperties;
    }

    /**
     * Each name is trimmed and empty names are dropped, so " a, ,b," gives [a, b] and a missing
     * property gives an empty set. LinkedHashSet keeps the script order and drops duplicates.
     */
    public Set<String> getRemoteEnabledProductNamesSet() {
        return Arrays.stream(this.scriptProperties.getProperty("selectedProducts", "").split(","))
            .map(String::trim).filter(product -> !product.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
