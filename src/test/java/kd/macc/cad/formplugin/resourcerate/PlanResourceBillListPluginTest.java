/*
 * Checks the plan resource list, with every test opening org 3004's list unless it builds its own
 * session. The list filter covers the factory orgs plus 0 and the app. The system import needs
 * cost object rules and creates each source only once. The search-up and collection report buttons
 * open the source and report lists.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanResourceBillListPluginTest {
    /**
     * The shared setup lines that run before each test's own commands.
     */
    private static final String[] OPEN = {"load planrate.json", "user 3000", "app sca", "open cad_planresource list",
            "search org.id 3004"};

    /**
     * Puts OPEN first and the caller's lines after it in one array sized to hold both.
     */
    private static String run(String... lines) {
        String[] all = new String[OPEN.length + lines.length];
        System.arraycopy(OPEN, 0, all, 0, OPEN.length);
        System.arraycopy(lines, 0, all, OPEN.length, lines.length);
        return ShellRun.run(all);
    }

    @Test
    void listIsScopedByAppAndNewBillGetsTheListContext() {
        String out = run("item toolbar new");
        // The factory filter includes 0 alongside factory orgs 3002 and 3003.
        assertTrue(out.contains("list filter: manuorg in [3002, 3003, 0] AND appnum = 'sca'"), out);
        assertTrue(out.contains("list rows: [300102, 300101]"), out);
        // The new bill must carry the searched org and its book, with the factory and cost center
        // left empty.
        assertTrue(out.contains("form shown: cad_planresource {org=3004, costaccount=3031, manuorg=, costcenter=,"), out);
    }

    @Test
    void sysImportNeedsCostObjectRules() {
        String out = run("item toolbar sysimport");
        assertTrue(out.contains("tip: 没有可用的成本核算对象规则。"), out);
    }

    @Test
    void searchUpNeedsASourceBill() {
        String out = run("select 300101 300102", "item toolbar searchup");
        assertTrue(out.contains("tip: 所选择的记录没有来源单据号。"), out);
    }

    @Test
    void colReportOpensThePlanResourceReports() {
        String out = run("item toolbar colreport");
        assertTrue(out.contains("list filter: colobj = 'resource' AND appnum = 'sca' AND org.id = '3004'"), out);
        assertTrue(out.contains("list shown: cad_colreport"), out);
    }

    @Test
    void sysImportCollectsPlanResourcesByConfigOnce() {
        // Org 900001's import makes two bills, with quantities 30 and 12 from sources 900060 and
        // 900061. Answering Yes opens the collection report, which the script closes. A second
        // import then finds no data.
        String out = ShellRun.run("load resourceorg.json", "user 3000", "app sca", "open cad_planresource list",
                "search org.id 900001", "item toolbar sysimport", "progress", "progress", "progress",
                "query cad_planresource costaccount,costcenter,planscheme,period,srcbillid,entryentity.resource,"
                        + "entryentity.qty",
                "confirm Yes", "close", "item toolbar sysimport", "progress", "progress", "progress");
        assertTrue(out.contains("confirm: 成功引入2张计划资源单，是否查看归集报告？"), out);
        assertTrue(out.contains("cad_planresource {costaccount=900002, costcenter=900004, planscheme=900008, period=3023, "
                + "srcbillid=900060, entryentity.resource=900040, entryentity.qty=30}"), out);
        assertTrue(out.contains("srcbillid=900061, entryentity.resource=900041, entryentity.qty=12}\n2 rows"), out);
        assertTrue(out.contains("form shown: cad_colreport"), out);
        assertTrue(out.contains("tip: 未找到符合条件的数据。"), out);
    }

    @Test
    void searchUpOpensTheSourceBillsOfTheSelection() {
        String out = ShellRun.run("load collectsources.json", "user 3000", "app sca", "open cad_planresource list",
                "select 600054 600055", "item toolbar searchup");
        // Selecting two bills opens the resource-use list with both of their sources.
        assertTrue(out.contains("list shown: sca_resourceuse [600036, 600037]"), out);
    }
}
