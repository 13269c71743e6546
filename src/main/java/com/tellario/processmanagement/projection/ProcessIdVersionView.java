/*
 * Smaller projection that exposes only a process's id, version, active flag and deployment id.
 */
package com.tellario.processmanagement.projection;

import java.util.UUID;

public interface ProcessIdVersionView {
	
	public UUID getProcessId();
	
	public int getVersion();

	public boolean isActive();
	
	public String getDeploymentId();

}
