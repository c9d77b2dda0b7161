/*
 * Opening an unallocated planned non-production bill allocates it on load, and unconfirming the
 * bill is refused while the downstream planned basic bill is confirmed; both tests use bill 210041
 * from feealloc.json.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanFeeNonProdAllocEditPluginTest {
    @Test
    void openingAnUnallocatedPlanBillAllocatesIt() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca",
                "open cad_plannonprodalloc bill 210041",
                "query cad_plannonprodalloc allocstatus,entryentity.benefcostcenter,entryentity.allocamt");
        assertTrue(out.contains("success: 分配成功。"), out);
        // The query prints one map per entry row, and each of the two beneficiary cost centers, 80
        // and 3060, gets 150.
        assertTrue(out.contains("{allocstatus=B, entryentity.benefcostcenter=80, entryentity.allocamt=150}"), out);
        assertTrue(out.contains("{allocstatus=B, entryentity.benefcostcenter=3060, entryentity.allocamt=150}"), out);
    }

    @Test
    void unconfirmIsRefusedWhenThePlanBasicBillIsConfirmed() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca",
                "open cad_plannonprodalloc bill 210041", "op op_unconfirm");
        assertTrue(out.contains("tip: 反确认失败，下游基本生产分配单已经确认，不允许反确认。\nop op_unconfirm: cancelled"), out);
    }
}
