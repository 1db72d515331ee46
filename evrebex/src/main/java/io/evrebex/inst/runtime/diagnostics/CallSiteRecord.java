package io.evrebex.inst.runtime.diagnostics;

/**
 * One replay miss record: the call-site id, the operation name and the category
 * of the mocker that found no match.
 */
public final class CallSiteRecord {

    private final String callSiteId;
    private final String operationName;
    private final String category;

    /**
     * Any field may be null; the collecting observer passes a null category when the mocker has
     * none.
     */
    public CallSiteRecord(String callSiteId, String operationName, String category) {
        this.callSiteId = callSiteId;
        this.operationName = operationName;
        this.category = category;
    }

    public String getCallSiteId() {
        return callSiteId;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getCategory() {
        return category;
    }
}
