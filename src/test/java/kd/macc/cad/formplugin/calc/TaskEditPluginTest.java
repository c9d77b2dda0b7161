/*
 * Opens cad_calctaskrecord bills and checks the check and roll-up report layouts, drill-down from
 * error rows, repeated opening, and the update application flow. Tests load calc.json or
 * routing.json as user 3000 in app sca, and the later actions work on the record already opened.
 */
package kd.macc.cad.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class TaskEditPluginTest {
    @Test
    void checkReportListsTheCheckResultsAndDrillsDown() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_calctaskrecord bill 230101", "show",
                "show entryentity", "link errlog 0", "close", "link errlog 1");
        assertTrue(out.contains("hidden: [flexpanelap1, updatebillno, srccosttype"), out);
        // Each entry row shows a check item's result: item 100 has 2 failing rows and a tip, item
        // 101 has none.
        assertTrue(out.contains("taskdesc=100, taskstatus=5, tasktime=2, errlog=2 rows fail, sourcebill=2, taskid=100, "
                + "tip=Fix the BOM}"), out);
        assertTrue(out.contains("taskdesc=101, taskstatus=4, tasktime=1, errlog=, sourcebill=2, taskid=101, tip=}"), out);
        // Each errlog link opens cad_calccheckresult for the task and that row's check item.
        assertTrue(out.contains("form shown: cad_calccheckresult {taskId=230101, checkItem=100}"), out);
        assertTrue(out.contains("form shown: cad_calccheckresult {taskId=230101, checkItem=101}"), out);
    }

    @Test
    void reopenedRecordShowsItsRowsOnce() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_calctaskrecord bill 230101", "close",
                "open cad_calctaskrecord bill 230101", "close", "open cad_calctaskrecord bill 230101", "show", "close",
                "query cad_calctaskrecord billno,entryentity.taskdesc d");
        // Opening the same record three times still shows 2 entry rows, not repeated ones.
        assertTrue(out.contains("> show\nform cad_calctaskrecord: {id=230101, billno=T2,") && out.contains("entryentity=2 rows"), out);
        // The stored taskdesc stays 0, even though the form shows 100 and 101 for this record.
        assertTrue(out.contains("{billno=T2, d=0}"), out);
    }

    @Test
    void rollUpReportShowsItsCountsAndTime() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_calctaskrecord bill 230100", "show");
        // The roll-up record fills count labels and shows elapsed time as hh:mm:ss, e.g. 01:02:05.
        assertTrue(out.contains("labels: {labsuccesscount=3, labfailcount=1, labcheckfail=0, labusetime=01:02:05}"), out);
        assertTrue(out.contains("flexpanelap5"), out);
    }

    @Test
    void updateApplicationAsksThePeriodAndSavesTheSuccessfulMaterials() {
        String out = ShellRun.run("load routing.json", "user 3000", "app sca", "open cad_calctaskrecord bill 800062",
                "item tbmain updateapply", "close map:{\"periodid\":3023}",
                "query cad_costupdatenew srccosttype,targetcosttype,period,entryentity.material m,entryentity.lot l,"
                        + "entryentity.project p,entryentity.wbs w");
        // updateapply first asks for a period in cad_batmodifyperiod, passing the target cost type
        // 800061.
        assertTrue(out.contains("form shown: cad_batmodifyperiod {operatekey=updateapply, targgetCostType=800061}"), out);
        // Closing with periodid 3023 saves one update row from cost type 800060 to 800061 with the
        // material's lot, project and wbs.
        assertTrue(out.contains("{srccosttype=800060, targetcosttype=800061, period=3023, m=800030, l=L8, p=800065, "
                + "w=800064}\n1 rows"), out);
    }

    @Test
    void errorRowOpensTheCheckReportStartedInTheSameSecond() {
        String out = ShellRun.run("load routing.json", "user 3000", "app sca", "open cad_calctaskrecord bill 800062",
                "link errlog 0", "show");
        // Row 0's errlog link opens check record 800066 (billno T8C).
        assertTrue(out.contains("form cad_calctaskrecord: {id=800066, billno=T8C"), out);
    }
}
