/*
 * Records which Environment properties a bean's class reads while its init callbacks run, then
 * later rewrites String instance fields of singleton beans that still hold an outdated value.
 * enterPostConstruct and exitPostConstruct bracket that window through a thread-local.
 * trackPropertyAccess files each lookup under the bean's class name, and refreshTrackedBeans
 * compares every recorded key with the environment and patches fields by value.
 * getTrackedProperties and loadTrackedProperties move startup values through a flat Properties
 * form. applyLoadedValues then pushes those loaded values into fields that hold this JVM's value.
 */
package io.evrebex.inst.config.spring;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks Environment property access during @PostConstruct methods.
 * This helps fix the issue where extraction POJOs cache property values in
 * instance fields during @PostConstruct, which isn't refreshed after config changes.
 */
public class PostConstructEnvTracker {

  private static final String LOG_TITLE = "sp.spring.config.postConstruct";

  /**
   * Non-null only between enter and exit on a thread; it is what isInsidePostConstruct tests and
   * what trackPropertyAccess charges each lookup to.
   */
  private static final ThreadLocal<Object> CURRENT_BEAN = new ThreadLocal<>();
  /**
   * Maps a bean class name to every lookup made in the window, in call order; repeated reads of
   * one key add separate entries, and all beans of one class share the list.
   */
  private static final Map<String, List<PropertyAccess>> TRACKED_ACCESSES = new ConcurrentHashMap<>();
  /**
   * Maps class name to property key to the value read from storage; a null value is kept as
   * NULL_SENTINEL because ConcurrentHashMap rejects null values.
   */
  private static final Map<String, Map<String, String>> LOADED_VALUES = new ConcurrentHashMap<>();
  private static final String NULL_SENTINEL = "__SP_LOADED_NULL__";

  static class PropertyAccess {
    final String propertyKey;
    final String startupValue;
    /**
     * Starts equal to startupValue and stands for the text the bean's fields are taken to hold
     * now; refreshTrackedBeans advances it after each pass, and volatile makes the new value
     * visible to other threads.
     */
    volatile String appliedValue;

    PropertyAccess(String propertyKey, String startupValue) {
      this.propertyKey = propertyKey;
      this.startupValue = startupValue;
      this.appliedValue = startupValue;
    }

    @Override
    public String toString() {
      return propertyKey + "=" + startupValue;
    }
  }

  /**
   * A null bean leaves any earlier marker in place rather than clearing it.
   */
  public static void enterPostConstruct(Object bean) {
    if (bean != null) {
      CURRENT_BEAN.set(bean);
      System.err.println("[SP-PostConstructTracker] enterPostConstruct: " + bean.getClass().getName());
    }
  }

  public static void exitPostConstruct() {
    CURRENT_BEAN.remove();
  }

  public static boolean isInsidePostConstruct() {
    return CURRENT_BEAN.get() != null;
  }

  /**
   * Values are kept in their String form, so a non-String property is later matched against String
   * fields by that text; a null value stays null.
   */
  public static void trackPropertyAccess(String key, Object value) {
    Object bean = CURRENT_BEAN.get();
    if (bean != null && key != null) {
      String className = bean.getClass().getName();
      String strValue = (value == null) ? null : String.valueOf(value);
      System.err.println("[SP-PostConstructTracker] trackPropertyAccess: " + className + " -> " + key);
      TRACKED_ACCESSES
          .computeIfAbsent(className, k -> Collections.synchronizedList(new ArrayList<>()))
          .add(new PropertyAccess(key, strValue));
      LogManager.info(LOG_TITLE, "Tracked: " + className + " -> " + key);
    }
  }

