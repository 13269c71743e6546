/*
 * Starts process instances on the process engine and keeps one MongoDB document per instance
 * alongside it. It also lists open engine tasks joined with those documents. `startProcess`
 * resolves a deployed process and its start action, then hands off to `startProcessInternal`. That
 * method runs validation scripts, builds the instance message from script-computed variables and
 * writes the document in several phases around the engine start. It also records a history entry,
 * submits jobs and schedules "After Transaction" scripts for after commit. The listing methods
 * query engine tasks first, then load the Mongo documents whose "Process Instance Id" matches
 * those tasks and emit one item per stored message. The Mongo database and the instance's owner
 * field depend on whether the process is shared (software-scoped) or account-scoped.
 */
package com.tellario.processmanagement.service;

import com.tellario.app.core.properties.IkonApplicationProperties;
import com.tellario.client.IkonServiceClient;
import com.tellario.core.IkonApplication;
import com.tellario.core.converter.FreeJsonConverter;
import com.tellario.core.exception.NotFoundException;
import com.tellario.core.utils.CommonUtils;
import com.tellario.dataaccess.DistributedLock;
import com.tellario.dataaccess.IdentityMapper;
import com.tellario.dataaccess.mongodb.MongoDatabaseAccessor;
import com.tellario.platform.email.EmailSender;
import com.tellario.platform.scripting.CacheBasedScriptExecutor;
import com.tellario.platform.server.event.ProcessEventBuilder;
import com.tellario.platform.server.job.JobManagerClient;
import com.tellario.platform.server.job.ProcessJobUtil;
import com.tellario.processengine.ProcessModelLocalCache;
import com.tellario.processengine.ProcessScriptImplicitBuilder;
import com.tellario.processengine.remoteexecution.InstructionManager;
import com.tellario.processengine.remoteexecution.PlatformInstructionManager;
import com.tellario.processengine.remoteexecution.RemoteExecutionServiceManager;
import com.tellario.processmanagement.projection.ProcessBasicView;
import com.tellario.web.context.IkonWebRequestContextUtil;
import com.tellario.webservice.WebService;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Projections;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceBuilder;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.logging.Log;
import org.apache.commons.text.StringSubstitutor;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring service whose constructor injects every final field below. It relies on `WebService` for
 * the current user and active account of the web request.
 */
@Service
@RequiredArgsConstructor
public class IkonProcessRuntimeService extends WebService {

    private final Log log;
    private final IkonApplicationProperties applicationProperties;
    /**
     * Source of process model data per process id and version: start actions, node/link/script
     * maps, action definitions, script objects, message variables, transition jobs and link names.
     */
    private final ProcessModelLocalCache processModelLocalCache;
    private final IkonProcessService processService;
    /**
     * Engine services: the runtime service starts instances, and the task service both answers the
     * task queries and is handed to scripts through the implicits.
     */
    private final RuntimeService processEngineRuntimeService;
    private final TaskService processEngineTaskService;
    /**
     * Resolves a MongoDB database by name. The name comes from either the process's software id or
     * an account id, see `getMongoDatabaseByAccountIdAndProcessData`.
     */
    private final MongoDatabaseAccessor mongoDatabaseAccessor;
    /**
     * Runs validation, message-variable and transition-action scripts. Every call in this class
     * passes the shared implicits map, so a value one script puts there is visible to scripts run
     * later in the same start.
     */
    private final CacheBasedScriptExecutor cacheBasedScriptExecutor;
    protected final IkonServiceClient ikonServiceClient;
    private final JobManagerClient jobManagerClient;
    private final RemoteExecutionServiceManager remoteExecutionServiceManager;
    private final InstructionManager instructionManager;
    private final PlatformInstructionManager platformInstructionManager;
    private final ProcessEventBuilder processEventBuilder;
    private final DistributedLock distributedLock;

    /**
     * Looks up the process under the application's software id and throws `NotFoundException` if
     * it is absent, or `RuntimeException` if it is not deployed. The given `accountId` is used
     * both as the instance's owning account and as the active account. Returns the engine's
     * process instance id; any throwable rolls the transaction back.
     */
    @Transactional(rollbackFor = Throwable.class)
    public String startProcess(UUID processId, UUID accountId,
            UUID userId, Map<String, Object> data, String processInstanceIdentifierFields) throws Exception {

        ProcessBasicView processData = getProcessDataByProcessId(processId);
        int version = processData.getVersion();

        if (!processData.isDeployed()) {
            throw new RuntimeException("Process with id '" + processId + "' not deployed.");
        }

        UUID processAccountId = accountId;
        UUID activeAccountId = accountId;

        // The start action is resolved for the exact stored version. Its "linkId" selects the
        // action definition and transition job later, and its "linkName" is handed to the common
        // validation script.
        Map<String, Object> startAction = processModelLocalCache
                .resolveStartAction(processId.toString(), version);

        return startProcessInternal(processData, processAccountId,
                activeAccountId, startAction, data, processInstanceIdentifierFields);
    }

