/*
 * Checks the save validator of the fee bill. Allocation type B requires a cost center, the period
 * must be the book's current one, and several manual-entry rules are reported together in one
 * failure.
 */
package kd.macc.cad.formplugin.oppplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgfeeBillSaveValidatorTest {
    @Test
    void rejectsMissingCostCenterAndNonCurrentPeriod() {
        // The first save fails for the missing cost center. After period 3022 and center 3060 are
        // set, the second save fails because 3022 is not the current period of book 3030.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_mfgfeebill bill",
                "set org 3001", "set costaccount 3030", "set manuorg 3002", "set allocmold B", "op save",
                "set period 3022", "set costcenter 3060", "op save");
        assertTrue(out.contains("op save: failed\n  保存失败。当前分配类型为辅助生产分配，成本中心必录。"), out);
        assertTrue(out.contains("保存失败。单据期间非成本账簿当前期间，不能操作。"), out);
    }

    @Test
    void allocationTypeMustMatchTheCostCentersDuty() {
        // The first bill, type C with center 3062, saves. The second saves as type B with center
        // 600060. Switching it to C with product group 600066 and amount -5 then fails with three
        // messages at once, and the query shows both stored bills unchanged.
        String out = ShellRun.run("load collectsources.json", "user 3000", "app sca", "open cad_mfgfeebill bill",
                "set org 3004", "set costaccount 3031", "set period 3023", "set allocmold C", "set costcenter 3062",
                "op save", "open cad_mfgfeebill bill", "set org 3004", "set costaccount 3031", "set period 3023",
                "set allocmold B", "set costcenter 600060", "op save", "set allocmold C", "set costcenter 600060",
                "set productgroup 600066", "set srcsys aca", "set totalamount -5", "op save",
                "query cad_mfgfeebill allocmold,costcenter");
        assertTrue(out.contains("op save: failed\n  保存失败。手工新增时需要满足：费用金额>0。\n"
                + "单据头成本中心不为基本生产类型但设置了产品组。\n单据头成本中心类型和分配类型不匹配。"), out);
        assertTrue(out.contains("cad_mfgfeebill {allocmold=C, costcenter=3062}\n"
                + "cad_mfgfeebill {allocmold=B, costcenter=600060}"), out);
    }
}
