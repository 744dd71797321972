package de.talbetra.ws.spss.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.talbetra.ws.spss.SPSSIO;
import de.talbetra.ws.spss.SpssApplication;
import de.talbetra.ws.spss.dto.SPSSErrorDTO;
import de.talbetra.ws.spss.dto.SPSSFileDTO;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring REST Controller
 */
@RestController
@RequestMapping(value = "/api/spss")
public class SPSSController {

    /**
     * Logger Object
     */
    private static Logger log = LogManager.getLogger(SPSSController.class);

    /**
     * SPSSIO Object
     */
    private SPSSIO spss;

    /**
     * Autowired constructor for Dependency Injection (DI)
     */
    @Autowired
    public SPSSController(SPSSIO spss) {
        this.spss = spss;
    }

    /**
     * REST Endpoint for POST /api/spss/tojson
     *
     * @param mpf .SAV file which can be parsed to JSON
     * @return JSON SPSSFileDTO object or an error message if File cannot be parsed
     */
    @PostMapping(value = "/tojson", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> spssToJson(@RequestParam("file") MultipartFile mpf) {

        // The Supplier cast defers getOriginalFilename until trace logging is actually enabled.
        log.trace("Entering spssToJson for MultiPartFile [name: {}]", (Supplier<?>) mpf::getOriginalFilename);

        //Check if Lib is loaded. If not return HTTP Status 503 Service Unavailable
        if (!spss.isLibLoaded()) return new ResponseEntity<>("{\"error\" : \"Internal SPSS Server Error\"}", HttpStatus.SERVICE_UNAVAILABLE);

        /**
         * File Name as UUID
         */
        String fileName = "/" + UUID.randomUUID();

        /**
         * Parsed SPSSFileDTO Object
         */
        SPSSFileDTO spssFile;

        // Any failure while saving, parsing or deleting the temporary file ends in the catch below
        // with status 500.
        try {
            //Create the tmp folder if it does not exist
            Files.createDirectories(Paths.get(SpssApplication.getAbsTMPPath()));

            /**
             * Filestream to write temporary file to filesystem for parsing it afterwards as .sav file
             */
            BufferedOutputStream buffStream = new BufferedOutputStream(new FileOutputStream(new File(SpssApplication.getAbsTMPPath() + fileName)));
            // getBytes holds the whole upload in memory before it is written out.
            buffStream.write(mpf.getBytes());
            buffStream.close();

            //Parsing the SAV file to SPSSFileDTO
            spssFile = spss.readWholeSPSSFile(Paths.get(SpssApplication.getAbsTMPPath() + fileName).toString());

            //Delete Temporary File from tmp directory
            Files.delete(Paths.get(SpssApplication.getAbsTMPPath() + fileName));

            // A null result means the library could not read the file and is answered with 409
            // Conflict.
            if (spssFile == null)
                return new ResponseEntity<>("{\"error\" : \"Error Reading SPSS File\"}", HttpStatus.CONFLICT);

            // Cleared so this field's contents are not sent back in the response.
            spssFile.setDataMatrixJson(null);
            // The client's original file name replaces whatever path the reader stored.
            spssFile.setFilepath(mpf.getOriginalFilename());

        } catch (Exception e) {
            // The lambda hands the exception itself to the logger as the message object.
            log.warn("ERROR: Saving file on local filesystem aborted and null returned! Exception: ", (Supplier<?>) () -> e);
            return new ResponseEntity<>("{\"error\" : \"Internal SPSS Server Error\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }

        log.trace("Leaving spssToJson for MultiPartFile [name: {}]", (Supplier<?>) mpf::getOriginalFilename);
        return new ResponseEntity<>(spssFile, HttpStatus.OK);
    }


    /**
     * REST Endpoint for POST /api/spss/fromjson
     *
     * @param uploadfile JSON String which can be parsed to SAV file
     * @return .sav file from SPSSFileDTO or an error message
     */
    @PostMapping(value = "/fromjson")
    public ResponseEntity<?> jsonToSpss(@RequestParam("file") String uploadfile) {

        log.trace("Entering jsonToSpss");

        if (!spss.isLibLoaded()) return new ResponseEntity<>("{\"error\" : \"Internal SPSS Server Error\"}", HttpStatus.SERVICE_UNAVAILABLE);

        //File Name as UUID
        String fileName = "/" + UUID.randomUUID();

        //Check if JSON String is empty
        if (uploadfile == null || uploadfile.isEmpty()) return new ResponseEntity<>("{\"error\" : \"Uploaded file is empty\"}", HttpStatus.UNPROCESSABLE_ENTITY);

        // Gson throws JsonSyntaxException on malformed input, and this method does not catch it.
        SPSSFileDTO spssFile;

        //Parsing JSON String to SPSSFileDTO Object by using GSON
        spssFile = new Gson().fromJson(uploadfile, new TypeToken<SPSSFileDTO>() {
        }.getType());

        //Writing SPSSFileDTO to filesystem by using SPSSIO -> writeSPSSFile()
        List<SPSSErrorDTO> errors = spss.writeSPSSFile(spssFile, SpssApplication.getAbsTMPPath() + fileName);

        byte[] file;
        // The writer may record errors and still produce a file; if no file exists, the
        // IOException branch returns the collected errors.
        try {
            //Read File from filesystem in a byte array
            file = Files.readAllBytes(Paths.get(SpssApplication.getAbsTMPPath() + fileName));

            //Delete Temporary File from tmp directory
            Files.delete(Paths.get(SpssApplication.getAbsTMPPath() + fileName));


        } catch (IOException e) {
            // The error list is serialized by Gson as a JSON array and sent with status 500.
            return new ResponseEntity<>("{\"errors\" : " + new Gson().toJson(errors) + "}", HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // Errors that still left a file produce 206 Partial Content with the file as body. The
        // error list itself is not sent.
        if (errors.isEmpty()) {
            log.trace("Leaving jsonToSpss successfully");
            return new ResponseEntity<>(file, HttpStatus.OK);
        } else {
            log.trace("Leaving jsonToSpss partial successfully");
            return new ResponseEntity<>(file, HttpStatus.PARTIAL_CONTENT);
        }
    }


    /**
     * REST Endpoint for POST /api/spss/fromjsonfile
     *
     * @param mpf .JSON file which can be parsed to SAV file
     * @return .sav file from SPSSFileDTO or an error message if it cannot be parsed
     */
    @PostMapping(value = "/fromjsonfile")
    public ResponseEntity<?> jsonToSpss(@RequestParam("file") MultipartFile mpf) {

        log.trace("Entering jsonToSpss File");

        // The String endpoint repeats this check after delegation.
        if (!spss.isLibLoaded()) return new ResponseEntity<>("{\"error\" : \"Internal SPSS Server Error\"}", HttpStatus.SERVICE_UNAVAILABLE);

        try {
            // Decodes as UTF-8, then reuses the String endpoint with its emptiness check and UUID
            // temp file.
            return jsonToSpss(read(mpf.getInputStream()));
        } catch (IOException e) {
            return new ResponseEntity<>("{\"error\" : \"Uploaded file is empty\"}", HttpStatus.UNPROCESSABLE_ENTITY);
        }
    }

    /**
     * REST Endpoint for GET /api/spss
     *
     * @return checking if SPSS Service is alive and is the native library loaded
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> checkAlive() {

        // Status 200 only while the native library is loaded. Otherwise every poll logs at fatal
        // level and returns 500.
        if (spss.isLibLoaded())
            return new ResponseEntity<>("{\"state\" : \"SPSS Service alive and native lib is loaded\"}", HttpStatus.OK);
        else {
            log.fatal("Missing SPSS native Lib - Check DataWiz WebService!!!");
            return new ResponseEntity<>("{\"state\": \"SPSS Service alive and native lib is not loaded\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Reads InputStream as String with UTF-8 encoding
     *
     * @param input stream to read
     * @return input as String
     * @throws IOException if reading fails
     */
    private String read(InputStream input) throws IOException {
        // Closing the reader also closes the given stream.
        try (BufferedReader buffer = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // Line breaks become "\n" and a trailing one is dropped, e.g. "a\r\nb\n" gives "a\nb".
            return buffer.lines().collect(Collectors.joining("\n"));
        }
    }
}
