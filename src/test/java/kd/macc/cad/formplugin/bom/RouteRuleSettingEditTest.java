/*
 * Tests the cad_routerulesetting bill: a first rule under a cost type must be the default, the
 * productroute and mainroute flags exclude each other, a source field comes from a column tree,
 * and a saved filter survives a second save. Runs load calc.json as user 3000 in app sca, with
 * routerule_filter.json added for the filter case.
 */
package kd.macc.cad.formplugin.bom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class RouteRuleSettingEditTest {
    @Test
    void newRuleNeedsADefaultAndRouteFlagsExcludeEachOther() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_routerulesetting bill",
                "set srcroute cad_router", "set costtype 230003", "set number RR1", "set name Route1", "op save",
                "set productroute true", "set mainroute true", "show", "set default true", "op save",
                "query cad_routerulesetting number,default,productroute,mainroute");
        // The first save, with default unset, is cancelled with a tip because no default rule
        // exists yet under cost type 230003.
        assertTrue(out.contains("tip: 当前成本类型下没有默认方案，需要勾选默认值。\nop save: cancelled"), out);
        // Setting productroute and then mainroute leaves only mainroute true, so the later flag
        // clears the earlier one.
        assertTrue(out.contains("routeprioritisation=, productroute=false, mainroute=true"), out);
        assertTrue(out.contains("{number=RR1, default=true, productroute=false, mainroute=true}"), out);
    }

    @Test
    void sourceFieldOfTheRouteAndPriorityByOrigin() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_routerulesetting bill 230070",
                "show", "click srcfieldname", "close [{\"id\":\"processentry.operation\",\"text\":\"Operation\"}]",
                "set srcroute cad_router", "show");
        // Clicking srcfieldname opens the column tree, which lists route entry paths such as
        // processentry.operation.
        assertTrue(out.contains("form shown: cad_colstree_select {jsonTree="), out);
        assertTrue(out.contains("\"id\":\"processentry.operation\""), out);
        // With srcroute cad_router, routeprioritisation is empty and hidden.
        assertTrue(out.contains("srcroute=cad_router, routeprioritisation=,"), out);
        assertTrue(out.contains("hidden: [routeprioritisation]"), out);
    }

    @Test
    void savedFilterConditionIsKeptWhenTheRuleIsSavedAgain() {
        String out = ShellRun.run("load calc.json", "load routerule_filter.json", "user 3000", "app sca",
                "open cad_routerulesetting bill 1765001", "op save", "query cad_routerulesetting number,filter_tag");
        // Saving rule 1765001 again keeps its filter_tag, whose value list still holds id 1765002
        // with value B, and the query then reports 2 rows.
        assertTrue(out.contains("\"value\":[{\"id\":\"1765002\",\"value\":\"B\"}]}],\"forList\":false}}\n2 rows"), out);
    }
}
