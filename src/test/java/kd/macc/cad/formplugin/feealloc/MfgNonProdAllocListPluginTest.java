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
        assertTrue(out.contains("{costcenter=3062, amount=150, allocstatus=B, entryentity.benefcostcenter=80, entryentity.allocamt=75}"), out);
        assertTrue(out.contains("{costcenter=3062, amount=150, allocstatus=B, entryentity.benefcostcenter=3060, entryentity.allocamt=75}"), out);
        // the old unconfirmed bills of the cost center are replaced
        assertTrue(!out.contains("amount=1000"), out);
    }

    @Test
    void allocationNeedsASelectionAndReportsTheResult() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_nonprodalloc list",
                "search org 3004", "item toolbar allocation", "select 210031", "item toolbar allocation", "progress",
                "progress", "progress", "item toolbar allocreport");
        assertTrue(out.contains("tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains("form closed: cad_commonprogress returned success\nerror: 分配失败，请点击“分配报告”查看详情。"), out);
        assertTrue(out.contains("list shown: cad_allocreport [] {taskname=1, orgId=3004, accountId=3031}"), out);
    }
}
