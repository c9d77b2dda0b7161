package kd.macc.cad.formplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostObjectFilterControllerTest {
    @Test
    void pctSeesOnlyPctCostObjectsOtherAppsTheRest() {
        String out = ShellRun.run("open cad_mfgfeebill bill", "f7 costobject", "app pct", "open cad_mfgfeebill bill",
                "f7 costobject", "open cad_costobject list");
        assertTrue(out.contains("f7 filter: ispct = false\nf7 rows: [141]"), out);
        assertTrue(out.contains("f7 filter: ispct = true\nf7 rows: [140]"), out);
        assertTrue(out.contains("list shown: cad_costobject [140]"), out);
    }
}
