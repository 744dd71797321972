/*
 * Reads and writes SPSS data files through a native I/O library reached over JNA, moving their
 * contents to and from SPSSFileDTO objects. The constructor loads the library into sdll and
 * switches its interface to UTF-8, and every other method calls through sdll. writeSPSSFile opens
 * a handle, defines file settings and each variable, commits the header, writes the cases and
 * closes. readWholeSPSSFile opens, reads counts and variable names, then the remaining metadata,
 * then the cases with a JSON copy, and closes. Native failures become SPSSErrorDTO entries in the
 * DTO's error list rather than exceptions, and the handle from an open call is kept in the DTO and
 * passed to every later call on that file.
 */
package de.talbetra.ws.spss;

import com.google.gson.Gson;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import de.talbetra.ws.spss.dto.SPSSErrorDTO;
import de.talbetra.ws.spss.dto.SPSSFileDTO;
import de.talbetra.ws.spss.dto.SPSSValueLabelDTO;
import de.talbetra.ws.spss.dto.SPSSVarDTO;
import de.talbetra.ws.spss.loadlib.ISPSSDLL;
import de.talbetra.ws.spss.loadlib.libgsk8iccs;
import de.talbetra.ws.spss.loadlib.libicudata;
import de.talbetra.ws.spss.loadlib.libicui18n;
import de.talbetra.ws.spss.loadlib.libicuuc;
import de.talbetra.ws.spss.loadlib.libzlib123spss2;
import de.talbetra.ws.spss.util.NativeString;
import de.talbetra.ws.spss.util.SPSSAligment;
import de.talbetra.ws.spss.util.SPSSCompression;
import de.talbetra.ws.spss.util.SPSSErrors;
import de.talbetra.ws.spss.util.SPSSMeasLevel;
import de.talbetra.ws.spss.util.SPSSMissing;
import de.talbetra.ws.spss.util.SPSSPageEncoding;
import de.talbetra.ws.spss.util.SPSSRoleCodes;
import de.talbetra.ws.spss.util.SPSSTimeUtil;
import de.talbetra.ws.spss.util.SPSSVarTypes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Spring creates this class as a bean, so the native library is loaded when that bean is
 * constructed.
 */
@Service
public class SPSSIO {

	/**
	 * Shared static logger; most methods log their entry and exit at debug level.
	 */
	private static Logger log = LogManager.getLogger(SPSSIO.class);

	/**
	 * Native interface; it stays null until loadNativeLIB assigns ISPSSDLL.INSTANCE, and every
	 * method that talks to the library reads it.
	 */
	private ISPSSDLL sdll;

	/**
	 * Result of loadNativeLIB as seen by the constructor; it stays false when loading throws.
	 */
	private boolean libLoaded = false;

	/**
	 * Eleven texts that setFileAttributes writes under $VariableView2[01] to [11]. The array
	 * length, 11, is also the point where the numbering of extra "@" attributes starts in
	 * setFileAttributes and addFileAttributes.
	 */
	private final String[] fileAttributes = { "name", "type", "width", "decimals", "label", "values", "missing",
			"columns", "alignment", "measure", "role" };

	/**
	 * Loads the library and sets the UTF-8 interface encoding. Failures are logged, not rethrown,
	 * so the bean is still created and isLibLoaded reports the outcome.
	 */
	public SPSSIO() {

		// Set before any library is loaded, so that JNA converts Java strings with UTF-8 to match
		// the UTF-8 interface encoding set below.
		System.setProperty("jna.encoding", StandardCharsets.UTF_8.name());
		if (log.isDebugEnabled())
			log.info("Loading SPSSDLL LIB");

		// Both steps share one try. When loadNativeLIB returns false, sdll is still null and the
		// setInterfaceEncoding call throws, which the first handler logs. An Error such as a
		// failed native link is not caught inside loadNativeLIB, so it reaches the second handler
		// with libLoaded still false.
		try {

			libLoaded = loadNativeLIB();

			setInterfaceEncoding();

		} catch (Exception e) {
			log.fatal("FATAL: Loading throws Exception: " + e.getMessage());

		} catch (Error e) {
			log.fatal("FATAL: Loading throws Error: " + e.getMessage());

		}

		if (log.isInfoEnabled())
			log.info("Loading SPSS Lib Result: [libLoaded: {}]", () -> libLoaded);

	}

	/**
	 * Writes the whole DTO to filePath and returns its error list, which is empty when every
	 * native call succeeded. The calls follow the library's write sequence: file settings and
	 * variable definitions come before commitHeader, and case data only after it. Once the file is
	 * open, closeWrite runs even when a variable definition failed.
	 */
	public List<SPSSErrorDTO> writeSPSSFile(final SPSSFileDTO spssFile, final String filePath) {

		log.trace("Entering writeSPSSFile for file [idString: {}] and Path [{}]", spssFile::getFileIdString,
				() -> filePath);

		// Paths.get rejects a malformed path with InvalidPathException before anything is opened,
		// and the DTO keeps the platform form of the path for openWrite.
		spssFile.setFilepath(Paths.get(filePath).toString());

		SPSSErrors err = openWrite(spssFile);

		if (err.equals(SPSSErrors.SPSS_OK)) {

			// File-level header settings. Their failures go into the error list but do not stop
			// the write.
			setIdString(spssFile);

			setCompression(spssFile);

			setFileAttributes(spssFile);

			// Each variable must be created with setVarName before the other setters, because they
			// address it by name. Only a setVarName failure stops the loop; the other setters add
			// their own errors and go on.
			for (SPSSVarDTO var : spssFile.getVariables()) {

				err = setVarName(var, spssFile.gethFile(), spssFile.getErrors());

				if (!err.equals(SPSSErrors.SPSS_OK)) {

					log.warn("writeSPSSFile failed, because setVarName failed error: {}", err);
					// err stays non-OK after the break, which skips the header commit and the data
					// below but not closeWrite.
					break; // exit for loop on error

				} else { // setVarName == OK

					setVarWriteFormat(var, spssFile.gethFile(), spssFile.getErrors());
					setVarPrintFormat(var, spssFile.gethFile(), spssFile.getErrors());
					setVarColumnWidth(var, spssFile.gethFile(), spssFile.getErrors());
					setVarAlignment(var, spssFile.gethFile(), spssFile.getErrors());
					setVarRole(var, spssFile.gethFile(), spssFile.getErrors());
					setVarMeasureLevel(var, spssFile.gethFile(), spssFile.getErrors());
					if (var.getLabel() != null && !var.getLabel().isEmpty())
						setVarLabel(var, spssFile.gethFile(), spssFile.getErrors());
					if (var.getAttributes() != null && var.getAttributes().size() > 0)
						addVarAttributes(var, spssFile.gethFile(), spssFile.getErrors());
					if (var.getValues() != null && var.getValues().size() > 0)
						addValueLabelsAttributes(var, spssFile.gethFile(), spssFile.getErrors());

					// Missing values are sent only for a real missing-value format, because
					// SPSS_NO_MISSVAL and SPSS_UNKNOWN both mean there are none.
					if (!var.getMissingFormat().equals(SPSSMissing.SPSS_NO_MISSVAL)
							&& !var.getMissingFormat().equals(SPSSMissing.SPSS_UNKNOWN)) // MissingVal Set
						setVarMissingValues(var, spssFile.gethFile(), spssFile.getErrors());

				} // END-else setVarName == OK
			} // END-for Variables

			// Reached only when every variable was created. commitHeader's result is recorded in
			// the error list but not tested, so setDataMatrix runs either way.
			if (err.equals(SPSSErrors.SPSS_OK)) { // Variables written == OK

				if (spssFile.getMultRespDefsEx() != null && !spssFile.getMultRespDefsEx().isEmpty())
					setMultRespDefs(spssFile);

				if (spssFile.getVarSets() != null && !spssFile.getVarSets().isEmpty())
					setVariableSets(spssFile);

				commitHeader(spssFile.gethFile(), spssFile.getErrors());

				setDataMatrix(spssFile);

			} // END-if commitHeader

			closeWrite(spssFile);

		} else {
			log.warn("writeSPSSFile failed, because file [path:" + filePath + "] could not be opened for writing. error:"
					+ err);
		}

		if (log.isDebugEnabled())
			log.debug("Leaving writeSPSSFile with Number of Errors: [" + spssFile.getErrors().size() + "]");

		// Returns the DTO's own list, so the caller sees the same entries the DTO holds.
		return spssFile.getErrors();

	}

	/**
	 * Opens filePath, fills a new SPSSFileDTO with the header, the variable metadata and all
	 * cases, closes the file and returns the DTO. Returns null when the open fails or when one of
	 * the four counts the data depends on cannot be read. Other read failures only add entries to
	 * the DTO's error list.
	 */
	public SPSSFileDTO readWholeSPSSFile(final String filePath) {

		log.debug("Entering readWholeSPSSFile for file [{}]", () -> filePath);

		SPSSFileDTO spssFile = new SPSSFileDTO(filePath);
		// openRead tries the UTF-8 open first and falls back to the other open; the handle stays
		// in spssFile for all later calls.
		SPSSErrors error = openRead(spssFile);

		if (error.equals(SPSSErrors.SPSS_OK) && spssFile.gethFile() > -1) {

			// These four run in sequence, each only when the previous one returned zero or a
			// negative code. A positive code counts as an error and ends the chain. getVarNames
			// fills the variable list that every later getter walks.
			error = getNumberofCases(spssFile);

			// Integrity Check important variables
			if (error.getNumber() <= 0)
				error = getVarNames(spssFile);

			if (error.getNumber() <= 0)
				error = getEstimatedNofCases(spssFile);

			if (error.getNumber() <= 0)
				error = getCaseSize(spssFile);

			if (error.getNumber() <= 0) {

				// These reads only add errors. Their order matters: getVarFormat sets type,
				// decimals and width, and getVarMissingValues, getVarValueLabels and getDataMatrix
				// later use those to choose between date and number formatting and to size
				// buffers.
				getCaseWeightVar(spssFile);
				getCompression(spssFile);
				getDateVariables(spssFile);
				getFileEncodingAndCodePage(spssFile);
				getIdString(spssFile);
				getInterfaceEncoding(spssFile);
				getFileAttributes(spssFile);

				getMultRespDefsEx(spssFile);
				getVariableSets(spssFile);

				getVarAlignment(spssFile);
				getVarFormat(spssFile);
				getVarMissingValues(spssFile);
				getVarValueLabels(spssFile);
				getVarColumnWidth(spssFile);
				// 250 is the buffer size in bytes for each variable label.
				getVarLabel(spssFile, 250);
				getVarMeasureLevel(spssFile);
				getVarRole(spssFile);
				getVarAttributes(spssFile);

				// Case data is read last because it reuses the variable list and the formats
				// filled in above.
				getDataMatrix(spssFile);

				closeRead(spssFile);

				if (log.isDebugEnabled())
					log.debug("Leaving readWholeSPSSFile with Number of Errors: [" + spssFile.getErrors().size() + "]");

				return spssFile;

			} else {
				log.warn(
						"WARN: Error getting important Data of SPSS File (NumberofCases, VarNames, EstimatedNofCases, CaseSize); NULL returned! Error: {}",
						error);
				// The file was opened, so it is closed before null is returned.
				closeRead(spssFile);
				return null;
			} // Integrity Check important variables
		} else {
			log.warn("WARN: Error during File Import(openRead); NULL returned! Error:" + error);
			return null;
		}
	}

