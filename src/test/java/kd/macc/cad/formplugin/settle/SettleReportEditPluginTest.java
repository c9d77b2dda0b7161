/*
 * Drives the settlement report bill through row clicks and row operations. Each test checks which
 * actions a task row offers and what happens when one runs: link jumps, confirming a warning,
 * recalculating a failed task, cancelling a waiting one, refusal outside the current period, auto
 * refresh, and stopping a restore recalc. Operations act on the sub-entry row clicked last.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class SettleReportEditPluginTest {
    @Test
    void rowsOfferTheirActionsAndJumpLinks() {
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlereport bill 200400", "show",
                "rowclick subentryentity 0", "op link2", "open cad_settlereport bill 200400", "rowclick subentryentity 0",
                "op link1");
        // In report 200400, row 0 offers link1 and link2 with their captions, while row 1 offers
        // only confirm.
        assertTrue(out.contains("operatecolunm row 0: [link1 Cost reports, link2 Report 200100]\n"
                + "operatecolunm row 1: [confirm]"), out);
        // link2 opens report 200100. link1, after the bill is reopened, lists cost reports
        // filtered on colobj.
        assertTrue(out.contains("form shown: cad_colreport {pkId=200100}"), out);
        assertTrue(out.contains("list filter: colobj = 'costobj'\nlist shown: cad_colreport [200103, 200102, 200100]"), out);
    }

    @Test
    void confirmingTheWarningRunsTheRestToTheEnd() {
        // Confirming the warning on sub-row 1 lets the remaining tasks run, so the report ends at
        // status 2 and progress 100.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlereport bill 200400",
                "rowclick subentryentity 1", "op confirm", "query cad_settlereport id,status,progress");
        assertTrue(out.contains("cad_settlereport {id=200400, status=2, progress=100}"), out);
    }

    @Test
    void taskOfAGoneInstanceFailsAndCanBeRecalculated() {
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlereport bill 200402", "show",
                "rowclick subentryentity 0", "op recalc", "query cad_settlereport id,status,progress");
        // Opening 200402 reports that the Close task's service restarted and marks that task
        // failed. Row 0 then offers confirm and recalc, and the recalc runs the report to progress
        // 100.
        assertTrue(out.contains("error: 执行项：Close，服务异常重启，设置执行项执行状态为失败。"), out);
        assertTrue(out.contains("operatecolunm row 0: [confirm, recalc]\noperatecolunm row 1: [cancel]"), out);
        assertTrue(out.contains("cad_settlereport {id=200402, status=2, progress=100}"), out);
    }

    @Test
    void cancelledWaitingTaskIsNotExecuted() {
        // Entry row 1 shows task 200421, which offers only cancel. After the cancel, its substatus
        // reads 6.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlereport bill 200400",
                "rowclick entryentity 1", "show", "rowclick subentryentity 0", "op cancel",
                "query cad_settlereport entryentity.subentryentity.id,entryentity.subentryentity.substatus");
        assertTrue(out.contains("operatecolunm row 0: [cancel]"), out);
        assertTrue(out.contains("entryentity.subentryentity.id=200421, entryentity.subentryentity.substatus=6}"), out);
    }

    @Test
    void pastPeriodReportRefusesTaskActions() {
        // Report 200401 is not in its book's current period, so recalc is refused and the
        // operation is cancelled.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlereport bill 200401",
                "rowclick subentryentity 0", "op recalc");
        assertTrue(out.contains("error: 非账簿当前期间，不允许操作。\nop recalc: cancelled"), out);
    }

    @Test
    void refreshesWhileTasksWaitUntilAutoRefreshIsClosed() {
        // The progress command runs the 5 second countdown, and when it ends the bill refreshes.
        // The second bar_closeautorefresh only gives a tip, and the later progress prints nothing
        // before show.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlereport bill 200400", "progress",
                "item tbmain bar_closeautorefresh", "item tbmain bar_closeautorefresh", "progress", "show");
        assertTrue(out.contains("countdown end: countdownap (5s)\nop refresh: success"), out);
        assertTrue(out.contains("tip: 已关闭自动刷新，请勿重复提交。\n> progress\n> show"), out);
    }

    @Test
    void stoppingARunningRestoreRecalcStopsItsTaskRecord() {
        // ver8.json adds report 1120050. Cancelling its task first asks and reports the operation
        // cancelled, then Yes saves task record 1120060 with status 6.
        String out = ShellRun.run("user 1", "load settle.json", "load ver8.json", "app sca", "open cad_settlereport bill 1120050",
                "rowclick entryentity 0", "rowclick subentryentity 0", "op cancel", "confirm Yes",
                "query sca_taskrecord status");
        assertTrue(out.contains("op cancel: cancelled\n> confirm Yes\nsaved sca_taskrecord 1120060"), out);
        assertTrue(out.contains("sca_taskrecord {status=6}"), out);
    }
}
