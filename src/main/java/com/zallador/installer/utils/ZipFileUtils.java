/*
 * Edits zip archives through the JDK zip file system. One method puts a single file at an
 * archive's root; the other copies every regular file of one archive into another at the same
 * relative path. Changes are written to the archive when its file system closes at the end of each
 * try-with-resources block.
 */
package com.zallador.installer.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ZipFileUtils {

    /**
     * Adds the file at the zip's root, creating the zip where it is missing.
     */
    public static void addFileToZip(final Path zip, final File file) throws IOException {
        try (FileSystem zipFileSystem = FileSystems.newFileSystem(zip, Map.of("create", "true"))) {
            // Only the file name is kept, so /tmp/a/b.sh becomes the root entry b.sh.
            Files.copy(file.toPath(), zipFileSystem.getPath(file.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies every entry of the fix image into the installer image, replacing entries of the same
     * name.
     */
    public static void mergeTwoImages(final File image, final File fixImage) throws IOException {
        try (FileSystem imageFileSystem = FileSystems.newFileSystem(image.toPath(), Map.of("create", "true"));
             FileSystem fixImageFileSystem = FileSystems.newFileSystem(fixImage.toPath())) {
            final Path root = fixImageFileSystem.getPath("/");
            final List<Path> entries;
            // The walk is collected and closed before any copying starts.
            try (Stream<Path> walk = Files.walk(root)) {
                entries = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path entry : entries) {
                // Paths from two file systems can't be mixed, so the entry's relative path is
                // rebuilt from its string: /fixes/X.zip becomes fixes/X.zip in the image.
                final Path target = imageFileSystem.getPath(root.relativize(entry).toString());
                // Parent folders are created first, because a nested entry can't be copied into a
                // missing folder.
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                Files.copy(entry, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
