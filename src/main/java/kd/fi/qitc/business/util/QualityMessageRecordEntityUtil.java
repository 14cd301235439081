/*
 * Keeps one bfqc_qualitymsgrecord per check point and quality task and writes check results into
 * it. The two lookup methods run the same filtered load and map each point id to the first record
 * returned for it. saveMessage uses the latest-map lookup to find an existing record for each
 * input row's point, creating one when absent and reusing it for later rows of that point. It
 * sets the pass flag, overwrites the record's first entry with the message, time, type and
 * current user, and saves all touched records in one call.
 */
package kd.fi.qitc.business.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

@Deprecated
public class QualityMessageRecordEntityUtil {

    /**
     * This method and the next build identical filters and load calls and neither sorts, so
     * "first" means first in the order the load returns. messageTypes must not be null; an empty
     * list adds no type filter.
     */
    public static Map<Long,DynamicObject> getCheckPointRecordColOrderByTime(Set<Long>pointIds, Long taskId, List<String> messageTypes){
        QFilter filterPoint = new QFilter("point","in",pointIds);
        QFilter filterCheck = new QFilter("qualitycheck","=",taskId);
        QFilter filterMessageType = null;
        if(messageTypes.size()>1){
             filterMessageType = new QFilter("entryentity.messagetype","in",messageTypes);
        }else if(messageTypes.size()==1){
             filterMessageType = new QFilter("entryentity.messagetype","=",messageTypes.get(0));
        }
        if(filterMessageType!=null){
            filterCheck.and(filterMessageType);
        }
        DynamicObject[] checkRecords = BusinessDataServiceHelper.load("bfqc_qualitymsgrecord","point,qualitycheck,ischeckok, entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck",new QFilter[]{filterPoint,filterCheck});
        // Only the first record loaded for a point is kept and later ones for the same point are
        // ignored. The map is never null, only possibly empty.
        Map<Long,DynamicObject> retMap = new HashMap<>(8);
        if (checkRecords != null && checkRecords.length > 0) {
            for (DynamicObject item : checkRecords) {
                if(!retMap.containsKey(item.getLong("point"))){
                    retMap.put(item.getLong("point"),item);
                }
            }
        }
        return retMap;
    }
    /**
     * Same filters and load as the method above, giving the same point-to-record map.
     */
    public static Map<Long,DynamicObject> getCheckPointRecordColLatestMap(Set<Long>pointIds, Long taskId, List<String> messageTypes){
        QFilter filterPoint = new QFilter("point","in",pointIds);
        QFilter filterCheck = new QFilter("qualitycheck","=",taskId);
        QFilter filterMessageType = null;
        if(messageTypes.size()>1){
            filterMessageType = new QFilter("entryentity.messagetype","in",messageTypes);
        }else if(messageTypes.size()==1){
            filterMessageType = new QFilter("entryentity.messagetype","=",messageTypes.get(0));
        }

        if(filterMessageType!=null){
            filterCheck.and(filterMessageType);
        }
        DynamicObject[] checkRecords = BusinessDataServiceHelper.load("bfqc_qualitymsgrecord","point,qualitycheck,ischeckok, entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck",new QFilter[]{filterPoint,filterCheck});
        Map<Long,DynamicObject> retMap = new HashMap<>(8);
        if (checkRecords != null && checkRecords.length > 0) {
            for (DynamicObject item : checkRecords) {
                if(!retMap.containsKey(item.getLong("point"))){
                    retMap.put(item.getLong("point"),item);
                }
            }
        }
        return retMap;
    }
    public static void saveMessage(DynamicObjectCollection checkCols, Long taskId, String messageType) {
        // Nothing is loaded or saved unless checkCols has rows.
        if(CollectionUtils.isNotEmpty(checkCols)){
            RequestContext requestContext = RequestContext.get();
            Long currentUserId = requestContext.getCurrUserId();
            List<DynamicObject> checkRecordList = new ArrayList<>();
            Set<Long> pointIds = new HashSet<>();
            Map<Long,DynamicObject> batchRecordMap = new HashMap<>(8);
            // All point ids are gathered first so each lookup below can cover every point in the
            // batch.
            for (DynamicObject dy : checkCols) {
                pointIds.add((Long)dy.get("point.id"));
            }
            for (DynamicObject dy : checkCols) {
                Long pointId = (Long) dy.get("point.id");

                // The lookup runs once per input row over the whole point set, narrowed to this
                // messageType, and only the record for the current point is used. A record that an
                // earlier row of this batch loaded or created is reused, so a point gets one record.
                Map<Long,DynamicObject> messageRecordLatestMap = getCheckPointRecordColLatestMap(pointIds,taskId,Collections.singletonList(messageType));
                DynamicObject checkRecord = batchRecordMap.getOrDefault(pointId, messageRecordLatestMap.get(pointId));
                if(checkRecord==null) {
                    checkRecord = BusinessDataServiceHelper.newDynamicObject("bfqc_qualitymsgrecord");
                    // 关联检验点
                    checkRecord.set("point", pointId);
                    // 关联质检任务
                    checkRecord.set("qualitycheck", taskId);
                }
                // 检查结果
                checkRecord.set("ischeckok", dy.getBoolean("checksuccess"));
                // Each point contributes one record to the batch, whether it was loaded or newly
                // created; a later row for the same point overwrites it.
                if (batchRecordMap.put(pointId, checkRecord) == null) {
                    checkRecordList.add(checkRecord);
                }
                String message = dy.getString("checkinfo");
                DynamicObjectCollection entryCols = (DynamicObjectCollection) checkRecord.get("entryentity");
                // A new entry row is built up front but attached only when the record has no
                // entries. Otherwise the first existing entry is reused and overwritten, so this
                // method never grows a non-empty entry list.
                DynamicObject objEntry = new DynamicObject(entryCols.getDynamicObjectType());
                if (CollectionUtils.isEmpty(entryCols)) {
                    entryCols.add(objEntry);
                } else {
                    objEntry = entryCols.get(0);
                }
                //质检信息
                objEntry.set("message",message);
                //提交时间
                objEntry.set("datetime", new Date());
                //提交类型
                objEntry.set("messagetype", messageType);
                //操作人员
                objEntry.set("usercheck", currentUserId);
            }
            // All records are saved in a single call; the list has one record per point.
            if(CollectionUtils.isNotEmpty(checkRecordList)) {
                DynamicObject[] existedCheckRecordsArray = new DynamicObject[checkRecordList.size()];
                SaveServiceHelper.save(checkRecordList.toArray(existedCheckRecordsArray));
            }
        }
    }
    }
