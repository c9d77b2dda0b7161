/*
 * Tests the pickers and row rules of the material calc dimension form. The cost type picker offers
 * only type 1 owned by the user's org or shared. The material group picker asks for a cost type
 * first, and both row pickers leave out values used on other rows. A saved row keeps either a
 * material or a group, with the other stored as 0.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

/**
 * Each pick is checked against the filter it produced and the rows it offered.
 */
class MatCalcDimenSettingEditPluginTest {
    @Test
    void pickersLeaveOutWhatIsUsedAndARowTakesMaterialOrGroup() {
        // Row 0 gets material 240020 and later group 240013; row 1 gets group 240012 and then
        // material 240021.
        String out = ShellRun.run("load basedata2.json", "user 3002", "app cad", "open cad_matcalcdimensetting bill",
                "f7 costtype", "f7 materialgroup 0", "set costtype 240001", "set materialgrpstd 240010",
                "set material 240020 0", "addrow entryentity", "f7 material 1", "set materialgroup 240012 1",
                "f7 materialgroup 1", "set material 240021 1", "rowclick entryentity 0", "set materialgroup 240013 0",
                "set number D1", "set name D1", "op save",
                "query cad_matcalcdimensetting entryentity.material,entryentity.materialgroup");
        assertTrue(out.contains("f7 filter: type = '1' AND createorg in [3001] OR createorg is null\nf7 rows: [240001]"), out);
        assertTrue(out.contains("tip: 请先选成本类型。"), out);
        assertTrue(out.contains("f7 filter: id not in [240020]\nf7 rows: [240021]"), out);
        assertTrue(out.contains("f7 filter: id in [240012, 240013] AND id not in [240012]\nf7 rows: [240013]"), out);
        // Setting a group on row 0 cleared its material to 0.
        assertTrue(out.contains("{entryentity.material=0, entryentity.materialgroup=240013}"), out);
        // Setting a material on row 1 cleared its group to 0.
        assertTrue(out.contains("{entryentity.material=240021, entryentity.materialgroup=0}"), out);
    }
}
