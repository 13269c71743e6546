/*
 * Read-only projection of a stored process row, used for listing and lookups. isDeployed works out
 * deployment state from the deployment id.
 */
package com.tellario.processmanagement.projection;

import java.time.LocalDateTime;
import java.util.UUID;

public interface ProcessBasicView {
	
	public UUID getSoftwareId();
	
	public UUID getProcessId();
	
	public int getVersion();
	
	public String getProcessName();
	
	public boolean isSharedProcess();
	
	public boolean isInstanceLockNeeded();
	
	public boolean isActive();
	
	public String getDeploymentId();
	
	public LocalDateTime getDeployedOn();
	
	/**
	 * An empty string counts as not deployed, the same as null.
	 */
	default boolean isDeployed() {
		return (getDeploymentId() != null) && (!"".equals(getDeploymentId()));
	}

}
