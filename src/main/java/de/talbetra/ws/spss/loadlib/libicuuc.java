/*
 * Loads native libicuuc through JNA; it declares no callable functions.
 */
package de.talbetra.ws.spss.loadlib;

import com.sun.jna.Library;
import com.sun.jna.Native;

import de.talbetra.ws.spss.SpssApplication;

public interface libicuuc extends Library {

    /**
     * Loading happens once, on first access.
     */
    public libicuuc INSTANCE = Native.loadLibrary(SpssApplication.getLibPath() + "/native/lin64/libicuuc.so.51.2",
            libicuuc.class);

}
