/*
 * Tests the resource-out price list: updateexpdate extending expiry dates, the refusal of hand
 * entry under a calc cost type, and quick update gathering the materials of routers that use the
 * selected resource.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class ResourceOutListPluginTest {
    @Test
    void updateExpdateEndsRuleMadePricesWithoutRoute() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_resourceout list", "search costtype.id 220010",
                "item toolbar updateexpdate", "query cad_resourceout id,expdate", "item toolbar updateexpdate");
        assertTrue(out.contains("list rows: [220170, 220171, 220172]"), out);
        // The first updateexpdate saves only 220171 and reports success, and the later query shows
        // 220170 and 220172 at expdate 2100-12-31.
        assertTrue(out.contains("saved cad_resourceout 220171\nsuccess: 升级成功。"), out);
        assertTrue(out.contains("{id=220170, expdate=2100-12-31}"), out);
        assertTrue(out.contains("{id=220172, expdate=2100-12-31}"), out);
        // The second updateexpdate finds nothing left to update.
        assertTrue(out.contains("tip: 没有可升级的数据。"), out);
    }

    @Test
    void calcCostTypePricesCannotBeEditedByHand() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_resourceout list", "search costtype.id 220011",
                "item toolbar tblnew");
        assertTrue(out.contains("tip: 核算成本属性的成本类型，不支持手工维护外协资源标准费率价目表。"), out);
    }

    @Test
    void quickUpdateTakesTheMaterialsOfRoutersUsingTheResource() {
        String out = ShellRun.run("load price.json", "load routing.json", "app sca", "open cad_resourceout list",
                "search costtype.id 220010", "select 220170", "item toolbar quickupdate",
                "close map:{\"result\":\"success\",\"msg\":\"done\"}");
        assertTrue(out.contains("form shown: cad_quickapplyupdate_md {costtype=220010, sourcePage=resource, "
                + "resourceformid=cad_resourceout, ids=[220170], resourceMatIds=[800083], resourcesByNoRef=[]"), out);
        assertTrue(out.contains("success: done"), out);
    }
}
