/*
 * Tests the product group form. Group 240100 is referenced by cost objects, so deleting it,
 * deleting a product row and switching its group type are refused with messages that name those
 * objects, and its type stays 1. A grade group needs a group field. A simulated standard cost
 * group is fixed to type 4 with two allocation types. A copy of 240100 saves as a new group, and
 * switching an unreferenced group's type after Yes leaves one new product row.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class ProductGroupEditTest {
    @Test
    void aReferencedGroupKeepsItsProductsAndType() {
        // One session tries the delete button, a row delete, a weight entry on row 1 and a switch
        // to type 2, cancelling the switch's confirm, then shows the form.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_productintogroup 240100",
                "show", "item toolbar bar_delete", "rowclick entryentity 0", "op deleteentry",
                "rowclick entryentity 1", "op newweightentry", "set grouptype 2", "confirm Cancel", "show");
        // The product columns of row 0 are locked.
        assertTrue(out.contains("material[0], matversion[0], auxpty[0], producttype[0]"), out);
        assertTrue(out.contains("message: 产品组“Material 1”已经被成本核算对象“Joint object”引用。"), out);
        assertTrue(out.contains("message: 产品组已经被成本核算对象“CO-PG”引用，不能删除产品信息。\nop deleteentry: cancelled"), out);
        // A weight entry is refused for row 1's product type.
        assertTrue(out.contains("tip: 只有产品类型为“联产品”时，允许设置联产品分配权重明细。"), out);
        assertTrue(out.contains("message: 产品组已经被成本核算对象“CO-PG”引用，不能切换分组依据。"), out);
        assertTrue(out.contains("grouptype=1, createorg=3001"), out);
        // Type 2 never appears for this group.
        assertTrue(!out.contains("grouptype=2, createorg=3001"), out);
    }

    @Test
    void gradeGroupNeedsItsGroupField() {
        // Group 240102 has its group field cleared, then the save is tried.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_productintogroup 240102",
                "show", "set groupfield null", "op save");
        // These fields are hidden for this group.
        assertTrue(out.contains("hidden: [productweight, matversion, producttype, alloctype, groupcategory, srcfield]"), out);
        assertTrue(out.contains("tip: 分组依据为等级时，分组字段不能为空。\nop save: cancelled"), out);
    }

    @Test
    void simulatedStandardCostGroupsAreEstimatedAndByproductsGetQuota() {
        // Opening with use=simulstdcalc passes two orgs, and row 1 gets product type A before any
        // material, then B after one is set.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca",
                "open cad_productintogroup bill currentOrg=3001 manuorg=3002 use=simulstdcalc", "addrow entryentity",
                "set producttype A 1", "set material 240020 1", "set producttype B 1", "show");
        // calorg, createorg and useorg come from currentOrg, and manuorg from its own parameter.
        assertTrue(out.contains("calorg=3001, grouptype=4, createorg=3001, useorg=3001, manuorg=3002"), out);
        assertTrue(out.contains("options grouptype: [4]"), out);
        assertTrue(out.contains("options alloctype: [2, 3]"), out);
        // Setting a product type before the material prompts for a product.
        assertTrue(out.contains("tip: 请选择产品。"), out);
        // Grouptype and the weight entry controls are locked, and once row 1 is type B its weight
        // and alloctype cells are locked too.
        assertTrue(out.contains("disabled: [grouptype, addrow2, insertrow2, delrow2, weightentry, weight[1], alloctype[1]]"), out);
    }

    @Test
    void copyOfAReferencedGroupIsANewUnlockedGroup() {
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_productintogroup 240100",
                "op copy", "show", "op save");
        // The copy has id 0, an empty org and an empty unauditflag, and keeps the number and name.
        assertTrue(out.contains("form cad_productintogroup: {id=0, number=PG1, name=Joint group, org=null, calorg=3001, "
                + "grouptype=1, createorg=3001, useorg=3001, manuorg=null, groupfield=, srcfield=, unauditflag=,"), out);
        assertTrue(out.contains("op save: success"), out);
    }

    @Test
    void switchingTheGroupTypeStartsOneNewProductRow() {
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_productintogroup 240104",
                "set grouptype 2", "confirm Yes", "show");
        // Yes runs newentry.
        assertTrue(out.contains("op newentry: success"), out);
        // After the switch the group has type 2 and a single product row.
        assertTrue(out.contains("grouptype=2, createorg=3001, useorg=3001, manuorg=null, groupfield=, srcfield=, unauditflag=, "
                + "enable=, effectdate=2025-01-01, expdate=2025-12-31, entryentity=1 rows}"), out);
    }

    @Test
    void closingTheCannotSwitchMessageKeepsTheGroupTypeAndProducts() {
        // OK closes the refusal message.
        String out = ShellRun.run("load basedata2.json", "user 3000", "app sca", "open cad_productintogroup 240100",
                "set grouptype 2", "confirm OK", "show");
        // The type stays 1.
        assertTrue(out.contains("grouptype=1, createorg=3001"), out);
        // Both product rows are kept.
        assertTrue(out.contains("entryentity=2 rows}"), out);
    }
}
