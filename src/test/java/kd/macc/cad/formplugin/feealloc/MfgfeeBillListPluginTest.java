/*
 * Tests the fee collection list with the planalloc fixture. System import builds submitted fee
 * bills from configured sources for the current org. Delete refuses past periods and asks before
 * removing bills that are already allocated. The list and report filters follow the panel's book,
 * period type and permitted factories.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgfeeBillListPluginTest {
    @Test
    void formulaImportCollectsTheConfiguredSourceIntoSubmittedFeeBills() {
        // The import creates and submits one bill with status B and the mapped source type and id.
        // The 999 source row belongs to another org and must not appear, and a collection report
        // row is written for org 3004.
        String out = ShellRun.run("load planalloc.json", "user 3000", "app sca", "open cad_mfgfeebill list",
                "search org.id 3004", "item toolbar sysimport", "progress",
                "query cad_mfgfeebill org,costaccount,period,costcenter,totalamount,srcbilltype,srcbillid,billstatus",
                "query cad_mfgfee_report org");
        assertTrue(out.contains("message: 成功生成1张单据。") && out.contains("提交成功1张。"), out);
        // 组织 3004 的来源行按配置映射；其他组织的来源行不引入
        assertTrue(out.contains("{org=3004, costaccount=3031, period=3023, costcenter=260201, totalamount=300, "
                + "srcbilltype=aca_matusecollect, srcbillid=260701, billstatus=B}"), out);
        assertTrue(!out.contains("totalamount=999"), out);
        assertTrue(out.contains("cad_mfgfee_report {org=3004}"), out);
    }

    @Test
    void deleteKeepsPastPeriodsAndAsksBeforeDeletingAllocatedBills() {
        // 260801 is in a past period and stays; 260802 has allocation bills and is deleted after
        // Yes; 260803 is deleted with no question.
        String out = ShellRun.run("load planalloc.json", "user 3000", "app sca", "open cad_mfgfeebill list",
                "search org.id 3004", "select 260801", "op delete", "select 260802", "op delete", "confirm Yes",
                "select 260803", "op delete", "query cad_mfgfeebill id");
        assertTrue(out.contains("error: 不能删除非当前期的实际费用归集单。"), out);
        assertTrue(out.contains("confirm: 归集单MF260802已经生成了分配单，删除需要重新进行费用分配，确认删除？"), out);
        assertTrue(out.contains("{id=260801}") && !out.contains("{id=260802}") && !out.contains("{id=260803}"), out);
    }

    @Test
    void listShowsTheBooksPeriodTypeAndPermittedFactories() {
        // The fee list filter carries period type 30, the factories 3002 and 3003 plus 0, and the
        // panel's book 3030 and period 3023.
        String out = ShellRun.run("load planalloc.json", "user 3000", "app sca", "open cad_mfgfeebill list",
                "search org.id 3004", "item toolbar colreport");
        // the plug-in drops the main-org filter: the panel's cost book limits the rows
        assertTrue(out.contains("list filter: period.periodtype = 30 AND manuorg in [3002, 3003, 0] AND costaccount.id = '3030'"
                + " AND period.id = '3023'"), out);
        // 归集报告：本应用、当前核算组织的
        assertTrue(out.contains("list filter: appnum = 'sca' AND org.id = '3004'\nlist shown: cad_mfgfee_report"), out);
    }
}
