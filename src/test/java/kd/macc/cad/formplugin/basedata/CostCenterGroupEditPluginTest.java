/*
 * Checks the cost center group form. The cost center picker needs an org and, for a multi-factory
 * org, a factory, and it leaves out centers already in the group; a group repeating another's
 * centers saves only after Yes; dated groups refuse delete and expired ones refuse unaudit in some
 * apps; a new group takes org and factory from its opener. The last test follows a group made by
 * hand through submit, audit and unaudit.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCenterGroupEditPluginTest {
    @Test
    void costCenterPickerNeedsTheOrgAndForMultiFactoryOrgsTheFactory() {
        // The picker is tried with no org, with single-factory org 3004, with org 3001 before and
        // after choosing factory 3002, and after filling center 3060.
        String out = ShellRun.run("app sca", "open cad_costcentergroup", "f7 costcenter", "set org 3004",
                "f7 costcenter", "set org 3001", "f7 costcenter", "f7 manuorg", "set manuorg 3002", "f7 costcenter",
                "set costcenter 3060 0", "f7 costcenter");
        assertTrue(out.contains("> f7 costcenter\ntip: 请选择核算组织。\nf7 cancelled: costcenter"), out);
        assertTrue(out.contains("f7 filter: accountorg = 3004 AND id not in [0]\nf7 rows: [3062]"), out);
        // For org 3001 with no factory chosen the picker is refused with a prompt.
        assertTrue(out.contains("tip: 请填写“生产日期”。\nf7 cancelled: costcenter"), out);
        assertTrue(out.contains("f7 filter: id in [3002, 3003]\nf7 rows: [3002, 3003]"), out);
        assertTrue(out.contains("f7 filter: id in [3060] AND id not in [0]\nf7 rows: [3060]"), out);
        // Once 3060 is in row 0 the exclusion list holds it, so the same picker offers nothing.
        assertTrue(out.contains("f7 filter: id in [3060] AND id not in [3060]\nf7 rows: []"), out);
    }

    @Test
    void aGroupOfTheSameCentersIsSavedOnlyAfterYes() {
        // G9 with center 3062 repeats group G1; answering No cancels and leaves 4 groups,
        // answering Yes saves and makes 5.
        String out = ShellRun.run("app sca", "open cad_costcentergroup org=3004", "set number G9",
                "set costcenter 3062 0", "op save", "confirm No", "query cad_costcentergroup number", "op save",
                "confirm Yes", "query cad_costcentergroup number");
        assertTrue(out.contains("confirm: 当前成本中心组合在成本中心组编码“G1”中已经维护了成本中心组，请确认是否继续保存？\n"
                + "op save: cancelled"), out);
        assertTrue(out.contains("{number=G4}\n4 rows"), out);
        assertTrue(out.contains("> confirm Yes\nsaved cad_costcentergroup"), out);
        assertTrue(out.contains("{number=G4}\ncad_costcentergroup {number=G9}\n5 rows"), out);
    }

    @Test
    void datedGroupsAreNotDeletedAndExpiredOnesNotUnaudited() {
        // Dated group 5142 refuses delete, and expired group 5143 is unaudited under sca, eca and
        // aca in turn.
        String out = ShellRun.run("app sca", "open cad_costcentergroup 5142", "op delete",
                "open cad_costcentergroup 5143", "op unaudit", "app eca", "open cad_costcentergroup 5143", "op unaudit",
                "app aca", "open cad_costcentergroup 5143", "op unaudit");
        assertTrue(out.contains("tip: 删除失败。G2单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。\n"
                + "op delete: cancelled"), out);
        assertTrue(out.contains("app eca\n> open cad_costcentergroup 5143\nform shown: cad_costcentergroup {}\n"
                + "> op unaudit\ntip: G3：反审核失败，数据已经失效，无法进行反审核。\nop unaudit: cancelled"), out);
        // Only under aca is the expired group unaudited, saved and refreshed.
        assertTrue(out.contains("app aca\n> open cad_costcentergroup 5143\nform shown: cad_costcentergroup {}\n"
                + "> op unaudit\nsaved cad_costcentergroup 5143\nop unaudit: success\nop refresh: success"), out);
    }

    @Test
    void aNewGroupTakesOrgAndFactoryFromTheOpener() {
        // Factory 3002 is kept for org 3001 but becomes null for org 3004, and saved group 5142
        // opens with its number locked.
        String out = ShellRun.run("app sca", "open cad_costcentergroup org=3001 manuorg=3002", "show",
                "open cad_costcentergroup org=3004 manuorg=3002", "show", "open cad_costcentergroup 5142", "show");
        assertTrue(out.contains("org=3001, manuorg=3002,"), out);
        assertTrue(out.contains("org=3004, manuorg=null,"), out);
        assertTrue(out.contains("entryentity=1 rows}\nhidden: [manuorg]"), out);
        // a saved group opens in EDIT status: single-factory org 3004 hides manuorg
        assertTrue(out.contains("entryentity=0 rows}\nhidden: [manuorg]\ndisabled: [number]"), out);
        assertFalse(out.contains("failed"), out);
    }

    @Test
    void aGroupMadeByHandKeepsItsAuditDatesWhenUnauditedAndCountsAsDuplicateOnceAudited() {
        // Group GN is made, submitted, audited and unaudited, then deleted, submitted and audited
        // again; a new group GM with the same center then sees GN as a duplicate.
        String out = ShellRun.run("load groupcenter.json", "app eca", "open cad_costcentergroup org=3004", "set number GN",
                "set costcenter 1700010 0", "op save", "op submit", "op audit", "op unaudit",
                "query cad_costcentergroup number,status,expdate", "op delete", "op submit", "op audit",
                "open cad_costcentergroup org=3004", "set number GM", "set costcenter 1700010 0", "op save");
        assertTrue(out.contains("confirm: 当前成本中心组合在成本中心组编码“GN”中已经维护了成本中心组，请确认是否继续保存？"), out);
        // After unaudit GN is back in status A but keeps expiry 2999-12-31, which makes the delete
        // that follows fail.
        assertTrue(out.contains("{number=GN, status=A, expdate=2999-12-31}"), out);
        assertTrue(out.contains("tip: 删除失败。GN单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。"), out);
    }
}
