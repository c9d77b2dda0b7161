/*
 * Tests the group cost setting form in its two modes. Group mode defaults the group org and
 * account and locks them. Pulling orgs there adds one entry per org with its account, and a second
 * pull reports that all are fetched. Crop mode needs an org before the account picker opens and
 * refuses the pull. Choosing an org and a scenario there fills the linked account and book.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class GrpCostSettingEditTest {
    @Test
    void groupModeDefaultsTheGroupOrgAndPullsItsOrgs() {
        // pullorg runs twice, so the second run finds nothing left to add.
        String out = ShellRun.run("user 3000", "app sca", "open cad_grpcostsetting bill", "show", "f7 corporg",
                "item tbmain pullorg", "item tbmain pullorg", "op save",
                "query cad_grpcostsetting grpcostentry.corporg corporg,grpcostentry.corpcostaccount corpcostaccount");
        // Group mode starts with org 100000 and account 3032.
        assertTrue(out.contains("org=100000, costaccount=3032, grpcostmode=group"), out);
        assertTrue(out.contains("disabled: [org, costaccount, accountbook]"), out);
        assertTrue(out.contains("f7 rows: [3001, 3004]"), out);
        assertTrue(out.contains("success: 获取核算组织完成。"), out);
        assertTrue(out.contains("success: 核算组织已全部获取。"), out);
        // Each pulled row pairs an org with its own account: 3001 with 3030 here and 3004 with
        // 3031 below.
        assertTrue(out.contains("{corporg=3001, corpcostaccount=3030}"), out);
        assertTrue(out.contains("{corporg=3004, corpcostaccount=3031}"), out);
    }

    @Test
    void corpModeFiltersAccountsAndFillsLinkedDefaults() {
        // The costaccount picker is opened once with no org and again after org 3001 is set.
        String out = ShellRun.run("user 3000", "app sca", "open cad_grpcostsetting bill", "set grpcostmode crop",
                "f7 costaccount", "item tbmain pullorg", "set org 3001", "f7 costaccount", "f7 gcorpcostaccount",
                "set grpcostscen eliminPrice", "show", "f7 accountbook");
        assertTrue(out.contains("tip: 请选择核算组织。\nf7 cancelled: costaccount"), out);
        assertTrue(out.contains("error: 按法人设置的集团账模式下不能操作。"), out);
        // Only type D accounts of org 3001 are offered.
        assertTrue(out.contains("f7 filter: calorg = 3001 AND accountcosttype = 'D'\nf7 rows: [3034]"), out);
        assertTrue(out.contains("gcorpcostaccount=3030, accountbook=3110"), out);
        // The account book picker is narrowed to the book that was filled in.
        assertTrue(out.contains("f7 filter: id in [3110]"), out);
    }
}
