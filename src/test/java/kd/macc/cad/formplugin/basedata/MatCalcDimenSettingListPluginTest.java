/*
 * Checks that the material calc dimension list hides the prioprice column, offers only type 1 cost
 * types in its filter picker, and presets a searched cost type on new bills.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MatCalcDimenSettingListPluginTest {
    @Test
    void simulatedCostTypesOnlyAndTheSearchedOneGoesToNewBills() {
        String out = ShellRun.run("load basedata2.json", "user 3002", "app cad", "open cad_matcalcdimensetting list", "show",
                "filterf7 costtype.id", "search costtype.id 240001", "item toolbar new", "show");
        assertTrue(out.contains("hidden columns: [prioprice]"), out);
        assertTrue(out.contains("f7 filter: type = '1'\nf7 rows: [240001, 240003]"), out);
        // The new bill takes cost type 240001 from the search.
        assertTrue(out.contains("form cad_matcalcdimensetting: {id=0, number=, name=, costtype=240001,"), out);
    }
}
