/*
 * Imports one rule rows file in batch mode and in row-by-row mode. Both modes must reject rows 2
 * to 5 with the same messages and keep only rule R1.
 */
package kd.macc.cad.formplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostObjectRuleImportTest {
    /**
     * The four rejection messages in row order: org missing, org unknown, cost accounting not
     * enabled, cost center unknown.
     */
    private static final String REJECTED = "import row 2 failed: 请填写核算组织。\n"
            + "import row 3 failed: 核算组织不存在。\n"
            + "import row 4 failed: 成本账簿未启用成本核算。\n"
            + "import row 5 failed: 成本中心不存在。\n";

    @Test
    void batchImportKeepsOnlyTheValidRule() {
        String out = ShellRun.run("import cad_costobjectrule rule_rows.json", "query cad_costobjectrule number");
        assertTrue(out.contains(REJECTED), out);
        assertTrue(out.contains("{number=R1}\n1 rows"), out);
    }

    @Test
    void rowImportRejectsTheSameRows() {
        String out = ShellRun.run("import cad_costobjectrule rule_rows.json single", "query cad_costobjectrule number");
        assertTrue(out.contains(REJECTED), out);
        assertTrue(out.contains("{number=R1}\n1 rows"), out);
    }
}
