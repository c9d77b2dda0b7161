/*
 * Drives the cost driver bill through ShellRun scripts and checks the returned transcript. The
 * tests cover showing a formula and editing it in the formula form, how the allocation class and
 * option switches reset or lock dependent fields, and how the cost type picker depends on the
 * create org. They also check the app number that an import stamps on the row.
 */
package kd.macc.cad.formplugin.costdriver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostDriverEditPluginTest {
    @Test
    void formulaIsShownAsNumbersAndEditedInTheFormulaForm() {
        // On close the formula form returns both an expression and its readable form. The bill
        // stores the expression as formula and the readable text as formulastr, as the third
        // assertion shows.
        String out = ShellRun.run("load price.json", "app aca", "open cad_costdriver bill 220021", "show",
                "click formulastr", "close {\"expression\":\"CD_ACA000018_sys*3\",\"exprTran\":\"Matqty*3\"}", "show");
        assertTrue(out.contains("formula=CD_ACA000018_sys * 2"), out);
        assertTrue(out.contains("form shown: cad_formula {treenodes={\"children\":[{\"id\":\"CD_ACA000018_sys\""), out);
        assertTrue(out.contains("formula=CD_ACA000018_sys*3, formulastr=Matqty*3, costtype=220010"), out);
    }

    @Test
    void optionsStayConsistent() {
        // Setting allocclass to COSTOBJECT while isrelatedwork is on draws the tip. The shown
        // states also include one with allocclass, formula and costtype emptied and isrelatedwork
        // off.
        String out = ShellRun.run("load price.json", "app aca", "open cad_costdriver bill", "set isrelatedwork true",
                "set allocclass COSTOBJECT", "set islinkresource true", "show", "set allocclass MATERIAL", "show");
        assertTrue(out.contains("tip: 分配层级为“成本核算对象”时无法关联作业活动"), out);
        assertTrue(out.contains("appnum=aca"), out);
        assertTrue(out.contains("allocclass=, formula=, formulastr=, costtype=null, isrelatedwork=false"), out);
        assertTrue(out.contains("islinkresource=true, matchpattern=1"), out);
        assertTrue(out.contains("disabled: [issys, ismatgroupcal, isrelatedwork, iscomplexcd, islinkresource]"), out);
    }

    @Test
    void costTypePickerTakesTheCreateOrgsCostTypes() {
        // Without a create org, the cost type picker is cancelled with an error. With org 220002
        // it is limited to that org's cost types, 220010 and 220011.
        String out = ShellRun.run("load price.json", "app aca", "open cad_costdriver bill", "f7 costtype",
                "set createorg 220002", "f7 costtype");
        assertTrue(out.contains("error: 请选择创建组织。\nf7 cancelled: costtype"), out);
        assertTrue(out.contains("f7 filter: id in [220010, 220011]"), out);
    }

    @Test
    void importTakesTheCurrentApp() {
        // The import runs under app sca with no form open, and the saved row takes its appnum from
        // the current app.
        String out = ShellRun.run("app sca", "import cad_costdriver import_cad_costdriver.json single",
                "query cad_costdriver number,appnum");
        assertTrue(out.contains("{number=CDI1, appnum=sca}"), out);
    }
}
