/*
 * Switches the driver of cost center allocation bill 950200 to 950211, confirms the reallocation
 * and checks that every entry's amount follows its new driver value.
 */
package kd.macc.cad.common.helper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCenterAllocHelperTest {
    @Test
    void aNewDriverReallocatesByItsDriverData() {
        String out = ShellRun.run("load costing.json", "user 3000", "app aca", "open cad_costcenteralloc bill 950200",
                "set costdriver 950211", "confirm Yes",
                "query cad_costcenteralloc costdriver,allocstatus,entryentity.allocvalue,entryentity.allocamt");
        // Amounts 100, 200 and 600 are the driver values 1, 2 and 6 times 100, which fits a total
        // of 900 shared over 9 driver units.
        assertTrue(out.contains("{costdriver=950211, allocstatus=1, entryentity.allocvalue=1, entryentity.allocamt=100}"), out);
        assertTrue(out.contains("{costdriver=950211, allocstatus=1, entryentity.allocvalue=2, entryentity.allocamt=200}"), out);
        assertTrue(out.contains("{costdriver=950211, allocstatus=1, entryentity.allocvalue=6, entryentity.allocamt=600}"), out);
    }
}
