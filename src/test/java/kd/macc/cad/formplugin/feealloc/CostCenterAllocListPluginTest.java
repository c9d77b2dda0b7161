/*
 * Checks the cost center allocation list toolbar through ShellRun: importing bills from material
 * use behind the progress form, opening the allocation report, and the prompt before unconfirming
 * a bill that has downstream material allocations.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCenterAllocListPluginTest {
    @Test
    void importBuildsOneBillPerCostCenterFromItsMaterialUse() {
        // The import runs behind cad_commonprogress, polled three times. The built bill is then
        // queried and the report is opened.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app aca", "open cad_costcenteralloc list",
                "item toolbar import", "progress", "progress", "progress",
                "query cad_costcenteralloc costcenter,amount,allocstatus,entryentity.costobject,srcbillentryentity.srcbillentryid",
                "item toolbar report");
        assertTrue(out.contains("form closed: cad_commonprogress returned success\nsuccess: 成本中心间材料分配导入成功。"), out);
        // One bill is built for cost center 3062, with amount 50, status 0, one cost object entry
        // and source entry 210100.
        assertTrue(out.contains("{costcenter=3062, amount=50, allocstatus=0, entryentity.costobject=210103, "
                + "srcbillentryentity.srcbillentryid=210100}\n1 rows"), out);
        // The report list opens with a task name and the org and account ids.
        assertTrue(out.contains("list shown: cad_allocreport [] {taskname=10, orgId=3004, accountId=3031}"), out);
    }

    @Test
    void unconfirmAsksWhenMaterialAllocationsExist() {
        // Unconfirming 210092, which has downstream bill MA210104, asks first, and Yes completes
        // it.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app aca", "open cad_costcenteralloc list",
                "select 210092", "item toolbar unconfirm", "confirm Yes");
        assertTrue(out.contains("confirm: 反确认会删除下游分配单，请确认是否执行“反确认”操作。"
                + "成本中心间材料分配“CA210092”已存在下游材料耗用分配单据“MA210104”。"), out);
        assertTrue(out.contains("op unconfirm: success"), out);
    }
}
