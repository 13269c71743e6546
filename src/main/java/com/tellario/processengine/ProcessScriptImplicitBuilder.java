/*
 * Collects a process script's context into one map of binding names to objects. The map holds the
 * process, instance, account, software and task ids, and the SQL and Mongo handles with the
 * instance's existing document. It also holds the Activiti task and runtime services, the
 * remote-execution and instruction managers, and the model's node, link and script-name maps. The
 * job, event, email, service-client and logging objects complete it. Each value is stored under a
 * key equal to its parameter name, so a script refers to existingData or taskService by exactly
 * those names.
 */
package com.tellario.processengine;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.tellario.client.IkonServiceClient;
import com.tellario.dataaccess.mysql.IkonJdbcTemplate;
import com.tellario.platform.email.EmailSender;
import com.tellario.platform.scripting.CacheBasedScriptExecutor;
import com.tellario.platform.server.event.ProcessEventBuilder;
import com.tellario.platform.server.job.JobManagerClient;
import com.tellario.processengine.remoteexecution.InstructionManager;
import com.tellario.processengine.remoteexecution.PlatformInstructionManager;
import com.tellario.processengine.remoteexecution.RemoteExecutionServiceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.apache.commons.logging.Log;
import org.bson.Document;

/**
 * The named objects a process script sees as its bindings.
 */
public final class ProcessScriptImplicitBuilder {

    private ProcessScriptImplicitBuilder() {
    }

    /**
     * Null arguments are stored as null entries, not left out, so a script still sees the name,
     * bound to null.
     */
    public static Map<String, Object> buildImplcits(String processId, int version, String processInstanceId,
            UUID accountId, UUID softwareId, UUID activeAccountId, String taskId,
            IkonJdbcTemplate jdbcTemplate, Document existingData, MongoDatabase mongoDatabase,
            MongoCollection<Document> mongoCollection, CacheBasedScriptExecutor scriptExecutor,
            TaskService taskService, RuntimeService runtimeService,
            RemoteExecutionServiceManager remoteExecutionServiceManager, InstructionManager instructionManager,
            PlatformInstructionManager platformInstructionManager, IkonServiceClient ikonServiceClient,
            Map<String, Object> nodeMap, Map<String, Object> linkMap, Map<String, Object> scriptNameMap,
            JobManagerClient jobManagerClient, ProcessEventBuilder processEventBuilder,
            EmailSender emailSender, Log log) {
        // A fresh mutable map per call, so a caller can add more bindings before running a script.
        Map<String, Object> implicits = new HashMap<>();
        implicits.put("processId", processId);
        implicits.put("version", version);
        implicits.put("processInstanceId", processInstanceId);
        implicits.put("accountId", accountId);
        implicits.put("softwareId", softwareId);
        implicits.put("activeAccountId", activeAccountId);
        implicits.put("taskId", taskId);
        implicits.put("jdbcTemplate", jdbcTemplate);
        implicits.put("existingData", existingData);
        implicits.put("mongoDatabase", mongoDatabase);
        implicits.put("mongoCollection", mongoCollection);
        implicits.put("scriptExecutor", scriptExecutor);
        implicits.put("taskService", taskService);
        implicits.put("runtimeService", runtimeService);
        implicits.put("remoteExecutionServiceManager", remoteExecutionServiceManager);
        implicits.put("instructionManager", instructionManager);
        implicits.put("platformInstructionManager", platformInstructionManager);
        implicits.put("ikonServiceClient", ikonServiceClient);
        implicits.put("nodeMap", nodeMap);
        implicits.put("linkMap", linkMap);
        implicits.put("scriptNameMap", scriptNameMap);
        implicits.put("jobManagerClient", jobManagerClient);
        implicits.put("processEventBuilder", processEventBuilder);
        implicits.put("emailSender", emailSender);
        implicits.put("log", log);
        // These keys are the names scripts are written against; renaming one breaks every script
        // that uses the old name.
        return implicits;
    }
}
