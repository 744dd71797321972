package de.talbetra.ws.spss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/**
 * The service started without SpssApplication.main, as a servlet container starts it: libPath
 * keeps its default, where no library lies, so the native library is not loaded
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class SpssServiceWithoutLibraryTest {

    @Autowired
    private TestRestTemplate http;

    @Test
    void answersAliveWithoutTheLibraryAsError() {
        ResponseEntity<String> answer = http.getForEntity("/api/spss", String.class);
        assertEquals(500, answer.getStatusCode().value());
        assertTrue(answer.getBody().contains("native lib is not loaded"));
        assertEquals(503, http.postForEntity("/api/spss/fromjson?file=x", null, String.class).getStatusCode().value());
    }
}
