/*
 * Unchecked exception for a rejected request parameter, which Spring maps to HTTP 400 through its
 * ResponseStatus annotation.
 */
package com.lorrorix.lowcode.ai.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 参数校验异常
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ParameterValidationException extends RuntimeException {

    private final String parameterName;

    public ParameterValidationException(String message) {
        // Delegates with a null parameter name, so getParameterName returns null for instances
        // built from a message alone.
        this(message, null);
    }

    public ParameterValidationException(String message, String parameterName) {
        super(message);
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }
}
