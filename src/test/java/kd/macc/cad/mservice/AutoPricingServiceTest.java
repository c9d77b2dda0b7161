/*
 * Runs auto pricing on four price lists, each searched to cost type 900100, and checks the rows
 * priced and the errors printed.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class AutoPricingServiceTest {
    @Test
    void autoPricingOnTheFourListsByTheCostTypesRules() {
        // cad_purprices is priced twice, and cad_resourcerate uses the toolbar item autopricing
        // where the other three use autoprice.
        String out = ShellRun.run("load resourceorg.json", "user 3000", "app sca",
                "open cad_purprices list", "search costtype.id 900100",
                "item toolbar autoprice", "progress", "progress", "progress",
                "query cad_purprices material,amount,pricerule,datasrc,entryentity.element,entryentity.price",
                "item toolbar autoprice", "progress", "progress", "progress",
                "open cad_outsourceprice list", "search costtype.id 900100",
                "item toolbar autoprice", "progress", "progress", "progress",
                "open cad_resourceout list", "search costtype.id 900100",
                "item toolbar autoprice", "progress", "progress", "progress",
                "open cad_resourcerate list", "search costtype.id 900100",
                "item toolbar autopricing", "progress", "progress", "progress",
                "query cad_resourcerate resource,qty,pricerule,datasrc");
        assertTrue(out.contains("success: 成功引入2条数据。\n"), out);
        // The two auto rows take 7.5 and 10 under rule 102 into both amount and element price,
        // while the manual row stays marked manual with amount 3.
        assertTrue(out.contains("{material=900051, amount=7.5, pricerule=102, datasrc=auto, entryentity.element=900111, "
                + "entryentity.price=7.5}\ncad_purprices {material=900052, amount=3, pricerule=101, datasrc=manual"), out);
        assertTrue(out.contains("{material=900050, amount=10, pricerule=102, datasrc=auto, entryentity.element=900111, "
                + "entryentity.price=10}\n3 rows"), out);
        assertTrue(out.contains("success: 没有符合条件的数据。"), out);
        // The outsourcing order and outsourced resource rules find no source, so those lists are
        // not priced.
        assertTrue(out.contains("error: 取价规则“Outsourcing order price”没有可取价的来源，未取价。"), out);
        assertTrue(out.contains("error: 取价规则“Outsourced resource quote”没有可取价的来源，未取价。"), out);
        assertTrue(out.contains("cad_resourcerate {resource=900040, qty=20, pricerule=403, datasrc=auto}\n"
                + "cad_resourcerate {resource=900041, qty=15, pricerule=403, datasrc=auto}\n2 rows"), out);
    }
}
