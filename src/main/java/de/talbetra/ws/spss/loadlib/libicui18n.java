/*
 * Loads native libicui18n through JNA; it declares no callable functions.
 */
package de.talbetra.ws.spss.loadlib;

import com.sun.jna.Library;
import com.sun.jna.Native;

import de.talbetra.ws.spss.SpssApplication;

public interface libicui18n extends Library {

    /**
     * Loading happens once, on first access.
     */
    public libicui18n INSTANCE = Native.loadLibrary(SpssApplication.getLibPath() + "/native/lin64/libicui18n.so.51.2",
            libicui18n.class);

}
