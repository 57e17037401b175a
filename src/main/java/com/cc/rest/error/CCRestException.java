/*
 * Wraps a RestError in a checked exception, so the failure's status, code and messages travel with
 * it. getMessage reads from that RestError, not from Throwable's own message.
 */
package com.cc.rest.error;

import com.cc.rest.client.enumerators.IREST_ERROR;
import com.cc.rest.http.HttpStatus;

public class CCRestException extends Exception{
    private static final long serialVersionUID = 7775924172462735897L;
    private final RestError restError;

    private CCRestException(HttpStatus status, String code, String message, String developerMessage, String moreInfoUrl, Throwable cause){
        this.restError = new RestError(status, code, message, developerMessage, moreInfoUrl, cause);
    }
    
    public CCRestException(IREST_ERROR iError){
        // Errors built from an IREST_ERROR always get status BAD_REQUEST and no cause.
        this(HttpStatus.BAD_REQUEST, iError.getCode(), iError.getMessage(), iError.getDeveloperMessage(), "mailto:helpdesk@mail.example", null);
    }

    public CCRestException(RestError error){
        this.restError = error;
    }
    
    public RestError getRestError(){
        return this.restError;
    }
    
    @Override
    public String getMessage(){
        // The RestError passed in must be non-null, because the stored one is never replaced and
        // is read here.
        return this.restError.getMessage();
    }
}
