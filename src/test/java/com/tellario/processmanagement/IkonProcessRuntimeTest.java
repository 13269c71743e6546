/*
 * Runs the process runtime end to end through MockMvc and the runtime service inside a full
 * application context. Each test makes a fresh random account id, so its instances are stored in
 * that account's own process database and tests never read each other's documents. The start
 * helper posts a leave-request form with a bearer token from token, and accountDatabase opens the
 * per-account database to read back the instance and history documents. The engine's
 * RuntimeService is queried to check that a stored instance also exists in the workflow engine, or
 * that a refused start created none there.
 */
package com.tellario.processmanagement;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.mongodb.client.MongoDatabase;
import com.tellario.app.core.properties.IkonApplicationProperties;
import com.tellario.core.IkonApplication;
import com.tellario.dataaccess.IdentityMapper;
import com.tellario.dataaccess.mongodb.MongoDatabaseAccessor;
import com.tellario.platform.scripting.CacheBasedScriptExecutor;
import com.tellario.processmanagement.entity.IkonProcessEntity;
import com.tellario.processmanagement.repository.IkonProcessRepository;
import com.tellario.processmanagement.service.IkonProcessRuntimeService;

import jakarta.servlet.ServletException;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.activiti.engine.RuntimeService;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest(classes = IkonApplication.class)
@AutoConfigureMockMvc
class IkonProcessRuntimeTest {

    static final UUID LEAVE_REQUEST = IkonProcessManagementTest.LEAVE_REQUEST;
    static final String CANDIDATE = "4f8c2e1a-6b3d-4c9e-8a7f-2d1e0b9c8a71";
    /**
     * A GET on this path lists the instances of the leave-request process.
     */
    static final String INSTANCES = "/processengine/runtime/process/" + LEAVE_REQUEST + "/instance";

    @Autowired
    MockMvc mvc;
    @Autowired
    IkonProcessRuntimeService runtimeService;
    @Autowired
    RuntimeService engineRuntimeService;
    @Autowired
    MongoDatabaseAccessor mongoDatabaseAccessor;
    @Autowired
    IkonProcessRepository repository;
    @Autowired
    IkonApplicationProperties properties;

    @Test
    void startInstanceStoresTheInstanceDocuments() throws Exception {
        UUID account = UUID.randomUUID();
        // The token carries CANDIDATE as user id and the fresh account, so the instance lands in
        // that account's database.
        start(LEAVE_REQUEST, token(CANDIDATE, account), "Asha", 3).andExpect(status().isOk());

        MongoDatabase database = accountDatabase(account);
        String collection = IdentityMapper.mapIkonProcessIdToProcessCollection(LEAVE_REQUEST.toString());
        // The account is new, so the collection was empty and first() is the document just
        // created; if nothing was stored, instance is null and the next line throws
        // NullPointerException.
        Document instance = database.getCollection(collection).find().first();
        assertEquals("Asha", instance.get("Data", Document.class).get("employee"));
        String processInstanceId = instance.getString("Process Instance Id");
        // singleResult returns null when the engine has no instance with that id, so this ties the
        // stored document to a live engine instance.
        assertNotNull(engineRuntimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult());
        assertEquals(1, instance.getList("Participants", Document.class).size());
        assertEquals(1, instance.get("Current Messages", Document.class).getList("approveLeave", Document.class).size());
        assertNotNull(instance.getList("Jobs", Document.class).get(0).getString("jobId"));
        // The history collection is named after the instance collection with "_history" appended.
        assertEquals(processInstanceId, database.getCollection(collection + "_history").find().first().getString("Process Instance Id"));
    }

