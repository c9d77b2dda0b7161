/*
 * Tests how the plan list scopes its rows and guards its operations. The list filter is an id set
 * joined with appnum 'sca', and the set depends on the searched org. Deleting 240211 swaps 240212
 * into the set. Copy refuses some plans and otherwise asks for confirmation first. The number link
 * and a single searched cost bill both pass values into the plan form.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostConfigPlanListPluginTest {
    @Test
    void orgPlansOverridePresetsAndDeletingOneBringsThePresetBack() {
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan list",
                "select 240211", "op delete", "query cad_costcollectconfig number");
        // Before the delete, 240211 is in the set and 240212 is not.
        assertTrue(out.contains("list filter: id in [240211, 240210] AND appnum = 'sca'"), out);
        assertTrue(out.contains("op delete: success"), out);
        // After the delete, 240212 takes its place.
        assertTrue(out.contains("list filter: id in [240210, 240212] AND appnum = 'sca'"), out);
        // Only three configs remain after the delete.
        assertTrue(out.contains("cad_costcollectconfig {number=CFG-P}\ncad_costcollectconfig {number=CFG-S}\n"
                + "cad_costcollectconfig {number=CFG-PW}\n3 rows"), out);
    }

    @Test
    void copyRefusesPresetAndOwnPlansAndAsksFirst() {
        // Three copies in turn: 240212 is refused as not copyable, 240211 because the org already
        // has a plan, and 240213 asks for confirmation, answered Yes.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan list",
                "select 240212", "op copy", "select 240211", "op copy", "select 240213", "op copy", "confirm Yes");
        assertTrue(out.contains("tip: 当前方案不允许复制，若需修改，请在相同成本单据+成本计算方法+成本核算维度的非系统预设方案下修改。"), out);
        assertTrue(out.contains("tip: 当前组织下已有配置方案，不允许复制。"), out);
        // The prompt cancels the first pass of the copy; the Yes answer then runs it to success.
        assertTrue(out.contains("confirm: 该操作将在在当前查询组织下创建新方案，现有方案将不再适用于当前组织，确认复制吗？\nop copy: cancelled"), out);
        assertTrue(out.contains("op copy: success"), out);
    }

    @Test
    void numberLinkOpensThePlanWithItsLockState() {
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan list",
                "link number 240211");
        // The plan's lock state reaches the form as the isLock parameter.
        assertTrue(out.contains("form shown: cad_costconfigplan {isLock=false}"), out);
    }

    @Test
    void aSingleSearchedCostBillGoesToNewPlans() {
        // Searching one cost bill narrows the rows to 240211 and presets that bill on the new
        // plan.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan list",
                "search costbill.id cad_mfgfeebill", "item toolbar new", "show");
        assertTrue(out.contains("list rows: [240211]"), out);
        assertTrue(out.contains("form shown: cad_costconfigplan {costbill=cad_mfgfeebill}"), out);
        // The new plan also takes the list's org and account.
        assertTrue(out.contains("org=3001, costaccount=3030, costbill=cad_mfgfeebill,"), out);
    }

    @Test
    void theRootOrgListsItsOwnAndTheOrgZeroPlans() {
        // plandriver.json adds plan 700030, and the search then switches to org 100000.
        String out = ShellRun.run("load basedata2.json", "load plandriver.json", "user 3000", "app sca",
                "open cad_costconfigplan list", "search org.id 100000");
        // On opening, the list shows the set for the default org.
        assertTrue(out.contains("list shown: cad_costconfigplan [240210, 240211]"), out);
        // For org 100000, plan 700030 joins 240210 and 240212 in the filter, and rows come back in
        // id order.
        assertTrue(out.contains("list filter: id in [240210, 700030, 240212] AND appnum = 'sca'\n"
                + "list rows: [240210, 240212, 700030]"), out);
    }
}
