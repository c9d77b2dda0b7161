/*
 * Covers the plan resource rate form. A new bill takes its org, book and factory from the list.
 * When no book is passed, the book comes from the org, and under an org without factories the
 * factory field is hidden. Changing the org refills the book. Import marks the source as IMP, and
 * a bill with no parameters opens on the user's org or with no org.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanResourceRateEditTest {
    @Test
    void newBillTakesTheListsOrgBookAndFactory() {
        // The first open passes book 3030 and keeps factory 3002. The second passes no book, so
        // 220120 is filled from org 220001, and the factory is dropped and hidden.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_resourcplanrate bill accountorgId=3001 costaccountId=3030 manuorg=3002", "show",
                "open cad_resourcplanrate bill accountorgId=220001 manuorg=3002", "show");
        assertTrue(out.contains("org=3001, costaccount=3030, manuorg=3002, period=null, costcenter=null, expenseitem=null,"
                + " currency=20, appnum=sca"), out);
        // With a factory present, only the org and book fields are locked.
        assertTrue(out.contains("disabled: [org, costaccount]"), out);
        assertTrue(out.contains("org=220001, costaccount=220120, manuorg=null"), out);
        assertTrue(out.contains("hidden: [manuorg]\ndisabled: [manuorg, org, costaccount]"), out);
    }

    @Test
    void pickersAndOrgChangeFillTheBook() {
        // The expense item picker offers only leaf items, and the factory picker offers factories
        // 3002 and 3003. Setting org 220001 must replace book 3030 with 220120.
        String out = ShellRun.run("load price.json", "app sca",
                "open cad_resourcplanrate bill accountorgId=3001 costaccountId=3030", "f7 expenseitem", "f7 manuorg",
                "set org 220001", "show");
        assertTrue(out.contains("f7 filter: isleaf = true\nf7 rows: [220121]"), out);
        assertTrue(out.contains("f7 filter: id in [3002, 3003]"), out);
        assertTrue(out.contains("org=220001, costaccount=220120"), out);
    }

    @Test
    void importMarksTheSourceAndApp() {
        String out = ShellRun.run("app sca", "import cad_resourcplanrate import_cad_resourcplanrate.json single",
                "query cad_resourcplanrate billno,sourcetype,appnum");
        // This bill's import marks the source type as IMP, where the other plan bills use NEW.
        assertTrue(out.contains("{billno=I-resourcplanrate, sourcetype=IMP, appnum=sca}"), out);
    }

    @Test
    void newBillWithoutListParametersOpensOnTheUsersOrg() {
        // With user 3000 tied to org 3004 and no list parameters, the bill opens on 3004 with no
        // book.
        String out = ShellRun.run("load price.json", "user 3000 3004", "app sca", "open cad_resourcplanrate bill", "show");
        assertTrue(out.contains("form cad_resourcplanrate: {id=0, billno=, billstatus=, org=3004, costaccount=null"), out);
    }

    @Test
    void newBillWithoutAnOrgOpens() {
        String out = ShellRun.run("app sca", "open cad_resourcplanrate bill", "show");
        assertTrue(out.contains("form cad_resourcplanrate: {id=0, billno=, billstatus=, org=null"), out);
    }
}
