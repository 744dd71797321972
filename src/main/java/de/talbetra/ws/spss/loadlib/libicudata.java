/*
 * Loads native libicudata through JNA; it declares no callable functions.
 */
package de.talbetra.ws.spss.loadlib;

import com.sun.jna.Library;
import com.sun.jna.Native;

import de.talbetra.ws.spss.SpssApplication;

public interface libicudata extends Library {

    /**
     * Loading happens once, on first access.
     */
    public libicudata INSTANCE = Native.loadLibrary(SpssApplication.getLibPath() + "/native/lin64/libicudata.so.51.2",
            libicudata.class);

}