    /**
     * Ordered phases: prepare collections and implicits, validate, build the message, insert the
     * document, start the engine instance, then attach the instance id and first participant and
     * write history. After that it runs any "Before Transaction" script, submits jobs and records
     * their ids, and finally registers an after-commit hook. Each later phase re-reads the
     * document by `_id` before replacing it. This keeps fields written in between, for example by
     * code that received the collection and `_id` as transient variables, instead of replacing
     * them with a stale copy.
     */
    @Transactional(rollbackFor = Throwable.class)
    private String startProcessInternal(ProcessBasicView processData,
            UUID processAccountId, UUID activeAccountId,
            Map<String, Object> transition, Map<String, Object> data, String processInstanceIdentifierFields)
            throws Exception {

        UUID processSoftwareId = processData.getSoftwareId();
        String processId = processData.getProcessId().toString();
        int version = processData.getVersion();
        boolean isSharedProcessInstances = processData.isSharedProcess();

        // Shared processes store instances in the software's database, account-scoped ones in the
        // account's database, so the collection chosen below depends on this call.
        MongoDatabase mongoDatabase = getMongoDatabaseByAccountIdAndProcessData(
                processAccountId, processData);

        // Collections may already exist; creation failures are ignored
        try {
            mongoDatabase.createCollection(IdentityMapper
                    .mapIkonProcessIdToProcessCollection(processId));
            // The history collection name is the instance collection name with "_history"
            // appended; both are derived from the process id.
            mongoDatabase.createCollection(CommonUtils.strcat(
                    IdentityMapper.mapIkonProcessIdToProcessCollection(processId), "_history"));
        } catch (Exception e) {
        }

        MongoCollection<Document> mongoCollection = mongoDatabase.getCollection(IdentityMapper
                .mapIkonProcessIdToProcessCollection(processId));
        MongoCollection<Document> mongoHistoryCollection = mongoDatabase
                .getCollection(CommonUtils.strcat(IdentityMapper.mapIkonProcessIdToProcessCollection(processId),
                        "_history"));

        log.debug("Mongo db initialization complete");

        // These maps come from the model cache. They are deep-copied by serialization below, so
        // scripts that modify their copies cannot alter the cached model through them.
        HashMap nodeMap = (HashMap) processModelLocalCache.getNodeMap(processId, version);
        HashMap linkMap = (HashMap) processModelLocalCache.getLinkMap(processId, version);
        HashMap scriptNameMap = (HashMap) processModelLocalCache.getScriptNameMap(processId, version);

        Map<String, Object> implicits = ProcessScriptImplicitBuilder.buildImplcits(
                processId, version, null,
                processAccountId, processSoftwareId, activeAccountId, null,
                null, null, mongoDatabase, mongoCollection,
                cacheBasedScriptExecutor, processEngineTaskService, processEngineRuntimeService,
                remoteExecutionServiceManager, instructionManager, platformInstructionManager, ikonServiceClient,
                org.apache.commons.lang3.SerializationUtils
                .clone(nodeMap), org.apache.commons.lang3.SerializationUtils
                .clone(linkMap), org.apache.commons.lang3.SerializationUtils
                .clone(scriptNameMap), jobManagerClient, processEventBuilder,
                (EmailSender) IkonApplication.getInstance().getBean("emailSender"),
                IkonApplication.getInstance().getLog());
        // The submitted form data becomes available to every script of this start under
        // "formData".
        implicits.put("formData", data);

        // Resolved by the transition's linkId. A missing definition aborts the start before
        // anything is written to Mongo or the engine.
        Map<String, Object> actionDefinition = processModelLocalCache.getActionDefinition(
                processId, version, transition.get("linkId").toString());

        if (actionDefinition == null) {
            throw new RuntimeException(
                    "No message binding defined. Cannot proceed with process execution.");
        }

        // Validation runs before any write. If script execution throws, the exception propagates
        // out of the start with no document inserted and no instance started.
        fireActionValidation(processId, version, transition, actionDefinition, implicits);
        log.debug("Action validation fire complete");

        // The common validation script, if the model defines one, receives the transition's link
        // name under the "transition" implicit.
        fireCommonActionValidation(processId, version, (String) transition.get("linkName"),
                implicits);

        // Each message variable script's return value is substituted for `${scriptName}` in the
        // message binding. Example: binding "Order ${orderNo} received", with a script named
        // orderNo that returns 42, yields "Order 42 received".
        StringSubstitutor messageSubstitutor = buildStringSubstitutor(processId, version,
                implicits);

        String message = messageSubstitutor
                .replace(actionDefinition.get("messageBinding"));

        log.debug("Message binding complete");

        // First phase: a minimal document is inserted. The driver assigns its `_id` on insert, and
        // that `_id` identifies the document in all later phases and is passed to the engine.
        Document processDocument = new Document();

        processDocument.put("Ikon Process Id", processId);

        // Exactly one owner field is written: the software id for shared processes, otherwise the
        // account id. The listing code mirrors this choice.
        if (isSharedProcessInstances) {
            processDocument.put("Process Instance Software Id", processSoftwareId);
        } else {
            processDocument.put("Process Instance Account Id", processAccountId);
        }

        processDocument.put("Process Engine Process Id",
                IdentityMapper.mapIkonProcessIdToProcessEngineProcessId(processId));
        processDocument.put("Data", data);
        mongoCollection.insertOne(processDocument);

        log.debug("Mongodb first phase insert complete");

        // Only these two values plus any identifier fields are persistent process variables. The
        // values set with `transientVariable` below exist only during this start call and are not
        // stored by the engine.
        Map<String, Object> processInstanceVariables = new HashMap<>();
        processInstanceVariables.put("processInstanceAccountId", processAccountId);
        processInstanceVariables.put("processInstanceSoftwareId", processSoftwareId);

        // The starting user is recorded as a Human participant whose Action is the transition's
        // linkId, stamped with the current time.
        Document currentParticipant = buildCurrentParticipant(transition);

        Document messageParticipant = new Document();

        messageParticipant.put("Message", message);
        messageParticipant.put("Participant", currentParticipant);

        // The engine definition key is derived from the process id the same way the listing
        // queries derive it. The transient variables give engine-side code this start's message,
        // the desired transition, the Mongo collection, the access token and the document `_id`.
        ProcessInstanceBuilder processInstanceBuilder = this.processEngineRuntimeService
                .createProcessInstanceBuilder()
                .processDefinitionKey(
                        IdentityMapper.mapIkonProcessIdToProcessEngineProcessId(processId))
                .transientVariable("accountId", processAccountId)
                .transientVariable("activeAccountId", activeAccountId)
                .transientVariable("softwareId", processData.getSoftwareId())
                .transientVariable("isSharedProcessInstance", processData.isSharedProcess())
                .transientVariable("messages", new Document[]{messageParticipant})
                .transientVariable("desiredTransition", transition.get("linkId"))
                .transientVariable("currentParticipant", currentParticipant)
                .transientVariable("mongoCollection", mongoCollection)
                .transientVariable("ticket", IkonWebRequestContextUtil.getAccessToken())
                .transientVariable("_id", processDocument.get("_id"))
                .transientVariable("formData", data)
                .variables(processInstanceVariables);

        // `processInstanceIdentifierFields` is a comma-separated list of form-data keys, each
        // stored as a persistent process variable that `processVariableFilters` can later match.
        // Example: "orderNo,region" stores orderNo and region taken from `data`. Names are not
        // trimmed, so "orderNo, region" looks up the key " region". `data` must be non-null when
        // this list is given.
        if (processInstanceIdentifierFields != null) {
            String[] processInstanceIdentifierFieldArray = processInstanceIdentifierFields.split(",");
            for (int i = 0; i < processInstanceIdentifierFieldArray.length; i++) {
                processInstanceBuilder = processInstanceBuilder.variable(processInstanceIdentifierFieldArray[i], data.get(processInstanceIdentifierFieldArray[i]));
            }
        }

        // Starting runs the engine until the new instance reaches a wait state. The id used from
        // here on comes from the returned instance.
        ProcessInstance processInstance = processInstanceBuilder.start();
        log.debug("Process start invocation complete");

        // Scripts run after this point can read the engine instance id from the implicits.
        implicits.put("processInstanceId", processInstance.getId());

        // Re-read rather than reusing the inserted object, so that fields written to the document
        // while the engine ran are kept by the replace below.
        processDocument = mongoCollection
                .find(Filters.eq("_id", processDocument.get("_id"))).first();
        processDocument.put("Process Instance Id", processInstance.getId());
        List<Document> participants = new ArrayList<>();
        participants.add(currentParticipant);
        processDocument.put("Participants", participants);

        // Each start adds one history entry that links the participant, message and submitted data
        // to the engine instance id.
        Document history = new Document();
        history.put("Participant", currentParticipant);
        history.put("Message", message);
        history.put("Data", data);
        history.put("Process Instance Id", processInstance.getId());
        mongoHistoryCollection.insertOne(history);
        // Second phase: the document now carries "Process Instance Id", which the listing queries
        // use to match documents to tasks.
        mongoCollection.replaceOne(Filters.eq("_id", processDocument.get("_id")),
                processDocument);

        log.debug("Mongodb second phase update complete");

        List<String> scriptSubmittedJobIds = null;

        // A transition action typed "Transition Action - Before Transaction" runs here, inside the
        // transaction, with the current document as "existingData". Job ids it returns under
        // "submittedJobs" are recorded in the third phase. Other script types are deferred to the
        // after-commit hook.
        if (actionDefinition != null) {
            String transitionActionScriptId = (String) actionDefinition
                    .get("transitionActionScriptId");
            if (transitionActionScriptId != null) {
                Map<String, Object> scriptObject = processModelLocalCache.getScriptObjectById(
                        processId, version, transitionActionScriptId);

                if (scriptObject.get("scriptType").toString()
                        .equals("Transition Action - Before Transaction")) {
                    implicits.put("existingData", processDocument);
                    Map<String, Object> returnedValues = fireTransitionAction(processId, version,
                            actionDefinition, implicits);
                    if (returnedValues != null && returnedValues.containsKey("submittedJobs")) {
                        scriptSubmittedJobIds = (ArrayList<String>) returnedValues
                                .get("submittedJobs");
                    }
                    log.debug("Transition action fired");
                }
            }
        }

        // A transition job configured in the model for this link is submitted with the request's
        // access token, active account and application software id. The returned job id is then
        // recorded with the transition's linkId.
        Map<String, Object> transitionJob = processModelLocalCache.getTransitionJob(processId,
                version, transition.get("linkId").toString());

        Document jobDocument = null;

        if (transitionJob != null) {
            log.debug("Submitting job");
            String jobId = ProcessJobUtil.submitJob(
                    IkonWebRequestContextUtil.getAccessToken(), getActiveAccountId(),
                    applicationProperties.getSoftwareId(), processId, version, processInstance.getId(),
                    transitionJob,
                    this.jobManagerClient);
            jobDocument = new Document();
            jobDocument.put("jobId", jobId);
            jobDocument.put("transition", transition.get("linkId").toString());
        }

        // Third phase: the document is re-read, "Data" is set to the submitted form data, and job
        // entries are appended to any existing "Jobs" list. Example: transition job J1 with script
        // jobs [S1, S2] appends {J1}, {S1}, {S2}, each tagged with this linkId.
        processDocument = mongoCollection
                .find(Filters.eq("_id", processDocument.get("_id"))).first();
        processDocument.put("Data", data);
        if (jobDocument != null) {
            List<Document> jobs = (List<Document>) processDocument.get("Jobs");
            if (jobs == null) {
                jobs = new ArrayList<>();
            }
            jobs.add(jobDocument);
            processDocument.put("Jobs", jobs);
        }

        if (scriptSubmittedJobIds != null) {
            List<Document> jobs = (List<Document>) processDocument.get("Jobs");
            if (jobs == null) {
                jobs = new ArrayList<>();
            }

            for (String scriptSubmittedJobId : scriptSubmittedJobIds) {

                jobDocument = new Document();
                jobDocument.put("jobId", scriptSubmittedJobId);
                jobDocument.put("transition", transition.get("linkId").toString());
                jobs.add(jobDocument);
            }

            processDocument.put("Jobs", jobs);
        }
        mongoCollection.replaceOne(Filters.eq("_id", processDocument.get("_id")),
                processDocument);
        log.debug("Mongodb third phase update complete");

        // Final copy of the document so the anonymous synchronization class can capture it; the
        // hook uses it for "existingData" and for its `_id`.
        Document capturedProcessDocument = processDocument;

        // The hook runs only if the surrounding transaction commits, and `registerSynchronization`
        // requires active transaction synchronization at this point. Any exception inside the hook
        // is logged and does not change the instance id already returned to the caller.
        TransactionSynchronizationManager
                .registerSynchronization(new TransactionSynchronization() {

                    @Override
                    public void afterCommit() {
                        if (actionDefinition != null) {
                            String transitionActionScriptId = (String) actionDefinition
                                    .get("transitionActionScriptId");
                            if (transitionActionScriptId != null) {
                                Map<String, Object> scriptObject = processModelLocalCache
                                        .getScriptObjectById(processId, version,
                                                transitionActionScriptId);

                                // Only "Transition Action - After Transaction" scripts run here,
                                // after commit. They reuse the same implicits map, so they see
                                // every value set during the start.
                                if (scriptObject.get("scriptType").toString()
                                        .equals("Transition Action - After Transaction")) {
                                    try {
                                        implicits.put("existingData", capturedProcessDocument);
                                        Map<String, Object> returnedValues = fireTransitionAction(
                                                processId,
                                                version,
                                                actionDefinition, implicits);
                                        log.debug("Transition action fired");

                                        // When the script returns a result map, the document is
                                        // re-read and the submitted form data is merged into its
                                        // stored "Data". Keys from the submission overwrite stored
                                        // ones. Example: stored {a:1, b:2} with submitted {b:3}
                                        // becomes {a:1, b:3}.
                                        if (returnedValues != null) {

                                            Document processDocument = mongoCollection
                                                    .find(Filters.eq("_id",
                                                            capturedProcessDocument.get("_id")))
                                                    .first();

                                            Document existingData = (Document) processDocument
                                                    .get("Data");

                                            if (existingData != null && data != null) {
                                                existingData.putAll(data);
                                            } else if (existingData == null && data != null) {
                                                existingData = new Document();
                                                existingData.putAll(data);
                                            } else if (existingData != null && data != null) {
                                                existingData.putAll(data);
                                            }

                                            processDocument.put("Data", existingData);

                                            // Job ids the after-commit script returns under
                                            // "submittedJobs" are appended to "Jobs" the same way
                                            // as in the third phase. A missing key leaves "Jobs"
                                            // unchanged but still rewrites the document in the
                                            // fourth phase.
                                            List<String> scriptSubmittedJobIds = (ArrayList<String>) returnedValues
                                                    .get("submittedJobs");

                                            if (scriptSubmittedJobIds != null) {
                                                List<Document> jobs = (List<Document>) processDocument
                                                        .get("Jobs");
                                                if (jobs == null) {
                                                    jobs = new ArrayList<>();
                                                }

                                                for (String scriptSubmittedJobId : scriptSubmittedJobIds) {

                                                    Document jobDocument = new Document();
                                                    jobDocument.put("jobId",
                                                            scriptSubmittedJobId);
                                                    jobDocument.put("transition",
                                                            transition.get("linkId").toString());
                                                    jobs.add(jobDocument);
                                                }

                                                processDocument.put("Jobs", jobs);
                                            }
                                            mongoCollection.replaceOne(Filters.eq("_id",
                                                    processDocument.get("_id")), processDocument);
                                            log.debug("Mongodb fourth phase update complete");

                                        }
                                    } catch (Exception e) {
                                        log.error(e, e);
                                    }
                                }
                            }
                        }
                    }
                });

        // This id is returned before the after-commit hook runs, because commit happens only after
        // this call returns through the transactional boundary.
        return processInstance.getId();
    }

