/*
 * Gson factory that takes over only for concrete classes whose own and inherited serializable
 * fields share a JSON name, which Gson's reflective adapter would otherwise reject. create first
 * checks the hierarchy with hasDuplicateJsonFields. collectFields then builds one BoundField per
 * distinct JSON name, subclass fields first, and DedupAdapter writes and reads objects from that
 * list by reflection. Both scans use shouldSkip, so the fields counted for the duplicate check are
 * the same ones the adapter later handles.
 */
package io.evrebex.foundation.serializer.gson.adapter;

import io.evrebex.inst.runtime.config.listener.SerializeSkipInfoListener;
import io.evrebex.inst.runtime.serializer.StringSerializable;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shaded.com.google.gson.Gson;
import shaded.com.google.gson.JsonElement;
import shaded.com.google.gson.JsonIOException;
import shaded.com.google.gson.JsonObject;
import shaded.com.google.gson.JsonParser;
import shaded.com.google.gson.TypeAdapter;
import shaded.com.google.gson.TypeAdapterFactory;
import shaded.com.google.gson.annotations.SerializedName;
import shaded.com.google.gson.reflect.TypeToken;
import shaded.com.google.gson.stream.JsonReader;
import shaded.com.google.gson.stream.JsonToken;
import shaded.com.google.gson.stream.JsonWriter;

/**
 * 处理「子类字段 JSON 名与父类字段相同」的类：
 * <pre>
 * final class Import extends TraceBO {
 *     @SerializedName(value = "message")
 *     public String message;  // 与 TraceBO.message 同 JSON 名
 * }
 * </pre>
 *
 * <p><b>命中条件</b>：非 interface / enum / primitive，且类层级（含父类）中存在
 * 两个可序列化字段的 JSON 名相同。
 *
 * <p>命中后：为该类生成一个「按 JSON 名去重」的字段适配器，
 * 保留继承关系中离子类最近的字段（即子类字段优先、覆盖父类同名 JSON）。
 */
