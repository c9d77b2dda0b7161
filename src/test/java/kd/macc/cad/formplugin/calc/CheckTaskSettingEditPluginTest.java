/*
 * Runs the cad_checktasksetting form for two calculation types and checks which progress form it
 * opens and with what calcParam. The calType and calcParam given on open decide the path:
 * cad_stdcalcnew leads to cad_taskprogresss, sca_finishcalwizards to sca_taskrunning plus stored
 * report and task records. Each run loads calc.json as user 3000 in app sca.
 */
package kd.macc.cad.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CheckTaskSettingEditPluginTest {
    @Test
    void rollUpCheckNeedsTickedItemsThenStartsTheProgress() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca",
                "open cad_checktasksetting form calType=cad_stdcalcnew "
                        + "calcParam={\"matids\":[230120],\"costTypeId\":\"230003\"}",
                "item toolbarap cancelselectall", "item toolbarap btnstart", "item toolbarap selectall",
                "item toolbarap btnstart");
        // With every item unticked, btnstart only gives the no-check-items tip; after selectall
        // the same button opens the progress form.
        assertTrue(out.contains("tip: 当前没有需要检查的合法性检查项。"), out);
        assertTrue(out.contains("form shown: cad_taskprogresss {calcParam="), out);
    }

    @Test
    void finishCalcCheckRecordsTheTaskAndTheReport() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca",
                "open cad_checktasksetting form calType=sca_finishcalwizards calcParam={\"org\":3001,\"costaccount\":3030,\"period\":3023}",
                "item toolbarap btnstart", "query cad_calccheckreport caltype,org,costaccount,period,checkitems",
                "query cad_calctaskrecord taskname,caltype,appnum,starttime");
        // For sca_finishcalwizards the calcParam keeps org, costaccount and period and adds
        // checkConfigId null, checkMode 1, the calType and checkItemList [5160].
        assertTrue(out.contains("form shown: sca_taskrunning {calcParam={\"org\":3001,\"costaccount\":3030,\"period\":3023,"
                + "\"checkConfigId\":null,\"checkMode\":1,\"calType\":\"sca_finishcalwizards\",\"checkItemList\":[5160]}"), out);
        // The check report row repeats the calc type, org, cost account, period and check items
        // from that calcParam.
        assertTrue(out.contains("{caltype=sca_finishcalwizards, org=3001, costaccount=3030, period=3023, checkitems=[5160]}"), out);
        // starttime is matched only by its date pattern, as its value depends on the day of the
        // run.
        assertTrue(Pattern.compile("\\{taskname=完工产品结算合法性检查, caltype=sca_finishcalwizards, appnum=sca, "
                + "starttime=\\d{4}-\\d{2}-\\d{2}}").matcher(out).find(), out);
    }

    @Test
    void selectAllSendsOnlyTheLoadedItems() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca",
                "open cad_checktasksetting form calType=cad_stdcalcnew calcParam={\"matids\":[230120],\"costTypeId\":\"230003\"}",
                "show", "item toolbarap selectall", "item toolbarap btnstart");
        // The form shows 2 entry rows, and selectall sends just their ids 100 and 102 as
        // checkItemIdSet.
        assertTrue(out.contains("entryentity=2 rows}"), out);
        assertTrue(out.contains("form shown: cad_taskprogresss {calcParam={\"checkItemIdSet\":[100,102],"), out);
    }
}
