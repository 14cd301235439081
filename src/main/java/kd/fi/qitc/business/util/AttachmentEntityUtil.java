/*
 * Reads and writes the attachment list kept for each quality task in a single bfqc_attachment
 * record. Each entry row holds one attachment id with its type, uploader and timestamps.
 * getAttachmentIdList flattens a task's entry ids, optionally narrowed to some types.
 * saveAttachments syncs the entries of one type with an incoming collection: ids already present
 * get a new modify time, unseen ids become new rows, and rows of that type missing from the input
 * are dropped before the record is saved.
 */
package kd.fi.qitc.business.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentEntityUtil {
    private static final Log log = LogFactory.getLog(AttachmentEntityUtil.class);

    /**
     * Returns null rather than an empty array when nothing matches. A null type list adds no type
     * filter; one type uses an equality filter and several types use an in filter.
     */
    public static Object[] getAttachmentIdList(Long taskId, List<String> attachmentTypeList) {
        QFilter filterId = new QFilter("taskid", "=", taskId);
        if(attachmentTypeList != null) {
            QFilter filterType = null;
            if (attachmentTypeList.size() > 1) {
                filterType = new QFilter("entryentity.attachmenttype", "in", attachmentTypeList);
            } else if (attachmentTypeList.size() == 1) {
                filterType = new QFilter("entryentity.attachmenttype", "=", attachmentTypeList.get(0));
            }
            filterId.and(filterType);
        }
        DynamicObjectCollection cols = QueryServiceHelper.query(
                "bfqc_attachment",
                "entryentity.attachmentid",
                filterId.toArray());
        if(CollectionUtils.isEmpty(cols)) {
            return null;
        }
        // Each returned row carries one entry's attachment id, read back under the same field path
        // that was selected.
        Object[] ret = new Object[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            ret[i] = cols.get(i).get("entryentity.attachmentid");
        }
        return ret;
    }

    public static void saveAttachments(DynamicObjectCollection attachmentCols, Long taskId, String attachmentType) {
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = requestContext.getCurrUserId();
        QFilter filterTaskId = new QFilter("taskid", "=", taskId);

        // At most one attachment record per task is loaded; when none exists a fresh one is
        // created with the task id, so the entries below have a collection to join.
        DynamicObject attachmentDy = BusinessDataServiceHelper.loadSingle("bfqc_attachment",
                "id,taskid,entryentity.attachmentid,entryentity.attachmenttype, entryentity.userid,entryentity.createtime,entryentity.modifytime",
                filterTaskId.toArray());
        if(attachmentDy==null) {
            attachmentDy = BusinessDataServiceHelper.newDynamicObject("bfqc_attachment");
            attachmentDy.set("taskid", taskId);
        }

        DynamicObjectCollection oldAttachmentCols = (DynamicObjectCollection) attachmentDy.get("entryentity");
        // Collects every incoming id so the removal pass can tell which existing rows of this type
        // are still wanted.
        Set<Long> allNewEntryIds = new HashSet<>();
        for (DynamicObject item : attachmentCols) {
            Long attachmentId = item.getLong("fbasedataid_id");
            boolean isNew = true;
            if (!CollectionUtils.isEmpty(oldAttachmentCols)) {
                for (DynamicObject oldAttachment : oldAttachmentCols) {
                    long oldAttachmentId = oldAttachment.getLong("attachmentid");
                    // Matching is by attachment id only, regardless of type; a match refreshes
                    // modifytime and keeps the original uploader, type and create time.
                    if(oldAttachmentId == attachmentId) {
                        oldAttachment.set("modifytime", new Date());
                        isNew = false;
                        break;
                    }
                }
            }
            if (isNew) {
                DynamicObject objentry = new DynamicObject(oldAttachmentCols.getDynamicObjectType());
                objentry.set("attachmentid", attachmentId);
                objentry.set("attachmenttype", attachmentType);
                objentry.set("userid", currentUserId);
                objentry.set("createtime", new Date());
                oldAttachmentCols.add(objentry);
            }
            allNewEntryIds.add(attachmentId);
        }
        // Removal runs after all additions and only touches rows whose type equals attachmentType,
        // so entries of other types survive. Example: stored ids 1 and 2 of type A and 3 of type
        // B, input ids 2 and 4 with type A: 2 is refreshed, 4 is added as A, 1 is removed and 3 is
        // kept.
        if (!CollectionUtils.isEmpty(oldAttachmentCols)) {
            // An explicit Iterator lets rows be removed while walking the collection without a
            // concurrent modification error.
            Iterator<DynamicObject> it = oldAttachmentCols.iterator();
            while(it.hasNext()){
                DynamicObject next = it.next();
                Long id = next.getLong("attachmentid");
                String type = next.getString("attachmenttype");
                if(type.equals(attachmentType) && !allNewEntryIds.contains(id)) {
                    it.remove();
                }
            }
        }
        attachmentDy.set("entryentity", oldAttachmentCols);
        SaveServiceHelper.save(new DynamicObject[] {attachmentDy});
        log.info("附件保存成功，任务id：" + taskId);
    }
}
