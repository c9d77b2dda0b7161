/*
 * Opens the allocation calculation report list with app, org and account parameters through
 * ShellRun. It checks the list filter, the rows shown, the filter panel defaults and the cost
 * account filter picker.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgAllocCalcReportListPluginTest {
    @Test
    void showsTheCallersAllocationResultsOfItsApp() {
        // The open parameters become list filter terms, and iscalcdata = false is added ahead of
        // them.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca",
                "open cad_alloccalcreport list appnum=sca org=3001 costAccount=3030", "show", "filterf7 costaccount");
        assertTrue(out.contains("list filter: iscalcdata = false AND appnum = 'sca' AND org.id = '3001' "
                + "AND costaccount.id = '3030'"), out);
        assertTrue(out.contains("list shown: cad_alloccalcreport [210061, 210060]"), out);
        assertTrue(out.contains("filter panel: {org.name=[3001], costaccount.name=[3030]"), out);
        // The account filter picker repeats the id term, so the same condition appears twice.
        assertTrue(out.contains("> filterf7 costaccount\nf7 filter: id in [3030] AND id in [3030]"), out);
    }
}
