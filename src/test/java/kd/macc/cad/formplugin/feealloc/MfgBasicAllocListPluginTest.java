package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgBasicAllocListPluginTest {
    @Test
    void importNeedsConfirmedAuxBillsAndStandardsToCostObjects() {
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
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_basicalloc list",
                "search org 3004", "item toolbar allocation", "select 210034 210035", "item toolbar allocation",
                "progress", "progress", "progress");
        assertTrue(out.contains("tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains("form closed: cad_commonprogress returned success\n"
                + "tip: 分配完毕，有部分单据分配失败，详情请点击分配报告查询。"), out);
    }
}
