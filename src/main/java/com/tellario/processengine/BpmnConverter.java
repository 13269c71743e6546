/*
 * Builds an Activiti BpmnModel from the JSON model's maps and serialises it with BpmnXMLConverter
 * as UTF-8 text. The process id comes from IdentityMapper, so the engine key is derived from the
 * platform's process id. User tasks carry TaskCreateListener, which is given the node's candidate
 * users as a field extension.
 */
package com.tellario.processengine;

import com.tellario.core.converter.FreeJsonConverter;
import com.tellario.core.utils.CommonUtils;
import com.tellario.dataaccess.IdentityMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.springframework.stereotype.Component;

/**
 * Turns a process model into BPMN 2.0 XML: a start event, a user task per task node, an end
 * event, and a sequence flow per link, taken when the transient "desiredTransition" is its link id.
 */
@Component
public class BpmnConverter {

    public String convertToBpmn(UUID processId, String processModel) throws Exception {
        Map<String, Object> model = FreeJsonConverter.convertJsonToObject(processModel, Map.class);

        Process process = new Process();
        // For example, 8d4e2a1f-7c3b-4e9d-a6f5-0b1c2d3e4f50 becomes
        // process_8d4e2a1f_7c3b_4e9d_a6f5_0b1c2d3e4f50.
        process.setId(IdentityMapper.mapIkonProcessIdToProcessEngineProcessId(processId.toString()));

        // A model without "nodes" or "links" throws NullPointerException in these loops. Ids are
        // copied as given, so each link's source and target must be existing node ids.
        for (Map<String, Object> node : (List<Map<String, Object>>) model.get("nodes")) {
            FlowElement element = switch ((String) node.get("type")) {
                case "start" -> new StartEvent();
                case "end" -> new EndEvent();
                // Any other non-null type becomes a user task; without candidateUsers the field
                // value is empty.
                default -> buildUserTask((List<String>) node.getOrDefault("candidateUsers", List.of()));
            };
            element.setId((String) node.get("id"));
            element.setName((String) node.get("name"));
            process.addFlowElement(element);
        }

        for (Map<String, Object> link : (List<Map<String, Object>>) model.get("links")) {
            SequenceFlow flow = new SequenceFlow((String) link.get("source"), (String) link.get("target"));
            flow.setId((String) link.get("id"));
            flow.setName((String) link.get("name"));
            // Every link gets a condition, so the engine takes only the link whose id equals
            // desiredTransition. For example, link "finish" yields ${desiredTransition ==
            // 'finish'}.
            flow.setConditionExpression(CommonUtils.strcat("${desiredTransition == '", link.get("id"), "'}"));
            process.addFlowElement(flow);
        }

        BpmnModel bpmnModel = new BpmnModel();
        bpmnModel.addProcess(process);
        return new String(new BpmnXMLConverter().convertToXML(bpmnModel), StandardCharsets.UTF_8);
    }

    /** A user task whose create listener adds the model's candidate users and records the messages. */
    private static UserTask buildUserTask(List<String> candidateUsers) {
        FieldExtension candidateUsersField = new FieldExtension();
        candidateUsersField.setFieldName("candidateUsers");
        // For example, [u1, u2] becomes "u1,u2", which TaskCreateListener splits again on commas.
        candidateUsersField.setStringValue(String.join(",", candidateUsers));

        ActivitiListener createListener = new ActivitiListener();
        createListener.setEvent("create");
        createListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
        // The engine creates the listener by class name and injects the candidateUsers field into
        // it.
        createListener.setImplementation(TaskCreateListener.class.getName());
        createListener.getFieldExtensions().add(candidateUsersField);

        UserTask userTask = new UserTask();
        userTask.getTaskListeners().add(createListener);
        return userTask;
    }
}
