package io.evrebex.inst.config.spring;

import io.evrebex.inst.runtime.log.LogManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps instance fields of enum constants in sync with the static fields of
 * value-bearing bean classes known to {@link StaticFieldValueRefresher}.
 *
 * <p>The enum inner classes of each such bean class are scanned. For each enum
 * constant {@code E} and each instance field {@code ef} within {@code E}
 * (excluding static, synthetic and enum-constant fields), {@code ef.get(E)} is
 * snapshotted. If the lowercase constant name matches the tail (after the last
 * '_') of a non-final static field declared in the bean's class, and that static
 * field currently holds an equal value, the mapping
 * {@code (StaticField, Enum, instanceField)} is captured.
 *
 * <p>{@link #applyReplayValues(Object)} reads the <b>current</b> static field
 * value and writes it into the enum constant field via
 * {@code Field.set(EnumConstant, newValue)}. A final instance field made accessible
 * is written the same way on every JDK; only one that could not be made accessible
 * goes through clearing {@code Modifier.FINAL} via reflection, and if that is not
 * possible (JDK 12+) the entry is skipped with a warning.
 */
public final class EnumStaticFieldRebinder {

  private static final String LOG_TITLE = "sp.spring.config.enumRebind";

  /**
   * Shared by all scans and replays. Copy-on-write lets applyReplayValues iterate while a rescan
   * appends. Mappings are only ever removed by resetForTesting.
   */
  private static final List<Mapping> MAPPINGS = new CopyOnWriteArrayList<>();
  /**
   * Holds enum class names, not Class objects. An enum is marked before its scan, so it is never
   * scanned again, even if the scan captured nothing.
   */
  private static final Set<String> SCANNED_ENUMS = ConcurrentHashMap.newKeySet();

  static final class Mapping {
    final Class<?> declaringClass;
    final Field staticField;
    final Class<?> enumClass;
    final Enum<?> enumConstant;
    final Field enumInstanceField;

    Mapping(
        Class<?> declaringClass,
        Field staticField,
        Class<?> enumClass,
        Enum<?> enumConstant,
        Field enumInstanceField) {
      this.declaringClass = declaringClass;
      this.staticField = staticField;
      this.enumClass = enumClass;
      this.enumConstant = enumConstant;
      this.enumInstanceField = enumInstanceField;
    }

    String describe() {
      return enumClass.getName()
          + '.'
          + enumConstant.name()
          + '.'
          + enumInstanceField.getName()
          + " ← "
          + declaringClass.getName()
          + '.'
          + staticField.getName();
    }
  }

  private EnumStaticFieldRebinder() {}

  /**
   * Scans enum inner classes of every value-bearing bean class and captures
   * mappings from (static field, enum field). Idempotent across calls: enum
   * classes already scanned are skipped.
   */
  public static void scanRelationships(Object beanFactory) {
    Set<String> classes = StaticFieldValueRefresher.valueBearingBeanClassNames();
    if (classes.isEmpty()) {
      return;
    }
    int added = 0;
    for (String className : classes) {
      added += scanOne(className);
    }
    if (added > 0) {
      LogManager.info(LOG_TITLE, "Captured " + added + " enum ↔ static-field mappings");
    }
  }

  /**
   * Scans again for enum classes not seen before. The {@link #SCANNED_ENUMS}
   * marker prevents duplicate work.
   */
  public static void rescanIfNeeded(Object beanFactory) {
    Set<String> classes = StaticFieldValueRefresher.valueBearingBeanClassNames();
    if (classes.isEmpty()) {
      return;
    }
    int added = 0;
    for (String className : classes) {
      added += scanOne(className);
    }
    if (added > 0) {
      LogManager.info(LOG_TITLE,"Lazily captured " + added + " new enum ↔ static-field mappings");
    }
  }

  private static int scanOne(String beanClassName) {
    Class<?> beanClass = resolveClass(beanClassName);
    if (beanClass == null) {
      return 0;
    }
    List<Field> staticFields = new ArrayList<>();
    for (Field f : beanClass.getDeclaredFields()) {
      // Only non-final statics are candidates. An enum field whose value matches only a final
      // static is never linked.
      if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
        staticFields.add(f);
      }
    }
    // Returning here leaves the nested enums unmarked.
    if (staticFields.isEmpty()) {
      return 0;
    }
    int added = 0;
    for (Class<?> inner : beanClass.getDeclaredClasses()) {
      // add() returns false for a name already present, so each enum name is scanned at most once
      // until resetForTesting.
      if (inner.isEnum() && SCANNED_ENUMS.add(inner.getName())) {
        added += scanEnum(beanClass, staticFields, inner);
      }
    }
    return added;
  }

  private static int scanEnum(Class<?> declaringClass, List<Field> staticFields, Class<?> enumClass) {
    Object[] constants = enumClass.getEnumConstants();
    // getEnumConstants returns null for a non-enum type. An enum with no constants yields no
    // mappings.
    if (constants == null || constants.length == 0) {
      return 0;
    }
    Field[] enumFields = enumClass.getDeclaredFields();
    int added = 0;
    for (Object cObj : constants) {
      Enum<?> constant = (Enum<?>) cObj;
      for (Field instField : enumFields) {
        int mod = instField.getModifiers();
        // Only per-constant state is a candidate. The constants themselves and the values array
        // are static or synthetic.
        if (Modifier.isStatic(mod) || instField.isEnumConstant() || instField.isSynthetic()) {
          continue;
        }
        Object snapshot;
        try {
          instField.setAccessible(true);
          snapshot = instField.get(constant);
        } catch (Throwable t) {
          continue;
        }
        // A null value cannot tell a real link from an unset field, so nulls are never mapped.
        if (snapshot == null) {
          continue;
        }
        // Each instance field links to at most one static. Two instance fields of one constant
        // that hold equal values both link to the same static.
        Field linkedStatic = matchStaticField(constant.name(), snapshot, staticFields);
        if (linkedStatic != null) {
          MAPPINGS.add(new Mapping(declaringClass, linkedStatic, enumClass, constant, instField));
          added++;
        }
      }
    }
    return added;
  }

  /**
   * Find the static field whose name-tail (after last '_') lowercases to the
   * enum constant name and whose current value equals the snapshot of the enum
   * instance field, so unrelated coincidences are not linked.
   */
  private static Field matchStaticField(String constantName, Object snapshot, List<Field> staticFields) {
    // Example: constant HOST matches statics DB_HOST, host or A_B_Host, since each tail lowercases
    // to "host". Locale.ROOT keeps this independent of the default locale.
    String want = constantName.toLowerCase(Locale.ROOT);
    for (Field f : staticFields) {
      String fname = f.getName();
      int underscoreIndex = fname.lastIndexOf('_');
      // With no '_' the whole name is compared. A name ending in '_' has an empty tail and matches
      // no constant.
      String suffix = underscoreIndex >= 0 ? fname.substring(underscoreIndex + 1) : fname;
      suffix = suffix.toLowerCase(Locale.ROOT);
      if (!suffix.equals(want)) {
        continue;
      }
      try {
        f.setAccessible(true);
        Object staticValue = f.get(null);
        if (!Objects.equals(staticValue, snapshot)) {
          continue;
        }
        // The first match in getDeclaredFields order wins, and that order is unspecified by the
        // JDK.
        return f;
      } catch (Throwable ignore) {
        // skip
      }
    }
    return null;
  }

  /**
   * For every captured mapping, copy the current static-field value into the
   * enum constant instance field.
   */
  public static int applyReplayValues(Object beanFactory) {
    if (MAPPINGS.isEmpty()) {
      return 0;
    }
    int patched = 0;
    for (Mapping m : MAPPINGS) {
      // A failure on one mapping is logged, and the loop moves on to the next.
      try {
        m.staticField.setAccessible(true);
        Object newValue = m.staticField.get(null);
        m.enumInstanceField.setAccessible(true);
        Object current = m.enumInstanceField.get(m.enumConstant);
        // Skipping equal values keeps repeated calls silent and avoids the final-field path.
        if (Objects.equals(current, newValue)) {
          continue;
        }
        // Counted only when the write happened. A false return has already logged a warning.
        if (setEnumField(m.enumInstanceField, m.enumConstant, newValue)) {
          patched++;
          LogManager.info(LOG_TITLE, "Patched " + m.describe() + ": " + current + " -> " + newValue);
        }
      } catch (Throwable t) {
        LogManager.warn(LOG_TITLE, "Failed to patch " + m.describe() + ": " + t.getMessage());
      }
    }
    if (patched > 0) {
      LogManager.info(LOG_TITLE, "Patched " + patched + " enum constant fields");
    }
    return patched;
  }

  /** Set an enum instance field, temporarily clearing {@code Modifier.FINAL} if needed. */
  @SuppressWarnings("deprecation")
  private static boolean setEnumField(Field field, Enum<?> constant, Object value) {
    try {
      // Field.set writes an accessible final instance field; the caller made it accessible.
      if (!Modifier.isFinal(field.getModifiers()) || field.isAccessible()) {
        field.set(constant, value);
        return true;
      }
      try {
        // Throws NoSuchFieldException where the JDK hides Field.modifiers from reflection; that
        // case is handled below.
        Field modifiersField = Field.class.getDeclaredField("modifiers");
        modifiersField.setAccessible(true);
        int original = field.getModifiers();
        modifiersField.setInt(field, original & ~Modifier.FINAL);
        try {
          field.set(constant, value);
        } finally {
          // Restored even if set throws, so later checks on this Field object still see it as
          // final.
          modifiersField.setInt(field, original);
        }
        return true;
      } catch (NoSuchFieldException | IllegalAccessException jdk17plus) {
        // Field.modifiers is not reflectively accessible on newer JDKs.
        LogManager.warn(LOG_TITLE, "Cannot patch final enum field "
            + field.getDeclaringClass().getName() + '.' + field.getName()
            + " on this JDK (consider adding --add-opens java.base/java.lang.reflect=ALL-UNNAMED)");
        return false;
      }
    } catch (Throwable t) {
      LogManager.warn(LOG_TITLE, "setEnumField failed: " + t.getMessage());
      return false;
    }
  }

  private static Class<?> resolveClass(String name) {
    // The context loader comes first, so classes visible to the current thread resolve. Otherwise
    // this class's own loader is used.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null) {
      cl = EnumStaticFieldRebinder.class.getClassLoader();
    }
    try {
      // initialize=false: the lookup itself runs no static initializer.
      return Class.forName(name, false, cl);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /** Test-only hook: clears the mappings and the scanned-enum markers. */
  static void resetForTesting() {
    MAPPINGS.clear();
    SCANNED_ENUMS.clear();
  }

  /** Test-only hook. */
  static List<Mapping> mappingsForTesting() {
    return Collections.unmodifiableList(new ArrayList<>(MAPPINGS));
  }

  /** Test-only hook. */
  static int countMappingsFor(Class<?> enumClass) {
    int n = 0;
    for (Mapping m : MAPPINGS) {
      // Compared by identity, so a same-named class from another loader does not count.
      if (m.enumClass == enumClass) {
        n++;
      }
    }
    return n;
  }

  /** Test-only hook. */
  static Set<String> scannedEnumsForTesting() {
    return new HashSet<>(SCANNED_ENUMS);
  }
}
