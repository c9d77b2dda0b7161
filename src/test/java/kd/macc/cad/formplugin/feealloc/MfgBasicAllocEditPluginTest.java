/*
 * Exercises the basic production allocation bill form (cad_basicalloc) in app sca. The tests cover
 * allocation when an unallocated bill opens, the fields the layout hides for each source type, and
 * confirm and unconfirm against downstream cost-center bills. Bills 210034 and 210035 come from
 * feealloc.json, 1300021 from allocconfirm.json and 1770001 from factory-basicalloc.json; each
 * test asserts on substrings of one script's transcript.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgBasicAllocEditPluginTest {
    @Test
    void openingAnUnallocatedBillAllocatesItToTheCostObjects() {
        // Opening both bills triggers allocation. 210034 fails and stays A, with allocamt 0 on
        // cost object 140. 210035 reaches B and splits 75 and 25 over cost objects 140 and 141,
        // 100 in all.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_basicalloc bill 210034",
                "open cad_basicalloc bill 210035",
                "query cad_basicalloc id,allocstatus,entryentity.costobject,entryentity.allocamt");
        assertTrue(out.contains("error: 分配失败，请点击“分配报告”查看详情。"), out);
        assertTrue(out.contains("{id=210034, allocstatus=A, entryentity.costobject=140, entryentity.allocamt=0}"), out);
        assertTrue(out.contains("{id=210035, allocstatus=B, entryentity.costobject=140, entryentity.allocamt=75}"), out);
        assertTrue(out.contains("{id=210035, allocstatus=B, entryentity.costobject=141, entryentity.allocamt=25}"), out);
    }

    @Test
    void layoutFollowsTheSourceType() {
        // The two hidden lists differ only in their tail: 210034 also hides tabap, while 210035
        // hides advconap2, expenseitem and costdriver instead.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_basicalloc bill 210034",
                "show", "open cad_basicalloc bill 210035", "show");
        assertTrue(out.contains("hidden: [productgroup, projectnumber, tracknumber, lot, manuorg, tabap]"), out);
        assertTrue(out.contains("hidden: [productgroup, projectnumber, tracknumber, lot, manuorg, advconap2, expenseitem, costdriver]"), out);
    }

    @Test
    void unconfirmIsRefusedWhenTheCostCenterBillIsConfirmed() {
        // The tip must come directly before the cancelled line, so the refusal happens before the
        // operation runs.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_basicalloc bill 210035",
                "op op_unconfirm");
        assertTrue(out.contains("tip: 反确认失败：下游成本中心内分配单已经确认，不允许反确认。\nop op_unconfirm: cancelled"), out);
    }

    @Test
    void confirmAndUnconfirmChangeTheStatusAndUnconfirmDeletesTheCostCenterBills() {
        // Confirm sets both statuses to C. Unconfirm after Yes saves the bill and returns it to B
        // and A, and cost-center bill 3082 remains as the only cad_mfgfeeallocco row.
        String out = ShellRun.run("load allocconfirm.json", "user 3000", "app sca", "open cad_basicalloc bill 1300021",
                "op op_confirm", "query cad_basicalloc id,allocstatus,billstatus", "op op_unconfirm", "confirm Yes",
                "query cad_basicalloc id,allocstatus,billstatus", "query cad_mfgfeeallocco id,allocstatus");
        assertTrue(out.contains("{id=1300021, allocstatus=C, billstatus=C}"), out);
        assertTrue(out.contains("> confirm Yes\nsaved cad_basicalloc 1300021\nop op_unconfirm: success"), out);
        assertTrue(out.contains("{id=1300021, allocstatus=B, billstatus=A}"), out);
        assertTrue(out.contains("cad_mfgfeeallocco {id=3082, allocstatus=}\n1 rows"), out);
    }

    @Test
    void unconfirmOfAFactoryBillIsRefusedWhenItsCostCenterBillIsConfirmed() {
        // The factory fixture gets the same refusal for bill 1770001, and its statuses stay at C
        // after the cancelled unconfirm.
        String out = ShellRun.run("load factory-basicalloc.json", "user 3000", "app sca",
                "open cad_basicalloc bill 1770001", "op op_unconfirm", "query cad_basicalloc allocstatus,billstatus");
        assertTrue(out.contains("tip: 反确认失败：下游成本中心内分配单已经确认，不允许反确认。\nop op_unconfirm: cancelled"), out);
        assertTrue(out.contains("cad_basicalloc {allocstatus=C, billstatus=C}\n1 rows"), out);
    }
}
