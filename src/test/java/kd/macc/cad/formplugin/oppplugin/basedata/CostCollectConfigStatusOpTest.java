/*
 * Disables and re-enables a cost collection config linked from plan 950510. It checks that
 * usestatus changes on both the config and its plan row, while config 950501 stays at 1
 * throughout.
 */
package kd.macc.cad.formplugin.oppplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCollectConfigStatusOpTest {
    @Test
    void disableAndEnableStoreTheStatusOnTheConfigAndItsPlanRow() {
        // After row 0 is linked, its config 950500 goes to usestatus 0 in both tables on disable
        // and back to 1 on enable.
        String out = ShellRun.run("load costing.json", "user 3000", "app sca", "open cad_costconfigplan bill 950510",
                "link costconfig 0", "op disable_custom",
                "query cad_costconfigplan configinfoentity.costconfig c,configinfoentity.usestatus s",
                "query cad_costcollectconfig id,usestatus", "op enable_custom", "query cad_costcollectconfig id,usestatus");
        assertTrue(out.contains("success: 禁用成功"), out);
        assertTrue(out.contains("{c=950500, s=0}\ncad_costconfigplan {c=950501, s=1}"), out);
        assertTrue(out.contains("{id=950500, usestatus=0}\ncad_costcollectconfig {id=950501, usestatus=1}"), out);
        assertTrue(out.contains("success: 启用成功"), out);
        assertTrue(out.contains("{id=950500, usestatus=1}\ncad_costcollectconfig {id=950501, usestatus=1}"), out);
    }
}
