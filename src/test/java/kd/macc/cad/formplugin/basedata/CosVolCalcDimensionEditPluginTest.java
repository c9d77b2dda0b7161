/*
 * Checks the cost calc dimension form: its column picker offers custom key columns not yet used
 * and fills the row from the picked column, and the caption joins the chosen dimensions.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CosVolCalcDimensionEditPluginTest {
    @Test
    void pickerOffersUnusedCustomKeyColumnsAndFillsTheRow() {
        // Picks kdec_grade in the column tree and saves; the picker then offers no columns,
        // closing it empty and typing a value leaves the field empty on save, and a non-JSON
        // return fails.
        String out = ShellRun.run("open cad_costcalcdimension 5150", "addrow entryentity", "click fieldname",
                "close [{\"id\":\"kdec_grade\",\"text\":\"kdec_grade\"}]", "op save",
                "query cad_costcalcdimension entryentity.field", "click fieldname", "close",
                "set fieldname typed 1", "op save", "query cad_costcalcdimension entryentity.field",
                "click fieldname", "close notjson");
        assertTrue(out.contains("form shown: cad_colstree_select {jsonTree={\"children\":[{\"id\":\"kdec_grade\""), out);
        assertTrue(out.contains("{entryentity.field=kdec_color}\ncad_costcalcdimension {entryentity.field=kdec_grade}"), out);
        assertTrue(out.contains("form shown: cad_colstree_select {jsonTree={\"children\":[],"), out);
        assertTrue(out.contains("{entryentity.field=kdec_color}\ncad_costcalcdimension {entryentity.field=}"), out);
        // The failure comes as a KDBizException with the parse message.
        assertTrue(out.contains("failed: kd.bos.exception.KDBizException: 返回的数据解析失败："), out);
    }

    @Test
    void dimensionCaptionJoinsTheChosenDimensions() {
        String out = ShellRun.run("open cad_costcalcdimension 5150", "set dimension ,lot,wbs,", "show");
        // The caption joins the names of lot and wbs with a full-width semicolon, skipping the
        // empty ends of the comma list.
        assertTrue(out.contains("name=批号；WBS号, dimension=,lot,wbs,"), out);
    }
}
