/*
 * Carries out the start menu operations by building one PowerShell script per call and running it
 * as a separate powershell.exe process. Paths are not resolved in Java: path and shortcut return
 * PowerShell expressions that join the special folder, the folder and the name, and each public
 * method embeds them in its script. Every text argument goes through quote first, and powerShell
 * turns a nonzero exit or a failed launch into StartMenuHelperException.
 */
package com.wm.distman.helpers;

import com.wm.distman.install.DebugLog;
import com.zallador.installer.docker.ExecResult;
import com.zallador.installer.utils.CommandExecutor;

import java.io.File;
import java.io.IOException;

/**
 * Creates start menu folders and shortcuts through PowerShell and WScript.Shell. It runs only on
 * Windows.
 */
public class WindowsStartMenuHelper implements IStartMenuHelper {

    @Override
    public void createFolder(final int folderId, final String folder) throws StartMenuHelperException {
        this.powerShell("New-Item -ItemType Directory -Force -Path " + this.path(folderId, folder) + " | Out-Null");
    }

    @Override
    public boolean shortcutExists(final int folderId, final String folder, final String name) throws StartMenuHelperException {
        // Test-Path prints True or False; trim drops the line break from the command output, so
        // only the exact text True counts as present.
        return this.powerShell("Test-Path -LiteralPath " + this.shortcut(folderId, folder, name)).trim().equals("True");
    }

    @Override
    public void deleteShortcut(final int folderId, final String folder, final String name) throws StartMenuHelperException {
        this.powerShell("Remove-Item -LiteralPath " + this.shortcut(folderId, folder, name));
    }

    @Override
    public void createShortcut(final int folderId, final String folder, final String name, final String target,
        final String arguments, final String iconFile, final int iconIndex, final String workingDirectory,
        final String description) throws StartMenuHelperException {
        // A null target, arguments, working directory or description becomes an empty string
        // through quote; the icon location takes the form file,index, e.g. icon.ico,0, and with no
        // icon file IconLocation is not set at all.
        this.powerShell("$s = (New-Object -ComObject WScript.Shell).CreateShortcut(" + this.shortcut(folderId, folder, name) + "); "
            + "$s.TargetPath = " + quote(target) + "; $s.Arguments = " + quote(arguments) + "; "
            + "$s.WorkingDirectory = " + quote(workingDirectory) + "; $s.Description = " + quote(description) + "; "
            + (iconFile != null ? "$s.IconLocation = " + quote(iconFile + "," + iconIndex) + "; " : "")
            + "$s.Save()");
    }

    private String path(final int folderId, final String folder) {
        // GetFolderPath receives the id as a bare number, which PowerShell converts to the
        // special-folder enum; e.g. id 23 with folder Apps yields (Join-Path
        // ([Environment]::GetFolderPath(23)) 'Apps').
        return "(Join-Path ([Environment]::GetFolderPath(" + folderId + ")) " + quote(folder) + ")";
    }

    private String shortcut(final int folderId, final String folder, final String name) {
        // Appends .lnk to the name, so callers pass the shortcut name without an extension.
        return "(Join-Path " + this.path(folderId, folder) + " " + quote(name + ".lnk") + ")";
    }

    private static String quote(final String text) {
        // Single quotes stop PowerShell from expanding anything inside; an embedded quote is
        // doubled, so it's becomes 'it''s', and null becomes ''.
        return "'" + (text == null ? "" : text.replace("'", "''")) + "'";
    }

    private String powerShell(final String script) throws StartMenuHelperException {
        final CommandExecutor commandExecutor = new CommandExecutor();
        commandExecutor.command("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script);
        DebugLog.debug(16, "SMH>> " + script);
        try {
            // Runs from the JVM's current working directory; a nonzero exit puts the whole result
            // text into the exception message.
            final ExecResult result = commandExecutor.execute(new File(System.getProperty("user.dir")), null);
            if (result.getExitCode() != 0) {
                throw new StartMenuHelperException(result.toString());
            }
            return result.getCommandOutput();
        } catch (IOException e) {
            throw new StartMenuHelperException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new StartMenuHelperException(e);
        }
    }
}
