/*
 * Checks the cost center factory relation form: a new bill takes org, factory and app from its
 * opener, the factory and cost center pickers follow the org and leave out centers already in the
 * bill, and dated or expired bills refuse delete and unaudit.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CenterManuOrgEditPluginTest {
    @Test
    void newBillTakesDefaultsAndLimitsItsF7s() {
        // After org is cleared the factory picker is refused with a prompt, and the cost center
        // picker filters on id = -1, so it offers no rows.
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg bill org=3001 manuorg=3002", "show",
                "f7 manuorg", "set org null", "f7 manuorg", "f7 costcenter");
        assertTrue(out.contains("org=3001, manuorg=3002, appnum=sca"), out);
        assertTrue(out.contains("> f7 manuorg\nf7 filter: id in [3002, 3003]"), out);
        assertTrue(out.contains("tip: 请选择核算组织。\nf7 cancelled: manuorg"), out);
        assertTrue(out.contains("f7 filter: id = -1"), out);
    }

    @Test
    void costCenterF7LeavesOutCentersAlreadyInTheBill() {
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg bill 3070", "show", "f7 costcenter");
        assertTrue(out.contains("disabled: [billno]"), out);
        // Bill 3070 already holds center 3060, so the picker for org 3001 leaves it out and offers
        // only 3061; billno is locked on a saved bill.
        assertTrue(out.contains("f7 filter: accountorg = 3001 AND id not in [3060]\nf7 rows: [3061]"), out);
    }

    @Test
    void effectiveBillCannotBeDeletedNorExpiredOneUnaudited() {
        // Bill 3070 carries effective dates, so delete is cancelled; bill 3072 has expired, so
        // unaudit is cancelled.
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg bill 3070", "op delete",
                "open cad_centermanuorg bill 3072", "op unaudit");
        assertTrue(out.contains("tip: 删除失败，CM1单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。\nop delete: cancelled"), out);
        assertTrue(out.contains("tip: CM3：反审核失败，数据已经失效，无法进行反审核。\nop unaudit: cancelled"), out);
    }
}
