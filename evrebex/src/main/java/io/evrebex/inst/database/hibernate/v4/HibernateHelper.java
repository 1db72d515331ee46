/*
 * Builds a DatabaseExtractor for a Hibernate operation from the session's database name, the SQL,
 * the entity serialized with the "jackson-request" serializer, and the calling method name. The
 * database name goes through DatabaseHelper.computeIfAbsent, keyed by the identity of the session
 * factory. The name comes from opening a connection through the factory's ConnectionProvider and
 * parsing its JDBC URL. Any failure on that path falls back to "unknown_db".
 */
package io.evrebex.inst.database.hibernate.v4;

import io.evrebex.inst.database.common.DatabaseExtractor;
import io.evrebex.inst.database.common.DatabaseHelper;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;

import java.sql.Connection;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionImplementor;

/**
 * Hibernate Helper
 *
 * Creates DatabaseExtractor for Hibernate operations
 */
public class HibernateHelper {

    /**
     * Create database extractor for a guarded operation
     */
    public static DatabaseExtractor createDatabaseExtractor(
        SessionImplementor session, String sql, Object entity, String methodName) {
        String dbName = getDatabaseName(session);
        return new DatabaseExtractor(dbName, sql, Serializer.serialize(entity, "jackson-request"), methodName);
    }

    /**
     * Get database name from session connection, cached per session factory
     */
    private static String getDatabaseName(SessionImplementor session) {
        // The key is the factory object's identity hash rather than its equals, so every session
        // from one factory maps to the same entry.
        int cacheKey = System.identityHashCode(session.getFactory());
        return DatabaseHelper.computeIfAbsent(cacheKey, key -> {
            try {
                ConnectionProvider connectionProvider = (ConnectionProvider) session.getFactory().getServiceRegistry()
                        .getService(ConnectionProvider.class);
                // Try-with-resources closes the borrowed connection as soon as the URL has been
                // read, whether parsing succeeds or throws.
                try (Connection conn = connectionProvider.getConnection()) {
                    String url = conn.getMetaData().getURL();
                    return DatabaseHelper.parseDatabaseName(url);
                }
            } catch (Exception e) {
                // Any exception, such as a missing service, a failed connect or a URL that cannot
                // be parsed, is logged as a warning instead of failing the operation.
                LogManager.warn("数据库名字获取失败[hibernate-v4-getConn]", e);
                return "unknown_db";
            }
        });
    }
}
