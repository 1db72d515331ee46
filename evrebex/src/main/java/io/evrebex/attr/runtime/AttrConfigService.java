package io.evrebex.attr.runtime;

import io.evrebex.agent.bootstrap.ApiUrl;
import io.evrebex.attr.rule.ExtractionRuleConfig;
import io.evrebex.inst.runtime.log.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polling consumer for extraction rules. Every 30 s it requests
 * {@code GET {ApiUrl.resolve()}/api/agent/extraction-rules?appId={appId}&since={version}}
 * for the app's extraction rule set. Responses 304 and 204 leave the current
 * rules in place; a 200 body is parsed and applied through
 * {@link ExtractionRuleManager}.
 *
 * <h3>Failure handling</h3>
 *
 * <ul>
 *   <li>Polling is skipped while {@code sp.app.id} is unset or empty, or no
 *       host can be resolved.
 *   <li>Any other status than 200, 204 or 304 is ignored.
 *   <li>Exceptions (network errors, parse errors, ...) are logged at warn
 *       level; the previous snapshot stays active.
 * </ul>
 *
 * <h3>Threading</h3>
 *
 * <p>Single daemon thread, {@code sp-attr-config-poller}.
 */
public final class AttrConfigService {
    /** Cadence: every 30 s after a {@code 0..5 s} jittered first call. */
    private static final long POLL_INTERVAL_SECONDS = 30L;
    private static final int INITIAL_JITTER_SECONDS = 5;
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 5_000;
    /** Upper bound on the rules applied from one response. */
    private static final int MAX_RULES_PER_RESPONSE = 256;

    private final ExtractionRuleManager manager;
    private final ScheduledExecutorService scheduler;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private ScheduledFuture<?> task;

    public AttrConfigService(ExtractionRuleManager manager) {
        this.manager = manager;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    }

