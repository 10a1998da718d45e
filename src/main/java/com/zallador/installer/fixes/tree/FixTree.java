/*
 * Builds the selected fixes once in load, matching each against the repository's fix list, and
 * then lets callers read or unselect them. Every access after loading is synchronized on the tree.
 */
package com.zallador.installer.fixes.tree;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.NetworkProxy;
import com.zallador.installer.fixes.IUMock;
import com.zallador.installer.fixes.UMock;
import com.zallador.installer.updatemanager.FixRepoDesc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The selected fixes. The repository's fixes.list gives each fix's size and display name, a line
 * a fix: id, version, size in bytes and display name, separated by tabs. A fix that the list
 * lacks keeps its id and version as display name and size 0.
 */
public class FixTree implements IFixTree {

    /**
     * The order of the set is the order of the selection passed to load.
     */
    private final Set<IUMock> selectedFixes = new LinkedHashSet<>();

    public static FixTree load(final List<String> selectedFixes, final FixRepoDesc repository, final NetworkProxy proxy) {
        final Map<String, IUMock> listedFixes = new HashMap<>();
        // The list is read only when there is a repository and at least one selected fix.
        // Otherwise every fix takes the fallback.
        if (repository != null && !selectedFixes.isEmpty()) {
            // repository.open reads from a local folder or a URL, and goes through the proxy when
            // it is active.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(repository.open("fixes.list", proxy), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    final String[] fields = line.split("\t");
                    // Lines that do not have exactly four tab-separated fields are skipped. For
                    // example, "FIX1\t2\t1024\tFix One" is keyed "FIX1_2", with size 1024 and the
                    // name "Fix One".
                    if (fields.length == 4) {
                        final String idAndVersion = fields[0] + "_" + fields[1];
                        listedFixes.put(idAndVersion, new UMock(idAndVersion, Long.parseLong(fields[2]), fields[3]));
                    }
                }
            } catch (IOException e) {
                // A read failure is only logged. Fixes listed before the failure keep their
                // entries, and the rest take the fallback.
                DebugLog.debug(13, "FT>> Cannot read the fix list of " + repository.getLocation() + ": " + e);
            }
        }
        final FixTree fixTree = new FixTree();
        for (String fix : selectedFixes) {
            // The lookup needs an exact "id_version" match with a listed key.
            fixTree.selectedFixes.add(listedFixes.getOrDefault(fix, new UMock(fix, 0L, fix)));
        }
        return fixTree;
    }

    @Override
    public synchronized Set<IUMock> getAllSelectedFixes() {
        // A copy is returned, so callers can iterate over it while fixes are unselected.
        return new LinkedHashSet<>(this.selectedFixes);
    }

    @Override
    public synchronized void unselectAllFixesAndGroups() {
        this.selectedFixes.clear();
    }

    @Override
    public synchronized void unselectFixByDisplayName(final String displayName) {
        // Removes every fix with that name. A fallback fix's display name is its id_version.
        this.selectedFixes.removeIf(fix -> fix.getDisplayName().equals(displayName));
    }
}
