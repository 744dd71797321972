package de.talbetra.ws.spss;

import com.sun.jna.Platform;

import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Main Spring Application Class
 *
 */

@SpringBootApplication
public class SpssApplication {

    /**
     * Logger Object
     */
    private static Logger log = LogManager.getLogger(SpssApplication.class);

    /**
     * Working directory path for library loading; the same as main sets, for a servlet container,
     * which never calls main
     */
    private static String libPath = Paths.get(Platform.isWindows() ? "D:" + "\\" + "Arbeitsordner" : "/home/datawiz/spss_webservice").toString();

    /**
     * Path of temporary files; the same as main sets
     */
    private static String absTMPPath = Paths.get(Platform.isWindows() ? "D:" + "\\" + "tmp" : "/home/datawiz/spss_webservice/tmp").toString();

    /**
     * Main method to start Spring Boot application
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {

        //Platform dependent initialization of the tmp path and the path for the native library
        if (Platform.isWindows()) {
            log.info("Starting DataWiz Webservice on Windows");
        } else {
            log.info("Starting DataWiz Webservice on Unix");
            // Must happen before SpringApplication.run: the loadlib interfaces read getLibPath()
            // once, when first accessed, and later changes are ignored.
            libPath = Paths.get("/home/datawiz/spss_webservice").toString();
            absTMPPath = Paths.get("/home/datawiz/spss_webservice/tmp").toString();
        }


        //Starting Spring Boot Application
        SpringApplication.run(SpssApplication.class, args);

        log.info("DataWiz SPSS WebService is running and ready to fire!");
    }


    /**
     * Returns the Working Directory for native Library Loading
     *
     * @return working directory as String
     */
    public static String getLibPath() {
        // Callers append slash paths, e.g. on Windows D:\Arbeitsordner plus
        // \native\win64\spssio64.dll for the 64-bit library.
        return libPath;
    }

    /**
     * Returns the absolute Path to store temporary files during SAV Parsing
     *
     * @return absolute tmp path as String
     */
    public static String getAbsTMPPath() {
        // Has no trailing separator; the controller appends "/" and a UUID.
        return absTMPPath;
    }
}