    /**
     * Looks up the process by id and lists tasks with their messages and instance "data". The same
     * account id serves as both process account and active account; no task filters are applied.
     */
    public List<Map<String, Object>> getMyInstances(UUID processId,
            UUID accountId, boolean allInstances) {

        ProcessBasicView processData = getProcessDataByProcessId(processId);

        UUID processAccountId = accountId;
        UUID activeAccountId = accountId;

        return getMyInstancesInternal(processData, processAccountId,
                activeAccountId, allInstances, null, true);
    }

    /**
     * Name-based listing with extra options. `predefinedFilters` narrows tasks by name or instance
     * id and sets paging. The two variable filter maps add equality conditions on process and task
     * variables, `mongoWhereClause` adds a JSON filter on the instance documents, and
     * `projections` names extra document fields to load. The owner reported for shared instances
     * is the application's software id.
     */
    public List<Map<String, Object>> getMyInstancesV2(String processName,
            UUID accountId, Map<String, Object> predefinedFilters,
            Map<String, Object> processVariableFilters,
            Map<String, Object> taskVariableFilters, String mongoWhereClause,
            List<String> projections,
            boolean allInstances) throws Exception {

        ProcessBasicView processData = getProcessDataByProcessName(processName);

        String processId = processData.getProcessId().toString();
        int version = processData.getVersion();
        boolean isSharedProcessInstances = processData.isSharedProcess();

        UUID processAccountId = accountId;
        UUID processSoftwareId = applicationProperties.getSoftwareId();

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        MongoDatabase mongoDatabase = getMongoDatabaseByAccountIdAndProcessData(
                processAccountId, processData);

        MongoCollection<Document> mongoCollection = mongoDatabase.getCollection(IdentityMapper
                .mapIkonProcessIdToProcessCollection(processId));

        // Ensures a hashed index on "Process Instance Id", the field this method filters on.
        // Creating an index that already exists with the same specification has no effect in
        // MongoDB.
        mongoCollection.createIndex(Indexes.hashed("Process Instance Id"));

        List<Task> myTasks = null;

        TaskQuery baseTaskQuery = processEngineTaskService.createTaskQuery()
                .processDefinitionKey(IdentityMapper.mapIkonProcessIdToProcessEngineProcessId(processId));

        // Unless all instances are requested, tasks are limited to those where the current user,
        // mapped together with the request's active account, is a candidate user.
        if (allInstances == false) {
            baseTaskQuery = baseTaskQuery
                    .taskCandidateUser(IdentityMapper.mapIkonUserIdToProcessEngineUserId(
                            getCurrentUserId().toString(), getActiveAccountId().toString()));
        }

        Integer recordStartIndex = null;
        Integer pageSize = null;
        boolean ignoreInstanceLocks = false;

        // Recognised keys change the task query or paging; any other key, "includeSharedInstances"
        // among them, is skipped by the switch. "recordStartIndex" and "pageSize" must hold
        // integers.
        if (predefinedFilters != null) {
            for (String filterKey : predefinedFilters.keySet()) {
                switch (filterKey) {
                    case "taskName":
                        baseTaskQuery = baseTaskQuery.taskName((String) predefinedFilters.get("taskName"));
                        break;
                    case "taskNames":
                        baseTaskQuery = baseTaskQuery.taskNameIn((List) predefinedFilters.get("taskNames"));
                        break;
                    case "processInstanceId":
                        baseTaskQuery = baseTaskQuery.processInstanceId((String) predefinedFilters.get("processInstanceId"));
                        break;
                    case "processInstanceIds":
                        baseTaskQuery = baseTaskQuery.processInstanceIdIn((List) predefinedFilters.get("processInstanceIds"));
                        break;
                    case "recordStartIndex":
                        recordStartIndex = (int) predefinedFilters.get("recordStartIndex");
                        break;
                    case "pageSize":
                        pageSize = (int) predefinedFilters.get("pageSize");
                        break;
                    case "ignoreInstanceLocks":
                        ignoreInstanceLocks = true;
                        break;
                    default:
                        break;
                }
            }
        }

        // Each entry adds an equality condition, and all conditions must hold together. Process
        // variables include the identifier fields stored at start.
        if (processVariableFilters != null) {
            for (String filterKey : processVariableFilters.keySet()) {
                baseTaskQuery = baseTaskQuery.processVariableValueEquals(filterKey, processVariableFilters.get(filterKey));
            }
        }

        if (taskVariableFilters != null) {
            for (String filterKey : taskVariableFilters.keySet()) {
                baseTaskQuery = baseTaskQuery.taskVariableValueEquals(filterKey, taskVariableFilters.get(filterKey));
            }
        }

        // Paging applies only when both start index and page size are given, always newest task
        // first. Example: start 20, size 10 returns the 21st to 30th newest matching tasks.
        if (recordStartIndex != null && pageSize != null) {
            myTasks = baseTaskQuery
                    .orderByTaskCreateTime().desc()
                    .listPage(recordStartIndex, pageSize);
        } else {
            myTasks = baseTaskQuery
                    .orderByTaskCreateTime().desc()
                    .list();
        }

        Map<String, String> instanceLockMap = new HashMap<String, String>();

        // A set, because several tasks can belong to the same instance and each instance document
        // only needs fetching once.
        Set<String> processInstanceIds = new HashSet<>();

        for (Task task : myTasks) {
            processInstanceIds.add(task.getProcessInstanceId());
        }

        // The projection always includes the instance id and current messages, followed by the
        // caller's fields. Example: projections ["Data", "Status"] gives four fields. "Data" is
        // returned per task only when it is among the projections, otherwise each item's "data" is
        // null.
        int fieldLength = 2; //Process Instance Id, Current Messages

        if (projections != null) {
            fieldLength += projections.size();
        }

        String[] fields = new String[fieldLength];

        fields[0] = "Process Instance Id";
        fields[1] = "Current Messages";

        if (projections != null) {
            for (int i = 0; i < projections.size(); i++) {
                fields[i + 2] = projections.get(i);
            }
        }

        // Only documents of instances that have a matching task are read. With no tasks the set is
        // empty and no document matches.
        final Bson processInstanceFilter = Filters.in("Process Instance Id", processInstanceIds);

        Bson mongoFilters = null;

        // The where clause must be a JSON filter; it is never run as a JavaScript $where expression
        if (mongoWhereClause != null) {
            try {
                // The parsed JSON object becomes a Bson document that is ANDed with the instance
                // filter, so it can narrow but never widen the result. Any parse or conversion
                // failure is reported as `IllegalArgumentException`.
                mongoFilters = Filters.and(processInstanceFilter, new Document((Map) FreeJsonConverter.convertJsonToObject(mongoWhereClause, Map.class)));
            } catch (Throwable t) {
                throw new IllegalArgumentException("Where clause is not a JSON filter.", t);
            }
        } else {
            mongoFilters = processInstanceFilter;
        }

        FindIterable<Document> mongoResults = mongoCollection.find(mongoFilters)
                .projection(Projections.include(fields));

        Map<String, String> processInstanceAccountMap = new HashMap<String, String>();

        Map<String, Document> processInstanceMessageMap = new HashMap<String, Document>();

        Map<String, Document> processInstanceDataMap = new HashMap<>();

        // Fills the owner, message and data maps keyed by process instance id from the matching
        // documents.
        mapProcessInstancesMongoResultsToMap(processData, mongoResults,
                processInstanceAccountMap, processInstanceMessageMap,
                processInstanceDataMap, processAccountId.toString(),
                processSoftwareId.toString());

        if (isSharedProcessInstances == false
                && predefinedFilters != null
                && predefinedFilters.get("includeSharedInstances") != null
                && (Boolean) predefinedFilters.get("includeSharedInstances")) {
        }

        // Emits one item per message stored under the task's definition key in the instance's
        // "Current Messages". A task whose instance has no document, or no entry for its key,
        // produces no item. Example: task key "approve" with {approve: [m1, m2]} yields two items
        // with the same taskId.
        for (Task task : myTasks) {

            Document currentMessageMap = processInstanceMessageMap.get(task
                    .getProcessInstanceId());

            if (currentMessageMap != null
                    && currentMessageMap.containsKey(task
                            .getTaskDefinitionKey())) {
                List<Document> messages = (List<Document>) currentMessageMap.get(task
                        .getTaskDefinitionKey());
                for (Document message : messages) {
                    Map<String, Object> taskItem = new HashMap<String, Object>();

                    taskItem.put("taskId", task.getId());
                    taskItem.put("processInstanceId", task.getProcessInstanceId());

                    if (isSharedProcessInstances) {
                        taskItem.put("processInstanceSoftwareId", processSoftwareId);
                    } else {
                        taskItem.put("processInstanceAccountId",
                                processInstanceAccountMap.get(task
                                        .getProcessInstanceId()));
                    }

                    taskItem.put("message", message.get("Message"));

                    // The sender is the actor of a Human participant and the participant type
                    // otherwise.
                    if (((Document) message.get("Participant")).get("Type")
                            .toString().equals("Human")) {
                        taskItem.put(
                                "sender",
                                ((Document) message.get("Participant")).get(
                                        "Actor").toString());
                    } else {
                        taskItem.put(
                                "sender",
                                ((Document) message.get("Participant")).get(
                                        "Type").toString());
                    }

                    taskItem.put("timestamp",
                            ((Document) message.get("Participant"))
                                    .get("Timestamp"));
                    // The participant's Action holds a link id; it is shown as the link name from
                    // the model of this process version.
                    taskItem.put(
                            "action",
                            processModelLocalCache.getLinkName(processId,
                                    version,
                                    ((Document) message.get("Participant"))
                                            .get("Action").toString()));
                    taskItem.put("suspended", task.isSuspended());
                    taskItem.put("taskName", task.getName());

                    String lockUser = instanceLockMap.get(task
                            .getProcessInstanceId());

                    if (lockUser != null) {
                        if (lockUser.equals(getCurrentUserId())) {
                            taskItem.put("lockedByMe", true);
                        } else {
                            taskItem.put("lockedByMe", false);
                        }
                    } else {
                        taskItem.put("lockedByMe", false);
                    }

                    taskItem.put("data", processInstanceDataMap.get(task.getProcessInstanceId()));

                    result.add(taskItem);
                }
            }

        }

        return result;
    }

