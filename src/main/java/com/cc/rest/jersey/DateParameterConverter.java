/*
 * Converts request parameters to and from Date through DateUtil, so a parameter may be a full
 * timestamp or a date alone.
 */
package com.cc.rest.jersey;

import com.cc.rest.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ParamConverter;

public class DateParameterConverter implements ParamConverter<Date> {

    @Override
    public Date fromString(String string) {
        if(string == null){
            // absent parameter: by the ParamConverter contract, Jersey then uses the default value (null)
            throw new IllegalArgumentException("No date given!");
        }
        try{
            return DateUtil.parseDate(string);
        }
        catch(ParseException ex){
            // A malformed date becomes a 400 response rather than a server error.
            throw new WebApplicationException(ex, Response.Status.BAD_REQUEST);
        }
    }

    @Override
    public String toString(Date date) {
        try{
            return DateUtil.formatDate(date);
        }
        catch(ParseException ex){
            // Without an explicit status, this WebApplicationException maps to a 500 response.
            throw new WebApplicationException(ex);
        }
    }
}
