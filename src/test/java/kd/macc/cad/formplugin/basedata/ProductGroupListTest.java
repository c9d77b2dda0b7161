/*
 * Checks the product group list of cad_productintogroup by passing scripted commands to
 * ShellRun.run and searching the returned transcript for expected lines. Each test first loads a
 * data file, then picks user 3000 and app sca, and the later commands rely on that order.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class ProductGroupListTest {
    @Test
    void groupTypesFollowTheUseAndNewBillsGetTheSearchedContext() {
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca",
                "open cad_productintogroup list use=simulstdcalc", "show", "open cad_productintogroup list",
                "search grouptype 2", "item toolbar new");
        // The list opened with use=simulstdcalc is filtered on grouptype '4' and calorg 3001
        // before any search has run.
        assertTrue(out.contains("list filter: grouptype = '4' AND calorg.id = '3001'"), out);
        assertTrue(out.contains("hidden columns: [srcbillnumber, srcbillrow]"), out);
        assertTrue(out.contains("list shown: cad_productintogroup [240100, 240102, 240104]"), out);
        // The new form takes grouptype=2 from the earlier search on the second list, and use stays
        // null because that list was opened without a use parameter.
        assertTrue(out.contains("form shown: cad_productintogroup {currentOrg=3001, isMulOrg=false, useorgId=3001, "
                + "manuorg=0, grouptype=2, use=null}"), out);
    }

    @Test
    void forceDeleteRemovesTheSelectedGroupsAfterConfirm() {
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_productintogroup list",
                "item toolbar forcedelete", "select 240104", "item toolbar forcedelete", "confirm Yes",
                "query cad_productintogroup number");
        // The first forcedelete runs with no row selected, so it only gives the select-rows tip;
        // the second, after selecting 240104, asks for confirmation first.
        assertTrue(out.contains("tip: 请选择要操作的行。"), out);
        assertTrue(out.contains("confirm: 此次删除可能会导致有效期间不连续，是否继续？"), out);
        // After Yes, PG3 and PG5 are listed next to each other in a 4-row result, and PG4 appears
        // nowhere in the output.
        assertTrue(out.contains("{number=PG3}\ncad_productintogroup {number=PG5}\n4 rows"), out);
        assertTrue(!out.contains("PG4"), out);
    }

    @Test
    void validGroupsLeaveOutThoseNotYetEffective() {
        // The extra data file adds groups, yet searching enable 1 still lists only 240100 and
        // 240102.
        String out = ShellRun.run("load basedata2.json", "load productgroup-noteffective.json", "user 3000", "app sca",
                "open cad_productintogroup list", "search enable 1");
        assertTrue(out.contains("list rows: [240100, 240102]"), out);
    }
}
