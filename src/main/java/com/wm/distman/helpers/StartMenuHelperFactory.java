/*
 * Hands out the start menu helper; each call builds a new Windows helper.
 */
package com.wm.distman.helpers;

public class StartMenuHelperFactory {

    public IStartMenuHelper createStartMenuHelper() {
        return new WindowsStartMenuHelper();
    }
}
