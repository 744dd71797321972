package de.talbetra.ws.spss.loadlib;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import de.talbetra.ws.spss.SpssApplication;

import java.nio.file.Paths;

/**
 * Interface for loading the native library of IBM SPSS
 */
public interface ISPSSDLL extends Library {

    /**
     * Singleton object which loads the native library for current executing platform
     */
    ISPSSDLL INSTANCE = (ISPSSDLL) Native.loadLibrary((Platform.isWindows() ?
            Platform.is64Bit() ?
                    SpssApplication.getLibPath() + Paths.get("/native/win64/spssio64.dll").toString() : //Windows 64bit
                    SpssApplication.getLibPath() + Paths.get("/native/win32/spssio32.dll").toString() : //Windows 32bit
            Platform.isLinux() ?
                    SpssApplication.getLibPath() + Paths.get("/native/lin64/libspssdio.so.1").toString() : //Linux
                    ""), ISPSSDLL.class);
    
    /**sets locale, returning old one*/
    String spssSetLocale(int code, Pointer pointer);

    /**
     * INSTANCE above is built the first time this interface is touched, so the library path must
     * be final by then. JNA binds each method to the native symbol of the same name, so renaming a
     * method breaks the lookup. Argument order and types are not checked against the native side.
     * Results come back through the ByReference arguments; the int return is the library's code.
     */
    int spssOpenRead(Pointer pointer, PointerByReference output);

    /**
     * The Ex variants take one extra options pointer between the file name and the output.
     */
    int spssOpenReadEx(Pointer inputFile, Pointer ioptions, PointerByReference output);

    int spssOpenReadU8(Pointer pointer, PointerByReference output);

    int spssOpenReadU8Ex(Pointer inputFile, Pointer ioptions, PointerByReference output);

    /**
     * Each open family has its own close call: read, append and write handles are closed with the
     * matching function.
     */
    int spssCloseRead(int value);


    int spssOpenAppend(Pointer pointer, PointerByReference output);

    int spssOpenAppendEx(Pointer pointer, Pointer pointer2, PointerByReference output);

    int spssOpenAppendU8(Pointer pointer, PointerByReference output);

    int spssOpenAppendU8Ex(Pointer pointer, Pointer pointer2, PointerByReference output);

    int spssCloseAppend(int value);


    int spssOpenWrite(Pointer pointer, PointerByReference output);

    int spssOpenWriteEx(Pointer outputFile, Pointer ioptions, PointerByReference output);

    int spssOpenWriteU8(Pointer pointer, PointerByReference output);

    int spssOpenWriteU8Ex(Pointer outputFile, Pointer ioptions, PointerByReference output);

    int spssCloseWrite(int value);

    int spssCommitHeader(int value);

    int spssGetVarNames(int value, PointerByReference output, PointerByReference output2, PointerByReference output3);

    int spssSetVarName(int value, Pointer pointer, int value2);

    /**
     * Takes back the pointers handed out by spssGetVarNames.
     */
    int spssFreeVarNames(Pointer pointer, Pointer pointer2, int value);


    int spssGetVarAlignment(int value, Pointer pointer, PointerByReference output);

    int spssSetVarAlignment(int value, Pointer pointer, int value2);

    int spssGetVarCMissingValues(int value, Pointer pointer, IntByReference numberOfValues, byte[] output2, byte[] output3, byte[] output4);

    int spssSetVarCMissingValues(int value, Pointer pointer, int value2, Pointer pointer3, Pointer pointer4, Pointer pointer5);

    /**
     * All three doubles must always be passed, since the native call has no optional arguments.
     */
    int spssSetVarNMissingValues(int value, Pointer pointer, int value2, double d, double d2, double d3);

    int spssGetVarNMissingValues(int value, Pointer pointer, IntByReference numberOfValues, PointerByReference output2, PointerByReference output3, PointerByReference output4);


    int spssGetVarPrintFormat(int value, Pointer pointer, IntByReference format, IntByReference width, IntByReference decimals);

    int spssSetVarPrintFormat(int value, Pointer pointer, int value2, int value3, int value4);

    int spssGetVarWriteFormat(int value, Pointer pointer, IntByReference format, IntByReference width, IntByReference decimals);

    int spssSetVarWriteFormat(int value, Pointer pointer, int value2, int value3, int value4);


    int spssGetVarNValueLabels(int value, Pointer pointer, PointerByReference output, PointerByReference output2, IntByReference numberOfValues);

    int spssFreeVarNValueLabels(Pointer pointer, Pointer pointer2, int value);

    int spssGetVarCValueLabels(int value, Pointer pointer, PointerByReference output, PointerByReference output2, IntByReference numberOfValues);

    int spssSetVarCValueLabel(int value, Pointer pointer, Pointer pointer2, Pointer pointer3);

    int spssSetVarNValueLabel(int value, Pointer pointer, double d, Pointer pointer3);

    int spssFreeVarCValueLabels(Pointer pointer, Pointer pointer2, int value);


    int spssGetVarColumnWidth(int value, Pointer pointer, IntByReference width);

