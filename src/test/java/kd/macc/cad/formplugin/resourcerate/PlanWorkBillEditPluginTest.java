/*
 * Covers the plan work bill form. A new bill takes its scheme and period from the list, and the
 * period picker needs a scheme. A work activity brings in its cost driver and unit, and the entry
 * quantities are summed. Import stamps the bill, and the cost center picker offers auxiliary
 * centers under a single factory org.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanWorkBillEditPluginTest {
    @Test
    void newBillTakesTheListsSchemeAndPeriod() {
        // The form locks the org, the book and the source type. Once the scheme is cleared, the
        // period picker is cancelled with a tip.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_planwork bill costaccount=220120 planscheme=220130 period=220131 appnum=sca", "show",
                "f7 period", "f7 planscheme", "set planscheme null", "f7 period");
        assertTrue(out.contains("costaccount=220120, manuorg=null, costcenter=null, planscheme=220130, period=220131,"
                + " bizdate=2027-01-31, appnum=sca, sourcetype=NEW"), out);
        assertTrue(out.contains("disabled: [org, costaccount, sourcetype]"), out);
        assertTrue(out.contains("f7 filter: id in [220131]"), out);
        assertTrue(out.contains("f7 filter: costaccount = 220120"), out);
        assertTrue(out.contains("tip: 请先选择计划方案。\nf7 cancelled: period"), out);
    }

    @Test
    void workActivityBringsItsDriverAndUnitAndQtyIsSummed() {
        // Activity 220140 brings driver 220022 and unit 10. Activity 220141 has no driver, so its
        // row only gives a tip. Quantities 3 and 2 must sum to 5.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_planwork bill costaccount=220120 planscheme=220130 period=220131 appnum=sca",
                "set workactivity 220140 0", "set entryqty 3 0", "addrow entryentity", "set workactivity 220141 1",
                "set entryqty 2 1", "op save",
                "query cad_planwork qty,entryentity.workactivity,entryentity.costdriver,entryentity.baseunit");
        assertTrue(out.contains("tip: 请先维护作业活动对应的成本动因。"), out);
        assertTrue(out.contains("{qty=5, entryentity.workactivity=220140, entryentity.costdriver=220022,"
                + " entryentity.baseunit=10}"), out);
    }

    @Test
    void importMarksTheSourceAndApp() {
        String out = ShellRun.run("app sca", "import cad_planwork import_cad_planwork.json single",
                "query cad_planwork billno,sourcetype,appnum");
        assertTrue(out.contains("{billno=I-planwork, sourcetype=NEW, appnum=sca}"), out);
    }

    @Test
    void costCenterPickerOffersTheAuxCentersOfASingleFactoryOrg() {
        // For org 3004 the cost center filter asks for duty 5 centers of that accounting org,
        // which leaves only 600060.
        String out = ShellRun.run("load collectsources.json", "user 3000", "app sca", "open cad_planwork list",
                "search org.id 3004", "item toolbar new", "set org 3004", "f7 costcenter");
        assertTrue(out.contains("f7 filter: orgduty = 5 AND accountorg = 3004\nf7 rows: [600060]"), out);
    }
}
