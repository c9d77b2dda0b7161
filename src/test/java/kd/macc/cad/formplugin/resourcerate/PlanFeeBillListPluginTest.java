/*
 * Checks the plan fee collection list on the planrate.json data, with user 3000 under app sca. The
 * list filter is limited to the book's period type, and deletion is guarded by the enabled period
 * and by existing allocations. The system import collects fees by config and makes each source
 * into a bill only once. The search-up and collection report buttons open the related lists.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanFeeBillListPluginTest {
    /**
     * Builds the command list from five fixed setup lines and then the caller's lines. The array
     * is sized lines.length + 5, so the copy at offset 5 fills the rest exactly. Only the searched
     * org varies between tests.
     */
    private static String run(String org, String... lines) {
        String[] all = new String[lines.length + 5];
        all[0] = "load planrate.json";
        all[1] = "user 3000";
        all[2] = "app sca";
        all[3] = "open cad_planfeebill list";
        all[4] = "search org.id " + org;
        System.arraycopy(lines, 0, all, 5, lines.length);
        return ShellRun.run(all);
    }

    @Test
    void listShowsTheCostAccountsPeriodType() {
        String out = run("3004");
        // Period type 30 comes from the searched org's cost account. The rows are listed in
        // descending id order.
        assertTrue(out.contains("list filter: period.periodtype = 30 AND org.id = '3004'"), out);
        assertTrue(out.contains("list rows: [300703, 300702, 300701]"), out);
    }

    @Test
    void deleteKeepsOtherPeriodsAndAsksForAllocatedBills() {
        // 300702 lies outside the enabled period, so its delete is refused outright. Deleting
        // 300701 and 300703 asks for a confirm because 300701 already has an allocation bill.
        // After Yes, only 300702 is left.
        String out = run("3004", "select 300702", "item toolbar tbldel",
                "select 300701 300703", "item toolbar tbldel", "confirm Yes", "query cad_planfeebill id");
        assertTrue(out.contains("error: 不能删除不在“启用期间”中的计划费用归集单。"), out);
        assertTrue(out.contains("confirm: 归集单PF300701已经生成了分配单，删除需要重新进行费用分配，确认删除？"), out);
        assertTrue(out.contains("cad_planfeebill {id=300702}\n1 rows"), out);
    }

    @Test
    void sysImportCollectsByConfigOnce() {
        // The query runs between the two imports. The bill from source 300631 must be stored
        // already submitted (status B) with amount 120.
        String out = run("300800", "item toolbar sysimport", "progress",
                "query cad_planfeebill org,period,planscheme,costcenter,totalamount,billstatus,srcbilltype,srcbillid,"
                        + "sourcetype,entryentity.amount",
                "item toolbar sysimport", "progress");
        assertTrue(out.contains("message: 成功生成1张单据。"), out);
        assertTrue(out.contains("提交成功1张。"), out);
        assertTrue(out.contains("{org=300800, period=3023, planscheme=300002, costcenter=300803, totalamount=120, "
                + "billstatus=B, srcbilltype=aca_matusecollect, srcbillid=300631, sourcetype=CONFIG, "
                + "entryentity.amount=120}"), out);
        // Source 300632 must never be imported. The second import must end with the no-data error.
        assertFalse(out.contains(", srcbillid=300632,"), out);
        assertTrue(out.contains("error: 未找到符合条件的数据。"), out);
    }

    @Test
    void searchUpOpensTheSourceBills() {
        // The two searches must produce both outcomes: a tip that there is no source bill, and the
        // source list opened with 300631 and 300632.
        String out = run("3004", "select 300701 300702", "item toolbar searchup", "select 300703",
                "item toolbar searchup");
        assertTrue(out.contains("tip: 该计划费用归集没有来源单据。"), out);
        assertTrue(out.contains("list shown: aca_matusecollect [300631, 300632]"), out);
    }

    @Test
    void collectionReportsListTheImportsReports() {
        // After an import, the collection report list is filtered by app and org and must list the
        // report row the import created.
        String out = run("300800", "item toolbar sysimport", "progress", "item toolbar colreport",
                "query cad_mfgfee_report org,appnum");
        assertTrue(out.contains("list filter: appnum = 'sca' AND org.id = '300800'\nlist shown: cad_mfgfee_report [1"), out);
        assertTrue(out.contains("cad_mfgfee_report {org=300800, appnum=sca}\n1 rows"), out);
    }
}
