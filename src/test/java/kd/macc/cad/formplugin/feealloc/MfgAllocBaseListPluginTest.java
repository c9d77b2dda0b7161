/*
 * Runs one ShellRun script over three allocation lists. On each list, the voucher actions are
 * refused while the selection includes an unconfirmed bill, and generating succeeds for a
 * confirmed bill alone.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgAllocBaseListPluginTest {
    @Test
    void voucherItemsNeedConfirmedBillsOnEachAllocationList() {
        List<String> lines = new ArrayList<>(Arrays.asList("load feealloc.json", "load allocbills.json", "user 3000",
                "app sca"));
        // Each entry pairs a list entity with the id of its unconfirmed bill.
        for (String list : new String[]{"cad_nonprodalloc 850110", "cad_basicalloc 850120", "cad_auxprodalloc 850130"}) {
            String[] w = list.split(" ");
            long unconfirmed = Long.parseLong(w[1]);
            // The pair of ids is selected for all four voucher actions, then the next id alone is
            // selected for the final generatevoucher.
            lines.addAll(Arrays.asList("open " + w[0] + " list", "search org 3004",
                    "select " + unconfirmed + " " + (unconfirmed + 1), "item toolbar previewvoucher",
                    "item toolbar tracevoucher", "item toolbar deletevoucher", "item toolbar generatevoucher",
                    "select " + (unconfirmed + 1), "item toolbar generatevoucher"));
        }
        // All three lists run in one script, so the counts below cover the whole transcript.
        String out = ShellRun.run(lines.toArray(new String[0]));
        String refused = "tip: 操作失败，请选择已确认的单据。\n";
        String all = "> item toolbar previewvoucher\n" + refused + "> item toolbar tracevoucher\n" + refused
                + "> item toolbar deletevoucher\n" + refused + "> item toolbar generatevoucher\n" + refused;
        // Splitting with limit -1 gives one more piece than there are matches, so length 4 means
        // three refused blocks, one for each list.
        assertTrue(out.split(all, -1).length == 4, out);
        // Likewise, generatevoucher succeeds exactly three times, once for each list.
        assertTrue(out.split("op generatevoucher: success", -1).length == 4, out);
    }
}
