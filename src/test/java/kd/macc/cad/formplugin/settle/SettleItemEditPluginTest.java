/*
 * Checks the settlement item bill. The calcparam and precondition buttons open the item's
 * parameter page, and the JSON the page returns lands in defaultparam_tag, with its summary in
 * calcparam or precondition. A new item takes the current app and the parameter page of its
 * method, and a parameter page id that has no form gives an error.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class SettleItemEditPluginTest {
    @Test
    void paramPageAnswerIsStoredWithItsSummary() {
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settleitem bill 200000", "click calcparam",
                "set calscheme 160", "click btnok", "show", "open cad_settleitem bill 200001", "click precondition",
                "set calscheme 161", "click btnok", "show");
        // Item 200000 opens cad_schemeparam with its number SCA_ITEM_900 and an empty default.
        assertTrue(out.contains("form shown: cad_schemeparam {defaultparam=, settleitemnumber=SCA_ITEM_900}"), out);
        assertTrue(out.contains("defaultparam_tag={\"calscheme\":160,\"calcparainfo\":\"Close scheme\"}, mannulconfirm=false,"
                + " method=calc, calcparam=Close scheme, precondition=,"), out);
        // Item 200001 has method oper and uses the precondition button, so Terminal scheme goes
        // into precondition and calcparam stays empty.
        assertTrue(out.contains("method=oper, calcparam=, precondition=Terminal scheme,"), out);
    }

    @Test
    void newItemTakesTheAppAndOperationMethodItsPage() {
        String out = ShellRun.run("user 1", "app sca", "open cad_settleitem bill", "set method oper", "show");
        // Setting method oper on a new item fills parampage with cad_settleoperation.
        assertTrue(out.contains("appnum=sca, parampage=cad_settleoperation,"), out);
    }

    @Test
    void aParamPageWithNoFormIsReported() {
        String out = ShellRun.run("user 1", "app sca", "open cad_settleitem bill", "set parampage cad_nosuchpage",
                "click calcparam");
        // The error comes right after the click, with no form shown in between.
        assertTrue(out.contains("> click calcparam\nerror: 此参数页面不存在。"), out);
    }

    @Test
    void operationMethodOpensTheOperationPage() {
        String out = ShellRun.run("user 1", "app sca", "open cad_settleitem bill", "set method oper", "click calcparam");
        assertTrue(out.contains("> click calcparam\nform shown: cad_settleoperation {defaultparam=, settleitemnumber=}"), out);
    }
}
