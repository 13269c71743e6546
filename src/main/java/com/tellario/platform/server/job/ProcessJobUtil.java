package com.tellario.platform.server.job;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ProcessJobUtil {

    private ProcessJobUtil() {
    }

    /**
     * Hands a transition's job, with the instance it belongs to, to the job manager; returns the
     * job id it answers.
     */
    public static String submitJob(String accessToken, UUID accountId, UUID softwareId, String processId,
            int version, String processInstanceId, Map<String, Object> transitionJob,
            JobManagerClient jobManagerClient) {
        // Copied so the caller's map stays unchanged. The keys below override any keys of the same
        // name in the transition job.
        Map<String, Object> job = new HashMap<>(transitionJob);
        job.put("accountId", accountId);
        job.put("softwareId", softwareId);
        job.put("processId", processId);
        job.put("version", version);
        job.put("processInstanceId", processInstanceId);
        return jobManagerClient.submitJob(accessToken, job);
    }
}
