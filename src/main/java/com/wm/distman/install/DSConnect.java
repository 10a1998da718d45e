package com.wm.distman.install;

/**
 * The account for the download server, from the script's username and password.
 */
public class DSConnect {

    private final String username;
    private final String password;

    public DSConnect(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }
}
