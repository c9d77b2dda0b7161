/*
 * Saves a new fee bill in book 3034. The save stores expense item 210002 in place of the chosen
 * 210001, leaves grpcostacccount at 0, copies the book into cropcostaccount, and sets source type
 * NEW and status A.
 */
package kd.macc.cad.formplugin.oppplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgfeeBillSaveOpTest {
    @Test
    void savesMasterExpenseItemAndStampsCropAccount() {
        String out = ShellRun.run("load feealloc.json", "user 3000", "app sca", "open cad_mfgfeebill bill",
                "set org 3001", "set costaccount 3034", "set allocmold A", "set expenseitem 210001",
                "set totalamount 100", "op save",
                "query cad_mfgfeebill costaccount,expenseitem,grpcostacccount,cropcostaccount,sourcetype,billstatus");
        assertTrue(out.contains("op save: success"), out);
        assertTrue(out.contains("{costaccount=3034, expenseitem=210002, grpcostacccount=0, cropcostaccount=3034, "
                + "sourcetype=NEW, billstatus=A}"), out);
    }
}
