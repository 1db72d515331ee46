package com.example.interceptor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the PA auth interceptor (com.example.interceptor.AuthInterceptor), which cannot be
 * had here. preHandle lets a request through when its "token" header was granted and answers 401
 * otherwise; grant and revoke change the granted tokens.
 */
public class AuthInterceptor {

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String token = request.getHeader("token");
        if (token != null && TOKENS.contains(token)) {
            return true;
        }
        response.setStatus(401);
        return false;
    }

    public static void grant(String token) {
        TOKENS.add(token);
    }

    public static void revoke(String token) {
        TOKENS.remove(token);
    }
}
