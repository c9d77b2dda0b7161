/*
 * Checks the legality check plan form under different apps: the item picker offers the app's items
 * not yet in the plan, the calc type options follow the app, preset parts of a plan are locked and
 * preset item rows cannot be deleted.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CheckTaskEditTest {
    @Test
    void itemPickerOffersTheAppsUnusedItems() {
        String out = ShellRun.run("app sca", "open cad_checktask 5165", "f7 checkitem");
        // Plan 5165 already uses items 5160 and 5161, so only 5162 of app sca remains.
        assertTrue(out.contains("f7 filter: appnum = 'sca' AND id not in [5160, 5161]\nf7 rows: [5162]"), out);
    }

    @Test
    void calcTypesFollowTheAppAndPresetPartsAreLocked() {
        // Opens plan 5165 under sca and pct, then a new plan under aca, showing the form each time
        // so the calc type options of the three apps can be compared.
        String out = ShellRun.run("app sca", "open cad_checktask 5165", "show", "app pct", "open cad_checktask 5165",
                "show", "app aca", "open cad_checktask", "show");
        // The preset plan locks its calc type, description and the item and change flag of row 0,
        // and sca offers ten calc types.
        assertTrue(out.contains("appnum=sca, ispreset=true, description=, entryentity=2 rows}\n"
                + "disabled: [caltype, description, checkitem[0], ischange[0]]\n"
                + "options caltype: [cad_stdcalcnew, cad_stdcalcnew_sale, sca_finishcalwizards, cad_costupdatenew, "
                + "sca_wipcalwizards, sca_differencecalcwizards, sca_factcostreduction, sca_realtimefinishcal, "
                + "sca_finishcalwizards_gp, sca_wipcalwizards_gp]"), out);
        assertTrue(out.contains("options caltype: [pct_closeaccount, pct_costranswizards, pct_feetranswizards]"), out);
        assertTrue(out.contains("appnum=aca, ispreset=false, description=, entryentity=1 rows}\n"
                + "options caltype: [cad_stdcalcnew, aca_terminalcalwizards, sca_factcostreduction, "
                + "aca_terminalcalwizards_in, aca_terminalcalwizards_gp]"), out);
    }

    @Test
    void presetItemRowsAreNotDeleted() {
        // Deleting rows 1 and 0 together is refused and both rows stay; deleting row 1 alone
        // succeeds and leaves one row.
        String out = ShellRun.run("app sca", "open cad_checktask 5165", "delrow entryentity 1 0", "show",
                "delrow entryentity 1", "show");
        assertTrue(out.contains("> delrow entryentity 1 0\ntip: 删除失败，系统预置的合法性检查项不允许删除。\n> show\n"
                + "form cad_checktask: {id=5165, number=T-SCA, name=, caltype=sca_finishcalwizards, appnum=sca, "
                + "ispreset=true, description=, entryentity=2 rows}"), out);
        assertTrue(out.contains("description=, entryentity=1 rows}"), out);
    }
}
