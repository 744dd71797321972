/*
 * Binds the SPSS I/O native library through JNA, each method mirroring the C function of the same
 * name with arguments marshalled by their Java types. INSTANCE loads once, on first access, from
 * getLibPath plus a platform folder; on 64-bit Windows "D:\Arbeitsordner" becomes
 * "D:\Arbeitsordner\native\win64\spssio64.dll", because Paths.get turns the slashes into
 * backslashes. Open calls hand back a file handle through a PointerByReference, and later calls on
 * that file take it as an int. Get calls that return native arrays pair with Free calls that take
 * those pointers and their count back.
 */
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
    ISPSSDLL INSTANCE = Native.loadLibrary((Platform.isWindows() ?
            Platform.is64Bit() ?
                    SpssApplication.getLibPath() + Paths.get("/native/win64/spssio64.dll").toString() : //Windows 64bit
                    SpssApplication.getLibPath() + Paths.get("/native/win32/spssio32.dll").toString() : //Windows 32bit
            Platform.isLinux() ?
                    SpssApplication.getLibPath() + Paths.get("/native/lin64/libspssdio.so.1").toString() : //Linux
                    ""), ISPSSDLL.class);
    
    /**sets locale, returning old one*/
    String spssSetLocale(int category, Pointer locale);

    /**
     * Returns a status code; on opening, the native side stores the new file handle in handle.
     */
    int spssOpenRead(Pointer inputFile, PointerByReference handle);

    /**
     * The Ex variants take one extra password pointer between the file name and the handle.
     */
    int spssOpenReadEx(Pointer inputFile, Pointer password, PointerByReference handle);

    int spssOpenReadU8(Pointer inputFile, PointerByReference handle);

    int spssOpenReadU8Ex(Pointer inputFile, Pointer password, PointerByReference handle);

    /**
     * Takes the handle as a plain int, the value read from the PointerByReference filled by the
     * matching open call.
     */
    int spssCloseRead(int handle);


    int spssOpenAppend(Pointer appendFile, PointerByReference handle);

    int spssOpenAppendEx(Pointer appendFile, Pointer password, PointerByReference handle);

    int spssOpenAppendU8(Pointer appendFile, PointerByReference handle);

    int spssOpenAppendU8Ex(Pointer appendFile, Pointer password, PointerByReference handle);

    int spssCloseAppend(int handle);


    int spssOpenWrite(Pointer outputFile, PointerByReference handle);

    int spssOpenWriteEx(Pointer outputFile, Pointer password, PointerByReference handle);

    int spssOpenWriteU8(Pointer outputFile, PointerByReference handle);

    int spssOpenWriteU8Ex(Pointer outputFile, Pointer password, PointerByReference handle);

    int spssCloseWrite(int handle);

    int spssCommitHeader(int handle);

    /**
     * numberOfVariables, varNames and varTypes come back as pointers to native memory, which
     * spssFreeVarNames releases given the same pointers and count.
     */
    int spssGetVarNames(int handle, PointerByReference numberOfVariables, PointerByReference varNames, PointerByReference varTypes);

    int spssSetVarName(int handle, Pointer varName, int varType);

    int spssFreeVarNames(Pointer varNames, Pointer varTypes, int numberOfVariables);


    int spssGetVarAlignment(int handle, Pointer varName, PointerByReference alignment);

    int spssSetVarAlignment(int handle, Pointer varName, int alignment);

    /**
     * Character missing values are copied into caller-supplied byte arrays, whereas the numeric
     * getter returns each value through a PointerByReference.
     */
    int spssGetVarCMissingValues(int handle, Pointer varName, IntByReference missingFormat, byte[] missingVal1, byte[] missingVal2, byte[] missingVal3);

    int spssSetVarCMissingValues(int handle, Pointer varName, int missingFormat, Pointer missingVal1, Pointer missingVal2, Pointer missingVal3);

    int spssSetVarNMissingValues(int handle, Pointer varName, int missingFormat, double missingVal1, double missingVal2, double missingVal3);

    int spssGetVarNMissingValues(int handle, Pointer varName, IntByReference missingFormat, PointerByReference missingVal1, PointerByReference missingVal2, PointerByReference missingVal3);


    /**
     * Print and write formats share the same argument order: formatType, decimals, width.
     */
    int spssGetVarPrintFormat(int handle, Pointer varName, IntByReference formatType, IntByReference decimals, IntByReference width);

    int spssSetVarPrintFormat(int handle, Pointer varName, int formatType, int decimals, int width);

    int spssGetVarWriteFormat(int handle, Pointer varName, IntByReference formatType, IntByReference decimals, IntByReference width);

    int spssSetVarWriteFormat(int handle, Pointer varName, int formatType, int decimals, int width);


    /**
     * values and labels are native arrays of numberOfLabels entries, released with
     * spssFreeVarNValueLabels.
     */
    int spssGetVarNValueLabels(int handle, Pointer varName, PointerByReference values, PointerByReference labels, IntByReference numberOfLabels);

    int spssFreeVarNValueLabels(Pointer values, Pointer labels, int numberOfLabels);

    /**
     * Character counterpart; its arrays are released with spssFreeVarCValueLabels, not the numeric
     * free.
     */
    int spssGetVarCValueLabels(int handle, Pointer varName, PointerByReference values, PointerByReference labels, IntByReference numberOfLabels);

    /**
     * Setters add one value-label pair per call, unlike the getters that return all pairs at once.
     */
    int spssSetVarCValueLabel(int handle, Pointer varName, Pointer value, Pointer label);

    int spssSetVarNValueLabel(int handle, Pointer varName, double value, Pointer label);

    int spssFreeVarCValueLabels(Pointer values, Pointer labels, int numberOfLabels);


    int spssGetVarColumnWidth(int handle, Pointer varName, IntByReference width);

    int spssSetVarColumnWidth(int handle, Pointer varName, int width);

    /**
     * Attribute name and text arrays come back as native memory and go to spssFreeAttributes with
     * their count.
     */
    int spssGetVarAttributes(int handle, Pointer varName, PointerByReference attribNames, PointerByReference attribText, PointerByReference numberOfAttributes);

    int spssAddVarAttribute(int handle, Pointer varName, Pointer attribName, int index, Pointer attribText);

    int spssSetVarAttributes(int handle, Pointer varName, Pointer attribNames, Pointer attribText, int numberOfAttributes);

    int spssFreeAttributes(Pointer attribNames, Pointer attribText, int numberOfAttributes);

    /**
     * The library writes the label, up to 120 bytes and a NUL, into this array.
     */
    int spssGetVarLabel(int handle, Pointer varName, byte[] label);

    int spssSetVarLabel(int handle, Pointer varName, Pointer label);

    /**
     * length gives the capacity of label; the label's own length comes back through labelLength.
     */
    int spssGetVarLabelLong(int handle, Pointer varName, byte[] label, int length, IntByReference labelLength);

    int spssGetVarMeasureLevel(int handle, Pointer varName, IntByReference measureLevel);

    int spssSetVarMeasureLevel(int handle, Pointer varName, int measureLevel);

    int spssGetVarRole(int handle, Pointer varName, IntByReference role);

    int spssSetVarRole(int handle, Pointer varName, int role);

    int spssGetCaseSize(int handle, LongByReference caseSize);

    int spssGetEstimatedNofCases(int handle, LongByReference estimatedNofCases);

    int spssGetNumberofCases(int handle, LongByReference numberOfCases);

    /**
     * The caller supplies the array that receives the weight variable's name.
     */
    int spssGetCaseWeightVar(int handle, byte[] variableName);

    int spssGetCompression(int handle, IntByReference compression);

    int spssSetCompression(int handle, int compression);


    /**
     * dateInfo arrives as a LongByReference but is released through spssFreeDateVariables as a
     * Pointer.
     */
    int spssGetDateVariables(int handle, IntByReference numberOfElements, LongByReference dateInfo);

    int spssFreeDateVariables(Pointer dateInfo);

    int spssGetFileCodePage(int handle, IntByReference codePage);

    /**
     * Encoding and id string are written into caller-supplied byte arrays.
     */
    int spssGetFileEncoding(int handle, byte[] encoding);

    int spssGetIdString(int handle, byte[] id);

    int spssSetIdString(int handle, Pointer id);

    /**
     * Takes no handle, so it is not tied to any one open file.
     */
    int spssGetInterfaceEncoding();

    int spssSetInterfaceEncoding(int encoding);


    int spssGetFileAttributes(int handle, PointerByReference attribNames, PointerByReference attribText, PointerByReference numberOfAttributes);

    int spssSetFileAttributes(int handle, Pointer attribNames, Pointer attribText, int numberOfAttributes);

    int spssGetMultRespCount(int handle, IntByReference count);


    /**
     * Definitions come back through a PointerByReference and are released with
     * spssFreeMultRespDefs.
     */
    int spssGetMultRespDefs(int handle, PointerByReference multRespDefs);

    int spssGetMultRespDefsEx(int handle, PointerByReference multRespDefs);

    int spssSetMultRespDefs(int handle, Pointer multRespDefs);

    int spssFreeMultRespDefs(Pointer multRespDefs);

    /**
     * Fetches one definition by index; spssGetMultRespCount gives the count to iterate up to.
     */
    int spssGetMultRespDefByIndex(int handle, int mrespIndex, PointerByReference multRespDef);


    /**
     * Variable sets come back as native memory and are released with spssFreeVariableSets.
     */
    int spssGetVariableSets(int handle, PointerByReference variableSets);

    int spssFreeVariableSets(Pointer variableSets);

    int spssSetVariableSets(int handle, Pointer variableSets);


    /**enquiry data functions*/
    int spssGetVarHandle(int handle, Pointer varName, DoubleByReference varHandle);

    /**
     * Reads the next case; its values are then fetched with spssGetValueChar or
     * spssGetValueNumeric.
     */
    int spssReadCaseRecord(int handle);

    int spssSeekNextCase(final int handle, final long offset);

    /**
     * Two overloads bind the same C symbol: JNA copies a byte[] into and out of Java, while a
     * PointerByReference passes the address of a native pointer.
     */
    int spssGetValueChar(int handle, double varHandle, byte[] value, int maxLen);

    int spssGetValueChar(
            int handle,
            double varHandle,
            PointerByReference value,
            int maxLen);

    /**
     * varHandle is the double filled in by spssGetVarHandle, not a file handle.
     */
    int spssGetValueNumeric(int handle, double varHandle, DoubleByReference value);

    int spssAddFileAttribute(int handle, Pointer attribName, int index, Pointer attribText);

    int spssSetValueChar(int handle, double varHandle, Pointer value);

    /**
     * value is a boxed Double, which JNA passes as a native double.
     */
    int spssSetValueNumeric(int handle, double varHandle, Double value);

    /**
     * Commits the values set for the current case by spssSetValueChar or spssSetValueNumeric
     * calls.
     */
    int spssCommitCaseRecord(int handle);

    /**
     * utility functions
     */
    int spssConvertDate(int day, int month, int year, DoubleByReference date);

    int spssConvertSPSSDate(IntByReference day, IntByReference month, IntByReference year, Double date);

    /**
     * Splits an SPSS time value into day, hours, minutes and seconds; spssConvertTime does the
     * reverse.
     */
    int spssConvertSPSSTime(LongByReference day, IntByReference hours, IntByReference minutes, DoubleByReference seconds, double time);

    int spssConvertTime(long day, int hours, int minutes, double seconds, DoubleByReference time);

    int spssGetDEWInfo(int handle, LongByReference length, LongByReference hashTotal);


    /**
     * The library copies the whole case record, getCaseSize bytes, into data.
     */
    int spssWholeCaseIn(int handle, byte[] data);
}
