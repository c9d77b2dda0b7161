package kd.macc.cad.formplugin.oppplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgfeeBillSaveValidatorTest {
    @Test
    void rejectsMissingCostCenterAndNonCurrentPeriod() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_mfgfeebill bill",
                "set org 3001", "set costaccount 3030", "set manuorg 3002", "set allocmold B", "op save",
                "set period 3022", "set costcenter 3060", "op save");
        assertTrue(out.contains("op save: failed\n  保存失败。当前分配类型为辅助生产分配，成本中心必录。"), out);
        assertTrue(out.contains("保存失败。单据期间非成本账簿当前期间，不能操作。"), out);
    }
}
