/*
 * Checks how QualityMsgRecordSaveHelper keeps a single bfqc_qualitymsgrecord per point and task,
 * with an entryentity log of typed messages. The helpers inspect, rectify, reviewFailure and
 * reviewSuccess wrap the three save methods with one-row collections. log renders that entry log
 * as messagetype:submitted pairs, so each test can assert the whole sequence in one string. setUp
 * signs in a new user and creates a new task and point before each test, and tick separates the
 * timestamps of entries that are written one after another.
 */
package kd.fi.qitc.business.helper;

import static kd.fi.qitc.TestRecords.newId;
import static kd.fi.qitc.TestRecords.record;
import static kd.fi.qitc.TestRecords.records;
import static kd.fi.qitc.TestRecords.row;
import static kd.fi.qitc.TestRecords.rows;
import static kd.fi.qitc.TestRecords.signIn;
import static kd.fi.qitc.TestRecords.tick;
import static kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum.SAVE;
import static kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum.SUBMIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;

public class QualityMsgRecordSaveHelperTest {
    /**
     * The enum values are kept as strings because log compares them with the stored messagetype
     * text.
     */
    private static final String INSPECT = ApprovalMsgTypeEnum.INSPECT.getValue();
    private static final String RECTIFY_1 = ApprovalMsgTypeEnum.RECTIFY_1.getValue();
    private static final String RECTIFY_2 = ApprovalMsgTypeEnum.RECTIFY_2.getValue();
    private static final String REVIEW_1 = ApprovalMsgTypeEnum.REVIEW_1.getValue();

    private long userId;
    private Long taskId;
    private Long pointId;

    @Before
    public void setUp() {
        userId = signIn("inspector", null);
        taskId = newId("bfqc_task");
        pointId = newId("bfqc_checkpoint");
    }

    /**
     * checkinfo includes the submit state's name, so a test can tell which call's message stayed,
     * such as "inspect SUBMIT".
     */
    private void inspect(Long point, boolean ok, ApprovalMsgSubmitEnum submitted) {
        QualityMsgRecordSaveHelper.saveInspectMessage(rows(row("point", point, "checksuccess", ok, "checkinfo", "inspect " + submitted)), taskId, submitted);
    }

    /**
     * msgType2 is the type of the entry being answered; explain true is expected to write
     * RECTIFY_2 and false to write RECTIFY_1, and a REVIEW_1 value makes the helper skip the row.
     */
    private void rectify(Long point, String msgType2, boolean explain, ApprovalMsgSubmitEnum submitted) {
        QualityMsgRecordSaveHelper.saveRectifyMessage(rows(row("pointid2", point, "msgtype2", msgType2, "checkexplain", explain,
                "recifyinfo", "rectify " + submitted)), taskId, submitted);
    }

    /**
     * Failure rows go in the first collection and the second stays empty; msgType is the
     * rectification type under review, and checkPass picks the review type.
     */
    private void reviewFailure(Long point, boolean checkPass, String msgType, ApprovalMsgSubmitEnum submitted) {
        QualityMsgRecordSaveHelper.saveReviewMessage(rows(row("pointid2", point, "msgtype3", INSPECT, "msgtype", msgType,
                "checkpass", checkPass, "reviewinfo2", "review")), rows(), taskId, submitted);
    }

    /**
     * The only row goes in the second collection, keyed by pointid1, with checknopass as the flag.
     */
    private void reviewSuccess(boolean checkNoPass, ApprovalMsgSubmitEnum submitted) {
        QualityMsgRecordSaveHelper.saveReviewMessage(rows(), rows(row("pointid1", pointId, "checknopass", checkNoPass,
                "reviewinfo1", "not passed")), taskId, submitted);
    }

