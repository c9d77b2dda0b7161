/*
 * Tests the outsourcing price list: its cost type filter, the refusal to create bills by hand
 * under a calc cost type, and the dialogs that updateeffdate and quickupdate open with the
 * selected ids. Each test opens the list with price.json loaded and asserts on the ShellRun.run
 * transcript.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class OutSourcePriceListPluginTest {
    @Test
    void listIsScopedToOneCostTypeAndShowsPricesInEffect() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_outsourceprice list", "show",
                "search costtype.id 220010", "show");
        assertTrue(out.contains("filter options costtype.id: [220011, 220010]"), out);
        // The first show lists only 220161; after the search for 220010 the filter adds that cost
        // type and lists 220160.
        assertTrue(out.contains("list shown: cad_outsourceprice [220161]"), out);
        assertTrue(out.contains("AND costtype.id = '220010'\nlist rows: [220160]"), out);
        assertTrue(out.contains("row 220160 billno=OP1 businessctrl=可委外"), out);
    }

    @Test
    void calcCostTypePricesCannotBeEditedByHand() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_outsourceprice list",
                "search costtype.id 220011", "item toolbar tblnew");
        assertTrue(out.contains("tip: 核算成本属性的成本类型，不支持手工维护产品委外标准价目表。"), out);
    }

    @Test
    void updateEffectDateOpensTheDialogForTheSelectedPrices() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_outsourceprice list",
                "search costtype.id 220010", "op updateeffdate", "select 220160", "op updateeffdate");
        // The first updateeffdate runs with nothing selected and is refused; the second runs after
        // 220160 is selected.
        assertTrue(out.contains("tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains("form shown: cad_seteffectdate {entityNum=cad_outsourceprice, costtype=220010, ids=[220160]}"), out);
    }

    @Test
    void quickUpdateOpensForTheAuditedPricesOfDistinctKeys() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_outsourceprice list",
                "search costtype.id 220010", "select 220160", "item toolbar quickupdate");
        assertTrue(out.contains("form shown: cad_quickapplyupdate {costtype=220010, sourcePage=outSource, "
                + "ids=[220160]}"), out);
    }
}
