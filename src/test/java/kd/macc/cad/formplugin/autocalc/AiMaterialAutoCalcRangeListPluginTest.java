/*
 * Exercises the list of materials for automatic roll-up through ShellRun sessions that always load
 * system parameters and open the list first. Each toolbar button is walked through its refusal
 * messages and then its success path: importing materials for a cost type, rolling selected rows,
 * creating a cost update application from rolled rows, opening the roll-up report and the setting
 * form. The last test loads rows already rolled under two cost types, so the mixed cost type
 * refusal of cost update is checked without rolling in the session.
 */
package kd.macc.cad.formplugin.autocalc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class AiMaterialAutoCalcRangeListPluginTest {
    /**
     * These two lines open the list before every test's own commands; run joins them the same way
     * as the other test classes.
     */
    private static final String[] OPEN = {"load sysparam.json", "open cad_aiautocalcmatrange list"};

    private static String run(String... lines) {
        String[] all = new String[OPEN.length + lines.length];
        System.arraycopy(OPEN, 0, all, 0, OPEN.length);
        System.arraycopy(lines, 0, all, OPEN.length, lines.length);
        return ShellRun.run(all);
    }

    @Test
    void importAddsMaterialsOfRecentBomChangesAndOrders() {
        // The first import runs with no cost type searched and must be refused; only after the
        // search for cost type 90 does the second import add rows.
        String out = run("item toolbarap sysimport", "search costtype.id 90", "item toolbarap sysimport",
                "query cad_aiautocalcmatrange costtype,material,status");
        assertTrue(out.contains("> item toolbarap sysimport\ntip: 请先选择成本类型。"), out);
        assertTrue(out.contains("tip: 成功导入2条数据。"), out);
        // Two imported rows against six in total means four rows of the list existed before the
        // import; the two new materials are 250018 and 250017 with status 0.
        assertTrue(out.contains("{costtype=90, material=250018, status=0}\n"
                + "cad_aiautocalcmatrange {costtype=90, material=250017, status=0}\n6 rows"), out);
    }

    @Test
    void rollingRollsBomCostsAndMarksRows() {
        // Three tries in order: nothing selected, a selection of 250040 and 250041 spanning two
        // cost types, then three rows of one cost type.
        String out = run("item toolbarap rolling", "select 250040 250041", "item toolbarap rolling",
                "select 250040 250042 250043", "item toolbarap rolling",
                "query cad_aiautocalcmatrange id,status", "query cad_matcostinfo material,entryentity.standardcost");
        assertTrue(out.contains("tip: 请选择要卷算的数据。"), out);
        assertTrue(out.contains("tip: 所选数据包含多个成本类型，请选择同一成本类型的数据进行卷算。"), out);
        assertTrue(out.contains("tip: 卷算成功2条数据。"), out);
        // Of the three rows rolled, 250042 ends with status 2 and 250043 with status 3, and two
        // material cost info rows receive standard costs 7 and 30.
        assertTrue(out.contains("{id=250042, status=2}\ncad_aiautocalcmatrange {id=250043, status=3}"), out);
        assertTrue(out.contains("{material=250016, entryentity.standardcost=7}\n"
                + "cad_matcostinfo {material=250010, entryentity.standardcost=30}\n2 rows"), out);
    }

    @Test
    void costUpdateCreatesBillForSuccessfulRows() {
        // Cost update before rolling is refused because no selected row has rolled successfully;
        // after rolling, the same selection yields application CAD_COSTUPDATENEW-000001.
        String out = run("select 250040 250042 250043", "item toolbarap costupdate", "item toolbarap rolling",
                "item toolbarap costupdate", "query cad_costupdatenew srccosttype,targetcosttype,entryentity.material",
                "query cad_aiautocalcmatrange id,costupdatenum");
        assertTrue(out.contains("tip: 所选数据中无卷算成功的物料。"), out);
        assertTrue(out.contains("tip: 成本更新申请单创建成功，单号：CAD_COSTUPDATENEW-000001。"), out);
        assertTrue(out.contains("{srccosttype=90, targetcosttype=250001, entryentity.material=250010}\n2 rows"), out);
        // Only the successful row 250042 receives the application number, while 250043 keeps an
        // empty one.
        assertTrue(out.contains("{id=250042, costupdatenum=CAD_COSTUPDATENEW-000001}\n"
                + "cad_aiautocalcmatrange {id=250043, costupdatenum=}"), out);
    }

    @Test
    void reportAndSettingOpenTheirForms() {
        // The report of a row never rolled is refused; after rolling it opens the task record
        // form, and the setting button needs a cost type search whose value it passes to the
        // setting form.
        String out = run("select 250040", "item toolbarap openreport", "item toolbarap rolling",
                "item toolbarap openreport", "show entryentity", "close", "search costtype.id 90",
                "item toolbarap rollingsetting");
        assertTrue(out.contains("tip: 所选数据尚未执行卷算，无法查看报告。"), out);
        assertTrue(out.contains("form shown: cad_calctaskrecord {}\n> show entryentity\nentryentity[0]: {id=0, seq=1, "), out);
        // The report's first step summarises one material rolled with one success and no failure.
        assertTrue(out.contains("taskstatus=3, tasktime=") && out.contains("tip=卷算1个物料：成功1个，失败0个。}"), out);
        assertTrue(out.contains("form shown: cad_airollingsetting {costtype=90}"), out);
    }

    @Test
    void costUpdateRefusesRolledRowsOfTwoCostTypes() {
        // Starts from a data file holding rows 1755001 and 1755002 already rolled under different
        // cost types.
        String out = ShellRun.run("load sysparam.json", "load aimatrange-rolled.json", "open cad_aiautocalcmatrange list",
                "select 1755001 1755002", "item toolbarap costupdate", "query cad_costupdatenew srccosttype");
        assertTrue(out.contains("tip: 所选数据包含多个成本类型，请选择同一成本类型的数据进行成本更新。"), out);
        // Zero rows proves the refusal creates no application.
        assertTrue(out.contains("> query cad_costupdatenew srccosttype\n0 rows"), out);
    }
}
