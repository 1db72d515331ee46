package io.evrebex.inst.database.hibernate.v4;

import static shaded.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static shaded.net.bytebuddy.matcher.ElementMatchers.returns;
import static shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

import io.evrebex.agent.bootstrap.model.MockResult;
import io.evrebex.inst.database.common.DatabaseExtractor;
import io.evrebex.inst.extension.MethodInstrumentation;
import io.evrebex.inst.extension.TypeInstrumentation;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpanKey;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;

import shaded.net.bytebuddy.asm.Advice;
import shaded.net.bytebuddy.description.type.TypeDescription;
import shaded.net.bytebuddy.matcher.ElementMatcher;

/**
 * AbstractEntityPersister Instrumentation
 *
 * Records and replays the writes of entities at flush time: the public insert, update and delete
 * of AbstractEntityPersister. The SQL is "insert into|update|delete from" the entity's root
 * table, the parameters the entity, the response the generated id (identity insert) or nothing.
 * In replay the write is skipped and the database is not touched.
 */
public class AbstractEntityPersisterInstrumentation extends TypeInstrumentation {

    @Override
    protected ElementMatcher<TypeDescription> typeMatcher() {
        return named("org.hibernate.persister.entity.AbstractEntityPersister");
    }

    @Override
    public List<MethodInstrumentation> methodAdvices() {
        return Arrays.asList(
            // Serializable insert(Object[] fields, Object object, SessionImplementor session)
            new MethodInstrumentation(
                named("insert").and(isPublic()).and(takesArguments(3)).and(returns(Serializable.class)),
                IdentityInsertAdvice.class.getName()),
            // void insert(Serializable id, Object[] fields, Object object, SessionImplementor session)
            new MethodInstrumentation(
                named("insert").and(isPublic()).and(takesArguments(4)),
                WriteAdvice.class.getName()),
            // void delete(Serializable id, Object version, Object object, SessionImplementor session)
            new MethodInstrumentation(
                named("delete").and(isPublic()).and(takesArguments(4)),
                WriteAdvice.class.getName()),
            // void update(id, fields, dirtyFields, hasDirtyCollection, oldFields, oldVersion, object, rowId, session)
            new MethodInstrumentation(
                named("update").and(isPublic()).and(takesArguments(9)),
                UpdateAdvice.class.getName()));
    }

    /**
     * The extractor of a write, or null when another ORM call of this thread already handles the
     * database; DB_CLIENT is set when an extractor is returned.
     */
    public static DatabaseExtractor enter(AbstractEntityPersister persister, String method, Object entity,
                                          SessionImplementor session) {
        if (!ContextManager.needRecordOrReplay()
            || SpanKey.DB_CLIENT.fromContextOrNull(ContextManager.currentContext()) != null) {
            return null;
        }
        String sql = ("delete".equals(method) ? "delete from " : "insert".equals(method) ? "insert into " : "update ")
            + persister.getRootTableName();
        DatabaseExtractor extractor = HibernateHelper.createDatabaseExtractor(session, sql, entity, method);
        return SpanKey.DB_CLIENT.storeInContext(ContextManager.currentContext()) ? extractor : null;
    }

    public static MockResult replay(DatabaseExtractor extractor) {
        if (extractor == null || !ContextManager.needReplay()) {
            return null;
        }
        return extractor.replay();
    }

    /**
     * Clears DB_CLIENT and records the write when it was not replayed; returns the throwable to
     * throw (the replayed one, else the real one).
     */
    public static Throwable exit(DatabaseExtractor extractor, MockResult mockResult, Object result, Throwable throwable) {
        SpanKey.DB_CLIENT.clearFromContext(ContextManager.currentContext());
        if (mockResult != null && mockResult.notIgnoreMockResult()) {
            return mockResult.getThrowable();
        }
        if (ContextManager.needRecord()) {
            extractor.recordDb(throwable != null ? throwable : result);
        }
        return throwable;
    }

    public static class IdentityInsertAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This AbstractEntityPersister persister,
                                      @Advice.Argument(1) Object entity,
                                      @Advice.Argument(2) SessionImplementor session,
                                      @Advice.Local("extractor") DatabaseExtractor extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            extractor = enter(persister, "insert", entity, session);
            mockResult = replay(extractor);
            return mockResult != null && mockResult.notIgnoreMockResult();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Return(readOnly = false) Serializable id,
                                  @Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") DatabaseExtractor extractor,
                                  @Advice.Local("mockResult") MockResult mockResult) {
            if (extractor == null) {
                return;
            }
            if (mockResult != null && mockResult.notIgnoreMockResult() && mockResult.getThrowable() == null) {
                id = (Serializable) mockResult.getResult();
            }
            throwable = exit(extractor, mockResult, id, throwable);
        }
    }

    public static class WriteAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This AbstractEntityPersister persister,
                                      @Advice.Origin("#m") String method,
                                      @Advice.Argument(2) Object entity,
                                      @Advice.Argument(3) SessionImplementor session,
                                      @Advice.Local("extractor") DatabaseExtractor extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            extractor = enter(persister, method, entity, session);
            mockResult = replay(extractor);
            return mockResult != null && mockResult.notIgnoreMockResult();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") DatabaseExtractor extractor,
                                  @Advice.Local("mockResult") MockResult mockResult) {
            if (extractor != null) {
                throwable = exit(extractor, mockResult, null, throwable);
            }
        }
    }

    public static class UpdateAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean onEnter(@Advice.This AbstractEntityPersister persister,
                                      @Advice.Argument(6) Object entity,
                                      @Advice.Argument(8) SessionImplementor session,
                                      @Advice.Local("extractor") DatabaseExtractor extractor,
                                      @Advice.Local("mockResult") MockResult mockResult) {
            extractor = enter(persister, "update", entity, session);
            mockResult = replay(extractor);
            return mockResult != null && mockResult.notIgnoreMockResult();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Thrown(readOnly = false) Throwable throwable,
                                  @Advice.Local("extractor") DatabaseExtractor extractor,
                                  @Advice.Local("mockResult") MockResult mockResult) {
            if (extractor != null) {
                throwable = exit(extractor, mockResult, null, throwable);
            }
        }
    }
}
