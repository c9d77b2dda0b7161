/*
 * Drives the cost object rule bill through ShellRun and checks the transcript. The tests cover how
 * the business type sets the rule, the source order type, the object rule and the preset
 * calculation dimension, and how a custom dimension fills the numbering extension fields. They
 * also check that the cost account and cost center pickers depend on the org, and the defaults and
 * hidden fields under the project app.
 */
package kd.macc.cad.formplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostObjectRuleEditPluginTest {
    @Test
    void businessTypeSetsRulesAndPresetDimension() {
        // Under app aca five business types are offered, and each set biztype reloads rule, sotype
        // and objrule together.
        String out = ShellRun.run("load calc.json", "user 3000", "app aca", "open cad_costobjectrule bill accountorg=3001",
                "show", "set biztype SO", "show", "set biztype RO", "show");
        assertTrue(out.contains("options biztype: [RO, SO, PZ, FL, CU]"), out);
        assertTrue(out.contains("biztype=SO, rule=RULE_PN, sotype=SB, objrule=CODE_PRO"), out);
        // The SO type also resets the numbering fields and selects preset dimension 2.
        assertTrue(out.contains("pnorule=NO, pnoruleass=, pnorulecase=, costcalcdimension=2"), out);
        assertTrue(out.contains("biztype=RO, rule=RULE_SN, sotype=PB, objrule=YDDH"), out);
        assertTrue(out.contains("options rulenumberext: [CP, GGXH]"), out);
    }

    @Test
    void customRuleTakesTheDimensionsKeys() {
        // The dimension picker offers only enabled non-preset dimensions, here 230200.
        String out = ShellRun.run("load calc.json", "user 3000", "app aca", "open cad_costobjectrule bill accountorg=3001",
                "f7 costcalcdimension", "set biztype CU", "set costcalcdimension 230200", "show");
        assertTrue(out.contains("f7 filter: preset = false AND enable = true\nf7 rows: [230200]"), out);
        // The custom dimension's keys fill rulenumberext and rulenameext as comma-bounded lists,
        // and the same keys become the rulenumberext options.
        assertTrue(out.contains("rulenumberext=,CP,PH,kdec_color,, rulenameext=,CP,PH,kdec_color,"), out);
        assertTrue(out.contains("options rulenumberext: [CP, PH, kdec_color]"), out);
    }

    @Test
    void pickersFollowTheOrg() {
        // Under app sca with no org, the cost account picker is cancelled with a tip. After
        // accountorg 3001 is set, the picker is limited to account 3030.
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_costobjectrule bill",
                "f7 costaccount", "set accountorg 3001", "f7 costaccount", "f7 costcenter", "set costcenter 3062",
                "show");
        assertTrue(out.contains("tip: 请先填写核算组织。\nf7 cancelled: costaccount"), out);
        assertTrue(out.contains("f7 filter: id in [3030]"), out);
        // The cost center filter names org 3001, duty 4 and four ids, yet only 3060 and 3061 come
        // back as rows.
        assertTrue(out.contains("f7 filter: accountorg = 3001 AND orgduty = 4 AND id in [80, 3060, 3061, 3062]\n"
                + "f7 rows: [3060, 3061]"), out);
        // After cost center 3062 is set, the form shows accountorg 3004 with costaccount cleared,
        // and biztype and the dimension are locked.
        assertTrue(out.contains("accountorg=3004, costaccount=null, costcenter=3062"), out);
        assertTrue(out.contains("disabled: [costcalcdimension, biztype]"), out);
    }

    @Test
    void projectAppDefaultsToWbs() {
        // Under app pct, the rule defaults to the WBS types with dimension 7, and the cost center
        // and numbering fields are hidden.
        String out = ShellRun.run("load calc.json", "user 3000", "app pct", "open cad_costobjectrule bill accountorg=3001",
                "show");
        assertTrue(out.contains("biztype=WBS, rule=RULE_WBS, sotype=WBS, objrule=CODE_WBS"), out);
        assertTrue(out.contains("costcalcdimension=7"), out);
        assertTrue(out.contains("hidden: [pnorule, pnoruleass, pnorulecase, costcenter, rulenumberext, rulenameext]"), out);
    }

    @Test
    void customTypeOffersTheCustomRuleAfterAnotherType() {
        // Switching to SO and then to CU leaves RULE_CU as the only rule option.
        String out = ShellRun.run("load calc.json", "user 3000", "app aca", "open cad_costobjectrule bill accountorg=3001",
                "set biztype SO", "set biztype CU", "show");
        assertTrue(out.contains("options rule: [RULE_CU]"), out);
    }
}
