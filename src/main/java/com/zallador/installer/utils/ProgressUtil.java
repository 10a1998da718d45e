package com.zallador.installer.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;

public class ProgressUtil {

    /**
     * The bytes of all files under the folders; a missing folder counts 0.
     */
    public static long getSizeOfDirectories(final Set<Path> directories) {
        long size = 0L;
        for (Path directory : directories) {
            if (!Files.isDirectory(directory)) {
                continue;
            }
            // Files come and go while the Update Manager installs; a folder that changes under the
            // walk is counted again on the next call.
            try (Stream<Path> files = Files.walk(directory)) {
                size += files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
            } catch (IOException | UncheckedIOException e) {
                continue;
            }
        }
        return size;
    }

    /**
     * What percent number is of otherNumber: 73400320 of 146800640 is 50.
     */
    public static double getPercentOfNumberFromOtherNumber(final long number, final long otherNumber) {
        return number * 100.0 / otherNumber;
    }

    /**
     * percent of number: 50 percent of 30000 is 15000.
     */
    public static double getNumberFromOtherNumberByPassedPercent(final double percent, final long number) {
        return number * percent / 100.0;
    }

    /**
     * What brings currentValue up to targetValue without passing limit; 0 when it is there already.
     */
    public static long calculateAndGetValueToAdd(final long currentValue, final double targetValue, final long limit) {
        return Math.max(0L, (long) Math.min(targetValue, limit) - currentValue);
    }
}
