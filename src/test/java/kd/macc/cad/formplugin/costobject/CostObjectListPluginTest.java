/*
 * Exercises the cost object list toolbar through ShellRun. It covers generating cost objects by
 * rule from new order entries behind the progress form, with a prompt to view the collection
 * report. It also covers looking up source orders, opening the collection report list,
 * recalculating the key column, rebuilding product groups and running two data upgrades. Several
 * actions run twice, and the second run shows there is nothing left to do.
 */
package kd.macc.cad.formplugin.costobject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostObjectListPluginTest {
    @Test
    void newByRuleMakesOneCostObjectPerNewOrderEntryAndOffersTheReport() {
        // The list opens without a cost center search, so tblnew is refused with a tip.
        // newbyrulecover then runs behind the progress form, polled three times, and answering Yes
        // opens cad_colreport.
        String out = ShellRun.run("load costobject.json", "user 3000", "app aca", "open cad_costobject list org=3004",
                "item toolbar tblnew", "item toolbar newbyrulecover", "progress", "progress", "progress", "confirm Yes", "close",
                "query cad_costobject billno,name,costcenter,biztype,rule,sotype,srcbilltype,srcbillnumber,srcbillrow,"
                        + "probill,material,bookdate,billstatus",
                "item toolbar newbyrulecover", "progress", "progress", "progress");
        assertTrue(out.contains("> item toolbar tblnew\ntip: 成本中心不能为空。"), out);
        assertTrue(out.contains("confirm: 成功生成1个成本核算对象，是否查看归集报告？"), out);
        assertTrue(out.contains("> confirm Yes\nform shown: cad_colreport {id="), out);
        // The generated object's billno and name extend the order-entry names with the product. It
        // is saved with billstatus C, and the query returns 6 rows in all.
        assertTrue(out.contains("{billno=RO-CCS-MO-280-1-P-280, name=WO-Center S-MO-280-1-Product 280, costcenter=3062, "
                + "biztype=RO, rule=RULE_SN, sotype=PB, srcbilltype=pom_mftorder, srcbillnumber=MO-280, srcbillrow=1, "
                + "probill=280061, material=280010, bookdate=2026-04-06, billstatus=C}\n6 rows"), out);
        // The second newbyrulecover run finds no new order entry, so nothing is generated.
        assertTrue(out.contains("tip: 没有可生成的成本核算对象。"), out);
    }

    @Test
    void upLookReportListAndKeyRecalculation() {
        // uplook with no selection draws a tip. After selecting 280070, uplook opens pom_mftorder.
        String out = ShellRun.run("load costobject.json", "user 3000", "app aca", "open cad_costobject list org=3004",
                "item toolbar uplook", "select 280070", "item toolbar uplook", "close", "item toolbar colreport", "close",
                "item toolbar recalkeycol", "query cad_costobject billno,keycol");
        assertTrue(out.contains("tip: 请选择要上查的数据。"), out);
        assertTrue(out.contains("> item toolbar uplook\nform shown: pom_mftorder"), out);
        // The collection report list is narrowed to cost objects of app aca and org 3004.
        assertTrue(out.contains("list filter: colobj = 'costobj' AND appnum = 'aca' AND org.id = '3004'"), out);
        assertTrue(out.contains("success: 重算完成。"), out);
        // The recalculated keycol for CO-280 joins material 280010 with zero and empty parts by
        // underscores.
        assertTrue(out.contains("{billno=CO-280, keycol=280010_0_0_0_0_0__0}"), out);
    }

    @Test
    void productGroupRebuildAndDataUpgrades() {
        // Selects three objects, rebuilds their product groups, then runs the outsourcing-flag
        // upgrade and the manufacturing-org upgrade. The second updatedata run finds nothing to
        // upgrade.
        String out = ShellRun.run("load costobject.json", "user 3000", "app aca", "open cad_costobject list org=3004",
                "select 280070 280071 280072", "item toolbar fixproductgroup", "item toolbar updatedataforisoutsource",
                "query cad_costobject billno,sotype,isoutsource,productgroup,producttype", "item toolbar updatedata",
                "query sca_matalloc billno,manuorg", "query cad_plannedoutputbill billno,manuorg",
                "query cad_factnedoutputbill billno,manuorg", "item toolbar updatedata");
        assertTrue(out.contains("success: 产品组重建完成。"), out);
        // CO-FL keeps an empty sotype and gets product group 280090. CO-WPB, with sotype PB, comes
        // out outsourced with product group 0.
        assertTrue(out.contains("{billno=CO-FL, sotype=, isoutsource=false, productgroup=280090, producttype=B}"), out);
        assertTrue(out.contains("{billno=CO-WPB, sotype=PB, isoutsource=true, productgroup=0, producttype=}"), out);
        assertTrue(out.contains("success: 生产组织数据升级成功。"), out);
        // The org upgrade fills manuorg 3004 on material allocation, planned output and fact
        // output bills.
        assertTrue(out.contains("sca_matalloc {billno=MA-280, manuorg=3004}"), out);
        assertTrue(out.contains("cad_plannedoutputbill {billno=PO-280, manuorg=3004}"), out);
        assertTrue(out.contains("cad_factnedoutputbill {billno=FO-280, manuorg=3004}"), out);
        assertTrue(out.contains("tip: 没有需要升级的成本核算对象。"), out);
    }
}
