package com.wm.distman.install;

import com.zallador.installer.updatemanager.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The run's temp files dir. It and every folder in the temp dir list are deleted when the run
 * ends.
 */
public class TempFilesUtils {

    private final File tempFilesDir;
    private final List<File> tempDirList = new ArrayList<>();

    public TempFilesUtils() throws IOException {
        this.tempFilesDir = Files.createTempDirectory("installer").toFile();
        this.tempDirList.add(this.tempFilesDir);
    }

    public File getTempFilesDir() {
        return this.tempFilesDir;
    }

    public List<File> getTempDirList() {
        return this.tempDirList;
    }

    public void deleteTempDirs() {
        this.tempDirList.forEach(FileUtil::delete);
    }
}
