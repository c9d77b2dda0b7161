/*
 * Checks the cad_colreport list: open parameters set the initial filter, the org filter options
 * and search, columns hidden for pct cost object reports, and the org picker limited by user
 * permission. Runs load settle.json, plus userperm.json for the picker.
 */
package kd.macc.cad.formplugin.colreport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CollectReportListTest {
    @Test
    void listsReportsOfTheObjectAndAppInTheChosenOrg() {
        String out = ShellRun.run("user 1", "load settle.json", "app pct", "open cad_colreport list colobj=costobj appnum=pct org=3001",
                "show", "search org.id 3004");
        // colobj, appnum and org given on open become the initial list filter, which leaves only
        // report 200100.
        assertTrue(out.contains("list filter: colobj = 'costobj' AND appnum = 'pct' AND org.id = '3001'\n"
                + "list shown: cad_colreport [200100]"), out);
        // The org filter offers 3001 and 3004, and searching 3004 lists 200102 instead.
        assertTrue(out.contains("filter options org.id: [3001, 3004]"), out);
        assertTrue(out.contains("list rows: [200102]"), out);
    }

    @Test
    void pctCostObjectReportsHideCenterColumns() {
        String out = ShellRun.run("user 1", "load settle.json", "app pct", "open cad_colreport list colobj=costobj", "show",
                "app sca", "open cad_colreport list colobj=costobj", "show");
        assertTrue(out.contains("hidden columns: [costcenter.name, srcorg.name, colrange, caltype]"), out);
        // The hidden columns line appears only once, so the same list opened under app sca hides
        // none of them.
        assertTrue(out.indexOf("hidden columns") == out.lastIndexOf("hidden columns"), out);
    }

    @Test
    void orgPickerOffersThePermittedAccountingOrgs() {
        String out = ShellRun.run("load settle.json", "load userperm.json", "user 1250030", "app pct",
                "open cad_colreport list colobj=costobj appnum=pct", "filterf7 org.id");
        // For user 1250030 from userperm.json, the org picker offers only 3004 and 100000.
        assertTrue(out.contains("f7 filter: id in [3004, 100000]\nf7 rows: [3004, 100000]"), out);
    }
}