  /**
   * Only singleton beans whose runtime class name has tracked lookups are patched. Spring methods
   * are found reflectively on the objects passed in, so if either object lacks one, the outer
   * catch ends the whole pass.
   */
  public static void refreshTrackedBeans(Object beanFactory, Object environment) {
    if (TRACKED_ACCESSES.isEmpty()) {
      return;
    }
    if (beanFactory == null || environment == null) {
      LogManager.warn(LOG_TITLE, "BeanFactory or Environment is null, skipping refresh");
      return;
    }

    try {
      // Use reflection to avoid direct dependency on Spring classes in the agent
      java.lang.reflect.Method getPropertyMethod = environment.getClass().getMethod("getProperty", String.class);
      java.lang.reflect.Method getBeanNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
      java.lang.reflect.Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
      java.lang.reflect.Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);

      String[] beanNames = (String[]) getBeanNamesMethod.invoke(beanFactory);
      int patchedCount = 0;

      for (String beanName : beanNames) {
        try {
          Boolean isSingleton = (Boolean) isSingletonMethod.invoke(beanFactory, beanName);
          // A null from isSingleton throws on unboxing; the per-bean catch absorbs it and skips
          // that bean.
          if (!isSingleton) {
            continue;
          }

          Object bean = getBeanMethod.invoke(beanFactory, beanName);
          if (bean == null) {
            continue;
          }

          String className = bean.getClass().getName();
          List<PropertyAccess> accesses = TRACKED_ACCESSES.get(className);
          if (accesses == null || accesses.isEmpty()) {
            continue;
          }

          // Example: a field cached "5" at startup and the property now reads "10". Because
          // appliedValue "5" differs from "10", every String field equal to "5" becomes "10".
          patchedCount += patchBeanFields(bean, accesses, getPropertyMethod, environment);
        } catch (Throwable t) {
          // Ignore errors for individual beans
        }
      }

      // Runs after all beans are handled. It sets each appliedValue to the environment's current
      // value so the next pass compares against "10" rather than "5"; this happens for every
      // entry, whether or not a bean was patched.
      for (List<PropertyAccess> tracked : TRACKED_ACCESSES.values()) {
        synchronized (tracked) {
          for (PropertyAccess access : tracked) {
            Object v = getPropertyMethod.invoke(environment, access.propertyKey);
            access.appliedValue = (v == null) ? null : String.valueOf(v);
          }
        }
      }

      if (patchedCount > 0) {
        LogManager.info(LOG_TITLE, "Patched " + patchedCount + " @PostConstruct cached fields");
      }
    } catch (Throwable t) {
      LogManager.warn(LOG_TITLE, "Error refreshing tracked beans: " + t.getMessage());
    }
  }

  /**
   * Returns the number of fields rewritten across all lookups. With duplicate entries for one key,
   * the first entry rewrites the fields and later ones find no field still holding the old text.
   */
  private static int patchBeanFields(Object bean, List<PropertyAccess> accesses, java.lang.reflect.Method getPropertyMethod, Object environment) {
    int count = 0;
    for (PropertyAccess access : accesses) {
      try {
        Object newValue = getPropertyMethod.invoke(environment, access.propertyKey);
        String newStr = (newValue == null) ? null : String.valueOf(newValue);
        if (Objects.equals(access.appliedValue, newStr)) {
          continue;
        }
        // Scan and patch fields
        count += scanAndPatchFields(bean, access.appliedValue, newStr);
      } catch (Throwable t) {
        // Ignore individual field patching errors
      }
    }
    return count;
  }

  /**
   * Matches by value only: every String instance field in the class chain that equals oldValue is
   * rewritten. A null oldValue matches nothing, since any unset field is null too.
   */
  private static int scanAndPatchFields(Object bean, String oldValue, String newValue) {
    int count = 0;
    if (oldValue == null) {
      return count;
    }
    Class<?> current = bean.getClass();
    // Walks from the runtime class up through each superclass, stopping before Object, so
    // inherited private fields are covered too.
    while (current != null && current != Object.class) {
      for (Field field : current.getDeclaredFields()) {
        // Only fields declared as String are considered; static fields are never touched.
        if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) continue;
        try {
          field.setAccessible(true);
          Object fieldValue = field.get(bean);
          String fieldStr = (fieldValue == null) ? null : String.valueOf(fieldValue);
          if (Objects.equals(fieldStr, oldValue)) {
            // A failing read or write is swallowed by the catch below and not counted.
            field.set(bean, newValue);
            LogManager.info(LOG_TITLE, "Patched " + bean.getClass().getSimpleName() + "." + field.getName());
            count++;
          }
        } catch (Throwable t) {
          // Ignore individual field errors
        }
      }
      current = current.getSuperclass();
    }
    return count;
  }

  /**
   * Export tracked properties to a Properties object for storage.
   * Format: "className::propertyKey" -> value
   */
  public static java.util.Properties getTrackedProperties() {
    // Only startup values are exported, not appliedValue. When one class read a key more than
    // once, the later list entry overwrites the earlier one under the same storage key.
    java.util.Properties props = new java.util.Properties();
    for (Map.Entry<String, List<PropertyAccess>> entry : TRACKED_ACCESSES.entrySet()) {
      synchronized (entry.getValue()) {
        for (PropertyAccess access : entry.getValue()) {
          String storageKey = entry.getKey() + "::" + access.propertyKey;
          // __SP_NULL__ marks a null value because Properties, being a Hashtable, cannot hold
          // null.
          props.setProperty(storageKey, access.startupValue == null ? "__SP_NULL__" : access.startupValue);
        }
      }
    }
    return props;
  }

  /**
   * Load tracked properties from storage.
   * Reverses the format from getTrackedProperties().
   */
  public static void loadTrackedProperties(java.util.Properties props) {
    if (props == null || props.isEmpty()) {
      return;
    }

    for (String storageKey : props.stringPropertyNames()) {
      // The first "::" splits the key, so the class part cannot contain it while the property key
      // may; sep <= 0 skips keys without a separator or with an empty class name.
      int sep = storageKey.indexOf("::");
      if (sep <= 0) {
        continue;
      }

      String className = storageKey.substring(0, sep);
      String propertyKey = storageKey.substring(sep + 2);
      String value = props.getProperty(storageKey);
      // Restore null marker
      String actualValue = "__SP_NULL__".equals(value) ? null : value;

      // Repeated loads merge into the map, and a later value replaces an earlier one for the same
      // class and key.
      LOADED_VALUES
          .computeIfAbsent(className, k -> new ConcurrentHashMap<>())
          .put(propertyKey, (actualValue == null) ? NULL_SENTINEL : actualValue);
    }

    // The count is props.size(), which also includes keys skipped above.
    LogManager.info(LOG_TITLE, "Loaded " + props.size() + " tracked PostConstruct properties from storage");
  }

  /**
   * Apply recorded property values to beans.
   * For each singleton bean with loaded values, String fields that hold the
   * property's current value are overwritten with the recorded value.
   */
  public static void applyLoadedValues(Object beanFactory, Object environment) {
    // Unlike refreshTrackedBeans, a null environment is allowed here; the current value then comes
    // only from this JVM's tracked lookups.
    if (LOADED_VALUES.isEmpty()) {
      return;
    }
    if (beanFactory == null) {
      LogManager.warn(LOG_TITLE, "BeanFactory is null, skipping applyLoadedValues");
      return;
    }

    try {
      java.lang.reflect.Method getBeanNamesMethod = beanFactory.getClass().getMethod("getBeanDefinitionNames");
      java.lang.reflect.Method getBeanMethod = beanFactory.getClass().getMethod("getBean", String.class);
      java.lang.reflect.Method isSingletonMethod = beanFactory.getClass().getMethod("isSingleton", String.class);
      java.lang.reflect.Method getPropertyMethod = (environment == null) ? null
          : environment.getClass().getMethod("getProperty", String.class);

      String[] beanNames = (String[]) getBeanNamesMethod.invoke(beanFactory);
      int patchedCount = 0;

      for (String beanName : beanNames) {
        try {
          Boolean isSingleton = (Boolean) isSingletonMethod.invoke(beanFactory, beanName);
          if (!isSingleton) {
            continue;
          }

          Object bean = getBeanMethod.invoke(beanFactory, beanName);
          if (bean == null) {
            continue;
          }

          String className = bean.getClass().getName();
          Map<String, String> recordedMap = LOADED_VALUES.get(className);
          if (recordedMap == null || recordedMap.isEmpty()) {
            continue;
          }

          for (Map.Entry<String, String> entry : recordedMap.entrySet()) {
            String propertyKey = entry.getKey();
            String storedValue = entry.getValue();
            String recordedValue = NULL_SENTINEL.equals(storedValue) ? null : storedValue;

            // Example: storage recorded "a" and this JVM started with "b". The values differ, so
            // every String field holding "b" is set to "a"; when the current value resolves to
            // null, nothing is patched.
            String currentValue = resolveCurrentValue(className, propertyKey, environment, getPropertyMethod);
            if (Objects.equals(currentValue, recordedValue)) {
              continue;
            }

            int patched = scanAndPatchFields(bean, currentValue, recordedValue);
            if (patched > 0) {
              patchedCount += patched;
              LogManager.info(LOG_TITLE, "Force-applied recorded value: " + bean.getClass().getSimpleName() + " " + propertyKey);
            }
          }
        } catch (Throwable t) {
          // Ignore individual bean errors
        }
      }

      if (patchedCount > 0) {
        LogManager.info(LOG_TITLE, "Applied " + patchedCount + " recorded PostConstruct values to bean fields");
      }
    } catch (Throwable t) {
      LogManager.warn(LOG_TITLE, "Error applying loaded values: " + t.getMessage());
    }
  }

  /**
   * Returns the startup value of the first tracked lookup of this key for the class, ignoring
   * appliedValue. Only when no such lookup exists does it ask the environment, and a failed call
   * yields null.
   */
  private static String resolveCurrentValue(String className, String propertyKey, Object environment, java.lang.reflect.Method getPropertyMethod) {
    // Priority 1: Check values tracked in this JVM
    List<PropertyAccess> localAccesses = TRACKED_ACCESSES.get(className);
    if (localAccesses != null) {
      for (PropertyAccess pa : localAccesses) {
        if (Objects.equals(pa.propertyKey, propertyKey)) {
          return pa.startupValue;
        }
      }
    }

    // Priority 2: Check environment
    if (environment != null && getPropertyMethod != null) {
      try {
        Object v = getPropertyMethod.invoke(environment, propertyKey);
        return v == null ? null : String.valueOf(v);
      } catch (Throwable t) {
        // Ignore, fall back to null
      }
    }

    // Priority 3: null
    return null;
  }

  /**
   * True once any lookup has been recorded in this JVM; values loaded from storage do not count.
   */
  public static boolean hasTrackedAccesses() {
    return !TRACKED_ACCESSES.isEmpty();
  }
}
