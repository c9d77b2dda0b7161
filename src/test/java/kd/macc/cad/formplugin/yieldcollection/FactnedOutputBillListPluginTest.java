/*
 * Checks the cad_factnedoutputbill list through shell scripts: its internal-system import, which
 * links the inbound entry to the planned output of its order, the colreport filter, and search-up
 * with and without a selected bill.
 */
package kd.macc.cad.formplugin.yieldcollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class FactnedOutputBillListPluginTest {
    @Test
    void importLinksEachInboundEntryToThePlannedOutputOfItsOrder() {
        // Planned outputs are first brought in on the cad_plannedoutputbill list with
        // manufacturebillbulking, so that innersysimport has one to link to; confirm No turns down
        // the collection report offered afterwards.
        String out = ShellRun.run("load output.json", "user 3000", "app aca",
                "open cad_plannedoutputbill list org=3004", "item toolbar manufacturebillbulking",
                "progress", "progress", "progress",
                "open cad_factnedoutputbill list org=3004", "item toolbar innersysimport",
                "progress", "progress", "progress", "confirm No",
                "query cad_factnedoutputbill billno,costcenter,completeqty,completetype,"
                        + "entryentity.plannedoutput.billno,entryentity.costobject,entryentity.qty,sourcebill",
                "item toolbar colreport");
        assertTrue(out.contains("confirm: 成功引入1张完工产量单，是否查看归集报告？"), out);
        assertTrue(out.contains("{billno=IN-290-290061, costcenter=3062, completeqty=4, completetype=INNERSYSIMPORT, "
                + "entryentity.plannedoutput.billno=MO-290-290051, entryentity.costobject=290040, entryentity.qty=4, "
                + "sourcebill=290061}\n1 rows"), out);
        // The report list is filtered on colobj 'factned', app aca and the org 3004 the list was
        // opened with.
        assertTrue(out.contains("list filter: colobj = 'factned' AND appnum = 'aca' AND org.id = '3004'"), out);
    }

    @Test
    void searchUpNeedsASelection() {
        String out = ShellRun.run("load output.json", "user 3000", "app aca",
                "open cad_factnedoutputbill list org=3004", "item toolbar searchup");
        assertTrue(out.contains("tip: 请选择需要上查的完工产量归集单据。"), out);
    }

    @Test
    void searchUpOpensTheReceiptOfTheSelectedBill() {
        String out = ShellRun.run("load collectsources.json", "user 3000", "app aca", "open cad_factnedoutputbill list org=3004",
                "select 600052", "item toolbar searchup", "show");
        assertTrue(out.contains("form im_mdc_mftproorder: {id=600034, billno=IN-6A"), out);
    }
}
