/*
 * Receives the UTF-8 text of a captured request body and, when a current context exists, looks up
 * a region code from it and logs how long the lookup took. The path set passed in is shared state.
 * A path is added to it when no region codes are configured, and any path already in the set makes
 * later calls return early, before the config is read again.
 */
package io.evrebex.inst.gateway;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.util.CollectionUtil;
import io.evrebex.inst.common.util.PaBlackWhiteChecker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;

import java.util.Set;

/**
 * 请求体装饰监听器：请求体捕获完成后解析区域码
 */
public class BodyDecoratedListener {

    private final Set<String> regionCodesSet;
    private final String requestPath;


    public BodyDecoratedListener(Set<String> regionCodesSet, String requestPath) {
        this.regionCodesSet = regionCodesSet;
        this.requestPath = requestPath;
    }

    public void onDecorated(String requestBody) {
        SpContext context = ContextManager.currentContext();
        if (context == null) {
            return;
        }

        if (regionCodesSet.contains(requestPath)) {
            return;
        }

        Set<String> allowedRegionCodes = io.evrebex.agent.bootstrap.Config.get().getRegionCodes();
        if (CollectionUtil.isEmpty(allowedRegionCodes)) {
            LogManager.info("[sp]region-code-no-config", requestPath);
            regionCodesSet.add(requestPath);
            return;
        }
        long t1 = System.currentTimeMillis();
        PaBlackWhiteChecker.getRegionCode(requestBody);
        long t2 = System.currentTimeMillis();
        LogManager.info("[timecost]", "[sp]region-code time consumption:" + (t2 - t1));
    }

    /**
     * No-op variant. Its null set and null path are never read, because onDecorated is overridden.
     */
    static class EmptyListener extends BodyDecoratedListener {
        public EmptyListener() {
            super(null, null);
        }

        @Override
        public void onDecorated(String requestBody) {
        }
    }
}
