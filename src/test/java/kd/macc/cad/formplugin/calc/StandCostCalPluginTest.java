/*
 * Drives the cad_stdcalcnew roll-up form: the cost type picker and the default rules it brings,
 * material rows with configured codes, the legality check hand-off, picker filters that follow
 * configmat, and the group standard and group pickers. Each test loads calc.json, plus
 * allocbills.json or plandriver.json where needed, as user 3000 in app sca; the chosen cost type
 * drives most later fields, so it is set before the other values.
 */
package kd.macc.cad.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class StandCostCalPluginTest {
    @Test
    void costTypeBringsItsDefaultRulesAndPickersFollowIt() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_stdcalcnew form", "f7 costtype",
                "op calculate", "set costtype 230004", "show", "f7 bomrule", "f7 routerule");
        // The cost type picker excludes id 1, keeps type '1' and lists 230003 and 230004.
        assertTrue(out.contains("f7 filter: id != 1 AND type = '1'"), out);
        assertTrue(out.contains("f7 rows: [230003, 230004]"), out);
        // Calculating before a cost type is chosen fails with the required-field error for the
        // cost type.
        assertTrue(out.contains("error: “成本类型”不能为空。"), out);
        assertTrue(out.contains("costtype=230004, calcdate=null"), out);
        // Choosing 230004 fills ruleplan 230600 with bomrule 230060 and routerule 230070, and each
        // rule picker then offers only that rule.
        assertTrue(out.contains("ruleplan=230600, bomrule=230060, routerule=230070"), out);
        assertTrue(out.contains("f7 filter: id in [230060]"), out);
        assertTrue(out.contains("f7 filter: id in [230070]"), out);
    }

    @Test
    void configCodeOnAMaterialRowBringsItsMaterialIntoTheRollUp() {
        String out = ShellRun.run("load calc.json", "load allocbills.json", "user 3000", "app sca",
                "open cad_stdcalcnew form", "set costtype 230003", "set calcdate 2026-12-10",
                "set configuredcode 850030 0", "addrow matentry", "set configuredcode 230140 1", "show", "op calculate");
        // the second row's material (230121) uses no auxiliary properties
        assertTrue(out.contains("disabled: [recordname, matgroup[0], auxprop[1], matgroup[1]]"), out);
        // Each matEntryInfos entry joins fields with @, starting with the material, a 0 and the
        // configured code; row 0 had only code 850030, yet its entry carries material 230120.
        assertTrue(out.contains("\"matEntryInfos\":[\"230120@0@850030@0@0@@B@0@0\",\"230121@0@230140@0@0@@B@0@0\"]"),
                out);
        // The same parameters carry trackCalc true.
        assertTrue(out.contains("\"trackCalc\":true"), out);
    }

    @Test
    void legalityCheckOpensTheCheckListWithTheParameters() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_stdcalcnew form",
                "set costtype 230004", "set calcdate 2026-12-10", "op dochecking", "show");
        // The legality check opens cad_checktasksetting with checkType 2, the cost type 230004,
        // its BOM rule 230060 and relatMatByGroup true, and passes calType cad_stdcalcnew beside
        // calcParam.
        assertTrue(out.contains("form shown: cad_checktasksetting {calcParam={"), out);
        assertTrue(out.contains("\"checkType\":2"), out);
        assertTrue(out.contains("\"costTypeId\":230004"), out);
        assertTrue(out.contains("\"bomRuleSetting\":230060"), out);
        assertTrue(out.contains("\"relatMatByGroup\":true"), out);
        assertTrue(out.contains("calType=cad_stdcalcnew}"), out);
    }

    @Test
    void materialPickerFollowsConfigMatAfterItChanges() {
        String out = ShellRun.run("load calc.json", "load plandriver.json", "user 3000", "app sca", "open cad_stdcalcnew form",
                "set costtype 230004", "f7 matnumber", "set configmat true", "f7 matnumber");
        // The second filter is searched only in the output after the configmat change, so the
        // first picker's lines cannot satisfy it.
        String after = out.substring(out.indexOf("> set configmat true"));
        assertTrue(out.contains("f7 filter: configproperties != '2'\nf7 rows: [230120, 230121]"), out);
        // Before the change the material picker keeps configproperties != '2'; after it, the
        // condition flips to = '2' and only 700001 is listed.
        assertTrue(after.contains("f7 filter: configproperties = '2'\nf7 rows: [700001]"), out);
    }

    @Test
    void anOrgCalculatingByRouteNeedsAManufacturingBom() {
        String out = ShellRun.run("load calc.json", "load plandriver.json", "user 3000", "app sca", "open cad_stdcalcnew form",
                "set costtype 230004", "set calcdate 2026-12-10", "op calculate");
        // With plandriver.json loaded, the org Multi Org has calculation by operation turned on,
        // so the run stops with an error asking that the BOM rule's BOM source be the
        // manufacturing BOM.
        assertTrue(out.contains("error: 核算组织“Multi Org”开启参数“卷算按工序计算”，则“卷算取BOM规则”中的“BOM来源”必须设置为“制造BOM”。"), out);
    }

    @Test
    void groupPickersOfferTheCostTypeOrgsStandardsAndGroups() {
        String out = ShellRun.run("load calc.json", "load plandriver.json", "user 3000", "app sca", "open cad_stdcalcnew form",
                "set costtype 700071", "f7 matgroupstd", "set matgroupstd 700061", "f7 matgroup");
        // the sub org's parent made 700061; 700060 and 700063 are another org's, the others no org's
        assertTrue(out.contains("f7 rows: [230010, 230011, 700061]"), out);
        // After standard 700061 is chosen, the group picker is limited to id 700062 with an empty
        // exclusion list.
        assertTrue(out.contains("f7 filter: id in [700062] AND id not in []"), out);
    }

    @Test
    void configMatDropsTheMaterialRowsWithTheirDisabledCells() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_stdcalcnew form",
                "set costtype 230003", "set matgroup 230010 0", "addrow matentry", "set matnumber 230120 1", "show",
                "set configmat true", "show");
        // A row filled by matgroup and a row filled by matnumber disable opposite cells: row 0
        // disables matnumber, auxprop, configuredcode, tracknumber, lot and project, while row 1
        // disables only matgroup.
        assertTrue(out.contains("disabled: [recordname, matnumber[0], auxprop[0], configuredcode[0], tracknumber[0], "
                + "lot[0], project[0], matgroup[1]]"), out);
        // With configmat true only 1 matentry row is left, and more header fields become hidden
        // and disabled.
        assertTrue(out.contains("matentry=1 rows}\nhidden: [recordname, isautoreplacerecord, expandconfig, issaverecord]\n"
                + "disabled: [recordname, iscalccurlevel, calcway]"), out);
    }
}
