/*
 * Registers a JDBC module named "jdbc" that supplies five type instrumentations: connections,
 * callable, prepared and plain statements, and statement batches.
 */
package io.evrebex.inst.database.jdbc;

import com.google.auto.service.AutoService;

import io.evrebex.inst.extension.ModuleInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;

import java.util.Arrays;
import java.util.List;

/**
 * AutoService generates the ServiceLoader entry through which this module is found.
 */
@AutoService(ModuleInstrumentation.class)
public class JdbcModuleInstrumentation extends ModuleInstrumentation {
  public JdbcModuleInstrumentation() {
    super("jdbc");
  }

  @Override
  public List<TypeInstrumentation> instrumentationTypes() {
    return Arrays.asList(
        new ConnectionInstrumentation(),
        new CallableStatementInstrumentation(),
        new PreparedStatementInstrumentation(),
        new StatementInstrumentation(),
        new StatementBatchInstrumentation());
  }
}
