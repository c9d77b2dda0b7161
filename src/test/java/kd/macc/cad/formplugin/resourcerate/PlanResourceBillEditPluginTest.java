/*
 * Covers the plan resource bill form. A new bill takes the scheme and period from the list, and
 * its resource unit defaults to unit 9. The period and scheme pickers follow the chosen scheme and
 * cost account. The resource unit picker offers only units convertible to seconds. Search-up works
 * only for bills that came from a source bill.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanResourceBillEditPluginTest {
    @Test
    void newBillFromTheListTakesSchemePeriodAndHourUnit() {
        // The period picker shows only the scheme's period, and the scheme picker is filtered by
        // cost account 220120. Clearing the scheme must also clear the period.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_planresource bill org=220001 costaccount=220120 planscheme=220130 period=220131", "show",
                "f7 period", "f7 planscheme", "set planscheme null", "show");
        assertTrue(out.contains("planscheme=220130, period=220131, bizdate=2027-01-31, appnum=sca, sourcetype=NEW"), out);
        assertTrue(out.contains("resourceunit=9"), out);
        assertTrue(out.contains("f7 filter: id in [220131]"), out);
        assertTrue(out.contains("f7 filter: costaccount = 220120"), out);
        assertTrue(out.contains("planscheme=null, period=null"), out);
    }

    @Test
    void searchUpNeedsASourceBill() {
        // A bill opened without a source cannot search up and only shows a tip.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_planresource bill org=220001 costaccount=220120", "op searchup");
        assertTrue(out.contains("tip: 该单据不是从内部系统引入，不能上查。"), out);
    }

    @Test
    void importMarksTheSourceAndApp() {
        String out = ShellRun.run("app sca", "import cad_planresource import_cad_planresource.json single",
                "query cad_planresource billno,sourcetype,appnum");
        assertTrue(out.contains("{billno=I-planresource, sourcetype=NEW, appnum=sca}"), out);
    }

    @Test
    void resourceUnitPickerOffersUnitsConvertibleToSeconds() {
        // The filter lists both 9 and 10, but only unit 10 is returned as a row once routing.json
        // is loaded.
        String out = ShellRun.run("load price.json", "load routing.json", "app sca",
                "open cad_planresource bill org=220001 costaccount=220120", "f7 resourceunit");
        assertTrue(out.contains("f7 filter: id in [9, 10]\nf7 rows: [10]"), out);
    }

    @Test
    void searchUpOpensTheSourceBill() {
        // Bill 600055 opens its single source resource-use bill 600037.
        String out = ShellRun.run("load collectsources.json", "user 3000", "app sca", "open cad_planresource bill 600055",
                "op searchup", "show");
        assertTrue(out.contains("form sca_resourceuse: {id=600037, billno=RU-6B"), out);
    }
}