	/**
	 * Writes spssFile.getDataMatrix() after the header is committed. Each inner list is one case,
	 * with values in the order of spssFile.getVariables(), and is followed by one
	 * spssCommitCaseRecord. Writing stops at the first failing value or commit, and a nonzero final
	 * result is added to the errors.
	 */
	private SPSSErrors setDataMatrix(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering setDataMatrix for hFile [" + spssFile.gethFile() + "]");

		SPSSErrors err = null;

		// Looks up a native handle for each variable by name, because the value calls below
		// address variables by handle. err keeps the result of the last lookup, and that result
		// decides whether any case is written.
		for (SPSSVarDTO var : spssFile.getVariables()) {

			DoubleByReference varHandle = new DoubleByReference();

			err = SPSSErrors.fromInt(
					sdll.spssGetVarHandle(spssFile.gethFile(), new NativeString(var.getName(), false).getPointer(), varHandle));

			var.setVarHandle(varHandle.getValue());

		}

		if (err.getNumber() == 0) {

			List<List<Object>> matrix = spssFile.getDataMatrix();

			int rowNum = 1;
			// Each entry is one case (row). rowNum counts cases from 1 for the log messages.
			for (List<Object> row : matrix) {

				int varnum = 0;

				String errorItem = "";

				for (Object item : row) {

					// varnum is incremented as it is read, so after the item at index 0 it holds 1
					// and the log messages show a 1-based column. Items are matched to variables
					// by position, and a row longer than the variable list throws
					// IndexOutOfBoundsException.
					SPSSVarDTO var = spssFile.getVariables().get(varnum++);

					String text = null;
					// A positive var type marks a string variable and zero marks a numeric one;
					// getVarFormat also uses the var type as a fallback width.
					if (var.getVarType() > 0) {

						// A string variable expects a String item; any other type throws
						// ClassCastException here.
						text = (String) item;

						if (text != null && !text.isEmpty()) {

							// Compares the UTF-8 byte length with the declared width. The check
							// only logs, and the value is still passed on. Example: "ä" takes 2
							// bytes, so "ääää" is 8 bytes and exceeds a width of 6.
							if (text.getBytes(StandardCharsets.UTF_8).length > var.getWidth()) {

								if (log.isDebugEnabled())
									log.debug("File: " + spssFile.getFileIdString()
											+ " UTF-8 parsing missmatch at Case(row): " + rowNum + " column:" + varnum
											+ " Value Size (UTF-8 Byte Size) is to large");
							}
						}
						err = SPSSErrors.fromInt(sdll.spssSetValueChar(spssFile.gethFile(), var.getVarHandle(),
								new NativeString(text, false).getPointer()));

					} else {

						// Strings go through the date conversion with the variable's format,
						// Doubles pass through unchanged and Integers are widened. Any other item,
						// including null, makes no native call for this variable and leaves err at
						// its previous value.
						Double d = null;

						if (item instanceof String) {
							d = SPSSTimeUtil.fromDBStringtoSPSSDateDouble((String) item, var.getType(), sdll);
						} else if (item instanceof Double) {
							d = (Double) item;
						} else if (item instanceof Integer) {
							d = ((Integer) item).doubleValue();
						}

						if (d != null)
							err = SPSSErrors
									.fromInt(sdll.spssSetValueNumeric(spssFile.gethFile(), var.getVarHandle(), d));

					}

					// The first failing value ends the row, and errorItem keeps its text for the
					// warning below.
					if (err.getNumber() > 0) {
						errorItem = String.valueOf(item);
						break;
					}

				} // END-for Items

				// A failed value also stops all later rows, so the partly filled case is never
				// committed.
				if (err.getNumber() > 0) {
					log.warn("setDataMatrix failed at Case(row): " + rowNum + " column:" + varnum + " with Error:" + err
							+ " value:" + errorItem);
					break;
				}

				// A case is committed only after all its values are set, and a failed commit stops
				// all further cases.
				err = SPSSErrors.fromInt(sdll.spssCommitCaseRecord(spssFile.gethFile()));
				if (err.getNumber() > 0)
					break;

				rowNum++;

			} // END-For Rows

		} // END-if handle Var

		// Unlike most setters, this records any nonzero code, so a negative code also goes into
		// the error list.
		if (err.getNumber() != 0)
			spssFile.getErrors().add(new SPSSErrorDTO("setDataMatrix", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving setDataMatrix with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Sends the variable's measurement level code. Like the other per-variable setters, it records
	 * only positive codes and returns the status.
	 */
	private SPSSErrors setVarMeasureLevel(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarMeasureLevel for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetVarMeasureLevel(hFile,
				new NativeString(var.getName(), false).getPointer(), var.getMeasureLevel().getNumber()));

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("setVarMeasureLevel", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarMeasureLevel with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Sends the variable's role code; only positive codes are recorded.
	 */
	private SPSSErrors setVarRole(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarRole for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetVarRole(hFile, new NativeString(var.getName(), false).getPointer(),
				var.getRole().getNumber()));

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("setVarRole", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarRole with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Sends the alignment code taken from the DTO; only positive codes are recorded.
	 */
	private SPSSErrors setVarAlignment(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarAlignment for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetVarAlignment(hFile,
				new NativeString(var.getName(), false).getPointer(), var.getAligment().getNumber()));

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("setVarAlignment", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarAlignment with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Sends the display column count, which is separate from the format width used by the format
	 * setters.
	 */
	private SPSSErrors setVarColumnWidth(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarColumnWidth for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetVarColumnWidth(hFile,
				new NativeString(var.getName(), false).getPointer(), var.getColumns()));

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("setVarColumnWidth", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarColumnWidth with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Sets the missing values of one variable. Numeric variables pass three doubles and string
	 * variables pass three strings; the format code decides how many of them the library uses.
	 */
	private SPSSErrors setVarMissingValues(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarMissingValues for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.SPSS_OK;
		if (var.getVarType() == 0) {
			// numeric var type

			try {

				// Slots the format does not need stay 0.0, so a one-value format still passes
				// three numbers.
				Double m1 = 0.0d;
				Double m2 = 0.0d;
				Double m3 = 0.0d;

				// Starts true and turns false as soon as one needed value does not convert as a
				// date; the later conversions are then skipped.
				boolean dateParsed = true;

				// writeSPSSFile guards its call with this same test, so from there the first value
				// is always converted.
				if (!var.getMissingFormat().equals(SPSSMissing.SPSS_NO_MISSVAL)
						&& !var.getMissingFormat().equals(SPSSMissing.SPSS_UNKNOWN)) {

					m1 = SPSSTimeUtil.fromDBStringtoSPSSDateDouble(var.getMissingVal1(), var.getType(), sdll);

					if (m1 == null)
						dateParsed = false;

				}

				// A second value is needed by the two-value, range, three-value and
				// range-plus-value formats.
				if (dateParsed && (var.getMissingFormat().equals(SPSSMissing.SPSS_TWO_MISSVAL)
						|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGE)
						|| var.getMissingFormat().equals(SPSSMissing.SPSS_THREE_MISSVAL)
						|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGEANDVAL))) {

					m2 = SPSSTimeUtil.fromDBStringtoSPSSDateDouble(var.getMissingVal2(), var.getType(), sdll);

					if (m2 == null)
						dateParsed = false;

				}

				// A third value is needed only by the three-value and range-plus-value formats.
				if (dateParsed && (var.getMissingFormat().equals(SPSSMissing.SPSS_THREE_MISSVAL)
						|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGEANDVAL))) {

					m3 = SPSSTimeUtil.fromDBStringtoSPSSDateDouble(var.getMissingVal3(), var.getType(), sdll);

					if (m3 == null)
						dateParsed = false;

				}

				// When every needed value converted as a date, the converted doubles are sent.
				// Otherwise all three strings are parsed as plain numbers, and a null string gives
				// 0.0; for example "-9" becomes -9.0.
				if (dateParsed) {

					err = SPSSErrors.fromInt(sdll.spssSetVarNMissingValues(hFile,
							new NativeString(var.getName(), false).getPointer(), var.getMissingFormat().getNumber(), m1, m2,
							m3));

				} else {

					// no date values: parse the missing values as plain numbers
					err = SPSSErrors
							.fromInt(sdll.spssSetVarNMissingValues(hFile, new NativeString(var.getName(), false).getPointer(),
									var.getMissingFormat().getNumber(),
									var.getMissingVal1() != null ? Double.parseDouble(var.getMissingVal1()) : 0.0d,
									var.getMissingVal2() != null ? Double.parseDouble(var.getMissingVal2()) : 0.0d,
									var.getMissingVal3() != null ? Double.parseDouble(var.getMissingVal3()) : 0.0d));

				}

			} catch (Exception e) {

				log.error("VarType [" + var.getType() + "] of variable [" + var.getName()
						+ "] id a Date Format, but parsing into SPSS Date failed. Please Check Date Format. Exception: {}",
						e);

				// Any exception lands here, including a NumberFormatException from the
				// plain-number parse, and it is reported as SPSS_INVALID_DATE even for variables
				// without a date format.
				err = SPSSErrors.SPSS_INVALID_DATE;

			} // Parsing Exception

		} else {
			// ctype var type

			err = SPSSErrors.fromInt(sdll.spssSetVarCMissingValues(hFile, new NativeString(var.getName(), false).getPointer(),
					var.getMissingFormat().getNumber(),
					var.getMissingVal1() != null ? new NativeString(var.getMissingVal1(), false).getPointer() : null,
					var.getMissingVal2() != null ? new NativeString(var.getMissingVal2(), false).getPointer() : null,
					var.getMissingVal3() != null ? new NativeString(var.getMissingVal3(), false).getPointer() : null));

		} // ctype var type

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("setVarMissingValues", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarMissingValues with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Adds one value label for each entry in var.getValues() and stops at the first failure. For
	 * numeric variables each value is first offered to the date conversion, and when that yields a
	 * number, label.setValue overwrites the DTO's value with it, so the input DTO is changed.
	 */
	private SPSSErrors addValueLabelsAttributes(final SPSSVarDTO var, final int hFile,
			final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering addValueLabelsAttributes for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.SPSS_OK;

		for (SPSSValueLabelDTO label : var.getValues()) {

			// Checked at the top of each pass, so a failed native call ends the loop before the
			// next label is sent.
			if (err.getNumber() > 0)
				break;

			if (var.getVarType() == 0) {
				// numeric label

				Double d = null;
				try {

					// Example: if the conversion returns 12345.0, the value becomes "12345.0" and
					// is parsed back to that double. Otherwise the value must already be a plain
					// number, such as "3".
					Double date = SPSSTimeUtil.fromDBStringtoSPSSDateDouble(label.getValue(), var.getType(), sdll);

					if (date != null)
						label.setValue(String.valueOf(date));

					d = Double.parseDouble(label.getValue());

				} catch (Exception e) {

					log.error("VarType [" + var.getType() + "] of variable [" + var.getName()
							+ "] id a Date Format, but parsing into SPSS Date failed. Please Check Date Format");

					// Any parse failure is reported as SPSS_INVALID_DATE, and the break skips the
					// remaining labels without making a native call.
					err = SPSSErrors.SPSS_INVALID_DATE;
					break;
				}

				err = SPSSErrors.fromInt(sdll.spssSetVarNValueLabel(hFile, new NativeString(var.getName(), false).getPointer(),
						d, new NativeString(label.getLabel(), false).getPointer()));

			} else {
				// c-label

				err = SPSSErrors.fromInt(sdll.spssSetVarCValueLabel(hFile, new NativeString(var.getName(), false).getPointer(),
						new NativeString(label.getValue(), false).getPointer(),
						new NativeString(label.getLabel(), false).getPointer()));

			}

		}

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("addValueLabelsAttributes", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving addValueLabelsAttributes with Message [" + err.name() + "]");

		return err;
	}

	/**
	 * Adds the variable's attributes one call at a time. A label with a bracketed index such as
	 * "Color[3]" is sent as name "Color" with index 3, and any other label is sent whole with
	 * index -1. The DTO's label is overwritten with the bare name.
	 */
	private SPSSErrors addVarAttributes(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering addVarAttributes for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.SPSS_OK;

		for (SPSSValueLabelDTO attr : var.getAttributes()) {

			// Example: "Color[3]" splits on "[" into "Color" and "3]". A label containing two "["
			// gives three parts and keeps index -1.
			String arr[] = attr.getLabel().split("\\[");
			int num = -1;

			if (arr.length == 2) {

				// The second part must hold digits followed by "]", so "A[x]" keeps its full label
				// and index -1. replaceAll then removes the "]" before the number is parsed.
				if (arr[1].matches(".*\\d+\\].*")) {

					attr.setLabel(arr[0]);
					num = Integer.parseInt(arr[1].replaceAll("\\]", "").trim());

				}

			}

			// The failure check comes after the label is parsed, so the next attribute's label has
			// already been rewritten when the loop stops.
			if (err.getNumber() > 0)
				break;

			err = SPSSErrors.fromInt(sdll.spssAddVarAttribute(hFile, new NativeString(var.getName(), false).getPointer(),
					new NativeString(attr.getLabel(), false).getPointer(), num,
					new NativeString(attr.getValue(), false).getPointer()));

		}

		// Records any nonzero code, under an empty variable name rather than the variable's own
		// name.
		if (err.getNumber() != 0)
			errors.add(new SPSSErrorDTO("addVarAttributes", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving addVarAttributes with Message [" + err.name() + "]");

		return err;
	}

	/**
	 * Adds each file attribute whose value starts with "@" in its own call, numbering them upward
	 * from fileAttributes.length. With 11 texts the first gets index 11 and the next 12.
	 * Attributes without "@" are skipped and use no index, and the loop stops after the first
	 * failing call.
	 */
	private SPSSErrors addFileAttributes(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering addFileAttributes for hFile [" + spssFile.gethFile() + "]");

		SPSSErrors err = SPSSErrors.SPSS_OK;

		int i = fileAttributes.length;
		for (SPSSValueLabelDTO attr : spssFile.getAttributes()) {

			if (err.getNumber() > 0)
				break;

			if (attr.getValue().startsWith("@"))
				err = SPSSErrors.fromInt(sdll.spssAddFileAttribute(spssFile.gethFile(),
						new NativeString(attr.getLabel(), false).getPointer(), i++,
						new NativeString(attr.getValue(), false).getPointer()));

		}

		if (err.getNumber() != 0)
			spssFile.getErrors().add(new SPSSErrorDTO("addFileAttributes", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving addFileAttributes with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Passes the stored multiple-response definition text in one call; nonzero codes are recorded.
	 */
	private SPSSErrors setMultRespDefs(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering setMultRespDefs for hFile [" + spssFile.gethFile() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetMultRespDefs(spssFile.gethFile(),
				new NativeString(spssFile.getMultRespDefsEx(), false).getPointer()));

		if (err.getNumber() != 0)
			spssFile.getErrors().add(new SPSSErrorDTO("setMultRespDefs", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving setMultRespDefs with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Passes the stored variable-set text in one call; nonzero codes are recorded.
	 */
	private SPSSErrors setVariableSets(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering setVariableSets for hFile [" + spssFile.gethFile() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetVariableSets(spssFile.gethFile(),
				new NativeString(spssFile.getVarSets(), false).getPointer()));

		if (err.getNumber() != 0)
			spssFile.getErrors().add(new SPSSErrorDTO("setVariableSets", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVariableSets with Message [" + err.name() + "]");

		return err;

	}

	// ##############################################
	// ### [SPSSSETTERS] #############################
	// ##############################################
	private SPSSErrors setInterfaceEncoding() {

		if (log.isDebugEnabled())
			log.info("Entering setInterfaceEncoding to SPSSPageEncoding.SPSS_ENCODING_UTF8");

		// Switches the library's interface to UTF-8 for all later calls. It is called only from
		// the constructor, and its result is only logged, never added to an error list.
		SPSSErrors err = SPSSErrors
				.fromInt(sdll.spssSetInterfaceEncoding(SPSSPageEncoding.SPSS_ENCODING_UTF8.getNumber()));

		if (log.isDebugEnabled())
			log.info("Leaving setInterfaceEncoding with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Writes the file's id string, or "missingIDString" when the DTO has none; nonzero codes are
	 * recorded.
	 */
	private SPSSErrors setIdString(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering setIdString for hFile [" + spssFile.gethFile() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetIdString(spssFile.gethFile(),
				new NativeString(spssFile.getFileIdString() != null ? spssFile.getFileIdString() : "missingIDString",
						false).getPointer()));
		if (err.getNumber() != 0)
			spssFile.getErrors().add(new SPSSErrorDTO("setIdString", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving setIdString with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Writes the compression code taken from the DTO; positive codes are recorded.
	 */
	private SPSSErrors setCompression(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering setCompression for hFile [" + spssFile.gethFile() + "]");

		SPSSErrors err = SPSSErrors
				.fromInt(sdll.spssSetCompression(spssFile.gethFile(), spssFile.getCompression().getNumber()));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("setCompression", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving setCompression with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Replaces the file attributes in one call, using two parallel arrays of names and texts. The
	 * first eleven pairs are $VariableView2[01] to [11] with the fileAttributes texts. Each
	 * attribute whose value starts with "@" gets the next $VariableView2 index; any other
	 * attribute keeps its own name, unless that name starts with "$", in which case it is left
	 * out.
	 */
	private SPSSErrors setFileAttributes(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering setFileAttributes for hFile [" + spssFile.gethFile() + "]");

		ArrayList<String> attrNames = new ArrayList<String>();
		ArrayList<String> attrText = new ArrayList<String>(Arrays.asList(fileAttributes));

		int count = 0;
		// Indexes are padded to two digits: 1 gives "[01]" and 10 gives "[10]". After the loop
		// count holds 11.
		for (int i = 1; i <= fileAttributes.length; i++) {

			if (i < 10) {
				attrNames.add("$VariableView2[0" + i + "]");
			} else {
				attrNames.add("$VariableView2[" + i + "]");
			}
			count = i;
		}

		for (SPSSValueLabelDTO attr : spssFile.getAttributes()) {

			// For the first such attribute ++count turns 11 into 12, so it is named
			// $VariableView2[12] and its own label is not used.
			if (attr.getValue().startsWith("@")) {

				// add []
				if (++count < 10) {
					attrNames.add("$VariableView2[0" + count + "]");
				} else {
					attrNames.add("$VariableView2[" + count + "]");
				}
				attrText.add(attr.getValue().trim());

			} else {

				// Attributes whose names start with "$" and whose values do not start with "@" are
				// dropped.
				if (!attr.getLabel().startsWith("$")) {
					attrNames.add(attr.getLabel().trim());
					attrText.add(attr.getValue().trim());
				}
			}

		}

		// Both arrays always have the same length, and that length is passed as the count.
		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetFileAttributes(spssFile.gethFile(),
				new StringArray(attrNames.toArray(new String[attrNames.size()])),
				new StringArray(attrText.toArray(new String[attrText.size()])), attrNames.size()));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("setFileAttributes", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving setFileAttributes with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Creates the variable in the header from its name and var type. Every later setter for this
	 * variable refers to it by this name.
	 */
	private SPSSErrors setVarName(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarName for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.fromInt(
				sdll.spssSetVarName(hFile, new NativeString(var.getName(), false).getPointer(), var.getVarType()));

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("setVarName", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarName with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Sets the variable label; writeSPSSFile calls it only when the label is not empty. Any
	 * nonzero code is recorded.
	 */
	private SPSSErrors setVarLabel(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarLabel for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetVarLabel(hFile, new NativeString(var.getName(), false).getPointer(),
				new NativeString(var.getLabel(), false).getPointer()));

		if (err.getNumber() != 0)
			errors.add(new SPSSErrorDTO("setVarLabel", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarLabel with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Replaces a variable's attributes in one call, using trimmed name and text arrays built
	 * together. The count passed is the size of the attribute list, which equals both array
	 * lengths.
	 */
	private SPSSErrors setVarAttributes(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarAttributes for var [" + var.getName() + "]");

		ArrayList<String> attrNames = new ArrayList<String>();
		ArrayList<String> attrText = new ArrayList<String>();

		for (SPSSValueLabelDTO attr : var.getAttributes()) {

			attrNames.add(attr.getLabel().trim());
			attrText.add(attr.getValue().trim());

		}

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetVarAttributes(hFile,
				new NativeString(var.getName(), false).getPointer(),
				new StringArray(attrNames.toArray(new String[attrNames.size()])),
				new StringArray(attrText.toArray(new String[attrText.size()])), var.getAttributes().size()));

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("setVarAttributes", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarAttributes with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Ends the header definition. The definitions sent before it make up the header, and the case
	 * writes that follow are made against it.
	 */
	private SPSSErrors commitHeader(final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering commitHeader for handle [" + hFile + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssCommitHeader(hFile));

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("commitHeader", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving commitHeader with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Sets the print format from the variable's type code, decimals and width; positive codes are
	 * recorded.
	 */
	private SPSSErrors setVarPrintFormat(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarPrintFormat for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetVarPrintFormat(hFile,
				new NativeString(var.getName(), false).getPointer(), var.getType().getNumber(), var.getDecimals(),
				var.getWidth()));

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("setVarPrintFormat", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarPrintFormat with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Sets the write format from the same type code, decimals and width as the print format;
	 * positive codes are recorded.
	 */
	private SPSSErrors setVarWriteFormat(final SPSSVarDTO var, final int hFile, final List<SPSSErrorDTO> errors) {

		if (log.isDebugEnabled())
			log.debug("Entering setVarWriteFormat for var [" + var.getName() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssSetVarWriteFormat(hFile,
				new NativeString(var.getName(), false).getPointer(), var.getType().getNumber(), var.getDecimals(),
				var.getWidth()));

		if (err.getNumber() > 0)
			errors.add(new SPSSErrorDTO("setVarWriteFormat", var.getName(), err));

		if (log.isDebugEnabled())
			log.debug("Leaving setVarWriteFormat with Message [" + err.name() + "]");

		return err;

	}

	// ##############################################
	// ### [SPSSHELPER FUNCTIONS] ####################
	// ##############################################

	private SPSSErrors getDataMatrix(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getDataMatrix for hFile [" + spssFile.gethFile() + "]");

		// Reads every case into spssFile's data matrix as a list of rows of Integer, Double or
		// String cells, then stores a JSON copy. The latest status is returned.
		SPSSErrors err = null;

		// A file reporting zero cases falls back to the estimated count. The read loop below then
		// runs at most that many times.
		if (spssFile.getNumberOfCases() == 0 && spssFile.getEstimatedNofCases() != 0) {

			spssFile.setNumberOfCases(spssFile.getEstimatedNofCases());

		}

		// Reading needs a positive case count, a positive variable count and a non-empty variable
		// list. Otherwise nothing is read, and SPSS_NO_VARIABLES is returned without an entry in
		// the error list.
		if (spssFile.getNumberOfCases() > 0 && spssFile.getNumberOfVariables() > 0 && spssFile.getVariables() != null
				&& spssFile.getVariables().size() > 0) {

			// Same handle lookup as in setDataMatrix; the value reads below take the handle, not
			// the name.
			for (SPSSVarDTO var : spssFile.getVariables()) {

				DoubleByReference varHandle = new DoubleByReference();

				err = SPSSErrors.fromInt(
						sdll.spssGetVarHandle(spssFile.gethFile(), new NativeString(var.getName(), false).getPointer(), varHandle));

				var.setVarHandle(varHandle.getValue());

			}

			// A failed handle lookup is recorded and ends the read before any case.
			if (err != null && !err.equals(SPSSErrors.SPSS_OK)) {
				log.error("ERROR Reading SPSS DataMatrix: " + err);
				spssFile.getErrors().add(new SPSSErrorDTO("getDataMatrix", "", err));
				return err;

			}

			// Cases are read in order, one spssReadCaseRecord per pass. cas only counts and never
			// addresses a case. The end of the file or a failed read ends the loop.
			for (int cas = 1; cas <= spssFile.getNumberOfCases(); cas++) {

				// Progress is printed to standard error every 1000 cases, at 1000, 2000 and so on.
				if (cas % 1000 == 0)
					System.err.println(cas);

				// Positive codes are recorded, and any code other than OK, including a negative
				// one, ends the loop without adding a row.
				err = SPSSErrors.fromInt(sdll.spssReadCaseRecord(spssFile.gethFile()));
				if (err.getNumber() > 0)
					spssFile.getErrors().add(new SPSSErrorDTO("getDataMatrix", "", err));
				if (!err.equals(SPSSErrors.SPSS_OK))
					break;

				List<Object> resVector = new ArrayList<>();

				for (SPSSVarDTO var : spssFile.getVariables()) {

					if (var.getVarType() == 0) { // doubleByRef

						DoubleByReference value = new DoubleByReference();

						// Each value read overwrites err, but a failed value does not stop the
						// row.
						err = SPSSErrors.fromInt(sdll.spssGetValueNumeric(spssFile.gethFile(), var.getVarHandle(), value));

						double res = value.getValue();

						// Values of date-formatted variables become strings through SPSSTimeUtil;
						// a null result means the value is handled as a number.
						String vart = SPSSTimeUtil.fromSPSSDateToDBString(res, var.getType(), sdll);

						if (vart != null)
							resVector.add(vart);
						else {
							// Only -Double.MAX_VALUE passes this test, because negating it gives
							// Double.MAX_VALUE; that value is stored as an empty string.
							if (res * -1 == Double.MAX_VALUE) { // system missing value

								resVector.add("");

							} else {

								// With zero decimals a whole value within the int range is stored
								// as Integer, so the JSON shows 3 rather than 3.0. A value of 3.5
								// or 1.0E10 stays Double, and variables with decimals always give
								// Double.
								if (var.getDecimals() == 0) {

									if (res == (int) res) {

										resVector.add(Integer.valueOf((int) res));

									} else {

										resVector.add(Double.valueOf(res));

									}

								} else {

									resVector.add(Double.valueOf(res));

								}

							}

						}

					} else {

						// Example: a width of 8 gives a 28-byte buffer.
						int width = var.getWidth() + 20; // width plus some extra buffer

						byte[] resB = new byte[width];

						err = SPSSErrors.fromInt(sdll.spssGetValueChar(spssFile.gethFile(), var.getVarHandle(), resB, width));

						// String.trim removes every char up to U+0020, so both trailing blanks and
						// the NUL bytes left in the buffer are stripped.
						resVector.add(new String(resB, StandardCharsets.UTF_8).trim());
					}

				} // END foreach Variable

				// resVector always holds one entry per listed variable, so this compares the list
				// size with the count taken from getVarNames. On a mismatch the rows read so far
				// are cleared and the loop ends.
				if (resVector.size() != spssFile.getNumberOfVariables()) {

					log.error(
							"ERROR: Reading Matrix Data failure - vectorsize and number of variables are not equal - vector not added to matrix - returning empty matrix");

					err = SPSSErrors.SPSS_INVALID_VARSETDEF;

					spssFile.getDataMatrix().clear();

					break;

				} else {

					spssFile.getDataMatrix().add(resVector);

				}

			} // END foreach Case

			log.trace("setDataMatrix to JSON Start");

			// JSON is built only when the matrix holds exactly getNumberOfCases rows. A read that
			// ended early leaves no JSON, for example after falling back to an estimate that was
			// too high.
			if (spssFile.getDataMatrix() != null && spssFile.getDataMatrix().size() == spssFile.getNumberOfCases()) {

				Appendable appendable = new StringBuilder();
				Gson gson = new Gson();
				// Gson writes the rows into the StringBuilder, with Integer and Double cells as
				// JSON numbers and strings as JSON strings.
				gson.toJson(spssFile.getDataMatrix(), appendable);
				spssFile.setDataMatrixJson(appendable.toString());

			} else {

				log.error("ERROR: No json string set, Matrixlength != NumberOfCases");

			}

			log.trace("setDataMatrix to JSON End");

		} else {

			log.warn("WARN: SPSSFile has no Variables or Cases -> Matrix Import aborted");
			err = SPSSErrors.SPSS_NO_VARIABLES;

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getDataMatrix with Message [" + (err != null ? err.name() : null) + "]");

		return err;

	}

	/**
	 * Opens the file for reading, trying the UTF-8 variant first. u8 records whether that variant
	 * succeeded, and openAppend and openWrite use it to pick their own variant. A null password is
	 * replaced by an empty one before either call.
	 */
	private SPSSErrors openRead(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering openRead file [" + spssFile.getFilepath() + "]");

		PointerByReference hFile = new PointerByReference();

		if (spssFile.getPassword() == null)
			spssFile.setPassword("");

		// Reset first, so that a failed UTF-8 open leaves false even if the DTO is reused.
		spssFile.setU8(false);

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssOpenReadU8Ex(new NativeString(spssFile.getFilepath(), false).getPointer(),
				new NativeString(spssFile.getPassword(), false).getPointer(), hFile));

		if (err.equals(SPSSErrors.SPSS_OK)) {
			spssFile.setU8(true);
		} else {
			// The same reference is reused for the fallback, and only this second call's status is
			// kept.
			err = SPSSErrors.fromInt(sdll.spssOpenReadEx(new NativeString(spssFile.getFilepath(), false).getPointer(),
					new NativeString(spssFile.getPassword(), false).getPointer(), hFile));
		}

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("openRead", "", err));
		else {

			// The handle is read as an int from the start of the memory slot the library wrote
			// into.
			spssFile.sethFile(hFile.getPointer().getInt(0L));

		}

		if (log.isDebugEnabled())
			log.debug("Leaving openRead with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Closes the read handle; positive codes are recorded, and the DTO keeps the old handle
	 * number.
	 */
	private SPSSErrors closeRead(SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering closeRead for hFile [" + spssFile.gethFile() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssCloseRead(spssFile.gethFile()));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("closeRead", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving closeRead with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Opens an existing file for appending, using the UTF-8 variant when u8 is set. On success the
	 * new handle replaces the one stored in the DTO.
	 */
	private SPSSErrors openAppend(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering openAppend file [" + spssFile.getFilepath() + "]");

		PointerByReference hFile = new PointerByReference();

		if (spssFile.getPassword() == null)
			spssFile.setPassword("");

		SPSSErrors err;
		if (!spssFile.isU8()) {

			err = SPSSErrors.fromInt(sdll.spssOpenAppendEx(new NativeString(spssFile.getFilepath(), false).getPointer(),
					new NativeString(spssFile.getPassword(), false).getPointer(), hFile));

		} else {

			err = SPSSErrors.fromInt(sdll.spssOpenAppendU8Ex(new NativeString(spssFile.getFilepath(), false).getPointer(),
					new NativeString(spssFile.getPassword(), false).getPointer(), hFile));

		}

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("openAppend", "", err));
		else
			spssFile.sethFile(hFile.getPointer().getInt(0L));

		if (log.isDebugEnabled())
			log.debug("Leaving openAppend with Message [" + err.name() + "]");

		return err;
	}

	/**
	 * Closes the append handle; positive codes are recorded.
	 */
	private SPSSErrors closeAppend(SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering closeAppend for hFile [" + spssFile.gethFile() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssCloseAppend(spssFile.gethFile()));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("closeAppend", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving closeAppend with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Opens a new file for writing through one of four calls. u8 picks the UTF-8 or the other
	 * variant, and a password that is blank after trimming picks the plain call over the Ex call
	 * that takes a password; for example, a password of two spaces uses spssOpenWrite.
	 */
	private SPSSErrors openWrite(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering openWrite file [" + spssFile.getFilepath() + "]");

		PointerByReference hFile = new PointerByReference();

		if (spssFile.getPassword() == null)
			spssFile.setPassword("");

		SPSSErrors err;
		if (!spssFile.isU8()) {

			if (spssFile.getPassword().trim().equals("")) {
				err = SPSSErrors.fromInt(sdll.spssOpenWrite(new NativeString(spssFile.getFilepath(), false).getPointer(), hFile));
			} else {
				err = SPSSErrors.fromInt(sdll.spssOpenWriteEx(new NativeString(spssFile.getFilepath(), false).getPointer(),
						new NativeString(spssFile.getPassword(), false).getPointer(), hFile));
			}

		} else {

			if (spssFile.getPassword().trim().equals("")) {
				err = SPSSErrors
						.fromInt(sdll.spssOpenWriteU8(new NativeString(spssFile.getFilepath(), false).getPointer(), hFile));
			} else {
				err = SPSSErrors.fromInt(sdll.spssOpenWriteU8Ex(new NativeString(spssFile.getFilepath(), false).getPointer(),
						new NativeString(spssFile.getPassword(), false).getPointer(), hFile));
			}

		}

		if (err.getNumber() > 0) {

			spssFile.getErrors().add(new SPSSErrorDTO("openWrite", "", err));

		} else {
			spssFile.sethFile(hFile.getPointer().getInt(0L));

		}

		if (log.isDebugEnabled())
			log.debug("Leaving openWrite with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Closes the write handle; writeSPSSFile calls it after any successful open.
	 */
	private SPSSErrors closeWrite(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering closeWrite for hFile [" + spssFile.gethFile() + "]");

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssCloseWrite(spssFile.gethFile()));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("closeWrite", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving closeWrite with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Reads the names and types of all variables in one call, builds one SPSSVarDTO for each, and
	 * frees the native arrays. Every later getter looks variables up by these names.
	 */
	private SPSSErrors getVarNames(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarNames for hFile [" + spssFile.gethFile() + "]");

		PointerByReference varNum = new PointerByReference();
		PointerByReference varNames = new PointerByReference();
		PointerByReference varTypes = new PointerByReference();

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVarNames(spssFile.gethFile(), varNum, varNames, varTypes));
		if (err.equals(SPSSErrors.SPSS_OK)) {

			// The count is read as an int from the memory of the reference slot.
			spssFile.setNumberOfVariables(varNum.getPointer().getInt(0L));
			if (spssFile.getNumberOfVariables() > 0) {

				List<String> names = createListFromTrippleCharPointer(spssFile.getNumberOfVariables(), varNames);
				List<Integer> types = getListFromIntArray(spssFile.getNumberOfVariables(), varTypes);

				for (int i = 0; i < spssFile.getNumberOfVariables(); i++) {

					SPSSVarDTO var = new SPSSVarDTO();
					var.setName(names.get(i));
					var.setVarType(types.get(i));
					// Positions are 1-based, so the first variable gets 1.
					var.setPosition(i + 1);

					spssFile.getVariables().add(var);
				}

			}

			// The arrays are freed after they are copied, also when the count is zero.
			sdll.spssFreeVarNames(varNames.getValue(), varTypes.getValue(), varNum.getPointer().getInt(0L));

		}

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getVarNames", "", err));

		if (log.isDebugEnabled())
			log.debug("Leaving getVarNames with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Reads the alignment of each variable with a non-empty name. The per-variable getters that
	 * follow share this shape: they skip the work and warn when there are no variables or no
	 * handle, and on exit they log how many errors they added.
	 */
	private void getVarAlignment(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarAlignment for hFile [" + spssFile.gethFile() + "]");

		int errLength = spssFile.getErrors().size();
		if (spssFile != null && spssFile.getVariables() != null && spssFile.getVariables().size() > 0
				&& spssFile.gethFile() > -1) {

			for (SPSSVarDTO var : spssFile.getVariables()) {

				if (var.getName() != null && !var.getName().isEmpty()) {

					PointerByReference alignment = new PointerByReference();
					SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVarAlignment(spssFile.gethFile(),
							new NativeString(var.getName(), false).getPointer(), alignment));

					if (err.getNumber() > 0)
						spssFile.getErrors().add(new SPSSErrorDTO("getVarAlignment", var.getName(), err));
					else
						var.setAligment(SPSSAligment.fromInt(alignment.getPointer().getInt(0L)));

				} // Check if SpssVar has a name

			} // for Vars

		} else {

			log.warn("WARN: SPSS File is empty, has no variables or hFile Number is not set!");

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVarAlignment with Number of Errors: ["
					+ (spssFile.getErrors().size() - errLength) + "]");

	}

	/**
	 * Reads each named variable's missing-value format and values into the DTO as strings. Numeric
	 * variables use the numeric call first; string variables, and numeric ones that this call
	 * rejects with SPSS_NUME_EXP, use the string call. Numeric values become date strings when
	 * every needed one converts, and number strings otherwise.
	 */
	private void getVarMissingValues(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarMissingValues for hFile [" + spssFile.gethFile() + "]");

		int errLength = spssFile.getErrors().size();
		if (spssFile != null && spssFile.getVariables() != null && spssFile.getVariables().size() > 0
				&& spssFile.gethFile() > -1) {

			for (SPSSVarDTO var : spssFile.getVariables()) {

				// Starts as SPSS_UNKNOWN, so a numeric variable skips the string branch below
				// unless the numeric call returned SPSS_NUME_EXP.
				SPSSErrors err = SPSSErrors.SPSS_UNKNOWN;

				if (var.getName() != null && !var.getName().isEmpty()) {

					IntByReference missingFormat = new IntByReference();
					PointerByReference missingVal1 = new PointerByReference();
					PointerByReference missingVal2 = new PointerByReference();
					PointerByReference missingVal3 = new PointerByReference();
					// numericals value Double
					if (var.getVarType() == 0) {

						err = SPSSErrors.fromInt(sdll.spssGetVarNMissingValues(spssFile.gethFile(),
								new NativeString(var.getName(), false).getPointer(), missingFormat, missingVal1, missingVal2,
								missingVal3));

						if (err.equals(SPSSErrors.SPSS_OK)) {

							var.setMissingFormat(SPSSMissing.fromInt(missingFormat.getPointer().getInt(0L)));

							// Missing exist
							if (!var.getMissingFormat().equals(SPSSMissing.SPSS_UNKNOWN)
									&& !var.getMissingFormat().equals(SPSSMissing.SPSS_NO_MISSVAL)) {

								String m1 = null;
								String m2 = null;
								String m3 = null;

								boolean dateParsed = true;

								// This repeats the enclosing test, so the first value is always
								// converted.
								if (!var.getMissingFormat().equals(SPSSMissing.SPSS_NO_MISSVAL)
										&& !var.getMissingFormat().equals(SPSSMissing.SPSS_UNKNOWN)) {

									// Date and Double
									m1 = SPSSTimeUtil.fromSPSSDateToDBString(missingVal1.getPointer().getDouble(0L),
											var.getType(), sdll);

									if (m1 == null)
										dateParsed = false;

								}

								// A second value is read for the two-value, range, three-value and
								// range-plus-value formats, and a third only for the last two.
								if (dateParsed && (var.getMissingFormat().equals(SPSSMissing.SPSS_TWO_MISSVAL)
										|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGE)
										|| var.getMissingFormat().equals(SPSSMissing.SPSS_THREE_MISSVAL)
										|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGEANDVAL))) {

									m2 = SPSSTimeUtil.fromSPSSDateToDBString(missingVal2.getPointer().getDouble(0L),
											var.getType(), sdll);

									if (m2 == null)
										dateParsed = false;

								}

								if (dateParsed && (var.getMissingFormat().equals(SPSSMissing.SPSS_THREE_MISSVAL)
										|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGEANDVAL))) {

									m3 = SPSSTimeUtil.fromSPSSDateToDBString(missingVal3.getPointer().getDouble(0L),
											var.getType(), sdll);

									if (m3 == null)
										dateParsed = false;

								}

								// Date strings are kept only when every needed value converted.
								if (dateParsed && !var.getMissingFormat().equals(SPSSMissing.SPSS_NO_MISSVAL)
										&& !var.getMissingFormat().equals(SPSSMissing.SPSS_UNKNOWN)) {

									var.setMissingVal1(m1);
									var.setMissingVal2(m2);
									var.setMissingVal3(m3);

								} else {

									// With 0 decimals, 99.0 gives "99" and 99.5 gives "99.5"; with
									// 2 decimals, 99.0 gives "99.0". Each double is read from the
									// slot the library wrote into.
									var.setMissingVal1(
											(var.getDecimals() == 0 && (missingVal1.getPointer().getDouble(0L) == (int) missingVal1.getPointer().getDouble(0L)))
													? String.valueOf((int) missingVal1.getPointer().getDouble(0L))
													: String.valueOf(missingVal1.getPointer().getDouble(0L)));

									if (var.getMissingFormat().equals(SPSSMissing.SPSS_TWO_MISSVAL)
											|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGE)
											|| var.getMissingFormat().equals(SPSSMissing.SPSS_THREE_MISSVAL)
											|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGEANDVAL)) {

										var.setMissingVal2(
												(var.getDecimals() == 0 && (missingVal2.getPointer().getDouble(0L) == (int) missingVal2.getPointer().getDouble(0L)))
														? String.valueOf((int) missingVal2.getPointer().getDouble(0L))
														: String.valueOf(missingVal2.getPointer().getDouble(0L)));

										if (var.getMissingFormat().equals(SPSSMissing.SPSS_THREE_MISSVAL)
												|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGEANDVAL)) {

											var.setMissingVal3(
													(var.getDecimals() == 0
															&& (missingVal3.getPointer().getDouble(0L) == (int) missingVal3.getPointer().getDouble(0L)))
																	? String.valueOf((int) missingVal3.getPointer().getDouble(0L))
																	: String.valueOf(missingVal3.getPointer().getDouble(0L)));

										}

									}

								}

							} // END Missing N Exist

						} // SPSS Missing OK
					}

					// String value
					if (var.getVarType() != 0 || err.equals(SPSSErrors.SPSS_NUME_EXP)) {

						// Reached for string variables, and for numeric ones whose numeric request
						// returned SPSS_NUME_EXP. The format is then read again from this call. The
						// library writes each value, up to 8 bytes and a NUL, into a buffer.
						byte[] cMissingVal1 = new byte[9];
						byte[] cMissingVal2 = new byte[9];
						byte[] cMissingVal3 = new byte[9];
						err = SPSSErrors.fromInt(sdll.spssGetVarCMissingValues(spssFile.gethFile(),
								new NativeString(var.getName(), false).getPointer(), missingFormat, cMissingVal1, cMissingVal2,
								cMissingVal3));

						if (err.equals(SPSSErrors.SPSS_OK)) {

							var.setMissingFormat(SPSSMissing.fromInt(missingFormat.getPointer().getInt(0L)));

							// Missing exist
							if (!var.getMissingFormat().equals(SPSSMissing.SPSS_UNKNOWN)
									&& !var.getMissingFormat().equals(SPSSMissing.SPSS_NO_MISSVAL)) {

								// Native.toString reads each buffer up to its first NUL.
								var.setMissingVal1(Native.toString(cMissingVal1));

								if (var.getMissingFormat().equals(SPSSMissing.SPSS_TWO_MISSVAL)
										|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGE)
										|| var.getMissingFormat().equals(SPSSMissing.SPSS_THREE_MISSVAL)
										|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGEANDVAL)) {

									var.setMissingVal2(Native.toString(cMissingVal2));

									if (var.getMissingFormat().equals(SPSSMissing.SPSS_THREE_MISSVAL)
											|| var.getMissingFormat().equals(SPSSMissing.SPSS_MISS_RANGEANDVAL)) {

										var.setMissingVal3(Native.toString(cMissingVal3));
									}
								}

							}

						} // SPSS Missing OK

					} // end C-String Missing Values

					if (err.getNumber() > 0)
						spssFile.getErrors().add(new SPSSErrorDTO("getVarMissingValues", var.getName(), err));

				} // Check if SpssVar has a name

			} // for Vars

		} else {

			log.warn("WARN: SPSS File is empty, has no variables or hFile Number is not set!");

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVarMissingValues with Number of Errors: ["
					+ (spssFile.getErrors().size() - errLength) + "]");

	}

	/**
	 * Sets type, decimals and width of each variable from its write format, or from its print
	 * format when the write-format call does not return OK.
	 */
	private void getVarFormat(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarFormat for hFile [" + spssFile.gethFile() + "]");

		int errLength = spssFile.getErrors().size();
		if (spssFile != null && spssFile.getVariables() != null && spssFile.getVariables().size() > 0
				&& spssFile.gethFile() > -1) {

			for (SPSSVarDTO var : spssFile.getVariables()) {

				IntByReference type = new IntByReference();
				IntByReference dec = new IntByReference();
				IntByReference width = new IntByReference();

				SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVarWriteFormat(spssFile.gethFile(),
						new NativeString(var.getName(), false).getPointer(), type, dec, width));

				if (!err.equals(SPSSErrors.SPSS_OK)) { // Get PrintFormat if no WriteFormat

					err = SPSSErrors.fromInt(sdll.spssGetVarPrintFormat(spssFile.gethFile(),
							new NativeString(var.getName(), false).getPointer(), type, dec, width));

				}

				if (err.equals(SPSSErrors.SPSS_OK)) {

					// A string variable, or a numeric one whose type code is 0 or less, is stored
					// as SPSS_FMT_A with 0 decimals. The width falls back from the format width to
					// the var type and then to 12, so a string variable with var type 8 and format
					// width 0 gets width 8.
					if (!(type.getValue() > 0 && var.getVarType() == 0)) {
						// string variable
						var.setType(SPSSVarTypes.SPSS_FMT_A);
						var.setDecimals(0);
						var.setWidth(
								width.getValue() != 0 ? width.getValue() : var.getVarType() != 0 ? var.getVarType() : 12);

					} else {

						var.setType(SPSSVarTypes.fromInt(type.getValue()));

						var.setDecimals(dec.getValue());
						var.setWidth(width.getValue());

					}

				} else {

					// Only positive codes are recorded; a negative code leaves the variable's
					// format unset and adds no error.
					if (err.getNumber() > 0)
						spssFile.getErrors().add(new SPSSErrorDTO("getVarFormat", var.getName(), err));

				}

			} // foreach vars

		} else {

			log.warn("WARN: SPSS File is empty, has no variables or hFile Number is not set!");

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVarFormat with Number of Errors: [" + (spssFile.getErrors().size() - errLength) + "]");

	}

	/**
	 * Reads each variable's value labels. The numeric call is tried first, and the string call is
	 * used when the numeric one returns neither OK nor SPSS_NO_LABELS. The native arrays are freed
	 * after they are copied.
	 */
	private void getVarValueLabels(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarValueLabels for hFile [" + spssFile.gethFile() + "]");

		int errLength = spssFile.getErrors().size();
		if (spssFile != null && spssFile.getVariables() != null && spssFile.getVariables().size() > 0
				&& spssFile.gethFile() > -1) {

			for (SPSSVarDTO var : spssFile.getVariables()) {

				IntByReference numofLabels = new IntByReference();
				PointerByReference values = new PointerByReference();
				PointerByReference labels = new PointerByReference();

				SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVarNValueLabels(spssFile.gethFile(),
						new NativeString(var.getName(), false).getPointer(), values, labels, numofLabels));

				if (err.equals(SPSSErrors.SPSS_OK) || err.equals(SPSSErrors.SPSS_NO_LABELS)) {

					// Both lists are copied for numofLabels entries before the arrays are freed
					// below.
					List<Double> nValues = getListFromDoubleArray(numofLabels.getValue(), values);
					List<String> cLabels = createListFromTrippleCharPointer(numofLabels.getValue(), labels);

					for (int i = 0; i < numofLabels.getValue(); i++) {

						SPSSValueLabelDTO varVal = new SPSSValueLabelDTO();

						varVal.setLabel(cLabels.get(i).trim());

						Double d = nValues.get(i);

						// Values of date-formatted variables become date strings. Others follow
						// the zero-decimals rule: 2.0 gives "2" within the int range.
						String date = SPSSTimeUtil.fromSPSSDateToDBString(d, var.getType(), sdll);

						if (date != null)
							varVal.setValue(date);
						else
							varVal.setValue((var.getDecimals() == 0 && d == d.intValue())
									? String.valueOf(d.intValue())
									: String.valueOf(d.doubleValue()));

						var.getValues().add(varVal);

					}

					sdll.spssFreeVarNValueLabels(values.getValue(), labels.getValue(), numofLabels.getValue());

				} else {

					// The string call's status replaces the numeric one and is recorded when it is
					// positive.
					err = SPSSErrors.fromInt(sdll.spssGetVarCValueLabels(spssFile.gethFile(),
							new NativeString(var.getName(), false).getPointer(), values, labels, numofLabels));

					List<String> cValues = createListFromTrippleCharPointer(numofLabels.getValue(), values);
					List<String> cLabels = createListFromTrippleCharPointer(numofLabels.getValue(), labels);

					for (int i = 0; i < numofLabels.getValue(); i++) {

						SPSSValueLabelDTO varVal = new SPSSValueLabelDTO();

						// Both the value and the label are trimmed.
						varVal.setLabel(cLabels.get(i).trim());
						varVal.setValue(cValues.get(i).trim());

						var.getValues().add(varVal);

					}

					sdll.spssFreeVarCValueLabels(values.getValue(), labels.getValue(), numofLabels.getValue());

				}

				if (err.getNumber() > 0)
					spssFile.getErrors().add(new SPSSErrorDTO("getVarValueLabels", var.getName(), err));

			} // foreach vars

		} else {

			log.warn("WARN: SPSS File is empty, has no variables or hFile Number is not set!");

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVarValueLabels with Number of Errors: ["
					+ (spssFile.getErrors().size() - errLength) + "]");

	}

	/**
	 * Stores each variable's display column count; positive codes are recorded instead.
	 */
	private void getVarColumnWidth(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarColumnWidth for hFile [" + spssFile.gethFile() + "]");

		int errLength = spssFile.getErrors().size();
		if (spssFile != null && spssFile.getVariables() != null && spssFile.getVariables().size() > 0
				&& spssFile.gethFile() > -1) {

			for (SPSSVarDTO var : spssFile.getVariables()) {

				IntByReference columnWidth = new IntByReference();

				SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVarColumnWidth(spssFile.gethFile(),
						new NativeString(var.getName(), false).getPointer(), columnWidth));

				if (err.getNumber() > 0)
					spssFile.getErrors().add(new SPSSErrorDTO("getVarColumnWidth", var.getName(), err));
				else
					var.setColumns(columnWidth.getValue());

			} // foreach vars

		} else {

			log.warn("WARN: SPSS File is empty, has no variables or hFile Number is not set!");

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVarColumnWidth with Number of Errors: ["
					+ (spssFile.getErrors().size() - errLength) + "]");

	}

	/**
	 * Reads each label into a labelSize-byte buffer. Only an OK status stores the label, and
	 * negative codes are neither stored nor recorded.
	 */
	private void getVarLabel(final SPSSFileDTO spssFile, int labelSize) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarLabel for hFile [" + spssFile.gethFile() + "]");

		int errLength = spssFile.getErrors().size();
		if (spssFile != null && spssFile.getVariables() != null && spssFile.getVariables().size() > 0
				&& spssFile.gethFile() > -1) {

			for (SPSSVarDTO var : spssFile.getVariables()) {

				IntByReference labelLength = new IntByReference();
				byte[] valLabel = new byte[labelSize];

				SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVarLabelLong(spssFile.gethFile(),
						new NativeString(var.getName(), false).getPointer(), valLabel, labelSize, labelLength));

				if (err.equals(SPSSErrors.SPSS_OK))
					var.setLabel(Native.toString(valLabel).trim());

				else if (err.getNumber() > 0)
					spssFile.getErrors().add(new SPSSErrorDTO("getVarLabel", var.getName(), err));

			} // foreach vars

		} else {

			log.warn("WARN: SPSS File is empty, has no variables or hFile Number is not set!");

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVarLabel with Number of Errors: ["
					+ (spssFile.getErrors().size() - errLength) + "]");

	}

	/**
	 * Stores each measurement level on OK and records positive codes.
	 */
	private void getVarMeasureLevel(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarMeasureLevel for hFile [" + spssFile.gethFile() + "]");

		int errLength = spssFile.getErrors().size();
		if (spssFile != null && spssFile.getVariables() != null && spssFile.getVariables().size() > 0
				&& spssFile.gethFile() > -1) {

			for (SPSSVarDTO var : spssFile.getVariables()) {

				IntByReference measLVL = new IntByReference();

				SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVarMeasureLevel(spssFile.gethFile(),
						new NativeString(var.getName(), false).getPointer(), measLVL));

				if (err.equals(SPSSErrors.SPSS_OK))
					var.setMeasureLevel(SPSSMeasLevel.fromInt(measLVL.getValue()));
				else if (err.getNumber() > 0)
					spssFile.getErrors().add(new SPSSErrorDTO("getVarMeasureLevel", var.getName(), err));

			} // foreach vars

		} else {

			log.warn("WARN: SPSS File is empty, has no variables or hFile Number is not set!");

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVarMeasureLevel with Number of Errors: ["
					+ (spssFile.getErrors().size() - errLength) + "]");

	}

	/**
	 * Stores each role on OK and records positive codes.
	 */
	private void getVarRole(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarRole for hFile [" + spssFile.gethFile() + "]");

		int errLength = spssFile.getErrors().size();
		if (spssFile != null && spssFile.getVariables() != null && spssFile.getVariables().size() > 0
				&& spssFile.gethFile() > -1) {

			for (SPSSVarDTO var : spssFile.getVariables()) {

				IntByReference role = new IntByReference();

				SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVarRole(spssFile.gethFile(),
						new NativeString(var.getName(), false).getPointer(), role));

				if (err.equals(SPSSErrors.SPSS_OK))
					var.setRole(SPSSRoleCodes.fromInt(role.getValue()));
				else if (err.getNumber() > 0)
					spssFile.getErrors().add(new SPSSErrorDTO("getVarRole", var.getName(), err));

			} // foreach vars

		} else {

			log.warn("WARN: SPSS File is empty, has no variables or hFile Number is not set!");

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVarRole with Number of Errors: [" + (spssFile.getErrors().size() - errLength) + "]");

	}

	/**
	 * Reads each variable's attributes. The count is the int in the attributes reference slot, and
	 * names and texts are copied in pairs before spssFreeAttributes.
	 */
	private void getVarAttributes(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVarAttributes for hFile: " + spssFile.gethFile());

		int errLength = spssFile.getErrors().size();
		if (spssFile != null && spssFile.getVariables() != null && spssFile.getVariables().size() > 0
				&& spssFile.gethFile() > -1) {

			for (SPSSVarDTO var : spssFile.getVariables()) {

				int numofAttributes = 0;
				PointerByReference names = new PointerByReference();
				PointerByReference text = new PointerByReference();
				PointerByReference attributes = new PointerByReference();

				SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVarAttributes(spssFile.gethFile(),
						new NativeString(var.getName(), false).getPointer(), names, text, attributes));

				if (err.equals(SPSSErrors.SPSS_OK)) {

					if (attributes != null && attributes.getPointer() != null
							&& attributes.getPointer().getInt(0L) >= 0) {

						numofAttributes = attributes.getPointer().getInt(0L);
						var.setNumOfAttributes(numofAttributes);

						List<String> attribNames = createListFromTrippleCharPointer(numofAttributes, names);
						List<String> attribText = createListFromTrippleCharPointer(numofAttributes, text);

						for (int i = 0; i < numofAttributes; i++) {

							var.getAttributes().add(new SPSSValueLabelDTO(attribNames.get(i), attribText.get(i)));

						}
					}

					// The free runs whenever the call returned OK; numofAttributes stays 0 when no
					// count was read.
					sdll.spssFreeAttributes(names.getValue(), text.getValue(), numofAttributes);

				} else if (err.getNumber() > 0)
					spssFile.getErrors().add(new SPSSErrorDTO("getVarAttributes", var.getName(), err));

			} // foreach vars

		} else {

			log.warn("WARN: SPSS File is empty, has no variables or hFile Number is not set!");

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVarAttributes with Number of Errors: ["
					+ (spssFile.getErrors().size() - errLength) + "]");

	}

	// ##############################################
	// ### [SPSSGETTERS] #############################
	// ##############################################

	private SPSSErrors getEstimatedNofCases(final SPSSFileDTO spssFile) {

		// Stores the library's estimate of the case count, which getDataMatrix uses when the exact
		// count is zero.
		LongByReference estimatedNofCases = new LongByReference();

		if (log.isDebugEnabled())
			log.debug("Entering getEstimatedNofCases for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetEstimatedNofCases(spssFile.gethFile(), estimatedNofCases));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getEstimatedNofCases", "", err));
		else
			spssFile.setEstimatedNofCases(estimatedNofCases.getValue());

		if (log.isDebugEnabled())
			log.debug("Leaving getEstimatedNofCases with Message [" + err.name() + "]");

		return err;

	}

	private SPSSErrors getNumberofCases(final SPSSFileDTO spssFile) {

		// Stores the exact case count; readWholeSPSSFile calls this first.
		LongByReference numberOfCases = new LongByReference();

		if (log.isDebugEnabled())
			log.debug("Entering getNumberofCases for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetNumberofCases(spssFile.gethFile(), numberOfCases));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getNumberofCases", "", err));
		else
			spssFile.setNumberOfCases(numberOfCases.getValue());

		if (log.isDebugEnabled())
			log.debug("Leaving getNumberofCases with Message [" + err.name() + "]");

		return err;

	}

	private SPSSErrors getCaseSize(final SPSSFileDTO spssFile) {

		// Stores the case size; a positive code makes readWholeSPSSFile return null.
		LongByReference caseSize = new LongByReference();

		if (log.isDebugEnabled())
			log.debug("Entering getCaseSize for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetCaseSize(spssFile.gethFile(), caseSize));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getCaseSize", "", err));
		else
			spssFile.setCaseSize(caseSize.getValue());

		if (log.isDebugEnabled())
			log.debug("Leaving getCaseSize with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Stores the weight variable's name on OK. Native.toString stops at the first NUL, so a buffer
	 * of zero bytes gives "".
	 */
	private SPSSErrors getCaseWeightVar(final SPSSFileDTO spssFile) {

		// The library writes the name, up to 64 bytes and a NUL, into this buffer.
		byte[] varName = new byte[65];

		if (log.isDebugEnabled())
			log.debug("Entering getCaseWeightVar for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetCaseWeightVar(spssFile.gethFile(), varName));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getCaseWeightVar", "", err));
		else if (err.getNumber() == 0) {

			spssFile.setCaseWeightVar(Native.toString(varName));

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getCaseWeightVar with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Stores the compression mode on success and records positive codes.
	 */
	private SPSSErrors getCompression(final SPSSFileDTO spssFile) {

		IntByReference compression = new IntByReference();

		if (log.isDebugEnabled())
			log.debug("Entering getCompression for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetCompression(spssFile.gethFile(), compression));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getCompression", "", err));
		else
			spssFile.setCompression(SPSSCompression.fromInt(compression.getValue()));

		if (log.isDebugEnabled())
			log.debug("Leaving getCompression with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * On OK, records the element count and the value returned in dateInfo, then passes that value
	 * back to spssFreeDateVariables.
	 */
	private SPSSErrors getDateVariables(final SPSSFileDTO spssFile) {

		IntByReference numofElements = new IntByReference();
		LongByReference dateInfo = new LongByReference();

		if (log.isDebugEnabled())
			log.debug("Entering getDateVariables for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetDateVariables(spssFile.gethFile(), numofElements, dateInfo));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getDateVariables", "", err));
		else if (err.getNumber() == 0) {

			spssFile.setDateNumOfElements(numofElements.getValue());
			spssFile.setDateInfo(dateInfo.getValue());

			sdll.spssFreeDateVariables(new Pointer(dateInfo.getValue()));

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getDateVariables with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Reads the encoding and the code page with separate calls. Each failure is recorded on its
	 * own, but only the code page status is returned.
	 */
	private SPSSErrors getFileEncodingAndCodePage(final SPSSFileDTO spssFile) {

		IntByReference nCodePage = new IntByReference();
		// The library writes the encoding, up to 64 bytes and a NUL, into this buffer.
		byte[] encoding = new byte[65];

		if (log.isDebugEnabled())
			log.debug("Entering getFileEncodingAndCodePage for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetFileEncoding(spssFile.gethFile(), encoding));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getFileEncoding", "", err));
		else {

			spssFile.setFileEncoding(Native.toString(encoding));

		}

		err = SPSSErrors.fromInt(sdll.spssGetFileCodePage(spssFile.gethFile(), nCodePage));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getFileCodePage", "", err));
		else {

			spssFile.setFileCodePage(nCodePage.getValue());

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getFileEncodingAndCodePage with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Stores the trimmed id string, read into a 65-byte buffer.
	 */
	private SPSSErrors getIdString(final SPSSFileDTO spssFile) {

		byte[] idString = new byte[65];

		if (log.isDebugEnabled())
			log.debug("Entering getIdString for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetIdString(spssFile.gethFile(), idString));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getIdString", "", err));
		else {

			spssFile.setFileIdString(Native.toString(idString).trim());

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getIdString with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Copies the library's current interface encoding, which is UTF-8 after the constructor, into
	 * the DTO; this call returns no status.
	 */
	private void getInterfaceEncoding(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getInterfaceEncoding for hFile: " + spssFile.gethFile());

		spssFile.setInterfaceEncoding(SPSSPageEncoding.fromInt(sdll.spssGetInterfaceEncoding()));

		if (log.isDebugEnabled())
			log.debug("Leaving getInterfaceEncoding");

	}

	/**
	 * Reads all file attributes, which may include the $VariableView2 entries written by
	 * setFileAttributes, into the DTO's attribute list, then frees the native arrays.
	 */
	private SPSSErrors getFileAttributes(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getFileAttributes for hFile: " + spssFile.gethFile());

		PointerByReference names = new PointerByReference();
		PointerByReference text = new PointerByReference();
		PointerByReference attributes = new PointerByReference();

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetFileAttributes(spssFile.gethFile(), names, text, attributes));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getFileAttributes", "", err));
		else {

			if (attributes != null && attributes.getPointer() != null && attributes.getPointer().getInt(0L) >= 0) {

				int numofAttributes = attributes.getPointer().getInt(0L);

				List<String> attribNames = createListFromTrippleCharPointer(numofAttributes, names);
				List<String> attribText = createListFromTrippleCharPointer(numofAttributes, text);

				for (int i = 0; i < numofAttributes; i++) {

					spssFile.getAttributes().add(new SPSSValueLabelDTO(attribNames.get(i), attribText.get(i)));

				}

				sdll.spssFreeAttributes(names.getValue(), text.getValue(), numofAttributes);

			}

		} // number

		if (log.isDebugEnabled())
			log.debug("Leaving getFileAttributes with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Queries the length and the hash total but keeps neither; only the status is returned.
	 */
	private SPSSErrors getDEWInfo(final SPSSFileDTO spssFile) {

		LongByReference pLength = new LongByReference();
		LongByReference pHashTotal = new LongByReference();

		if (log.isDebugEnabled())
			log.debug("Entering getDEWInfo for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetDEWInfo(spssFile.gethFile(), pLength, pHashTotal));

		if (log.isDebugEnabled())
			log.debug("Leaving getDEWInfo with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * Queries the number of sets but does not store it; only the status is returned.
	 */
	private SPSSErrors getMultRespCount(final SPSSFileDTO spssFile) {

		IntByReference nSets = new IntByReference();

		if (log.isDebugEnabled())
			log.debug("Entering getMultRespCount for hFile: " + spssFile.gethFile());

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetMultRespCount(spssFile.gethFile(), nSets));

		if (log.isDebugEnabled())
			log.debug("Leaving getMultRespCount with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * On OK, copies the trimmed definition text and then frees it. A negative code stores nothing
	 * and is not recorded.
	 */
	private SPSSErrors getMultRespDefsEx(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getMultRespDefsEx for hFile: " + spssFile.gethFile());

		PointerByReference ppSet = new PointerByReference();

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetMultRespDefsEx(spssFile.gethFile(), ppSet));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getMultRespDefsEx", "", err));
		else if (err.getNumber() == 0) {

			spssFile.setMultRespDefsEx(ppSet.getValue().getString(0L).trim());

			sdll.spssFreeMultRespDefs(ppSet.getValue());

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getMultRespDefsEx with Message [" + err.name() + "]");

		return err;

	}

	/**
	 * On OK, copies the trimmed variable-set text and then frees it. A negative code stores
	 * nothing and is not recorded.
	 */
	private SPSSErrors getVariableSets(final SPSSFileDTO spssFile) {

		if (log.isDebugEnabled())
			log.debug("Entering getVariableSets for hFile: " + spssFile.gethFile());

		PointerByReference ppSet = new PointerByReference();

		SPSSErrors err = SPSSErrors.fromInt(sdll.spssGetVariableSets(spssFile.gethFile(), ppSet));

		if (err.getNumber() > 0)
			spssFile.getErrors().add(new SPSSErrorDTO("getVariableSets", "", err));
		else if (err.getNumber() == 0) {

			spssFile.setVarSets(ppSet.getValue().getString(0L).trim());

			sdll.spssFreeVariableSets(ppSet.getValue());

		}

		if (log.isDebugEnabled())
			log.debug("Leaving getVariableSets with Message [" + err.name() + "]");

		return err;

	}

	// ##############################################
	// ### [SYSTEM FUNCTIONS] #######################
	// ##############################################

	// reads a native char** array of arraySize strings into a list
	private List<String> createListFromTrippleCharPointer(final int arraySize,
			final PointerByReference pointerOfArray) {

		// Null entries are skipped, so the list can be shorter than arraySize, and a null array
		// gives an empty list. Each string is read up to its NUL with JNA's encoding, which the
		// constructor sets to UTF-8.
		List<String> list = new ArrayList<String>();
		Pointer array = pointerOfArray.getValue();
		if (array != null) {

			Pointer[] strings = array.getPointerArray(0, arraySize);

			if (strings != null && strings.length > 0) {

				for (Pointer string : strings) {

					if (string != null)
						list.add(string.getString(0));

				}

			}

		}

		return list;

	}

	/**
	 * Copies numOfValues ints from the native array; a null array gives an empty list.
	 */
	private List<Integer> getListFromIntArray(final int numOfValues,
			final PointerByReference pointerOfIntArray) {
		List<Integer> list = new ArrayList<Integer>();

		Pointer array = pointerOfIntArray.getValue();

		if (array != null) {

			int[] values = array.getIntArray(0L, numOfValues);

			if (values != null && values.length > 0) {

				for (int value : values) {

					list.add(value);

				}

			}

		}

		return list;

	}

	/**
	 * Copies numOfValues doubles from the native array; a null array gives an empty list.
	 */
	private List<Double> getListFromDoubleArray(final int numOfValues,
			final PointerByReference pointerOfDoubleArray) {

		List<Double> list = new ArrayList<Double>();
		Pointer array = pointerOfDoubleArray.getValue();
		if (array != null) {

			double[] values = array.getDoubleArray(0L, numOfValues);

			if (values != null && values.length > 0) {

				for (double value : values) {

					list.add(value);

				}

			}

		}

		return list;

	}

	/**
	 * Initializes the native interfaces and returns true unless an Exception is thrown. An Error
	 * is not caught here and reaches the constructor. On Linux x64 each dependency's INSTANCE
	 * field is read in a fixed order before ISPSSDLL. Windows goes straight to ISPSSDLL, and other
	 * platforms do so after a warning.
	 */
	public boolean loadNativeLIB() {

		try {
			// on Linux x64 the dependencies of the SPSS I/O library are loaded first
			if (Platform.isLinux() && Platform.is64Bit()) {

				if (log.isDebugEnabled())
					log.debug("Platform is Linux x64");

				// Reading INSTANCE initializes that interface, and the order of these reads is the
				// order in which they are initialized.
				libicudata LIBCUDATA = libicudata.INSTANCE;
				if (log.isDebugEnabled())
					log.debug("Loading libicudata complete");

				libicuuc LIBICUUC = libicuuc.INSTANCE;
				if (log.isDebugEnabled())
					log.debug("Loading libicuuc complete");

				libicui18n LIBICUI18N = libicui18n.INSTANCE;
				if (log.isDebugEnabled())
					log.debug("Loading libicui18n complete");

				libzlib123spss2 LIBZLIB123SPSS2 = libzlib123spss2.INSTANCE;
				if (log.isDebugEnabled())
					log.debug("Loading libzlib123spss2 complete");

				libgsk8iccs LIBGSK8ICCS = libgsk8iccs.INSTANCE;
				if (log.isDebugEnabled())
					log.debug("Loading libgsk8iccs complete");

			} else if (Platform.isWindows()) {

				if (log.isDebugEnabled())
					log.debug("Platform Windows " + (Platform.is64Bit() ? "x64" : "x86"));

			} else {

				log.warn("Platform \"" + Platform.getOSType() + "\" is not supported!");

			}

			// load Main Interface
			sdll = ISPSSDLL.INSTANCE;
			if (log.isDebugEnabled())
				log.debug("Loading ISPSSDLL complete");

		} catch (Exception e) {

			log.fatal("Loading ISPSSDLL failed Exception: " + e);

			return false;

		}

		return true;

	}

	/**
	 * Reports whether loadNativeLIB returned true during construction.
	 */
	public boolean isLibLoaded() {
		return libLoaded;
	}

}
