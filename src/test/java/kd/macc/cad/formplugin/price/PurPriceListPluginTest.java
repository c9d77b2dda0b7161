/*
 * Tests the purchase price list: the pricing and pricing-rule items, the refusals for a calc cost
 * type, import from cost info, quick update over audited prices, and bills entered by hand showing
 * up in the purchase, outsourcing and resource-out lists. Each test feeds commands to
 * ShellRun.run. Where new bills get ids that are not known in advance, regex matches replace exact
 * text.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PurPriceListPluginTest {
    @Test
    void pricingNeedsARuleAndRulesAreForSimulatedCostTypesOnly() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_purprices list", "search costtype.id 220010",
                "item toolbar purpricing", "item toolbar purpricingrule", "close", "search costtype.id 220011",
                "item toolbar purpricing", "item toolbar purpricingrule");
        // Cost type 220010 lists bill 220180; purpricing then finds no contract or order data, and
        // purpricingrule opens the rule form for 220010 before close returns to the list.
        assertTrue(out.contains("list rows: [220180]"), out);
        assertTrue(out.contains("tip: 当前采购取价规则未查询到采购合同或采购订单数据。"), out);
        assertTrue(out.contains("form shown: cad_purpricingrule {costtype=220010}"), out);
        // Cost type 220011 has no pricing rule and, being a calc cost type, cannot be given one.
        assertTrue(out.contains("tip: 当前成本类型未设置采购取价规则。"), out);
        assertTrue(out.contains("tip: 核算成本类型不能设置取价规则。"), out);
    }

    @Test
    void calcCostTypePricesCannotBeEditedOrImportedByHand() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_purprices list", "search costtype.id 220011",
                "item toolbar tblnew", "item toolbar importfromcostinfo");
        assertTrue(out.contains("tip: 核算成本属性的成本类型，不支持手工维护物料标准价目表。"), out);
        assertTrue(out.contains("tip: 核算成本属性的成本类型，不支持手工编辑。请通过成本更新操作更新物料标准价目表。"), out);
    }

    @Test
    void importFromCostInfoBuildsAPriceFromTheMaterialRowsAndTheFeeRate() {
        String out = ShellRun.run("load price.json", "load routing.json", "user 3000", "app sca",
                "open cad_purprices list", "search costtype.id 220010", "item toolbar importfromcostinfo",
                "set costtype 800070", "click import",
                "query cad_purprices material,amount,billstatus,creator,entryentity.subelement s,entryentity.price p");
        assertTrue(out.contains("success: 引入成功"), out);
        // Cost type 800070 from routing.json yields one bill for material 800071 with rows of 80
        // and 6.4, and 80 + 6.4 = 86.4 is the header amount.
        assertTrue(out.contains("{material=800071, amount=86.4, billstatus=A, creator=3000, s=220044, p=80}"), out);
        assertTrue(out.contains("{material=800071, amount=86.4, billstatus=A, creator=3000, s=220045, p=6.4}"), out);
    }

    @Test
    void quickUpdateOpensForTheAuditedPricesOfDistinctKeys() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_purprices list", "search costtype.id 220010",
                "select 220180", "item toolbar quickupdate");
        assertTrue(out.contains("form shown: cad_quickapplyupdate {costtype=220010, sourcePage=purPrice, ids=[220180]}"),
                out);
    }

    @Test
    void pricesOfTwoMaterialsSavedByHandPassQuickUpdate() {
        String out = ShellRun.run("load price.json", "load diydriver.json", "app sca", "open cad_purprices list",
                "search costtype.id 220010", "openrow 1450010", "op save", "op submit", "op audit", "close",
                "openrow 1450011", "op save", "op submit", "op audit", "close", "query cad_purprices id,keycol,keycolid",
                "select 1450010 1450011", "item toolbar quickupdate");
        // keycolid must be a positive id with no leading zero; its value comes from the save and
        // is not fixed by the data.
        assertTrue(Pattern.compile("\\{id=1450010, keycol=220090_0_0_0_0_0__0, keycolid=[1-9]\\d*}").matcher(out).find(), out);
        assertTrue(Pattern.compile("\\{id=1450011, keycol=220096_0_0_0_0_0__0, keycolid=[1-9]\\d*}").matcher(out).find(), out);
        // The two keycol values differ, so both audited prices reach quick update.
        assertTrue(out.contains("form shown: cad_quickapplyupdate {costtype=220010, sourcePage=purPrice, "
                + "ids=[1450010, 1450011]}"), out);
    }

    @Test
    void pricesEnteredByHandShowInTheirLists() {
        String out = ShellRun.run("load price.json", "app sca", "open cad_purprices list", "search costtype.id 220010",
                "item toolbar tblnew", "set material 220096", "op save", "close", "search costtype.id 220010",
                "open cad_outsourceprice list", "search costtype.id 220010", "item toolbar tblnew",
                "set material 220096", "op save", "close", "search costtype.id 220010", "open cad_resourceout list",
                "search costtype.id 220010", "item toolbar tblnew", "set material 220096", "op save", "close",
                "search costtype.id 220010");
        // Each list shows the new bill's id first, ahead of the loaded bills: 220180 here, 220160
        // for outsourcing, and 220170 to 220172 for resource out.
        assertTrue(Pattern.compile("list rows: \\[[1-9]\\d*, 220180]").matcher(out).find(), out);
        assertTrue(Pattern.compile("list rows: \\[[1-9]\\d*, 220160]").matcher(out).find(), out);
        assertTrue(Pattern.compile("list rows: \\[[1-9]\\d*, 220170, 220171, 220172]").matcher(out).find(), out);
    }
}