public class DuplicateFieldAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // Returning null tells Gson that this factory does not handle the type, so the next
        // factory in the chain is asked.
        if (raw.isInterface() || raw.isEnum() || raw.isPrimitive()) {
            return null;
        }
        // Classes with no clash also return null here, leaving them to Gson's usual adapters and
        // exclusion strategy.
        if (!hasDuplicateJsonFields(raw)) {
            return null;
        }
        return new DedupAdapter<>(gson, raw, collectFields(raw));
    }

    /**
     * 类层级（含 superclass）中是否存在**可序列化字段** JSON 名相同的情况。
     * 不纳入判定的字段见 {@link #shouldSkip(Field)}。
     */
    private static boolean hasDuplicateJsonFields(Class<?> clazz) {
        java.util.Set<String> seenJsonNames = new java.util.HashSet<String>();
        // Walks from the class up through each superclass and stops before Object, so Object's own
        // fields are never considered.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // 跳过 static / transient / synthetic 及排除字段
                if (!shouldSkip(f)) {
                    String jsonName = jsonName(f);
                    // Set.add returns false for a name already seen. For Import extends TraceBO,
                    // Import.message is added first, then TraceBO.message fails to add and the
                    // method returns true.
                    if (!seenJsonNames.add(jsonName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static List<BoundField> collectFields(Class<?> clazz) {
        List<BoundField> result = new ArrayList<BoundField>();
        java.util.Set<String> usedJsonNames = new java.util.HashSet<String>();
        // Because the walk starts at the subclass, a subclass field claims its JSON name first and
        // the matching parent field is dropped from the list.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (shouldSkip(f)) continue;
                String jsonName = jsonName(f);
                // 最具体继承关系的字段（离子类更近）优先——只保留**第一次见到**的 JSON 名
                if (!usedJsonNames.add(jsonName)) continue;
                // setAccessible is called once here so the adapter can later read and write
                // private fields. The list order follows the walk, with subclass fields before
                // parent fields.
                f.setAccessible(true);
                result.add(new BoundField(f, jsonName));
            }
        }
        return result;
    }

    private static boolean shouldSkip(Field f) {
        int mod = f.getModifiers();
        // Static and transient fields are dropped, as Gson's default exclusion does, and synthetic
        // fields are dropped as well.
        if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) return true;
        if (f.isSynthetic()) return true;
        String fieldName = f.getName();
        if ("stackTrace".equals(fieldName) || "suppressedExceptions".equals(fieldName)) {
            return true;
        }
        String declaringClass = f.getDeclaringClass().getName();
        // For classes in MONGO_CLASS_LIST, only field names in MONGO_FIELD_LIST are kept and every
        // other field of those classes is skipped.
        if (StringSerializable.MONGO_CLASS_LIST.contains(declaringClass)
                && !StringSerializable.MONGO_FIELD_LIST.contains(fieldName)) {
            return true;
        }
        // 对齐 GsonExclusion.shouldSkipField：同一字段若在 skip 列表里，本工厂也要跳过，
        // 否则 hasDuplicateJsonFields 可能因 skipField 字段引入误判。
        return io.evrebex.inst.runtime.config.listener.SerializeSkipInfoListener.isSkipField(declaringClass, fieldName);
    }

    private static String jsonName(Field f) {
        // Only SerializedName.value is used, so alternate names on the annotation play no part in
        // the duplicate check or in reading.
        SerializedName ann = f.getAnnotation(SerializedName.class);
        return ann != null ? ann.value() : f.getName();
    }

    private static final class BoundField {
        final Field field;
        final String jsonName;
        BoundField(Field field, String jsonName) {
            this.field = field;
            this.jsonName = jsonName;
        }
    }

    private static final class DedupAdapter<T> extends TypeAdapter<T> {
        private final Gson gson;
        private final Class<? super T> rawType;
        private final List<BoundField> fields;

        DedupAdapter(Gson gson, Class<? super T> rawType, List<BoundField> fields) {
            this.gson = gson;
            this.rawType = rawType;
            this.fields = fields;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            for (BoundField bf : fields) {
                try {
                    Object fv = bf.field.get(value);
                    // Null field values are omitted, so the output never carries null members, and
                    // reading it back leaves those fields at their constructor defaults.
                    if (fv == null) continue;
                    out.name(bf.jsonName);
                    // Each value goes back through Gson with the field's declared generic type, so
                    // nested objects and collections use whatever adapter this Gson instance has
                    // for that type.
                    gson.toJson(fv, bf.field.getGenericType(), out);
                } catch (IllegalAccessException ignored) {
                    // 不可访问的字段跳过
                }
            }
            out.endObject();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            T instance;
            try {
                // Needs a no-argument constructor, which may be private. Without one, the read
                // fails with JsonIOException. Values set by that constructor stay in place for
                // keys missing from the JSON.
                Constructor<? super T> ctor = rawType.getDeclaredConstructor();
                ctor.setAccessible(true);
                instance = (T) ctor.newInstance();
            } catch (Exception e) {
                throw new JsonIOException("Cannot create instance of " + rawType.getName(), e);
            }
            // 按 JSON 名查表
            Map<String, BoundField> fieldMap = new java.util.HashMap<String, BoundField>();
            // JSON names in fields are unique, so no entry overwrites another. The map is rebuilt
            // on every read.
            for (BoundField bf : fields) fieldMap.put(bf.jsonName, bf);

            // The whole object is parsed into a tree first, and getAsJsonObject throws
            // IllegalStateException if the value is an array or a primitive.
            JsonObject jsonObj = JsonParser.parseReader(in).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                BoundField bf = fieldMap.get(entry.getKey());
                // Keys with no matching field are ignored, including the JSON names of parent
                // fields that were dropped.
                if (bf == null) continue;
                try {
                    // Any failure converting or setting one field is swallowed, so that field
                    // keeps its constructor value and the remaining fields are still filled.
                    Object val = gson.fromJson(entry.getValue(), bf.field.getGenericType());
                    bf.field.set(instance, val);
                } catch (Exception ignored) {
                    // 单字段解析失败不影响整体
                }
            }
            return instance;
        }
    }
}
