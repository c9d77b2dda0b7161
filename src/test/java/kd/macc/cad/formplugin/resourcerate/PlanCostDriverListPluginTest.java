/*
 * Checks the plan cost driver list. The list filter is limited to the current app, and a new bill
 * opens with the list's plan context. The system import builds bills from the cost collection
 * config, and it gives a tip instead when the org has no cost object rules.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanCostDriverListPluginTest {
    @Test
    void listIsScopedByAppAndNewBillGetsThePlanContext() {
        String out = ShellRun.run("load planrate.json", "user 3000", "app sca", "open cad_plancostdriver list",
                "search org.id 300800", "item toolbar new");
        // The app condition appears twice in the expected filter text, and the check pins both
        // copies.
        assertTrue(out.contains("list filter: appnum = 'sca' AND appnum = 'sca' AND org.id = '300800'"), out);
        assertTrue(out.contains("form shown: cad_plancostdriver {org=300800, costaccount=300801, costcenter=, "
                + "period=3023, manuorg=, planscheme=300002}"), out);
    }

    @Test
    void sysImportCollectsDriverQtyByConfig() {
        // Org 3004 has no cost object rules, so its import only shows a tip. The import on 300800
        // then makes one CONFIG bill from source 300631. That bill's qty of 120 equals its single
        // entry for cost center 300803.
        String out = ShellRun.run("load planrate.json", "user 3000", "app sca", "open cad_plancostdriver list",
                "search org.id 3004", "item toolbar sysimport", "search org.id 300800",
                "item toolbar sysimport", "progress", "progress", "progress",
                "query cad_plancostdriver org,costaccount,costcenter,qty,sourcetype,srcbillid,"
                        + "entryentity.benefcostcenter,entryentity.entryqty");
        assertTrue(out.contains("tip: 没有可用的成本核算对象规则。"), out);
        assertTrue(out.contains("success: 成功生成1张单据。"), out);
        assertTrue(out.contains("cad_plancostdriver {org=300800, costaccount=300801, costcenter=300803, qty=120, "
                + "sourcetype=CONFIG, srcbillid=300631, entryentity.benefcostcenter=300803, "
                + "entryentity.entryqty=120}\n1 rows"), out);
    }
}
