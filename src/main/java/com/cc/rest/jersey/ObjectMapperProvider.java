/*
 * Holds the two shared date formats and picks the mapper for a media type: JSON gets the JSON
 * mapper, and XML and TEXT_XML get the XML mapper.
 */
package com.cc.rest.jersey;

import com.cc.rest.client.Requester;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;

public class ObjectMapperProvider {
    public static final SimpleDateFormat DATE_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    public static final SimpleDateFormat DATE_FORMAT_ISO8601_WITHOUT_TIME = new SimpleDateFormat("yyyy-MM-dd");
    
    public static ObjectMapper getObjectMapper(Requester.MEDIA_TYPE acceptType) {
        switch (acceptType) {
            case JSON:
                return JSONMapperProvider.getObjectMapper();
            case XML:
            case TEXT_XML:
                return XMLMapperProvider.getObjectMapper();
            default:
                // Any other media type yields null. The chosen mapper is also null until its
                // provider has been initialised.
                return null;
        }
    }
}
