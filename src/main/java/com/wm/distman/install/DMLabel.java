/*
 * A Swing label under the installer's own type; it adds nothing to JLabel.
 */
package com.wm.distman.install;

import javax.swing.JLabel;

public class DMLabel extends JLabel {

    public DMLabel(final String text) {
        super(text);
    }
}
