/*
 * Covers the non-production allocation list. Import collects audited fees per cost center into a
 * new bill, allocates it and confirms it. Allocation needs a selection and points to the
 * allocation report. Batch confirm and unconfirm run bill by bill, and unconfirm deletes
 * downstream bills.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgNonProdAllocListPluginTest {
    @Test
    void importCollectsAuditedFeesPerCostCenterAndAllocatesThem() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_nonprodalloc list",
                "search org 3004", "item toolbar importcollc", "progress", "progress", "progress",
                "query cad_nonprodalloc costcenter,amount,allocstatus,entryentity.benefcostcenter,entryentity.allocamt");
        assertTrue(out.contains("success: 成功生成1张单据，下游分配单需要重新引入。"), out);
        // the allocated bill is confirmed after the import
        assertTrue(out.contains("{costcenter=3062, amount=150, allocstatus=C, entryentity.benefcostcenter=80, entryentity.allocamt=75}"), out);
        assertTrue(out.contains("{costcenter=3062, amount=150, allocstatus=C, entryentity.benefcostcenter=3060, entryentity.allocamt=75}"), out);
        // the old unconfirmed bills of the cost center are replaced
        assertTrue(!out.contains("amount=1000"), out);
    }

    @Test
    void allocationNeedsASelectionAndReportsTheResult() {
        // Allocating 210031 fails for lack of a standard, and the report then opens with task name
        // 1, org 3004 and account 3031.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_nonprodalloc list",
                "search org 3004", "item toolbar allocation", "select 210031", "item toolbar allocation", "progress",
                "progress", "progress", "item toolbar allocreport");
        assertTrue(out.contains("tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains("form closed: cad_commonprogress returned success\nerror: 分配失败，请点击“分配报告”查看详情。"), out);
        assertTrue(out.contains("list shown: cad_allocreport [] {taskname=1, orgId=3004, accountId=3031}"), out);
    }

    @Test
    void confirmAndUnconfirmChangeTheStatusAndUnconfirmDeletesTheDownstreamBills() {
        // Three bills are confirmed, but 1300003 is unallocated, so the operation reports a
        // failure for it while 1300001 and 1300002 still reach C; only those two are then
        // unconfirmed.
        String out = ShellRun.run("load allocconfirm.json", "user 3000", "app sca", "open cad_nonprodalloc list",
                "search org 3004", "select 1300001 1300002 1300003", "op op_confirm",
                "query cad_nonprodalloc id,allocstatus,billstatus", "select 1300001 1300002", "op op_unconfirm",
                "confirm Yes", "query cad_nonprodalloc id,allocstatus,billstatus", "query cad_auxprodalloc id",
                "query cad_basicalloc id", "query cad_mfgfeeallocco id,allocstatus");
        assertTrue(out.contains("op op_confirm: failed\n  单据NP1300003未分配，不能确认。"), out);
        assertTrue(out.contains("{id=1300001, allocstatus=C, billstatus=C}\n"
                + "cad_nonprodalloc {id=1300002, allocstatus=C, billstatus=C}"), out);
        assertTrue(out.contains("confirm: 反确认会删除下游分配单，请确认是否执行“反确认”操作。"), out);
        // After Yes, both bills return to B and A together.
        assertTrue(out.contains("{id=1300001, allocstatus=B, billstatus=A}\n"
                + "cad_nonprodalloc {id=1300002, allocstatus=B, billstatus=A}"), out);
        // the unconfirmed aux, basic and cost-center bills of the org, book and period are deleted
        assertTrue(out.contains("> query cad_auxprodalloc id\n0 rows\n> query cad_basicalloc id\n0 rows\n"
                + "> query cad_mfgfeeallocco id,allocstatus\ncad_mfgfeeallocco {id=3082, allocstatus=}\n1 rows"), out);
    }
}
