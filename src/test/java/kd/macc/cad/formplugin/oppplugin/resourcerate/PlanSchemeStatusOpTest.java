package kd.macc.cad.formplugin.oppplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanSchemeStatusOpTest {
    @Test
    void disablingAnEnabledRangeIsStored() {
        String out = ShellRun.run("load issue9b.json", "user 3000", "app sca", "open cad_planscheme bill 950400",
                "rowclick entryentity 0", "op disable_custom", "query cad_planscheme entryentity.id,entryentity.enabled");
        assertTrue(out.contains("success: 反启用成功。"), out);
        assertTrue(out.contains("{entryentity.id=950401, entryentity.enabled=0}"), out);
    }
}
