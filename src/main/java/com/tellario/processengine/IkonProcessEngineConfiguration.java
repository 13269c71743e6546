/*
 * Builds one standalone Activiti ProcessEngine on the application's DataSource and publishes its
 * repository, runtime and task services as beans, so all of them share that engine.
 * DB_SCHEMA_UPDATE_TRUE makes the engine create its tables when they are absent and upgrade older
 * ones when it is built.
 */
package com.tellario.processengine;

import javax.sql.DataSource;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The process engine, on the application's DataSource, with its schema created or updated at start.
 */
@Configuration
public class IkonProcessEngineConfiguration {

    @Bean
    public ProcessEngine processEngine(DataSource dataSource) {
        // A standalone configuration runs its own transactions on the DataSource rather than
        // joining Spring's.
        return ProcessEngineConfiguration.createStandaloneProcessEngineConfiguration()
                .setDataSource(dataSource)
                .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE)
                .buildProcessEngine();
    }

    @Bean
    public RepositoryService repositoryService(ProcessEngine processEngine) {
        return processEngine.getRepositoryService();
    }

    @Bean
    public RuntimeService runtimeService(ProcessEngine processEngine) {
        return processEngine.getRuntimeService();
    }

    @Bean
    public TaskService taskService(ProcessEngine processEngine) {
        return processEngine.getTaskService();
    }
}
