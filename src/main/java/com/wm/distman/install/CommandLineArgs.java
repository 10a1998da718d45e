/*
 * Turns the installer's arguments into fields that the rest of the installer reads through
 * getters. parse walks the array once: -console and -debugOut are flags, and every other switch
 * takes the next element as its value. An unknown switch or a missing value throws
 * IllegalArgumentException, which the start turns into the usage text. A repeated switch
 * overwrites the earlier value.
 */
package com.wm.distman.install;

/**
 * The installer's command line.
 */
public class CommandLineArgs {

    /**
     * Printed by the start after a parse error, so it has to keep pace with the switches that
     * parse accepts.
     */
    static final String USAGE = "Usage: installer.sh [-console] [-readScript FILE] [-writeScript FILE]"
        + " [-updateManagerRepository LOCATION] [-proxy HOST:PORT] [-writeImage FILE] [-readImage FILE]"
        + " [-imagePlatform PLATFORM] [-dockerImage NAME [-dockerBaseImage IMAGE] [-dockerRegistryUser USER"
        + " -dockerRegistryPassword PASSWORD]] [-scriptErrorInteract yes|no] [-debugLvl LEVEL] [-debugOut]";

    private boolean console;
    private boolean debugOut;
    private String readScript;
    private String writeScript;
    private String updateManagerRepository;
    private String debugLvl;
    /**
     * Built during parsing from the HOST:PORT text of -proxy; null when the switch is absent.
     */
    private NetworkProxy httpProxy;
    private String writeImage;
    private String readImage;
    private String imagePlatform;
    private String dockerImageName;
    private String dockerBaseImage;
    private String dockerRegistryUser;
    private String dockerRegistryPassword;

    public static CommandLineArgs parse(final String[] args) {
        final CommandLineArgs cla = new CommandLineArgs();
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if (arg.equals("-console")) {
                cla.console = true;
                continue;
            }
            if (arg.equals("-debugOut")) {
                cla.debugOut = true;
                continue;
            }
            // Checked before the switch name is looked at, so an unknown switch at the very end
            // reports a missing value, e.g. a lone -foo gives "Missing value after -foo".
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("Missing value after " + arg);
            }
            // The pre-increment consumes the value, so the loop's own increment lands on the next
            // switch; e.g. -readScript a.txt -console sets readScript to a.txt and then sees
            // -console. A value that looks like a switch is still taken as the value.
            final String value = args[++i];
            switch (arg) {
                case "-readScript": cla.readScript = value; break;
                case "-writeScript": cla.writeScript = value; break;
                case "-updateManagerRepository": cla.updateManagerRepository = value; break;
                case "-debugLvl": cla.debugLvl = value; break;
                case "-proxy": cla.httpProxy = new NetworkProxy(value); break;
                case "-writeImage": cla.writeImage = value; break;
                case "-readImage": cla.readImage = value; break;
                case "-imagePlatform": cla.imagePlatform = value; break;
                case "-dockerImage": cla.dockerImageName = value; break;
                case "-dockerBaseImage": cla.dockerBaseImage = value; break;
                case "-dockerRegistryUser": cla.dockerRegistryUser = value; break;
                case "-dockerRegistryPassword": cla.dockerRegistryPassword = value; break;
                // The installer never stops to ask on a script error, so "yes" and "no" run alike.
                case "-scriptErrorInteract": break;
                // Unknown switches fail the whole parse instead of being skipped.
                default: throw new IllegalArgumentException("Unknown switch " + arg);
            }
        }
        return cla;
    }

    public boolean isConsole() {
        return this.console;
    }

    public boolean isDebugOut() {
        return this.debugOut;
    }

    public String getReadScript() {
        return this.readScript;
    }

    public String getWriteScript() {
        return this.writeScript;
    }

    /**
     * True whenever -writeScript was given; the start then writes the script after all panels have
     * run.
     */
    public boolean isWriteScript() {
        return this.writeScript != null;
    }

    public String getUpdateManagerRepository() {
        return this.updateManagerRepository;
    }

    public String getDebugLvl() {
        return this.debugLvl;
    }

    public NetworkProxy getHttpProxy() {
        return this.httpProxy;
    }

    public String getWriteImage() {
        return this.writeImage;
    }

    public String getReadImage() {
        return this.readImage;
    }

    public String getImagePlatform() {
        return this.imagePlatform;
    }

    public String getDockerImageName() {
        return this.dockerImageName;
    }

    public String getDockerBaseImage() {
        return this.dockerBaseImage;
    }

    public String getDockerRegistryUser() {
        return this.dockerRegistryUser;
    }

    public String getDockerRegistryPassword() {
        return this.dockerRegistryPassword;
    }
}
