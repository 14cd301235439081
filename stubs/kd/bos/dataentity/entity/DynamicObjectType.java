/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: the type of a record. A
 * type from DynamicObjectType.of(entity) is read from metadata/<entity>.properties on the class
 * path and knows the entity's fields, which of them sit in an entry and which reference another
 * entity by id. A type made with new DynamicObjectType(name) is open and takes any field, as the
 * caller's own view rows and the rows of a query do.
 */
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> ENTITIES = new HashMap<>();

    private final String name;
    // field -> the entity it references, "" for a plain value; null for an open type
    private final Map<String, String> fields;
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null);
    }

    private DynamicObjectType(String name, Map<String, String> fields) {
        this.name = name;
        this.fields = fields;
    }

    public static synchronized DynamicObjectType of(String entity) {
        DynamicObjectType type = ENTITIES.get(entity);
        if (type != null) {
            return type;
        }
        Properties metadata = new Properties();
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("/metadata/" + entity + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            metadata.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        type = new DynamicObjectType(entity, new HashMap<>());
        type.fields.put("id", "");
        for (String key : metadata.stringPropertyNames()) {
            String reference = metadata.getProperty(key).trim();
            int dot = key.indexOf('.');
            if (dot < 0) {
                type.fields.put(key, reference);
            } else {
                String entry = key.substring(0, dot);
                type.fields.put(entry, "");
                type.entryTypes.computeIfAbsent(entry, k -> new DynamicObjectType(entity + "." + k, new HashMap<>()))
                        .fields.put(key.substring(dot + 1), reference);
            }
        }
        ENTITIES.put(entity, type);
        return type;
    }

    public String getName() {
        return name;
    }

    /** Entry name to the type of its rows. */
    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    /** The entity that a field references by id, or null for a plain value or an open type. */
    public String getReference(String field) {
        String reference = fields == null ? null : fields.get(field);
        return reference == null || reference.isEmpty() ? null : reference;
    }

    void check(String field) {
        if (fields != null && !fields.containsKey(field)) {
            throw new IllegalArgumentException("no field " + field + " in " + name);
        }
    }
}
