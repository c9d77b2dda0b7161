/*
 * Drives the standard cost roll-up form through scripted ShellRun sessions and asserts on
 * substrings of the printed transcript. Most tests put the same setup lines (data file, user, app,
 * form, cost type, calc date) in front of their own commands, so each session starts on an open
 * form with cost type 950001. The tests cover a roll-up over one chosen material, passing its
 * successes into a cost update application, the progress report with its drill into the check
 * report, and a second full roll-up starting after the first one ends.
 */
package kd.macc.cad.algox.calc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CalcTaskTest {
    /**
     * These lines always run first through run; later commands such as "set calcway" assume the
     * form is already open with this cost type and calc date.
     */
    private static final String[] FORM = {"load costing.json", "user 3000", "app sca", "open cad_stdcalcnew form",
            "set costtype 950001", "set calcdate 2026-12-10"};

    /**
     * Copies FORM and then the test's own lines into one array, so ShellRun gets one ordered
     * script; for the first test 6 setup lines plus 6 own lines give 12.
     */
    private static String run(String... lines) {
        String[] all = new String[FORM.length + lines.length];
        System.arraycopy(FORM, 0, all, 0, FORM.length);
        System.arraycopy(lines, 0, all, FORM.length, lines.length);
        return ShellRun.run(all);
    }

    @Test
    void rollUpOverAChosenScopeCostsOnlyItsMaterials() {
        String out = run("set calcway cur", "set matnumber 950012 0", "op calculate", "progress",
                "query cad_calcsimulationresult material,entryentity.stdprice", "query cad_calcpurprices material");
        // The scope handed to the calculation holds only material 950012, yet the result form
        // counts 2 successes and a purchase price row exists for 950011, so these counts are what
        // a scope of 950012 alone is expected to produce.
        assertTrue(out.contains("\"matEntryInfos\":[\"950012@0@0@0@0@@B@0@0\"]"), out);
        assertTrue(out.contains("form shown: cad_stdcalcresult {successCount=2, failCheckCount=0"), out);
        // The "1 rows" suffix means the simulation result holds exactly one material, 950012, at
        // standard price 3.
        assertTrue(out.contains("{material=950012, entryentity.stdprice=3}\n1 rows"), out);
        assertTrue(out.contains("{material=950011}\n1 rows"), out);
    }

    @Test
    void successfulMaterialsOfARollUpGoToAnUpdateApplication() {
        String out = run("set calcway cur", "set matnumber 950010 0", "op calculate", "progress",
                "click btncaclresutl", "show", "item toolbarap updateapply",
                "query cad_costupdatenew srccosttype,targetcosttype,billstatus,entryentity.material");
        // Choosing 950010 gives three successes and no failures; the loop below then requires each
        // of the three materials to appear in an application moving cost type 950001 to 950002 in
        // status A.
        assertTrue(out.contains("labels: {labsuccesscount=3, labcheckremaind=0, labfailcount=0, labcheckfail=0"), out);
        assertTrue(out.contains("form shown: cad_costupdatenew"), out);
        for (String material : new String[]{"950010", "950011", "950013"}) {
            assertTrue(out.contains("{srccosttype=950001, targetcosttype=950002, billstatus=A, entryentity.material="
                    + material + "}"), out);
        }
        // Three rows in total proves no material outside the three successes joins the
        // application.
        assertTrue(out.contains("\n3 rows"), out);
    }

    @Test
    void rollUpReportListsItsStepsAndDrillsToItsCheckReport() {
        // Opens the progress form directly with a JSON calcParam on a different data file instead
        // of the FORM setup; the parameter carries cost type 90, the check settings, the date and
        // materials 290010 and 290012.
        String out = ShellRun.run("load output.json", "user 3000", "app sca",
                "open cad_taskprogresss form calcParam={\"costTypeId\":\"90\",\"checkType\":1,\"calcDate\":\"2026-05-01\","
                        + "\"matids\":[290010,290012],\"checkItemIdSet\":[100]}",
                "progress", "click btncaclresutl", "show entryentity", "link errlog 0", "show entryentity");
        // The pattern lets ids and times vary but fixes the order: step 1 links the check report
        // in errlog, step 2 has no link and carries the tip naming the two materials whose cost
        // was not found.
        assertTrue(Pattern.compile("seq=1, taskdesc=\\d+, taskstatus=2, tasktime=\\d+, errlog=合法性检查报告, sourcebill=1, "
                + "taskid=\\d+, tip=}\n.*seq=2, taskdesc=\\d+, taskstatus=2, tasktime=\\d+, errlog=, sourcebill=1, taskid=\\d+, "
                + "tip=物料P-292、R-293取不到成本。}").matcher(out).find(), out);
        // Following the errlog link of row 0 opens the task record form, whose first entry row has
        // task description 100 and status 6.
        assertTrue(out.contains("> link errlog 0\nform shown: cad_calctaskrecord {}\n> show entryentity\nentryentity[0]: "
                + "{id=0, seq=1, taskdesc=100, taskstatus=6,"), out);
    }

    @Test
    void aFullRollUpReleasesItsLockSoTheNextOneRuns() {
        // Runs calculate twice with the progress form closed between them; the busy message must
        // never appear and the records must list roll-up, its check task and the second roll-up in
        // that order.
        String out = run("set calcway full", "op calculate", "progress", "close", "op calculate", "progress",
                "query cad_calctaskrecord taskname,nextpagepara");
        assertFalse(out.contains("当前成本类型正在执行该计算，请稍后再试。"), out);
        // The nextpagepara JSON of the first roll-up records 4 successes and zero failures of
        // either kind, while the check task record keeps an empty nextpagepara.
        assertTrue(out.contains("{taskname=卷算, nextpagepara={\"successCount\":4,\"failMatCount\":0,\"failCheckCount\":0,"
                + "\"remaindCheckCount\":0}}\ncad_calctaskrecord {taskname=卷算合法性检查, nextpagepara=}\n"
                + "cad_calctaskrecord {taskname=卷算, nextpagepara={\"successCount\":4"), out);
    }
}
