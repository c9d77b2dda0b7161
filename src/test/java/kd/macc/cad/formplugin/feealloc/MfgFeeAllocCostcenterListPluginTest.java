package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgFeeAllocCostcenterListPluginTest {
    @Test
    void importTakesConfirmedBasicAllocationsPerCostCenter() {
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
        assertTrue(out.contains("{benefcostcenter=3060, amount=66.67, allocstatus=C, entryentity.costobject=210103, "
                + "entryentity.allocamt=66.67}"), out);
    }
}
