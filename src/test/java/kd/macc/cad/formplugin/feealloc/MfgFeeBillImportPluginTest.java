package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgFeeBillImportPluginTest {
    @Test
    void resolvesPeriodAndCostObjectAndMarksTheImport() {
        String out = ShellRun.run("import cad_mfgfeebill fee_rows.json",
                "query cad_mfgfeebill billno,period,costobject,isimport,source,sourcetype");
        assertTrue(out.contains("{billno=F1, period=32, costobject=141, isimport=true, source=EXCEL, sourcetype=NEW}"), out);
        // no calculation policy for CA2: the row stays as imported (the edit plug-in's import mark only)
        assertTrue(out.contains("{billno=F2, period=32, costobject=141, isimport=false, source=, sourcetype=IMP}"), out);
    }
}
