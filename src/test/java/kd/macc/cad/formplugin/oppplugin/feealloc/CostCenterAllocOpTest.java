/*
 * Runs the aca cost-center allocation list through confirm, allocate, confirm again, import and
 * unconfirm on bill 950201. It checks that confirm needs an allocated, unconfirmed bill, that
 * import keeps the confirmed bill, and that unconfirm deletes the downstream material allocation.
 */
package kd.macc.cad.formplugin.oppplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostCenterAllocOpTest {
    @Test
    void allocateConfirmKeepsTheBillOnImportAndUnconfirmDeletesItsMaterialAllocation() {
        // The first confirm fails because 950201 is not yet allocated; after op_allocate it
        // confirms with allocamt 600.
        String out = ShellRun.run("load costing.json", "user 3000", "app aca", "open cad_costcenteralloc list",
                "select 950201", "item toolbar confirm", "select 950201", "item toolbar op_allocate", "select 950201",
                "item toolbar confirm", "query cad_costcenteralloc id,allocstatus,billstatus,entryentity.allocamt",
                "item toolbar import", "progress", "progress", "progress",
                "query cad_costcenteralloc costcenter,amount,billstatus", "select 950201", "item toolbar unconfirm",
                "confirm Yes", "query cad_costcenteralloc id,billstatus", "query aca_matalloc billno");
        assertTrue(out.contains("op confirm: failed\n  单据CA-9502未分配或已确认，不能确认。"), out);
        assertTrue(out.contains("{id=950201, allocstatus=1, billstatus=C, entryentity.allocamt=600}"), out);
        assertTrue(out.contains("success: 成本中心间材料分配导入成功。"), out);
        // After the import, center 950102 stays confirmed at 900 while 950103 holds 50
        // unconfirmed, and "2 rows" shows nothing else remains.
        assertTrue(out.contains("{costcenter=950102, amount=900, billstatus=C}\n"
                + "cad_costcenteralloc {costcenter=950103, amount=50, billstatus=A}\n2 rows"), out);
        // Unconfirm names the existing downstream bill MA-9501. After Yes, 950201 is back to A and
        // only MA-9502 is left in aca_matalloc.
        assertTrue(out.contains("已存在下游材料耗用分配单据“MA-9501”。"), out);
        assertTrue(out.contains("{id=950201, billstatus=A}"), out);
        assertTrue(out.contains("aca_matalloc {billno=MA-9502}\n1 rows"), out);
    }
}
