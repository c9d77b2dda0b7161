/*
 * Covers the plan fee collection bill form. A new bill takes the org, book, scheme and period
 * passed by the list, and the period and expense item pickers follow the chosen scheme. The cost
 * center picker is filtered by the allocation type's org duty. The tests also check the import
 * stamps and opening a bill with no org at all.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanFeeBillEditPluginTest {
    @Test
    void newBillFromTheListTakesOrgBookSchemeAndPeriod() {
        // The bill is opened, shown and saved. The checks must therefore find the fields both on
        // the form and in the stored row after the save.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_planfeebill bill org=220001 costaccount=220120 planscheme=220130 period=220132", "show",
                "op save", "query cad_planfeebill org,costaccount,planscheme,period,currency,appnum,sourcetype");
        assertTrue(out.contains("planscheme=220130, period=220132, bizdate=2027-02-28, currency=20, appnum=sca,"
                + " sourcetype=NEW"), out);
        // The factory field and the new button are hidden. The org and currency fields are locked,
        // and the currency is always 20 here.
        assertTrue(out.contains("hidden: [manuorg, bar_new]\ndisabled: [org, currency]"), out);
        assertTrue(out.contains("{org=220001, costaccount=220120, planscheme=220130, period=220132, currency=20,"
                + " appnum=sca, sourcetype=NEW}"), out);
    }

    @Test
    void periodAndItemPickersFollowTheScheme() {
        // The period filter shows only the scheme's period 220131, and the expense item picker
        // offers only leaf items. Clearing the scheme makes the next period pick give a tip and
        // cancel.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_planfeebill bill org=220001 costaccount=220120 planscheme=220130", "f7 period",
                "f7 expenseitem", "set planscheme null", "f7 period");
        assertTrue(out.contains("f7 filter: id in [220131]"), out);
        assertTrue(out.contains("f7 filter: isleaf = true\nf7 rows: [220121]"), out);
        assertTrue(out.contains("tip: 请先选择计划方案。\nf7 cancelled: period"), out);
    }

    @Test
    void importMarksTheSourceAndApp() {
        String out = ShellRun.run("app sca", "import cad_planfeebill import_cad_planfeebill.json single",
                "query cad_planfeebill billno,sourcetype,appnum");
        assertTrue(out.contains("{billno=I-planfeebill, sourcetype=NEW, appnum=sca}"), out);
    }

    @Test
    void costCenterPickerFollowsTheAllocationTypesDuty() {
        // The allocation type chooses the org duty of the cost centers. C maps to duty 4, B to
        // duty 5, and A to any duty other than those two. Each filter in this data must leave
        // exactly one center.
        String out = ShellRun.run("load collectsources.json", "user 3000", "app sca",
                "open cad_planfeebill bill org=3004 costaccount=3031", "set allocmold C", "f7 costcenter",
                "set allocmold B", "f7 costcenter", "set allocmold A", "f7 costcenter");
        assertTrue(out.contains("orgduty.number = '4'\nf7 rows: [600061]"), out);
        assertTrue(out.contains("orgduty.number = '5'\nf7 rows: [600060]"), out);
        assertTrue(out.contains("orgduty.number not in [4, 5]\nf7 rows: [600062]"), out);
    }

    @Test
    void newBillOpensWithoutAnOrgAndKeepsTheListsCostCenterUnderAFactory() {
        // With no open parameters the bill still opens, with an empty org. When a cost center and
        // factory are passed, the allocation type defaults to C.
        String out = ShellRun.run("app sca", "open cad_planfeebill bill", "show",
                "open cad_planfeebill bill org=3001 costaccount=3030 costcenter=3060 manuorg=3002", "show");
        assertTrue(out.contains("form cad_planfeebill: {id=0, billno=, billstatus=, org=null"), out);
        assertTrue(out.contains("org=3001, costaccount=3030, manuorg=3002, costcenter=3060, allocmold=C"), out);
    }
}
