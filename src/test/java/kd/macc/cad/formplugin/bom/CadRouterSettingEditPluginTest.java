/*
 * Covers the cad_routersetting bill: the router picker, what a chosen router fills into the
 * material entry, the key written on save, and a router used under a cost type being left out of
 * later pickers. Runs load calc.json, and routing.json where group routers are needed, as user
 * 3000 in app sca.
 */
package kd.macc.cad.formplugin.bom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CadRouterSettingEditPluginTest {
    @Test
    void routerFillsItsMaterialAndIsUsedOncePerCostType() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_routersetting bill costtype=230004",
                "f7 router", "set router 230190", "show", "addrow materialentry", "set number RS1", "op save",
                "query cad_routersetting number,routertype,materialentry.material m,materialentry.auxpty a,"
                        + "materialentry.keycol k,materialentry.bizctrl b",
                "open cad_routersetting bill costtype=230004", "f7 router");
        // Before any setting is saved, the router picker has no filter and lists both 230190 and
        // 230191.
        assertTrue(out.contains("f7 filter: none\nf7 rows: [230190, 230191]"), out);
        assertTrue(out.contains("routertype=A"), out);
        assertTrue(out.contains("hidden: [wbs, mat_batch_add]"), out);
        // The entry row takes material, auxpty, keycol and bizctrl from router 230190, and the
        // bill shows routertype A.
        assertTrue(out.contains("{number=RS1, routertype=A, m=230120, a=230160, k=230120_0_230160_0_0_0__0, b=自制}"), out);
        // Once RS1 is saved, a new bill for the same cost type 230004 leaves router 230190 out of
        // its picker.
        assertTrue(out.contains("f7 filter: id not in [230190]\nf7 rows: [230191]"), out);
    }

    @Test
    void groupRouterFillsTheGroupsEnabledMaterials() {
        String out = ShellRun.run("load calc.json", "load routing.json", "user 3000", "app sca",
                "open cad_routersetting bill costtype=230004", "set router 800001", "set number RB1", "op save",
                "query cad_routersetting number,routertype,materialentry.material m");
        // Router 800001 from routing.json gives routertype B, and the RB1 row with material 230120
        // is followed directly by the 2-row total.
        assertTrue(out.contains("{number=RB1, routertype=B, m=230120}\n2 rows"), out);
    }

    @Test
    void routerPickerOpensBeforeACostTypeIsChosen() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_routersetting bill", "f7 router");
        // With no cost type chosen, the router picker still opens unfiltered with both routers.
        assertTrue(out.contains("> f7 router\nf7 filter: none\nf7 rows: [230190, 230191]"), out);
    }
}
