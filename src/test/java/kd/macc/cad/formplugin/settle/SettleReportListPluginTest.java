/*
 * Checks the settlement report list. It filters on the current app and, unless opened as a link,
 * on one accounting org, which is the user's org when given and otherwise 10. It also offers the
 * org filter options, hides billstatus, limits the period picker, and aborts a selected
 * calculation after a confirm.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class SettleReportListPluginTest {
    @Test
    void listsTheAppsReportsOfTheChosenAccountingOrg() {
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlereport list", "show",
                "search org.id 3001", "filterf7 period");
        // With no org on the user line, the list opens on org 10, and the search on 3001 lists
        // reports 200400 and 200401.
        assertTrue(out.contains("list filter: appnum = 'sca' AND org.id = '10'"), out);
        assertTrue(out.contains("filter options org.id: [10, 3001, 3004, 100000]\nhidden columns: [billstatus]"), out);
        assertTrue(out.contains("list rows: [200400, 200401]"), out);
        // The period filter picker leaves out adjustment periods.
        assertTrue(out.contains("f7 filter: isadjustperiod = false"), out);
    }

    @Test
    void opensOnTheAccountingOrgTheUserWorksIn() {
        String out = ShellRun.run("user 1 3004", "load settle.json", "app sca", "open cad_settlereport list");
        assertTrue(out.contains("list filter: appnum = 'sca' AND org.id = '3004'\nlist shown: cad_settlereport [200402]"), out);
    }

    @Test
    void linkedListHasNoDefaultOrg() {
        // islinkin=yes drops the org condition, so all three reports of sca are listed.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlereport list islinkin=yes");
        assertTrue(out.contains("list filter: appnum = 'sca'\nlist shown: cad_settlereport [200400, 200401, 200402]"), out);
    }

    @Test
    void abortsTheSelectedCalculationAfterYes() {
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlereport list", "search org.id 3004",
                "select 200402", "item toolbarap tbl_abortcalc", "confirm Yes", "query cad_settlereport id,status");
        // Abort asks first. After Yes, the operation succeeds and report 200402 reads status 4.
        assertTrue(out.contains("confirm: 您确认终止运算？"), out);
        assertTrue(out.contains("op abortcalc: success\nsuccess: 操作成功。"), out);
        assertTrue(out.contains("cad_settlereport {id=200402, status=4}"), out);
    }
}
