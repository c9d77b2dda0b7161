/*
 * Tests the plan edit form: new plans from the list, the checks before op config, enabling and
 * linking entry rows, copying, and deleting entry rows. A plan's configinfoentity rows point at
 * cad_costcollectconfig records, so saving or deleting on one side shows up when the other is
 * queried. The first op config on a fresh plan is refused. The second opens the config form after
 * cost bill, calc method, dimension, number and name are set.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostConfigPlanEditPluginTest {
    @Test
    void newPlanTakesTheListOrgAndOpensItsCollectionConfig() {
        // op config runs twice: first straight after new, then after costbill, calmethod,
        // costcalcdimension, number and name are set.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan list",
                "item toolbar new", "show", "op config", "f7 costbill", "set costbill cad_mfgfeebill", "set calmethod RO",
                "set costcalcdimension 240230", "set number PL9", "set name PL9", "op config", "close");
        // The new plan takes org 3001 and account 3030 from the list, while cost bill and method
        // start empty.
        assertTrue(out.contains("org=3001, costaccount=3030, costbill=null, calmethod=, costcalcdimension=null"), out);
        assertTrue(out.contains("tip: 请选择成本单据。\nop config: cancelled"), out);
        // The costbill picker offers three bills.
        assertTrue(out.contains("f7 rows: [cad_costobject, cad_mfgfeebill, sca_workqtycollec]"), out);
        // The config form receives the plan's keys, type ADDNEW and a configPlanId whose value is
        // left unmatched.
        assertTrue(out.contains("form shown: cad_costcollectconfig {orgId=3001, costAccountId=3030, costBillId=cad_mfgfeebill, "
                + "calMethod=RO, dimensionId=240230, type=ADDNEW, configPlanId="), out);
        // Closing the config form is followed by a save of the plan.
        assertTrue(out.contains("form closed: cad_costcollectconfig\nsaved cad_costconfigplan"), out);
    }

    @Test
    void entryRowsAreDisabledAndLinked() {
        // configdisable runs first with no row clicked, which gives the tip, and then on row 0.
        // After the save, usestatus is queried and the operate and costconfig links are followed
        // on row 0.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan list",
                "link number 240211", "op configdisable", "rowclick configinfoentity 0", "op configdisable", "op save",
                "query cad_costconfigplan number,configinfoentity.usestatus", "link operate 0", "close", "link costconfig 0");
        assertTrue(out.contains("tip: 配置单启用/禁用前请先选择行号。"), out);
        // usestatus reads 0 after the disable and save.
        assertTrue(out.contains("cad_costconfigplan {number=PL2, configinfoentity.usestatus=0}"), out);
        // The operate link shows the cad_configbilllog list, filtered by org and the config's bill
        // number, with no rows.
        assertTrue(out.contains("list shown: cad_configbilllog [] {org=3001, billno=CFG-M}"), out);
        // The costconfig link opens the config in EDIT mode, passing its row index in the plan,
        // its use status and a preset flag.
        assertTrue(out.contains("form shown: cad_costcollectconfig {parentview=costconfigbill, type=EDIT, "
                + "indexinconfigplan=0, usestatus=0, preset=false}"), out);
    }

    @Test
    void copyFromTheEditFormIsANewPlanOfTheListOrg() {
        // Plan 240213 of org 3004 is opened from a list shown for org 3001, copied, and the copy
        // is confirmed with Yes.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan list",
                "openrow 240213", "op copy", "confirm Yes", "query cad_costconfigplan id,number,org,configinfoentity.costconfig");
        // The source plan keeps org 3004 and config 240222.
        assertTrue(out.contains("cad_costconfigplan {id=240213, number=PL4, org=3004, configinfoentity.costconfig=240222}"), out);
        // the copy's config bill is copied for the list org as well
        assertTrue(java.util.regex.Pattern.compile("saved cad_costcollectconfig (\\d+)\nsaved cad_costconfigplan (\\d+)\n(?s).*"
                + "cad_costconfigplan \\{id=\\2, number=PL4, org=3001, configinfoentity.costconfig=\\1}").matcher(out).find(), out);
    }

    @Test
    void deletedEntryRowsConfigIsDeletedOnSave() {
        // The only entry row is deleted before the save, and the config ids are listed afterwards.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_costconfigplan 240211",
                "rowclick configinfoentity 0", "op deleteentry", "show", "op save", "query cad_costcollectconfig id");
        // show prints configinfoentity with 0 rows.
        assertTrue(out.contains("remark=, configinfoentity=0 rows}"), out);
        assertTrue(out.contains("saved cad_costconfigplan 240211"), out);
        // 240221, the deleted row's config, is gone and 240222 remains.
        assertTrue(!out.contains("{id=240221}") && out.contains("{id=240222}"), out);
    }

    @Test
    void configWantsACostAccountForAFeeBillOfSeveralSystemsAndForPlanResources() {
        // With collectsources.json data, costaccount is cleared to 0 before each op config, once
        // for cad_mfgfeebill and once for cad_planresource.
        String out = ShellRun.run("load collectsources.json", "user 3000", "app sca", "open cad_costconfigplan list",
                "item toolbar new", "set costbill cad_mfgfeebill", "set costaccount 0", "set calmethod RO",
                "set costcalcdimension 600001", "set number PL6", "set name PL6", "op config",
                "set costbill cad_planresource", "set costaccount 0", "op config");
        // With cad_mfgfeebill, the tip asks for a cost account book because the creating org has
        // several accounting systems.
        assertTrue(out.contains("tip: 创建组织有多个核算体系，需维护成本账簿。\nop config: cancelled"), out);
        // With cad_planresource, the tip asks for a cost account book.
        assertTrue(out.contains("tip: 请选择成本账簿。\nop config: cancelled"), out);
    }
}
