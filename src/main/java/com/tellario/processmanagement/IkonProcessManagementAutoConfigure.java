/*
 * Registers this module with Spring Boot auto-configuration and scans its package for components,
 * its repository package for JPA repositories and its entity package for JPA entities.
 */
package com.tellario.processmanagement;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@AutoConfiguration
@ComponentScan(basePackages = {"com.tellario.processmanagement"})
@EnableJpaRepositories(basePackages = {"com.tellario.processmanagement.repository"})
@EntityScan(basePackages = {"com.tellario.processmanagement.entity"})
public class IkonProcessManagementAutoConfigure {
}
