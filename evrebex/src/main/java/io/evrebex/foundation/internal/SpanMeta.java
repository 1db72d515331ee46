/*
 * Immutable holder for one span's id, its parent span's id, an operation name and a
 * MockCategoryType category. All four are set once in the constructor and only read back through
 * getters, and none is checked, so any of them may be null.
 */
package io.evrebex.foundation.internal;

import io.evrebex.agent.bootstrap.model.MockCategoryType;

public final class SpanMeta {
  private final String spanId;
  private final String parentSpanId;
  private final String operationName;
  private final MockCategoryType category;

  public SpanMeta(String spanId, String parentSpanId, String operationName, MockCategoryType category) {
    this.spanId = spanId;
    this.parentSpanId = parentSpanId;
    this.operationName = operationName;
    this.category = category;
  }

  public String getSpanId() {
    return spanId;
  }

  public String getParentSpanId() {
    return parentSpanId;
  }

  public String getOperationName() {
    return operationName;
  }

  public MockCategoryType getCategory() {
    return category;
  }
}
