package kd.macc.cad.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class StandCostCalPluginTest {
    @Test
    void costTypeBringsItsDefaultRulesAndPickersFollowIt() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_stdcalcnew form", "f7 costtype",
                "op calculate", "set costtype 230004", "show", "f7 bomrule", "f7 routerule");
        assertTrue(out.contains("f7 filter: id != 1 AND type = '1'"), out);
        assertTrue(out.contains("f7 rows: [230003, 230004]"), out);
        assertTrue(out.contains("error: “成本类型”不能为空。"), out);
        assertTrue(out.contains("costtype=230004, calcdate=null"), out);
        assertTrue(out.contains("ruleplan=230600, bomrule=230060, routerule=230070"), out);
        assertTrue(out.contains("f7 filter: id in [230060]"), out);
        assertTrue(out.contains("f7 filter: id in [230070]"), out);
    }

    @Test
    void configCodeOnAMaterialRowBringsItsMaterialIntoTheRollUp() {
        String out = ShellRun.run("load calc.json", "load issue8b.json", "user 3000", "app sca",
                "open cad_stdcalcnew form", "set costtype 230003", "set calcdate 2026-12-10",
                "set configuredcode 850030 0", "addrow matentry", "set configuredcode 230140 1", "show", "op calculate");
        // the second row's material (230121) uses no auxiliary properties
        assertTrue(out.contains("disabled: [recordname, matgroup[0], auxprop[1], matgroup[1]]"), out);
        assertTrue(out.contains("\"matEntryInfos\":[\"230120@0@850030@0@0@@B@0@0\",\"230121@0@230140@0@0@@B@0@0\"]"),
                out);
        assertTrue(out.contains("\"trackCalc\":true"), out);
    }

    @Test
    void legalityCheckOpensTheCheckListWithTheParameters() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_stdcalcnew form",
                "set costtype 230004", "set calcdate 2026-12-10", "op dochecking", "show");
        assertTrue(out.contains("form shown: cad_checktasksetting {calcParam={"), out);
        assertTrue(out.contains("\"checkType\":2"), out);
        assertTrue(out.contains("\"costTypeId\":230004"), out);
        assertTrue(out.contains("\"bomRuleSetting\":230060"), out);
        assertTrue(out.contains("\"relatMatByGroup\":true"), out);
        assertTrue(out.contains("calType=cad_stdcalcnew}"), out);
    }
}
