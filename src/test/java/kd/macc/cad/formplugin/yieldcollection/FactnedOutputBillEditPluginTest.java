/*
 * Drives the cad_factnedoutputbill bill form through shell scripts and checks the transcript: the
 * product needs a cost center first, standard cost rows come from quantity times standard price,
 * planned-output rows share out the completed quantity, and import and search-up act as shown.
 * Each assertion is a substring check that passes the whole transcript as its message, so a
 * failure prints everything the script printed.
 */
package kd.macc.cad.formplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class FactnedOutputBillEditPluginTest {
    @Test
    void productTakenAgainAfterCostCenterChangeAndSearchUpWithoutSource() {
        // The cost center goes to 3062 and back to 3060 before the material is set again, and the
        // assertions expect the form to end on 3060 with the base unit filled and one cost row.
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_factnedoutputbill bill",
                "set costcenter 3060", "set bookdate 2026-12-10", "set material 230120", "set costcenter 3062",
                "set costcenter 3060", "set material 230120", "show", "item tbmain searchup");
        assertTrue(out.contains("org=3001, collcostaccount=null, costcenter=3060"), out);
        assertTrue(out.contains("baseunit=230350") && out.contains("entrycost=1 rows"), out);
        // Nothing in this script gives the bill a source, so search-up can only answer with the
        // tip that the bill was not brought in from an internal system.
        assertTrue(out.contains("tip: 该单据不是来源内部系统引入，不能上查。"), out);
    }

    @Test
    void productTakesItsStandardCostRowsFromTheEffectiveResult() {
        // The first f7 on material comes before any cost center and must be cancelled with a tip;
        // the second, after the cost center is set, gets a filter limited to 230120.
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_factnedoutputbill bill",
                "f7 material", "set costcenter 3060", "set bookdate 2026-12-10", "f7 material", "set material 230120",
                "set completeqty 4", "show", "op save",
                "query cad_factnedoutputbill org,baseunit,entrycost.costaccount ca,entrycost.costtype ct,"
                        + "entrycost.period p,entrycost.subelement s,entrycost.stdprice sp,entrycost.amount a");
        assertTrue(out.contains("tip: 先确认成本中心后再选择产品。\nf7 cancelled: material"), out);
        assertTrue(out.contains("f7 filter: id in [230120] AND enable = true AND status = 'C'"), out);
        assertTrue(out.contains("org=3001, collcostaccount=null, costcenter=3060"), out);
        assertTrue(out.contains("wareinorg=3001"), out);
        assertTrue(out.contains("disabled: [batch, version, location, org]"), out);
        // Worked example: a=30 is completeqty 4 times sp 7.5; the other ids come from the row
        // stored by op save.
        assertTrue(out.contains("{org=3001, baseunit=230350, ca=3030, ct=230003, p=230300, s=230340, sp=7.5, a=30"), out);
    }

    @Test
    void plannedOutputsFillTheProductionRowsUpToTheCompletedQuantity() {
        // Completed quantity 8 goes to two rows picked with f7 on plannedoutput; the second picker
        // must leave out 850020, already taken by row 0.
        String out = ShellRun.run("load calc.json", "load allocbills.json", "user 3000", "app sca",
                "open cad_factnedoutputbill bill", "set costcenter 3060", "set material 230120", "set completeqty 8",
                "f7 plannedoutput 0 850020", "addrow entryentity", "f7 plannedoutput 1 850021", "op save",
                "query cad_factnedoutputbill entryentity.plannedoutput,entryentity.costobject,entryentity.qty");
        // the earliest planned date first
        assertTrue(out.contains("closestatu = '0' AND auxpty = 0 AND costobject in [230210, 850010, 140, 141]\n"
                + "f7 rows: [850021, 850020]"), out);
        assertTrue(out.contains("f7 filter: id not in [850020] AND costcenter.id = 3060"), out);
        // Both saved rows get cost object 850010, and their quantities, 6 and 2, add up to the
        // completed quantity 8.
        assertTrue(out.contains("{entryentity.plannedoutput=850020, entryentity.costobject=850010, entryentity.qty=6}\n"
                + "cad_factnedoutputbill {entryentity.plannedoutput=850021, entryentity.costobject=850010, "
                + "entryentity.qty=2}"), out);
    }

    @Test
    void plannedOutputsSavedAndImportedAreOfferedAndGiveTheirCostObjects() {
        // The planned outputs come by two routes, 1350020 imported and then audited from the list,
        // 1350021 entered on the bill form, saved, submitted and audited, and the picker must
        // offer both.
        String out = ShellRun.run("load calc.json", "load outputorg.json", "user 3000", "app sca",
                "import cad_plannedoutputbill import_outputorg.json single", "open cad_plannedoutputbill list",
                "select 1350020", "op audit",
                "open cad_plannedoutputbill bill accountorg=3001 costaccount=3030", "set id 1350021", "set costcenter 3060",
                "set costobject 1350010", "set qty 4", "set billno PS13", "op save", "op submit", "op audit",
                "open cad_factnedoutputbill bill", "set costcenter 3060", "set material 230120", "set completeqty 8",
                "f7 plannedoutput 0 1350020", "addrow entryentity", "f7 plannedoutput 1 1350021", "op save",
                "query cad_factnedoutputbill entryentity.plannedoutput,entryentity.costobject,entryentity.qty");
        assertTrue(out.contains("costobject in [230210, 140, 141, 1350010]\nf7 rows: [1350021, 1350020]"), out);
        // Here the split is 5 and 3, again adding up to the completed quantity 8.
        assertTrue(out.contains("{entryentity.plannedoutput=1350020, entryentity.costobject=1350010, entryentity.qty=5}\n"
                + "cad_factnedoutputbill {entryentity.plannedoutput=1350021, entryentity.costobject=1350010, "
                + "entryentity.qty=3}"), out);
    }

    @Test
    void importStampsTheRowAndBuildsItsCostRows() {
        // Row 2 of the import file lacks a cost center and is refused, while the one row stored
        // gets completetype EXCEL, appnum sca from the chosen app, and a cost row of amount 30.
        String out = ShellRun.run("load calc.json", "user 3000", "app sca",
                "import cad_factnedoutputbill import_cad_factnedoutputbill.json single",
                "query cad_factnedoutputbill billno,appnum,completetype,bookdate,entrycost.costaccount ca,"
                        + "entrycost.amount a");
        assertTrue(out.contains("import row 2 failed: 导入失败，成本中心不能为空。"), out);
        assertTrue(out.contains("{billno=FI1, appnum=sca, completetype=EXCEL, bookdate=2026-12-10, ca=3030, a=30}"
                + "\n1 rows"), out);
    }

    @Test
    void versionPickerListsTheMaterialsAuditedVersions() {
        String out = ShellRun.run("load calc.json", "load routing.json", "user 3000", "app sca",
                "open cad_factnedoutputbill bill", "set costcenter 3060", "set material 800030", "f7 version");
        assertTrue(out.contains("f7 filter: status = 'C' AND material = 800030\nf7 rows: [800031]"), out);
    }

    @Test
    void searchUpOpensTheReceiptOfTheSourceEntry() {
        String out = ShellRun.run("load collectsources.json", "user 3000", "app aca", "open cad_factnedoutputbill bill 600052",
                "item tbmain searchup", "show");
        assertTrue(out.contains("form im_mdc_mftproorder: {id=600034, billno=IN-6A"), out);
    }

    @Test
    void fractionalCompletedQuantityRoundsTheCostAmountToThePriceScale() {
        // Worked example: 1.25 times 7.5 is 9.375, which rounded to the one decimal of the price
        // gives 9.4.
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_factnedoutputbill bill",
                "set costcenter 3060", "set bookdate 2026-12-10", "set material 230120", "set completeqty 1.25", "op save",
                "query cad_factnedoutputbill entrycost.stdprice sp,entrycost.amount a");
        assertTrue(out.contains("{sp=7.5, a=9.4}"), out);
    }
}
