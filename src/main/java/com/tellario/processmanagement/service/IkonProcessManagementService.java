/*
 * Registers process definitions with the Activiti engine and records each deployment in the
 * process table. Reads and updates go through IkonProcessService, scoped to a software id.
 * deployProcess checks the ids and rejects a process whose stored row already has a deployment id.
 * Otherwise it converts the model to BPMN, deploys it, and saves the deployment id, BPMN and time
 * on the row. At startup, start scans the local BPMN root directory and drops entries that are not
 * flagged for deployment or are already deployed at that version. It then deploys the rest one at
 * a time, logging each failure without stopping.
 */
package com.tellario.processmanagement.service;

import com.tellario.app.core.properties.IkonApplicationProperties;
import com.tellario.core.exception.DuplicateResourceException;
import com.tellario.core.exception.NotFoundException;
import com.tellario.core.utils.CommonUtils;
import com.tellario.platform.scripting.CacheBasedScriptExecutor;
import com.tellario.processengine.BpmnConverter;
import com.tellario.processengine.ProcessModelLocalCache;
import com.tellario.processengine.utils.ProcessDirectoryFinder;
import com.tellario.processengine.utils.ProcessJsonParser;
import com.tellario.processmanagement.entity.IkonProcessEntity;
import com.tellario.processmanagement.projection.ProcessBasicView;
import com.tellario.webservice.WebService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.repository.Deployment;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class IkonProcessManagementService extends WebService {
	
	private final IkonApplicationProperties applicationProperties;
	
	private final Log log;
	
	private final RepositoryService processEngineRepositoryService;
	
	private final RuntimeService runtimeService;
	
	private final TaskService taskService;
	
	private final BpmnConverter bpmnConverter; 
	
	private final ProcessModelLocalCache processModelLocalCache;
	
	private final CacheBasedScriptExecutor cacheBasedScriptExecutor;
	
	private final IkonProcessService processService;
	
	private final String lockInstanceScript;
	
	private final String unlockInstanceScript;
	
	public IkonProcessManagementService(final IkonApplicationProperties applicationProperties,
										final Log log,
			                            final RepositoryService processEngineRepositoryService,
			                            final RuntimeService runtimeService,
			                            final TaskService taskService,
			                            final BpmnConverter bpmnConverter,
			                            final ProcessModelLocalCache processModelLocalCache,
			                            final CacheBasedScriptExecutor cacheBasedScriptExecutor,
			                            final IkonProcessService processService) throws IOException {
		this.applicationProperties = applicationProperties;
		this.log = log;
		this.processEngineRepositoryService = processEngineRepositoryService;
		this.runtimeService = runtimeService;
		this.taskService = taskService;
		this.bpmnConverter = bpmnConverter;
		this.processModelLocalCache = processModelLocalCache;
		this.cacheBasedScriptExecutor = cacheBasedScriptExecutor;
		this.processService = processService;
		
		// Both Lua scripts are read from the classpath once, at construction. IOUtils throws
		// IOException if either resource is missing, so the bean cannot be created.
		lockInstanceScript = IOUtils.resourceToString("lua/lockinstance.lua", StandardCharsets.UTF_8, this.getClass().getClassLoader());
		unlockInstanceScript = IOUtils.resourceToString("lua/unlockinstance.lua", StandardCharsets.UTF_8, this.getClass().getClassLoader());		
	
	}
	
	/**
	 * Scoped to the software id from application properties, so rows with another software id are
	 * never returned.
	 */
	public List<ProcessBasicView> getAllProcesses() {
		return processService.findAllBySoftwareId(applicationProperties.getSoftwareId(), ProcessBasicView.class);
	}
	
	public ProcessBasicView getProcessById(UUID processId) {		
		
		Optional<ProcessBasicView> processDataOptional = processService.findProcessByProcessId(applicationProperties.getSoftwareId(), processId, ProcessBasicView.class);
		
		// A missing row becomes NotFoundException instead of a null return, so callers can use the
		// result directly.
		if(processDataOptional.isEmpty()) {
			throw new NotFoundException("Process with id '" + processId + "' not found.");
		}
		
		return processDataOptional.get();

	}
	
	/**
	 * Unlike the getters, this method takes the software id as a parameter instead of reading it
	 * from properties. Only the name and the lock flag change; the model, version and deployment
	 * fields keep their stored values.
	 */
	@Transactional
    public IkonProcessEntity updateProcessDefinition(UUID softwareId,
                                             UUID processId,
                                             String processName,
                                             boolean instanceLockNeeded) {
        Optional<IkonProcessEntity> optionalExistingProcess = processService.findProcessByProcessId(softwareId, processId, IkonProcessEntity.class);
        
        if(optionalExistingProcess.isEmpty()) {
        	
        	throw new NotFoundException("Not found process with softwareId: " + softwareId + ", processId: " +  processId);       
     
        }
        
        IkonProcessEntity existingProcess = optionalExistingProcess.get();            
        existingProcess.setProcessName(processName);
        existingProcess.setInstanceLockNeeded(instanceLockNeeded);
        
        // Reassigned because save returns the instance the repository keeps, which may differ from
        // the one passed in.
        existingProcess = processService.saveProcess(existingProcess);

        return existingProcess;
    }
	
	
	/**
	 * Both ids are required: the existing-row lookup keys on them, and the BPMN conversion takes
	 * the process id. A null id fails fast with a plain RuntimeException.
	 */
	public String deployProcess(IkonProcessEntity processEntity) throws Exception {
		if((processEntity.getSoftwareId() == null) || 
				(processEntity.getProcessId() == null)) {
			throw new RuntimeException("Invalid process data.");
		}
		
		return deployProcessInternal(processEntity);
	}
	
	@Transactional
	private String deployProcessInternal(IkonProcessEntity processEntity) throws Exception {				
		
		// The lookup ignores version. Any stored row for this software and process id decides the
		// outcome, whatever version the incoming entity carries.
		Optional<IkonProcessEntity> optionalExistingProcess = processService.findProcessByProcessId(processEntity.getSoftwareId(), processEntity.getProcessId(), IkonProcessEntity.class);
		
		IkonProcessEntity processToDeploy = processEntity;
        
        if(optionalExistingProcess.isPresent()) {
        	
        	IkonProcessEntity existingProcess = optionalExistingProcess.get();
        	
        	// Same test as ProcessBasicView.isDeployed: a null or empty deployment id means not
        	// deployed.
        	if(existingProcess.getDeploymentId() != null &&
        			!"".equals(existingProcess.getDeploymentId())) {
        		//already deployed - duplicate deployment is not allowed
        		throw new DuplicateResourceException("Process already deployed with softwareId: " + processEntity.getSoftwareId() + ", processId: " +  processEntity.getProcessId());
        	} else {
        
        	    //already exists but not deployed
        		processToDeploy = existingProcess;
        		// The stored row is reused, so it keeps its identity and the save updates it. The
        		// incoming name, model, lock flag, active flag and version overwrite the stored
        		// values, while the shared flag stays as stored.
        		processToDeploy.setProcessName(processEntity.getProcessName());
        		processToDeploy.setProcessModel(processEntity.getProcessModel());
        		processToDeploy.setInstanceLockNeeded(processEntity.isInstanceLockNeeded());
        		processToDeploy.setActive(processEntity.isActive());
        		processToDeploy.setVersion(processEntity.getVersion());
        		
        	}
        
        } 
        
        // Conversion happens before any engine call, so if it throws, neither the engine nor the
        // table has been changed.
        String bpmn = bpmnConverter.convertToBpmn(processToDeploy.getProcessId(), processToDeploy.getProcessModel());
		
        // Activiti parses resources whose names end in .bpmn20.xml as process definitions, so this
        // fixed name makes the engine read the converted XML.
        Deployment deployment = processEngineRepositoryService.createDeployment().addBytes("ikon.bpmn20.xml", bpmn.getBytes()).deploy();
        
        // Setting the deployment id marks the row as deployed, both for later isDeployed checks
        // and for the startup query that filters on a non-null deployment id.
        processToDeploy.setDeploymentId(deployment.getId());
        processToDeploy.setDeploymentBpmn(bpmn);
        // Deployment time is taken in the fixed Asia/Kolkata zone, not the server's default zone.
        processToDeploy.setDeployedOn(LocalDateTime.now(ZoneId.of("Asia/Kolkata")));
        
        processService.saveProcess(processToDeploy);
        
        return deployment.getId();
        
	}
	
	@PostConstruct
	protected void start() throws Exception {
		
		// Discover all process definitions from the local BPMN root directory
		
		ProcessDirectoryFinder processFinder = new ProcessDirectoryFinder();
        // Scans the cache's BPMN root, given as an absolute normalized path. The removal further
        // down expects the returned keys in processId:version form.
        Map<String, ProcessJsonParser.ProcessData> allProcessDataMap = processFinder.findAllProcessDataFromDirectory(processModelLocalCache.getBpmnRootPath().toAbsolutePath().normalize().toString());
        
        List<UUID> processIds = new ArrayList<>();
        // Entries not flagged as deployed are removed through the key-set iterator, so the map
        // shrinks while it is being traversed. Only the ids of flagged entries reach the database
        // query.
        Iterator<String> processKeyIterator = allProcessDataMap.keySet().iterator();
        while(processKeyIterator.hasNext()) {
        	String processKey = processKeyIterator.next();
        	ProcessJsonParser.ProcessData processData = allProcessDataMap.get(processKey);
        	UUID processId = processData.getProcessId();
        	if(processData.isDeployed()) {
        		processIds.add(processId);
        	} else {
        		processKeyIterator.remove();
        	}
        }
        
        // Get the deployed processes matching processIds from database
        
        List<IkonProcessEntity> deployedProcesses = processService.findAllDeployedProcessesByProcessIds(processIds);
                
        // Remove the processes from the discovered processes list that are already deployed
        
        for(IkonProcessEntity deployedProcess : deployedProcesses) {
        	// Drops definitions already deployed at the same version. For process id P with stored
        	// version 2, key "P:2" is removed. A discovered "P:3" stays, and deployProcess later
        	// rejects it with DuplicateResourceException if P's stored row under this software id
        	// has a deployment id.
        	allProcessDataMap.remove(CommonUtils.strcat(deployedProcess.getProcessId(), ":", deployedProcess.getVersion()));
        }   
        
        // Deploy all newly discovered processes
        
        List<IkonProcessEntity> newlyDeployedProcess = new ArrayList<>();
        
        for(String processKey : allProcessDataMap.keySet()) {

        	ProcessJsonParser.ProcessData processData = allProcessDataMap.get(processKey);
        	// The software id comes from application properties, not from the definition, and each
        	// new row starts active. The deployment id is filled in later, inside deployProcess.
        	if(processData.isDeployed()) {
        		// Build the entity; deployProcess persists it
        		IkonProcessEntity process = IkonProcessEntity.builder()
        				.softwareId(applicationProperties.getSoftwareId())
        				.processId(processData.getProcessId())
        				.version(processData.getVersion())
        				.processName(processData.getProcessName())
        				.processModel(processData.getProcessModel())
        				.sharedProcess(processData.isSharedProcess())
        				.instanceLockNeeded(processData.isInstanceLockNeeded())
        				.active(true)
        				.build();
        		
        		log.debug(CommonUtils.strcat("Deploy new process, softwareId: ", 
    					process.getSoftwareId(), 
    					", processId: ", 
    					process.getProcessId(),
    					", processName: ", 
    					process.getProcessName()));
        		
        		// Each deployment is tried on its own, so a failure is logged and the loop moves
        		// on. Only processes that deploy without throwing are added to the summary list.
        		try {        
        			
        			deployProcess(process);
        			
        			newlyDeployedProcess.add(process);
        			
        		} catch(Exception e) {
        			log.error(CommonUtils.strcat("Unable to deploy process, softwareId: ", 
        					process.getSoftwareId(), 
        					", processId: ", 
        					process.getProcessId()), e);
        		}
        	}
        }
        
        // One debug line lists every newly deployed process as a [softwareId,processId,version]
        // entry, or says that none were deployed.
        if(newlyDeployedProcess.size() > 0) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("Newly deployed process: ");
        	
        	for(IkonProcessEntity process : newlyDeployedProcess) {
        		sb.append(
        				CommonUtils.strcat("[softwareId:", 
        						process.getSoftwareId(), 
        						",processId:", 
        						process.getProcessId(),
        						",version:",
        						process.getVersion(),
        						"]"));        		        		
        	}
        	
        	log.debug(sb.toString());
        	
        } else {
        	log.debug("No new process deployed.");
        }
		
	}
	
	@PreDestroy
	protected void stop() throws Exception {
		
	}

}
