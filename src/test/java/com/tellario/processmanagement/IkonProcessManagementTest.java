/*
 * Boots the whole application with MockMvc and checks process management end to end: deployments
 * made at start, the REST listing and lookup, deployProcess and updateProcessDefinition. The tests
 * depend on the data present at start, which holds a deployed leave-request process and no
 * expense-claim row. They also depend on the configured software id, which every entity built here
 * carries. Rows saved with random ids are left in place.
 */
package com.tellario.processmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.tellario.app.core.properties.IkonApplicationProperties;
import com.tellario.core.IkonApplication;
import com.tellario.core.exception.DuplicateResourceException;
import com.tellario.core.exception.NotFoundException;
import com.tellario.dataaccess.IdentityMapper;
import com.tellario.processmanagement.entity.IkonProcessEntity;
import com.tellario.processmanagement.repository.IkonProcessRepository;
import com.tellario.processmanagement.service.IkonProcessManagementService;

import java.util.UUID;

import org.activiti.engine.RepositoryService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = IkonApplication.class)
@AutoConfigureMockMvc
class IkonProcessManagementTest {

    /**
     * The leave request must exist and be deployed at start; the expense claim must have no row.
     */
    static final UUID LEAVE_REQUEST = UUID.fromString("8d4e2a1f-7c3b-4e9d-a6f5-0b1c2d3e4f50");
    static final UUID EXPENSE_CLAIM = UUID.fromString("2b6f9c3d-1e8a-4d7b-b5c4-9e0f1a2b3c60");
    /**
     * The smallest model: start and end nodes joined by one link "finish", in the nodes and links
     * shape BpmnConverter reads.
     */
    static final String MODEL = "{\"nodes\":[{\"id\":\"start\",\"name\":\"Start\",\"type\":\"start\"},"
            + "{\"id\":\"end\",\"name\":\"End\",\"type\":\"end\"}],"
            + "\"links\":[{\"id\":\"finish\",\"name\":\"Finish\",\"source\":\"start\",\"target\":\"end\"}]}";

    @Autowired
    ApplicationContext context;
    @Autowired
    MockMvc mvc;
    @Autowired
    IkonProcessManagementService managementService;
    @Autowired
    IkonProcessRepository repository;
    @Autowired
    RepositoryService engineRepositoryService;
    @Autowired
    IkonApplicationProperties properties;

    @Test
    void startDeploysEachProcessMarkedDeployedOnce() {
        // Spring Boot registers an auto-configuration class under its fully qualified name, so
        // this checks that the module's auto-configuration was applied.
        assertTrue(context.containsBean(IkonProcessManagementAutoConfigure.class.getName()));
        IkonProcessEntity leaveRequest = repository.findById(LEAVE_REQUEST).orElseThrow();
        // A row deployed at start must have its deployment id, BPMN text and deployment time
        // filled in.
        assertNotNull(leaveRequest.getDeploymentId());
        assertTrue(leaveRequest.getDeploymentBpmn().contains("approveLeave"));
        assertNotNull(leaveRequest.getDeployedOn());
        assertTrue(repository.findById(EXPENSE_CLAIM).isEmpty());

        // Runs the non-public start routine a second time by name; the count below then shows that
        // no second definition is added for the key.
        ReflectionTestUtils.invokeMethod(managementService, "start");
        // Process definitions of every version are counted under the mapped key,
        // process_8d4e2a1f_7c3b_4e9d_a6f5_0b1c2d3e4f50.
        assertEquals(1, engineRepositoryService.createProcessDefinitionQuery()
                .processDefinitionKey(IdentityMapper.mapIkonProcessIdToProcessEngineProcessId(LEAVE_REQUEST.toString())).count());
    }

    @Test
    void listsAndGetsTheSoftwaresProcesses() throws Exception {
        mvc.perform(get("/processengine/management/process"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.processId == '" + LEAVE_REQUEST + "')].deployed").value(true));
        mvc.perform(get("/processengine/management/process/" + LEAVE_REQUEST))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.processName").value("Leave Request"));
        // An unknown id must answer 404, and a path segment that is not a UUID must answer 400.
        mvc.perform(get("/processengine/management/process/" + UUID.randomUUID())).andExpect(status().isNotFound());
        mvc.perform(get("/processengine/management/process/not-a-uuid")).andExpect(status().isBadRequest());
    }

    @Test
    void deployProcessDeploysOnceAndReusesAnUndeployedRow() throws Exception {
        IkonProcessEntity process = newProcess(UUID.randomUUID(), "New Process");
        String deploymentId = managementService.deployProcess(process);
        // deployProcess returns the deployment id that it stores on the row.
        assertEquals(deploymentId, repository.findById(process.getProcessId()).orElseThrow().getDeploymentId());
        // Deploying the same process id again must fail, whatever the name.
        assertThrows(DuplicateResourceException.class, () -> managementService.deployProcess(newProcess(process.getProcessId(), "Again")));
        // An entity with only an id must be rejected with exactly the message "Invalid process
        // data."
        RuntimeException invalid = assertThrows(RuntimeException.class,
                () -> managementService.deployProcess(IkonProcessEntity.builder().processId(UUID.randomUUID()).build()));
        assertEquals("Invalid process data.", invalid.getMessage());

        // A saved row that is undeployed and shared: deploying the same id must rename it, keep
        // sharedProcess and fill in the deployment id.
        IkonProcessEntity undeployed = newProcess(UUID.randomUUID(), "Draft");
        undeployed.setSharedProcess(true);
        repository.save(undeployed);
        managementService.deployProcess(newProcess(undeployed.getProcessId(), "Published"));
        IkonProcessEntity reused = repository.findById(undeployed.getProcessId()).orElseThrow();
        assertEquals("Published", reused.getProcessName());
        assertTrue(reused.isSharedProcess());
        assertNotNull(reused.getDeploymentId());
    }

    @Test
    void updateProcessDefinitionRenamesAndSetsTheLockFlag() {
        IkonProcessEntity process = repository.save(newProcess(UUID.randomUUID(), "Before"));
        // The arguments are software id, process id, new name and the instance-lock flag.
        managementService.updateProcessDefinition(properties.getSoftwareId(), process.getProcessId(), "After", true);
        IkonProcessEntity updated = repository.findById(process.getProcessId()).orElseThrow();
        assertEquals("After", updated.getProcessName());
        assertTrue(updated.isInstanceLockNeeded());
        // The update must leave sharedProcess unchanged.
        assertFalse(updated.isSharedProcess());
        // An unknown process id under the same software must raise NotFoundException.
        assertThrows(NotFoundException.class,
                () -> managementService.updateProcessDefinition(properties.getSoftwareId(), UUID.randomUUID(), "After", true));
    }

    /**
     * Builds an active, version-1, unsaved entity under the configured software with MODEL.
     */
    IkonProcessEntity newProcess(UUID processId, String processName) {
        return IkonProcessEntity.builder()
                .softwareId(properties.getSoftwareId())
                .processId(processId)
                .version(1)
                .processName(processName)
                .processModel(MODEL)
                .active(true)
                .build();
    }
}
