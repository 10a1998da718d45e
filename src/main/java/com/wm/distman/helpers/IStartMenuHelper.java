package com.wm.distman.helpers;

/**
 * Start menu folders and shortcuts on Windows. A folder id is a Windows special-folder id: 23 is
 * the common Programs folder.
 */
public interface IStartMenuHelper {

    void createFolder(int folderId, String folder) throws StartMenuHelperException;

    boolean shortcutExists(int folderId, String folder, String name) throws StartMenuHelperException;

    void deleteShortcut(int folderId, String folder, String name) throws StartMenuHelperException;

    void createShortcut(int folderId, String folder, String name, String target, String arguments, String iconFile,
        int iconIndex, String workingDirectory, String description) throws StartMenuHelperException;
}
