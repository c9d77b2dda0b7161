/*
 * Tests the resource-out price bill form in the aca app: the defaults for a new bill, calcbasis
 * and unit following the element's subelement while the material controls auxpty, and org and
 * route pickers that depend on the cost type. Neither picker opens until a cost type is set.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class ResourceOutEditPluginTest {
    @Test
    void newBillTakesCostTypeRouteSourceAndManualRule() {
        String out = ShellRun.run("load price.json", "app aca", "open cad_resourceout bill CostType=220010", "show");
        assertTrue(out.contains("costtype=220010, currency=220110"), out);
        assertTrue(out.contains("pricerule=301, supplierinfo=null, datasrc=manual"), out);
        assertTrue(out.contains("srcroute=cad_router"), out);
        assertTrue(out.contains("disabled: [costtype, pricerule, calcbasis, resourceunit]"), out);
    }

    @Test
    void calcBasisFollowsSubelementAndMaterialControlsAuxpty() {
        String out = ShellRun.run("load price.json", "app aca", "open cad_resourceout bill CostType=220010",
                "set material 220090", "set element 220032", "show");
        // Element 220032 brings subelement 220042, calcbasis 002 and unit 11, and with that
        // calcbasis qty and attaqty are hidden.
        assertTrue(out.contains("element=220032, subelement=220042, calcbasis=002, resourceunit=11"), out);
        assertTrue(out.contains("hidden: [supplierinfo, qty, attaqty]"), out);
        // Compared with a new bill, calcbasis is no longer disabled and auxpty now is.
        assertTrue(out.contains("disabled: [costtype, pricerule, resourceunit, auxpty]"), out);
    }

    @Test
    void pickersFollowTheCostTypesOrgsAndTheRoute() {
        String out = ShellRun.run("load price.json", "app aca", "open cad_resourceout bill CostType=220010",
                "f7 manuorg", "f7 route", "set manuorg 220003", "f7 route", "set route 220092",
                "set manuorg 220001", "show");
        assertTrue(out.contains("f7 filter: id in [220003]\nf7 rows: [220003]"), out);
        // Before a manuorg is set, the route picker filters by the cost type's org 220001 or by no
        // createorg; after manuorg 220003 is set, it filters by that org.
        assertTrue(out.contains("f7 filter: createorg in [220001] OR createorg is null AND status = 'C'"), out);
        assertTrue(out.contains("f7 filter: manuorg = 220003 AND status = 'C'"), out);
        // Changing manuorg back to 220001 clears the route chosen under 220003.
        assertTrue(out.contains("manuorg=220001, srcroute=cad_router, route=null"), out);
    }

    @Test
    void orgAndRoutePickersWaitForTheCostType() {
        String out = ShellRun.run("load price.json", "app aca", "open cad_resourceout bill", "f7 manuorg", "f7 route");
        assertTrue(out.contains("tip: 请先选择“成本类型”\nf7 cancelled: manuorg"), out);
        assertTrue(out.contains("tip: 请先选择“成本类型”\nf7 cancelled: route"), out);
    }
}
