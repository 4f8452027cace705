/* Stand-in for the base service's distributed-task helper: terminating a task marks its stored wtc_task rows terminated. */
package kd.wtc.wtbs.business.task.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;

public class WTCDistributeTaskHelper {
    /** Task rows: id (task id), entity (business entity of the task), status (WTCTaskStatus name). */
    public static final String TASK_ENTITY = "wtc_task";

    /** Marks the task of the given business entity as TERMINATED. */
    public static void terminateTask(long taskId, String entity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(TASK_ENTITY);
        DynamicObject[] tasks = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", taskId),
                new QFilter("entity", "=", entity)});
        for (DynamicObject task : tasks) {
            task.set("status", WTCTaskStatus.TERMINATED.name());
        }
        helper.update(tasks);
    }
}
