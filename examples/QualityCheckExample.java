/*
 * Runs one quality check of a task through the library on the kd.bos stand-in in stubs/:
 * inspection, rectification by appeal and review of two check points, then the task's result,
 * state, trace and attachments. After the build: java -cp target/classes examples/QualityCheckExample.java
 */
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.helper.QualityMsgRecordSaveHelper;
import kd.fi.qitc.business.util.AttachmentEntityUtil;
import kd.fi.qitc.business.util.QualityMsgRecordQueryUtil;
import kd.fi.qitc.business.util.QualityTaskEntityUtil;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

public class QualityCheckExample {
    private static final DynamicObjectType VIEW_ROW = new DynamicObjectType("view row");

    public static void main(String[] args) throws InterruptedException {
        // The platform signs the user in; here a saved bos_user becomes the current user.
        DynamicObject user = save("bos_user", "name", "Li Wei", "useropenid", "open-liwei", "avatar", "/images/liwei.png");
        // Entries the library writes are stamped with the current user, and the history printed
        // later shows this user's name and avatar; the id only exists after save() has stored the
        // record.
        RequestContext.get().setCurrUserId(user.getLong("id"));

        // The check points carry no fields; only their ids are used, as the points of the scheme
        // and of the message rows.
        DynamicObject pointA = save("bfqc_checkpoint");
        DynamicObject pointB = save("bfqc_checkpoint");
        Long taskId = save("bfqc_task", "name", "Expense vouchers, December").getLong("id");
        // The scheme lists both points in its cpointentry entry, and the sample library links to
        // it through qualityscheme, the same link SampleLibEntityUtil.getQualitySchemeByLibId
        // follows from a library id.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bfqc_qualityscheme");
        DynamicObjectCollection schemePoints = scheme.getDynamicObjectCollection("cpointentry");
        for (DynamicObject point : new DynamicObject[] { pointA, pointB }) {
            // Each entry row is built on the collection's own row type so that it belongs to
            // cpointentry and not to the view-row type.
            DynamicObject schemePoint = new DynamicObject(schemePoints.getDynamicObjectType());
            schemePoint.set("checkpoint", point);
            schemePoints.add(schemePoint);
        }
        // The scheme is saved before the sample library so that it already has an id when
        // qualityscheme refers to it.
        SaveServiceHelper.save(new DynamicObject[] { scheme });
        Long sampleLibId = save("bfqc_samplelib", "qualityscheme", scheme).getLong("id");
        Long pointBId = pointB.getLong("id");

        // The inspector passes point A and fails point B.
        QualityMsgRecordSaveHelper.saveInspectMessage(rows(
                row("point", pointA, "checksuccess", true, "checkinfo", "Invoice matches the voucher"),
                row("point", pointB, "checksuccess", false, "checkinfo", "Hotel invoice missing")),
                taskId, ApprovalMsgSubmitEnum.SUBMIT);
        // The result is printed now so that it can be set against the one printed after the
        // review.
        System.out.println("after inspection, task passed: " + QualityTaskEntityUtil.isQualityTaskSuccess(taskId, sampleLibId));
        // Like TestRecords.tick, the pause lets the clock move on so that the rectification entry
        // is newer than the inspection entry, which the newest-first history relies on.
        Thread.sleep(5);
        // The owner appeals point B instead of rectifying it.
        QualityMsgRecordSaveHelper.saveRectifyMessage(rows(
                row("pointid2", pointBId, "msgtype2", ApprovalMsgTypeEnum.INSPECT.getValue(), "checkexplain", true,
                        "recifyinfo", "The hotel was paid by the client, see the contract")),
                taskId, ApprovalMsgSubmitEnum.SUBMIT);
        // Rows with checkexplain true are written as an appeal (RECTIFY_2), and the tests expect a
        // review of an appeal with checkpass true to be written as REVIEW_2 and to set the point's
        // ischeckok to true.
        Thread.sleep(5);
        // The reviewer accepts the appeal.
        QualityMsgRecordSaveHelper.saveReviewMessage(rows(
                row("pointid2", pointBId, "msgtype3", ApprovalMsgTypeEnum.RECTIFY_2.getValue(),
                        "msgtype", ApprovalMsgTypeEnum.RECTIFY_2.getValue(), "checkpass", true, "reviewinfo2", "Appeal accepted")),
                rows(), taskId, ApprovalMsgSubmitEnum.SUBMIT);

        System.out.println("approval history of point B, newest first:");
        // Each group holds a children list of maps, and the tests expect one group for each
        // submitted entry of the point, newest first, with a draft left out.
        for (Map<String, Object> group : QualityMsgRecordQueryUtil.formatToWfApprovalRecord(pointBId, taskId)) {
            for (Object child : (List<?>) group.get("children")) {
                Map<?, ?> item = (Map<?, ?>) child;
                System.out.println("  " + item.get("time") + " " + item.get("userName") + " (" + item.get("avatar") + ") "
                        + item.get("resultName") + " " + item.get("decisionType") + ": " + item.get("message"));
            }
        }
        // Computed again after the review, because the review has changed point B's record since
        // the first check.
        boolean passed = QualityTaskEntityUtil.isQualityTaskSuccess(taskId, sampleLibId);
        System.out.println("after review, task passed: " + passed);

        long userId = user.getLong("id");
        // The task is read back afterwards to show what saveTask stored in taskstate,
        // qualityresult and completiontime.
        QualityTaskEntityUtil.saveTask(taskId, userId, null, "review", QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue(), userId, passed);
        DynamicObject task = QueryServiceHelper.query("bfqc_task", "taskstate,qualityresult,completiontime",
                new QFilter("id", "=", taskId).toArray()).get(0);
        System.out.println("task state " + task.get("taskstate") + ", result " + task.get("qualityresult")
                + ", completed at " + task.get("completiontime"));

        // The keys are the ones saveStateChange is given here: the task, the operation name and
        // the states before and after.
        Map<String, Object> change = new HashMap<>();
        change.put("taskid", taskId);
        change.put("operation", "complete");
        change.put("oldtaskstatus", "2");
        change.put("newtaskstatus", QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue());
        TaskTraceEntityUtil.saveStateChange(change);
        // "operator.name operatorname" reads the name through the operator reference under an
        // alias; get(0) expects saveStateChange to have written a trace row for this task.
        DynamicObject trace = QueryServiceHelper.query("bfqc_tasktracker", "topic,operator.name operatorname",
                new QFilter("taskid", "=", taskId).toArray()).get(0);
        // getRecentlyOperator is given the same operation name, "complete", that the change map
        // recorded.
        System.out.println("trace \"" + trace.get("topic") + "\" by " + trace.get("operatorname")
                + "; last to complete: user " + TaskTraceEntityUtil.getRecentlyOperator(taskId, Collections.singletonList("complete")));

        // AttachmentEntityUtilTest expects the entries of one type to follow the list of the last
        // call, so the second call below keeps 9002 and drops 9001, and the print shows only 9002.
        AttachmentEntityUtil.saveAttachments(rows(row("fbasedataid_id", 9001L), row("fbasedataid_id", 9002L)), taskId, "evidence");
        AttachmentEntityUtil.saveAttachments(rows(row("fbasedataid_id", 9002L)), taskId, "evidence");
        System.out.println("evidence attachments: "
                + Arrays.toString(AttachmentEntityUtil.getAttachmentIdList(taskId, Collections.singletonList("evidence"))));
    }

    /**
     * fieldsAndValues alternates field name and value; an odd count fails at i + 1 with
     * ArrayIndexOutOfBoundsException, and a name that is not a String fails the cast.
     */
    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // After saving, the record carries its id, which callers read with getLong("id").
        SaveServiceHelper.save(new DynamicObject[] { record });
        return record;
    }

    /**
     * Builds a row that is never saved, standing for a row of a form that the library reads field
     * by field.
     */
    private static DynamicObject row(Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject(VIEW_ROW);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    /**
     * The rows keep the order of the arguments; with no arguments the collection is empty, as the
     * review call passes for its second list.
     */
    private static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection(VIEW_ROW);
        collection.addAll(Arrays.asList(rows));
        return collection;
    }
}
