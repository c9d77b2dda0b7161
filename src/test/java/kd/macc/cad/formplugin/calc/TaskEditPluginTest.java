package kd.macc.cad.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class TaskEditPluginTest {
    @Test
    void checkReportListsTheCheckResultsAndDrillsDown() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_calctaskrecord bill 230101", "show",
                "link errlog 0", "close", "link errlog 1");
        assertTrue(out.contains("hidden: [flexpanelap1, updatebillno, srccosttype"), out);
        assertTrue(out.contains("entryentity=2 rows"), out);
        assertTrue(out.contains("form shown: cad_calccheckresult {taskId=230101, checkItem=100}"), out);
        assertTrue(out.contains("form shown: cad_calccheckresult {taskId=230101, checkItem=101}"), out);
    }

    @Test
    void reopenedRecordShowsItsRowsOnce() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_calctaskrecord bill 230101", "close",
                "open cad_calctaskrecord bill 230101", "close", "open cad_calctaskrecord bill 230101", "show", "close",
                "query cad_calctaskrecord billno,entryentity.taskdesc d");
        assertTrue(out.contains("> show\nform cad_calctaskrecord: {id=230101, billno=T2,") && out.contains("entryentity=2 rows"), out);
        assertTrue(out.contains("{billno=T2, d=0}"), out);
    }

    @Test
    void rollUpReportShowsItsCountsAndTime() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_calctaskrecord bill 230100", "show");
        assertTrue(out.contains("labels: {labsuccesscount=3, labfailcount=1, labcheckfail=0, labusetime=01:02:05}"), out);
        assertTrue(out.contains("flexpanelap5"), out);
    }
}
