/*
 * Opens the cad_stdcalcresult form with fixed task and count parameters and checks its labels, the
 * task records its buttons open, and the parameters each report button passes on. All tests share
 * the OPEN command and load calc.json as user 3000 in app sca.
 */
package kd.macc.cad.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class StandCostCalResultPluginTest {
    /**
     * Every test opens the result form with cost type 230003, task 230100, check task 230101, 2
     * successes and 1 failed material.
     */
    private static final String OPEN = "open cad_stdcalcresult form costTypeId=230003 taskId=230100 checkTaskId=230101"
            + " successCount=2 failMatCount=1";

    @Test
    void summaryAndTaskReports() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", OPEN, "show", "click btncaclresutl", "show",
                "close", "click btncheckresutl", "show");
        assertTrue(out.contains("costtype=230003, checktask=230101, task=230100"), out);
        // successCount and failMatCount go straight into their labels, while both check counts
        // show 0.
        assertTrue(out.contains("labremcheckcount=0, labsuccesscount=2, labfailcheckcount=0, labfailmatcount=1"), out);
        // btncaclresutl opens task record 230100, and btncheckresutl opens the check task 230101.
        assertTrue(out.contains("form cad_calctaskrecord: {id=230100, billno=T1"), out);
        assertTrue(out.contains("form cad_calctaskrecord: {id=230101, billno=T2"), out);
    }

    @Test
    void standardCostReportsGetTheTasksMaterials() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", OPEN, "click btnstdcostrpt", "close",
                "click btnstdcostlevelrpt", "close", "click btnfinalstdanalysisrpt");
        // The materials come in the order 230121, 230120, with configured code and track number
        // ids listed position by position, plus the calcrecord and a cost type filter.
        assertTrue(out.contains("form shown: cad_stdrpt {matIds=[230121,230120], configuredCodeIds=[0,230140], "
                + "trackNumberIds=[0,230150], calcrecord=REC-1} filter [costtype = 230003"), out);
        assertTrue(out.contains("form shown: cad_stdcostlevelrptnew {matIds=[230121,230120]"), out);
        // The level report's parameters also carry a materialgrpstd id.
        assertTrue(out.contains("\"materialgrpstd\":730148448254487552"), out);
        assertTrue(out.contains("form shown: cad_finalstdanalysisrpt {fromType=calc"), out);
        // The final analysis report filters on costtype_a rather than costtype.
        assertTrue(out.contains("filter [costtype_a = 230003"), out);
    }

    @Test
    void finalStandardCostReportOpensForTheTasksMaterials() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", OPEN, "click btnfinalstdrpt");
        // The final standard cost report gets the same two materials in the same order.
        assertTrue(out.contains("form shown: cad_finalstdrpt {matIds=[230121,230120]"), out);
    }
}
