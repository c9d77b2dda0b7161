/*
 * Tests auto pricing on the self-made resource rate list: a first run imports audited plan rates
 * as auto, audited bills, and a second run finds no price change. The refusals test walks through
 * cost types that are calc types, that lack a pricing rule, or that map to several cost books.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class ResourceRateListPluginTest {
    @Test
    void autoPricingImportsAuditedPlanRatesOnce() {
        String out = ShellRun.run("load costupdate.json", "user 1", "app sca", "open cad_resourcerate list",
                "search costtype.id 270014", "item toolbar autopricing", "progress", "progress", "progress",
                "query cad_resourcerate resource,calcbasis,qty,amount,pricerule,datasrc,billstatus,expdate",
                "item toolbar autopricing", "progress", "progress", "progress");
        assertTrue(out.contains("success: 成功引入2条数据。"), out);
        // The 002 resource is priced by an amount of 8 and the 001 resource by a qty of 12.5, each
        // with expdate 2999-12-31.
        assertTrue(out.contains("{resource=270601, calcbasis=002, qty=0, amount=8, pricerule=403, datasrc=auto, "
                + "billstatus=C, expdate=2999-12-31}"), out);
        assertTrue(out.contains("{resource=270600, calcbasis=001, qty=12.5, amount=0, pricerule=403, datasrc=auto, "
                + "billstatus=C, expdate=2999-12-31}\n2 rows"), out);
        // Running autopricing again finds the same prices and updates nothing.
        assertTrue(out.contains("success: 取价完成，价格未发生变动，无需更新。"), out);
    }

    @Test
    void autoPricingRefusals() {
        String out = ShellRun.run("load costupdate.json", "user 1", "app sca", "open cad_resourcerate list",
                "search costtype.id 270011", "item toolbar autopricing", "item toolbar tblnew",
                "search costtype.id 270013", "item toolbar autopricing",
                "search costtype.id 270016", "item toolbar autopricing",
                "app aca", "open cad_resourcerate list", "search costtype.id 270013",
                "item toolbar autopricing", "progress", "progress", "progress");
        assertTrue(out.contains("tip: 该成本类型为核算成本，不能进行自动取价。"), out);
        assertTrue(out.contains("tip: 核算成本属性的成本类型，不支持手工维护自制资源标准费率价目表。"), out);
        // In sca, 270013 has no rule and is refused with a tip; in aca the same refusal comes back
        // as an error after the progress steps.
        assertTrue(out.contains("tip: 取价失败，成本类型未设置取价规则。"), out);
        assertTrue(out.contains("tip: 取价失败。成本类型对应多套成本账簿时，不支持使用取价规则：Plan resource rate。"), out);
        assertTrue(out.contains("error: 取价失败，成本类型未设置取价规则。"), out);
    }
}
