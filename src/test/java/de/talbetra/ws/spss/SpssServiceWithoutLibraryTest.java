/*
 * Starts the application on a random port with its static libPath pointed at a directory holding
 * no native library, then checks over HTTP how two endpoints answer without it.
 */
package de.talbetra.ws.spss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The service started with a libPath where no library lies, so the native library is not loaded
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class SpssServiceWithoutLibraryTest {

    static {
        // Given a Class as target, ReflectionTestUtils sets the static field, and the static block
        // runs when this class loads, before the Spring context starts.
        ReflectionTestUtils.setField(SpssApplication.class, "libPath", "/nonexistent");
    }

    @Autowired
    private TestRestTemplate http;

    @Test
    void answersAliveWithoutTheLibraryAsError() {
        // The status check expects 500 with a message naming the unloaded lib.
        ResponseEntity<String> answer = http.getForEntity("/api/spss", String.class);
        assertEquals(500, answer.getStatusCode().value());
        assertTrue(answer.getBody().contains("native lib is not loaded"));
        // The POST sends no body and expects 503 rather than 500.
        assertEquals(503, http.postForEntity("/api/spss/fromjson?file=x", null, String.class).getStatusCode().value());
    }
}
