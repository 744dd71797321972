/*
 * Starts the whole web service once, through its main method on a free port, and drives the
 * /api/spss endpoints over real HTTP. fromJson posts JSON as a form field and gets .sav bytes;
 * toJson uploads such bytes as a multipart file and parses the JSON answer. Chaining the two gives
 * round trips, which assertReturned compares against the JSON sent. Other tests check the status
 * codes and bodies of refused requests. Tests that change JVM-wide state, the default locale or
 * the application's static temporary path, restore it in finally, because the server runs in the
 * same JVM.
 */
package de.talbetra.ws.spss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The service as SpssApplication.main starts it, with the stand-in of stubs/ installed (make -C
 * stubs install), asked over HTTP as a client would
 */
class SpssServiceTest {

    /**
     * TestRestTemplate returns 4xx and 5xx answers instead of throwing, which the tests of refused
     * requests rely on.
     */
    private static final TestRestTemplate http = new TestRestTemplate();

    /**
     * Set once in start; every helper builds its address from it, so no test can run before start.
     */
    private static String url;

    @BeforeAll
    static void start() throws IOException {
        int port;
        // Port 0 lets the operating system choose a free port; the socket is closed again so that
        // the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SpssApplication.main(new String[] { "--server.port=" + port });
        url = "http://localhost:" + port + "/api/spss";
    }

    /**
     * The path is relative, so the tests must run with the project root as the working directory.
     */
    private static String resource(String name) throws IOException {
        return Files.readString(Paths.get("src/test/resources", name), StandardCharsets.UTF_8);
    }

