// Stand-in for the host platform: background tasks of the costing apps, run at once in the caller's thread.
package kd.bos.ext.macc.thread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MaccThreadHelper {
    private static final Log LOG = LogFactory.getLog(MaccThreadHelper.class);

    /** Runs the task to its end before returning; a failure is logged, as a pool would, not thrown. */
    public static void execute(Runnable task, MaccTaskType type) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("background task " + type + " failed: " + e);
            LOG.error(e);
        }
    }
}
