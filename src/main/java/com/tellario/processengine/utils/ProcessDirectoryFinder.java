/*
 * Walks a folder tree, parses every file whose path ends in .json as a process file, and indexes
 * the results by "processId:version".
 */
package com.tellario.processengine.utils;

import com.tellario.core.utils.CommonUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class ProcessDirectoryFinder {

    /**
     * Every process file (*.json) under the folder, keyed "processId:version".
     */
    public Map<String, ProcessJsonParser.ProcessData> findAllProcessDataFromDirectory(String directory) throws IOException {
        List<Path> processFiles;
        // The walk stream is closed before parsing starts; the folder must exist, or Files.walk
        // throws.
        try (Stream<Path> paths = Files.walk(Path.of(directory))) {
            processFiles = paths.filter(path -> path.toString().endsWith(".json")).toList();
        }
        Map<String, ProcessJsonParser.ProcessData> processDataMap = new HashMap<>();
        for (Path processFile : processFiles) {
            ProcessJsonParser.ProcessData processData = ProcessJsonParser.parse(processFile);
            // Two files with the same process id and version keep whichever is parsed last.
            processDataMap.put(CommonUtils.strcat(processData.getProcessId(), ":", processData.getVersion()), processData);
        }
        return processDataMap;
    }
}
