package de.talbetra.ws.spss.loadlib;

import com.sun.jna.Library;
import com.sun.jna.Native;

import de.talbetra.ws.spss.SpssApplication;

/*
This Java Class loads additional used native libraries by Linux
 */
public interface libgsk8iccs extends Library {

    /**
     * Always loads the lin64 path, as soon as INSTANCE is first accessed.
     */
    libgsk8iccs INSTANCE = Native.loadLibrary(SpssApplication.getLibPath() + "/native/lin64/libgsk8iccs_64.so",
            libgsk8iccs.class);
}
