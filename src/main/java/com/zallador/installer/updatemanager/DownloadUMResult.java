package com.zallador.installer.updatemanager;

import java.io.File;

/**
 * What the Update Manager download gives: exitcode is true only when the Update Manager was
 * installed.
 */
public class DownloadUMResult {

    public boolean exitcode;
    public File bootstrapperFile;
    public File bootstrapperForImage;
}
