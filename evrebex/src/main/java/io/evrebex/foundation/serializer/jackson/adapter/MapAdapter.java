package io.evrebex.foundation.serializer.jackson.adapter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.type.MapType;

import io.evrebex.inst.runtime.log.LogManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map adapter for Jackson 2.x.
 * <p>
 * This adapter provides serialization and deserialization support for Map types,
 * with special handling for Spring's ReadOnlyHttpHeaders and other special Map implementations.
 * It uses the type system to correctly serialize and deserialize nested objects.
 */
public class MapAdapter {
    
    private MapAdapter() {
        // Utility class, no instantiation
    }

    /**
     * Serializer for Map types.
     */
    public static class Serializer extends JsonSerializer<Map<?, ?>> implements ContextualSerializer {
        // Keep track of key and value types for proper serialization
        private JavaType keyType;
        private JavaType valueType;
        
        public Serializer() {
            // Default constructor
        }
        
        public Serializer(JavaType keyType, JavaType valueType) {
            this.keyType = keyType;
            this.valueType = valueType;
        }

        @Override
        public void serialize(Map<?, ?> map, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // Special handling for Spring's ReadOnlyHttpHeaders
            if (map != null && map.getClass().getName().equals("org.springframework.http.ReadOnlyHttpHeaders")) {
                try {
                    gen.writeStartObject();
                    gen.writeStringField("@type", map.getClass().getName());
                    gen.writeFieldName("entries");
                    gen.writeStartArray();
                    
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        gen.writeStartObject();
                        
                        // Write key and value with simple serialization
                        gen.writeFieldName("key");
                        serializers.findValueSerializer(Object.class).serialize(entry.getKey(), gen, serializers);
                        
                        gen.writeFieldName("value");
                        serializers.findValueSerializer(Object.class).serialize(entry.getValue(), gen, serializers);
                        
                        gen.writeEndObject();
                    }
                    
                    gen.writeEndArray();
                    gen.writeEndObject();
                    return;
                } catch (Exception e) {
                    LogManager.warn("map-serializer-readonlyheaders", e);
                    // Fall back to standard serialization
                }
            }
            
            // Special handling for HashMap
            if (map != null && (map.getClass() == java.util.HashMap.class || map.getClass().getName().equals("java.util.HashMap"))) {
                try {
                    gen.writeStartObject();
                    gen.writeStringField("@type", map.getClass().getName());
                    
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        // The key's toString() becomes the JSON field name, so a non-String key
                        // keeps only its text form.
                        if (entry.getKey() != null) {  // Skip null keys to avoid serialization issues
                            gen.writeFieldName(entry.getKey().toString());
                            serializers.findValueSerializer(Object.class).serialize(entry.getValue(), gen, serializers);
                        }
                    }
                    
                    gen.writeEndObject();
                    return;
                } catch (Exception e) {
                    LogManager.warn("map-serializer-hashmap", e);
                    // Output may already be partly written, so the error is passed on
                    throw e;
                }
            }
            
            // Standard serialization for other Map types
            gen.writeStartObject();
            
            // Write the type information
            gen.writeStringField("@type", map.getClass().getName());
            
            // Write the entries as an array of key-value pairs for better type preservation
            gen.writeFieldName("entries");
            gen.writeStartArray();
            
            // Use the key and value types taken from the declaring property, if any
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                gen.writeStartObject();
                
                // Serialize key and value with type information preserved
                gen.writeFieldName("key");
                // keyType and valueType are set only by createContextual. For a root-level map
                // they stay null, and each entry is typed from its runtime class instead.
                serializeWithType(entry.getKey(), gen, serializers, keyType);
                
                gen.writeFieldName("value");
                serializeWithType(entry.getValue(), gen, serializers, valueType);
                
