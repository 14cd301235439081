/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: the in-memory store behind
 * the service helpers. It keeps a copy of each saved record by entity and id, in the order first
 * saved, and reads property paths through entries and references.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class InMemoryStore {
    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new HashMap<>();
    private static long lastId;

    /** A record without id gets a new one, on the caller's object too; a record with an id replaces the stored one. */
    public static synchronized void save(DynamicObject record) {
        if (record.getLong("id") == 0) {
            record.set("id", ++lastId);
        }
        RECORDS.computeIfAbsent(record.getDynamicObjectType().getName(), entity -> new LinkedHashMap<>())
                .put(record.getLong("id"), record.copy());
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject find(String entity, long id) {
        DynamicObject record = RECORDS.getOrDefault(entity, Collections.emptyMap()).get(id);
        return record == null ? null : record.copy();
    }

    /**
     * The stored (record, entry row) pairs of an entity on which every filter holds: with perEntry
     * one pair per entry row, else one pair per record that has a matching row. A record without
     * entry rows stands as one pair with a null entry row.
     */
    static synchronized List<DynamicObject[]> select(String entity, QFilter[] filters, boolean perEntry) {
        DynamicObjectType type = DynamicObjectType.of(entity);
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, Collections.emptyMap()).values()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (String entry : type.getEntryTypes().keySet()) {
                rows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                if (Arrays.stream(filters).allMatch(filter -> filter.test(path -> resolve(record, row, path)))) {
                    pairs.add(new DynamicObject[] { record, row });
                    if (!perEntry) {
                        break;
                    }
                }
            }
        }
        return pairs;
    }

    /**
     * Reads a path such as point, entryentity.datetime or entryentity.usercheck.name: an entry name
     * reads from the entry row, and a field after a reference reads the referenced record.
     */
    static Object resolve(DynamicObject record, DynamicObject row, String path) {
        String[] names = path.trim().split("\\.");
        boolean inEntry = record.getDynamicObjectType().getEntryTypes().containsKey(names[0]);
        DynamicObject current = inEntry ? row : record;
        int i = inEntry ? 1 : 0;
        while (current != null) {
            Object value = current.get(names[i]);
            String reference = current.getDynamicObjectType().getReference(names[i]);
            i++;
            if (i == names.length || i + 1 == names.length && "id".equals(names[i]) || value == null) {
                return value;
            }
            current = find(reference, ((Number) value).longValue());
        }
        return null;
    }
}
