/*
 * Drives the cad_bomrulesetting bill through ShellRun.run commands and checks the transcript: the
 * cost type picker, fields hidden per source, the default rule confirmation and the source field
 * chosen from a column tree. Each run loads calc.json as user 3000 in app sca before opening the
 * bill.
 */
package kd.macc.cad.formplugin.bom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class BomRuleSettingEditTest {
    @Test
    void secondDefaultIsConfirmedAndTheOldOneDemoted() {
        // The first save runs with default unset; the second save, with default set, raises the
        // confirm about an existing default under the cost type, and Yes lets it finish.
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_bomrulesetting bill", "f7 costtype",
                "set srcbom cad_costbom", "show", "set costtype 230004", "set number BR1", "set name Rule1", "op save",
                "set default true", "op save", "confirm Yes",
                "query cad_bomrulesetting number,default,filter_tag");
        assertTrue(out.contains("f7 filter: id in [230003, 230004]"), out);
        assertTrue(out.contains("hidden: [bomprioritisation]"), out);
        assertTrue(out.contains("confirm: 当前成本类型下已经有默认方案，是否将当前选中方案设为默认方案？"), out);
        // After Yes, the older rule BR0 has default=false and an empty filter_tag, while BR1 is
        // the default and its filter_tag holds a condition on status.
        assertTrue(out.contains("{number=BR0, default=false, filter_tag=}"), out);
        assertTrue(out.contains("{number=BR1, default=true, filter_tag={\"filterRow\":[{\"baseDataIds\":[],"
                + "\"compareType\":\"105\",\"fieldName\":\"status\""), out);
    }

    @Test
    void sourceFieldIsPickedFromTheBomsDateFields() {
        // Rule 230060 is opened, a row is added, and the srcfieldname click opens a column tree;
        // closing it with the createtime item writes both its id and text into the row.
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_bomrulesetting bill 230060", "show",
                "addrow entryentity", "click srcfieldname", "close [{\"id\":\"createtime\",\"text\":\"创建时间\"}]",
                "set byproductpricerule 1", "op save",
                "query cad_bomrulesetting ispurprices,entryentity.srcfield f,entryentity.srcfieldname n");
        // For the loaded rule, byproductpricerule and ispurprices are hidden along with
        // bomprioritisation.
        assertTrue(out.contains("hidden: [bomprioritisation, byproductpricerule, ispurprices]"), out);
        assertTrue(out.contains("form shown: cad_colstree_select {jsonTree={\"children\":[{\"id\":\"modifytime\""), out);
        assertTrue(out.contains("{\"id\":\"createtime\",\"isExpend\":false,\"parentid\":\"cad_costbom\""), out);
        // ispurprices is read back true after byproductpricerule was set to 1 and saved.
        assertTrue(out.contains("{ispurprices=true, f=createtime, n=创建时间}"), out);
    }
}
