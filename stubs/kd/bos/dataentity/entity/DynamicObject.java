/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: a record, or a row of an
 * entry or of a query. Fields are kept by name; an entry reads as a DynamicObjectCollection, empty
 * on a new record, and a reference holds the id of the record that it references.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntryTypes().entrySet()) {
            values.put(entry.getKey(), new DynamicObjectCollection(entry.getValue()));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A name such as point.id reads through the record or the id that point holds. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            type.check(name);
            return null;
        }
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head == null || "id".equals(rest)) {
            return head;
        }
        throw new IllegalArgumentException(name + " reads past the id that " + name.substring(0, dot) + " holds");
    }

    /** A record set into a reference is kept as its id. */
    public void set(String name, Object value) {
        type.check(name);
        if (value instanceof DynamicObject && type.getReference(name) != null) {
            value = ((DynamicObject) value).get("id");
        }
        values.put(name, value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return Boolean.TRUE.equals(value) || "1".equals(value);
    }

    public String getString(String name) {
        return (String) get(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A copy with copies of its entry rows, as the store keeps and hands out. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> field : values.entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copiedRows = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    copiedRows.add(row.copy());
                }
                value = copiedRows;
            }
            copy.values.put(field.getKey(), value);
        }
        return copy;
    }
}
