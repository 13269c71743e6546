/*
 * Parses one process file into ProcessData, keeping the nested processModel as serialised JSON
 * text so it can be stored and parsed again later.
 */
package com.tellario.processengine.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import lombok.Data;

/**
 * Reads one process file: the process's fields, with its model kept as a JSON string.
 */
public class ProcessJsonParser {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static ProcessData parse(Path processFile) throws IOException {
        ObjectNode process = (ObjectNode) OBJECT_MAPPER.readTree(processFile.toFile());
        // Replaces the model object with its JSON text so it binds to the String field; a file
        // without processModel throws NullPointerException here.
        process.put("processModel", process.get("processModel").toString());
        // A default ObjectMapper rejects fields that ProcessData does not declare.
        return OBJECT_MAPPER.treeToValue(process, ProcessData.class);
    }

    @Data
    public static class ProcessData {
        private UUID processId;
        private int version;
        private String processName;
        private String processModel;
        private boolean sharedProcess;
        private boolean instanceLockNeeded;
        private boolean deployed;
    }
}
