/*
 * Covers behaviour the plan allocation lists share: the plan scheme and period filters that gate
 * import, the voucher toolbar items that need confirmed bills, and the production-org filter of a
 * multi-factory org. Each test runs a command script through ShellRun.run and looks for lines in
 * the transcript. The voucher test builds one script for three lists, so its checks count
 * occurrences rather than look for a single line.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanFeeAllocBaseListPluginTest {
    @Test
    void importNeedsAPlanSchemeWhoseLatestEnabledPeriodIsOpen() {
        String out = ShellRun.run("load planalloc.json", "user 3000", "app sca", "open cad_plannonprodalloc list",
                "item toolbar importcollc", "search org.id 3004", "show", "search planscheme.id 260002",
                "show", "item toolbar importcollc", "search planscheme.id 260001", "item toolbar importcollc");
        // 成本账簿 3030 没有计划方案
        assertTrue(out.contains("> item toolbar importcollc\ntip: 请选择计划方案"), out);
        // 组织 3004 的账簿 3031 有两个方案，计划期间为默认方案 260001 启用的期间
        assertTrue(out.contains("filter options planscheme.id: [260001, 260002]"), out);
        // The period options follow the default scheme 260001 and list 3023 before 3022.
        assertTrue(out.contains("filter options period.id: [3023, 3022]"), out);
        // 换成方案 260002：计划期间只有它启用的期间
        assertTrue(out.contains("filter options period.id: [3023]\n"), out);
        // One scheme's latest enabled period is closed, so its import stops at this tip, while the
        // other scheme's import succeeds.
        assertTrue(out.contains("tip: 计划方案最新启用的计划期间已关账。"), out);
        assertTrue(out.contains("op importcollc: success"), out);
    }

    @Test
    void voucherItemsNeedConfirmedBillsOnEachPlanAllocationList() {
        List<String> lines = new ArrayList<>(Arrays.asList("load planalloc.json", "load allocbills.json", "user 3000",
                "app sca"));
        // Each entry pairs a list with its unconfirmed bill id; the id right after it is the
        // confirmed bill, which alone may generate a voucher.
        for (String list : new String[]{"cad_planbasicalloc 850140", "cad_planauxprodalloc 850150",
                "cad_plannonprodalloc 850160"}) {
            String[] w = list.split(" ");
            // For 850140 the mixed selection is 850140 850141, and the lone selection is 850141.
            long unconfirmed = Long.parseLong(w[1]);
            // All four voucher items run on a selection that includes the unconfirmed bill, then
            // generatevoucher runs again on the confirmed bill alone.
            lines.addAll(Arrays.asList("open " + w[0] + " list", "search org.id 3004",
                    "select " + unconfirmed + " " + (unconfirmed + 1), "item toolbar previewvoucher",
                    "item toolbar tracevoucher", "item toolbar deletevoucher", "item toolbar generatevoucher",
                    "select " + (unconfirmed + 1), "item toolbar generatevoucher"));
        }
        String out = ShellRun.run(lines.toArray(new String[0]));
        String refused = "tip: 操作失败，请选择已确认的单据。\n";
        // The four refusals must appear back to back in this order, one block per list.
        String all = "> item toolbar previewvoucher\n" + refused + "> item toolbar tracevoucher\n" + refused
                + "> item toolbar deletevoucher\n" + refused + "> item toolbar generatevoucher\n" + refused;
        // split with limit -1 keeps trailing empty parts, so a length of 4 means exactly three
        // matches, one for each list; the pattern holds no regex metacharacters, so it matches as
        // plain text.
        assertTrue(out.split(all, -1).length == 4, out);
        // In the same way, a length of 4 means three successful voucher generations, one per list.
        assertTrue(out.split("op generatevoucher: success", -1).length == 4, out);
    }

    @Test
    void multiFactoryOrgListsOnlyItsProductionOrgs() {
        String out = ShellRun.run("load planalloc.json", "user 3000", "app sca", "open cad_plannonprodalloc list");
        // Org 3001's list keeps only rows whose manuorg is 3002, 3003 or 0.
        assertTrue(out.contains("list filter: manuorg in [3002, 3003, 0] AND org.id = '3001'"), out);
    }
}
