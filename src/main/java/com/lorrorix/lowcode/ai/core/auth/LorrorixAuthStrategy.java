/*
 * Pluggable check that authenticates a reactive HTTP request and reports the outcome as an
 * AuthResult.
 */
package com.lorrorix.lowcode.ai.core.auth;

import com.lorrorix.lowcode.ai.core.AuthResult;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 认证策略
 */
public interface LorrorixAuthStrategy {

    AuthResult authenticate(ServerHttpRequest request);
}
