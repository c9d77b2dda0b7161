package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanSchemeEditTest {
    @Test
    void periodRangesAreCheckedAndLimitedToPlanPeriods() {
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
        String out = ShellRun.run("load price.json", "app sca", "open cad_planscheme bill 220130", "show");
        assertTrue(out.contains("disabled: [org, costaccount, startperiod[0], endperiod[0], excutemethod[0]]"), out);
    }
}
