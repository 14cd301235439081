/*
 * Reads check-point message records for a quality task and turns them into data for an approval
 * history view. getAllSubmitMsgRecord returns every submitted entry for one point, newest first.
 * formatToWfApprovalRecord maps each of those rows to a group with one child holding the user's
 * open id, avatar, name, a localized operation label, an approve or reject decision, the formatted
 * time and the message. getCheckPointRecordColLatestMap queries several points at once and keeps
 * the newest row per point, with optional message type and submit-state filters. The queries
 * select aliased columns, so callers read fields such as message or usercheckid directly from each
 * row.
 */
package kd.fi.qitc.business.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;

public class QualityMsgRecordQueryUtil {

    /**
     * Fallback avatar path used when the user service returns no avatar for a user.
     */
    private static final String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";

    /**
     * All three filters must hold. The datetime desc sort puts the latest submission first, and
     * the history built from it keeps that order.
     */
    public static DynamicObjectCollection getAllSubmitMsgRecord(Long pointId, Long taskId) {
        QFilter filterPoint = new QFilter("point", "=", pointId);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskId);
        QFilter submitFilter = new QFilter("entryentity.submitted", "=", ApprovalMsgSubmitEnum.SUBMIT.getValue());
        DynamicObjectCollection checkRecordCols = QueryServiceHelper.query("bfqc_qualitymsgrecord",
                "point,qualitycheck,ischeckok,entryentity.message message,entryentity.datetime datetime,entryentity.messagetype messagetype,entryentity.usercheck.id usercheckid, entryentity.usercheck.useropenid useropenid, entryentity.usercheck.name usercheckname, entryentity.submitted submitted", new QFilter[] { filterPoint, filterCheck, submitFilter }, "entryentity.datetime desc");