    /** Starts (or no-ops if already started). Idempotent. */
    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        long initialDelay = ThreadLocalRandom.current().nextLong(INITIAL_JITTER_SECONDS);
        task = scheduler.scheduleWithFixedDelay(
                this::pollSafely, initialDelay, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Cancels the scheduled task and shuts the scheduler down without
     * waiting for the thread. Safe to call multiple times.
     */
    public void stop() {
        if (task != null) {
            task.cancel(false);
        }
        scheduler.shutdownNow();
    }

    /** Runs one poll, logging any failure instead of propagating it. */
    void pollSafely() {
        try {
            poll();
        } catch (Throwable t) {
            LogManager.warn("AttrConfigService.poll", t);
        }
    }

    private void poll() throws IOException {
        String appId = System.getProperty("sp.app.id");
        if (appId == null || appId.isEmpty()) {
            return;
        }
        String host = resolveHost();
        if (host == null) {
            return;
        }
        long since = manager.currentVersion();
        String url = host + "/api/agent/extraction-rules?appId=" + urlEncode(appId)
                + "&since=" + since;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "identity");
            int status = conn.getResponseCode();
            if (status == 304 || status == 204) {
                return;
            }
            if (status != 200) {
                return;
            }
            String body = readBody(conn);
            if (body == null || body.isEmpty()) {
                return;
            }
            applyResponse(body);
        } finally {
            conn.disconnect();
        }
    }

    private void applyResponse(String body) {
        try {
            ParsedResponse parsed = parseRulesResponse(body);
            if (parsed == null) {
                return;
            }
            List<ExtractionRuleConfig> rules = parsed.rules;
            if (rules.size() > MAX_RULES_PER_RESPONSE) {
                LogManager.warn("AttrConfigService",
                        "extraction-rules response carried " + rules.size()
                                + " rules, truncating to " + MAX_RULES_PER_RESPONSE);
                rules = rules.subList(0, MAX_RULES_PER_RESPONSE);
            }
            boolean changed = manager.applySnapshot(parsed.version, rules);
            if (changed) {
                LogManager.info("AttrConfigService",
                        "applied " + manager.activeRuleCount() + " extraction rules, version="
                                + parsed.version);
            }
        } catch (Throwable t) {
            LogManager.warn("AttrConfigService.applyResponse", t);
        }
    }

    // --- Helpers ---------------------------------------------------------

    private static String resolveHost() {
        return ApiUrl.resolve();
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        StringBuilder out = new StringBuilder(1024);
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            char[] buf = new char[1024];
            int n;
            while ((n = r.read(buf)) >= 0) {
                out.append(buf, 0, n);
            }
        }
        return out.toString();
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Throwable ignored) {
            return s;
        }
    }

    /* --------------------------------------------------------------------
     * Tiny JSON parser sized for the response shape; it only extracts the
     * fields below and skips everything else.
     *
     * Expected body shape:
     *
     *   {
     *     "appId": "demo-app",
     *     "extractionRuleVersion": 42,
     *     "extractionRules": [
     *       { "id":..., "name":..., "appId":..., "phase":..., "source":...,
     *         "key":..., "jsonPath":..., "regex":..., "forceRecord":..., ... }
     *     ]
     *   }
     * ------------------------------------------------------------------ */

    /** Parsed body of {@code GET /api/agent/extraction-rules}. */
    static final class ParsedResponse {
        final long version;
        final List<ExtractionRuleConfig> rules;

        ParsedResponse(long version, List<ExtractionRuleConfig> rules) {
            this.version = version;
            this.rules = rules;
        }
    }

    /** Parses the response body into a {@link ParsedResponse}, or null on parse errors. */
    static ParsedResponse parseRulesResponse(String body) {
        MicroJson p = new MicroJson(body);
        p.skipWs();
        if (!p.expect('{')) return null;
        long version = 0L;
        List<ExtractionRuleConfig> rules = Collections.emptyList();
        while (true) {
            p.skipWs();
            if (p.peek() == '}') {
                p.next();
                break;
            }
            String key = p.readString();
            if (key == null) return null;
            p.skipWs();
            if (!p.expect(':')) return null;
            p.skipWs();
            switch (key) {
                case "extractionRuleVersion": {
                    Long v = p.readLong();
                    if (v == null) return null;
                    version = v;
                    break;
                }
                case "extractionRules": {
                    rules = readRulesArray(p);
                    if (rules == null) return null;
                    break;
                }
                default:
                    p.skipValue();
                    break;
            }
            p.skipWs();
            if (p.peek() == ',') {
                p.next();
                continue;
            }
            if (p.peek() == '}') {
                p.next();
                break;
            }
            return null;
        }
        return new ParsedResponse(version, rules);
    }

    private static List<ExtractionRuleConfig> readRulesArray(MicroJson p) {
        if (p.peek() == 'n') { // null literal
            p.skipValue();
            return Collections.emptyList();
        }
        if (!p.expect('[')) return null;
        List<ExtractionRuleConfig> out = new ArrayList<ExtractionRuleConfig>();
        p.skipWs();
        if (p.peek() == ']') {
            p.next();
            return out;
        }
        while (true) {
            p.skipWs();
            ExtractionRuleConfig rule = readRule(p);
            if (rule == null) return null;
            out.add(rule);
            p.skipWs();
            if (p.peek() == ',') {
                p.next();
                continue;
            }
            if (p.peek() == ']') {
                p.next();
                break;
            }
            return null;
        }
        return out;
    }

    private static ExtractionRuleConfig readRule(MicroJson p) {
        if (!p.expect('{')) return null;
        ExtractionRuleConfig rule = new ExtractionRuleConfig();
        while (true) {
            p.skipWs();
            if (p.peek() == '}') {
                p.next();
                return rule;
            }
            String key = p.readString();
            if (key == null) return null;
            p.skipWs();
            if (!p.expect(':')) return null;
            p.skipWs();
            switch (key) {
                case "name":
                    rule.setName(p.readNullableString());
                    break;
                case "appId":
                    rule.setAppId(p.readNullableString());
                    break;
                case "phase":
                    rule.setPhase(p.readNullableString());
                    break;
                case "source":
                    rule.setSource(p.readNullableString());
                    break;
                case "key":
                    rule.setKey(p.readNullableString());
                    break;
                case "jsonPath":
                    rule.setJsonPath(p.readNullableString());
                    break;
                case "regex":
                    rule.setRegex(p.readNullableString());
                    break;
                case "forceRecord": {
                    Boolean b = p.readBoolean();
                    if (b == null) return null;
                    rule.setForceRecord(b);
                    break;
                }
                default:
                    p.skipValue();
                    break;
            }
            p.skipWs();
            if (p.peek() == ',') {
                p.next();
                continue;
            }
            if (p.peek() == '}') {
                p.next();
                return rule;
            }
            return null;
        }
    }

    /** Minimal, allocation-light JSON scanner for the response shape. */
    private static final class MicroJson {
        private final String src;
        private int i;

        MicroJson(String s) {
            this.src = s;
            this.i = 0;
        }

        char peek() {
            return i < src.length() ? src.charAt(i) : '\u0000';
        }

        char next() {
            return i < src.length() ? src.charAt(i++) : '\u0000';
        }

        void skipWs() {
            while (i < src.length()) {
                char c = src.charAt(i);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') i++;
                else break;
            }
        }

        boolean expect(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        String readString() {
            if (peek() != '"') return null;
            i++;
            StringBuilder sb = new StringBuilder();
            while (i < src.length()) {
                char c = src.charAt(i++);
                if (c == '"') return sb.toString();
                if (c == '\\' && i < src.length()) {
                    char esc = src.charAt(i++);
                    switch (esc) {
                        case '"': sb.append('"'); break;
                        case '\\': sb.append('\\'); break;
                        case '/': sb.append('/'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': {
                            if (i + 4 > src.length()) return null;
                            int cp;
                            try {
                                cp = Integer.parseInt(src.substring(i, i + 4), 16);
                            } catch (NumberFormatException e) {
                                return null;
                            }
                            i += 4;
                            sb.append((char) cp);
                            break;
                        }
                        default:
                            return null;
                    }
                } else {
                    sb.append(c);
                }
            }
            return null;
        }

        String readNullableString() {
            if (peek() == 'n' && src.regionMatches(i, "null", 0, 4)) {
                i += 4;
                return null;
            }
            return readString();
        }

        Long readLong() {
            int start = i;
            if (peek() == '-') i++;
            while (i < src.length() && Character.isDigit(src.charAt(i))) i++;
            if (start == i) return null;
            try {
                return Long.parseLong(src.substring(start, i));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Boolean readBoolean() {
            if (src.regionMatches(i, "true", 0, 4)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (src.regionMatches(i, "false", 0, 5)) {
                i += 5;
                return Boolean.FALSE;
            }
            return null;
        }

        /** Skips one JSON value of any type without retaining it. */
        void skipValue() {
            skipWs();
            char c = peek();
            if (c == '"') {
                readString();
                return;
            }
            if (c == '{' || c == '[') {
                int depth = 0;
                boolean inString = false;
                boolean escape = false;
                while (i < src.length()) {
                    char ch = src.charAt(i++);
                    if (inString) {
                        if (escape) escape = false;
                        else if (ch == '\\') escape = true;
                        else if (ch == '"') inString = false;
                        continue;
                    }
                    if (ch == '"') {
                        inString = true;
                        continue;
                    }
                    if (ch == '{' || ch == '[') {
                        depth++;
                    } else if (ch == '}' || ch == ']') {
                        depth--;
                        if (depth == 0) return;
                    }
                }
                return;
            }
            if (c == 't' || c == 'f') {
                readBoolean();
                return;
            }
            if (c == 'n') {
                if (src.regionMatches(i, "null", 0, 4)) i += 4;
                return;
            }
            // number / bareword
            while (i < src.length()) {
                char ch = src.charAt(i);
                if (ch == ',' || ch == '}' || ch == ']' || ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') break;
                i++;
            }
        }
    }

    /** Creates the named daemon polling thread. */
    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sp-attr-config-poller");
            t.setDaemon(true);
            return t;
        }
    }
}
