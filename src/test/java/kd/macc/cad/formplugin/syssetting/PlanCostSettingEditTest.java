/*
 * Checks the plan cost setting bill. A new record takes its org from the org form parameter or
 * else from the user's org, and takes that org's book. The book and cost type pickers follow these
 * values, and under aca a save without a cost type is refused.
 */
package kd.macc.cad.formplugin.syssetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanCostSettingEditTest {
    @Test
    void newRecordTakesTheOrgsMainBookAndPickersFollowIt() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_plancost_setting bill org=3001",
                "show", "f7 costaccount", "f7 costtype", "set number P1", "set name P1", "op save",
                "query cad_plancost_setting org,costaccount,filter_tag");
        // Org 3001 from the form parameter brings book 3030, and the book picker is limited to
        // that book.
        assertTrue(out.contains("org=3001, costaccount=3030, costtype=null"), out);
        assertTrue(out.contains("hidden: [costtype]\ndisabled: [org]"), out);
        assertTrue(out.contains("f7 filter: id in [3030]"), out);
        // The cost type picker is limited to type '2' in currency 20 and offers 230001.
        assertTrue(out.contains("f7 filter: type = '2' AND currency = 20\nf7 rows: [230001]"), out);
        // The stored filter_tag holds an empty filterRow list with forList false.
        assertTrue(out.contains("{org=3001, costaccount=3030, filter_tag={\"filterRow\":[],\"forList\":false}}"), out);
    }

    @Test
    void newRecordOpensOnTheAccountingOrgTheUserWorksIn() {
        String out = ShellRun.run("load calc.json", "user 3000 3004", "app sca", "open cad_plancost_setting bill", "show");
        assertTrue(out.contains("org=3004, costaccount=3031, costtype=null"), out);
    }

    @Test
    void pickersNeedOrgAndBookFirst() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_plancost_setting bill",
                "set org 3001", "set costaccount", "f7 costtype");
        // With costaccount cleared, opening the cost type picker gives a tip to choose a book and
        // is cancelled.
        assertTrue(out.contains("tip: 请选择成本账簿。\nf7 cancelled: costtype"), out);
    }

    @Test
    void acaNeedsACostType() {
        String out = ShellRun.run("load calc.json", "user 3000", "app aca", "open cad_plancost_setting bill org=3004",
                "set number P2", "set name P2", "op save", "set isplancost true", "set costtype 230001", "op save",
                "set isplancost false", "show", "query cad_plancost_setting org,costaccount,costtype");
        // The first save, without a cost type, is cancelled. With 230001 set, the record saves,
        // and unticking isplancost afterwards clears costtype in the form.
        assertTrue(out.contains("tip: 请选择成本类型。\nop save: cancelled"), out);
        assertTrue(out.contains("{org=3004, costaccount=3031, costtype=230001}"), out);
        assertTrue(out.contains("costtype=null, isplancost=false"), out);
    }

    @Test
    void acaSavesWithoutACostTypeOnceThePlanCostIsUnticked() {
        String out = ShellRun.run("load calc.json", "user 3000", "app aca", "open cad_plancost_setting bill org=3004",
                "set number P3", "set name P3", "set isplancost true", "set costtype 230001", "set isplancost false",
                "op save", "query cad_plancost_setting number,costtype,isplancost");
        assertTrue(out.contains("op save: success"), out);
        // Ticking and unticking isplancost before saving clears the cost type, so the save
        // succeeds and stores costtype as 0.
        assertTrue(out.contains("{number=P3, costtype=0, isplancost=false}"), out);
    }
}
