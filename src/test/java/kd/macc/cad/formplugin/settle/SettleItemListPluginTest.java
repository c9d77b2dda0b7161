/*
 * Checks that the settlement item list filters on the current app. sca sees items of sca and cal,
 * less four CH_ITEM numbers, which leaves 171 and 172. aca sees 170 and 171, and pct sees only
 * 174.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class SettleItemListPluginTest {
    @Test
    void eachAppSeesItsOwnAndSharedItems() {
        String out = ShellRun.run("app sca", "open cad_settleitem list", "app aca", "open cad_settleitem list",
                "app pct", "open cad_settleitem list");
        assertTrue(out.contains("app sca\n> open cad_settleitem list\n"
                + "list filter: appnum in [sca, cal] AND number not in [CH_ITEM_004, CH_ITEM_005, CH_ITEM_006, CH_ITEM_007]\n"
                + "list shown: cad_settleitem [171, 172]"), out);
        assertTrue(out.contains("list shown: cad_settleitem [170, 171]"), out);
        assertTrue(out.contains("list shown: cad_settleitem [174]"), out);
    }
}
