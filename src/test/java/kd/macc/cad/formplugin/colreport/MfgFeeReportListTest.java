/*
 * Checks that the cad_mfgfee_report list opened with appnum and org filters on both, and that
 * searching another org swaps the listed report.
 */
package kd.macc.cad.formplugin.colreport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgFeeReportListTest {
    @Test
    void listsReportsOfTheAppInTheChosenOrg() {
        String out = ShellRun.run("user 1", "load settle.json", "app pct", "open cad_mfgfee_report list appnum=pct org=3004",
                "show", "search org 3001");
        // org=3004 also presets the filter panel, and searching org 3001 then lists 200200.
        assertTrue(out.contains("list filter: appnum = 'pct' AND org.id = '3004'\nlist shown: cad_mfgfee_report [200201]"), out);
        assertTrue(out.contains("filter panel: {org.name=[3004]}"), out);
        assertTrue(out.contains("list rows: [200200]"), out);
    }
}
