/*
 * Thin service layer that passes process lookups and saves straight to IkonProcessRepository,
 * keeping the result type the caller chose for projections.
 */
package com.tellario.processmanagement.service;

import com.tellario.processmanagement.entity.IkonProcessEntity;
import com.tellario.processmanagement.repository.IkonProcessRepository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IkonProcessService {
	
	/**
	 * Field injection: Spring sets the repository after construction, so it is null if the class
	 * is created with new.
	 */
	@Autowired
	private IkonProcessRepository processRepository;
	
	public <T> Optional<T> findProcessByProcessId(UUID softwareId, UUID processId, Class<T> type) {
        return processRepository.findBySoftwareIdAndProcessId(softwareId, processId, type);
    }

	public <T> Optional<T> findProcessByProcessName(UUID softwareId, String processName, Class<T> type) {
		return processRepository.findBySoftwareIdAndProcessName(softwareId, processName, type);
	}
	
	public IkonProcessEntity saveProcess(IkonProcessEntity processEntity) {
		return processRepository.save(processEntity);
	}
	
	/**
	 * The result type is fixed to the entity, and rows of every software id match the given
	 * process ids.
	 */
	public List<IkonProcessEntity> findAllDeployedProcessesByProcessIds(List<UUID> processIds) {		
		return processRepository.findByIdInAndDeploymentIdIsNotNull(processIds, IkonProcessEntity.class);		
	}
	
	public <T> List<T> findAllBySoftwareId(UUID softwareId, Class<T> type) {
		return processRepository.findAllBySoftwareId(softwareId, type);
	}

}
