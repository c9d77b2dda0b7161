/*
 * Exercises the non-production allocation bill form (cad_nonprodalloc). Opening allocates by
 * standard, and unconfirm is refused or asks depending on downstream bills. Allocation without a
 * standard reports failure, and confirm followed by unconfirm deletes the downstream aux and basic
 * bills. Bills 210030 and 210031 come from feealloc.json and 1300001 from allocconfirm.json.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgNonProdAllocEditPluginTest {
    @Test
    void openingAnUnallocatedBillAllocatesItByTheStandard() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_nonprodalloc bill 210030",
                "query cad_nonprodalloc id,allocstatus,entryentity.benefcostcenter,entryentity.allocamt");
        assertTrue(out.contains("success: 分配成功。"), out);
        // The two beneficiary rows get 333.33 and 666.67, which are rounded to two places and
        // still sum to 1000.
        assertTrue(out.contains("{id=210030, allocstatus=B, entryentity.benefcostcenter=80, entryentity.allocamt=333.33}"), out);
        assertTrue(out.contains("{id=210030, allocstatus=B, entryentity.benefcostcenter=3060, entryentity.allocamt=666.67}"), out);
    }

    @Test
    void unconfirmIsRefusedOrAskedByTheDownstreamBills() {
        // Bill 210030 is refused outright because a downstream basic bill is confirmed. Bill
        // 210031 first gets the delete question, which cancels the pending operation, and
        // answering Yes then fails because 210031 is not confirmed.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_nonprodalloc bill 210030",
                "op op_unconfirm", "open cad_nonprodalloc bill 210031", "op op_unconfirm", "confirm Yes");
        assertTrue(out.contains("tip: 反确认失败：下游基本生产分配单已经确认，不允许反确认。\nop op_unconfirm: cancelled"), out);
        assertTrue(out.contains("confirm: 反确认会删除下游分配单，请确认是否执行“反确认”操作。\nop op_unconfirm: cancelled\n"
                + "> confirm Yes\nop op_unconfirm: failed\n  单据NP210031未确认，不能反确认。"), out);
    }

    @Test
    void allocationWithoutAStandardFails() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_nonprodalloc bill 210031",
                "op allocation");
        // The operation itself reports success; the failure surfaces only as the separate error
        // pointing to the allocation report.
        assertTrue(out.contains("op allocation: success\nerror: 分配失败，请点击“分配报告”查看详情。"), out);
    }

    @Test
    void confirmAndUnconfirmChangeTheStatusAndUnconfirmDeletesTheDownstreamBills() {
        // Unconfirm after Yes saves the bill before reporting success, and both downstream queries
        // then return 0 rows.
        String out = ShellRun.run("load allocconfirm.json", "user 3000", "app sca", "open cad_nonprodalloc bill 1300001",
                "op op_confirm", "query cad_nonprodalloc id,allocstatus,billstatus", "op op_unconfirm", "confirm Yes",
                "query cad_nonprodalloc id,allocstatus,billstatus", "query cad_auxprodalloc id", "query cad_basicalloc id");
        assertTrue(out.contains("op op_confirm: success"), out);
        assertTrue(out.contains("{id=1300001, allocstatus=C, billstatus=C}"), out);
        assertTrue(out.contains("> confirm Yes\nsaved cad_nonprodalloc 1300001\nop op_unconfirm: success"), out);
        assertTrue(out.contains("{id=1300001, allocstatus=B, billstatus=A}"), out);
        assertTrue(out.contains("> query cad_auxprodalloc id\n0 rows\n> query cad_basicalloc id\n0 rows"), out);
    }
}
