/*
 * Boots the Spring application with scheduling enabled, so scheduled methods in the scanned beans
 * run once the context has started.
 */
package com.syviren;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class AupApplication {
    public static void main(String[] args) {
        SpringApplication.run(AupApplication.class, args);
    }
}
