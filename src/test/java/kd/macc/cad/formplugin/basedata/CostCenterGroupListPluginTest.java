/*
 * Checks the cost center group list's guards by running scripted sessions through ShellRun.run and
 * matching fragments of the transcript it returns. Each test passes app switches, org searches,
 * row selections and operations in order. The transcript is also the assertion message, so a
 * failed match prints the whole session. New, delete and unaudit read the org from the list's
 * search, and the first test shows that new is refused until an org is searched.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCenterGroupListPluginTest {
    @Test
    void aNewGroupNeedsAnOrgInThePanel() {
        // The first new runs before any org search and the second after searching org 3004, so one
        // session yields both the refusal and the opened form.
        String out = ShellRun.run("app aca", "open cad_costcentergroup list", "item toolbarap new",
                "search org.id 3004", "item toolbarap new");
        assertTrue(out.contains("> item toolbarap new\ntip: 请选择核算组织。\nop new: cancelled"), out);
        // The trailing comma lets further form parameters follow org=3004.
        assertTrue(out.contains("form shown: cad_costcentergroup {org=3004,"), out);
    }

    @Test
    void datedGroupsAreNotDeletedAndExpiredOnesNotUnaudited() {
        // The same records are tried under three apps: under sca, delete and unaudit are refused;
        // under eca, deleting 5142 is still refused; under aca, deleting 5142 goes through.
        String out = ShellRun.run("app sca", "open cad_costcentergroup list", "search org.id 3004", "select 5142 5144",
                "op delete", "select 5143", "op unaudit", "app eca", "open cad_costcentergroup list",
                "search org.id 3004", "select 5142", "op delete", "app aca", "open cad_costcentergroup list",
                "search org.id 3004", "select 5142", "op delete");
        // One span that runs up to "> app eca" pins both refusals to the sca part of the session.
        assertTrue(out.contains("> op delete\ntip: 删除失败，G2单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。\n"
                + "op delete: cancelled\n> select 5143\n> op unaudit\ntip: G3：反审核失败，数据已经失效，无法进行反审核。\n"
                + "op unaudit: cancelled\n> app eca"), out);
        // Ending the span at "> app aca" ties this refusal to the eca part.
        assertTrue(out.contains("> select 5142\n> op delete\ntip: 删除失败，G2单据已经填充了生效时间/失效时间，"
                + "需要通过反审核走变更流程修改数据。\nop delete: cancelled\n> app aca"), out);
        // Under aca the delete shows the org filter and succeeds.
        assertTrue(out.contains("> select 5142\n> op delete\nlist filter: org.id = '3004'\nop delete: success"), out);
    }

    @Test
    void aDateRangeListsTheVersionsInEffectThen() {
        // Two expiry-date windows are searched one after the other on the same org.
        String out = ShellRun.run("app sca", "open cad_costcentergroup list", "search org.id 3004",
                "search expdate 2021-06-01 2021-06-30", "search expdate 2030-01-01 2030-01-31");
        // The first window lists three rows.
        assertTrue(out.contains("list rows: [5141, 5142, 5143]"), out);
        // The later window drops 5143 and keeps two rows.
        assertTrue(out.contains("list rows: [5141, 5142]"), out);
    }

    @Test
    void aDeniedDeleteNamesTheForm() {
        // Loading routing.json and switching to user 800101 before the list opens makes the delete
        // run with that user's rights.
        String out = ShellRun.run("load routing.json", "user 800101", "app sca", "open cad_costcentergroup list",
                "search org.id 3004", "select 5144", "op delete");
        assertTrue(out.contains("error: 该核算组织无“成本中心组”的“删除”权限。\nop delete: cancelled"), out);
    }

    @Test
    void aGroupWithoutExpiryDateIsUnaudited() {
        String out = ShellRun.run("app sca", "open cad_costcentergroup list", "search org.id 3004", "select 5144",
                "op unaudit");
        // Row 5144 unaudits here, while 5143 in the second test is refused.
        assertTrue(out.contains("op unaudit: success"), out);
    }
}
