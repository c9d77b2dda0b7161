/*
 * Opens cad_colreport by id 130 with no user or data file and checks that its colobj resource
 * hides transactiontype, biztype and invscheme.
 */
package kd.macc.cad.formplugin.colreport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CollectReportFormTest {
    @Test
    void opensTheReportNamedByIdAndHidesFieldsOfItsCollectObject() {
        String out = ShellRun.run("open cad_colreport bill id=130", "show");
        assertTrue(out.contains("form cad_colreport: {id=130, billno=CR1, colobj=resource"), out);
        assertTrue(out.contains("hidden: [transactiontype, biztype, invscheme]"), out);
    }
}
