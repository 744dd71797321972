/*
 * Loads native libzlib123spss2 through JNA; it declares no callable functions.
 */
package de.talbetra.ws.spss.loadlib;

import com.sun.jna.Library;
import com.sun.jna.Native;

import de.talbetra.ws.spss.SpssApplication;

public interface libzlib123spss2 extends Library {

    /**
     * The path is always the lin64 folder, with no platform check.
     */
    public libzlib123spss2 INSTANCE = Native.loadLibrary(SpssApplication.getLibPath() + "/native/lin64/libzlib123spss2.so",
            libzlib123spss2.class);

}
