/*
 * Runs the cad_taskprogresss form to completion for a roll-up and for a check-only run, then
 * checks the stored prices, check results and the form opened next. The checkType in calcParam
 * chooses the outcome: type 1 leads to the cad_stdcalcresult summary, type 2 to the task record.
 * Both load output.json as user 3000 in app sca.
 */
package kd.macc.cad.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class TaskProgresssPluginTest {
    @Test
    void rollUpCostsTheBomFromPurchasePricesAndOpensTheResultCounts() {
        String out = ShellRun.run("load output.json", "user 3000", "app sca",
                "open cad_taskprogresss form calcParam={\"costTypeId\":\"90\",\"checkType\":1,\"priceprecision\":2,"
                        + "\"calcDate\":\"2026-05-01\",\"matids\":[290010,290012],\"checkItemIdSet\":[100]}",
                "progress", "query cad_calcsimulationresult material,entryentity.stdprice",
                "query cad_calcpurprices material,entryentity.stdprice",
                "query cad_calccheckresult checkitem,checkresult,checkresultdesc");
        // When progress finishes, the progress form closes and the result form opens with 2
        // successes, 1 failed check and 2 failed materials.
        assertTrue(out.contains("form closed: cad_taskprogresss\nform shown: cad_stdcalcresult {successCount=2, "
                + "failCheckCount=1, remaindCheckCount=0, failMatCount=2"), out);
        assertTrue(out.contains("progress progressbar: 100 完成"), out);
        // Material 290010 gets stdprice 7 in the simulation result, while 290011 gets a purchase
        // price of 3.5, each as a single row.
        assertTrue(out.contains("{material=290010, entryentity.stdprice=7}\n1 rows"), out);
        assertTrue(out.contains("{material=290011, entryentity.stdprice=3.5}\n1 rows"), out);
        // Check item 100 fails with result 2 and names the materials it could not cost.
        assertTrue(out.contains("{checkitem=100, checkresult=2, checkresultdesc=物料P-292、R-293取不到成本。}"), out);
    }

    @Test
    void checkOnlyRunAsksBeforeClosingAndOpensTheCheckReport() {
        String out = ShellRun.run("load output.json", "user 3000", "app sca",
                "open cad_taskprogresss form calcParam={\"costTypeId\":\"90\",\"checkType\":2,"
                        + "\"calcDate\":\"2027-02-01\",\"matids\":[290012],\"checkItemIdSet\":[100,102]}",
                "close", "confirm No", "progress", "query cad_calccheckresult checkitem,checkresult");
        // Closing a check-only run asks first; after No the form is still there to run progress,
        // which then closes it and opens cad_calctaskrecord.
        assertTrue(out.contains("confirm: 关闭界面后需要在卷算报告中查询结果，是否继续？"), out);
        assertTrue(out.contains("form closed: cad_taskprogresss\nform shown: cad_calctaskrecord"), out);
        // Both ticked check items are stored with checkresult 0.
        assertTrue(out.contains("{checkitem=100, checkresult=0}\ncad_calccheckresult {checkitem=102, checkresult=0}"),
                out);
    }
}
