/*
 * Covers the collection-config edit form both as reached from a plan and as opened directly. The
 * tests cover op config on plan 240211, opening an existing config through the plan list's links,
 * and the guard on deleting cost object rule rows. They also cover the F7 pickers for work
 * activity and account views, and rebuilding the field map after the formula picker closes.
 * Assertions match shown values, disabled-field lists, F7 filters and the save and close events in
 * the transcript.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCollectConfigEditPluginTest {
    @Test
    void aNewConfigTakesThePlansKeysAndJoinsThePlanOnSave() {
        // op config on plan 240211 runs after costcalcdimension is set, opens the config form, and
        // the config's save is followed by a query of the plan's rows.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan 240211",
                "set costcalcdimension 240230", "op config", "show", "set number CFG-N", "set name NewConfig", "op save",
                "query cad_costconfigplan number,configinfoentity.costconfig");
        // The new config carries the plan's org, cost account, cost bill, calc method and
        // dimension, while sourcebill stays null.
        assertTrue(out.contains("org=3001, costaccount=3030, costbill=cad_mfgfeebill, sourcebill=null, calmethod=RO, "
                + "costcalcdimension=240230"), out);
        // The keys taken from the plan are locked, along with the first cost object row.
        assertTrue(out.contains("disabled: [number, org, costaccount, costbill, calmethod, costcalcdimension, "
                + "costobjname[0], costobjfield[0]"), out);
        // These three lines in this order show that the save closes the config form before the
        // plan is saved.
        assertTrue(out.contains("op save: success\nform closed: cad_costcollectconfig\nsaved cad_costconfigplan 240211"), out);
        // PL2 now has two config rows, 240221 and the new one, whose id is left unmatched.
        assertTrue(out.contains("cad_costconfigplan {number=PL2, configinfoentity.costconfig=240221}\n"
                + "cad_costconfigplan {number=PL2, configinfoentity.costconfig="), out);
    }

    @Test
    void anExistingConfigOpensFromItsPlanWithTheSourceLocked() {
        // Config 0 of plan 240211 is reached through the plan list's links rather than opened by
        // id.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan list",
                "link number 240211", "link costconfig 0", "show");
        assertTrue(out.contains("form cad_costcollectconfig: {id=240221, number=CFG-M"), out);
        // An existing config also locks sourcebill and filtergrid, which a new one leaves open.
        assertTrue(out.contains("disabled: [number, org, costaccount, costbill, calmethod, costcalcdimension, sourcebill, "
                + "filtergrid]"), out);
    }

    @Test
    void requiredObjectRuleRowsCannotBeDeleted() {
        // Deleting row 0 of costruleinfoentity is refused with a tip that names material.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca",
                "open cad_costcollectconfig bill orgId=3001 costAccountId=3030 costBillId=cad_mfgfeebill calMethod=RO "
                        + "dimensionId=240230 type=ADDNEW configPlanId=240211",
                "rowclick costruleinfoentity 0", "op ruledeleteentry");
        assertTrue(out.contains("tip: material为必录字段，不允许删除。\nop ruledeleteentry: cancelled"), out);
    }

    @Test
    void workActivityAndAccountViewPickersFillTheirReferences() {
        // routing.json is loaded as well, and the form opens with costBillId 240203 and no
        // costAccountId.
        String out = ShellRun.run("load basedata2.json", "load routing.json", "user 3000", "app sca",
                "open cad_costcollectconfig bill orgId=3001 costBillId=240203 calMethod=RO dimensionId=240230 type=ADDNEW",
                "f7 workactivity 0 800090", "f7 accountviews 0 800094", "show");
        // The work activity picker is narrowed to id 800090.
        assertTrue(out.contains("f7 filter: id in [800090]\nf7 rows: [800090]"), out);
        // The account view picker admits views created by org 3001 or with no createorg.
        assertTrue(out.contains("createorg in [3001] OR createorg is null\nf7 rows: [800094]"), out);
        assertTrue(out.contains("workactivity=800090"), out);
        // accountviews holds multiple values and is shown as a row count.
        assertTrue(out.contains("accountviews=1 rows"), out);
    }

    @Test
    void aSourceBillChangeAfterTheFormulaPickerClosesRebuildsTheFieldMap() {
        // The source moves from sca_workqtycollec to sca_matusecollect after the formula picker on
        // row 0 is opened and closed.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca",
                "open cad_costcollectconfig bill orgId=3001 costAccountId=3030 costBillId=cad_mfgfeebill calMethod=RO "
                        + "dimensionId=240230 type=ADDNEW configPlanId=240211",
                "set sourcebill sca_workqtycollec", "rowclick fieldmapentity 0 formuladesc", "click formuladesc", "close",
                "set sourcebill sca_matusecollect", "show fieldmapentity");
        // Row 1 of the rebuilt map is manuorg.
        assertTrue(out.contains("fieldmapentity[1]: {id=0, seq=2, costfieldname=生产组织, costfield=manuorg"), out);
    }
}
