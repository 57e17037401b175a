/*
 * Parses and formats dates with the shared formats, trying the full timestamp pattern first and
 * the date-only pattern second.
 */
package com.cc.rest.util;

import com.cc.rest.jersey.ObjectMapperProvider;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateUtil {
    public static Date parseDate(String dateAsString) throws ParseException{
        try{
            // Each call clones the shared SimpleDateFormat, because that class is not thread-safe.
            // Text holding only a date fails here and is then read by the date-only pattern.
            return ((DateFormat) ObjectMapperProvider.DATE_FORMAT_ISO8601.clone()).parse(dateAsString);
        }
        catch(Exception e){
            try{
                return ((DateFormat) ObjectMapperProvider.DATE_FORMAT_ISO8601_WITHOUT_TIME.clone()).parse(dateAsString);
            }
            catch(Exception e1){
                throw new ParseException("Unparsable date!", 0);
            }
        }
    }
    
    public static String formatDate(Date date) throws ParseException{
        try{
            return ((DateFormat) ObjectMapperProvider.DATE_FORMAT_ISO8601.clone()).format(date);
        }
        catch(Exception e){
            try{
                return ((DateFormat) ObjectMapperProvider.DATE_FORMAT_ISO8601_WITHOUT_TIME.clone()).format(date);
            }
            catch(Exception e1){
                // Reached only if both attempts throw, for example when the date is null.
                throw new IllegalArgumentException("Unformatable date!");
            }
        }
    }
}
