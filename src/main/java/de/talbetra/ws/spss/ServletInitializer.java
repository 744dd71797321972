package de.talbetra.ws.spss;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * Lets Spring Boot bootstrap itself from a traditional WAR deployment
 */
public class ServletInitializer extends SpringBootServletInitializer {

    /**
     * Configures {@link SpssApplication} as Source
     *
     * @param application the application builder
     * @return the builder with {@link SpssApplication} as source
     */
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        // Only used for WAR deployment, where main() is never called, so SpssApplication keeps its
        // default paths, which are those that main sets.
        return application.sources(SpssApplication.class);
    }

}
