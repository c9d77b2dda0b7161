package kd.macc.cad.formplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostObjectFilterControllerTest {
    @Test
    void pctSeesOnlyPctCostObjectsOtherAppsTheRest() {
        // the fee bill's own picker filter needs a cost center first (MfgfeeBillEditPlugin)
        String out = ShellRun.run("load costobject.json", "open cad_mfgfeebill bill", "set org 10",
                "set costaccount 50", "set costcenter 80", "f7 costobject", "app pct", "open cad_mfgfeebill bill", "set org 10", "set costaccount 50",
                "set costcenter 80", "f7 costobject", "open cad_costobject list");
        assertTrue(out.contains("costcenter = 80 AND ispct = false\nf7 rows: [141]"), out);
        assertTrue(out.contains("costcenter = 80 AND ispct = true\nf7 rows: [140]"), out);
        // the cost object list (CostObjectListPlugin) adds the same split by app
        assertTrue(out.contains("list filter: ispct = true AND org.id = '10'"), out);
    }
}
