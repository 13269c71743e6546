// Stand-in for the client of the platform's job manager server, which is not rebuilt here: a plain
// job manager in memory that keeps each submitted job and answers a new job id.
package com.tellario.platform.server.job;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class JobManagerClient {

    private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();

    public String submitJob(String accessToken, Map<String, Object> job) {
        String jobId = UUID.randomUUID().toString();
        jobs.put(jobId, job);
        return jobId;
    }
}