    @Test
    void startIsRefusedForARejectedFormAnUndeployedProcessOrAnUnknownOne() throws Exception {
        UUID account = UUID.randomUUID();
        String token = token(CANDIDATE, account);
        // Counted across the whole engine before the three refused starts and compared at the end,
        // proving that none of them created an engine instance.
        long instancesBefore = engineRuntimeService.createProcessInstanceQuery().count();

        // Passing null leaves the employee field out of the JSON; MockMvc rethrows the handler's
        // unhandled exception wrapped in a ServletException rather than returning a status.
        ServletException rejected = assertThrows(ServletException.class, () -> start(LEAVE_REQUEST, token, null, 3));
        assertTrue(rejected.getMessage().contains("employee is required"));

        // The entity gets the application's software id and a random process id but is never
        // deployed, so starting it must fail with "not deployed".
        IkonProcessEntity undeployed = repository.save(IkonProcessEntity.builder().softwareId(properties.getSoftwareId())
                .processId(UUID.randomUUID()).version(1).processName("Undeployed").build());
        ServletException notDeployed = assertThrows(ServletException.class, () -> start(undeployed.getProcessId(), token, "Asha", 3));
        assertTrue(notDeployed.getMessage().contains("not deployed"));

        // A random process id has no entity at all, so this case answers 404 instead of throwing.
        start(UUID.randomUUID(), token, "Asha", 3).andExpect(status().isNotFound());
        assertEquals(instancesBefore, engineRuntimeService.createProcessInstanceQuery().count());
        assertEquals(0, accountDatabase(account).getCollection(IdentityMapper.mapIkonProcessIdToProcessCollection(LEAVE_REQUEST.toString())).countDocuments());
    }

    @Test
    void instancesAreListedForTheCandidateUser() throws Exception {
        UUID account = UUID.randomUUID();
        start(LEAVE_REQUEST, token(CANDIDATE, account), "Asha", 3);

        // The same user and account as the start see exactly one entry, whose message is built
        // from the submitted employee and days.
        mvc.perform(get(INSTANCES).header(HttpHeaders.AUTHORIZATION, token(CANDIDATE, account)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$", hasSize(1)))
                .andExpect(jsonPath("$[0].message").value("Asha asks for 3 days of leave"))
                .andExpect(jsonPath("$[0].sender").value(CANDIDATE))
                .andExpect(jsonPath("$[0].action").value("Submit Request"))
                .andExpect(jsonPath("$[0].taskName").value("Approve Leave"))
                .andExpect(jsonPath("$[0].data.employee").value("Asha"))
                .andExpect(jsonPath("$[0].taskId").isNotEmpty())
                .andExpect(jsonPath("$[0].processInstanceId").isNotEmpty());

        // A different random user in the same account sees none of CANDIDATE's instances by
        // default.
        String otherUser = token(UUID.randomUUID().toString(), account);
        mvc.perform(get(INSTANCES).header(HttpHeaders.AUTHORIZATION, otherUser)).andExpect(jsonPath("$", hasSize(0)));
        // allInstances=true lifts the per-user filter; the JSONPath filter only checks that some
        // entry has employee Asha, since more entries may be listed.
        mvc.perform(get(INSTANCES).param("allInstances", "true").header(HttpHeaders.AUTHORIZATION, otherUser))
                .andExpect(jsonPath("$[?(@.data.employee == 'Asha')]").isNotEmpty());
        // A malformed token makes perform throw instead of answering with a status.
        assertThrows(ServletException.class, () -> mvc.perform(get(INSTANCES).header(HttpHeaders.AUTHORIZATION, "Bearer not-a-token")));
    }

    @Test
    void getMyInstancesV2NarrowsByPredefinedProcessVariableAndMongoFilters() throws Exception {
        UUID account = UUID.randomUUID();
        String token = token(CANDIDATE, account);
        start(LEAVE_REQUEST, token, "Asha", 3);
        start(LEAVE_REQUEST, token, "Ravi", 5);

        // The service is called directly, not through MockMvc, so a mock request carrying the
        // token is bound to the current thread, as it would be during a real request.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(HttpHeaders.AUTHORIZATION, token);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            // "Data" is the field list to return; each result's "data" entry then comes back as a
            // Document.
            List<String> data = List.of("Data");
            List<Map<String, Object>> all = runtimeService.getMyInstancesV2("Leave Request", account, null, null, null, null, data, false);
            assertEquals(2, all.size());
            String ashaInstance = all.stream().filter(item -> "Asha".equals(((Document) item.get("data")).get("employee")))
                    .findFirst().orElseThrow().get("processInstanceId").toString();

            // Both instances wait at Approve Leave, so this filter keeps 2 and "Other" keeps 0.
            assertEquals(2, runtimeService.getMyInstancesV2("Leave Request", account, Map.of("taskName", "Approve Leave"), null, null, null, data, false).size());
            assertEquals(0, runtimeService.getMyInstancesV2("Leave Request", account, Map.of("taskName", "Other"), null, null, null, data, false).size());
            assertEquals(ashaInstance, runtimeService.getMyInstancesV2("Leave Request", account,
                    Map.of("processInstanceId", ashaInstance), null, null, null, data, false).get(0).get("processInstanceId"));
            // Over two matches, recordStartIndex 1 skips one and pageSize 1 takes one, leaving a
            // single entry.
            assertEquals(1, runtimeService.getMyInstancesV2("Leave Request", account,
                    Map.of("recordStartIndex", 1, "pageSize", 1), null, null, null, data, false).size());
            assertEquals("Ravi asks for 5 days of leave", runtimeService.getMyInstancesV2("Leave Request", account,
                    null, Map.of("employee", "Ravi"), null, null, data, false).get(0).get("message"));
            // The where clause is Mongo JSON; "Data.days" 3 matches only Asha's instance, since
            // Ravi's has 5.
            List<Map<String, Object>> byWhereClause = runtimeService.getMyInstancesV2("Leave Request", account,
                    null, null, null, "{\"Data.days\": 3}", data, false);
            assertEquals(1, byWhereClause.size());
            assertEquals(ashaInstance, byWhereClause.get(0).get("processInstanceId"));
            // A JavaScript-style expression is not JSON, so it is refused with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> runtimeService.getMyInstancesV2("Leave Request", account,
                    null, null, null, "this.Data.days == 3", data, false));
        } finally {
            // Resetting in finally keeps the bound request from leaking into later tests on the
            // same thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void scriptExecutorRecompilesWhenUpdatedOnChanges() throws Exception {
        // Built directly rather than taken from the context, so its cache starts empty.
        CacheBasedScriptExecutor executor = new CacheBasedScriptExecutor();
        LocalDateTime updatedOn = LocalDateTime.of(2026, 12, 1, 9, 0);
        assertEquals(1, executor.executeScript("s", "javascript", updatedOn, true, "1", Map.of()).get("returnValue"));
        // Same name and same updatedOn return 1 despite the new text "2", showing the cached
        // compilation is reused.
        assertEquals(1, executor.executeScript("s", "javascript", updatedOn, true, "2", Map.of()).get("returnValue"));
        // A later updatedOn forces a recompile, so the text "2" now runs and returns 2.
        assertEquals(2, executor.executeScript("s", "javascript", updatedOn.plusDays(1), true, "2", Map.of()).get("returnValue"));
    }

