/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: new, load and loadSingle
 * over the in-memory store. Loaded records are copies with all their fields and entries, whatever
 * the field list names, so a change reaches the store only through a save.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    /** The matching records; a filter on an entry field keeps the records with a matching entry row. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return InMemoryStore.select(entityName, filters, false).stream()
                .map(pair -> pair[0].copy())
                .toArray(DynamicObject[]::new);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(entityName, selectProperties, filters);
        return records.length == 0 ? null : records[0];
    }
}
