/*
 * Runs one shell script as user 3002 in app sca and checks that the cad_tracknumber_setting list
 * hides trackpriority and that its org picker lists only 3001.
 */
package kd.macc.cad.formplugin.syssetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class TrackNumberSettingListTest {
    @Test
    void priorityColumnHiddenAndOrgPickerPermitted() {
        String out = ShellRun.run("user 3002", "app sca", "open cad_tracknumber_setting list", "show", "filterf7 org");
        assertTrue(out.contains("hidden columns: [trackpriority]"), out);
        assertTrue(out.contains("f7 rows: [3001]"), out);
    }
}
