package io.evrebex.inst.database.ibatis;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.database.common.DatabaseExtractor;
import io.evrebex.inst.runtime.serializer.Serializer;

/**
 * iBatis/MyBatis Internal Executor
 *
 * Handles database operation recording and replay logic
 * - Records SQL execution results
 * - Replays results from mock data
 */
public class InternalExecutor {

    /**
     * Database name for iBatis
     */
    private static final String DATABASE_NAME = "ibatis";

    /**
     * SQL statement prefix for description
     */
    private static final String SQL_STATEMENT_PREFIX = "SQL Statement: ";

    /**
     * Replay database operation from mock data
     *
     * @param extractor the database extractor
     * @return MockResult from the extractor's replay
     */
    public static MockResult replay(DatabaseExtractor extractor) {
        return extractor.replay();
    }

    /**
     * Record database operation response
     *
     * @param extractor the database extractor
     * @param result the database operation result
     * @param throwable the exception if any occurred during execution
     */
    public static <U> void record(DatabaseExtractor extractor, U result, Throwable throwable) {
        // A thrown error takes precedence: when throwable is set, the result is not recorded at
        // all.
        if (throwable != null) {
            extractor.recordDb(throwable);
        } else {
            extractor.recordDb(result);
        }
    }

    /**
     * Create database extractor for SQL execution
     *
     * @param statementName the SQL statement name
     * @param parameterObject the parameter object for SQL execution
     * @param methodName the calling method name
     * @return configured DatabaseExtractor
     */
    public static DatabaseExtractor createExtractor(String statementName, Object parameterObject, String methodName) {
        // The statement name stands in for real SQL. For example, "getUser" becomes "SQL
        // Statement: getUser".
        String sql = buildSqlDescription(statementName);
        // Parameters use the same "jackson-request" serializer as the Hibernate entity, so
        // recorded request formats match.
        String serializedParams = Serializer.serialize(parameterObject, "jackson-request");
        // Every iBatis extractor carries the fixed database name "ibatis", whatever the underlying
        // database is.
        return new DatabaseExtractor(DATABASE_NAME, sql, serializedParams, methodName);
    }

    /**
     * Build SQL description from statement name
     *
     * @param statementName the SQL statement name
     * @return formatted SQL description
     */
    private static String buildSqlDescription(String statementName) {
        // All statements with an empty name share one description, so their recordings cannot be
        // told apart by SQL text.
        if (StringUtil.isEmpty(statementName)) {
            return "Unknown SQL Statement";
        }
        return SQL_STATEMENT_PREFIX + statementName;
    }
}
