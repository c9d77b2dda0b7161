/*
 * Checks the cost-info import form: its cost type picker offers types in the same currency as the
 * opening type, and import returns the chosen type only when one is set.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class OutPurchaseFromCostInfoEditTest {
    @Test
    void returnsTheChosenCostTypeOfTheSameCurrency() {
        String out = ShellRun.run("open cad_importmatcostinfo form costType=90", "f7 costtype", "set costtype 91",
                "click import");
        assertTrue(out.contains("f7 filter: currency = 20\nf7 rows: [90, 91]"), out);
        assertTrue(out.contains("form closed: cad_importmatcostinfo returned cad_costtype#91"), out);
    }

    @Test
    void refusesWithoutCostType() {
        String out = ShellRun.run("open cad_importmatcostinfo form", "click import");
        assertTrue(out.contains("tip: 请填写“成本类型”。"), out);
        // Without a cost type the form must stay open, so no close line may appear.
        assertTrue(!out.contains("form closed"), out);
    }
}
