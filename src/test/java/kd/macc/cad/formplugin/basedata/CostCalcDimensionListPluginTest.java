/*
 * Opens the dimension list under apps sca, aca and cal and checks which dimension ids each hides.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCalcDimensionListPluginTest {
    @Test
    void eachAppHidesTheDimensionsItDoesNotUse() {
        String out = ShellRun.run("app sca", "open cad_costcalcdimension list", "app aca",
                "open cad_costcalcdimension list", "app cal", "open cad_costcalcdimension list");
        // Sca hides ids 2 to 6, aca hides 4 and 6, and cal has no filter, so it lists all eight
        // dimensions.
        assertTrue(out.contains("list filter: id not in [2, 3, 4, 5, 6]\nlist shown: cad_costcalcdimension [1, 7, 5150]"), out);
        assertTrue(out.contains("list filter: id not in [4, 6]\nlist shown: cad_costcalcdimension [1, 2, 3, 5, 7, 5150]"), out);
        assertTrue(out.contains("list filter: none\nlist shown: cad_costcalcdimension [1, 2, 3, 4, 5, 6, 7, 5150]"), out);
    }
}
