/*
 * Immutable outcome of an authentication check, built only through the two factories: success
 * carries no message, and failure carries the reason.
 */
package com.lorrorix.lowcode.ai.core;

import lombok.Getter;

/**
 * 认证结果
 */
@Getter
public class AuthResult {

    private final boolean success;

    private final String message;

    private AuthResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static AuthResult success() {
        return new AuthResult(true, null);
    }

    public static AuthResult failure(String message) {
        return new AuthResult(false, message);
    }
}
