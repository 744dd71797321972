package de.talbetra.ws.spss.util;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * A Java string copied into native memory and terminated with NUL, to be handed to the SPSS I/O
 * library. It is encoded with jna.encoding. The memory is freed when the pointer from
 * getPointer() is collected, so that pointer must stay reachable while the library uses it;
 * passing it as a call's argument does that.
 */
public class NativeString {

    private final Memory memory;

    /**
     * @param string text to copy
     * @param wide   unused; every caller passes false
     */
    public NativeString(String string, boolean wide) {
        byte[] data = Native.toByteArray(string, Native.getDefaultStringEncoding());
        memory = new Memory(data.length);
        memory.write(0, data, 0, data.length);
    }

    /**
     * @return pointer to the native copy
     */
    public Pointer getPointer() {
        return memory;
    }
}
