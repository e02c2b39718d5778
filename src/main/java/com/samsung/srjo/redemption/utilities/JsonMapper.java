/*
 * Converts between JSON text, org.json objects and typed Java values through Jackson, and turns
 * every failure into a null return instead of an exception. Each call builds a fresh ObjectMapper
 * from getObjectMapper, so no mapper state is shared between calls. toJsonObject chains toJsonText
 * and toJsonObj, and the JSONObject overload of readData goes through the String overload.
 */
package com.samsung.srjo.redemption.utilities;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonMapper {
    private JsonMapper()
    {
    }

    /**
     * Unknown JSON properties are skipped, and beans with no properties serialize instead of
     * failing. An enum name that the Java type lacks becomes null.
     */
    public static ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

        return mapper;
    }

    public static <T> T readData(JSONObject data, TypeReference<T> typeRef) {
        try {
            // A null data throws NullPointerException on toString, and the catch turns it into a
            // null result.
            return readData(data.toString(), typeRef);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T readData(String data, TypeReference<T> typeRef) {
        try {
            return getObjectMapper().readValue(data, typeRef);
        } catch (Exception e) {
            // A parse failure and JSON that maps to null both come back as null, so callers cannot
            // tell them apart.
            return null;
        }
    }

    public static <T> T readData(File file, TypeReference<T> typeRef) {
        try {
            return getObjectMapper().readValue(file, typeRef);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T readData(InputStream data, TypeReference<T> typeRef) {
        try {
            return getObjectMapper().readValue(data, typeRef);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONArray toJsonArray(String response) {
        try {
            return new JSONArray(response);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject toJsonObject(Object data) {
        // Serializes with the Jackson settings above and reparses the text, so the result holds
        // only the properties Jackson wrote.
        return toJsonObj(toJsonText(data));
    }

    public static String toJsonText(Object data) {
        try {
            return getObjectMapper().writeValueAsString(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject toJsonObj(String response) {
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            return null;
        }
    }
}
