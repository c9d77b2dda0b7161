/*
 * Covers the basic production allocation list (cad_basicalloc). Import needs every auxiliary bill
 * confirmed and a standard to cost objects. Allocation needs a selection. Confirm and unconfirm
 * work over several selected bills, and importing from the non-production list and then the basic
 * list confirms what each allocates. Scripts switch between lists within one run, so the order of
 * commands matters: a later import sees the bills an earlier step confirmed.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgBasicAllocListPluginTest {
    @Test
    void importNeedsConfirmedAuxBillsAndStandardsToCostObjects() {
        // The first import is refused because aux bills are unconfirmed. After 210080 is opened
        // and closed and both aux bills are confirmed from the aux list, the second import gets
        // past that check and fails on the missing standard instead.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_basicalloc list",
                "search org 3004", "item toolbar importcollc",
                "open cad_auxprodalloc bill 210080", "close", "open cad_auxprodalloc list", "search org 3004",
                "select 210080 210081", "item toolbar op_confirm",
                "open cad_basicalloc list", "search org 3004", "item toolbar importcollc");
        assertTrue(out.contains("> item toolbar importcollc\ntip: 对应的辅助生产分配单未全部确认，请处理。"), out);
        // the confirmed aux bill moved 80 to basic center 3060, which has no standard to cost objects
        assertTrue(out.contains("message: 导入：导入失败 (导入 Error 成本中心“Center A”没有维护到成本对象的分配标准。)"), out);
    }

    @Test
    void allocationRunsOnTheSelection() {
        // The first allocation has no selection and only produces a tip. After 210034 and 210035
        // are selected it runs, and one bill failing yields the partial-failure tip.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_basicalloc list",
                "search org 3004", "item toolbar allocation", "select 210034 210035", "item toolbar allocation",
                "progress", "progress", "progress");
        assertTrue(out.contains("tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains("form closed: cad_commonprogress returned success\n"
                + "tip: 分配完毕，有部分单据分配失败，详情请点击分配报告查询。"), out);
    }

    @Test
    void confirmAndUnconfirmChangeTheStatusAndUnconfirmDeletesTheCostCenterBills() {
        // Both selected bills change together, which the assertion checks by requiring their query
        // rows to sit next to each other.
        String out = ShellRun.run("load allocconfirm.json", "user 3000", "app sca", "open cad_basicalloc list",
                "search org 3004", "select 1300021 1300022", "op op_confirm",
                "query cad_basicalloc id,allocstatus,billstatus", "op op_unconfirm", "confirm Yes",
                "query cad_basicalloc id,allocstatus,billstatus", "query cad_mfgfeeallocco id,allocstatus");
        assertTrue(out.contains("{id=1300021, allocstatus=C, billstatus=C}\n"
                + "cad_basicalloc {id=1300022, allocstatus=C, billstatus=C}"), out);
        // Unconfirm asks this delete question first, and it proceeds only after "confirm Yes".
        assertTrue(out.contains("confirm: 反确认会删除下游分配单，请确认是否执行“反确认”操作。"), out);
        assertTrue(out.contains("{id=1300021, allocstatus=B, billstatus=A}\n"
                + "cad_basicalloc {id=1300022, allocstatus=B, billstatus=A}"), out);
        assertTrue(out.contains("cad_mfgfeeallocco {id=3082, allocstatus=}\n1 rows"), out);
    }

    @Test
    void theImportsConfirmTheBillsTheyAllocate() {
        // The non-production import runs first, so the basic import has confirmed non-production
        // amounts to take.
        String out = ShellRun.run("load allocconfirm.json", "user 3000", "app sca", "open cad_nonprodalloc list",
                "search org 3004", "item toolbar importcollc", "progress", "progress", "progress",
                "open cad_basicalloc list", "search org 3004", "item toolbar importcollc", "progress", "progress",
                "progress", "query cad_nonprodalloc amount,allocstatus,billstatus",
                "query cad_basicalloc costcenter,amount,allocstatus,billstatus");
        // The import reports two generated bills and that downstream bills must be re-imported.
        assertTrue(out.contains("success: 成功生成2张单据，下游分配单需要重新引入。"), out);
        // The one non-production bill ends confirmed with amount 100, which the basic bills then
        // split as 25 + 75.
        assertTrue(out.contains("cad_nonprodalloc {amount=100, allocstatus=C, billstatus=C}\n1 rows"), out);
        // the basic bills take the confirmed non-production amounts 25 and 75
        assertTrue(out.contains("cad_basicalloc {costcenter=1300100, amount=25, allocstatus=C, billstatus=C}\n"
                + "cad_basicalloc {costcenter=1300101, amount=75, allocstatus=C, billstatus=C}\n2 rows"), out);
    }

    @Test
    void allocationAsksForACostAccountWhenTheOrgHasNone() {
        // Org 100000 has no cost account, so the tip appears right after the allocation item, with
        // no progress form opened.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_basicalloc list",
                "search org 100000", "select 210034", "item toolbar allocation");
        assertTrue(out.contains("> item toolbar allocation\ntip: 请选择成本账簿。"), out);
    }
}
