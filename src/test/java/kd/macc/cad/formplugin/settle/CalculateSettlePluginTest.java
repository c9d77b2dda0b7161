/*
 * Runs command scripts through ShellRun.run against the settlement scheme form and checks the
 * returned transcript. The checks cover starting a calculation: it needs an account on a saved,
 * non-preset scheme, it refuses an account whose book already has a running settlement, and when
 * nothing blocks it, it opens or lists the new settlement reports. Tests that need a clean start
 * put ABORT_RUNNING in front of their own lines through concat.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CalculateSettlePluginTest {
    /**
     * Selects reports 200400 and 200402 in the linked report list, aborts them and confirms. With
     * this prefix the start passes the running-settlement check that
     * anAccountWithARunningSettlementIsRefused expects to fail.
     */
    private static final String[] ABORT_RUNNING = {"user 1", "load settle.json", "app sca", "open cad_settlereport list islinkin=y",
            "select 200400 200402", "item toolbarap tbl_abortcalc", "confirm Yes"};

    @Test
    void needsAnAccountAndASavedOwnScheme() {
        // bar_cal is clicked both before and after picking preset row 0, so both refusals are
        // expected in the transcript.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlescheme form", "item toolbarap bar_cal",
                "rowclick scheme_entry 0", "item toolbarap bar_cal");
        assertTrue(out.contains("error: 请先选择成本账簿。"), out);
        assertTrue(out.contains("message: 预置方案未设置成本账簿，如需使用，请另存方案后设置成本账簿。"), out);
    }

    @Test
    void anAccountWithARunningSettlementIsRefused() {
        // After the save the copy sits at row 0, which SchemeSettingPluginTest also relies on. The
        // second rowclick therefore picks the copy, and bar_cal reaches the running-settlement
        // check for Single Book.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlescheme form", "rowclick scheme_entry 0",
                "set schemename_set Copy", "click saveschemebtn", "rowclick scheme_entry 0", "item toolbarap bar_cal");
        assertTrue(out.contains("error: 成本账簿“Single Book”当前期间有正在执行的结账。"), out);
    }

    @Test
    void startsTheSchemeAndOpensItsReport() {
        String out = ShellRun.run(concat(ABORT_RUNNING, "open cad_settlescheme form", "rowclick scheme_entry 0",
                "set schemename_set Copy", "click saveschemebtn", "rowclick scheme_entry 0", "item toolbarap bar_cal",
                "show"));
        assertTrue(out.contains("success: 任务发起成功。\nform shown: cad_settlereport {}"), out);
        // The match ends at scheme=, so the id the new copy receives does not affect the test.
        assertTrue(out.contains("billno=SCA-2026-04-2, org=3004, costaccount=3031, period=3023, appnum=sca, scheme="), out);
        assertTrue(out.contains(" status=2, billstatus=, currstep=, progress=100"), out);
    }

    @Test
    void changedSchemeIsSavedOnYesThenStartedForEachAccount() {
        // Changing the copy's accounts to 3030 and 3031 makes bar_cal ask to save first. Yes saves
        // the scheme and starts one report for each account.
        String out = ShellRun.run(concat(ABORT_RUNNING, "open cad_settlescheme form", "rowclick scheme_entry 0",
                "set schemename_set Copy", "click saveschemebtn", "rowclick scheme_entry 0", "f7 costaccount 0 3030 3031",
                "item toolbarap bar_cal", "confirm Yes", "query cad_settlereport costaccount,status,progress,currstep"));
        assertTrue(out.contains("confirm: 方案有变动，需要保存后执行，是否保存并执行？"), out);
        assertTrue(out.contains("success: 任务发起成功。\nlist filter: id in ["), out);
        assertTrue(out.contains("{costaccount=3030, status=2, progress=100, currstep=}\n"
                + "cad_settlereport {costaccount=3031, status=2, progress=100, currstep=}"), out);
    }

    /**
     * Builds a new array holding first, then more. ABORT_RUNNING itself is never changed, so every
     * test can reuse it.
     */
    private static String[] concat(String[] first, String... more) {
        String[] all = new String[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
