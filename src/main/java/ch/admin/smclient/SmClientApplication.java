package ch.admin.smclient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the message client: the process engine, the queues and the folder poller.
 */
@SpringBootApplication
@EnableScheduling
public class SmClientApplication {

    public static void main(String[] args) {
        SpringApplication.run(SmClientApplication.class, args);
    }
}
