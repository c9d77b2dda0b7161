/*
 * Runs a scripted shell session against the process structure list: it loads the organisation
 * data, signs in, and runs the inner-system import twice on org 1400001. The first run must create
 * exactly one bill from the audited source row for the list's org and book. The second run must
 * find nothing new to import.
 */
package kd.macc.cad.formplugin.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class ProcessStructureListPluginTest {
    @Test
    void innerSysImportBringsAuditedSourceRowsOfTheListsOrgAndBookOnce() {
        // Each import needs three progress steps before its progress form closes. Only after the
        // third step does the tip or success message appear in the output.
        String out = ShellRun.run("load resourceorg.json", "load planworkorg.json", "user 3000", "app sca",
                "open cad_processstructure list", "search org.id 1400001",
                "item toolbar innersysimportcoveraca", "progress", "progress", "progress",
                "item toolbar innersysimportcoveraca", "progress", "progress", "progress",
                "query cad_processstructure org,costaccount,material,qty,srcbillid,appnum");
        // The trailing "1 rows" proves that the second import added no duplicate of source
        // 1400060.
        assertTrue(out.contains("cad_processstructure {org=1400001, costaccount=1400002, material=1400050, qty=6, "
                + "srcbillid=1400060, appnum=sca}\n1 rows"), out);
        // The two closed-form checks tell the runs apart. The first run ends with the one-bill
        // success message, and the second ends with the no-data tip.
        assertTrue(out.contains("form closed: cad_commonprogress returned success\nsuccess: 成功生成1张单据。"), out);
        assertTrue(out.contains("form closed: cad_commonprogress returned success\ntip: 未找到符合条件的数据。"), out);
    }
}
