/*
 * Tests the material cost record form. Report buttons open cost down or up reports filtered by the
 * record's cost type, currency, date and dimensions, and they refuse when the material is empty.
 * Opening shows the total price. Saving writes a key string and one key-column record.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MatCostInfoEditPluginTest {
    @Test
    void reportsOpenWithTheRecordsDimensions() {
        // On record 240040, the multilevel report runs with the saved cost type 240002, then the
        // up report after cost type 240001 is set, then again with the material cleared.
        String out = ShellRun.run("load basedata2.json", "user 3002", "app cad", "open cad_matcostinfo 240040",
                "item toolbar bar_mulevel", "close", "set costtype 240001", "item toolbar bar_stdcost", "close", "set material null",
                "item toolbar bar_stdcost");
        assertTrue(out.contains("form shown: cad_matstdcostdown {} filter [costtype = 240002, currency = 20, searchdate = "), out);
        // Multi-valued dimensions appear in the filter as row counts.
        assertTrue(out.contains("materials = 1 rows, mulconfiguredcode = 0 rows, multracknumber = 0 rows, "
                + "mulprojectnumber = 0 rows, mulauxpty = 240050, mullot = L1]"), out);
        assertTrue(out.contains("form shown: cad_matstdcostup {} filter [costtype = 240001, currency = 20,"), out);
        assertTrue(out.contains("tip: 产品不能为空"), out);
    }

    @Test
    void openShowsTheTotalAndSaveSetsTheKey() {
        String out = ShellRun.run("load basedata2.json", "user 3002", "app cad", "open cad_matcostinfo 240040", "show",
                "open cad_matcostinfo 240041", "show", "op save", "query cad_matcostinfo keycol", "query cad_keycol material");
        assertTrue(out.contains("stdprice=3.75"), out);
        // Record 240041 shows with fieldsetpanelap hidden and matversion locked.
        assertTrue(out.contains("hidden: [fieldsetpanelap]\ndisabled: [matversion]"), out);
        // The saved key begins with material 240021.
        assertTrue(out.contains("cad_matcostinfo {keycol=240021_0_0_0_0_0__0}"), out);
        // One cad_keycol row holds that material.
        assertTrue(out.contains("cad_keycol {material=240021}\n1 rows"), out);
    }
}
