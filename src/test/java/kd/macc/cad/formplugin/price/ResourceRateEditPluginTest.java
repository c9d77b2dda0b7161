/*
 * Tests the self-made resource rate bill form: guided entry from element to subelement, calcbasis
 * and unit; setup by cost type and price rule for new and loaded bills; the copy refusal; blank
 * attached rows dropped on save; import; and the workcenter picker filter. Most tests run in the
 * aca app, and the workcenter mapping test runs in sca.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class ResourceRateEditPluginTest {
    @Test
    void guidedEntryFillsSubelementCalcBasisAndUnit() {
        String out = ShellRun.run("load price.json", "app aca", "open cad_resourcerate bill CostType=220010", "show",
                "set element 220031", "show", "f7 workcenter", "f7 resourceunit", "f7 subelement");
        assertTrue(out.contains("costtype=220010, currency=220110"), out);
        assertTrue(out.contains("pricerule=401, supplierinfo=null, datasrc=manual"), out);
        assertTrue(out.contains("disabled: [costtype, pricerule]"), out);
        assertTrue(out.contains("element=220031, subelement=220041, calcbasis=001, resourceunit=10"), out);
        // In aca the workcenter picker filters by the cost type's orgs 220001, 220003 and 220002.
        assertTrue(out.contains("f7 filter: createorg in [220001, 220003, 220002]\nf7 rows: [220060]"), out);
        assertTrue(out.contains("f7 filter: group.number = 'Time'"), out);
        assertTrue(out.contains("f7 filter: id in [220041]"), out);
    }

    @Test
    void newAndLoadedBillsSetUpByCostTypeAndRule() {
        String out = ShellRun.run("load price.json", "app aca", "open cad_resourcerate bill CostType=220011", "show",
                "open cad_resourcerate list", "openrow 220080", "show");
        // A new bill for calc cost type 220011 hides the toolbar edit items along with supplier
        // info and the quantity, amount and date fields.
        assertTrue(out.contains("hidden: [supplierinfo, bar_new, bar_del, bar_save, bar_modify, bar_submit, bar_audit,"
                + " bar_submitandnew, bar_more, qty, amount, attaqty, priceeffectdate, effectdate, expdate]"), out);
        // Loaded bill 220080 has rule 402 and data source auto; only qty and attaqty stay hidden,
        // and priceeffectdate is disabled.
        assertTrue(out.contains("pricerule=402, supplierinfo=null, datasrc=auto, priceeffectdate=null, effectdate=null,"
                + " expdate=null, entryentity=0 rows}\nhidden: [qty, attaqty]\ndisabled: [priceeffectdate]"), out);
    }

    @Test
    void copyIsRefusedForRuleMadeRates() {
        String out = ShellRun.run("load price.json", "app aca", "open cad_resourcerate list", "openrow 220080",
                "item tbmain bar_copy", "open cad_resourcerate bill CostType=220010", "item tbmain bar_copy");
        // Copying rule-made bill 220080 is refused, while copying a new manual bill succeeds.
        assertTrue(out.contains("tip: 只有取价规则为“手工编辑”的数据才能复制。"), out);
        assertTrue(out.contains("op copy: success"), out);
    }

    @Test
    void saveDropsBlankAttachedRows() {
        String out = ShellRun.run("load price.json", "app aca", "open cad_resourcerate bill CostType=220010",
                "set element 220032", "addrow entryentity", "addrow entryentity", "set attasubelement 220043 0",
                "set attaamt 3 0", "op save", "query cad_resourcerate calcbasis,resourceunit,entryentity.attaamt");
        // Element 220032 sets calcbasis 002 and unit 11, and the row carrying attasubelement
        // 220043 with attaamt 3 survives the save.
        assertTrue(out.contains("{calcbasis=002, resourceunit=11, entryentity.attaamt=3}\n2 rows"), out);
    }

    @Test
    void importKeepsTheWorkCenterOfTheCostTypesOrgs() {
        String out = ShellRun.run("load import_data.json", "load price.json", "app aca",
                "import cad_resourcerate import_cad_resourcerate.json single", "query cad_resourcerate billno,workcenter");
        // The imported bill RI1 keeps workcenter 220060, which belongs to the cost type's orgs.
        assertTrue(out.contains("{billno=RI1, workcenter=220060}"), out);
    }

    @Test
    void workCenterPickerInScaTakesTheFactoriesOfTheCostTypesOrgMapping() {
        String out = ShellRun.run("load price.json", "load ver8.json", "app sca", "open cad_resourcerate bill CostType=1120070",
                "f7 workcenter");
        // In sca, cost type 1120070 from ver8.json maps to factories 220001 and 220003, so 220002
        // is absent from the filter.
        assertTrue(out.contains("f7 filter: createorg in [220001, 220003]\nf7 rows: [220060]"), out);
    }

    @Test
    void saveDropsBlankAttachedRowsOfActivityHours() {
        String out = ShellRun.run("load price.json", "app aca", "open cad_resourcerate bill CostType=220010",
                "set element 220031", "addrow entryentity", "addrow entryentity", "set attasubelement 220043 0",
                "set attaqty 2 0", "op save", "query cad_resourcerate calcbasis,entryentity.attaqty");
        // The query prints two rows: the bill saved here, with calcbasis 001 and attaqty 2, and a
        // calcbasis 002 row with attaqty 0.
        assertTrue(out.contains("{calcbasis=002, entryentity.attaqty=0}\ncad_resourcerate {calcbasis=001, "
                + "entryentity.attaqty=2}\n2 rows"), out);
    }
}
