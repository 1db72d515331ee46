/*
 * Builds and logs one diagnostic line after a request body has been read, tagging it with the
 * runtime IP and host name. Both are resolved once, when the class loads. Logging can be switched
 * off by a system property. The two safeFinished overloads query isFinished on javax or jakarta
 * input streams and yield false on any error, so callers can record stream state before reading.
 */
package io.evrebex.inst.httpservlet.wrapper;

import io.evrebex.inst.runtime.log.LogManager;

import java.net.InetAddress;

import javax.annotation.Nullable;
import javax.servlet.ServletInputStream;

final class CachedBodyWrapDiagnostics {
    /**
     * When the property is unset, the default "true" keeps diagnostics on, and any value other
     * than a case-insensitive "true" turns them off.
     */
    private static final String PROP = "evrebex.servlet.bodyCacheDiagnostics";
    /**
     * Static initialisers run once per class load, so environment lookups and InetAddress calls
     * are not repeated per request.
     */
    private static final String RUNTIME_IP = resolveRuntimeIp();
    private static final String RUNTIME_HOST = resolveRuntimeHost();

    private CachedBodyWrapDiagnostics() {
    }

    /**
     * The property is read on every call, so it can be changed at runtime without reloading the
     * class.
     */
    static boolean enabled() {
        return Boolean.parseBoolean(System.getProperty(PROP, "true"));
    }

    static void logAfterRead(String apiLabel,
                             @Nullable String method,
                             @Nullable String requestUri,
                             long contentLengthLong,
                             String inputStreamClassName,
                             boolean streamFinishedBeforeRead,
                             int readBytes) {
        if (!enabled()) {
            return;
        }
        // A null method or URI becomes an empty string, so the output reads method= rather than
        // method=null.
        String safeMethod = method == null ? "" : method;
        String safeUri = requestUri == null ? "" : requestUri;
        // Any failure in formatting or logging is swallowed, so diagnostics can never break the
        // request-reading path that calls this.
        try {
            String safeApi = apiLabel != null ? apiLabel : "";
            String safeStreamClass = inputStreamClassName != null ? inputStreamClassName : "";
            String msg = String.format(
                    "api=%s runtimeIp=%s runtimeHost=%s method=%s uri=%s contentLength=%d streamClass=%s finishedBeforeRead=%s readBytes=%d thread=%s",
                    safeApi,
                    RUNTIME_IP,
                    RUNTIME_HOST,
                    safeMethod,
                    safeUri,
                    contentLengthLong,
                    safeStreamClass,
                    streamFinishedBeforeRead,
                    readBytes,
                    Thread.currentThread().getName()
            );
            LogManager.info("body.cache.debug", msg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Environment variables are checked in order POD_IP, KUBERNETES_POD_IP, HOST_IP, NODE_IP; only
     * when all are missing or blank does it fall back to the local host address, and to an empty
     * string if that lookup throws.
     */
    private static String resolveRuntimeIp() {
        String fromEnv = firstNonEmpty(
                System.getenv("POD_IP"),
                System.getenv("KUBERNETES_POD_IP"),
                System.getenv("HOST_IP"),
                System.getenv("NODE_IP")
        );
        if (!fromEnv.isEmpty()) {
            return fromEnv;
        }
        try {
            String addr = InetAddress.getLocalHost().getHostAddress();
            return addr != null ? addr : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The same pattern holds here: HOSTNAME, then KUBERNETES_POD_NAME, then COMPUTERNAME, then the
     * local host name, else an empty string.
     */
    private static String resolveRuntimeHost() {
        String fromEnv = firstNonEmpty(
                System.getenv("HOSTNAME"),
                System.getenv("KUBERNETES_POD_NAME"),
                System.getenv("COMPUTERNAME")
        );
        if (!fromEnv.isEmpty()) {
            return fromEnv;
        }
        try {
            String name = InetAddress.getLocalHost().getHostName();
            return name != null ? name : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the first non-blank value, trimmed; for example (null, "  ", " a ") yields "a", and
     * an all-null or all-blank input yields "".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (v != null) {
                String t = v.trim();
                if (!t.isEmpty()) {
                    return t;
                }
            }
        }
        return "";
    }

    /**
     * A stream that throws from isFinished is reported as not finished rather than propagating the
     * error.
     */
    static boolean safeFinished(ServletInputStream stream) {
        try {
            return stream.isFinished();
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean safeFinished(jakarta.servlet.ServletInputStream stream) {
        try {
            return stream.isFinished();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
