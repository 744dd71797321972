package de.talbetra.ws.spss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The service started without SpssApplication.main, as a servlet container starts it: on Linux it
 * finds the library and the temporary folder where main would set them
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class SpssServiceInContainerTest {

    @Autowired
    private TestRestTemplate http;

    @Test
    void loadsTheLibraryAndReadsAnUpload() {
        assertEquals(200, http.getForEntity("/api/spss", String.class).getStatusCode().value());
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new FileSystemResource("src/test/resources/pspp.sav"));
        assertEquals(200, http.postForEntity("/api/spss/tojson", form, String.class).getStatusCode().value());
    }
}
