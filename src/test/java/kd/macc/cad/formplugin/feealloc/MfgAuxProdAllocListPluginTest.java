/*
 * Drives the auxiliary production allocation list (cad_auxprodalloc) through ShellRun scripts and
 * checks the returned transcript by substring. The tests cover import then allocation, the confirm
 * and unconfirm guards, unconfirm removing downstream bills, and the missing cost-book tip. Each
 * script loads its own fixture, logs in as user 3000 in app sca and filters the list by org before
 * acting, so the tests share nothing but the fixture files. Every assertion passes the whole
 * transcript as its failure message, so a failing check prints all the script produced.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgAuxProdAllocListPluginTest {
    @Test
    void importBuildsAuxBillsFromTheStandardAndAllocationSharesThem() {
        // Three progress steps follow each toolbar item so the progress form reports before the
        // next command runs; the final query flattens the nested entries into one row per
        // sub-entry.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_auxprodalloc list",
                "search org 3004", "item toolbar importcollc", "progress", "progress", "progress",
                "item toolbar allocation", "progress", "progress", "progress",
                "query cad_auxprodalloc costcenter,allocstatus,comentity.comamount,comentity.comsubentity.subcostcenter,"
                        + "comentity.comsubentity.subamt");
        assertTrue(out.contains("form closed: cad_commonprogress returned success\nsuccess: 成功生成1张单据"), out);
        assertTrue(out.contains("form closed: cad_commonprogress returned success\nsuccess: 分配成功。"), out);
        // The imported bill splits comamount 40 over two sub cost centers, 10 to 3062 and 30 to
        // 3060 (10 + 30 = 40).
        assertTrue(out.contains("{costcenter=210120, allocstatus=B, comentity.comamount=40, "
                + "comentity.comsubentity.subcostcenter=3062, comentity.comsubentity.subamt=10}"), out);
        // The trailing "2 rows" shows that no other bill or sub-entry exists after the import.
        assertTrue(out.contains("{costcenter=210120, allocstatus=B, comentity.comamount=40, "
                + "comentity.comsubentity.subcostcenter=3060, comentity.comsubentity.subamt=30}\n2 rows"), out);
    }

    @Test
    void confirmTakesAllocatedBillsAndUnconfirmIsGuarded() {
        // Selecting 210080 and 210081 together shows that confirm is checked per bill: 210080 is
        // refused as unallocated, while 210081 still moves to C.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_auxprodalloc list",
                "search org 3004", "select 210080 210081", "item toolbar op_confirm",
                "query cad_auxprodalloc id,allocstatus,billstatus", "select 210081", "item toolbar op_unconfirm");
        assertTrue(out.contains("error: 单据AX210080未分配，不能确认。"), out);
        assertTrue(out.contains("{id=210080, allocstatus=A, billstatus=A}"), out);
        assertTrue(out.contains("{id=210081, allocstatus=C, billstatus=C}"), out);
        // Unconfirm of 210081 is refused because its downstream basic production allocation bill
        // is already confirmed.
        assertTrue(out.contains("tip: 反确认失败：下游基本生产分配单已经确认，不允许反确认。"), out);
    }

    @Test
    void unconfirmDeletesTheUnconfirmedDownstreamBills() {
        // In the allocconfirm fixture nothing downstream is confirmed, so unconfirm asks first and
        // saves both bills only after "confirm Yes".
        String out = ShellRun.run("load allocconfirm.json", "user 3000", "app sca", "open cad_auxprodalloc list",
                "search org 3004", "select 1300011 1300012", "item toolbar op_confirm", "item toolbar op_unconfirm",
                "confirm Yes", "query cad_auxprodalloc id,allocstatus,billstatus", "query cad_basicalloc id",
                "query cad_mfgfeeallocco id,allocstatus");
        assertTrue(out.contains("success: 确认成功。"), out);
        assertTrue(out.contains("> confirm Yes\nsaved cad_auxprodalloc 1300011\nsaved cad_auxprodalloc 1300012\n"
                + "success: 反确认成功。"), out);
        assertTrue(out.contains("{id=1300011, allocstatus=B, billstatus=A}"), out);
        // The downstream basic bills are deleted entirely, while cost-center bill 3082 remains
        // with an empty allocstatus.
        assertTrue(out.contains("> query cad_basicalloc id\n0 rows\n"
                + "> query cad_mfgfeeallocco id,allocstatus\ncad_mfgfeeallocco {id=3082, allocstatus=}\n1 rows"), out);
    }

    @Test
    void allocationAsksForACostAccountWhenTheOrgHasNone() {
        // Org 100000 has no cost account in feealloc.json, so allocation stops at the cost-book
        // tip right after the item, before any progress form.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_auxprodalloc list",
                "search org 100000", "item toolbar allocation");
        assertTrue(out.contains("> item toolbar allocation\ntip: 请选择成本账簿。"), out);
    }
}
