/*
 * Checks QualityMsgRecordQueryUtil against entries written through QualityMsgRecordSaveHelper. The
 * signed-in user has a name, an open id and an avatar, so the formatted history can be checked
 * field by field. Each writing helper ends with tick, so entries get distinct, rising times, which
 * the newest-first results depend on.
 */
package kd.fi.qitc.business.util;

import static kd.fi.qitc.TestRecords.newId;
import static kd.fi.qitc.TestRecords.row;
import static kd.fi.qitc.TestRecords.rows;
import static kd.fi.qitc.TestRecords.signIn;
import static kd.fi.qitc.TestRecords.tick;
import static kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum.SAVE;
import static kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum.SUBMIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.qitc.business.helper.QualityMsgRecordSaveHelper;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;

public class QualityMsgRecordQueryUtilTest {
    private static final String INSPECT = ApprovalMsgTypeEnum.INSPECT.getValue();
    private static final String RECTIFY_1 = ApprovalMsgTypeEnum.RECTIFY_1.getValue();

    private long userId;
    private Long taskId;
    private Long pointId;

    @Before
    public void setUp() {
        userId = signIn("checker", "/images/checker.png");
        taskId = newId("bfqc_task");
        pointId = newId("bfqc_checkpoint");
    }

    /**
     * The inspection always fails the point, so a rectification can follow.
     */
    private void inspect(Long point, ApprovalMsgSubmitEnum submitted) {
        QualityMsgRecordSaveHelper.saveInspectMessage(rows(row("point", point, "checksuccess", false, "checkinfo", "inspected")), taskId, submitted);
        tick();
    }

    /**
     * With no checkexplain the row is written as RECTIFY_1.
     */
    private void rectify(ApprovalMsgSubmitEnum submitted) {
        QualityMsgRecordSaveHelper.saveRectifyMessage(rows(row("pointid2", pointId, "msgtype2", INSPECT, "recifyinfo", "rectified")), taskId, submitted);
        tick();
    }

    /**
     * A failing review of a RECTIFY_1 entry, which the history labels with REVIEW_3's text and the
     * decision type "reject".
     */
    private void returnForRectification(ApprovalMsgSubmitEnum submitted) {
        QualityMsgRecordSaveHelper.saveReviewMessage(rows(row("pointid2", pointId, "msgtype3", RECTIFY_1, "msgtype", RECTIFY_1,
                "checkpass", false, "reviewinfo2", "returned")), rows(), taskId, submitted);
    }

    @Test
    public void getAllSubmitMsgRecordListsSubmittedEntriesNewestFirst() {
        // The review is only saved as a draft, so two submitted rows are expected, the
        // rectification before the inspection, with the checker's id and name joined from the
        // user.
        inspect(pointId, SUBMIT);
        rectify(SUBMIT);
        returnForRectification(SAVE);

        DynamicObjectCollection rows = QualityMsgRecordQueryUtil.getAllSubmitMsgRecord(pointId, taskId);
        assertEquals(2, rows.size());
        assertEquals(RECTIFY_1, rows.get(0).getString("messagetype"));
        assertEquals("rectified", rows.get(0).getString("message"));
        assertEquals(INSPECT, rows.get(1).getString("messagetype"));
        assertEquals(userId, rows.get(1).getLong("usercheckid"));
        assertEquals("checker", rows.get(1).getString("usercheckname"));
    }

    @Test
    public void getCheckPointRecordColLatestMapKeepsTheNewestMatchingEntryPerPoint() {
        Long otherPoint = newId("bfqc_checkpoint");
        // pointId ends with a RECTIFY_1 draft after its submitted inspection. With no type filter
        // the draft is newest. With SUBMIT the draft is left out and INSPECT is returned.
        // Filtering by RECTIFY_1 leaves only pointId.
        inspect(pointId, SUBMIT);
        inspect(otherPoint, SUBMIT);
        rectify(SAVE);
        Set<Long> points = new HashSet<>(Arrays.asList(pointId, otherPoint));

        Map<Long, DynamicObject> anyType = QualityMsgRecordQueryUtil.getCheckPointRecordColLatestMap(points, taskId, Collections.emptyList());
        assertEquals(RECTIFY_1, anyType.get(pointId).getString("messagetype"));
        assertEquals(INSPECT, anyType.get(otherPoint).getString("messagetype"));
        Map<Long, DynamicObject> submitted = QualityMsgRecordQueryUtil.getCheckPointRecordColLatestMap(points, taskId,
                Arrays.asList(INSPECT, RECTIFY_1), SUBMIT);
        assertEquals(INSPECT, submitted.get(pointId).getString("messagetype"));
        Map<Long, DynamicObject> rectified = QualityMsgRecordQueryUtil.getCheckPointRecordColLatestMap(points, taskId,
                Collections.singletonList(RECTIFY_1));
        assertEquals(Collections.singleton(pointId), rectified.keySet());
    }

    @Test
    public void formatToWfApprovalRecordLabelsEachSubmittedEntry() {
        // Three submitted entries give three groups, each "approved" with one child. resultName is
        // a full-width colon plus the label beside the type in ApprovalMsgTypeEnum, openId is the
        // user's useropenid, and time has the form yyyy-MM-dd HH:mm:ss.
        inspect(pointId, SUBMIT);
        rectify(SUBMIT);
        returnForRectification(SUBMIT);

        List<Map<String, Object>> history = QualityMsgRecordQueryUtil.formatToWfApprovalRecord(pointId, taskId);
        assertEquals(3, history.size());
        String[][] expected = { { "：复核【退回整改】", "reject", "returned" }, { "：整改【整改完成】", "approve", "rectified" },
                { "：质检", "approve", "inspected" } };
        for (int i = 0; i < expected.length; i++) {
            assertEquals("approved", history.get(i).get("group"));
            Map<?, ?> child = (Map<?, ?>) ((List<?>) history.get(i).get("children")).get(0);
            assertEquals(expected[i][0], child.get("resultName"));
            assertEquals(expected[i][1], child.get("decisionType"));
            assertEquals(expected[i][2], child.get("message"));
            assertEquals("checker", child.get("userName"));
            assertEquals("open-checker", child.get("openId"));
            assertEquals("/images/checker.png", child.get("avatar"));
            assertTrue(((String) child.get("time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void formatToWfApprovalRecordFallsBackToTheCommonAvatarAndSkipsUserZero() {
        // This user has no avatar, so the child is expected to show the common default image
        // instead.
        signIn("faceless", null);
        inspect(pointId, SUBMIT);
        Long anonymousPoint = newId("bfqc_checkpoint");
        // No bos_user is saved for id 0, and the child for this entry is expected to have no
        // avatar key at all.
        RequestContext.get().setCurrUserId(0L);
        inspect(anonymousPoint, SUBMIT);

        Map<?, ?> child = (Map<?, ?>) ((List<?>) QualityMsgRecordQueryUtil.formatToWfApprovalRecord(pointId, taskId).get(0).get("children")).get(0);
        assertEquals("/images/pc/emotion/default_person_82_82.png", child.get("avatar"));
        Map<?, ?> anonymous = (Map<?, ?>) ((List<?>) QualityMsgRecordQueryUtil.formatToWfApprovalRecord(anonymousPoint, taskId).get(0).get("children")).get(0);
        assertFalse(anonymous.containsKey("avatar"));
    }
}
