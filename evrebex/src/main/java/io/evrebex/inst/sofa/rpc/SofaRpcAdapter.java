/*
 * Wraps a SOFA RPC request and derives from it what a mocker needs: the service operation,
 * argument values and types, a request body with dynamic fields removed, headers, and replay or
 * record flags read from request properties. Generic calls ($invoke or $genericInvoke with a
 * well-formed argument triple) are unwrapped, so that operation, arguments and types describe the
 * real target method. doExecute then turns the response into the mocker's response and either
 * replays or records it.
 */
package io.evrebex.inst.sofa.rpc;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.util.ArrayUtils;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.serializer.Serializer;
import io.evrebex.inst.runtime.util.MockUtils;
import io.evrebex.inst.runtime.util.TypeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SofaRpcAdapter {

    private final SofaRequest request;
    /**
     * Taken when the adapter is created. doExecute uses it as the span start for mockers that are
     * not entry points.
     */
    private final long startMs = System.currentTimeMillis();

    private SofaRpcAdapter(SofaRequest request) {
        this.request = request;
    }

    public static SofaRpcAdapter of(SofaRequest request) {
        return new SofaRpcAdapter(request);
    }

    public SofaRequest getRequest() {
        return request;
    }

    public String getServiceName() {
        return request.getInterfaceName();
    }

    public String getOperationName() {
        // isGenericShell has already checked that args[0] is a String. Example: method "$invoke"
        // with args ["query", ["java.lang.String"], ["abc"]] gives "query", and
        // getServiceOperation gives the interface name plus ".query".
        if (isGenericShell()) return (String) request.getMethodArgs()[0];
        return request.getMethodName();
    }

    private static boolean isGenericMethodName(String methodName) {
        return "$genericInvoke".equals(methodName) || "$invoke".equals(methodName);
    }

    /**
     * Generic invocation shell: methodName is $genericInvoke or $invoke, and
     * methodArgs carry [realMethodName(String), paramTypeNames(String[]), paramValues(Object[])].
     * Only structural checks are made when the method name is recognized.
     */
    private boolean isGenericShell() {
        if (!isGenericMethodName(request.getMethodName())) return false;
        Object[] args = request.getMethodArgs();
        // Slots 1 and 2 may be null, and the getters below turn that into empty arrays. Any other
        // shape leaves the call treated as a plain one.
        return args != null && args.length >= 3
                && args[0] instanceof String
                && (args[1] == null || args[1] instanceof String[])
                && (args[2] == null || args[2] instanceof Object[]);
    }

    public String getServiceOperation() {
        return request.getInterfaceName() + "." + getOperationName();
    }

    public Object[] getArguments() {
        if (isGenericShell()) {
            // Generic layer real parameters in methodArgs[2] (may be null when there are no parameters)
            Object[] inner = (Object[]) request.getMethodArgs()[2];
            return inner != null ? inner : new Object[0];
        }
        return request.getMethodArgs();
    }

    public Class<?>[] getParameterTypes() {
        if (isGenericShell()) {
            // Generic layer parameter type name in methodArgs[1] (String[])
            return convertToClasses((String[]) request.getMethodArgs()[1]);
        }
        return request.getMethodArgSigs() != null
                ? convertToClasses(request.getMethodArgSigs()) : new Class<?>[0];
    }

    /**
     * Each name is loaded with Class.forName. A name that cannot be found, such as the primitive
     * "int", becomes Object.class, so the result keeps one entry per name. Example:
     * ["java.lang.String","int"] gives [String.class, Object.class].
     */
    private Class<?>[] convertToClasses(String[] argSigs) {
        if (argSigs == null) return new Class<?>[0];
        Class<?>[] classes = new Class<?>[argSigs.length];
        for (int i = 0; i < argSigs.length; i++) {
            try {
                classes[i] = Class.forName(argSigs[i]);
            } catch (ClassNotFoundException e) {
                classes[i] = Object.class;
            }
        }
        return classes;
    }

    /**
     * Fields removed at any depth of the JSON request body, working on the parsed Map/List objects
     * rather than on the string. A body that is not JSON or fails to parse is returned as is.
     */
    private static final Set<String> DYNAMIC_MATCH_IGNORE_FIELDS = new HashSet<>(
            Arrays.asList("nonceStr"));

    /**
     * The body carried in "sp-original-request" is used when it is non-empty. Otherwise the
     * unwrapped argument values are serialized with "jackson-request". Dynamic fields are stripped
     * in both cases.
     */
    public String getRequestBody() {
        String originalRequest = getRequestProperty("sp-original-request");

        String body = StringUtil.isNotEmpty(originalRequest) ? originalRequest
                : Serializer.serialize(getArguments(), "jackson-request");
        return stripDynamicFields(body);
    }

    private static String stripDynamicFields(String body) {
        // The case-insensitive text check skips parsing for bodies that cannot hold the field.
        // Example: {"a":1,"nonceStr":"x","items":[{"nonceStr":"y"}]} becomes {"a":1,"items":[{}]}.
        if (StringUtil.isEmpty(body) || !StringUtil.containsIgnoreCase(body, "nonceStr")) return body;
        try {
            Object parsed = Serializer.deserialize(body, Object.class);
            // The body is re-serialized only when something was removed, so unchanged bodies keep
            // their exact text. Any failure in parsing or serializing also returns the original
            // body.
            if (!removeDynamicFields(parsed)) return body;
            return Serializer.serialize(parsed, "jackson-request");
        } catch (Throwable e) {
            return body;
        }
    }

    /**
     * Walks maps and lists recursively and removes the listed keys from every map in place. A key
     * mapped to null is removed, but because remove returns null it does not count as a change.
     */
    private static boolean removeDynamicFields(Object node) {
        boolean changed = false;
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            for (String f : DYNAMIC_MATCH_IGNORE_FIELDS) {
                if (map.remove(f) != null) changed = true;
            }
            for (Object v : map.values()) {
                if (removeDynamicFields(v)) changed = true;
            }
        } else if (node instanceof List) {
            for (Object v : (List<?>) node) {
                if (removeDynamicFields(v)) changed = true;
            }
        }
        return changed;
    }

    /**
     * Uses the declared parameter type names, while getRecordRequestType below uses the runtime
     * types of the argument values.
     */
    public String getRequestParamType() {
        return ArrayUtils.toString(getParameterTypes(), obj -> ((Class<?>) obj).getName());
    }

    public String getRecordRequestType() {
        return ArrayUtils.toString(getArguments(), TypeUtil::getName);
    }

    public String getRequestProperty(String key) {
        Object value = request.getRequestProp(key);
        return value != null ? value.toString() : null;
    }

    public void addRequestProperty(String key, Object value) {
        request.addRequestProp(key, value);
    }

    /**
     * Replay needs both traceparent and tracestate, while isMultiServiceRecord needs only
     * traceparent. A request carrying traceparent alone therefore counts as a multi-service
     * record, not a replay.
     */
    public boolean isReplay() {
        return getRequestProperty("traceparent") != null && getRequestProperty("tracestate") != null;
    }

    public String getExcludeMockTemplate() {
        return getRequestProperty("X-SP-Exclusion-Operations");
    }

    public boolean forceRecord() {
        String value = getRequestProperty("sp-force-record");
        // "sp-force-record" wins when present, and the X- form is read only when it is missing. A
        // missing value, or any value other than "true" in any case, yields false.
        if (value == null) value = getRequestProperty("X-sp-force-record");
        return Boolean.parseBoolean(value);
    }

    public boolean replayWarmUp() {
        return Boolean.parseBoolean(getRequestProperty("sp-replay-warm-up"));
    }

    public boolean isMultiServiceRecord() {
        return getRequestProperty("traceparent") != null;
    }

    public String getConfigVersion() {
        return getRequestProperty("configBatchNo");
    }

    public String getProtocol() {
        return request.getSerializeType() > 0 ? "bolt" : "sofa";
    }

    public Map<String, String> getRequestHeaders() {
        // Non-null properties are copied as strings. Protocol and unique id are put last, so they
        // replace any property with the same key.
        Map<String, String> headers = new HashMap<>();
        Map<String, Object> props = request.getRequestProps();
        if (props != null) {
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                if (entry.getValue() != null) {
                    headers.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        // Exclude original serialized body from header match
        headers.remove("sp-original-request");
        headers.put(SofaRpcConstants.KEY_PROTOCOL, getProtocol());
        headers.put(SofaRpcConstants.KEY_UNIQUE_ID, request.getTargetServiceUniqueName());
        return headers;
    }

    public void doExecute(SofaResponse response, Mocker mocker) {
        Object result = null;
        if (response != null) {
            // An error response is kept as a RuntimeException carrying its message and is
            // serialized like a normal result.
            if (response.isError()) {
                result = new RuntimeException(response.getErrorMsg());
            } else {
                result = response.getAppResponse();
            }
        }

        if (result != null) {
            mocker.getTargetResponse().setBody(Serializer.serialize(result));
            mocker.getTargetResponse().setType(TypeUtil.getName(result));
        } else if (!ContextManager.needReplay()) {
            mocker.getTargetResponse().setAttribute("sp.recordedNull", Boolean.TRUE);
        }

        if (ContextManager.needReplay()) {
            MockUtils.replayMocker(mocker);
        } else {
            // Entry-point mockers start their span at the context's creation time and skip the
            // mark when there is no context. Other mockers use startMs. Both kinds are recorded.
            if (mocker.getCategoryType() != null && mocker.getCategoryType().isEntryPoint()) {
                SpContext context = ContextManager.currentContext();
                if (context != null) {
                    MockUtils.markSpanStart(mocker, context.getCreateTime());
                }
            } else {
                MockUtils.markSpanStart(mocker, startMs);
            }
            MockUtils.recordMocker(mocker);
        }
    }
}
