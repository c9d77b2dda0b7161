/*
 * Checks the cad_plannedoutputbill list through shell scripts: bringing in production order
 * entries, changing a booking date and the delete confirm that follows, the colreport filter, and
 * search-up to orders or order logs.
 */
package kd.macc.cad.formplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlannedOutputBillListPluginTest {
    @Test
    void importBringsInEachNewOrderEntryOfTheCostCenterOnce() {
        // The first import uses manufacturebillbulking and answers Yes to open the report; a
        // second run with manufacturebillcover then finds no order left to bring in.
        String out = ShellRun.run("load output.json", "user 3000", "app aca",
                "open cad_plannedoutputbill list org=3004", "item toolbar manufacturebillbulking",
                "progress", "progress", "progress", "confirm Yes",
                "query cad_plannedoutputbill billno,costcenter,costobject,baseunit,qty,source,srcbilltype,sourcebill",
                "open cad_plannedoutputbill list org=3004", "item toolbar manufacturebillcover",
                "progress", "progress", "progress");
        assertTrue(out.contains("confirm: 成功引入1张计划产量单，是否查看归集报告？"), out);
        // Yes must open a cad_colreport form; its id is not checked.
        assertTrue(out.contains("> confirm Yes\nform shown: cad_colreport {id="), out);
        assertTrue(out.contains("{billno=MO-290-290051, costcenter=3062, costobject=290040, baseunit=290001, qty=10, "
                + "source=3, srcbilltype=pom_mftorder, sourcebill=290051}\n3 rows"), out);
        assertTrue(out.contains("tip: 没有可引入的生产工单。"), out);
    }

    @Test
    void bookingDateIsChangedFromTheLatestPeriodAndItsDeleteAsksFirst() {
        // bizdate_modify first runs with nothing selected and is cancelled with a message; with
        // 290071 selected it opens cad_bizdatemodify, and closing that form with a date hands back
        // the new booking date.
        String out = ShellRun.run("load output.json", "user 3000", "app aca",
                "open cad_plannedoutputbill list org=3004", "op bizdate_modify", "select 290071", "op bizdate_modify",
                "close date:2026-05-10", "query cad_plannedoutputbill billno,bizdate,isbizdatemodify",
                "select 290071", "item toolbar tbldel", "confirm Yes", "query cad_plannedoutputbill billno");
        assertTrue(out.contains("message: 请选择需要修改记账日期的单据。\nop bizdate_modify: cancelled"), out);
        assertTrue(out.contains("form shown: cad_bizdatemodify {beginDate=Fri May 01 00:00:00 UTC 2026}"), out);
        assertTrue(out.contains("success: 修改记账日期成功。"), out);
        assertTrue(out.contains("{billno=PO-N, bizdate=2026-05-10, isbizdatemodify=true}"), out);
        // Deleting a bill whose booking date was changed asks first, and after Yes only PO-M is
        // left.
        assertTrue(out.contains("confirm: 单据PO-N已修改记账日期。\r\n请确认是否继续删除。"), out);
        assertTrue(out.contains("op delete: success\n> query cad_plannedoutputbill billno\n"
                + "cad_plannedoutputbill {billno=PO-M}\n1 rows"), out);
    }

    @Test
    void searchUpNeedsAnImportedBillAndReportListIsForPlannedOutput() {
        String out = ShellRun.run("load output.json", "user 3000", "app aca",
                "open cad_plannedoutputbill list org=3004", "item toolbar searchup", "select 290070",
                "item toolbar searchup", "item toolbar colreport");
        assertTrue(out.contains("tip: 请选择需要上查的计划产量归集单据。"), out);
        assertTrue(out.contains("tip: 该单据不是来源内部系统引入，不能上查。"), out);
        // colreport on this list filters on colobj 'plan', where the factned list uses 'factned'.
        assertTrue(out.contains("list filter: colobj = 'plan' AND appnum = 'aca' AND org.id = '3004'"), out);
    }

    @Test
    void searchUpOpensTheOrdersOfTheSelectedBills() {
        String out = ShellRun.run("load collectsources.json", "user 3000", "app aca", "open cad_plannedoutputbill list org=3004",
                "select 600050 600051", "item toolbar searchup");
        // Two selected bills open one pom_mftorder list holding both of their orders.
        assertTrue(out.contains("list shown: pom_mftorder [600030, 600032]"), out);
    }

    @Test
    void searchUpOpensTheLogOfALogSourcedBill() {
        String out = ShellRun.run("load collectsources.json", "load ver8.json", "user 3000", "app aca",
                "open cad_plannedoutputbill list org=3004", "select 1120001", "item toolbar searchup");
        // With ver8.json loaded, bill 1120001 is sourced from an order log, so search-up opens
        // pom_xmftorderlog with an empty useorgIdFilter.
        assertTrue(out.contains("list shown: pom_xmftorderlog [1120010] {useorgIdFilter=[]}"), out);
    }
}
