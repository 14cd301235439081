/*
 * Records check-point messages for a quality-check task, keeping one bfqc_qualitymsgrecord per
 * point and task with a log of message entries under entryentity. The inspection, rectification
 * and review stages each gather the point ids from their input rows and load the matching records
 * in one query through getCheckPointRecordMap. They then pick an entry of the stage's message
 * types with getMsgEntryUpdateDo, or add a new one, and overwrite its text, time, user and submit
 * state. Review stages also recompute the record's ischeckok flag when the data is submitted.
 * Every touched record is saved in one batch at the end of the call.
 */
package kd.fi.qitc.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;

/**
 * Stateless static helper; each save method reads the current user and the time once, so every
 * entry written in one call carries the same user and timestamp.
 */
public class QualityMsgRecordSaveHelper {
    private static final Log log = LogFactory.getLog(QualityMsgRecordSaveHelper.class);

    /**
     * Builds a lookup from point id to the stored record for one task. When several records exist
     * for the same point and task, only the first one the load returns is kept and the rest are
     * ignored.
     */
    public static Map<Long, DynamicObject> getCheckPointRecordMap(Set<Long> pointIdSet, Long taskId) {
        QFilter filterPoint = new QFilter("point", "in", pointIdSet);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskId);
        DynamicObject[] checkRecords = BusinessDataServiceHelper.load(
                "bfqc_qualitymsgrecord",
                "id,point,qualitycheck,ischeckok,entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck, entryentity.submitted",
                new QFilter[] { filterPoint, filterCheck });
        Map<Long, DynamicObject> retMap = new HashMap<>(8);
        // No matching records gives an empty map rather than null, so callers can call get on it
        // without a null check.
        if (checkRecords == null || checkRecords.length <= 0) {
            return retMap;
        }
        for (DynamicObject item : checkRecords) {
            if (! retMap.containsKey(item.getLong("point"))) {
                retMap.put(item.getLong("point"), item);
            }
        }
        return retMap;
    }

    /**
     * Writes the inspection result of each row as an INSPECT entry, creating the point's record
     * when none exists yet. It is the only stage that creates records; the rectify and review
     * stages log an error and skip points without one.
     */
    public static void saveInspectMessage(DynamicObjectCollection checkCols, Long taskId, ApprovalMsgSubmitEnum submitted) {
        if (CollectionUtils.isNotEmpty(checkCols)) {
            RequestContext requestContext = RequestContext.get();
            Long currentUserId = requestContext.getCurrUserId();
            Date now = new Date();
            Set<Long> pointIdSet = new HashSet<>();
            for (DynamicObject dy : checkCols) {
                pointIdSet.add((Long) dy.get("point.id"));
            }
            // One query loads the records for all rows up front, so the loop below makes no
            // database call per row.
            Map<Long, DynamicObject> messageRecordMap = getCheckPointRecordMap(pointIdSet, taskId);
            ArrayList<String> messageTypeList = new ArrayList<String>();
            String messageType = ApprovalMsgTypeEnum.INSPECT.getValue();
            messageTypeList.add(messageType);
            List<DynamicObject> checkRecordList = new ArrayList<>();

            for (DynamicObject dy : checkCols) {
                Long pointId = (Long) dy.get("point.id");
                DynamicObject checkRecord = messageRecordMap.get(pointId);
                // A new record is linked to its point and task here and put into messageRecordMap,
                // so later rows of the same point reuse it.
                if (checkRecord == null) {
                    checkRecord = BusinessDataServiceHelper
                            .newDynamicObject("bfqc_qualitymsgrecord");
                    checkRecord.set("point", pointId);
                    checkRecord.set("qualitycheck", taskId);
                    messageRecordMap.put(pointId, checkRecord);
                }
                // update checkRecord
                checkRecord.set("ischeckok", dy.getBoolean("checksuccess"));
                if (!checkRecordList.contains(checkRecord)) {
                    checkRecordList.add(checkRecord);
                }

                DynamicObjectCollection entryCols = (DynamicObjectCollection) checkRecord.get("entryentity");
                // A null submit filter matches INSPECT entries whether saved or submitted, so a
                // point keeps a single inspection entry: the earliest one is overwritten instead
                // of a new one being appended.
                DynamicObject objEntry = getMsgEntryUpdateDo(entryCols, messageTypeList, null);
                if (objEntry == null) {
                    objEntry = new DynamicObject(entryCols.getDynamicObjectType());
                    objEntry.set("messagetype", messageType);
                    entryCols.add(objEntry);
                }
                String message = dy.getString("checkinfo");
                objEntry.set("message", message);
                objEntry.set("datetime", now);
                objEntry.set("usercheck", currentUserId);
                objEntry.set("submitted", submitted.getValue());
            }

            // All records are written in one SaveServiceHelper.save call, whether they were loaded
            // or newly created.
            if (CollectionUtils.isNotEmpty(checkRecordList)) {
                DynamicObject[] existedCheckRecordsArray = new DynamicObject[checkRecordList.size()];
                SaveServiceHelper.save(checkRecordList.toArray(existedCheckRecordsArray));
            }
        }
    }

    /**
     * Stores rectification text as a RECTIFY_1 entry, or RECTIFY_2 when checkexplain is set. Rows
     * whose msgtype2 equals the REVIEW_1 value are skipped, and rows whose point has no record are
     * logged and skipped without creating one.
     */
    public static void saveRectifyMessage(DynamicObjectCollection checkCols, Long taskId, ApprovalMsgSubmitEnum submitted) {
        if (CollectionUtils.isNotEmpty(checkCols)) {

            RequestContext requestContext = RequestContext.get();
            Long currentUserId = requestContext.getCurrUserId();
            Date now = new Date();
            List<DynamicObject> checkRecordList = new ArrayList<>();

            Set<Long> pointIdSet = new HashSet<>();
            for (DynamicObject dy : checkCols) {
                pointIdSet.add(dy.getLong("pointid2"));
            }
            Map<Long, DynamicObject> messageRecordMap = getCheckPointRecordMap(pointIdSet, taskId);
            ArrayList<String> messageTypeList = new ArrayList<String>();
            messageTypeList.add(ApprovalMsgTypeEnum.RECTIFY_1.getValue());
            messageTypeList.add(ApprovalMsgTypeEnum.RECTIFY_2.getValue());

            for (DynamicObject dy : checkCols) {
                Long pointId = dy.getLong("pointid2");
                String submitType = dy.getString("msgtype2");
                if (ApprovalMsgTypeEnum.REVIEW_1.getValue().equals(submitType)) {
                    continue;
                }

                DynamicObject checkRecord = messageRecordMap.get(pointId);
                if (checkRecord == null) {
                    log.error("saveRectifyMessage missing data , taskId = {}, pointId = {}", taskId, pointId);
                    continue;
                }
                // The record is queued for saving before its entry is changed, so every row that
                // gets past both skips is saved.
                checkRecordList.add(checkRecord);

                boolean checkExplain = dy.getBoolean("checkexplain");
                String messageType = ApprovalMsgTypeEnum.RECTIFY_1.getValue();
                if (checkExplain) {
                    messageType = ApprovalMsgTypeEnum.RECTIFY_2.getValue();
                }
                String message = dy.getString("recifyinfo");

                DynamicObjectCollection entryCols = (DynamicObjectCollection) checkRecord.get("entryentity");
                // Only unsubmitted RECTIFY_1 or RECTIFY_2 entries are reused, so submitted
                // rectifications stay in the log and a new submission after one adds a fresh
                // entry. The loop sets messagetype on the reused entry, so a saved RECTIFY_1 draft
                // can switch to RECTIFY_2.
                DynamicObject objEntry = getMsgEntryUpdateDo(entryCols, messageTypeList, ApprovalMsgSubmitEnum.SAVE.getValue());
                if (objEntry == null) {
                    objEntry = new DynamicObject(entryCols.getDynamicObjectType());
                    entryCols.add(objEntry);
                }
                objEntry.set("message", message);
                objEntry.set("datetime", now);
                objEntry.set("messagetype", messageType);
                objEntry.set("usercheck", currentUserId);
                objEntry.set("submitted", submitted.getValue());
            }

            if (CollectionUtils.isNotEmpty(checkRecordList)) {
                DynamicObject[] existedCheckRecordsArray = new DynamicObject[checkRecordList.size()];
                SaveServiceHelper.save(checkRecordList.toArray(existedCheckRecordsArray));
            }
        }
    }

    /**
     * Applies review results: failureCols carry point ids in pointid2 and successCols in pointid1.
     * Both collections must be non-null because they are iterated here before the helpers' empty
     * checks. The two helpers share one record map and one save list, so a point present in both
     * ends up with both changes on the same record object.
     */
    public static void saveReviewMessage(DynamicObjectCollection failureCols,
                                   						 DynamicObjectCollection successCols,
                                   						 Long taskId, ApprovalMsgSubmitEnum submitted) {

	    RequestContext requestContext = RequestContext.get();
	    Long currentUserId = requestContext.getCurrUserId();
	    Date now = new Date();
	    List<DynamicObject> checkRecordList = new ArrayList<>();

	    Set<Long> pointIdSet = new HashSet<>();
	    for (DynamicObject dy : failureCols) {
	        pointIdSet.add(dy.getLong("pointid2"));
	    }
        for (DynamicObject dy : successCols) {
            pointIdSet.add(dy.getLong("pointid1"));
        }
	    // The lookup is built once for both collections, and both helpers add to the same
	    // checkRecordList, so all review changes are saved together.
	    Map<Long, DynamicObject> messageRecordMap = getCheckPointRecordMap(pointIdSet, taskId);
	    // 复核失败的处理
	    setReviewFailureMessage(failureCols, taskId, submitted, currentUserId, now, checkRecordList, messageRecordMap);

        // 复核成功的处理
        setReviewSuccessMessage(successCols, taskId, submitted, currentUserId, now, checkRecordList, messageRecordMap);

	    if (CollectionUtils.isNotEmpty(checkRecordList)) {
	        DynamicObject[] existedCheckRecordsArray = new DynamicObject[checkRecordList.size()];
	        SaveServiceHelper.save(checkRecordList.toArray(existedCheckRecordsArray));
	    }
        log.info("saveReviewMessage end , checkRecordList size = {}", checkRecordList.size());
	}

    /***
     * 复核失败的处理
     */
    private static void setReviewFailureMessage(DynamicObjectCollection failureCols, Long taskId, ApprovalMsgSubmitEnum submitted,
                                                Long currentUserId, Date now, List<DynamicObject> checkRecordList,
                                                Map<Long, DynamicObject> messageRecordMap) {
        // An empty failure list leaves checkRecordList untouched.
        if (CollectionUtils.isEmpty(failureCols)) {
            return;
        }
        // Any unsubmitted REVIEW_1, REVIEW_2 or REVIEW_3 entry can be reused, so a new review
        // draft replaces the old draft even when its outcome type changes.
        ArrayList<String> messageTypeList = new ArrayList<String>();
        messageTypeList.add(ApprovalMsgTypeEnum.REVIEW_1.getValue());
        messageTypeList.add(ApprovalMsgTypeEnum.REVIEW_2.getValue());
        messageTypeList.add(ApprovalMsgTypeEnum.REVIEW_3.getValue());

        for (DynamicObject dy : failureCols) {
            Long pointId = dy.getLong("pointid2");
            String submitType = dy.getString("msgtype3");
            // Rows whose msgtype3 equals the REVIEW_1 value are skipped and neither their entries
            // nor their record are changed.
            if (ApprovalMsgTypeEnum.REVIEW_1.getValue().equals(submitType)) {
                continue;
            }

            DynamicObject checkRecord = messageRecordMap.get(pointId);
            if (checkRecord == null) {
                log.error("setReviewFailureMessage missing data , taskId = {}, pointId = {}", taskId, pointId);
                continue;
            }

            String subMsgType = dy.getString("msgtype");
            boolean checkPass = dy.getBoolean("checkpass");
            // The outcome defaults to REVIEW_3. Only when checkpass is set does the row's msgtype
            // choose REVIEW_1 (for a RECTIFY_1 value) or REVIEW_2 (for RECTIFY_2). For example,
            // checkpass true with msgtype RECTIFY_2 gives REVIEW_2, while checkpass false with the
            // same msgtype stays REVIEW_3.
            String messageType = ApprovalMsgTypeEnum.REVIEW_3.getValue();
            if (checkPass) {
                if (ApprovalMsgTypeEnum.RECTIFY_1.getValue().equals(subMsgType)) {
                    messageType = ApprovalMsgTypeEnum.REVIEW_1.getValue();
                } else if (ApprovalMsgTypeEnum.RECTIFY_2.getValue().equals(subMsgType)) {
                    messageType = ApprovalMsgTypeEnum.REVIEW_2.getValue();
                }
            }

            String message = dy.getString("reviewinfo2");
            DynamicObjectCollection entryCols = (DynamicObjectCollection) checkRecord.get("entryentity");
            DynamicObject objEntry = getMsgEntryUpdateDo(entryCols, messageTypeList,  ApprovalMsgSubmitEnum.SAVE.getValue());
            if (objEntry == null) {
                objEntry = new DynamicObject(entryCols.getDynamicObjectType());
                entryCols.add(objEntry);
            }
            objEntry.set("message", message);
            objEntry.set("datetime", now);
            objEntry.set("messagetype", messageType);
            objEntry.set("usercheck", currentUserId);
            objEntry.set("submitted", submitted.getValue());
            // ischeckok changes only on SUBMIT, and only after the new entry is in entryCols, so
            // isCheckOkByReview sees the entry just written. A plain save keeps the previous flag.
            if (ApprovalMsgSubmitEnum.SUBMIT == submitted) {
                Boolean isCheckOk = isCheckOkByReview(entryCols, messageType);
                checkRecord.set("ischeckok", isCheckOk);
            }

            checkRecordList.add(checkRecord);
        }
    }

    /***
     * 复核成功的处理
     */
    private static void setReviewSuccessMessage(DynamicObjectCollection successCols, Long taskId, ApprovalMsgSubmitEnum submitted,
                                                Long currentUserId, Date now, List<DynamicObject> checkRecordList,
                                                Map<Long, DynamicObject> messageRecordMap) {
        if (CollectionUtils.isEmpty(successCols)) {
            return;
        }

        // Success rows work only with the single REVIEW_4 entry type.
        String messageType = ApprovalMsgTypeEnum.REVIEW_4.getValue();
        ArrayList<String> messageTypeList = new ArrayList<String>();
        messageTypeList.add(messageType);
        for (DynamicObject dy : successCols) {
            Long pointId = dy.getLong("pointid1");
            DynamicObject checkRecord = messageRecordMap.get(pointId);
            if (checkRecord == null) {
                log.error("setReviewSuccessMessage missing data , taskId = {}, pointId = {}", taskId, pointId);
                continue;
            }

            DynamicObjectCollection entryCols = (DynamicObjectCollection) checkRecord.get("entryentity");
            // Only an unsubmitted REVIEW_4 entry is returned, so the remove branch below never
            // deletes a submitted entry.
            DynamicObject objEntry = getMsgEntryUpdateDo(entryCols, messageTypeList,  ApprovalMsgSubmitEnum.SAVE.getValue());

            boolean checkNoPass = dy.getBoolean("checknopass");
            // With checknopass set, the row writes or refreshes a REVIEW_4 entry, and a submit
            // forces ischeckok to false.
            if (checkNoPass) {
                if (objEntry == null) {
                    objEntry = new DynamicObject(entryCols.getDynamicObjectType());
                    entryCols.add(objEntry);
                }
                String message = dy.getString("reviewinfo1");
                objEntry.set("message", message);
                objEntry.set("datetime", now);
                objEntry.set("messagetype", messageType);
                objEntry.set("usercheck", currentUserId);
                objEntry.set("submitted", submitted.getValue());
                if (ApprovalMsgSubmitEnum.SUBMIT == submitted) {
                    checkRecord.set("ischeckok", false);
                }
                checkRecordList.add(checkRecord);
            } else {
                // 复核成功要移除反复核记录
                if (objEntry != null) {
                    // Without checknopass, any unsubmitted REVIEW_4 entry is deleted and a submit
                    // sets ischeckok to true. If no such entry exists, the record is not queued,
                    // so it is neither changed nor saved.
                    entryCols.remove(objEntry);
                    if (ApprovalMsgSubmitEnum.SUBMIT == submitted) {
                        checkRecord.set("ischeckok", true);
                    }
                    checkRecordList.add(checkRecord);
                }
            }
        }
    }

    /***
     * 根据复核结果及已提交的整改记录判断检查点是否通过
     */
    private static Boolean isCheckOkByReview(DynamicObjectCollection entryCols, String newMessageType) {
        // REVIEW_1, REVIEW_3 and REVIEW_4 always mean the point fails. Only the remaining type,
        // REVIEW_2 as passed in from setReviewFailureMessage, goes on to look at the entry log.
        if (ApprovalMsgTypeEnum.REVIEW_1.getValue().equals(newMessageType)
                || ApprovalMsgTypeEnum.REVIEW_3.getValue().equals(newMessageType)
                || ApprovalMsgTypeEnum.REVIEW_4.getValue().equals(newMessageType)
        ) {
            return false;
        }
        Boolean isCheckOk = Boolean.FALSE;
        // With REVIEW_2 the point passes unless any submitted entry is RECTIFY_1. For example,
        // submitted entries INSPECT, RECTIFY_2 and REVIEW_2 give true, while one extra submitted
        // RECTIFY_1 gives false. Unsubmitted entries never affect the result, and an empty log
        // gives false.
        if (CollectionUtils.isNotEmpty(entryCols)) {
            for (DynamicObject item : entryCols) {
                boolean submitted = item.getBoolean("submitted");
                if (! submitted) {
                    continue;
                }
                String subMsgType = item.getString("messagetype");
                if (ApprovalMsgTypeEnum.RECTIFY_1.getValue().equals(subMsgType)) {
                    return false;
                }
            }
            isCheckOk = true;
        }
        return isCheckOk;
    }

    /**
     * 按消息类型（及保存/提交状态）筛选分录，返回时间最早的一条
     */
    private static DynamicObject getMsgEntryUpdateDo(DynamicObjectCollection entryCols, ArrayList<String> messageTypeList, String only) {
        // Keeps entries whose messagetype is in messageTypeList and returns the one with the
        // earliest datetime, or null when none match. A SAVE value for only keeps unsubmitted
        // entries, a SUBMIT value keeps submitted ones, and null or empty keeps both.
        DynamicObject objEntry = null;
        if (CollectionUtils.isNotEmpty(entryCols)) {
            List<DynamicObject> orderList = entryCols.stream()
                    .filter(dy -> {
                        if (StringUtils.isNotEmpty(only)) {
                            boolean submitted = dy.getBoolean("submitted");
                            if (ApprovalMsgSubmitEnum.SAVE.getValue().equals(only) && submitted) {
                                return false;
                            }
                            if (ApprovalMsgSubmitEnum.SUBMIT.getValue().equals(only) && !submitted) {
                                return false;
                            }
                        }
                        String messageType = dy.getString("messagetype");
                        return messageTypeList.contains(messageType);
                    }).sorted((o1, o2) -> {
                        // Every matching entry needs a non-null datetime, because the comparator
                        // calls compareTo on it directly. The save methods always set datetime on
                        // the entries they write.
                        Date date1 = o1.getDate("datetime");
                        Date date2 = o2.getDate("datetime");
                        return date1.compareTo(date2);
                    }).collect(Collectors.toList());
            // Sorting is ascending, so index 0 is the oldest match. If several entries share that
            // time, the stream sort keeps their order from the log.
            if (CollectionUtils.isNotEmpty(orderList)) {
                objEntry = orderList.get(0);
            }
        }
        return objEntry;
    }
}
