/*
 * Drives the cost center allocation bill through ShellRun. Changing the cost driver asks first:
 * cancelling restores the old driver, and confirming reallocates the entry amounts. The tests also
 * check the driver picker filter and the allocate operation's report of failed bills.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCenterAllocEditPluginTest {
    @Test
    void changingTheDriverReallocatesOrRestoresTheOldOne() {
        // The first driver change is cancelled. The second, made after costing.json is loaded, is
        // confirmed and reallocates.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app aca", "open cad_costcenteralloc bill 210092",
                "f7 costdriver", "set costdriver 210091", "confirm Cancel", "show", "load costing.json", "set costdriver 210091",
                "confirm Yes", "query cad_costcenteralloc costdriver,allocstatus,entryentity.costobject,entryentity.allocamt");
        // The driver picker offers cost center drivers or system cost object drivers, limited to
        // app aca.
        assertTrue(out.contains("f7 filter: allocclass = 'COSTCENTER' OR (issys = true AND allocclass = 'COSTOBJECT') "
                + "AND appnum = 'aca'\nf7 rows: [210090, 210091]"), out);
        // After the cancel, the form shows costdriver 210090 again.
        assertTrue(out.contains("confirm: 调整分配标准时会重新分配。确认调整？\n> confirm Cancel\n> show\n"
                + "form cad_costcenteralloc: {id=210092, billno=CA210092, org=3004, costaccount=3031, period=3023, "
                + "costcenter=3062, costdriver=210090,"), out);
        // Reallocation by 210091 gives cost objects 140 and 141 the amounts 10 and 30, with
        // allocstatus 1.
        assertTrue(out.contains("{costdriver=210091, allocstatus=1, entryentity.costobject=140, entryentity.allocamt=10}"), out);
        assertTrue(out.contains("{costdriver=210091, allocstatus=1, entryentity.costobject=141, entryentity.allocamt=30}"), out);
    }

    @Test
    void allocateReportsBillsLeftUnallocated() {
        // op_allocate succeeds, but the message reports bills that failed and points to the
        // allocation report.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app aca", "open cad_costcenteralloc bill 210092",
                "op op_allocate");
        assertTrue(out.contains("op op_allocate: success\nsuccess: 分配操作完成，存在分配失败的单据，请查看分配报告。"), out);
    }

    @Test
    void changingTheDriverAndBackReallocatesBothTimes() {
        // diydriver.json supplies the driver data. The driver is changed to 210091 and back to
        // 210090, and each change is confirmed.
        String out = ShellRun.run("load feealloc.json", "load diydriver.json", "user 3000", "app aca",
                "open cad_costcenteralloc bill 210092", "set costdriver 210091", "confirm Yes",
                "query cad_costcenteralloc entryentity.allocamt", "set costdriver 210090", "confirm Yes",
                "query cad_costcenteralloc costdriver,entryentity.allocamt");
        String prompt = "confirm: 调整分配标准时会重新分配。确认调整？\n";
        assertTrue(out.contains("> set costdriver 210091\n" + prompt), out);
        assertTrue(out.contains("{entryentity.allocamt=10}\ncad_costcenteralloc {entryentity.allocamt=30}"), out);
        assertTrue(out.contains("> set costdriver 210090\n" + prompt), out);
        // Back on 210090, both entries get 20, splitting evenly the same 40 that 210091 split as
        // 10 and 30.
        assertTrue(out.contains("{costdriver=210090, entryentity.allocamt=20}\n"
                + "cad_costcenteralloc {costdriver=210090, entryentity.allocamt=20}"), out);
    }
}
