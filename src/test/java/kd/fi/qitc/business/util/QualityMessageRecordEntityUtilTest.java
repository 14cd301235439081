/*
 * Checks QualityMessageRecordEntityUtil, whose deprecation warnings the class-level annotation
 * silences. saveMessage takes a free message-type string in place of a submit state, and its
 * records are read back through QualityMsgRecordSaveHelper, so both classes are expected to share
 * the same bfqc_qualitymsgrecord records. The user, task and point are new for each test because
 * JUnit builds a new instance for each test method.
 */
package kd.fi.qitc.business.util;

import static kd.fi.qitc.TestRecords.newId;
import static kd.fi.qitc.TestRecords.record;
import static kd.fi.qitc.TestRecords.records;
import static kd.fi.qitc.TestRecords.row;
import static kd.fi.qitc.TestRecords.rows;
import static kd.fi.qitc.TestRecords.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

@SuppressWarnings("deprecation")
public class QualityMessageRecordEntityUtilTest {
    private final long userId = signIn("old form", null);
    private final Long taskId = newId("bfqc_task");
    private final Long pointId = newId("bfqc_checkpoint");

    /**
     * The message type is passed straight through, so a test can file a point under "0" or "1".
     */
    private void save(Long point, boolean ok, String message, String messageType) {
        QualityMessageRecordEntityUtil.saveMessage(rows(row("point", point, "checksuccess", ok, "checkinfo", message)), taskId, messageType);
    }

    @Test
    public void saveMessageOverwritesTheFirstEntryOfThePointsRecord() {
        // A second save of the same point overwrites the first entry rather than adding one: a
        // single entry with the later message, type and user.
        save(pointId, false, "first", "0");
        save(pointId, true, "second", "0");

        DynamicObject record = record(pointId, taskId);
        assertTrue(record.getBoolean("ischeckok"));
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals("second", entries.get(0).getString("message"));
        assertEquals("0", entries.get(0).getString("messagetype"));
        assertEquals(userId, entries.get(0).getLong("usercheck"));
    }

    @Test
    public void saveMessageWritesARepeatedPointIntoOneRecord() {
        // A point repeated within one call still yields one record, holding the later row's
        // message.
        QualityMessageRecordEntityUtil.saveMessage(rows(row("point", pointId, "checksuccess", false, "checkinfo", "first"),
                row("point", pointId, "checksuccess", true, "checkinfo", "second")), taskId, "0");

        DynamicObject[] records = records(pointId, taskId);
        assertEquals(1, records.length);
        assertEquals("second", records[0].getDynamicObjectCollection("entryentity").get(0).getString("message"));
    }

    @Test
    public void lookupsNarrowTheRecordsToMessageTypes() {
        Long otherPoint = newId("bfqc_checkpoint");
        // pointId holds type "0" and otherPoint type "1". Filtering by ["0"] gives pointId, by
        // ["0","1"] both points, and by ["1"] otherPoint, while an empty list applies no type
        // filter and gives both.
        save(pointId, true, "inspected", "0");
        save(otherPoint, false, "rectified", "1");
        Set<Long> points = new HashSet<>(Arrays.asList(pointId, otherPoint));

        assertEquals(Collections.singleton(pointId),
                QualityMessageRecordEntityUtil.getCheckPointRecordColOrderByTime(points, taskId, Collections.singletonList("0")).keySet());
        assertEquals(points, QualityMessageRecordEntityUtil.getCheckPointRecordColLatestMap(points, taskId, Arrays.asList("0", "1")).keySet());
        assertEquals(points, QualityMessageRecordEntityUtil.getCheckPointRecordColOrderByTime(points, taskId, Collections.emptyList()).keySet());
        assertEquals(Collections.singleton(otherPoint),
                QualityMessageRecordEntityUtil.getCheckPointRecordColLatestMap(points, taskId, Collections.singletonList("1")).keySet());
    }
}
