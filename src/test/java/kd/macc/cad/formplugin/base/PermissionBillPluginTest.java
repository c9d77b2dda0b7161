/*
 * Checks the permission gate of the manufacturing fee bill form: save needs permission on both the
 * org and the factory, some cost accounts block new, save needs a cost account, and a bill of
 * another cost account is refused.
 */
package kd.macc.cad.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PermissionBillPluginTest {
    @Test
    void billOperationNeedsOrgAndFactoryPermission() {
        // User 3002 lacks save permission on org 3004, then on factory 3002 after switching to org
        // 3001, so both messages come from one session.
        String out = ShellRun.run("user 3002", "app sca", "open cad_mfgfeebill bill", "set org 3004", "op save",
                "set org 3001", "set manuorg 3002", "set costaccount 3030", "op save");
        assertTrue(out.contains("error: 该核算组织无“制造费用”的“保存”权限，请联系管理员。"), out);
        assertTrue(out.contains("error: 该生产组织无“制造费用”的“保存”权限，请联系管理员。"), out);
    }

    @Test
    void eliminationModeGroupAccountBlocksNew() {
        // Cost account 3032 on org 100000 cancels new; switching to 3030 lets new succeed in the
        // same session.
        String out = ShellRun.run("user 3000", "app sca", "open cad_mfgfeebill bill", "set org 100000",
                "set costaccount 3032", "op new", "set costaccount 3030", "op new");
        assertTrue(out.contains("不允许新增。\nop new: cancelled"), out);
        assertTrue(out.contains("> set costaccount 3030\n> op new\nop new: success"), out);
    }

    @Test
    void saveNeedsACostAccount() {
        String out = ShellRun.run("user 3000", "app sca", "open cad_mfgfeebill bill", "set org 3001", "op save");
        // Org 3001 with no cost account set cancels save with the missing cost account prompt.
        assertTrue(out.contains("tip: 所选核算组织不存在“成本账簿”，不能操作。\nop save: cancelled"), out);
    }

    @Test
    void billFormRefusesABillOfAnotherBook() {
        // Bill 260803 belongs to cost account 3031; with 3030 set, save is cancelled and the
        // stored account stays 3031.
        String out = ShellRun.run("load planalloc.json", "user 3000", "app sca", "open cad_mfgfeebill 260803",
                "set costaccount 3030", "op save", "query cad_mfgfeebill id,costaccount");
        assertTrue(out.contains("tip: 单据“编号：MF260803”不是当前成本账簿下的数据，不允许操作。"), out);
        assertTrue(out.contains("op save: cancelled"), out);
        assertTrue(out.contains("{id=260803, costaccount=3031}"), out);
    }
}
