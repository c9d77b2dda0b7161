/*
 * Covers the plan scheme form. Period rows are checked for order and year and limited to plan
 * periods, and a saved scheme locks its org, book and enabled rows. Row lock and enable operations
 * are stored, a hand-made scheme shows up in the plan work list, and disabling a row that has plan
 * bills needs a confirm.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanSchemeEditTest {
    @Test
    void periodRangesAreCheckedAndLimitedToPlanPeriods() {
        // The period picker offers the three plan periods. An end before the start and a range
        // across years each give a tip, and a valid end gives none.
        String out = ShellRun.run("load price.json", "app sca", "open cad_planscheme bill org=220001 costaccount=220120",
                "f7 startperiod 0", "rowclick entryentity 0", "set startperiod 220132 0", "set endperiod 220131 0",
                "set endperiod 220135 0", "set endperiod 220132 0");
        assertTrue(out.contains("f7 rows: [220131, 220132, 220135]"), out);
        assertTrue(out.contains("> set endperiod 220131 0\ntip: 结束期间不能小于开始期间。"), out);
        assertTrue(out.contains("> set endperiod 220135 0\ntip: 计划期间范围不能跨年。"), out);
        assertTrue(out.contains("> set endperiod 220132 0\n"), out);
    }

    @Test
    void savedSchemeLocksItsOrgBookAndEnabledRows() {
        // A saved scheme locks the org, the book, and row 0's periods and run method.
        String out = ShellRun.run("load price.json", "app sca", "open cad_planscheme bill 220130", "show");
        assertTrue(out.contains("disabled: [org, costaccount, startperiod[0], endperiod[0], excutemethod[0]]"), out);
    }

    @Test
    void rowLockUnlockDisableAndEnableAreStored() {
        // The query names the two flags e and c for short. The replace removes the unchanged PS1
        // row, so each check sees only PS8's state after each operation.
        String q = "query cad_planscheme number,entryentity.enabled e,entryentity.close c";
        String out = ShellRun.run("load price.json", "load routing.json", "app sca", "open cad_planscheme bill 800050",
                "rowclick entryentity 0", "op close_custom", q, "op open_custom", q, "op disable_custom", q,
                "op enable_custom", q).replace("cad_planscheme {number=PS1, e=1, c=0}\n", "");
        // Lock sets c to 1 and unlock sets it back to 0. Disable sets e to 0 and enable sets it
        // back to 1, and each message is followed by the stored row.
        assertTrue(out.contains("success: 锁定成功。\nop close_custom: success\n> " + q
                + "\ncad_planscheme {number=PS8, e=1, c=1}"), out);
        assertTrue(out.contains("success: 取消锁定成功。\nop open_custom: success\n> " + q
                + "\ncad_planscheme {number=PS8, e=1, c=0}"), out);
        assertTrue(out.contains("success: 反启用成功。\n> " + q
                + "\ncad_planscheme {number=PS8, e=0, c=0}"), out);
        assertTrue(out.contains("success: 启用成功。\nop enable_custom: success\n> " + q
                + "\ncad_planscheme {number=PS8, e=1, c=0}"), out);
    }

    @Test
    void aSchemeMadeByHandIsOfferedInThePlanListOfItsBook() {
        // Saving a new scheme for book 300801 must add it to the plan work list's scheme filter
        // next to 300002. The regex accepts any positive generated id.
        String out = ShellRun.run("load planrate.json", "user 3000", "app sca",
                "open cad_planscheme bill org=300800 costaccount=300801", "set number PSN", "op save",
                "open cad_planwork list", "search org.id 300800", "show");
        assertTrue(Pattern.compile("filter options planscheme.id: \\[300002, [1-9]\\d*]").matcher(out).find(), out);
    }

    @Test
    void disablingARowWithPlanBillsIsStoredOnceConfirmed() {
        // The row's run method is set first. Disabling then asks for a confirm because plan bills
        // exist in its period, and after Yes the stored flag is 0.
        String out = ShellRun.run("load planrate.json", "app sca", "open cad_planscheme bill 300001",
                "set excutemethod 1 0", "rowclick entryentity 0", "op disable_custom", "confirm Yes",
                "query cad_planscheme number,entryentity.enabled e");
        assertTrue(out.contains("confirm: 是否确认反启用，期间内存在计划单据。"), out);
        assertTrue(out.contains("cad_planscheme {number=PR1, e=0}"), out);
    }
}