    int spssSetVarColumnWidth(int value, Pointer pointer, int value2);

    int spssGetVarAttributes(int value, Pointer pointer, PointerByReference output, PointerByReference output2, PointerByReference output3);

    int spssAddVarAttribute(int value, Pointer pointer, Pointer pointer2, int value2, Pointer pointer4);

    int spssSetVarAttributes(int value, Pointer pointer, Pointer pointer2, Pointer pointer3, int value2);

    int spssFreeAttributes(Pointer pointer, Pointer pointer2, int value);

    /**
     * The library writes the label, up to 120 bytes and a NUL, into this array.
     */
    int spssGetVarLabel(int value, Pointer pointer, byte[] label);

    int spssSetVarLabel(int value, Pointer pointer, Pointer pointer2);

    /**
     * JNA copies the array to native memory and back around the call, so length must not exceed
     * label.length.
     */
    int spssGetVarLabelLong(int value, Pointer pointer, byte[] label, int length, IntByReference output);

    int spssGetVarMeasureLevel(int value, Pointer pointer, IntByReference measurelevel);

    int spssSetVarMeasureLevel(int variablehHandle, Pointer variableName, int measureLevel);

    int spssGetVarRole(int value, Pointer pointer, IntByReference output);

    int spssSetVarRole(int value, Pointer pointer, int value2);

    int spssGetCaseSize(int value, LongByReference size);

    int spssGetEstimatedNofCases(int value, LongByReference numberofa);

    int spssGetNumberofCases(int value, LongByReference numberofb);

    int spssGetCaseWeightVar(int handle, byte[] variableName);

    int spssGetCompression(int value, IntByReference compression);

    int spssSetCompression(int value, int compression);


    int spssGetDateVariables(int value, IntByReference numberOfVariables, LongByReference pointers);

    int spssFreeDateVariables(Pointer pointer);

    int spssGetFileCodePage(int value, IntByReference codepage);

    int spssGetFileEncoding(int value, byte[] output);

    /**
     * The library writes into this array, and JNA does not check its size, so it must be large
     * enough.
     */
    int spssGetIdString(int value, byte[] id);

    int spssSetIdString(int value, Pointer pointer);

    /**
     * These two take no handle, so the setting is not tied to any open file.
     */
    int spssGetInterfaceEncoding();

    int spssSetInterfaceEncoding(int value);


    int spssGetFileAttributes(int value, PointerByReference output, PointerByReference output2, PointerByReference output3);

    int spssSetFileAttributes(int value, Pointer pointer, Pointer pointer2, int value2);

    int spssGetMultRespCount(int value, IntByReference count);


    int spssGetMultRespDefs(int results, PointerByReference multResponses);

    int spssGetMultRespDefsEx(int results, PointerByReference multResponses);

    int spssSetMultRespDefs(int pdictStructHandle, Pointer multRespDefs);

    int spssFreeMultRespDefs(Pointer multRespDefs);

    int spssGetMultRespDefByIndex(int pdictHandle, int mrespIndex, PointerByReference multResponses);


    int spssGetVariableSets(int dictHandle, PointerByReference reference);

    int spssFreeVariableSets(Pointer pointer);

    int spssSetVariableSets(int dictHandle, Pointer variableSets);


    /**enquiry data functions*/
    int spssGetVarHandle(int dictHandle, Pointer variableName, DoubleByReference variableHandle);

    int spssReadCaseRecord(int handle);

    int spssSeekNextCase(final int handle, final long offset);

    /**
     * The double parameter has the same type as the handle spssGetVarHandle returns through its
     * DoubleByReference.
     */
    int spssGetValueChar(int variableHandle, double caseBufferHandle, byte[] value, int maxLen);

    /**
     * JNA binds by name, so this overload and the byte[] one call the same native function; only
     * how the value buffer is passed differs.
     */
    int spssGetValueChar(
            int variableHandle,
            double caseBufferHandle,
            PointerByReference value,
            int maxLen);

    int spssGetValueNumeric(int variableHandle, double caseBufferHandle, DoubleByReference value);

    int spssAddFileAttribute(int variableHandle, Pointer varAttributeName, int index, Pointer attrValue);

    int spssSetValueChar(int variableHandle, double caseBufferHandle, Pointer value);

    int spssSetValueNumeric(int variableHandle, double caseBufferHandle, Double value);

    int spssCommitCaseRecord(int handle);

    /**
     * utility functions
     */
    int spssConvertDate(int day, int month, int year, DoubleByReference output);

    int spssConvertSPSSDate(IntByReference day, IntByReference month, IntByReference year, Double date);

    int spssConvertSPSSTime(LongByReference time, IntByReference hours, IntByReference minutes, DoubleByReference seconds, double value);

    int spssConvertTime(long value, int value2, int value3, double value4, DoubleByReference output);

    int spssGetDEWInfo(int value, LongByReference numberofa, LongByReference numberofb);


    /**
     * The library copies the whole case record, getCaseSize bytes, into data.
     */
    int spssWholeCaseIn(int handle, byte[] data);
}
