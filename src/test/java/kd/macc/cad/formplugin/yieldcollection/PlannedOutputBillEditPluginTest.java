/*
 * Checks the cad_plannedoutputbill bill form through shell scripts: the cost center gating and
 * filtering the cost object picker, the product fields it fills, a refused duplicate bill number,
 * imports that must resolve the accounting org, factory and cost object, and search-up.
 */
package kd.macc.cad.formplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlannedOutputBillEditPluginTest {
    @Test
    void costObjectPickerFollowsTheCostCenterAndFillsTheProduct() {
        // The form opens with accountorg and costaccount as parameters, so the first show has both
        // set and costcenter null; the cost object picker is refused until a cost center is set,
        // after which its filter carries org 3001 and cost center 3060.
        String out = ShellRun.run("load calc.json", "user 3000", "app aca",
                "open cad_plannedoutputbill bill accountorg=3001 costaccount=3030", "show", "f7 costobject",
                "set costcenter 3060", "f7 costobject", "set costobject 230210", "f7 manuorg", "show");
        assertTrue(out.contains("accountorg=3001, costaccount=3030, costcenter=null"), out);
        assertTrue(out.contains("disabled: [auxpty, accountorg]"), out);
        assertTrue(out.contains("tip: 先确认成本中心后再选择成本核算对象。\nf7 cancelled: costobject"), out);
        assertTrue(out.contains("f7 filter: org = 3001 AND costcenter = 3060 AND billstatus = 'C' AND bizstatus = 'A'"), out);
        // Choosing cost object 230210 fills material and auxpty from it.
        assertTrue(out.contains("costobject=230210, material=230120, auxpty=230160"), out);
        assertTrue(out.contains("f7 rows: [3002, 3003]"), out);
    }

    @Test
    void duplicateNumberIsRefusedAndUnsourcedBillCannotSearchUp() {
        // The error names PO1, the first number tried, and the later query finds PO2 stored.
        String out = ShellRun.run("load calc.json", "user 3000", "app aca",
                "open cad_plannedoutputbill bill accountorg=3001 costaccount=3030", "set costcenter 3060",
                "set billno PO1", "item tbmain bar_save", "set billno PO2", "item tbmain bar_save", "op save",
                "item tbmain searchup", "query cad_plannedoutputbill billno");
        assertTrue(out.contains("error: 操作失败，单据“PO1”已存在，请修改。"), out);
        assertTrue(out.contains("tip: 该单据不是来源内部系统引入，不能上查。"), out);
        assertTrue(out.contains("{billno=PO2}"), out);
    }

    @Test
    void importPicksTheCostObjectOfTheRowsCostAccount() {
        // Row 2 lacks an accounting org and is refused, while PI1 is stored with costobject 310001
        // and appnum aca from the chosen app.
        String out = ShellRun.run("load calc.json", "load import_data.json", "user 3000", "app aca",
                "import cad_plannedoutputbill import_cad_plannedoutputbill.json single",
                "query cad_plannedoutputbill billno,appnum,source,costobject,baseunit,srctransmittime");
        assertTrue(out.contains("import row 2 failed: 导入失败：核算组织未填写，不能导入。"), out);
        assertTrue(out.contains("{billno=PI1, appnum=aca, source=1, costobject=310001, baseunit=230350,"
                + " srctransmittime=2026-12-01}\n2 rows"), out);
    }

    @Test
    void importOnAMultiFactoryOrgTakesItsRelatedFactoryOnly() {
        // The refused row has a production org with no delegation relation to the accounting org,
        // and the next printed line is the save of 1350020, so the import goes on past it.
        String out = ShellRun.run("load calc.json", "load outputorg.json", "user 3000", "app sca",
                "import cad_plannedoutputbill import_outputorg.json single", "query cad_plannedoutputbill billno,manuorg");
        assertTrue(out.contains("import row 2 failed: 导入失败：生产组织与核算组织没有委托关系，不能导入。\n"
                + "saved cad_plannedoutputbill 1350020"), out);
        assertTrue(out.contains("{billno=PI13A, manuorg=3002}\n2 rows"), out);
    }

    @Test
    void searchUpOpensTheOrderOfTheSourceEntry() {
        String out = ShellRun.run("load collectsources.json", "user 3000", "app aca", "open cad_plannedoutputbill bill 600050",
                "item tbmain searchup", "show");
        assertTrue(out.contains("form pom_mftorder: {id=600030, billno=MO-6A"), out);
    }

    @Test
    void costCenterPickerOfASingleFactoryOrgOffersItsBasicCenters() {
        // The cost center filter carries accountorg 3004, the value the form was opened with.
        String out = ShellRun.run("load collectsources.json", "user 3000", "app aca",
                "open cad_plannedoutputbill bill accountorg=3004 costaccount=3031", "f7 costcenter");
        assertTrue(out.contains("f7 filter: accountorg != 0 AND orgduty = 4 AND accountorg = 3004\n"
                + "f7 rows: [3062, 600061]"), out);
    }

    @Test
    void importRowWithoutAccountingOrgIsRefused() {
        String out = ShellRun.run("load calc.json", "user 3000", "app aca",
                "import cad_plannedoutputbill import_plannedoutput_without_org.json single",
                "query cad_plannedoutputbill billno");
        // The transcript goes straight from the failure to the query prompt, with nothing saved in
        // between.
        assertTrue(out.contains("import row 1 failed: 导入失败：核算组织未填写，不能导入。\n> query"), out);
    }
}
