package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

/** Faults found in the rules the basedata jobs rest on. */
class BasedataFaultsTest {
    @Test
    void clearingTheDimensionsClearsTheCaptionInsteadOfFailing() {
        // Setting the dimension field to null must not print a failure, and the shown form must
        // have both the caption and the dimension empty.
        String out = ShellRun.run("open cad_costcalcdimension 5150", "set dimension null", "show");
        assertFalse(out.contains("failed"), out);
        assertTrue(out.contains("name=, dimension=,"), out);
    }
}
