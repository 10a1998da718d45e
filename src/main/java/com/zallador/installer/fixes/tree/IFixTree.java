/*
 * Read and unselect operations on the selected fixes; FixTree implements them.
 */
package com.zallador.installer.fixes.tree;

import com.zallador.installer.fixes.IUMock;

import java.util.Set;

public interface IFixTree {

    Set<IUMock> getAllSelectedFixes();

    void unselectAllFixesAndGroups();

    void unselectFixByDisplayName(String displayName);
}
