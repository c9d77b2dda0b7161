/*
 * Checks the cost object rule list filter for each app and how the list shows codes, after a rule
 * is saved through the bill form.
 */
package kd.macc.cad.formplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostObjectRuleListPluginTest {
    @Test
    void listShowsTheAppsRulesWithReadableCodes() {
        // Saves rule R11 with objruleass A, objrulenameass B and pnoruleass P, which the list
        // shows with suffixes appended.
        String out = ShellRun.run("load calc.json", "user 3000", "app aca", "open cad_costobjectrule bill accountorg=3004",
                "set costaccount 3031", "set biztype SO", "set number R11", "set name Rule11", "set objruleass A",
                "set objrulenameass B", "set pnoruleass P", "op save", "open cad_costobjectrule list", "show",
                "app sca", "open cad_costobjectrule list");
        // Under aca, the list keeps the app's five business types and the listed account orgs.
        assertTrue(out.contains("list filter: biztype in [RO, SO, PZ, FL, CU] AND accountorg.id in [10, 3001, 3004, 100000]"), out);
        assertTrue(out.contains("objrule=A-PNO objrulename=B-PNO pnorule=P流水号"), out);
        // Under sca, the list narrows to business type RO.
        assertTrue(out.contains("list filter: biztype = 'RO'"), out);
    }

    @Test
    void projectAppHidesCostCenterColumns() {
        String out = ShellRun.run("load calc.json", "user 3000", "app pct", "open cad_costobjectrule list", "show");
        // Under pct, only XM and WBS rules are listed, and the cost center and pnorule columns are
        // hidden.
        assertTrue(out.contains("list filter: biztype in [XM, WBS]"), out);
        assertTrue(out.contains("hidden columns: [costcenter.name, pnorule]"), out);
    }
}
