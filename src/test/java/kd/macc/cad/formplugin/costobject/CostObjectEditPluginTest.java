/*
 * Scripts the cost object bill and list through ShellRun and reads every result from the returned
 * transcript. The tests create an object from a list searched by cost center, pick its source
 * manufacturing order entry, save it and look up the source. They check that the source pick needs
 * a cost center and that the outsourcing switch can be refused. They also check the pct flag set
 * on import and picking an outsourcing order entry instead.
 */
package kd.macc.cad.formplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostObjectEditPluginTest {
    @Test
    void newObjectTakesTheRuleThenItsSourceOrderEntry() {
        // Searching the list by cost center 3062 before tblnew lets the new form carry org, cost
        // account and cost center. The uplook before saving finds nothing linked, and the one
        // after saving opens the source order.
        String out = ShellRun.run("load costobject.json", "user 3000", "app aca", "open cad_costobject list org=3004",
                "search costcenter.name 3062", "item toolbar tblnew", "item toolbar uplook", "set sotype PB",
                "click srcbillnumber", "select 280061", "close", "show", "op save", "item toolbar uplook");
        assertTrue(out.contains("form shown: cad_costobject {org=3004, costaccount=3031, manuorg=0, costcenter=3062}"), out);
        assertTrue(out.contains("tip: 没有关联的数据。"), out);
        // The source picker is a list limited to two order ids. Selecting 280061 and closing fills
        // material, rule fields and the srcbill fields from that order's entry 1.
        assertTrue(out.contains("list filter: id in [280061, 280062]\nlist shown: pom_mftorder_f7"), out);
        assertTrue(out.contains("billno=RO-CCS-MO-280-1, name=WO-Center S-MO-280-1, org=3004"), out);
        assertTrue(out.contains("material=280010, auxpty=null, bomversion=null, costobjectrule=280030, biztype=RO, "
                + "rule=RULE_SN, sotype=PB, originype=, srcbilltype=pom_mftorder, srcbillnumber=MO-280, srcbillrow=1, "
                + "probill=280061"), out);
        assertTrue(out.contains("bookdate=2026-04-06, createtime=2026-04-06"), out);
        assertTrue(out.contains("op save: success\n> item toolbar uplook\nform shown: pom_mftorder"), out);
    }

    @Test
    void sourceOrderNeedsACostCenterAndOutsourceSwitchCanBeUndone() {
        // The bill opens without a cost center, so clicking srcbillnumber stops with a tip.
        // Answering No to the outsourcing prompt leaves isoutsource false and keeps the
        // rule-driven fields.
        String out = ShellRun.run("load costobject.json", "user 3000", "app aca",
                "open cad_costobject bill org=3004 costaccount=3031", "set sotype PB", "click srcbillnumber",
                "f7 material", "set isoutsource true", "confirm No", "show");
        assertTrue(out.contains("> click srcbillnumber\ntip: 请选择成本中心。"), out);
        // The material picker offers materials enabled for production or for outsourcing.
        assertTrue(out.contains("f7 filter: enableproduct = true OR enableoutsource = true"), out);
        assertTrue(out.contains("confirm: 切换委外将清空源单信息，是否确认切换？"), out);
        assertTrue(out.contains("ispct=false, isoutsource=false, costcenter=null"), out);
        assertTrue(out.contains("costobjectrule=280030, biztype=RO, rule=RULE_SN, sotype=PB"), out);
    }

    @Test
    void importMarksPctObjectsFromTheApp() {
        // Under app pct, the imported object is saved with ispct true.
        String out = ShellRun.run("app pct", "import cad_costobject import_cad_costobject.json single",
                "query cad_costobject billno,ispct");
        assertTrue(out.contains("{billno=COI1, ispct=true}"), out);
    }

    @Test
    void outsourcingObjectTakesItsOutsourcingOrderEntry() {
        // ver8.json adds the outsourcing order. With isoutsource confirmed, the source picker
        // switches to om_mftorder_f7, and the chosen entry sets srcbilltype to om_mftorder.
        String out = ShellRun.run("load costobject.json", "load ver8.json", "user 3000", "app aca",
                "open cad_costobject list org=3004", "search costcenter.name 3062", "item toolbar tblnew",
                "set isoutsource true", "confirm Yes", "set sotype PB", "click srcbillnumber", "select 1120021", "close",
                "show");
        assertTrue(out.contains("list filter: id in [1120021]\nlist shown: om_mftorder_f7 [1120021]"), out);
        assertTrue(out.contains("srcbilltype=om_mftorder, srcbillnumber=OM-8, srcbillrow=1, probill=1120021"), out);
    }
}
