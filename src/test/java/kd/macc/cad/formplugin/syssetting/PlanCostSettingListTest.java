/*
 * Saves record P2 under aca for org 3004, then checks that the list filters on the books of the
 * current app. sca lists books 3030 and 3031 and aca only 3031, where P2 appears. One of the two
 * lists hides the cost type columns.
 */
package kd.macc.cad.formplugin.syssetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanCostSettingListTest {
    @Test
    void listShowsRecordsOfTheAppsBooksOnly() {
        String out = ShellRun.run("load calc.json", "user 3000", "app aca", "open cad_plancost_setting bill org=3004",
                "set number P2", "set name P2", "set costtype 230001", "op save", "app sca",
                "open cad_plancost_setting list", "show", "app aca", "open cad_plancost_setting list", "show");
        assertTrue(out.contains("list filter: costaccount in [3030, 3031]"), out);
        assertTrue(out.contains("hidden columns: [costtype.number, costtype.name]"), out);
        assertTrue(out.contains("list filter: costaccount in [3031]"), out);
        assertTrue(out.contains("number=P2 name=P2"), out);
    }
}
