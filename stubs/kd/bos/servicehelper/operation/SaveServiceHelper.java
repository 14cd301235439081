/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: saves records into the
 * in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject record : dataEntities) {
            InMemoryStore.save(record);
        }
    }
}
