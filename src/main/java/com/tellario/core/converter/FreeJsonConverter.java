/*
 * Parses JSON text into a given type with one shared Jackson ObjectMapper; malformed or mismatched
 * input surfaces as JsonProcessingException.
 */
package com.tellario.core.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class FreeJsonConverter {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private FreeJsonConverter() {
    }

    public static <T> T convertJsonToObject(String json, Class<T> type) throws JsonProcessingException {
        return OBJECT_MAPPER.readValue(json, type);
    }
}
