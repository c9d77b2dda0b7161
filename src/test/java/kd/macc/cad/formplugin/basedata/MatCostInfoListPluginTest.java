/*
 * Tests the material cost record list: a default cost type filter, rows for a searched cost type
 * narrowed by a period search, and reports built from the selected rows. It also covers two
 * upgrade actions that rewrite saved records and end with a success message.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MatCostInfoListPluginTest {
    @Test
    void actualCostTypesAreScopedToTheSearchedPeriod() {
        String out = ShellRun.run("load basedata2.json", "user 3002", "app cad", "open cad_matcostinfo list",
                "filterf7 costtype.id", "search costtype.id 240002", "search expdate 2026-02-10 2026-03-20");
        // The list opens filtered to cost type 240001 and shows 240042.
        assertTrue(out.contains("list filter: costtype.id = '240001'\nlist shown: cad_matcostinfo [240042]"), out);
        assertTrue(out.contains("f7 rows: [240001, 240002]"), out);
        // Searching cost type 240002 lists two rows.
        assertTrue(out.contains("list rows: [240040, 240041]"), out);
        // The period search keeps only 240041.
        assertTrue(out.contains("list rows: [240041]"), out);
    }

    @Test
    void reportForTheSelectedRows() {
        // tbl_stdcost runs with nothing selected, then tbl_mulevel runs on two rows.
        String out = ShellRun.run("load basedata2.json", "user 3002", "app cad", "open cad_matcostinfo list",
                "item toolbar tbl_stdcost", "select 240040 240041", "item toolbar tbl_mulevel");
        // An empty selection is refused.
        assertTrue(out.contains("tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains("form shown: cad_matstdcostdown {} filter [costtype = 240002, currency = 20,"), out);
        // Both selected materials go into the report filter.
        assertTrue(out.contains("materials = 2 rows"), out);
    }

    @Test
    void keyColumnsUpgradeAfterConfirm() {
        String out = ShellRun.run("load basedata2.json", "user 3002", "app cad", "open cad_matcostinfo list",
                "op updatekeycol", "confirm Yes", "query cad_matcostinfo keycol");
        // The op is cancelled until the Yes answer runs the upgrade.
        assertTrue(out.contains("op updatekeycol: cancelled"), out);
        assertTrue(out.contains("saved cad_matcostinfo 240042\nsuccess: 升级成功。"), out);
        // Only 240042 is saved; one key in the new format appears, while an empty key and "old"
        // remain.
        assertTrue(out.contains("{keycol=}\ncad_matcostinfo {keycol=old}\ncad_matcostinfo {keycol=240021_0_0_0_0_0__0}"), out);
    }

    @Test
    void priceDatesMoveToDayStartExceptManualAndActual() {
        String out = ShellRun.run("load basedata2.json", "user 3002", "app cad", "open cad_matcostinfo list",
                "item toolbar updatepriceeffexpdate");
        // Only purchase price 240060 and outsource price 240063 are saved before the success
        // message.
        assertTrue(out.contains("saved cad_purprices 240060\nsaved cad_outsourceprice 240063\nsuccess: 升级成功。"), out);
    }
}
