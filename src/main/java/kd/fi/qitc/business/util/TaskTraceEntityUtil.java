/*
 * Writes task state changes as rows of the bfqc_tasktracker entity and reads back who last
 * performed given operations on a task. saveStateChange turns each parameter map into one tracker
 * record, taking operator and time from the current request and clock, and saves all records
 * together. getRecentlyOperator queries the same entity newest first and returns the operator of
 * the first row.
 */
package kd.fi.qitc.business.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskTraceEntityUtil {
    /**
     * 存任务状态变更
     * @param customParams 扩展参数列表
     */
    public static void saveStateChange(Map<String,Object> customParams){
        // Wrapping the map in a one-element list sends single and batch writes down the same path
        // and into one save call.
        saveStateChange(Collections.singletonList(customParams));
    }
    /**
     * 存任务状态变更
     * @param customParamsList 扩展参数列表（多个）
     */
    public static void saveStateChange(List<Map<String,Object>> customParamsList){
        // 一.准备数据
        List<DynamicObject> taskTrackerDoList = new ArrayList<>(customParamsList.size());
        for (Map<String,Object> customParams : customParamsList) {
            // 构建跟踪记录对象
            DynamicObject taskTrackerDo = BusinessDataServiceHelper.newDynamicObject("bfqc_tasktracker");
            // [ 1.任务ID ]
            Long taskId = (Long) customParams.get("taskid");
            taskTrackerDo.set("taskid",taskId);
            // [ 2.任务主题 ] 未传入时取任务名称
            Object topicObject = customParams.get("topic");
            String topic;
            if (topicObject != null) {
                topic = (String) topicObject;
            } else {
                QFilter filterId = new QFilter("id", "=", taskId);
                // Each map without a topic costs one extra load of the task, which is looked up by
                // id to use its name as the topic.
                DynamicObject task = BusinessDataServiceHelper.loadSingle("bfqc_task", "id,name", new QFilter[]{filterId});
                topic = task.getString("name");
            }
            taskTrackerDo.set("topic",topic);
            // [ 3.操作类型 ]
            String operation = (String) customParams.get("operation");
            taskTrackerDo.set("operation",operation);
            // [ 4.操作人 ]
            Long operatorId = RequestContext.get().getCurrUserId();
            taskTrackerDo.set("operator",operatorId);
            // [ 5.操作时间 ]
            Timestamp changetime = new Timestamp(System.currentTimeMillis());
            taskTrackerDo.set("operationtime",changetime);
            // [ 6.当前任务状态 ]
            String newTaskStatus = (String) customParams.get("newtaskstatus");
            taskTrackerDo.set("newtaskstatus",newTaskStatus);
            // [ 7.原任务状态 ]
            String oldTaskStatus = (String) customParams.get("oldtaskstatus");
            taskTrackerDo.set("oldtaskstatus",oldTaskStatus);
            // [ 8.任务当前处理人 ]
            Long currentHandlerId = (Long) customParams.get("currenthandler");
            taskTrackerDo.set("currenthandler", currentHandlerId);
            // [ 9.描述 ] 具体描述日志数据
            String description = (String) customParams.get("description");
            taskTrackerDo.set("description", description);

            taskTrackerDoList.add(taskTrackerDo);
        }
        // Records are saved only after every map has been turned into a record, and an empty input
        // list still reaches save with an empty array.
        SaveServiceHelper.save(taskTrackerDoList.toArray(new DynamicObject[0]));
    }
    // 得到最近一次指定操作的操作人
    public static Long getRecentlyOperator(Long taskId,List<String> operationList){
        Long operator = null;
        // 按任务ID过滤，操作类型列表非空时再按操作类型过滤
        QFilter filterCheck = new QFilter("taskid", "=", taskId);
        // With a null or empty list only the task filter applies, so the latest operation of any
        // type counts.
        if (!CollectionUtils.isEmpty(operationList)){
            QFilter operationFilter = new QFilter("operation", "in", operationList);
            filterCheck.and(operationFilter);
        }
        DynamicObjectCollection taskTrackerCols = QueryServiceHelper.query(
                "bfqc_tasktracker",
                "id,taskid,operation,operator,operationtime",
                new QFilter[]{filterCheck},
                "operationtime desc"
        );
        // Because rows are sorted by operationtime descending, the first row is the latest; with
        // no rows the method returns null.
        if (!CollectionUtils.isEmpty(taskTrackerCols)){
            DynamicObject recentlyDo = taskTrackerCols.get(0);
            operator = recentlyDo.getLong("operator");
        }

        return operator;
    }

}