        return checkRecordCols;
    }

    public static Map<Long, DynamicObject> getCheckPointRecordColLatestMap(Set<Long> pointIdSet, Long taskId, List<String> messageTypes) {
        // A null submit state means submitted and unsubmitted entries are both considered.
        return getCheckPointRecordColLatestMap(pointIdSet, taskId, messageTypes, null);
    }

    public static Map<Long, DynamicObject> getCheckPointRecordColLatestMap(Set<Long> pointIdSet, Long taskId, List<String> messageTypes, ApprovalMsgSubmitEnum submitted) {
        QFilter filterPoint = new QFilter("point", "in", pointIdSet);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskId);
        // An empty type list applies no type filter; one or more types go through an in filter.
        if (CollectionUtils.isNotEmpty(messageTypes)) {
            QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", messageTypes);
            filterCheck.and(filterMessageType);
        }
        if (submitted != null) {
            QFilter submitFilter = new QFilter("entryentity.submitted", "=", submitted.getValue());
            filterCheck.and(submitFilter);
        }
        DynamicObjectCollection checkRecordCols = QueryServiceHelper.query("bfqc_qualitymsgrecord",
                "point,qualitycheck,ischeckok,entryentity.message message,entryentity.datetime datetime,entryentity.messagetype messagetype,entryentity.usercheck.id usercheckid, entryentity.usercheck.useropenid useropenid, entryentity.usercheck.name usercheckname, entryentity.submitted submitted",
                new QFilter[] { filterPoint, filterCheck }, "entryentity.datetime desc");
        // Rows arrive newest first, so keeping only the first row per point yields each point's
        // most recent matching entry. Example: point 7 with rows dated 10:05 and 09:30 maps to the
        // 10:05 row. The map is empty, never null, when nothing matches.
        Map<Long, DynamicObject> retMap = new HashMap<>(8);
        if (CollectionUtils.isNotEmpty(checkRecordCols)) {
            for (DynamicObject item : checkRecordCols) {
                if (!retMap.containsKey(item.getLong("point"))) {
                    retMap.put(item.getLong("point"), item);
                }
            }
        }
        return retMap;
    }

    public static List<Map<String, Object>> formatToWfApprovalRecord(Long pointId, Long taskId) {
        List<Map<String, Object>> approvalRecordItems = new ArrayList<>();
        // 查询所有已经提交的操作，并按照时间逆序
        DynamicObjectCollection checkRecordCols = getAllSubmitMsgRecord(pointId, taskId);
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (CollectionUtils.isNotEmpty(checkRecordCols)) {
            for (DynamicObject row : checkRecordCols) {
                // Each record becomes its own group with a single child. Every group is labelled
                // approved whatever the message type; only the child's decisionType varies.
                Map<String, Object> item = new HashMap<>();
                item.put("group", "approved");
                item.put("groupDecisionType", "approve");

                List<Map<String, Object>> childrenItems = new ArrayList<>();
                Map<String, Object> childrenItem = new HashMap<>();
                childrenItem.put("openId", row.get("useropenid"));

                // A user id of 0 skips the avatar lookup, so that child gets no avatar key at all.
                // Otherwise the returned path is used when it is non-empty, and COMMON_URL when it
                // is not.
                Long checkId = row.getLong("usercheckid");
                if (checkId != 0) {
                    Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(Collections.singletonList(checkId), true);
                    if (StringUtils.isNotEmpty(userAvatarPath.get(checkId))) {
                        childrenItem.put("avatar", userAvatarPath.get(checkId));
                    } else {
                        childrenItem.put("avatar", COMMON_URL);
                    }
                }
                childrenItem.put("userName", row.get("usercheckname"));

                // 根据不同的操作类型，返回不同的操作名称
                String submitType = row.getString("messagetype");
                String operation = getOperation(submitType);
                // 待定审批结果为审批时，实际上只有驳回会用到
                String decisionType = getDecisionType(submitType);

                // A missing datetime leaves time as null instead of a formatted string.
                Date currentTime = row.getDate("datetime");
                String timeStr = null;
                if (currentTime != null) {
                    timeStr = dateFormat.format(currentTime);
                }

                childrenItem.put("resultName", operation);
                childrenItem.put("decisionType", decisionType);
                childrenItem.put("time", timeStr);
                childrenItem.put("message", row.get("message"));

                childrenItems.add(childrenItem);

                item.put("children", childrenItems);
                approvalRecordItems.add(item);
            }
        }

        return approvalRecordItems;
    }

    /**
     * Maps a message type to a localized label whose %s is filled with a full-width colon, so the
     * label starts with that colon. For example, RECTIFY_2 yields the colon followed by the text
     * of key QualityMsgRecordUtil_2. Any type not listed, including null, falls to the generic
     * quality check label under key QualityMsgRecordUtil_0.
     */
    private static String getOperation(String messageType) {
        StringBuilder sbOperation = new StringBuilder();
        String colon = "：";
        if (ApprovalMsgTypeEnum.RECTIFY_1.getValue().equals(messageType)) {
            sbOperation.append(String.format(ResManager.loadKDString("%s整改【整改完成】", "QualityMsgRecordUtil_1", "fi-qitc-business"), colon));
        } else if (ApprovalMsgTypeEnum.RECTIFY_2.getValue().equals(messageType)) {
            sbOperation.append(String.format(ResManager.loadKDString("%s整改【申诉】", "QualityMsgRecordUtil_2", "fi-qitc-business"), colon));
        } else if (ApprovalMsgTypeEnum.REVIEW_1.getValue().equals(messageType)) {
            sbOperation.append(String.format(ResManager.loadKDString("%s复核【整改通过】", "QualityMsgRecordUtil_3", "fi-qitc-business"), colon));
        } else if (ApprovalMsgTypeEnum.REVIEW_2.getValue().equals(messageType)) {
            sbOperation.append(String.format(ResManager.loadKDString("%s复核【申诉通过】", "QualityMsgRecordUtil_4", "fi-qitc-business"), colon));
        } else if (ApprovalMsgTypeEnum.REVIEW_3.getValue().equals(messageType)) {
            sbOperation.append(String.format(ResManager.loadKDString("%s复核【退回整改】", "QualityMsgRecordUtil_5", "fi-qitc-business"), colon));
        } else if (ApprovalMsgTypeEnum.REVIEW_4.getValue().equals(messageType)) {
            sbOperation.append(String.format(ResManager.loadKDString("%s复核【质检不合格】", "QualityMsgRecordUtil_6", "fi-qitc-business"), colon));
        } else {
            sbOperation.append(String.format(ResManager.loadKDString("%s质检", "QualityMsgRecordUtil_0", "fi-qitc-business"), colon));
        }
        return sbOperation.toString();
    }

    /**
     * Only REVIEW_3 produces reject; every other type, including null or unknown ones, is approve.
     */
    private static String getDecisionType(String messageType) {
        String decisionType = "approve";
        if (ApprovalMsgTypeEnum.REVIEW_3.getValue().equals(messageType)) {
            decisionType = "reject";
        }
        return decisionType;
    }

}
