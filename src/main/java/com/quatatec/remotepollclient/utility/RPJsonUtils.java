/*
 * Provides a single shared Jackson ObjectMapper, configured once, plus static helpers that
 * serialize objects to JSON strings and parse them back through that mapper.
 */
package com.quatatec.remotepollclient.utility;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class RPJsonUtils{

    /**
     * Created lazily by getInstance on first use and then reused by every later call.
     */
    private static RPJsonUtils rpJsonUtils;

    private ObjectMapper objectMapper;

    private RPJsonUtils(){
        objectMapper = new ObjectMapper();
        // Dates are written and read with millisecond precision and a numeric zone offset.
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        // Null and empty values are left out of the written JSON.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // Lets incoming JSON carry fields the target class lacks without failing.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // An unrecognised enum name maps to the constant marked as that enum's default.
        objectMapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
    }
    
    public static RPJsonUtils getInstance(){
        if(rpJsonUtils == null){
            rpJsonUtils = new RPJsonUtils();
        }
        return rpJsonUtils;
    }
    public static String convertToJson(Object object) throws JsonProcessingException {
        return getInstance().getObjectMapper().writeValueAsString(object);
    }

    public static <T> T convertToObject(String json, Class<T> type) throws IOException {
        return getInstance().getObjectMapper().readValue(json, type);
    }

    public ObjectMapper getObjectMapper(){
        return this.objectMapper;
    }

}
