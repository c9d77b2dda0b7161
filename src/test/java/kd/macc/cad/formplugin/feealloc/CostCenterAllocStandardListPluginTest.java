/*
 * Checks the cost center allocation standard list through ShellRun: its app filter and the
 * validity panel value that splits standards into those in effect and those expired.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCenterAllocStandardListPluginTest {
    @Test
    void validityPanelValueListsTheStandardsInEffectOrExpired() {
        // billstatus 1 lists standards whose expdate is on or after a date or empty. billstatus 0
        // lists those with an expdate set, here 850202.
        String out = ShellRun.run("load allocbills.json", "user 3000", "app sca", "open cad_costcenterallocstd list",
                "search org 3004", "search billstatus 1", "search billstatus 0");
        assertTrue(out.contains(" AND (expdate >= "), out);
        assertTrue(out.contains(" OR expdate is null) AND org.id = '3004'\nlist rows: [850200, 850201]"), out);
        assertTrue(out.contains(" AND expdate is not null AND org.id = '3004'\nlist rows: [850202]"), out);
    }

    @Test
    void listShowsTheAppsStandardsOnly() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_costcenterallocstd list",
                "search org 3004");
        // The app filter appnum = 'sca' comes first, and only standards 210073 and 210074 remain.
        assertTrue(out.contains("list filter: appnum = 'sca' AND null AND org.id = '3004'\nlist rows: [210073, 210074]"), out);
    }
}
