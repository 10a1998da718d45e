/*
 * A Swing button under the installer's own type; the access object builds the spinner button from
 * it.
 */
package com.wm.distman.install;

import javax.swing.JButton;

public class DMButton extends JButton {

    public DMButton(final String text) {
        super(text);
    }
}
