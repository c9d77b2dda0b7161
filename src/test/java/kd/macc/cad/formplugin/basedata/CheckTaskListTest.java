/*
 * Opens the check plan list under apps sca and aca and checks that each filters plans by its app
 * number and offers its own calc types in the filter panel.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CheckTaskListTest {
    @Test
    void eachAppSeesItsPlansAndItsCalcTypes() {
        String out = ShellRun.run("app sca", "open cad_checktask list", "show", "app aca", "open cad_checktask list",
                "show");
        assertTrue(out.contains("list filter: appnum = 'sca'\nlist shown: cad_checktask [5165]"), out);
        // The sca list offers aca_terminalcalwizards_gp and the three pct types as well, so its
        // options are wider than those of the sca edit form.
        assertTrue(out.contains("filter options caltype: [cad_stdcalcnew, cad_stdcalcnew_sale, cad_costupdatenew, "
                + "sca_finishcalwizards, sca_finishcalwizards_gp, sca_wipcalwizards, sca_wipcalwizards_gp, "
                + "sca_differencecalcwizards, sca_factcostreduction, sca_realtimefinishcal, aca_terminalcalwizards_gp, "
                + "pct_closeaccount, pct_costranswizards, pct_feetranswizards]"), out);
        assertTrue(out.contains("list filter: appnum = 'aca'\nlist shown: cad_checktask [5166]"), out);
        assertTrue(out.contains("filter options caltype: [cad_stdcalcnew, sca_factcostreduction, aca_terminalcalwizards, "
                + "aca_terminalcalwizards_in, aca_terminalcalwizards_gp, pct_closeaccount, pct_costranswizards, "
                + "pct_feetranswizards]"), out);
    }
}
