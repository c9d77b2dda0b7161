/*
 * Runs automatic pricing on the resource rate list filtered to cost type 950003 and checks that
 * the two imported rates take their values from resource prices, with the supplier only on the
 * basis 001 row.
 */
package kd.macc.cad.algox.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class ResourceRateAutoServiceTest {
    @Test
    void ruleResourceRateTakesTheAuditedResourcePricesWithTheirSupplier() {
        String out = ShellRun.run("load costing.json", "user 1", "app sca", "open cad_resourcerate list",
                "search costtype.id 950003", "item toolbar autopricing", "progress", "progress", "progress",
                "query cad_resourcerate resource,calcbasis,qty,amount,pricerule,supplierinfo,datasrc,billstatus");
        assertTrue(out.contains("success: 成功引入2条数据。"), out);
        assertTrue(out.contains("{resource=950301, calcbasis=002, qty=0, amount=40, pricerule=402, supplierinfo=0, "
                + "datasrc=auto, billstatus=C}"), out);
        // Row 950300 with basis 001 gets quantity 15 and supplier 950310, row 950301 with basis
        // 002 gets amount 40 and supplier 0; both share price rule 402, data source auto and
        // status C, and "2 rows" rules out extra rates.
        assertTrue(out.contains("{resource=950300, calcbasis=001, qty=15, amount=0, pricerule=402, supplierinfo=950310, "
                + "datasrc=auto, billstatus=C}\n2 rows"), out);
    }
}
