/*
 * Tests QualityTaskEntityUtil against records in the business data store. saveTask writes person,
 * reform person, step, state, inspector, result and times onto a task. isQualityTaskSuccess judges
 * a task from its inspection messages and the checkpoints in a sample library's quality scheme.
 * Each test builds its own data through sampleLib and inspect, then reads the task back with
 * task(). JUnit makes a new instance per test, so userId and taskId are fresh each time.
 */
package kd.fi.qitc.business.util;

import static kd.fi.qitc.TestRecords.newId;
import static kd.fi.qitc.TestRecords.row;
import static kd.fi.qitc.TestRecords.rows;
import static kd.fi.qitc.TestRecords.save;
import static kd.fi.qitc.TestRecords.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.helper.QualityMsgRecordSaveHelper;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

public class QualityTaskEntityUtilTest {
    /**
     * Field initializers run in the constructor, so the user is signed in before any test body
     * runs, and saveTask's person id is compared with this value.
     */
    private final long userId = signIn("lead", null);
    private final Long taskId = newId("bfqc_task");

    private DynamicObject task() {
        // loadSingle gives null when no record matches, so the tests fail with a
        // NullPointerException if saveTask left no task under this id.
        return BusinessDataServiceHelper.loadSingle("bfqc_task", "id", new QFilter("id", "=", taskId).toArray());
    }

    /** A sample library whose quality scheme holds the points. */
    private Long sampleLib(Long... pointIds) {
        // Each point id becomes one cpointentry row whose checkpoint field holds that id; with no
        // ids the scheme's entry stays empty.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bfqc_qualityscheme");
        DynamicObjectCollection entry = scheme.getDynamicObjectCollection("cpointentry");
        for (Long pointId : pointIds) {
            DynamicObject schemePoint = new DynamicObject(entry.getDynamicObjectType());
            schemePoint.set("checkpoint", pointId);
            entry.add(schemePoint);
        }
        // The scheme is saved first so that it has an id: saving sets a new id on this very
        // object, and the library's qualityscheme reference keeps only that id.
        SaveServiceHelper.save(new DynamicObject[] { scheme });
        return save("bfqc_samplelib", "qualityscheme", scheme).getLong("id");
    }

    private void inspect(Long pointId, boolean ok) {
        // One message row for the point, with ok as checksuccess and an empty checkinfo, submitted
        // for this test's task.
        QualityMsgRecordSaveHelper.saveInspectMessage(rows(row("point", pointId, "checksuccess", ok, "checkinfo", "")),
                taskId, ApprovalMsgSubmitEnum.SUBMIT);
    }

    @Test
    public void saveTaskStoresPersonStepStateResultAndTimes() {
        String completed = QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue();
        // The completed state goes in with inspector 8 and a true result, so the task should show
        // qualityresult 1 and a completion time equal to its quality check time.
        QualityTaskEntityUtil.saveTask(taskId, userId, 7L, "review", completed, 8L, true);

        DynamicObject task = task();
        assertEquals(userId, task.getLong("personid"));
        assertEquals(7L, task.getLong("reformperson"));
        assertEquals("review", task.getString("processstep"));
        assertEquals(completed, task.getString("taskstate"));
        assertEquals(8L, task.getLong("inspector"));
        assertEquals(1, task.getLong("qualityresult"));
        assertNotNull(task.getDate("qualitychecktime"));
        assertEquals(task.getDate("qualitychecktime"), task.getDate("completiontime"));
    }

    @Test
    public void saveTaskStampsCompletionOnlyWhenCompletedAndKeepsAMissingReformPerson() {
        // The second save passes a null reform person, and the 7 from the first save is expected
        // to stay. With state "1" no completion time is expected, and the false result reads back
        // as 0.
        QualityTaskEntityUtil.saveTask(taskId, userId, 7L, "rectify", "1", null, false);
        QualityTaskEntityUtil.saveTask(taskId, userId, null, "rectify", "1", null, false);

        DynamicObject task = task();
        assertNull(task.getDate("completiontime"));
        assertEquals(7L, task.getLong("reformperson"));
        assertEquals(0, task.getLong("qualityresult"));
    }

    @Test
    public void isQualityTaskSuccessPassesWhenNoCheckedPointFailed() {
        // The library holds both points, but only one has a message, and it passes, so a point
        // without any message must not fail the task.
        Long checked = newId("bfqc_checkpoint");
        Long neverChecked = newId("bfqc_checkpoint");
        inspect(checked, true);

        assertTrue(QualityTaskEntityUtil.isQualityTaskSuccess(taskId, sampleLib(checked, neverChecked)));
    }

    @Test
    public void isQualityTaskSuccessFailsOnANotOkRecordOrWithoutLibrary() {
        Long passed = newId("bfqc_checkpoint");
        Long failed = newId("bfqc_checkpoint");
        inspect(passed, true);
        // One failing message on a library point makes the task fail, even next to a passing one.
        inspect(failed, false);

        assertFalse(QualityTaskEntityUtil.isQualityTaskSuccess(taskId, sampleLib(passed, failed)));
        // A null sample library id also gives false rather than an exception.
        assertFalse(QualityTaskEntityUtil.isQualityTaskSuccess(taskId, null));
    }
}
