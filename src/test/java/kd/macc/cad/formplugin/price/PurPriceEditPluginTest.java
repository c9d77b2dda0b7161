/*
 * Tests the purchase price bill form: the defaults a new bill takes for cost type 220010, the
 * entry rows rebuilt when a material is set, with the rate row priced from the material rows, and
 * the amount zeroed when the material is cleared.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PurPriceEditPluginTest {
    @Test
    void newBillTakesCostTypeAndManualRule() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_purprices bill CostType=220010", "show");
        assertTrue(out.contains("costtype=220010"), out);
        assertTrue(out.contains("pricerule=101"), out);
        assertTrue(out.contains("currency=220110"), out);
        assertTrue(out.contains("datasrc=manual"), out);
        assertTrue(out.contains("hidden: [supplierinfo]"), out);
    }

    @Test
    void materialRebuildsTheEntryAndRateRowsArePricedFromMaterialRows() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_purprices bill CostType=220010",
                "set material 220090", "query cad_matelementrel id", "addrow entryentity", "set subelement 220045 1",
                "set price 200 0", "show");
        assertTrue(out.contains("businessctrl=可采购"), out);
        // Row 0 is priced at 200 and rate row 1 adds 16, giving an amount of 216; that is 8% of
        // 200, the same ratio that turns 80 into 6.4 in the import from cost info.
        assertTrue(out.contains("amount=216,"), out);
        assertTrue(out.contains("entryentity=2 rows"), out);
        // Row 0 has rate disabled and row 1 has price disabled, so each row takes only one input.
        assertTrue(out.contains("disabled: [COSTTYPE, pricerule, auxpty, rate[0], price[1]]"), out);
    }

    @Test
    void clearingTheMaterialZeroesTheAmount() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_purprices bill CostType=220010",
                "set material 220090", "addrow entryentity", "set subelement 220045 1", "set price 200 0",
                "set material null", "show");
        assertTrue(out.contains("material=null, auxpty=null, amount=0,"), out);
    }
}
