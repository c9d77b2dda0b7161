/*
 * Checks that the cost center factory list hides the factory number and name columns for org 3004
 * and shows them again with four relations after switching to org 3001.
 */
package kd.macc.cad.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class BaseManuorgListPluginTest {
    @Test
    void factoryColumnsHideForSingleFactoryOrgAndComeBackForMultiFactoryOrg() {
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg list org=3004", "show",
                "search org 3001", "show");
        // The transcript is split at the second search so the hidden column check applies to each
        // org on its own; checking the whole text would let the first org's line satisfy or spoil
        // the second.
        String single = out.substring(0, out.indexOf("> search org 3001"));
        String multi = out.substring(out.indexOf("> search org 3001"));
        assertTrue(single.contains("hidden columns: [manuorg.number, manuorg.name]"), out);
        assertFalse(multi.contains("hidden columns"), out);
        assertTrue(multi.contains("list rows: [3070, 3071, 3072, 3073]"), out);
    }
}
