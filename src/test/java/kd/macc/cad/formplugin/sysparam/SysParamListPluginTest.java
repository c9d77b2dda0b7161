/*
 * Checks the system parameter list filter: under aca it shows parameter 180, while under pct it
 * filters on appnum 'sca' and shows 181.
 */
package kd.macc.cad.formplugin.sysparam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class SysParamListPluginTest {
    @Test
    void acaSeesAcaParametersEveryOtherAppSca() {
        String out = ShellRun.run("app aca", "open cad_sysparam list", "app pct", "open cad_sysparam list");
        assertTrue(out.contains("list shown: cad_sysparam [180]"), out);
        assertTrue(out.contains("list filter: appnum = 'sca'\nlist shown: cad_sysparam [181]"), out);
    }
}