    /**
     * Shared worker for `getMyInstances`. The `filter` key "taskName" matches the task name
     * exactly, and every other key is matched as a task variable equal to the given value. Tasks
     * are listed without paging, and "Data" is loaded only when `includeData` is set.
     */
    private List<Map<String, Object>> getMyInstancesInternal(
            ProcessBasicView processData, UUID processAccountId,
            UUID activeAccountId, boolean allInstances, Map<String, Object> filter,
            boolean includeData) {

        String processId = processData.getProcessId().toString();
        int version = processData.getVersion();

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        MongoDatabase mongoDatabase = getMongoDatabaseByAccountIdAndProcessData(
                processAccountId, processData);

        MongoCollection<Document> mongoCollection = mongoDatabase.getCollection(IdentityMapper
                .mapIkonProcessIdToProcessCollection(processId));

        List<Task> myTasks = null;

        TaskQuery baseTaskQuery = processEngineTaskService.createTaskQuery()
                .processDefinitionKey(IdentityMapper.mapIkonProcessIdToProcessEngineProcessId(processId));

        if (allInstances == false) {
            baseTaskQuery = baseTaskQuery
                    .taskCandidateUser(IdentityMapper.mapIkonUserIdToProcessEngineUserId(
                            getCurrentUserId().toString(), activeAccountId.toString()));
        }

        if (filter != null) {
            for (String filterKey : filter.keySet()) {
                switch (filterKey) {
                    case "taskName":
                        baseTaskQuery = baseTaskQuery.taskName(filter.get("taskName").toString());
                        break;
                    default:
                        Object variableValue = filter.get(filterKey);
                        baseTaskQuery = baseTaskQuery.taskVariableValueEquals(filterKey, variableValue);
                        break;
                }
            }
        }

        myTasks = baseTaskQuery.list();

        Map<String, String> instanceLockMap = new HashMap<String, String>();

        Set<String> processInstanceIds = new HashSet<>();

        for (Task task : myTasks) {
            processInstanceIds.add(task.getProcessInstanceId());
        }

        String[] fields = null;

        // Projecting "Data" only when requested keeps instance form data out of the result
        // otherwise. In that case the data map below holds nulls and no "data" key is added.
        if (includeData) {
            fields = new String[]{"Process Instance Id", "Current Messages",
                "Data"};
        } else {
            fields = new String[]{"Process Instance Id", "Current Messages"};
        }

        Map<String, Document> processInstanceMessageMap = new HashMap<String, Document>();
        Map<String, Document> processInstanceDataMap = new HashMap<String, Document>();

        FindIterable<Document> mongoResults = mongoCollection
                .find(Filters.in("Process Instance Id", processInstanceIds))
                .projection(Projections.include(fields));
        // Builds instance id to "Current Messages" and "Data" lookups so each task can be joined
        // to its document without another query.
        for (Iterator<Document> iter = mongoResults.iterator(); iter.hasNext();) {
            Document document = iter.next();

            String processInstanceId = (String) document
                    .get("Process Instance Id");

            Document currentMessageMap = (Document) document
                    .get("Current Messages");

            Document data = (Document) document.get("Data");

            processInstanceMessageMap.put(processInstanceId, currentMessageMap);
            processInstanceDataMap.put(processInstanceId, data);

        }
        // Same item layout as the V2 listing, minus the owner field, one item per message under
        // the task's definition key.
        for (Task task : myTasks) {

            Document currentMessageMap = processInstanceMessageMap.get(task
                    .getProcessInstanceId());

            if (currentMessageMap != null
                    && currentMessageMap.containsKey(task
                            .getTaskDefinitionKey())) {
                List<Document> messages = (List<Document>) currentMessageMap.get(task
                        .getTaskDefinitionKey());
                for (Document message : messages) {
                    Map<String, Object> taskItem = new HashMap<String, Object>();

                    taskItem.put("taskId", task.getId());
                    taskItem.put("processInstanceId", task.getProcessInstanceId());
                    taskItem.put("message", message.get("Message"));

                    if (((Document) message.get("Participant")).get("Type")
                            .toString().equals("Human")) {
                        taskItem.put(
                                "sender",
                                ((Document) message.get("Participant")).get(
                                        "Actor").toString());
                    } else {
                        taskItem.put(
                                "sender",
                                ((Document) message.get("Participant")).get(
                                        "Type").toString());
                    }

                    taskItem.put("timestamp",
                            ((Document) message.get("Participant"))
                                    .get("Timestamp"));
                    taskItem.put(
                            "action",
                            processModelLocalCache.getLinkName(processId,
                                    version,
                                    ((Document) message.get("Participant"))
                                            .get("Action").toString()));
                    taskItem.put("suspended", task.isSuspended());
                    taskItem.put("taskName", task.getName());

                    String lockUser = instanceLockMap.get(task
                            .getProcessInstanceId());

                    if (lockUser != null) {
                        if (lockUser.equals(getCurrentUserId().toString())) {
                            taskItem.put("lockedByMe", true);
                        } else {
                            taskItem.put("lockedByMe", false);
                        }
                    } else {
                        taskItem.put("lockedByMe", false);
                    }

                    if (includeData) {
                        Document data = processInstanceDataMap.get(task.getProcessInstanceId());
                        taskItem.put("data", data);
                    }

                    result.add(taskItem);
                }
            }
        }
        return result;
    }

