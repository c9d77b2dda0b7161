/*
 * Checks how the list of cost center factory relations keeps org and factory: the filter panel
 * caches org 3001, the factory picker is limited to that org's factories, opened or new bills take
 * the list's org, and a hyperlink without an org falls back to the first one.
 */
package kd.macc.cad.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class BaseOrgAndCostAccountListPluginTest {
    @Test
    void filterPanelCachesOrgAndFactoryAndLimitsItsF7s() {
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg list org=3001", "show",
                "filterf7 org", "filterf7 manuorg", "search manuorg 3003");
        // The list filter allows factories 3002, 3003 and 0 for org 3001, while the factory picker
        // offers only 3002 and 3003; searching 3003 leaves rows 3071 and 3073.
        assertTrue(out.contains("list filter: manuorg in [3002, 3003, 0] AND org.id = '3001'"), out);
        assertTrue(out.contains("filter panel: {org.name=[3001]}"), out);
        assertTrue(out.contains("> filterf7 manuorg\nf7 filter: id in [3002, 3003]"), out);
        assertTrue(out.contains("list rows: [3071, 3073]"), out);
    }

    @Test
    void openedBillsGetTheListsOrgAndFactory() {
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg list org=3001",
                "search manuorg 3003", "openrow 3071", "open cad_centermanuorg list org=3001", "item tbmain new",
                "show");
        // The row opened from the list gets org 3001 and the searched factory 3003, while the new
        // bill gets org 3001, no factory and app sca.
        assertTrue(out.contains("form shown: cad_centermanuorg {org=3001, costaccount=, manuorg=3003, costcenter=null}"),
                out);
        assertTrue(out.contains("form cad_centermanuorg: {id=0, billno=, org=3001, manuorg=null, appnum=sca"), out);
    }

    @Test
    void aHyperlinkWithoutAnOrgOpensOnTheFirstOrg() {
        // With no org parameter the list opens on org 3001 for user 3000.
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg list source=HyperLink", "show");
        assertTrue(out.contains("filter panel: {org.name=[3001]}"), out);
    }
}
