/*
 * Checks the manufacturing fee collection bill form (cad_mfgfeebill). Choosing a cost account
 * fills in period and currency, and a multi-factory setup requires a production org before the
 * cost-center F7 or save. Bills used by allocation lock their key fields, search-up opens source
 * bills, and import stamps the source type and app.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgfeeBillEditPluginTest {
    @Test
    void fillsPeriodAndCurrencyFromTheCostAccount() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_mfgfeebill bill",
                "set org 3001", "set costaccount 3030", "show");
        assertTrue(out.contains("costaccount=3030, period=3023,"), out);
        assertTrue(out.contains("currency=20,"), out);
    }

    @Test
    void multiFactoryNeedsAProductionOrg() {
        // With allocation type C and no production org, the cost-center F7 and save are both
        // refused. Once manuorg 3002 is set, the cost-center F7 filters to center 3060 of org 3001
        // with orgduty number 4, and the manuorg F7 offers 3002 and 3003.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_mfgfeebill bill",
                "set org 3001", "set costaccount 3030", "set allocmold C", "f7 costcenter", "op save",
                "set manuorg 3002", "f7 costcenter", "f7 manuorg");
        assertTrue(out.contains("tip: 请填写生产组织。\nf7 cancelled: costcenter"), out);
        assertTrue(out.contains("tip: 多工厂已启用，请录入生产组织。\nop save: cancelled"), out);
        assertTrue(out.contains("f7 filter: accountorg = 3001 AND id in [3060] AND orgduty.number = '4'"), out);
        assertTrue(out.contains("f7 rows: [3002, 3003]"), out);
    }

    @Test
    void locksABillUsedByAllocation() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_mfgfeebill bill 210011",
                "show");
        // Only the start of the disabled list is asserted, so further disabled fields after
        // costcenter do not break the test.
        assertTrue(out.contains("disabled: [manuorg, costaccount, period, allocmold, costcenter"), out);
    }

    @Test
    void searchUpOpensTheSourceBills() {
        // Bill 210010 has sources 210050 and 210051, shown as ap_finapbill; bill 210011 has none
        // and gets the no-source tip.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_mfgfeebill bill 210010",
                "op searchup", "open cad_mfgfeebill bill 210011", "op searchup");
        assertTrue(out.contains("list filter: id in [210050, 210051]\nlist shown: ap_finapbill []"), out);
        assertTrue(out.contains("tip: 该制造费用归集没有来源单据。"), out);
    }

    @Test
    void importMarksTheSourceAndApp() {
        // No fixture is loaded. The single-mode import reads import_cad_mfgfeebill.json, and the
        // bill gets sourcetype IMP and the current app sca.
        String out = ShellRun.run("app sca", "import cad_mfgfeebill import_cad_mfgfeebill.json single",
                "query cad_mfgfeebill billno,sourcetype,appnum");
        assertTrue(out.contains("{billno=I-mfgfeebill, sourcetype=IMP, appnum=sca}"), out);
    }
}
