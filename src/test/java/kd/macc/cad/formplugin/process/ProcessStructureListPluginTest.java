package kd.macc.cad.formplugin.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class ProcessStructureListPluginTest {
    @Test
    void innerSysImportBringsAuditedSourceRowsOnce() {
        String out = ShellRun.run("load issue9a.json", "user 3000", "app sca", "open cad_processstructure list",
                "item toolbar innersysimportcoveraca", "progress", "progress", "progress",
                "item toolbar innersysimportcoveraca", "progress", "progress", "progress",
                "query cad_processstructure org,costaccount,material,qty,srcbillid,appnum");
        assertTrue(out.contains("cad_processstructure {org=1470894402095315968, costaccount=1472359529357278208, "
                + "material=900050, qty=5, srcbillid=900070, appnum=sca}\n"
                + "cad_processstructure {org=1470894402095315968, costaccount=1472359529357278208, "
                + "material=900051, qty=8, srcbillid=900071, appnum=sca}\n2 rows"), out);
        assertTrue(out.contains("form closed: cad_commonprogress returned success\nsuccess: 成功生成2张单据。"), out);
        assertTrue(out.contains("form closed: cad_commonprogress returned success\ntip: 未找到符合条件的数据。"), out);
    }
}
