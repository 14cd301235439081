package kd.fi.qitc;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.helper.QualityMsgRecordSaveHelper;

/** Records that a test saves for itself, and the view rows that callers hand to the library. */
public final class TestRecords {
    private static final DynamicObjectType VIEW_ROW = new DynamicObjectType("view row");

    private TestRecords() {
    }

    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { record });
        return record;
    }

    /** Saves a bos_user and signs it in; avatar may be null. */
    public static long signIn(String name, String avatar) {
        long userId = save("bos_user", "name", name, "useropenid", "open-" + name, "avatar", avatar).getLong("id");
        RequestContext.get().setCurrUserId(userId);
        return userId;
    }

    public static Long newId(String entity) {
        return save(entity).getLong("id");
    }

    public static DynamicObject row(Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject(VIEW_ROW);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection(VIEW_ROW);
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /** The stored record of a point and task, through the library's own lookup. */
    public static DynamicObject record(Long pointId, Long taskId) {
        return QualityMsgRecordSaveHelper.getCheckPointRecordMap(Collections.singleton(pointId), taskId).get(pointId);
    }

    /** Every stored record of a point and task. */
    public static DynamicObject[] records(Long pointId, Long taskId) {
        return BusinessDataServiceHelper.load("bfqc_qualitymsgrecord", "id",
                new QFilter[] { new QFilter("point", "=", pointId), new QFilter("qualitycheck", "=", taskId) });
    }

    /** Lets the clock move on, so that entries written next are newer. */
    public static void tick() {
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
