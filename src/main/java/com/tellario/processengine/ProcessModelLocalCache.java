/*
 * Answers lookups into JSON process models read from the process files under the configured root.
 * Every public lookup goes through getProcessModel, so the first call for a process and version
 * reads it from disk, and later calls use the parsed maps held for the bean's lifetime; later file
 * edits are not seen. Callers get nodes and links indexed by id, the link leaving the start node,
 * per-link action definitions and transition jobs, and the model's scripts reshaped into maps
 * keyed scriptId, scriptName, scriptType, scriptLanguage, scriptContent and updatedOn.
 */
package com.tellario.processengine;

import com.tellario.core.converter.FreeJsonConverter;
import com.tellario.core.exception.NotFoundException;
import com.tellario.core.utils.CommonUtils;
import com.tellario.processengine.utils.ProcessDirectoryFinder;
import com.tellario.processengine.utils.ProcessJsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The models of the processes in the process folder, loaded from their files on first use and
 * kept by "processId:version".
 */
@Component
public class ProcessModelLocalCache {

    private final Path bpmnRootPath;

    /**
     * Entries are never removed.
     */
    private final Map<String, Map<String, Object>> processModels = new ConcurrentHashMap<>();

    public ProcessModelLocalCache(@Value("${ikon.process.bpmn-root-path}") String bpmnRootPath) {
        this.bpmnRootPath = Path.of(bpmnRootPath);
    }

    public Path getBpmnRootPath() {
        return bpmnRootPath;
    }

    /** The link leaving the start node, as linkId and linkName. */
    public Map<String, Object> resolveStartAction(String processId, int version) {
        // Links are scanned in HashMap order, so when several links leave start nodes, which one
        // is returned is not fixed.
        Map<String, Object> nodeMap = getNodeMap(processId, version);
        for (Object link : getLinkMap(processId, version).values()) {
            Map<String, Object> linkObject = (Map<String, Object>) link;
            // A link whose source is not a node id is skipped rather than failing.
            Map<String, Object> source = (Map<String, Object>) nodeMap.get(linkObject.get("source"));
            if (source != null && "start".equals(source.get("type"))) {
                Map<String, Object> startAction = new HashMap<>();
                startAction.put("linkId", linkObject.get("id"));
                startAction.put("linkName", linkObject.get("name"));
                return startAction;
            }
        }
        throw new NotFoundException(CommonUtils.strcat("No link leaves the start of process ", processId));
    }

    public Map<String, Object> getNodeMap(String processId, int version) {
        // Builds a new id-to-item map on each call, but the items are the cached model's own maps;
        // a duplicate id keeps the later item.
        return mapById((List<Map<String, Object>>) getProcessModel(processId, version).get("nodes"));
    }

    public Map<String, Object> getLinkMap(String processId, int version) {
        return mapById((List<Map<String, Object>>) getProcessModel(processId, version).get("links"));
    }

    /** Script name to script id. */
    public Map<String, Object> getScriptNameMap(String processId, int version) {
        Map<String, Object> scriptNameMap = new HashMap<>();
        for (Map<String, Object> script : getScripts(processId, version)) {
            // Duplicate script names keep the last script's id.
            scriptNameMap.put((String) script.get("name"), script.get("id"));
        }
        return scriptNameMap;
    }

    public Map<String, Object> getActionDefinition(String processId, int version, String linkId) {
        // Null when the model has no actionDefinitions section or no entry for the link.
        return getByLinkId(processId, version, "actionDefinitions", linkId);
    }

    public Map<String, Object> getTransitionJob(String processId, int version, String linkId) {
        return getByLinkId(processId, version, "transitionJobs", linkId);
    }

    public String getLinkName(String processId, int version, String linkId) {
        // Throws NullPointerException when the link id is unknown.
        return (String) ((Map<String, Object>) getLinkMap(processId, version).get(linkId)).get("name");
    }

