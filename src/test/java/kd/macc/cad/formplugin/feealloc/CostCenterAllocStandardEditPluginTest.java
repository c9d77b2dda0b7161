/*
 * Drives the cost center allocation standard bill through ShellRun. The tests check that each
 * picker depends on the org, the account or the material group standard, and how a row's material
 * or group choice locks its other fields.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCenterAllocStandardEditPluginTest {
    @Test
    void pickersNeedTheOrgAndTheStandard() {
        // The cost account picker needs an org first. Opening with orgId and costAccountId fills
        // both fields and limits the picker to 3031.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_costcenterallocstd bill",
                "f7 costaccount", "open cad_costcenterallocstd bill orgId=3004 costAccountId=3031", "show",
                "f7 costaccount", "f7 costcenter", "f7 materialgroup 0", "f7 costdriver");
        assertTrue(out.contains("tip: 请选择核算组织。\nf7 cancelled: costaccount"), out);
        assertTrue(out.contains("org=3004, costaccount=3031,"), out);
        assertTrue(out.contains("f7 filter: id in [3031]\nf7 rows: [3031]"), out);
        // The cost center picker leaves out org duties 4 and 5.
        assertTrue(out.contains("f7 filter: accountorg = 3004 AND orgduty != 4 AND orgduty != 5"), out);
        assertTrue(out.contains("tip: 请选择物料分类标准。\nf7 cancelled: materialgroup"), out);
        // Row 0's group picker needs a material group standard. The driver filter also leaves out
        // 1001 and keeps app sca.
        assertTrue(out.contains("f7 filter: allocclass = 'COSTCENTER' OR (issys = true AND allocclass = 'COSTOBJECT' "
                + "AND id not in [1001]) AND appnum = 'sca'"), out);
    }

    @Test
    void aRowTakesMaterialOrGroupAndANewStandardClearsTheGroups() {
        // Bill 210073 is shown, then its material group standard is cleared and it is shown again.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_costcenterallocstd bill 210073",
                "show", "set materialgroupstandard null", "show");
        // Row 0 holds a material, so its group is locked; row 1 holds a group, so its material and
        // auxpty are locked. After the standard is cleared, both rows remain and only row 0's
        // group is locked.
        assertTrue(out.contains("disabled: [materialgroup[0], material[1], auxpty[1]]"), out);
        assertTrue(out.contains("materialgroupstandard=null, entryentity=2 rows}\ndisabled: [materialgroup[0]]"), out);
    }
}
