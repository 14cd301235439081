/*
 * Updates a quality task's state after checking and decides whether a task passed. saveTask loads
 * the bfqc_task record by id, overwrites its person, step, state, result and timestamps, sets the
 * optional fields only when given, and saves it. isQualityTaskSuccess walks the check points of
 * the quality scheme tied to a sample library and fails the task if any point's record is marked
 * not OK.
 */
package kd.fi.qitc.business.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.helper.QualityMsgRecordSaveHelper;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

public class QualityTaskEntityUtil {

    /**
     * reformPerson and inspector keep their stored values when null is passed; all other listed
     * fields are always overwritten.
     */
    public static void saveTask(Long taskId, Long personId, Long reformPerson, String processStep, String taskState, Long inspector, boolean isAllPass) {
        QFilter filterId = new QFilter("id", "=", taskId);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("bfqc_task", "id,personid,processstep,taskstate,qualitystate,inspector,qualitychecktime,completiontime,modifytime,qualityresult,reformperson", new QFilter[] {filterId});
        // 质检人员id
        task.set("personid", personId);
        // 整改负责人
        if (reformPerson != null) {
            task.set("reformperson", reformPerson);
        }
        // 操作阶段
        task.set("processstep", processStep);
        // 任务状态
        task.set("taskstate", taskState);
        // qualitychecktime, modifytime and, when set, completiontime share this one Date, so they
        // record the same instant.
        Date date = new Date();
        // 质检时间
        task.set("qualitychecktime", date);
        // 修改时间
        task.set("modifytime", date);
        // 完成时间
        if(QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue().equals(taskState)) {
            // Completion time is stamped only for the completed state; any other state leaves the
            // previous value in place.
            task.set("completiontime", date);
        }
        // 质检人员
        if(inspector != null) {
            task.set("inspector", inspector);
        }
        if(isAllPass) {
            task.set("qualityresult", 1);
        } else {
            task.set("qualityresult", 0);
        }
        SaveServiceHelper.save(new DynamicObject[] { task });
    }
    /**
     * A blank library id returns false at once, as does a scheme with no check points.
     */
    public static boolean isQualityTaskSuccess(Long taskId, Long sampleLibId){
        if(StringUtils.isBlank(sampleLibId)){
            return false;
        }
        DynamicObject qualitySchemeDb = SampleLibEntityUtil.getQualitySchemeByLibId(sampleLibId);
        DynamicObjectCollection checkPointCols = qualitySchemeDb.getDynamicObjectCollection("cpointentry");
        if(CollectionUtils.isEmpty(checkPointCols)){
            return false;
        }
        Set<Long> pointIdSet = new HashSet<>();
        for(DynamicObject item: checkPointCols){
            pointIdSet.add((Long)item.get("checkpoint.id"));
        }
        // Points with no record in the map are skipped, so a point that was never checked does not
        // fail the task. Example: points 1, 2 and 3 with OK records only for 1 and 2 return true;
        // a not-OK record on 3 would return false at once.
        Map<Long, DynamicObject> messageRecordMap = QualityMsgRecordSaveHelper.getCheckPointRecordMap(pointIdSet, taskId);
        for(DynamicObject item: checkPointCols){
            Long pointId = (Long)item.get("checkpoint.id");
            DynamicObject checkPointRecord = messageRecordMap.get(pointId);
            if(checkPointRecord!=null) {
                boolean isSuccessPoint = checkPointRecord.getBoolean("ischeckok");
                if(!isSuccessPoint) {
                    // 存在不合格点
                    return false;
                }
            }
        }
        return true;
    }

}
