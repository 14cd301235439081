/*
 * Checks how AttachmentEntityUtil keeps the attachments of a task as entries of one
 * bfqc_attachment record, each with an attachment id and a type. JUnit 4 builds a new instance for
 * each test method, so the field initializers sign in a new user and create a new task for every
 * test.
 */
package kd.fi.qitc.business.util;

import static kd.fi.qitc.TestRecords.newId;
import static kd.fi.qitc.TestRecords.row;
import static kd.fi.qitc.TestRecords.rows;
import static kd.fi.qitc.TestRecords.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentEntityUtilTest {
    private final long userId = signIn("uploader", null);
    private final Long taskId = newId("bfqc_task");

    /**
     * Each id becomes a row with only fbasedataid_id, the field saveAttachments reads as the
     * attachment id.
     */
    private void saveAttachments(String type, long... ids) {
        DynamicObjectCollection attachments = rows();
        for (long id : ids) {
            attachments.add(row("fbasedataid_id", id));
        }
        AttachmentEntityUtil.saveAttachments(attachments, taskId, type);
    }

    @Test
    public void saveAttachmentsKeepsTheEntriesOfOneTypeInStepWithTheList() {
        // Traced: A {1,2}, then B {3}, then A {2,4}. Type A's 1 is dropped, 2 is kept and
        // refreshed, and 4 is added, leaving the entries 2A, 3B, 4A in that order. Only the
        // refreshed entry gets a modifytime, and both A entries carry the signed-in user.
        saveAttachments("A", 1, 2);
        saveAttachments("B", 3);
        saveAttachments("A", 2, 4);

        DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bfqc_attachment", "id", new QFilter("taskid", "=", taskId).toArray());
        DynamicObjectCollection entries = attachment.getDynamicObjectCollection("entryentity");
        assertArrayEquals(new Object[] { "2A", "3B", "4A" },
                entries.stream().map(entry -> entry.getLong("attachmentid") + entry.getString("attachmenttype")).toArray());
        assertNotNull("an id already there is refreshed", entries.get(0).getDate("modifytime"));
        assertNull(entries.get(2).getDate("modifytime"));
        assertArrayEquals(new long[] { userId, userId }, new long[] { entries.get(0).getLong("userid"), entries.get(2).getLong("userid") });
    }

    @Test
    public void getAttachmentIdListGivesTheIdsOfAllOrSomeTypes() {
        saveAttachments("A", 1);
        saveAttachments("B", 2);
        saveAttachments("C", 3);

        // null types means all types. A type with no entries, or a task with none, gives null
        // rather than an empty array.
        assertArrayEquals(new Object[] { 1L, 2L, 3L }, AttachmentEntityUtil.getAttachmentIdList(taskId, null));
        assertArrayEquals(new Object[] { 2L }, AttachmentEntityUtil.getAttachmentIdList(taskId, Collections.singletonList("B")));
        assertArrayEquals(new Object[] { 1L, 3L }, AttachmentEntityUtil.getAttachmentIdList(taskId, Arrays.asList("A", "C")));
        assertNull(AttachmentEntityUtil.getAttachmentIdList(taskId, Collections.singletonList("D")));
        assertNull(AttachmentEntityUtil.getAttachmentIdList(newId("bfqc_task"), null));
    }
}
