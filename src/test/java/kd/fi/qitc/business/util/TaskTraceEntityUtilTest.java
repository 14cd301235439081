/*
 * Tests TaskTraceEntityUtil, which writes task state changes as bfqc_tasktracker rows and finds
 * who last made a given kind of change. Each test builds change maps for one saved task and saves
 * them singly or as a list. It then reads the rows back through traces() in operationtime order,
 * or asks getRecentlyOperator for an operator id.
 */
package kd.fi.qitc.business.util;

import static kd.fi.qitc.TestRecords.save;
import static kd.fi.qitc.TestRecords.signIn;
import static kd.fi.qitc.TestRecords.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskTraceEntityUtilTest {
    /**
     * Saved anew for each test instance; its name is the topic the tracker should fall back on
     * when a change has no topic.
     */
    private final Long taskId = save("bfqc_task", "name", "December vouchers").getLong("id");

    /**
     * Every change carries the same status move from "1" to "2"; only operation and topic vary,
     * and a null topic is put into the map as null.
     */
    private Map<String, Object> change(String operation, String topic) {
        Map<String, Object> change = new HashMap<>();
        change.put("taskid", taskId);
        change.put("operation", operation);
        change.put("topic", topic);
        change.put("oldtaskstatus", "1");
        change.put("newtaskstatus", "2");
        return change;
    }

    private DynamicObjectCollection traces() {
        // Sorting by ascending operationtime lets the assertions index rows in the order the
        // changes were saved; the tests call tick() between saves they compare by time.
        return QueryServiceHelper.query("bfqc_tasktracker", "topic,operation,operator,oldtaskstatus,newtaskstatus",
                new QFilter("taskid", "=", taskId).toArray(), "operationtime asc");
    }

    @Test
    public void saveStateChangeLogsEachChangeWithTheTaskNameAsDefaultTopic() {
        long userId = signIn("tracer", null);
        // First the single-map overload with a null topic, then the list overload with two
        // changes. Three rows are expected, the first titled with the task name and credited to
        // the signed-in user.
        TaskTraceEntityUtil.saveStateChange(change("submit", null));
        tick();
        TaskTraceEntityUtil.saveStateChange(Arrays.asList(change("audit", "checked"), change("close", "closed")));

        DynamicObjectCollection traces = traces();
        assertEquals(3, traces.size());
        assertEquals("December vouchers", traces.get(0).getString("topic"));
        assertEquals("submit", traces.get(0).getString("operation"));
        assertEquals(userId, traces.get(0).getLong("operator"));
        assertEquals("2", traces.get(0).getString("newtaskstatus"));
        assertEquals("checked", traces.get(1).getString("topic"));
        assertEquals("closed", traces.get(2).getString("topic"));
    }

    @Test
    public void getRecentlyOperatorGivesTheNewestMatchingOperator() {
        // First and second both submit, then third audits. So the newest submit is second's,
        // reject matches nothing and gives null, and a null operation list matches any operation,
        // making third's audit the newest.
        signIn("first", null);
        TaskTraceEntityUtil.saveStateChange(change("submit", "t"));
        tick();
        long second = signIn("second", null);
        TaskTraceEntityUtil.saveStateChange(change("submit", "t"));
        tick();
        long third = signIn("third", null);
        TaskTraceEntityUtil.saveStateChange(change("audit", "t"));

        assertEquals(Long.valueOf(second), TaskTraceEntityUtil.getRecentlyOperator(taskId, Collections.singletonList("submit")));
        assertNull(TaskTraceEntityUtil.getRecentlyOperator(taskId, Collections.singletonList("reject")));
        assertEquals(Long.valueOf(third), TaskTraceEntityUtil.getRecentlyOperator(taskId, null));
    }
}
