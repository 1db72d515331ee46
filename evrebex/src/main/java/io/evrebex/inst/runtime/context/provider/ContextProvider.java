package io.evrebex.inst.runtime.context.provider;

import io.evrebex.inst.runtime.context.SpContext;

public interface ContextProvider {


    /**
     * 创建录制态 context
     *
     * @param traceId trace id
     * @return SpContext
     */
    default SpContext createContext(String traceId, String accountId) {
        // The default builds a record context and passes both ids through unchanged.
        return SpContext.record(traceId, accountId);
    }

    /**
     * 创建上下文
     *
     * @param traceId   traceId
     * @param accountId span id
     * @return SpContext
     */
    SpContext create(String traceId, String accountId);

    /**
     * This names the nested ContextProviderImpl, which shadows the top-level class of the same
     * simple name inside this interface.
     */
    ContextProvider defaultProvider = new ContextProviderImpl();

    ContextProvider botProvider = null;

    ContextProvider multiSvcProvider = null;

    static ContextProvider getProvider(int clusterId, String multiServiceConfigId) {
        // Each call returns a new nested ContextProviderImpl, and neither argument affects the
        // result.
        return new ContextProviderImpl();
    }

    class ContextProviderImpl implements ContextProvider {

        /**
         * 创建上下文
         *
         * @param traceId   trace id
         * @param accountId span id
         * @return SpContext
         */
        @Override
        public SpContext create(String traceId, String accountId) {
            return createContext(traceId, accountId);
        }
    }

    class BotContextProviderImpl implements ContextProvider {

        boolean isReplay;

        public BotContextProviderImpl(int mode) {
            // Only mode 1 means replay; with any other mode, create returns null.
            isReplay = mode == 1;
        }

        /**
         * 创建上下文
         *
         * @param traceId   trace id
         * @param accountId span id
         * @return SpContext
         */
        @Override
        public SpContext create(String traceId, String accountId) {
            if (isReplay) {
                return SpContext.replay(traceId, accountId, "replay", null);
            }
            return null;
        }
    }

    class MultiServiceContextProviderImpl implements ContextProvider {

        /**
         * 创建上下文
         *
         * @param traceId   trace id
         * @param accountId span id
         * @return SpContext
         */
        @Override
        public SpContext create(String traceId, String accountId) {
            return null;
        }
    }

}
