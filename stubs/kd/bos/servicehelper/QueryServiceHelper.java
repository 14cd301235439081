/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: flat queries over the
 * in-memory store. A row stands for a record, or for an entry row when a selected field reaches
 * into the entry; every filter holds on each row. A field "path alias" makes a column named by the
 * alias, else by the path as written.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /** orderBys is one "path asc" or "path desc". */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectType type = DynamicObjectType.of(entityName);
        List<String[]> columns = new ArrayList<>();
        boolean perEntry = false;
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            columns.add(new String[] { words[0], words[words.length - 1] });
            perEntry |= type.getEntryTypes().containsKey(words[0].split("\\.")[0]);
        }
        List<DynamicObject[]> pairs = InMemoryStore.select(entityName, filters, perEntry);
        if (orderBys != null) {
            String[] order = orderBys.trim().split("\\s+");
            Comparator<DynamicObject[]> byPath = (a, b) -> compare(
                    InMemoryStore.resolve(a[0], a[1], order[0]), InMemoryStore.resolve(b[0], b[1], order[0]));
            pairs.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byPath.reversed() : byPath);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (DynamicObject[] pair : pairs) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (String[] column : columns) {
                row.set(column[1], InMemoryStore.resolve(pair[0], pair[1], column[0]));
            }
            rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