    /** POST of a form field or an uploaded file named file */
    private static <T> ResponseEntity<T> post(String path, Object file, String fileName, Class<T> type) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        HttpHeaders headers = new HttpHeaders();
        // A null fileName means file is a String sent as a URL-encoded field with UTF-8, so that
        // umlauts in the JSON survive; otherwise file must be a byte[], or the cast throws.
        if (fileName == null) {
            form.add("file", file);
            headers.setContentType(new MediaType(MediaType.APPLICATION_FORM_URLENCODED, StandardCharsets.UTF_8));
        } else {
            // ByteArrayResource has no filename of its own; overriding getFilename makes the part
            // carry one, so that it is sent as an uploaded file.
            form.add("file", new ByteArrayResource((byte[]) file) {
                @Override
                public String getFilename() {
                    return fileName;
                }
            });
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        }
        return http.postForEntity(url + path, new HttpEntity<>(form, headers), type);
    }

    private static JsonObject toJson(byte[] sav) {
        ResponseEntity<String> answer = post("/tojson", sav, "file.sav", String.class);
        // On failure the message shows the server's body.
        assertEquals(200, answer.getStatusCode().value(), answer.getBody());
        return JsonParser.parseString(answer.getBody()).getAsJsonObject();
    }

    private static byte[] fromJson(String json) {
        // Asking for byte[] keeps the .sav bytes unconverted.
        ResponseEntity<byte[]> answer = post("/fromjson", json, null, byte[].class);
        assertEquals(200, answer.getStatusCode().value());
        return answer.getBody();
    }

    /** everything that the JSON sent gives comes back, the file attributes among others */
    private static void assertReturned(JsonObject sent, JsonObject back) {
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            // Attributes only need to be contained in the answer, so extra ones read back do not
            // fail; variables are skipped here and checked field by field below.
            if (field.getKey().equals("attributes")) {
                field.getValue().getAsJsonArray().forEach(a -> assertTrue(back.getAsJsonArray("attributes").contains(a), a.toString()));
            } else if (!field.getKey().equals("variables")) {
                // A top-level field that is missing from the answer gives null and fails.
                assertEquals(field.getValue(), back.get(field.getKey()), field.getKey());
            }
        }
        JsonArray variables = sent.getAsJsonArray("variables");
        // Variables are matched by position, and only the fields that the sent JSON has are
        // compared, so fields the server adds are ignored.
        for (int i = 0; i < variables.size(); i++) {
            JsonObject var = back.getAsJsonArray("variables").get(i).getAsJsonObject();
            variables.get(i).getAsJsonObject().entrySet().forEach(e -> assertEquals(e.getValue(), var.get(e.getKey()), e.getKey()));
        }
    }

    @Test
    void answersAliveWithTheLibraryLoaded() {
        ResponseEntity<String> answer = http.getForEntity(url, String.class);
        assertEquals(200, answer.getStatusCode().value());
        assertTrue(answer.getBody().contains("native lib is loaded"));
    }

    /** the long string's value labels and missing values among others, which PSPP warns of if it can't read them */
    @Test
    void turnsJsonIntoSavThatPsppReadsWithoutWarningAndBack() throws Exception {
        String json = resource("file.json");
        byte[] sav = fromJson(json);

        Path file = Files.createTempFile("spss", ".sav");
        Path csv = Files.createTempFile("spss", ".csv");
        Files.write(file, sav);
        // pspp-convert must be on the PATH. Its error stream is merged into its output, so any
        // warning it prints makes the output non-empty.
        Process pspp = new ProcessBuilder("pspp-convert", file.toString(), csv.toString()).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so the process cannot block on a full pipe.
        assertEquals("", new String(pspp.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, pspp.waitFor());
        String text = Files.readString(csv, StandardCharsets.UTF_8);
        assertTrue(text.startsWith("age,name,born,score\n34,Jürgen,02/28/1990,1.5\n"), text);
        Files.delete(file);
        Files.delete(csv);

        // The same bytes are then read back by the service and compared with the JSON they came
        // from.
        assertReturned(JsonParser.parseString(json).getAsJsonObject(), toJson(sav));
    }

    @Test
    void keepsAttributesRolesAndSetsInTheSavFile() throws IOException {
        String json = resource("attributes.json");
        JsonObject back = toJson(fromJson(json));
        assertReturned(JsonParser.parseString(json).getAsJsonObject(), back);
        // The attributes are checked as raw JSON text, because contains on a JsonArray needs an
        // equal element.
        assertTrue(back.getAsJsonArray("attributes").toString().contains("{\"label\":\"$VariableView2[11]\",\"value\":\"role\"}"));
    }

    @Test
    void readsWhatAFileThatPsppSavedHolds() throws IOException {
        JsonObject back = toJson(Files.readAllBytes(Paths.get("src/test/resources/pspp.sav")));
        assertEquals("[{\"label\":\"Origin\",\"value\":\"pspp made\"},{\"label\":\"Tags[1]\",\"value\":\"x\"},{\"label\":\"Tags[2]\",\"value\":\"y\"}]",
                back.get("attributes").toString());
        assertEquals("$qs=D1 1 6 Fragen q1 q2 q3", back.get("multRespDefsEx").getAsString());
        JsonArray variables = back.getAsJsonArray("variables");
        assertEquals("[{\"label\":\"Question\",\"value\":\"Do you?\"}]", variables.get(0).getAsJsonObject().get("attributes").toString());
        assertEquals("SPSS_ROLE_TARGET", variables.get(0).getAsJsonObject().get("role").getAsString());
        assertEquals("SPSS_ROLE_PARTITION", variables.get(2).getAsJsonObject().get("role").getAsString());
        assertEquals("SPSS_ALIGN_LEFT", variables.get(0).getAsJsonObject().get("aligment").getAsString());
        assertEquals("SPSS_ALIGN_CENTER", variables.get(3).getAsJsonObject().get("aligment").getAsString());
        assertEquals("abcdefgh", variables.get(4).getAsJsonObject().get("missingVal1").getAsString());
        JsonObject t = variables.get(5).getAsJsonObject();
        assertEquals("12345678 n/a none", t.get("missingVal1").getAsString() + " " + t.get("missingVal2").getAsString() + " " + t.get("missingVal3").getAsString());
        assertEquals("[{\"label\":\"acht\",\"value\":\"12345678\"},{\"label\":\"keine\",\"value\":\"n/a\"}]", t.get("values").toString());
        assertEquals("gewichtung", back.get("caseWeightVar").getAsString());
        // Each row holds the values in variable order, strings as JSON strings and numbers as JSON
        // numbers.
        assertEquals("[[1,0,1,\"Bonn\",\"abcdefgh\",\"12345678\",1],[0,1,1,\"Köln\",\"x\",\"n/a\",2]]", back.get("dataMatrix").toString());
    }

    /** under German week rules too, which differ from the US ones that WKYR values follow */
    @Test
    void turnsEachDateFormatIntoSpssTimeAndBack() throws IOException {
        String json = resource("dates.json");
        Locale locale = Locale.getDefault();
        // The server shares this JVM, so it also converts under the German locale until the
        // finally block restores the saved one.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Only the data matrix must survive unchanged; the rest of the dictionary is not
            // compared here.
            assertEquals(JsonParser.parseString(json).getAsJsonObject().get("dataMatrix"), toJson(fromJson(json)).get("dataMatrix"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void readsAnUploadedJsonFileAsUtf8() throws IOException {
        // The JSON goes up as file bytes; the umlauts of the label read back show that the upload
        // was decoded as UTF-8.
        ResponseEntity<byte[]> answer = post("/fromjsonfile", resource("file.json").getBytes(StandardCharsets.UTF_8), "file.json", byte[].class);
        assertEquals(200, answer.getStatusCode().value());
        JsonObject back = toJson(answer.getBody());
        assertEquals("Größe des Namens", back.getAsJsonArray("variables").get(1).getAsJsonObject().get("label").getAsString());
    }

    /** first error of the list that the answer 500 holds */
    private static String firstError(String json) {
        ResponseEntity<String> answer = post("/fromjson", json, null, String.class);
        assertEquals(500, answer.getStatusCode().value());
        // A refusal with 500 is expected to carry a JSON body whose errors array has at least one
        // entry; the entry comes back as JSON text.
        return JsonParser.parseString(answer.getBody()).getAsJsonObject().getAsJsonArray("errors").get(0).toString();
    }

    @Test
    void answersTheErrorListAsJsonWhenNoFileIsWritten() throws IOException {
        String tmp = SpssApplication.getAbsTMPPath();
        // The static path is pointed at a subfolder that does not exist, so that opening the
        // output file fails inside the running server.
        ReflectionTestUtils.setField(SpssApplication.class, "absTMPPath", tmp + "/missing");
        try {
            assertEquals("{\"function\":\"openWrite\",\"varName\":\"\",\"error\":\"SPSS_FILE_OERROR\"}", firstError(resource("file.json")));
        } finally {
            ReflectionTestUtils.setField(SpssApplication.class, "absTMPPath", tmp);
        }
    }

    @Test
    void refusesAVariableNameThatASavFileCannotHold() throws IOException {
        JsonObject json = JsonParser.parseString(resource("file.json")).getAsJsonObject();
        // The name starts with a digit and holds a space.
        json.getAsJsonArray("variables").get(1).getAsJsonObject().addProperty("name", "9 bad");
        assertEquals("{\"function\":\"setVarName\",\"varName\":\"9 bad\",\"error\":\"SPSS_INVALID_VARNAME\"}", firstError(json.toString()));
    }

    @Test
    void refusesWhatIsNotASavFileAndDeletesItsUpload() {
        // The file count taken before the upload must match the one after it, which shows that the
        // rejected upload was deleted; this holds only while nothing else writes to that folder at
        // the same time.
        int files = new File(SpssApplication.getAbsTMPPath()).list().length;
        ResponseEntity<String> answer = post("/tojson", "{}".getBytes(StandardCharsets.UTF_8), "file.sav", String.class);
        assertEquals(409, answer.getStatusCode().value());
        assertEquals(files, new File(SpssApplication.getAbsTMPPath()).list().length);
    }

    @Test
    void refusesAnEmptyJson() {
        // An empty form field and an empty uploaded file are both refused with 422.
        assertEquals(422, post("/fromjson", "", null, String.class).getStatusCode().value());
        assertEquals(422, post("/fromjsonfile", new byte[0], "file.json", String.class).getStatusCode().value());
    }

    @Test
    void answersARequestThatIsNotMultipartAsEmptyUpload() {
        // A plain form field sent to /tojson carries no multipart file, and the service answers it
        // as an empty upload.
        ResponseEntity<String> answer = post("/tojson", "x", null, String.class);
        assertEquals(422, answer.getStatusCode().value());
        assertEquals("{\"error\" : \"Uploaded file is empty\"}", answer.getBody());
    }
}
