/*
 * Checks the roll-up setting form: opening it for a cost type loads that type's stored record or
 * starts a new one, saving writes it back, and the check item picker offers only standard calc
 * items.
 */
package kd.macc.cad.formplugin.autocalc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class AirollingsettingEditPluginTest {
    @Test
    void loadsTheCostTypesSettingAndSavesItBack() {
        // Cost type 90 already has record 120 with bomdays 30 and mftdays 7; after setting 45 and
        // saving, the same record is updated rather than a second one added.
        String out = ShellRun.run("open cad_airollingsetting bill costtype=90", "show", "set bomdays 45",
                "op saveorupdate", "query cad_airollingsetting id,costtype,bomdays");
        assertTrue(out.contains("bomdays=30, mftdays=7, entryentity=1 rows"), out);
        // The cost type field is locked because it comes from the opener.
        assertTrue(out.contains("disabled: [costtype]"), out);
        assertTrue(out.contains("form closed: cad_airollingsetting returned success"), out);
        assertTrue(out.contains("{id=120, costtype=90, bomdays=45}\n1 rows"), out);
    }

    @Test
    void newCostTypeGetsItsOwnRecord() {
        // Cost type 91 has no record yet, so saving adds one beside that of 90, giving 2 rows.
        String out = ShellRun.run("open cad_airollingsetting bill costtype=91", "op saveorupdate",
                "query cad_airollingsetting costtype");
        assertTrue(out.contains("{costtype=90}\ncad_airollingsetting {costtype=91}\n2 rows"), out);
    }

    @Test
    void itemPickerOffersOnlyStandardCalcCheckItems() {
        String out = ShellRun.run("open cad_airollingsetting bill costtype=90", "f7 item");
        // Only items 100 and 101 pass the picker filter.
        assertTrue(out.contains("f7 filter: id in [100, 101]\nf7 rows: [100, 101]"), out);
    }
}
