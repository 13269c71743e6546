package com.tellario.processengine;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.tellario.core.utils.CommonUtils;
import com.tellario.dataaccess.IdentityMapper;

import java.util.Arrays;

import lombok.Setter;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.TaskListener;
import org.bson.Document;

/**
 * Runs when a user task is created: makes the model's candidate users candidates within the
 * instance's account, and writes the transient "messages" into the instance's Mongo document
 * under "Current Messages.&lt;task definition key&gt;".
 */
@Setter
public class TaskCreateListener implements TaskListener {

    /** Comma-separated user ids, from the BPMN field of that name. */
    private Expression candidateUsers;

    @Override
    public void notify(DelegateTask delegateTask) {
        // The instance must carry "processInstanceAccountId". Candidates are scoped to that
        // account as "user@account".
        String accountId = delegateTask.getVariable("processInstanceAccountId").toString();
        // Example: "u1, ,u2" in account "a1" adds "u1@a1" and "u2@a1"; blank entries are skipped.
        for (String userId : candidateUsers.getValue(delegateTask).toString().split(",")) {
            if (!userId.isBlank()) {
                delegateTask.addCandidateUser(IdentityMapper.mapIkonUserIdToProcessEngineUserId(userId.trim(), accountId));
            }
        }

        Document[] messages = (Document[]) delegateTask.getVariable("messages");
        MongoCollection<Document> mongoCollection = (MongoCollection<Document>) delegateTask.getVariable("mongoCollection");
        // Both variables are optional; without either one, no messages are written.
        if (messages != null && mongoCollection != null) {
            // Replaces the list at that dotted path each time the task is created. Without a
            // document matching _id, nothing is written.
            mongoCollection.updateOne(Filters.eq("_id", delegateTask.getVariable("_id")),
                    Updates.set(CommonUtils.strcat("Current Messages.", delegateTask.getTaskDefinitionKey()), Arrays.asList(messages)));
        }
    }
}
