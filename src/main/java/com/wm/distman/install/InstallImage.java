package com.wm.distman.install;

import java.io.File;

/**
 * The installer image that an image writer install writes or an image reader install reads.
 */
public class InstallImage {

    private final File imageFile;

    public InstallImage(final File imageFile) {
        this.imageFile = imageFile;
    }

    public File getImageFile() {
        return this.imageFile;
    }
}