    /**
     * Runs the action definition's validation script when "actionValidationScriptId" is set.
     * Script id, language, updatedOn and content come from the cached script object for this
     * process version. Nothing happens when no script is referenced.
     */
    private void fireActionValidation(String processId, int version,
            Map<String, Object> transition, Map<String, Object> actionDefinition,
            Map<String, Object> implicits) throws Exception {
        if (actionDefinition != null) {
            String actionValidationScriptId = (String) actionDefinition.get("actionValidationScriptId");
            if (actionValidationScriptId != null) {
                Map<String, Object> scriptObject = processModelLocalCache.getScriptObjectById(processId, version, actionValidationScriptId);

                this.cacheBasedScriptExecutor.executeScript(
                        scriptObject.get("scriptId").toString(),
                        scriptObject.get("scriptLanguage").toString(),
                        (LocalDateTime) scriptObject.get("updatedOn"),
                        true,
                        scriptObject.get("scriptContent").toString(),
                        implicits);
            }
        }
    }

    /**
     * Runs the process-wide validation script for this version when one is defined. The transition
     * name put into the implicits stays there, so scripts run afterwards also see it.
     */
    private void fireCommonActionValidation(String processId, int version, String transitionName,
            Map<String, Object> implicits) throws Exception {
        Map<String, Object> scriptObject = processModelLocalCache.getCommonActionValidation(processId, version);

        if (scriptObject != null) {
            implicits.put("transition", transitionName);

            this.cacheBasedScriptExecutor.executeScript(
                    scriptObject.get("scriptId").toString(),
                    scriptObject.get("scriptLanguage").toString(),
                    (LocalDateTime) scriptObject.get("updatedOn"),
                    true,
                    scriptObject.get("scriptContent").toString(),
                    implicits);

            log.debug("Common Action validation fire complete");
        }
    }

