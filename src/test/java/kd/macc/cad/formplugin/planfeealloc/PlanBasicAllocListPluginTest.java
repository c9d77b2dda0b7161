/*
 * Drives the planned basic-production allocation list through ShellRun.run scripts and checks the
 * text the run returns. The first test chains import, allocation, confirm and unconfirm in one
 * script, so each later query sees the state the earlier toolbar items left. The second test shows
 * that import on this list stops while the period's auxiliary bills are unconfirmed. The third
 * test holds the import mutex as another user and checks that the period's bill keeps its status.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import standin.ShellRun;

class PlanBasicAllocListPluginTest {
    @Test
    void importAllocateConfirmAndUnconfirmByPlanPeriod() {
        // Each query line prints one map per matching entry row, and the contains checks below
        // match those maps field by field.
        String out = ShellRun.run("load planalloc.json", "user 3000", "app sca", "open cad_planbasicalloc list",
                "search org.id 3004", "item toolbar importcollc", "progress", "progress", "progress",
                "item toolbar allocation", "progress", "progress", "progress",
                "query cad_planbasicalloc planscheme,period,costcenter,amount,allocstatus,entryentity.costobject,"
                        + "entryentity.allocamt",
                "item toolbar op_confirm", "progress", "progress", "progress",
                "query cad_planbasicalloc allocstatus,billstatus",
                "item toolbar op_unconfirm", "progress", "progress", "progress",
                "query cad_planbasicalloc allocstatus,billstatus");
        // Every assertion passes the whole transcript as its message, so a failure shows what the
        // script actually produced.
        assertTrue(out.contains("message: 2026-04成功生成1张单据。"), out);
        assertTrue(out.contains("success: 分配成功"), out);
        // 计划费用 100 按成本对象标准 1:4 分配
        assertTrue(out.contains("{planscheme=260001, period=3023, costcenter=3062, amount=100, allocstatus=B, "
                + "entryentity.costobject=260501, entryentity.allocamt=20}"), out);
        // The second entry row gets the other share: 100 × 4/5 = 80, while the first row gets 100
        // × 1/5 = 20, and 20 + 80 restores the full 100.
        assertTrue(out.contains("{planscheme=260001, period=3023, costcenter=3062, amount=100, allocstatus=B, "
                + "entryentity.costobject=260502, entryentity.allocamt=80}"), out);
        assertTrue(out.contains("success: “确认”操作成功\n"), out);
        // After confirm, allocstatus moves from the B shown after allocation to C, and billstatus
        // is C.
        assertTrue(out.contains("{allocstatus=C, billstatus=C}"), out);
        assertTrue(out.contains("success: “反确认”操作成功\n"), out);
        // Unconfirm returns allocstatus to B, the value it had right after allocation, and
        // billstatus to A.
        assertTrue(out.contains("{allocstatus=B, billstatus=A}"), out);
    }

    @Test
    void importWaitsForThePeriodsAuxiliaryBillsToBeConfirmed() {
        String out = ShellRun.run("load planalloc.json", "user 3000", "app sca", "open cad_planauxprodalloc list",
                "search org.id 3004", "item toolbar importcollc", "progress", "progress", "progress",
                "open cad_planbasicalloc list", "search org.id 3004", "item toolbar importcollc",
                "item toolbar allocreport");
        // The auxiliary bills imported earlier in this script are left unconfirmed, so import on
        // the basic list is refused, but allocreport still opens the report with the plan flags.
        assertTrue(out.contains("tip: 期间“2026-04”对应的辅助生产分配单未全部确认，请进行处理。"), out);
        assertTrue(out.contains("list shown: cad_allocreport [] {taskname=7, orgId=3004, accountId=3031, isplandata=true, "
                + "planscheme=260001}"), out);
    }

    @Test
    void importHeldByAnotherUserKeepsThePeriodsBills() {
        // The script runs as user 3000, so taking the lock here as 3001 makes it held by another
        // user.
        RequestContext.get().setCurrUserId(3001L);
        SimpleMutexHelper.planmfgCheckAndRequireXMutex("planbasicImport", 260001L);
        String out;
        try {
            out = ShellRun.run("load planalloc.json", "load planbasicalloc.json", "user 3000", "app sca",
                    "open cad_planbasicalloc list", "search org.id 3004", "item toolbar importcollc",
                    "query cad_planbasicalloc id,allocstatus");
        } finally {
            // The release key joins the scheme id and the lock name, and releasing in finally
            // keeps the lock from outliving this test even if the script throws.
            SimpleMutexHelper.releaseXMutex("planbasicImport", "260001planbasicImport");
        }
        assertTrue(out.contains("error: 当前成本账簿正在执行该操作，请稍后再试。"), out);
        // Bill 260601 from planbasicalloc.json keeps allocstatus B, so the refused import changed
        // nothing.
        assertTrue(out.contains("{id=260601, allocstatus=B}"), out);
    }
}
