package io.evrebex.inst.runtime.context.provider;

import io.evrebex.inst.runtime.context.SpContext;

public class ContextProviderImpl implements ContextProvider {

    /**
     * 创建上下文
     *
     * @param traceId   trace id
     * @param accountId span id
     * @return SpContext
     */
    @Override
    public SpContext create(String traceId, String accountId) {
        // This delegates to the interface default, so the result is always a record context.
        return createContext(traceId, accountId);
    }
}
