package io.evrebex.inst.runtime.util;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Tracks non-static, primitive/String final fields of Spring beans for replay.
 *
 * During replay, tracked fields are overwritten with recorded values.
 * Original values are backed up and restored after a delay.
 */
public class ConstructionFieldTracker {

    /**
     * Log title shared by every message from this class, so its entries can be filtered together.
     */
    private static final String LOG_TITLE = "sp.construction.field";

    private static final String CLASS_NAME = "ConstructionFieldTracker";
    private static final String METHOD_NAME = "snapshot";
    private static final String REQUEST_KEY = "construction_fields";

    /** Minutes to wait after overwrite before restoring fields to original values. */
    private static final long RESTORE_DELAY_MINUTES = 1;

    /**
     * Matching is by exact field type, so a boxed field such as Integer qualifies just like int,
     * but any other type (including Object or an enum) is never tracked.
     */
    private static final Set<Class<?>> VALUE_TYPES = new HashSet<>(Arrays.asList(
            String.class,
            boolean.class, Boolean.class,
            byte.class, Byte.class,
            short.class, Short.class,
            int.class, Integer.class,
            long.class, Long.class,
            float.class, Float.class,
            double.class, Double.class,
            char.class, Character.class
    ));

    /**
     * Key is "<runtime class name>#<field name>" and the value is String.valueOf of the field,
     * e.g. "com.example.Foo#port" -> "8080". Fields declared in a superclass are keyed under the
     * bean's own class name.
     */
    private static final Map<String, String> STARTUP_SNAPSHOT = new ConcurrentHashMap<>();

    /** Backup original values before replay overwrite */
    private static final Map<String, Object> OVERWRITE_BACKUP = new ConcurrentHashMap<>();

    /** Live bean instances for later field override + restore */
    private static final Map<String, Object> BEAN_INSTANCES = new ConcurrentHashMap<>();

    /** Guard flag — have we already overwritten? */
    private static volatile boolean overwritten = false;

    /** Lock for atomic overwrite/restore */
    private static final Object REPLAY_LOCK = new Object();

    /** Scheduled restore future — cancelled if a new replay triggers before restore fires */
    private static volatile ScheduledFuture<?> restoreFuture;

