/*
 * Drives the auxiliary production allocation bill through ShellRun. Opening an unallocated bill
 * allocates it by consumption and saves it. The columns shown follow the allocation method, and a
 * clicked row gets its sub rows. Confirming and unconfirming change both statuses, and
 * unconfirming deletes the downstream basic allocation bills.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgAuxProdAllocEditPluginTest {
    @Test
    void openingAnUnallocatedBillAllocatesByConsumption() {
        // Only opening bill 210080 triggers the allocation; no operation is run before the query.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_auxprodalloc bill 210080",
                "query cad_auxprodalloc allocstatus,comentity.comsubentity.subcostcenter,comentity.comsubentity.subamt");
        assertTrue(out.contains("saved cad_auxprodalloc 210080\nsuccess: 分配成功。"), out);
        // Consumption gives cost center 80 the amount 40 and cost center 3060 the amount 80, both
        // with allocstatus B.
        assertTrue(out.contains("{allocstatus=B, comentity.comsubentity.subcostcenter=80, comentity.comsubentity.subamt=40}"), out);
        assertTrue(out.contains("{allocstatus=B, comentity.comsubentity.subcostcenter=3060, comentity.comsubentity.subamt=80}"), out);
    }

    @Test
    void columnsFollowTheMethodAndAClickedRowGetsTheSubRows() {
        // Bills 210080 and 210081 use different methods and hide different column sets. Clicking
        // parallel row 1 and saving fills its sub rows.
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_auxprodalloc bill 210080",
                "show", "open cad_auxprodalloc bill 210081", "show", "rowclick parallelentity 1", "op save",
                "query cad_auxprodalloc parallelentity.parcostcenter,parallelentity.parallelsubentity.parsubinamt");
        assertTrue(out.contains("hidden: [manuorg, actualoutrate, actualinrate, subinamt, suboutamt, subinqty, suboutqty,"), out);
        assertTrue(out.contains("hidden: [manuorg, actualrate, subqty, subamt, paractualrate, parallocsum, parsubqty, parsubamt]"), out);
        // The clicked row for cost center 3060 gets sub rows with in amounts 40 and 60.
        assertTrue(out.contains("{parallelentity.parcostcenter=3060, parallelentity.parallelsubentity.parsubinamt=40}"), out);
        assertTrue(out.contains("{parallelentity.parcostcenter=3060, parallelentity.parallelsubentity.parsubinamt=60}"), out);
    }

    @Test
    void confirmAndUnconfirmChangeTheStatusAndUnconfirmDeletesTheDownstreamBills() {
        // allocconfirm.json holds bill 1300011 and its downstream bills, which are checked through
        // the cad_basicalloc query.
        String out = ShellRun.run("load allocconfirm.json", "user 3000", "app sca", "open cad_auxprodalloc bill 1300011",
                "op op_confirm", "query cad_auxprodalloc id,allocstatus,billstatus", "op op_unconfirm",
                "query cad_auxprodalloc id,allocstatus,billstatus", "query cad_basicalloc id");
        // op_confirm sets both allocstatus and billstatus to C, and op_unconfirm returns them to B
        // and A.
        assertTrue(out.contains("{id=1300011, allocstatus=C, billstatus=C}"), out);
        assertTrue(out.contains("op op_unconfirm: success"), out);
        assertTrue(out.contains("{id=1300011, allocstatus=B, billstatus=A}"), out);
        // After op_unconfirm, no cad_basicalloc rows remain.
        assertTrue(out.contains("> query cad_basicalloc id\n0 rows"), out);
    }
}
