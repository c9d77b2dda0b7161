/*
 * Exercises how the collection-config edit form reacts to a chosen source bill. Scripts open
 * cad_costcollectconfig with org, cost account, cost bill, calc method, dimension and type
 * parameters, then set sourcebill and save, show, or click field pickers. Assertions read either
 * the disabled-field list printed by show or the query rows printed after save. Rows exist only if
 * the order set sourcebill, set number and name, op save, query is kept. The basedata2.json cases
 * pass plan 240211; the collectsources.json cases open with no plan id.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCollectConfigBaseEditPluginTest {
    @Test
    void sourceBillFillsThePresetFieldMapAndTheDimensionTheObjectRules() {
        // With configPlanId 240211, picking sca_workqtycollec fills the field map and object rules
        // before the save.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca",
                "open cad_costcollectconfig bill orgId=3001 costAccountId=3030 costBillId=cad_mfgfeebill calMethod=RO "
                        + "dimensionId=240230 type=ADDNEW configPlanId=240211",
                "set sourcebill sca_workqtycollec", "show", "set number CFG-N", "set name NewConfig", "op save",
                "query cad_costcollectconfig number,fieldmapentity.costfield,fieldmapentity.sourcefield,"
                        + "costruleinfoentity.costobjfield");
        // the cost object rows are made again, their cells disabled again
        assertTrue(out.contains("costfieldname[0], costfield[0], formuladesc[0], formula[0], sourcedata[0], costobjname[0], "
                + "costobjfield[0], costobjname[1], costobjfield[1], costobjname[2], costobjfield[2]]"), out);
        // Query rows come out flattened per entry: costcenter maps to costcenter, and the object
        // rule field is material.
        assertTrue(out.contains("{number=CFG-N, fieldmapentity.costfield=costcenter, fieldmapentity.sourcefield=costcenter, "
                + "costruleinfoentity.costobjfield=material}"), out);
    }

    @Test
    void fieldPickersOfferTheCostAndSourceBillsColumns() {
        // The source field picker is clicked twice, first with no source bill and again after
        // sca_workqtycollec is set; the cost field picker opened in between is closed before the
        // source changes.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca",
                "open cad_costcollectconfig bill orgId=3001 costAccountId=3030 costBillId=cad_mfgfeebill calMethod=RO "
                        + "dimensionId=240230 type=ADDNEW configPlanId=240211",
                "rowclick fieldmapentity 0 sourcefieldname", "click sourcefieldname",
                "rowclick fieldmapentity 0 costfieldname", "click costfieldname", "close",
                "set sourcebill sca_workqtycollec", "rowclick fieldmapentity 0 sourcefieldname", "click sourcefieldname");
        // The first sourcefieldname click, made while sourcebill is still empty, gives this tip.
        assertTrue(out.contains("tip: 来源单据为空，请先选择来源单据。"), out);
        // The picker is cad_colstree_select, given a jsonTree parameter whose children are the
        // bill's fields, with billno first.
        assertTrue(out.contains("form shown: cad_colstree_select {jsonTree={\"children\":[{\"id\":\"billno\""), out);
        // Each child carries the source bill key as its parentid, and the root node's id is that
        // key.
        assertTrue(out.contains("\"parentid\":\"sca_workqtycollec\",\"text\":\"manuorg\"}],\"id\":\"sca_workqtycollec\""), out);
    }

    @Test
    void sourceBillWithoutPresetsMapsByTheCostBillsFieldsOrItsFixedRows() {
        // Two configs are built in one session: CFG6-A for cad_costobject with source
        // im_mdc_mftproorder, and CFG6-B for cad_mfgfeebill with source sca_matusecollect.
        String out = ShellRun.run("load collectsources.json", "user 3000", "app sca",
                "open cad_costcollectconfig bill orgId=3004 costAccountId=3031 costBillId=cad_costobject calMethod=RO "
                        + "dimensionId=600001 type=ADDNEW",
                "set sourcebill im_mdc_mftproorder", "set number CFG6-A", "set name Receipts", "op save",
                "open cad_costcollectconfig bill orgId=3004 costAccountId=3031 costBillId=cad_mfgfeebill calMethod=RO "
                        + "dimensionId=600001 type=ADDNEW",
                "set sourcebill sca_matusecollect", "set number CFG6-B", "set name MatUse", "op save",
                "query cad_costcollectconfig number,fieldmapentity.costfield,fieldmapentity.sourcefield");
        // For CFG6-A the costcenter row maps to the entry path billentry.costcenter, and the
        // bookdate row is left with an empty source field.
        assertTrue(out.contains("{number=CFG6-A, fieldmapentity.costfield=costcenter, "
                + "fieldmapentity.sourcefield=billentry.costcenter}\n"
                + "cad_costcollectconfig {number=CFG6-A, fieldmapentity.costfield=bookdate, fieldmapentity.sourcefield=}"), out);
        // CFG6-B begins with an expenseitem row that has no source field, followed by totalamount;
        // the match stops there so later rows are free.
        assertTrue(out.contains("{number=CFG6-B, fieldmapentity.costfield=expenseitem, fieldmapentity.sourcefield=}\n"
                + "cad_costcollectconfig {number=CFG6-B, fieldmapentity.costfield=totalamount"), out);
    }

    @Test
    void aFixedLayoutIsBuiltAgainForTheNextSourceBill() {
        // Switching the source from sca_matusecollect to gl_voucher before show checks that the
        // fixed rows are built again and not kept.
        String out = ShellRun.run("load collectsources.json", "user 3000", "app sca",
                "open cad_costcollectconfig bill orgId=3004 costAccountId=3031 costBillId=cad_mfgfeebill calMethod=RO "
                        + "dimensionId=600001 type=ADDNEW",
                "set sourcebill sca_matusecollect", "set sourcebill gl_voucher", "show fieldmapentity");
        // The third row, index 2 with seq 3 and id 0, is bookdate.
        assertTrue(out.contains("fieldmapentity[2]: {id=0, seq=3, costfieldname=记账日期, costfield=bookdate"), out);
    }
}