    /** Single-thread scheduler for delayed restore */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // Daemon thread, so a pending restore never keeps the JVM from exiting.
                Thread t = new Thread(r, "sp-construction-field-restore");
                t.setDaemon(true);
                return t;
            });

    // =========================================================================
    // Recording
    // =========================================================================

    /**
     * Bean scanning is currently disabled; this method does nothing.
     */
    public static void scanBeans(Object beanFactory) {
    }

    /** Class name prefixes of framework/crypto classes that are never tracked. */
    private static final Set<String> SKIP_CLASS_PREFIXES = new HashSet<>(Arrays.asList(
            "org.springframework.",
            "org.apache.",
            "cn.hutool.crypto.",
            "javax.crypto.",
            "java.security.",
            "org.bouncycastle."
    ));

    /** Field name keywords — skip fields that match (case-insensitive) */
    private static final Set<String> SENSITIVE_FIELD_KEYWORDS = new HashSet<>(Arrays.asList(
            "key", "secret", "password", "passwd", "credential", "token",
            "salt", "iv", "nonce", "cipher", "encrypt", "decrypt"
    ));

    private static void trackBean(Object bean) {
        String className = bean.getClass().getName();

        // Business-level filter: skip framework/crypto classes
        if (SKIP_CLASS_PREFIXES.stream().anyMatch(className::startsWith)) return;
        // A single crypto-typed field excludes the whole class, not just that field.
        if (hasCryptoFields(bean.getClass())) return;

        boolean tracked = false;
        Class<?> current = bean.getClass();
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                if (!isFinalValueField(field)) continue;
                // Keywords match as substrings of the lower-cased name, so "accessTokenTtl" is
                // skipped as well as "token".
                if (isSensitiveField(field.getName())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(bean);
                    // Null fields are never snapshotted, so replay never overwrites them.
                    if (value != null) {
                        String key = className + "#" + field.getName();
                        STARTUP_SNAPSHOT.put(key, String.valueOf(value));
                        tracked = true;
                    }
                } catch (Throwable ignore) {
                    // skip inaccessible
                }
            }
            current = current.getSuperclass();
        }
        if (tracked) {
            // One instance per class name: a later bean of the same class replaces the earlier
            // one, and only that instance gets overwritten on replay.
            BEAN_INSTANCES.put(className, bean);
        }
    }

    /** Check whether any field's type comes from a crypto/security package */
    private static boolean hasCryptoFields(Class<?> clazz) {
        Class<?> current = clazz;
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                String typeName = field.getType().getName();
                // These prefixes repeat the crypto entries of SKIP_CLASS_PREFIXES; keep the two
                // lists in step.
                if (typeName.startsWith("cn.hutool.crypto.")
                        || typeName.startsWith("javax.crypto.")
                        || typeName.startsWith("java.security.")
                        || typeName.startsWith("org.bouncycastle.")) {
                    return true;
                }
            }
            current = current.getSuperclass();
        }
        return false;
    }

    private static boolean isSensitiveField(String fieldName) {
        String lower = fieldName.toLowerCase();
        return SENSITIVE_FIELD_KEYWORDS.stream().anyMatch(lower::contains);
    }

    /** Check whether a field is a final non-static primitive or String */
    private static boolean isFinalValueField(Field field) {
        int mod = field.getModifiers();
        return Modifier.isFinal(mod)
                && !Modifier.isStatic(mod)
                && VALUE_TYPES.contains(field.getType());
    }

    public static boolean hasTrackedFields() {
        return !STARTUP_SNAPSHOT.isEmpty();
    }

    /**
     * Persist startup construction field values into a Mocker attached to current trace.
     */
    public static void record() {
        // With nothing tracked, no mocker is recorded, so replay of that trace finds no Properties
        // and changes nothing.
        if (!hasTrackedFields() || !ContextManager.needRecord()) {
            return;
        }
        try {
            Properties props = new Properties();
            props.putAll(STARTUP_SNAPSHOT);

            Mocker mocker = MockUtils.createUserDynamic(CLASS_NAME, METHOD_NAME);
            mocker.setNeedMerge(false);
            // The request body must equal the one set on the replay query below, or the recorded
            // entry will not be matched.
            mocker.getTargetRequest().setBody(REQUEST_KEY);
            mocker.getTargetResponse().setBody(Serializer.serialize(props));
            // The type name lets the replayed body come back as Properties, which replay() checks
            // for before doing anything.
            mocker.getTargetResponse().setType(Properties.class.getName());

            MockUtils.recordMocker(mocker);
        } catch (Throwable e) {
            LogManager.warn(LOG_TITLE, "Error recording construction fields: " + e.getMessage());
        }
    }

    // =========================================================================
    // Replay — overwrite at start, delayed restore after replay
    // =========================================================================

    /**
     * During replay, override recorded construction field values into live bean instances.
     * Schedules delayed restore; if replay fires again before restore, timer resets.
     *
     * Replay flow:
     *   replay trigger -> overwrite -> (RESTORE_DELAY_MINUTES minutes) -> restore original
     *
     * If a trigger fires again before restore, only one overwrite happens;
     * restore is delayed until the trigger stops or the timer expires.
     */
    public static void replay() {
        if (!hasTrackedFields() || !ContextManager.needReplay()) {
            return;
        }
        // Holding the lock keeps overwrite plus rescheduling atomic with respect to the timed
        // restore.
        synchronized (REPLAY_LOCK) {
            try {
                Mocker queryMocker = MockUtils.createUserDynamic(CLASS_NAME, METHOD_NAME);
                queryMocker.getTargetRequest().setBody(REQUEST_KEY);

                Object body = MockUtils.replayBody(queryMocker);
                // No recorded entry, or one of another type, ends replay here without overwriting
                // or scheduling a restore.
                if (!(body instanceof Properties)) {
                    return;
                }
                Properties recordedProps = (Properties) body;
                if (recordedProps.isEmpty()) {
                    return;
                }

                // 1. overwrite now
                overwriteFields(recordedProps);

                // 2. schedule delayed restore — cancel previous timer, reset to RESTORE_DELAY_MINUTES
                scheduleRestore();

            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE,
                        "Error replaying construction fields: " + e.getMessage());
            }
        }
    }

    /**
     * Override all tracked final fields with recorded values.
     * Must be called inside REPLAY_LOCK.
     */
    private static void overwriteFields(Properties recordedProps) {
        // The flag is set only after at least one field changed, so a replay that changed nothing
        // lets the next one try again.
        if (overwritten) {
            // already overwritten, just continue waiting — no re-backup or re-override
            return;
        }
        int count = 0;
        for (String key : recordedProps.stringPropertyNames()) {
            // key format: "<className>#<fieldName>"
            int sep = key.indexOf('#');
            // Skips keys with no '#' or a leading '#'. Only keys passing this check reach
            // OVERWRITE_BACKUP, which is what lets restoreFields split them without checking.
            if (sep <= 0) {
                continue;
            }
            String className = key.substring(0, sep);
            String fieldName = key.substring(sep + 1);
            String recordedValue = recordedProps.getProperty(key);

            Object bean = BEAN_INSTANCES.get(className);
            if (bean == null) {
                continue;
            }

            try {
                Field field = findField(bean.getClass(), fieldName);
                if (field == null) {
                    continue;
                }
                field.setAccessible(true);

                // Skip if current value already matches recorded
                Object currentValue = field.get(bean);
                String currentStr = currentValue == null ? null : String.valueOf(currentValue);
                // Comparison is on string forms, e.g. an int field holding 8080 equals recorded
                // "8080", so it is neither backed up nor written.
                if (Objects.equals(currentStr, recordedValue)) {
                    continue;
                }

                // Backup original (only first time); then overwrite
                OVERWRITE_BACKUP.putIfAbsent(key, currentValue);

                Object converted = convertToFieldType(recordedValue, field.getType());
                if (converted != null) {
                    // Reflection can write a final instance field once setAccessible succeeds, but
                    // code that reads a compile-time constant final may still see the inlined
                    // value.
                    field.set(bean, converted);
                    count++;
                    LogManager.info(LOG_TITLE, "Overwritten " + className + "." + fieldName
                            + ": " + currentStr + " -> " + recordedValue);
                }
            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE, "Failed to overwrite " + key + ": " + e.getMessage());
            }
        }
        if (count > 0) {
            overwritten = true;
            LogManager.info(LOG_TITLE, "Overwritten " + count + " final fields for replay");
        }
    }

    /**
     * Schedule a delayed restore task. Cancels previous timer before creating a new one.
     * Timer signals only; restore itself runs with REPLAY_LOCK held.
     */
    private static void scheduleRestore() {
        // Cancel previous timer (no-op if already fired or null)
        ScheduledFuture<?> prev = restoreFuture;
        if (prev != null) {
            // cancel(false) does not interrupt a restore that has already started; that task still
            // waits for REPLAY_LOCK before touching fields.
            prev.cancel(false);
        }
        // Schedule restore
        restoreFuture = SCHEDULER.schedule(() -> {
            try {
                restoreFields();
                LogManager.info(LOG_TITLE, "Timed restore completed");
            } catch (Throwable e) {
                LogManager.warn(LOG_TITLE, "Timed restore failed: " + e.getMessage());
            }
        }, RESTORE_DELAY_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * Restore overwritten fields to their original backup values.
     * Acquires REPLAY_LOCK; safe to call from timer thread.
     */
    static void restoreFields() {
        synchronized (REPLAY_LOCK) {
            // Nothing was overwritten, so there is nothing to restore and the flag is already
            // false.
            if (OVERWRITE_BACKUP.isEmpty()) {
                return;
            }
            int restored = 0;
            for (Map.Entry<String, Object> entry : OVERWRITE_BACKUP.entrySet()) {
                String key = entry.getKey();
                Object originalValue = entry.getValue();

                int sep = key.indexOf('#');
                String className = key.substring(0, sep);
                String fieldName = key.substring(sep + 1);

                Object bean = BEAN_INSTANCES.get(className);
                if (bean == null) {
                    continue;
                }

                try {
                    Field field = findField(bean.getClass(), fieldName);
                    if (field == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    // The backup holds boxed values; Field.set unboxes them for primitive fields.
                    field.set(bean, originalValue);
                    restored++;
                } catch (Throwable e) {
                    LogManager.warn(LOG_TITLE, "Failed to restore " + key + ": " + e.getMessage());
                }
            }
            // Clearing the backup and the flag together lets the next replay take a fresh backup
            // of whatever values are then live.
            OVERWRITE_BACKUP.clear();
            overwritten = false;

            if (restored > 0) {
                LogManager.info(LOG_TITLE, "Restored " + restored + " final fields to original values");
            }
        }
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        Class<?> current = clazz;
        while (current != null && current != Object.class) {
            try {
                // Returns the nearest declaration, so a subclass field shadows a superclass field
                // with the same name.
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Convert string representation to the appropriate Java type (including primitives).
     */
    private static Object convertToFieldType(String value, Class<?> targetType) {
        if (value == null) {
            return null;
        }
        if (targetType == String.class) {
            return value;
        } else if (targetType == int.class || targetType == Integer.class) {
            // Malformed numbers throw NumberFormatException, which the caller catches and logs;
            // that field is left unchanged.
            return Integer.parseInt(value);
        } else if (targetType == long.class || targetType == Long.class) {
            return Long.parseLong(value);
        } else if (targetType == boolean.class || targetType == Boolean.class) {
            // Never throws: anything other than "true" (case-insensitive) becomes false.
            return Boolean.parseBoolean(value);
        } else if (targetType == double.class || targetType == Double.class) {
            return Double.parseDouble(value);
        } else if (targetType == float.class || targetType == Float.class) {
            return Float.parseFloat(value);
        } else if (targetType == short.class || targetType == Short.class) {
            return Short.parseShort(value);
        } else if (targetType == byte.class || targetType == Byte.class) {
            return Byte.parseByte(value);
        } else if (targetType == char.class || targetType == Character.class) {
            // Only the first character is used; an empty string throws, and the field is left
            // unchanged.
            return value.charAt(0);
        }
        // Unlisted types yield null and the caller skips the write.
        return null;
    }
}
