/*
 * Exercises the cad_bomsetting bill: the cost type and material pickers, how a BOM type fills the
 * BOM and auxiliary property, the key column written on save, and fields that calculation property
 * and loss flags switch. Each run loads calc.json as user 3000 in app sca before opening the bill,
 * and asserts on substrings of the transcript that ShellRun.run returns.
 */
package kd.macc.cad.formplugin.bom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CadBomSettingEditPluginTest {
    @Test
    void bomTypeFillsTheOnlyBomAndSaveGivesTheKey() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_bomsetting bill costtype=230004",
                "show", "f7 costtype", "f7 material", "set material 230120", "set bomtype 230170", "show", "f7 bom",
                "set number BS1", "op save",
                "query cad_bomsetting number,material,bom,auxprop,keycol", "query cad_keycol material,auxproperty");
        assertTrue(out.contains("hidden: [bomversion, auxprop, wbs, ispurprices]"), out);
        assertTrue(out.contains("f7 filter: id in [230003, 230004]"), out);
        // The material picker offers only 230120 and adds conditions on enableproduct and
        // configproperties.
        assertTrue(out.contains("f7 filter: id in [230120] AND enableproduct = true AND configproperties != '2'"), out);
        // Setting bomtype 230170 for material 230120 fills bom 230180 and auxprop 230160 with no
        // further input, with isauxprop true and isbomversion false.
        assertTrue(out.contains("material=230120, bizctrl=自制, bomtype=230170, bom=230180, bomversion=null, "
                + "auxprop=230160, isbomversion=false, isauxprop=true"), out);
        // Once a BOM type is set, the BOM picker narrows to that type, the material master id and
        // the auxiliary property.
        assertTrue(out.contains("f7 filter: type = 230170 AND material.masterid = 230120 AND auxproperty = 230160"), out);
        // The saved keycol joins the material id, a 0, the auxprop id and further zero parts with
        // underscores, e.g. 230120_0_230160_0_0_0__0, and a matching cad_keycol row is written.
        assertTrue(out.contains("{number=BS1, material=230120, bom=230180, auxprop=230160, keycol=230120_0_230160_0_0_0__0}"), out);
        assertTrue(out.contains("cad_keycol {material=230120, auxproperty=230160}"), out);
    }

    @Test
    void calcPropertyAndLossFlagsDriveTheirFields() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_bomsetting bill costtype=230004",
                "set matcalcprop B", "show", "set matcalcprop A", "set considersubmaterialloss true",
                "set chargedefsubelement 230340", "show");
        // With matcalcprop B, isdowncalc and ispurprices are false and four fields are disabled;
        // switching to A with considersubmaterialloss true leaves only matversion disabled.
        assertTrue(out.contains("matcalcprop=B, isdowncalc=false, ispurprices=false}"), out);
        assertTrue(out.contains("disabled: [lossrateformula, chargestdrate, matversion, ispurprices]"), out);
        assertTrue(out.contains("matcalcprop=A, isdowncalc=true"), out);
        assertTrue(out.contains("disabled: [matversion]"), out);
    }

    @Test
    void bomPickerOpensBeforeACostTypeIsChosen() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_bomsetting bill", "f7 bom");
        // With no cost type chosen the BOM picker still opens, excludes type purposes B and C and
        // lists 230180.
        assertTrue(out.contains("> f7 bom\nf7 filter: type.purpose not in [B, C] AND material.masterid in [230120]\n"
                + "f7 rows: [230180]"), out);
    }
}
