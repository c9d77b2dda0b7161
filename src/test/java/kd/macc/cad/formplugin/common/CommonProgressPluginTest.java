/*
 * Checks the common progress form against progress parameters stored under a progress id. One test
 * stores a ProgressParamDto through ProgressHelper, opens the form with that id through ShellRun
 * and clears the entry. It then reads the bar value and labels from the returned transcript. The
 * other test opens an id with nothing stored.
 */
package kd.macc.cad.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import standin.ShellRun;

class CommonProgressPluginTest {
    @Test
    void showsTheBackgroundJobsCountAndPercentage() {
        ProgressParamDto param = new ProgressParamDto();
        param.setOpContent("Import rows");
        param.setUnit("rows");
        param.setTotal(9);
        param.setComplete(7);
        ProgressHelper.setProgressParam("progress-test-1", param);
        String out = ShellRun.run("open cad_commonprogress form progressId=progress-test-1", "progress", "show");
        // The entry is cleared before the assertions, so a failing assertion does not leave it
        // stored under the shared id.
        ProgressHelper.clearProgressParam("progress-test-1");
        // 7 of 9 is 77.7 percent, and the bar shows 77, so the value is cut off, not rounded.
        assertTrue(out.contains("progress progressbarap: 77"), out);
        assertTrue(out.contains("labels: {lbl_unit_total=rows, lblopcontent=Import rows, total=9, complete=7,"
                + " lbl_unit_complete=rows}"), out);
    }

    @Test
    void openedOnItsOwnWithNoProgressItSaysSo() {
        // Nothing was stored under this id, so the bar is shown full and only the error label is
        // set.
        String out = ShellRun.run("open cad_commonprogress form progressId=progress-14a", "progress", "show");
        assertTrue(out.contains("progress progressbarap: 100"), out);
        assertTrue(out.contains("labels: {lblerror=未找到进度信息。}"), out);
    }
}
