/*
 * Opens cost-center allocation bill 210037 under two apps. In eca, opening allocates, refreshes,
 * saves and confirms the bill in that order. In sca, the form hides the product, project and
 * operation fields instead.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgFeeAllocCostcenterEditPluginTest {
    @Test
    void ecaAllocatesOnOpenAndThenConfirms() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app eca", "open cad_mfgfeeallocco bill 210037",
                "query cad_mfgfeeallocco id,allocstatus,entryentity.costobject,entryentity.allocamt");
        assertTrue(out.contains("success: 分配成功。\nop refresh: success\nsaved cad_mfgfeeallocco 210037\n"
                + "op op_confirm: success"), out);
        // Cost objects 140 and 141 each get 5, and allocstatus is already C because the confirm
        // ran as part of opening.
        assertTrue(out.contains("{id=210037, allocstatus=C, entryentity.costobject=140, entryentity.allocamt=5}"), out);
        assertTrue(out.contains("{id=210037, allocstatus=C, entryentity.costobject=141, entryentity.allocamt=5}"), out);
    }

    @Test
    void scaHidesProductAndProjectFields() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_mfgfeeallocco bill 210037",
                "show");
        assertTrue(out.contains("hidden: [productgroup, outsourcetype, project, projectnumber, tracknumber, lot, "
                + "procostdriver, oprno, processseq, oproperation, workstation, oprdescription]"), out);
    }
}
