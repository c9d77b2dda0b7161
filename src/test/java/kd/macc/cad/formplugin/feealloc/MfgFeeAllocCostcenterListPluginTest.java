/*
 * Tests the cost-center allocation list (cad_mfgfeeallocco) toolbar. Voucher preview and
 * generation are refused for unconfirmed or past-period bills, and the calc report opens filtered
 * to the current org's book and period. Importing takes confirmed basic allocations per cost
 * center once the aux bills are confirmed.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgFeeAllocCostcenterListPluginTest {
    @Test
    void voucherNeedsAConfirmedBillOfTheCurrentPeriodAndCalcReportListsTheBooksReports() {
        // allocbills.json is loaded after feealloc.json in the same run. Switching to org 3001
        // before calcreport gives the report filter its org, book 3030 and period 3023.
        String out = ShellRun.run("load feealloc.json", "load allocbills.json", "user 3000", "app sca",
                "open cad_mfgfeeallocco list", "search org 3004", "select 850100 850101", "item toolbar previewvoucher",
                "select 850101", "item toolbar generatevoucher", "search org 3001", "item toolbar calcreport");
        assertTrue(out.contains("tip: 操作失败，请选择已确认的单据。"), out);
        assertTrue(out.contains("tip: 生成凭证失败，分配单的核算期间非当前期间，不允许生成凭证。\n"
                + "op generatevoucher: cancelled"), out);
        // The filter excludes calc data and restricts rows by app, org, cost account and period,
        // and the same values pass to the report as appnum, org and costAccount.
        assertTrue(out.contains("list filter: iscalcdata = false AND appnum = 'sca' AND org.id = '3001' "
                + "AND costaccount.id = '3030' AND period.id = '3023'\nlist shown: cad_alloccalcreport [210061, 210060] "
                + "{appnum=sca, org=3001, costAccount=3030}"), out);
    }

    @Test
    void importTakesConfirmedBasicAllocationsPerCostCenter() {
        // The first import errors on unconfirmed aux bills. After they are confirmed, the second
        // import asks because basic bills are unconfirmed, and Yes lets it generate one bill.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_mfgfeeallocco list",
                "search org 3004", "item toolbar importalloc",
                "open cad_auxprodalloc bill 210080", "close", "open cad_auxprodalloc list", "search org 3004",
                "select 210080 210081", "item toolbar op_confirm",
                "open cad_mfgfeeallocco list", "search org 3004", "item toolbar importalloc", "confirm Yes",
                "progress", "progress", "progress",
                "query cad_mfgfeeallocco benefcostcenter,amount,allocstatus,entryentity.costobject,entryentity.allocamt");
        assertTrue(out.contains("error: 导入数据失败：对应的辅助生产分配单未全部确认，请处理。"), out);
        assertTrue(out.contains("confirm: 基本生产分配单有未确认状态，请确认是否导入数据？"), out);
        assertTrue(out.contains("form closed: cad_commonprogress returned success\nsuccess: 成功生成1张单据。"), out);
        // Center 3060 receives 66.67, all of it on cost object 210103, and the bill is confirmed
        // as part of the import.
        assertTrue(out.contains("{benefcostcenter=3060, amount=66.67, allocstatus=C, entryentity.costobject=210103, "
                + "entryentity.allocamt=66.67}"), out);
    }
}
