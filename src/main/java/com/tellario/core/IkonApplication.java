/*
 * Starts the Spring Boot application and exposes its context statically. When Spring hands this
 * bean the ApplicationContext, the bean keeps it and publishes itself through getInstance, so code
 * outside Spring can look beans up by name with getBean. getInstance returns null until Spring has
 * called setApplicationContext. The same commons-logging Log is returned by getLog and also
 * registered as a bean.
 */
package com.tellario.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;

/**
 * The host application: scans the platform packages; the process-management module comes in
 * through its auto-configuration.
 */
@SpringBootApplication(scanBasePackages = {"com.tellario.core", "com.tellario.app", "com.tellario.client",
        "com.tellario.dataaccess", "com.tellario.platform", "com.tellario.processengine"})
public class IkonApplication implements ApplicationContextAware {

    private static IkonApplication instance;

    private final Log log = LogFactory.getLog(IkonApplication.class);

    private ApplicationContext applicationContext;

    public static void main(String[] args) {
        SpringApplication.run(IkonApplication.class, args);
    }

    public static IkonApplication getInstance() {
        return instance;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        // Set only here, so getInstance and getBean work only after Spring has created this bean.
        instance = this;
    }

    public Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public Log getLog() {
        return log;
    }

    @Bean
    public Log log() {
        return log;
    }
}