                gen.writeEndObject();
            }
            
            gen.writeEndArray();
            gen.writeEndObject();
        }
        
        @Override
        public void serializeWithType(Map<?, ?> value, JsonGenerator gen,
                SerializerProvider serializers, TypeSerializer typeSer) throws IOException {
            serialize(value, gen, serializers);
        }
        
        @Override
        public boolean isEmpty(SerializerProvider provider, Map<?, ?> value) {
            // A null or empty map counts as empty, so inclusion rules such as NON_EMPTY leave the
            // property out.
            return value == null || value.isEmpty();
        }
        
        /**
         * Helper method to serialize an object with its type information
         */
        @SuppressWarnings("unchecked")
        private void serializeWithType(Object obj, JsonGenerator gen, SerializerProvider serializers, JavaType javaType) throws IOException {
            if (obj == null) {
                gen.writeNull();
                return;
            }
            
            // Special handling for ReadOnlyHttpHeaders
            if (obj != null && obj.getClass().getName().equals("org.springframework.http.ReadOnlyHttpHeaders")) {
                try {
                    gen.writeStartObject();
                    Map<?, ?> headersMap = (Map<?, ?>) obj;
                    
                    for (Map.Entry<?, ?> entry : headersMap.entrySet()) {
                        gen.writeFieldName(entry.getKey().toString());
                        serializers.findValueSerializer(Object.class).serialize(entry.getValue(), gen, serializers);
                    }
                    
                    gen.writeEndObject();
                    return;
                } catch (Exception e) {
                    LogManager.warn("map-serializer-readonlyheaders", e);
                    // Fall back to string representation
                    gen.writeString(obj.toString());
                    return;
                }
            }
            
            // Special handling for HashMap
            if (obj != null && (obj.getClass() == java.util.HashMap.class || obj.getClass().getName().equals("java.util.HashMap"))) {
                try {
                    gen.writeStartObject();
                    Map<?, ?> hashMap = (Map<?, ?>) obj;
                    
                    for (Map.Entry<?, ?> entry : hashMap.entrySet()) {
                        if (entry.getKey() != null) {  // Skip null keys to avoid serialization issues
                            gen.writeFieldName(entry.getKey().toString());
                            serializers.findValueSerializer(Object.class).serialize(entry.getValue(), gen, serializers);
                        }
                    }
                    
                    gen.writeEndObject();
                    return;
                } catch (Exception e) {
                    LogManager.warn("map-serializer-hashmap", e);
                    // Output may already be partly written, so the error is passed on
                    throw e;
                }
            }
            
            // First, try to serialize based on declared type if available
            try {
                // With a declared type, the serializer and type information come from the
                // property's generic parameters. Otherwise they come from obj.getClass(), so a
                // subtype keeps its own fields.
                JsonSerializer<Object> serializer;
                TypeSerializer typeSer;
                if (javaType != null) {
                    serializer = (JsonSerializer<Object>) serializers.findTypedValueSerializer(javaType, true, null);
                    typeSer = serializers.findTypeSerializer(javaType);
                } else {
                    // If no declared type, use runtime type information to preserve polymorphism
                    serializer = (JsonSerializer<Object>) serializers.findTypedValueSerializer(obj.getClass(), true, null);
                    JavaType objType = serializers.constructType(obj.getClass());
                    typeSer = serializers.findTypeSerializer(objType);
                }
                // A type with no type serializer (no polymorphic typing for it) is written plainly.
                if (typeSer != null) {
                    serializer.serializeWithType(obj, gen, serializers, typeSer);
                } else {
                    serializer.serialize(obj, gen, serializers);
                }
            } catch (Exception e) {
                LogManager.warn("map-serializer-type", e);
                // If type-specific serialization fails, use fallback
                gen.writeString(obj.toString());
            }
        }
        
        @Override
        public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) throws JsonMappingException {
            // A new Serializer is returned per map-typed property, carrying that property's key
            // and value types. Without a property, this untyped instance is reused.
            if (property != null) {
                JavaType type = property.getType();
                if (type.isMapLikeType()) {
                    MapType mapType = (MapType) type;
                    return new Serializer(mapType.getKeyType(), mapType.getContentType());
                }
            }
            return this;
        }
    }
    
    /**
     * Deserializer for Map types.
     */
    public static class Deserializer extends JsonDeserializer<Map<?, ?>> implements ContextualDeserializer {
        // Keep track of key and value types for proper deserialization
        private JavaType keyType;
        private JavaType valueType;
        private Class<? extends Map> mapClass;
        
        public Deserializer() {
            // Default constructor
        }
        
        public Deserializer(JavaType keyType, JavaType valueType, Class<? extends Map> mapClass) {
            this.keyType = keyType;
            this.valueType = valueType;
            this.mapClass = mapClass;
        }

        @Override
        public Map<?, ?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The whole value is read into a tree first, because "@type" must be known before the
            // map can be created, and both output shapes must be inspected.
            JsonNode node = p.getCodec().readTree(p);
            String typeName = node.get("@type").asText();
            JsonNode entries = node.get("entries");
            
            Map<Object, Object> result;
            
            try {
                // initialize=false loads the named class without running its static initializers.
                // It must implement Map and have a no-arg constructor, or the result falls back to
                // a LinkedHashMap.
                Class<?> mapTypeClass = Class.forName(typeName, false, MapAdapter.class.getClassLoader());
                if (!Map.class.isAssignableFrom(mapTypeClass)) {
                    throw new IllegalArgumentException("Type is not a Map implementation: " + typeName);
                }
                result = (Map<Object, Object>) mapTypeClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LogManager.warn("map-deserializer-type", e);
                // Fallback to LinkedHashMap if we can't instantiate the exact class
                result = new LinkedHashMap<>();
            }
            
            // This branch matches the "entries" shape from the standard and ReadOnlyHttpHeaders
            // paths. An entry whose key is missing, null, or fails to resolve is dropped.
            if (entries != null && entries.isArray() && !"java.util.HashMap".equals(typeName)) {
                for (JsonNode entryNode : entries) {
                    JsonNode keyNode = entryNode.get("key");
                    JsonNode valueNode = entryNode.get("value");
                    
                    Object key = deserializeWithType(keyNode, ctxt, keyType);
                    Object value = deserializeWithType(valueNode, ctxt, valueType);
                    if (key != null) { // Skip entries with null keys
                        result.put(key, value);
                    }
                }
            } else {
                // If entries array is missing, try to process the node as a standard map
                com.fasterxml.jackson.databind.ObjectMapper mapper = 
                    (com.fasterxml.jackson.databind.ObjectMapper) ctxt.getParser().getCodec();
                
                // Process other fields (excluding @type) as key-value pairs
                java.util.Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
                // In the field-name branch, keys are always the raw JSON field names as Strings,
                // whatever keyType is. Only values use valueType.
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    String fieldName = field.getKey();
                    
                    // Skip the @type field which we've already processed
                    if ("@type".equals(fieldName)) {
                        continue;
                    }
                    
                    JsonNode valueNode = field.getValue();
                    Object value = deserializeWithType(valueNode, ctxt, valueType);
                    
                    // Use the string field name as the key since we're deserializing a map from an object
                    result.put(fieldName, value);
                }
            }
            
            return result;
        }
        
        /**
         * Returns null for a missing or JSON-null node. With no javaType, Jackson's untyped
         * mapping applies: objects become Maps, arrays become Lists, and scalars become their
         * natural Java types. A failed conversion logs and returns node.asText(), so one bad entry
         * does not abort the whole map.
         */
        private Object deserializeWithType(JsonNode node, DeserializationContext ctxt, JavaType javaType) throws IOException {
            if (node == null || node.isNull()) {
                return null;
            }
            
            try {
                com.fasterxml.jackson.databind.ObjectMapper mapper = 
                    (com.fasterxml.jackson.databind.ObjectMapper) ctxt.getParser().getCodec();
                
                // If we have a specific JavaType for this value, use it for deserialization
                if (javaType != null) {
                    return mapper.readValue(node.traverse(), javaType);
                }
                
                // Otherwise, fall back to untyped deserialization
                return mapper.readValue(node.traverse(), Object.class);
            } catch (Exception e) {
                LogManager.warn("map-deserializer-entry", e);
                // If parsing fails, use the node's string representation
                return node.asText();
            }
        }
        
        @Override
        public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) throws JsonMappingException {
            // Each map-typed property gets its own Deserializer with its generic key and value
            // types. At root level this untyped instance is used.
            if (property != null) {
                JavaType type = property.getType();
                if (type.isMapLikeType()) {
                    MapType mapType = (MapType) type;
                    return new Deserializer(mapType.getKeyType(), mapType.getContentType(), (Class<? extends Map>) mapType.getRawClass());
                }
            }
            return this;
        }
    }
}
