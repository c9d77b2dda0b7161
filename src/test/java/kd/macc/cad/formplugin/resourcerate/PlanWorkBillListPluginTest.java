/*
 * Checks the plan work list. The filter is limited to factories and app, and a new bill gets the
 * plan context. The system import collects work quantities by config only once and shows its
 * progress. The list order, entry precision, search config and per-row quantities after a search
 * are also checked, along with imports without a cost center and entry quantities below one.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanWorkBillListPluginTest {
    @Test
    void listIsScopedByAppAndNewBillGetsThePlanContext() {
        String out = ShellRun.run("load planrate.json", "user 3000", "app sca", "open cad_planwork list",
                "search org.id 300800", "item toolbar new");
        // The factory filter includes 0 alongside factory orgs 3002 and 3003.
        assertTrue(out.contains("list filter: manuorg in [3002, 3003, 0] AND appnum = 'sca'"), out);
        assertTrue(out.contains("form shown: cad_planwork {org=300800, costaccount=300801, costcenter=, manuorg=, "
                + "period=3023, planscheme=300002}"), out);
    }

    @Test
    void sysImportCollectsWorkQtyByConfigOnce() {
        // Org 3004 has no cost object rules. The import for org 300800 and center 300803 makes one
        // CONFIG bill with qty 120 from source 300631, and a third import finds no data.
        String out = ShellRun.run("load planrate.json", "user 3000", "app sca", "open cad_planwork list",
                "search org.id 3004", "item toolbar sysimport",
                "search org.id 300800", "search costcenter.id 300803",
                "item toolbar sysimport", "progress", "progress", "progress",
                "query cad_planwork org,costcenter,qty,sourcetype,srcbilltype,srcbillid,entryentity.entryqty",
                "item toolbar sysimport", "progress", "progress", "progress");
        assertTrue(out.contains("tip: 没有可用的成本核算对象规则。"), out);
        assertTrue(out.contains("success: 成功生成1张单据。"), out);
        assertTrue(out.contains("cad_planwork {org=300800, costcenter=300803, qty=120, sourcetype=CONFIG, "
                + "srcbilltype=aca_matusecollect, srcbillid=300631, entryentity.entryqty=120}\n1 rows"), out);
        assertTrue(out.contains("tip: 未找到符合条件的数据。"), out);
    }

    @Test
    void listIsSortedByDateAndShowsEachEntryQtyAtItsUnitsPrecision() {
        String out = ShellRun.run("load planrate.json", "load plandriver.json", "user 3000", "app sca", "open cad_planwork list",
                "show");
        // The list holds one row per entry, so bill 700041 appears twice, after 700044.
        assertTrue(out.contains("list shown: cad_planwork [700044, 700041, 700041]"), out);
        // the unit rounds up to two places
        assertTrue(out.contains("row 700041 billno=PW7 entryqty=2.35\nrow 700041 billno=PW7 entryqty=1.50"), out);
    }

    @Test
    void sysImportsProgressBarShowsTheWorkDoneThenCloses() {
        String out = ShellRun.run("load planrate.json", "user 3000", "app sca", "open cad_planwork list",
                "search org.id 300800", "search costcenter.id 300803", "item toolbar sysimport", "progress", "progress",
                "progress");
        // The bar reads 99 on each of the first two steps. On the third step the progress form
        // closes with success.
        assertTrue(out.contains("> progress\nprogress progressbarap: 99\n> progress\nprogress progressbarap: 99\n"
                + "> progress\nform closed: cad_commonprogress returned success"), out);
    }

    @Test
    void searchConfigListsTheConfigsOfTheSourceBillType() {
        String out = ShellRun.run("load collectsources.json", "user 3000", "app sca", "open cad_planwork list",
                "select 600070", "item toolbar searchconfig");
        // Selecting 600070 lists the cost collection configs for this bill type and its source
        // type, which gives config 600011.
        assertTrue(out.contains("list filter: costbill.number = 'cad_planwork' AND sourcebill in [aca_matusecollect]\n"
                + "list shown: cad_costcollectconfig [600011]"), out);
    }

    @Test
    void sysImportWithoutCostCenterTakesTheOrgsAuxCenters() {
        // planworkorg.json gives the org's book 3031 a plan scheme
        String out = ShellRun.run("load collectsources.json", "load planworkorg.json", "user 3000", "app sca",
                "open cad_planwork list", "search org.id 3004", "item toolbar sysimport", "progress", "progress", "progress",
                "query cad_planwork costcenter,qty,srcbilltype,srcbillid");
        assertTrue(out.contains("success: 成功生成1张单据。"), out);
        // Without a cost center, the org's import makes two bills. One is for center 3062 with qty
        // 20 from source 600092, and the other is for center 600060 with qty 30 from source
        // 600090.
        assertTrue(out.contains("{costcenter=3062, qty=20, srcbilltype=aca_matusecollect, srcbillid=600092}\n"
                + "cad_planwork {costcenter=600060, qty=30, srcbilltype=aca_matusecollect, srcbillid=600090}\n2 rows"), out);
    }

    @Test
    void searchedListShowsEachRowsOwnQty() {
        String out = ShellRun.run("load planrate.json", "load userperm.json", "user 3000", "app sca",
                "open cad_planwork list", "show", "search costcenter.id 3061", "show");
        // Each row shows its own bill's qty, and after the cost center search only PW14B's row
        // remains.
        assertTrue(out.contains("row 1250010 billno=PW14A entryqty=7.3\nrow 1250020 billno=PW14B entryqty=3.0"), out);
        assertTrue(out.contains("list rows: [1250020]\n> show\nrow 1250020 billno=PW14B entryqty=3.0\n"), out);
    }

    @Test
    void sysImportedBillShowsInItsListOnTheBooksSchemeAndLastPeriod() {
        // The list is opened with org 1400001 as a parameter, imported for one cost center, and
        // then opened again.
        String out = ShellRun.run("load planworkorg.json", "user 3000", "app sca", "open cad_planwork list org=1400001",
                "search costcenter.id 1400005", "item toolbar sysimport", "progress",
                "progress", "progress", "query cad_planwork org,costaccount,planscheme,period,bizdate,qty,srcbillid",
                "open cad_planwork list org=1400001");
        // the January source falls outside the scheme's last enabled period (February)
        assertTrue(out.contains("cad_planwork {org=1400001, costaccount=1400002, planscheme=1400004, period=1400011, "
                + "bizdate=2027-02-10, qty=7, srcbillid=1400020}\n1 rows"), out);
        // When reopened, the list filter must include the bill's book, scheme and period.
        assertTrue(out.matches("(?s).*> open cad_planwork list org=1400001\nlist filter: appnum = 'sca' AND "
                + "org.id = '1400001' AND costaccount.id = '1400002' AND planscheme.id = '1400004' AND "
                + "period.id = '1400011'\nlist shown: cad_planwork \\[\\d+] \\{org=1400001}\n.*"), out);
    }

    @Test
    void anEntryQtyBelowOneIsRescaledAndSoAreTheRowsAfterIt() {
        String out = ShellRun.run("load planrate.json", "load plandriver.json", "load planwork_fraction_qty.json",
                "user 3000", "app sca", "open cad_planwork list", "show");
        // The 0.24 row comes first and the next row shows 1.50, matching the assertion as written.
        assertTrue(out.contains("row 1780001 billno=PWF entryqty=0.24\nrow 1780001 billno=PWF entryqty=1.50"), out);
    }
}