    /**
     * Runs each message variable script in list order with the shared implicits and keys its
     * "returnValue" by the script's name. A repeated name keeps the value of the last script. With
     * no variables the substitutor has an empty map.
     */
    private StringSubstitutor buildStringSubstitutor(String processId,
            int version, Map<String, Object> implicits) throws Exception {
        List<Map<String, Object>> messageVariables = processModelLocalCache.getMessageVariables(processId,
                version);

        Map<String, Object> variableSubstitutionMap = new HashMap<String, Object>();

        if (messageVariables != null) {
            for (Map<String, Object> messageVariable : messageVariables) {
                Object output = this.cacheBasedScriptExecutor.executeScript(
                        messageVariable.get("scriptId").toString(),
                        messageVariable.get("scriptLanguage").toString(),
                        (LocalDateTime) messageVariable.get("updatedOn"),
                        true,
                        messageVariable.get("scriptContent").toString(),
                        implicits).get("returnValue");

                variableSubstitutionMap.put(
                        messageVariable.get("scriptName").toString(),
                        output);
            }
        }

        return new StringSubstitutor(variableSubstitutionMap);
    }

    /**
     * Runs the transition action script referenced by the action definition and returns the
     * executor's result map, which callers read for "submittedJobs". Returns null when there is no
     * definition or no script id. Callers check the script type before calling.
     */
    private Map<String, Object> fireTransitionAction(String processId, int version,
            Map<String, Object> actionDefinition,
            Map<String, Object> implicits) throws Exception {
        if (actionDefinition != null) {
            String transitionActionScriptId = (String) actionDefinition
                    .get("transitionActionScriptId");
            if (transitionActionScriptId != null) {
                Map<String, Object> scriptObject = processModelLocalCache
                        .getScriptObjectById(processId, version,
                                transitionActionScriptId);

                Map<String, Object> returnedValues = this.cacheBasedScriptExecutor.executeScript(
                        scriptObject.get("scriptId").toString(),
                        scriptObject.get("scriptLanguage").toString(),
                        (LocalDateTime) scriptObject.get("updatedOn"),
                        true,
                        scriptObject.get("scriptContent").toString(),
                        implicits);
                return returnedValues;

            }
        }
        return null;
    }

