/*
 * Checks ProgressUtil's arithmetic for moving a capped progress value and its summing of file
 * sizes across folders.
 */
package com.zallador.installer.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProgressUtilTest {

    @Test
    void downloadWaitFollowsTheUpdateManagerFolderUpTo30000() {
        // 73400320 is exactly half of 146800640, so the percent is 50.0, and 50 percent of 30000
        // gives 15000.
        final double percent = ProgressUtil.getPercentOfNumberFromOtherNumber(73400320L, 146800640L);
        assertEquals(50.0, percent);
        assertEquals(15000.0, ProgressUtil.getNumberFromOtherNumberByPassedPercent(percent, 30000L));
        // From 10000, adding 5000 reaches the 15000 target.
        assertEquals(5000L, ProgressUtil.calculateAndGetValueToAdd(10000L, 15000.0, 30000L));
        // The bar never moves back, nor past the limit.
        assertEquals(0L, ProgressUtil.calculateAndGetValueToAdd(20000L, 15000.0, 30000L));
        // A 45000 target lies above the 30000 limit, so from 28000 only 2000 is added.
        assertEquals(2000L, ProgressUtil.calculateAndGetValueToAdd(28000L, 45000.0, 30000L));
    }

    @Test
    void sizeOfDirectoriesCountsTheFilesOfEachFolder(@TempDir final Path dir) throws Exception {
        Files.createDirectories(dir.resolve("a/b"));
        Files.write(dir.resolve("a/x"), new byte[10]);
        Files.write(dir.resolve("a/b/y"), new byte[5]);
        Files.createDirectories(dir.resolve("c"));
        Files.write(dir.resolve("c/z"), new byte[7]);

        // Folder a holds 10 + 5 bytes, counting subfolder b; c holds 7; the absent folder adds
        // nothing, giving 22.
        assertEquals(22L, ProgressUtil.getSizeOfDirectories(Set.of(dir.resolve("a"), dir.resolve("c"), dir.resolve("missing"))));
    }
}
