package com.zallador.installer.updatemanager;

public enum FixOperation {
    CREATE_IMAGE("createImage"), INSTALL_FIXES("installFixes");

    private final String action;

    FixOperation(final String action) {
        this.action = action;
    }

    /**
     * The action as the Update Manager reads it from its property file.
     */
    public String getAction() {
        return this.action;
    }
}
