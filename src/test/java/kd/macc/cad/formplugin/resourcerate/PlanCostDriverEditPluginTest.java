/*
 * Covers the plan cost driver bill form through scripted shell runs. New bills take their context
 * (cost account, plan scheme, period) from the open parameters and limit the driver and period
 * pickers to match. Entry quantities are summed into the header, and a driver change asks before
 * clearing the entries. Import and copy must mark the source type, the app number and the source
 * bill.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanCostDriverEditPluginTest {
    @Test
    void newBillTakesTheListsValuesAndOffersCostCenterDrivers() {
        // The period picker filter shows only 220131, the periodId passed in. The driver picker
        // offers only 220023, and choosing it fills base unit 10.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_plancostdriver bill costaccount=220120 planscheme=220130 periodId=220131", "f7 costdriver",
                "f7 period", "set costdriver 220023", "show");
        assertTrue(out.contains("f7 rows: [220023]"), out);
        assertTrue(out.contains("f7 filter: id in [220131]"), out);
        assertTrue(out.contains("costdriver=220023, costbaseunit=10, planscheme=220130, period=220131, bizdate=2027-01-31,"
                + " appnum=sca, sourcetype=NEW"), out);
        // Opening from the list must lock the org fields, the cost account and the header qty. The
        // header qty is derived from the entries rather than typed.
        assertTrue(out.contains("disabled: [manuorg, org, costaccount, qty]"), out);
    }

    @Test
    void entryQtyIsSummedAndChangingTheDriverAsksBeforeClearingRows() {
        // Entry quantities 4 and 1.5 must sum to a header qty of 5.5. Answering No to the change
        // keeps driver 220023 with both rows. Answering Yes switches to 220022, clears the base
        // unit and empties the entries.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_plancostdriver bill costaccount=220120 planscheme=220130 periodId=220131",
                "set costdriver 220023", "set entryqty 4 0", "addrow entryentity", "set entryqty 1.5 1",
                "set costdriver 220022", "confirm No", "show", "set costdriver 220022", "confirm Yes", "show");
        assertTrue(out.contains("confirm: 切换成本动因将清空明细信息，是否继续？"), out);
        assertTrue(out.contains("costdriver=220023, costbaseunit=10"), out);
        assertTrue(out.contains("qty=5.5, entryentity=2 rows"), out);
        assertTrue(out.contains("costdriver=220022, costbaseunit=null"), out);
        // The header qty stays 5.5 even after the entries are cleared. The check pins that
        // behaviour as it stands.
        assertTrue(out.contains("qty=5.5, entryentity=0 rows"), out);
    }

    @Test
    void importMarksTheSourceAndApp() {
        // A single-bill import must still be marked as a NEW source and stamped with the current
        // app.
        String out = ShellRun.run("app sca", "import cad_plancostdriver import_cad_plancostdriver.json single",
                "query cad_plancostdriver billno,sourcetype,appnum");
        assertTrue(out.contains("{billno=I-plancostdriver, sourcetype=NEW, appnum=sca}"), out);
    }

    @Test
    void copyIsANewBillThatKeepsItsSource() {
        // Copying bill 700010 and saving makes a new bill with the same bill number. The original
        // keeps source id 0.
        String out = ShellRun.run("load price.json", "load plandriver.json", "app sca", "open cad_plancostdriver bill 700010",
                "item tbmain bar_copy", "op save", "query cad_plancostdriver id,billno,sourceid,entryentity.id");
        assertTrue(out.contains("cad_plancostdriver {id=700010, billno=PCD7, sourceid=0, entryentity.id=700011}"), out);
        // The regex captures the saved id and matches the later query row through the
        // back-reference \1. That row must point back to 700010 and carry its own entry id.
        assertTrue(java.util.regex.Pattern.compile("saved cad_plancostdriver (\\d+)\n(?s).*"
                + "cad_plancostdriver \\{id=\\1, billno=PCD7, sourceid=700010, entryentity.id=\\d+}").matcher(out).find(), out);
    }
}
