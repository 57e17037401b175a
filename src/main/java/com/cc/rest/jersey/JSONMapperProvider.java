/*
 * Builds one shared Jackson ObjectMapper for JSON and hands it both to Jersey and to static
 * callers. init(), which the constructor calls, creates the mapper lazily, so getObjectMapper()
 * returns null until a provider exists or init() has run. Dates are written with the shared ISO
 * 8601 pattern in GMT and read through DateUtil, which also accepts a date without a time.
 */
package com.cc.rest.jersey;

import com.cc.rest.util.DateUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JSONMapperProvider implements ContextResolver<ObjectMapper> {

    /**
     * Static, so every provider instance and every static caller share the same configured mapper.
     */
    private static ObjectMapper objectMapper;
    
    public JSONMapperProvider() {
        init();
    }
    
    public static void init(){
        if(objectMapper == null){
            objectMapper = new ObjectMapper();

            objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true)
                        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
                        .configure(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS, false)
                        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                        .setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

            objectMapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true)
                        .configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true)
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // The pattern ends in a literal 'Z', so the format must run in GMT for that suffix to
            // hold. This changes the shared format instance, and DateUtil's clones inherit the
            // time zone.
            ObjectMapperProvider.DATE_FORMAT_ISO8601.setTimeZone(TimeZone.getTimeZone("GMT"));

            objectMapper.setDateFormat(ObjectMapperProvider.DATE_FORMAT_ISO8601);
            
            SimpleModule dateDeserializerModule = new SimpleModule("DateDeserializerModule", Version.unknownVersion());
            dateDeserializerModule.addDeserializer(Date.class, new CustomJsonDateDeserializer());
            objectMapper.registerModule(dateDeserializerModule);
        }
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        // Called for each type Jersey resolves, and returns the same mapper whatever the type.
        System.out.println("JSONMapperProvider.getContext() called with type: "+type);
        return objectMapper;
    }
    
    public static ObjectMapper getObjectMapper(){
        return objectMapper;
    }
    
    private static class CustomJsonDateDeserializer extends JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
            String date = jsonParser.getText();
            try {
                return DateUtil.parseDate(date);
            } catch (ParseException e) {
                // ParseException is checked, so it is wrapped to leave deserialize, whose
                // signature allows only IOException.
                throw new RuntimeException(e);
            }
        }
    }
    
}
