/*
 * Tests the planned auxiliary-production allocation list: importing and allocating a scheme's
 * planned fees, refusing re-import of a confirmed period, refusing unconfirm once a downstream
 * basic bill is confirmed, and keeping bills while another user holds the import lock. Every test
 * starts from the five commands held in OPEN, which load the data, pick the user and app, open the
 * list and filter it to org 3004. The run helper appends each test's own commands after them.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import standin.ShellRun;

class PlanFeeAuxProdAllocListPluginTest {
    /**
     * This prefix must come first, because the later commands act on the list it opens and
     * filters.
     */
    private static final String[] OPEN = {"load planalloc.json", "user 3000", "app sca",
            "open cad_planauxprodalloc list", "search org.id 3004"};

    private static String run(String... lines) {
        // The array is sized for both parts, so the two copies below fill it with no gap: OPEN
        // from index 0, then the test's commands from OPEN.length.
        String[] all = new String[OPEN.length + lines.length];
        System.arraycopy(OPEN, 0, all, 0, OPEN.length);
        System.arraycopy(lines, 0, all, OPEN.length, lines.length);
        return ShellRun.run(all);
    }

    @Test
    void importsThePlanSchemesPlannedFeesAndAllocatesThem() {
        String out = run("item toolbar importcollc", "progress", "progress", "progress", "item toolbar allocation",
                "progress", "progress", "progress",
                "query cad_planauxprodalloc planscheme,period,allocstatus,comentity.comamount,"
                        + "comentity.comsubentity.subcostcenter,comentity.comsubentity.subamt");
        assertTrue(out.contains("message: 2026-04成功生成1张单据。"), out);
        assertTrue(out.contains("success: 分配成功"), out);
        // 方案 260001 的计划费用 80 按标准 1:3 分到两个成本中心；方案 260002 的费用不引入
        assertTrue(out.contains("{planscheme=260001, period=3023, allocstatus=B, comentity.comamount=80, "
                + "comentity.comsubentity.subcostcenter=3062, comentity.comsubentity.subamt=20}"), out);
        // The fee of 80 is split 1:3, giving 80 × 1/4 = 20 to cost center 3062 and 80 × 3/4 = 60
        // to 3060.
        assertTrue(out.contains("{planscheme=260001, period=3023, allocstatus=B, comentity.comamount=80, "
                + "comentity.comsubentity.subcostcenter=3060, comentity.comsubentity.subamt=60}"), out);
        // Scheme 260002's fee would appear as comamount 500 if it were imported, so its absence
        // shows the scheme filter at work.
        assertTrue(!out.contains("comamount=500"), out);
    }

    @Test
    void confirmedPeriodRefusesImportUntilUnconfirmed() {
        String out = run("search period.id 3022", "item toolbar importcollc", "item toolbar op_confirm",
                "item toolbar op_unconfirm", "query cad_planauxprodalloc id,allocstatus,billstatus",
                "item toolbar allocreport");
        // Bill 260401 of period 3022 starts out confirmed, so import is refused.
        assertTrue(out.contains("tip: 期间“2026-03”引入数据失败，当前分配单需要全部反确认，才能重新引入数据，请先进行反确认操作。"), out);
        // Confirm looks for bills in allocated state B, and the bill is still confirmed at this
        // point, so there is nothing to confirm.
        assertTrue(out.contains("tip: 所选期间未找到已分配的单据。"), out);
        assertTrue(out.contains("success: “反确认”成功。"), out);
        // After unconfirm the bill is back to allocated B, with billstatus A.
        assertTrue(out.contains("{id=260401, allocstatus=B, billstatus=A}"), out);
        // allocreport on this list passes taskname 6, where the basic list passes 7.
        assertTrue(out.contains("list shown: cad_allocreport [] {taskname=6, orgId=3004, accountId=3031, isplandata=true, "
                + "planscheme=260001}"), out);
    }

    @Test
    void unconfirmRefusedWhileAPlanBasicBillIsConfirmed() {
        // trackcost.json adds a confirmed downstream basic bill, which blocks unconfirm for this
        // period.
        String out = run("load trackcost.json", "search period.id 3022", "item toolbar op_unconfirm",
                "query cad_planauxprodalloc id,allocstatus");
        assertTrue(out.contains("tip: 期间“2026-03”反确认失败，下游基本生产分配单已经确认，不允许反确认。\n"
                + "op op_unconfirm: cancelled"), out);
        // The cancelled unconfirm leaves bill 260401 confirmed at C.
        assertTrue(out.contains("{id=260401, allocstatus=C}"), out);
    }

    @Test
    void importHeldByAnotherUserKeepsThePeriodsBills() {
        // The script runs as user 3000, so taking the lock as 3001 makes it another user's lock.
        RequestContext.get().setCurrUserId(3001L);
        SimpleMutexHelper.planmfgCheckAndRequireXMutex("planauxImport", 260001L);
        String out;
        try {
            out = run("search period.id 3022", "item toolbar op_unconfirm", "item toolbar importcollc",
                    "query cad_planauxprodalloc id,allocstatus");
        } finally {
            // Releasing in finally, under the key of scheme id plus lock name, keeps the lock from
            // outliving the test if the script throws.
            SimpleMutexHelper.releaseXMutex("planauxImport", "260001planauxImport");
        }
        assertTrue(out.contains("error: 当前成本账簿正在执行该操作，请稍后再试。"), out);
        // Unconfirm ran before the refused import, so the bill stays at B and is not regenerated.
        assertTrue(out.contains("{id=260401, allocstatus=B}"), out);
    }
}
