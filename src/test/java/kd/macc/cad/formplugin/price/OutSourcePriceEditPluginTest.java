/*
 * Covers the outsourcing price bill form opened for cost type 220010: the defaults a new bill
 * takes, the fields filled in when material and track number are set, and the filters its material
 * and subelement pickers apply. Each test reads the show output and f7 lines from the ShellRun.run
 * transcript.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class OutSourcePriceEditPluginTest {
    @Test
    void newBillTakesCostTypeDefaultElementAndManualRule() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_outsourceprice bill CostType=220010", "show");
        assertTrue(out.contains("costtype=220010, currency=220110"), out);
        assertTrue(out.contains("element=220032, subelement=220042, pricerule=201"), out);
        assertTrue(out.contains("hidden: [supplierinfo]\ndisabled: [costtype, pricerule, matversion, auxpty]"), out);
    }

    @Test
    void materialAndTrackNumberFillTheLinkedFields() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_outsourceprice bill CostType=220010",
                "set material 220090", "set tracknumber 220098", "show", "set material 220096", "show");
        assertTrue(out.contains("material=220090, matversion=null, auxpty=0, configuredcode=220097, tracknumber=220098,"
                + " lot=, project=0, businessctrl=可委外"), out);
        // Switching to material 220096 clears businessctrl but keeps the configured code and track
        // number already set.
        assertTrue(out.contains("material=220096, matversion=null, auxpty=0, configuredcode=220097, tracknumber=220098,"
                + " lot=, project=0, businessctrl=,"), out);
        // After a material is set, auxpty is no longer in the disabled list that a new bill shows.
        assertTrue(out.contains("disabled: [costtype, pricerule, matversion]"), out);
    }

    @Test
    void pickersNeedTheCostTypeAndSkipUsedSubelements() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_outsourceprice bill CostType=220010",
                "f7 material", "set extsubelement 220041 0", "f7 extsubelement 0");
        assertTrue(out.contains("f7 filter: enableoutsource = true"), out);
        // Subelement 220041, already set on row 0, is left out of the row 0 picker, which leaves
        // 220043 and 220045.
        assertTrue(out.contains("f7 filter: id not in [220041] AND type in [002, 003, 004]\nf7 rows: [220043, 220045]"), out);
    }
}