    /**
     * Builds the form JSON by hand: ("Asha", 3) gives {"data": {"employee": "Asha", "days": 3},
     * "processInstanceIdentifierFields": "employee"}, while a null employee drops that field. The
     * result is returned unchecked so each caller picks its own expectations.
     */
    ResultActions start(UUID processId, String token, String employee, int days) throws Exception {
        String employeeField = employee == null ? "" : "\"employee\": \"" + employee + "\", ";
        return mvc.perform(post("/processengine/runtime/process/" + processId + "/start-instance")
                .header(HttpHeaders.AUTHORIZATION, token)
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"data\": {" + employeeField + "\"days\": " + days + "}, \"processInstanceIdentifierFields\": \"employee\"}"));
    }

    MongoDatabase accountDatabase(UUID account) {
        return mongoDatabaseAccessor.getProcessDatabaseTemplate(IdentityMapper.mapAccountIdToProcessDatabase(account.toString()));
    }

    /**
     * Signs a JWT with HMAC256 holding userId and activeAccountId claims and prefixes it with
     * "Bearer ", the form the Authorization header expects.
     */
    static String token(String userId, UUID accountId) {
        return "Bearer " + JWT.create().withClaim("userId", userId).withClaim("activeAccountId", accountId.toString())
                .sign(Algorithm.HMAC256("test-secret"));
    }
}
