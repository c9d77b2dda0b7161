/*
 * Checks that opening the group cost setting list is cancelled and lic_licchecknotice is shown
 * instead, with a cancel message saying the grey-feature licence is missing.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class GrpCostSettingListTest {
    @Test
    void listWithoutGreyLicenceShowsTheLicenceNotice() {
        String out = ShellRun.run("user 3000", "app sca", "open cad_grpcostsetting list");
        assertTrue(out.contains("open cancelled: cad_grpcostsetting; shown instead: lic_licchecknotice "
                + "{cancelmessage=没有灰度特性许可。}"), out);
    }
}