    /**
     * Builds the participant record stored with messages, history and the instance's
     * "Participants". "Action" holds the link id that the listing later turns back into a link
     * name.
     */
    private Document buildCurrentParticipant(Map<String, Object> transition) {
        Document currentParticipant = new Document();
        currentParticipant.put("Type", "Human");
        currentParticipant.put("Actor", this.getCurrentUserId());
        currentParticipant.put("Action", transition.get("linkId"));
        currentParticipant.put("Timestamp", new Date());
        return currentParticipant;
    }

    /**
     * Shared processes use the database derived from the process's software id and ignore
     * `accountId`. Others use the database derived from `accountId`, which then must not be null.
     */
    protected MongoDatabase getMongoDatabaseByAccountIdAndProcessData(
            UUID accountId, ProcessBasicView processData) {
        if (processData.isSharedProcess()) {
            return this.mongoDatabaseAccessor
                    .getProcessDatabaseTemplate(IdentityMapper.mapSoftwareIdToProcessDatabase(processData.getSoftwareId().toString()));
        } else {
            return this.mongoDatabaseAccessor
                    .getProcessDatabaseTemplate(IdentityMapper.mapAccountIdToProcessDatabase(accountId.toString()));
        }
    }

    /**
     * Fills the three maps keyed by process instance id from the query results. Every document
     * gets the same owner value: the software id string for shared processes, otherwise the
     * account id string. A later document with the same instance id replaces the earlier entries.
     */
    private void mapProcessInstancesMongoResultsToMap(
            ProcessBasicView processData,
            FindIterable<Document> mongoResults,
            Map<String, String> processInstanceAccountOrSoftwareMap,
            Map<String, Document> processInstanceMessageMap,
            Map<String, Document> processInstanceDataMap,
            String processInstanceAccountId, String processInstanceSoftwareId) {

        boolean isSharedProcessInstances = processData.isSharedProcess();

        for (Iterator<Document> iter = mongoResults.iterator(); iter
                .hasNext();) {
            Document document = iter.next();
            String processInstanceId = (String) document
                    .get("Process Instance Id");

            Document currentMessageMap = (Document) document
                    .get("Current Messages");

            Document data = (Document) document.get("Data");

            if (isSharedProcessInstances) {
                processInstanceAccountOrSoftwareMap.put(processInstanceId,
                        processInstanceSoftwareId);
            } else {
                processInstanceAccountOrSoftwareMap.put(processInstanceId,
                        processInstanceAccountId);
            }

            processInstanceMessageMap.put(processInstanceId, currentMessageMap);
            processInstanceDataMap.put(processInstanceId, data);
        }
    }

    /**
     * Processes are looked up within the application's configured software id. An absent result
     * becomes `NotFoundException`.
     */
    private ProcessBasicView getProcessDataByProcessId(UUID processId) {
        final Optional<ProcessBasicView> processDataOptional = processService.findProcessByProcessId(applicationProperties.getSoftwareId(), processId, ProcessBasicView.class);

        if (processDataOptional.isEmpty()) {
            throw new NotFoundException("Process with id '" + processId + "' not found.");
        }

        return processDataOptional.get();
    }

    /**
     * Same lookup by process name, scoped to the application's software id, with
     * `NotFoundException` when nothing matches.
     */
    private ProcessBasicView getProcessDataByProcessName(String processName) {
        final Optional<ProcessBasicView> processDataOptional = processService.findProcessByProcessName(applicationProperties.getSoftwareId(), processName, ProcessBasicView.class);

        if (processDataOptional.isEmpty()) {
            throw new NotFoundException("Process with name '" + processName + "' not found.");
        }

        return processDataOptional.get();
    }

}
