/*
 * Spring Data repository for process rows keyed by UUID. Every finder takes a Class argument, so
 * each caller picks either the entity or an interface projection as the result type.
 */
package com.tellario.processmanagement.repository;

import com.tellario.processmanagement.entity.IkonProcessEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface IkonProcessRepository extends JpaRepository<IkonProcessEntity, UUID> {
	
	public <T> Optional<T> findBySoftwareIdAndProcessId(UUID softwareId, UUID processId, Class<T> type);
	
	public <T> Optional<T> findBySoftwareIdAndProcessName(UUID softwareId, String processName, Class<T> type);
	
	/**
	 * Filters only on process id and a non-null deployment id, not on software id. A row whose
	 * deployment id is an empty string still matches.
	 */
	@Query(value = "SELECT p FROM IkonProcessEntity p WHERE p.processId IN :processIds AND p.deploymentId IS NOT NULL")
	public <T> List<T> findByIdInAndDeploymentIdIsNotNull(List<UUID> processIds, Class<T> type);
	
	@Query(value = "SELECT p FROM IkonProcessEntity p WHERE p.softwareId = :softwareId")
	public <T> List<T> findAllBySoftwareId(UUID softwareId, Class<T> type);

}