    /** messagetype:submitted of each entry, in log order. */
    private String log(Long point) {
        // The record is read through the library's own lookup, so this throws NullPointerException
        // for a point that has no record.
        return record(point, taskId).getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getString("messagetype") + ":" + entry.getString("submitted"))
                .collect(Collectors.joining(","));
    }

    @Test
    public void saveInspectMessageKeepsOneRecordAndOneInspectEntryPerPoint() {
        // A draft followed by a submitted inspection must leave one record and one INSPECT entry,
        // now submitted, with ischeckok taken from the later checksuccess.
        inspect(pointId, false, SAVE);
        tick();
        inspect(pointId, true, SUBMIT);

        DynamicObject[] records = records(pointId, taskId);
        assertEquals(1, records.length);
        assertTrue(records[0].getBoolean("ischeckok"));
        assertEquals(INSPECT + ":1", log(pointId));
        DynamicObject entry = records[0].getDynamicObjectCollection("entryentity").get(0);
        assertEquals("inspect SUBMIT", entry.getString("message"));
        assertEquals(userId, entry.getLong("usercheck"));
    }

    @Test
    public void saveInspectMessageMakesOneRecordForAPointRepeatedInTheRows() {
        // Both rows name the same point in one call: one record is expected, with the later row's
        // checksuccess true winning.
        QualityMsgRecordSaveHelper.saveInspectMessage(rows(row("point", pointId, "checksuccess", false, "checkinfo", "first"),
                row("point", pointId, "checksuccess", true, "checkinfo", "second")), taskId, SAVE);

        assertEquals(1, records(pointId, taskId).length);
        assertTrue(record(pointId, taskId).getBoolean("ischeckok"));
        assertEquals(INSPECT + ":0", log(pointId));
    }

    @Test
    public void getCheckPointRecordMapGivesTheRecordOfEachCheckedPoint() {
        Long otherPoint = newId("bfqc_checkpoint");
        Long uncheckedPoint = newId("bfqc_checkpoint");
        inspect(pointId, true, SUBMIT);
        inspect(otherPoint, false, SUBMIT);

        // The unchecked point gets no key at all, and a task with no records gives an empty map.
        Map<Long, DynamicObject> map = QualityMsgRecordSaveHelper.getCheckPointRecordMap(
                new HashSet<>(Arrays.asList(pointId, otherPoint, uncheckedPoint)), taskId);
        assertEquals(new HashSet<>(Arrays.asList(pointId, otherPoint)), map.keySet());
        assertEquals(otherPoint.longValue(), map.get(otherPoint).getLong("point"));
        assertFalse(map.get(otherPoint).getBoolean("ischeckok"));
        assertTrue(QualityMsgRecordSaveHelper.getCheckPointRecordMap(new HashSet<>(Arrays.asList(pointId)), newId("bfqc_task")).isEmpty());
    }

    @Test
    public void saveRectifyMessageReusesADraftAndAddsAfterASubmittedEntry() {
        inspect(pointId, false, SUBMIT);
        // The first draft is written as RECTIFY_1:0. Submitting with explain true turns that same
        // entry into RECTIFY_2:1 instead of adding one. The next submit follows a submitted entry
        // and so appends RECTIFY_1:1.
        rectify(pointId, INSPECT, false, SAVE);
        assertEquals(INSPECT + ":1," + RECTIFY_1 + ":0", log(pointId));
        tick();
        rectify(pointId, INSPECT, true, SUBMIT);
        assertEquals(INSPECT + ":1," + RECTIFY_2 + ":1", log(pointId));
        tick();
        rectify(pointId, INSPECT, false, SUBMIT);
        assertEquals(INSPECT + ":1," + RECTIFY_2 + ":1," + RECTIFY_1 + ":1", log(pointId));
    }

    @Test
    public void saveRectifyMessageSkipsReview1RowsAndPointsWithoutRecord() {
        Long uncheckedPoint = newId("bfqc_checkpoint");
        inspect(pointId, false, SUBMIT);
        // The REVIEW_1 row adds nothing to the log, and the point that was never inspected gets no
        // record.
        rectify(pointId, REVIEW_1, false, SUBMIT);
        rectify(uncheckedPoint, INSPECT, false, SUBMIT);

        assertEquals(INSPECT + ":1", log(pointId));
        assertNull(record(uncheckedPoint, taskId));
    }

    @Test
    public void saveReviewMessageChoosesTheFailureTypeAndRecomputesIsCheckOkOnSubmit() {
        // Case by case: point 0 is rectified and passed, giving REVIEW_1; point 1 appeals and
        // passes, giving REVIEW_2; point 2 appeals and fails, giving REVIEW_3. Only point 1 ends
        // with ischeckok true.
        Long[] points = { pointId, newId("bfqc_checkpoint"), newId("bfqc_checkpoint") };
        boolean[] checkPass = { true, true, false };
        String[] expected = { REVIEW_1, ApprovalMsgTypeEnum.REVIEW_2.getValue(), ApprovalMsgTypeEnum.REVIEW_3.getValue() };
        for (int i = 0; i < points.length; i++) {
            inspect(points[i], false, SUBMIT);
            rectify(points[i], INSPECT, i > 0, SUBMIT);
            // The pause puts the review entry after the rectification entry in time.
            tick();
            String rectified = i == 0 ? RECTIFY_1 : RECTIFY_2;
            reviewFailure(points[i], checkPass[i], rectified, SUBMIT);
            assertEquals(INSPECT + ":1," + rectified + ":1," + expected[i] + ":1", log(points[i]));
            assertEquals("only a passed appeal passes the point", i == 1, record(points[i], taskId).getBoolean("ischeckok"));
        }
    }

    @Test
    public void review2FailsAfterASubmittedRectify1AndASaveKeepsIsCheckOk() {
        // The point passed inspection and its last submitted entry is RECTIFY_1, yet the review
        // names RECTIFY_2 with checkpass true. A SAVE leaves ischeckok true, and the SUBMIT then
        // sets it false.
        inspect(pointId, true, SUBMIT);
        rectify(pointId, INSPECT, false, SUBMIT);
        tick();
        reviewFailure(pointId, true, RECTIFY_2, SAVE);
        assertTrue(record(pointId, taskId).getBoolean("ischeckok"));
        reviewFailure(pointId, true, RECTIFY_2, SUBMIT);
        assertFalse(record(pointId, taskId).getBoolean("ischeckok"));
        // The draft review entry is reused by the submit, so the log holds a single REVIEW_2
        // entry.
        assertEquals(INSPECT + ":1," + RECTIFY_1 + ":1," + ApprovalMsgTypeEnum.REVIEW_2.getValue() + ":1", log(pointId));
    }

    @Test
    public void reviewSuccessesWriteOrDropAReview4Draft() {
        String review4 = ApprovalMsgTypeEnum.REVIEW_4.getValue();
        // Traced: checknopass true saved writes a REVIEW_4 draft and ischeckok false. false
        // submitted drops the draft and sets ischeckok true. true submitted writes REVIEW_4:1. A
        // further false submitted leaves that entry and ischeckok false.
        inspect(pointId, false, SUBMIT);
        reviewSuccess(true, SAVE);
        assertEquals(INSPECT + ":1," + review4 + ":0", log(pointId));
        assertFalse(record(pointId, taskId).getBoolean("ischeckok"));

        reviewSuccess(false, SUBMIT);
        assertEquals(INSPECT + ":1", log(pointId));
        assertTrue(record(pointId, taskId).getBoolean("ischeckok"));

        reviewSuccess(true, SUBMIT);
        assertEquals(INSPECT + ":1," + review4 + ":1", log(pointId));
        assertFalse(record(pointId, taskId).getBoolean("ischeckok"));
        reviewSuccess(false, SUBMIT);
        assertEquals("a submitted REVIEW_4 stays", INSPECT + ":1," + review4 + ":1", log(pointId));
        assertFalse(record(pointId, taskId).getBoolean("ischeckok"));
    }
}
