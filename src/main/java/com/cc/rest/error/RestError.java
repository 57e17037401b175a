/*
 * Holds the fields of an error answer that CCRestException exposes to callers. Fields are set
 * once, either by the full constructor or by Jackson through the private no-argument constructor,
 * and are only read through getters.
 */
package com.cc.rest.error;

import com.cc.rest.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Body of an error answer, written and read as JSON.
 */
public class RestError {

    private HttpStatus status;
    private String code;
    private String message;
    private String developerMessage;
    private String moreInfoUrl;
    /**
     * The JsonIgnore on its getter leaves this property out of the JSON, so an error read back
     * from an answer has no cause.
     */
    private Throwable cause;

    // used by Jackson when an error answer is read
    private RestError() {
    }

    public RestError(HttpStatus status, String code, String message, String developerMessage, String moreInfoUrl, Throwable cause) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.developerMessage = developerMessage;
        this.moreInfoUrl = moreInfoUrl;
        this.cause = cause;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDeveloperMessage() {
        return developerMessage;
    }

    public String getMoreInfoUrl() {
        return moreInfoUrl;
    }

    @JsonIgnore
    public Throwable getCause() {
        return cause;
    }
}
