/*
 * Adds what a panel needs to show progress in the installer window: the setup hook that the start
 * calls on the Swing thread before installExecute, message lookup through the shared resource
 * bundle, and grid constraints for a progress row, a spinner button and a label beside that
 * button.
 */
package com.wm.distman.install;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * A panel that shows its progress in the installer window while installExecute runs.
 */
public abstract class GenericInstallerProgressPanel extends GenericInstallerActionPanel {

    /**
     * Lays out the installer window's panel before installExecute runs. The default leaves it
     * empty.
     */
    public boolean installSetupGUI() {
        return true;
    }

    public String msg(final String key, final Object... args) {
        // Reads the bundle through the access object, so it works only after setInstallerAccess.
        return DistManUtils.msg(this.installerAccess.getResourceBundle(), key, args);
    }

    public GridBagConstraints generateGBCForDefaultProgress() {
        final GridBagConstraints gBC = new GridBagConstraints();
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weightx = 1.0;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        // Fills the row horizontally with a 10-pixel margin on every side.
        gBC.insets = new Insets(10, 10, 10, 10);
        return gBC;
    }

    public GridBagConstraints generateGBCForSpinnerButton() {
        final GridBagConstraints gBC = new GridBagConstraints();
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.anchor = GridBagConstraints.WEST;
        // No right inset, so the label in the next column sits close to the spinner.
        gBC.insets = new Insets(10, 10, 10, 0);
        return gBC;
    }

    public GridBagConstraints generateGBCForProgressLabelWithSpinnerButton() {
        // Takes the progress layout and moves it one column right, so the label sits beside a
        // spinner button placed in column 0 by generateGBCForSpinnerButton.
        final GridBagConstraints gBC = this.generateGBCForDefaultProgress();
        gBC.gridx = 1;
        gBC.anchor = GridBagConstraints.WEST;
        return gBC;
    }
}
