/*
 * Authenticates a reactive HTTP request by taking a token from the X-API-Key header or, failing
 * that, a Bearer Authorization header, and accepts it only if it exactly equals a configured
 * whitelist entry.
 */
package com.lorrorix.lowcode.ai.protocol.security;

import com.lorrorix.lowcode.ai.core.AuthResult;
import com.lorrorix.lowcode.ai.core.auth.LorrorixAuthStrategy;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

/**
 * 白名单认证策略实现
 */
@Component
public class WhitelistAuthStrategy implements LorrorixAuthStrategy {

    /**
     * The property is split on commas without trimming, so "a, b" yields "a" and " b".
     */
    @Value("#{'${lorrorix.security.whitelist-tokens:}'.split(',')}")
    private List<String> whitelistTokens;

    private static final Pattern BEARER_PATTERN =
            Pattern.compile("^Bearer\\s+(.+)$", Pattern.CASE_INSENSITIVE);

    @Override
    public AuthResult authenticate(ServerHttpRequest request) {
        String token = extractToken(request);
        // A missing or whitespace-only token fails with the token-required message, not the
        // invalid-token one.
        if (token == null || token.trim().isEmpty()) {
            return AuthResult.failure("需要认证令牌");
        }

        if (whitelistTokens != null && whitelistTokens.contains(token)) {
            return AuthResult.success();
        }

        return AuthResult.failure("无效的认证令牌");
    }

    private String extractToken(ServerHttpRequest request) {
        // 检查X-API-Key头
        List<String> apiKeys = request.getHeaders().get("X-API-Key");
        // Only the first value is used, and a present API key wins even when an Authorization
        // header is also sent.
        if (apiKeys != null && !apiKeys.isEmpty()) {
            return apiKeys.get(0);
        }

        // 检查Authorization头
        List<String> authHeaders = request.getHeaders().get("Authorization");
        if (authHeaders != null && !authHeaders.isEmpty()) {
            String authHeader = authHeaders.get(0);
            Matcher matcher = BEARER_PATTERN.matcher(authHeader);
            // The scheme matches case-insensitively, so for "bearer abc" group 1 is "abc".
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }

        return null;
    }
}