    public Map<String, Object> getScriptObjectById(String processId, int version, String scriptId) {
        for (Map<String, Object> script : getScripts(processId, version)) {
            // Compared with equals against the id as parsed, so only a string id in the JSON can
            // match.
            if (scriptId.equals(script.get("id"))) {
                return toScriptObject(script);
            }
        }
        throw new NotFoundException(CommonUtils.strcat("No script '", scriptId, "' in process ", processId));
    }

    /** The script of type "Common Action Validation", run on every action; null when there is none. */
    public Map<String, Object> getCommonActionValidation(String processId, int version) {
        List<Map<String, Object>> scripts = getScriptsOfType(processId, version, "Common Action Validation");
        // When several scripts have this type, the first in model order is used.
        return scripts.isEmpty() ? null : scripts.get(0);
    }

    /** The scripts of type "Message Variable": each fills the message binding's variable of its name. */
    public List<Map<String, Object>> getMessageVariables(String processId, int version) {
        return getScriptsOfType(processId, version, "Message Variable");
    }

    private List<Map<String, Object>> getScriptsOfType(String processId, int version, String scriptType) {
        return getScripts(processId, version).stream()
                .filter(script -> scriptType.equals(script.get("type")))
                .map(ProcessModelLocalCache::toScriptObject)
                .toList();
    }

    private List<Map<String, Object>> getScripts(String processId, int version) {
        // A model without a scripts section yields an empty list, so script lookups find nothing
        // instead of failing.
        return (List<Map<String, Object>>) getProcessModel(processId, version).getOrDefault("scripts", List.of());
    }

    private Map<String, Object> getByLinkId(String processId, int version, String section, String linkId) {
        Map<String, Object> byLinkId = (Map<String, Object>) getProcessModel(processId, version).get(section);
        return byLinkId == null ? null : (Map<String, Object>) byLinkId.get(linkId);
    }

    private static Map<String, Object> toScriptObject(Map<String, Object> script) {
        Map<String, Object> scriptObject = new HashMap<>();
        scriptObject.put("scriptId", script.get("id"));
        scriptObject.put("scriptName", script.get("name"));
        scriptObject.put("scriptType", script.get("type"));
        scriptObject.put("scriptLanguage", script.get("language"));
        scriptObject.put("scriptContent", script.get("content"));
        // updatedOn must be ISO-8601 local date-time text with no offset; a missing value throws
        // NullPointerException and any other format throws DateTimeParseException.
        scriptObject.put("updatedOn", LocalDateTime.parse((String) script.get("updatedOn")));
        return scriptObject;
    }

    private static HashMap<String, Object> mapById(List<Map<String, Object>> items) {
        HashMap<String, Object> itemsById = new HashMap<>();
        for (Map<String, Object> item : items) {
            itemsById.put((String) item.get("id"), item);
        }
        return itemsById;
    }

    private Map<String, Object> getProcessModel(String processId, int version) {
        // A load that throws stores nothing, so the next call retries. For example, process abc at
        // version 2 is keyed "abc:2".
        return processModels.computeIfAbsent(CommonUtils.strcat(processId, ":", version), this::loadProcessModel);
    }

    private Map<String, Object> loadProcessModel(String processKey) {
        try {
            // Each miss walks and parses every process file under the root, then keeps only the
            // one matching the key; one unreadable file fails every load.
            ProcessJsonParser.ProcessData processData = new ProcessDirectoryFinder()
                    .findAllProcessDataFromDirectory(bpmnRootPath.toString()).get(processKey);
            if (processData == null) {
                throw new NotFoundException(CommonUtils.strcat("No process file for ", processKey));
            }
            return FreeJsonConverter.convertJsonToObject(processData.getProcessModel(), Map.class);
        } catch (IOException e) {
            // Wrapped as unchecked because the computeIfAbsent mapping function cannot throw
            // IOException.
            throw new UncheckedIOException(e);
        }
    }
}
