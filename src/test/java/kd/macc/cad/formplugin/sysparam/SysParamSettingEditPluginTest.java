/*
 * Scripts the system parameter setting form, most tests through run so that each starts from
 * sysparam.json in app sca. The last two build their own scripts to set a user org or load extra
 * data. The tests cover loading and upgrading stored rows, edit-time checks on ranges and flags,
 * the save checks and per-tab storage, the close prompt, and defaults of a new accounting row.
 */
package kd.macc.cad.formplugin.sysparam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ShellRun;

/** The form upgrades old data only the first time it opens in a JVM, so that test runs first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SysParamSettingEditPluginTest {
    /**
     * Shared opening lines of every script that run builds.
     */
    private static final String[] OPEN = {"load sysparam.json", "app sca", "open cad_sysparamsetting form"};

    /**
     * Copies OPEN and then lines into a new array and returns the transcript of running it.
     */
    private static String run(String... lines) {
        String[] all = new String[OPEN.length + lines.length];
        System.arraycopy(OPEN, 0, all, 0, OPEN.length);
        System.arraycopy(lines, 0, all, OPEN.length, lines.length);
        return ShellRun.run(all);
    }

    @Test
    @Order(1)
    void loadsTheAppsParametersAndUpgradesOldData() {
        // show gives the row counts of the four grids, and the two queries read the stored
        // parameter rows and cost object rules after the form opened.
        String out = run("show", "query cad_sysparam id,importtimescope,effectcontrol,billrange,matcollectrange",
                "query cad_costobjectrule number,name,accountorg,biztype");
        assertTrue(out.contains("accountparamlist=1 rows, paramlist=2 rows, timelist=1 rows, settingparmlist=1 rows}"), out);
        assertTrue(out.contains("options effectcontrol: [sca_proallocstd]"), out);
        // Row 250214 holds both import time scopes and a comma-wrapped effectcontrol value, while
        // row 250215 has empty scopes and comma-wrapped bill and material ranges.
        assertTrue(out.contains("{id=250214, importtimescope=currentmonth,previousonlymonth, "
                + "effectcontrol=,cad_costcentergroup,, billrange="), out);
        assertTrue(out.contains("{id=250215, importtimescope=, effectcontrol=, billrange=,WIPCOMPELETE,, "
                + "matcollectrange=,PRO_GET,WLL,}"), out);
        // Rule CR-000100 for org 3001 is expected in the cost object rules after opening.
        assertTrue(out.contains("{number=CR-000100, name=Multi Org, accountorg=3001, biztype=RO}"), out);
    }

    @Test
    @Order(2)
    void editRulesCheckRangesAndFlags() {
        // Every set, addrow and rowclick may raise a check. The tips and errors below are matched
        // anywhere in the transcript, except the time scope tip, which must follow its set
        // directly.
        String out = run("set completetype EXCEL 0", "set stdcalcbyroute true 0", "addrow timelist",
                "set importperiodscope currentmonth 1", "addrow paramlist", "set accountorg 10 2",
                "rowclick paramlist 2 resourceusetype", "addrow paramlist", "set accountorg 250240 3",
                "rowclick paramlist 3 resourceusetype", "set prodalloc true 0", "set processcost true 0",
                "f7 costaccount 0", "addrow accountparamlist", "set org 10 1", "set costaccount 50 1", "set prodalloc true 1",
                "set costaccount 3032 1", "set processcost true 1", "show");
        // Switching on stdcalcbyroute in row 0 locks the related product-group estimate parameter
        // on, as the tip says.
        assertTrue(out.contains("tip: 开启参数“卷算按工序计算”，“按产品组进行主联副标准成本估算”锁定为开启状态。"), out);
        // The new time row has no accounting org yet, so setting its scope asks for one first.
        assertTrue(out.contains("> set importperiodscope currentmonth 1\ntip: 请选择核算组织。"), out);
        // The two resourceusetype clicks are refused, one for an org with no cost object rule and
        // one whose rule is set by cost center.
        assertTrue(out.contains("error: 请维护核算组织“Org 1”的成本核算对象规则，然后设置单据范围。"), out);
        assertTrue(out.contains("error: 该核算组织“Center Org”下成本核算对象规则按成本中心设置，请在业务范围下填写成本中心。"), out);
        // Param Book holds opening work-in-progress cost data, so prodalloc and processcost cannot
        // be switched on for it.
        assertTrue(out.contains("tip: 核算组织“Param Org”，成本账簿“Param Book”存在期初在产品成本数据，不能启用参数“成本中心参与在产分摊”。"), out);
        assertTrue(out.contains("tip: 核算组织“Param Org”，成本账簿“Param Book”存在期初在产品成本数据，不能启用参数“核算工序成本”。"), out);
        // The work-order and group-book tips come from the flags set on the new accountparamlist
        // row 1.
        assertTrue(out.contains("tip: 核算组织“Org 1”的成本核算对象规则未使用工单法，不能使用此参数。"), out);
        assertTrue(out.contains("tip: 集团成本账簿不支持开启此参数。"), out);
        // The row 0 book picker offers only 250231. billrange[0] and relatmatbygroup[0] are only
        // checked to appear in the shown form.
        assertTrue(out.contains("f7 rows: [250231]"), out);
        assertTrue(out.contains("billrange[0]"), out);
        assertTrue(out.contains("relatmatbygroup[0]"), out);
    }

    @Test
    @Order(3)
    void saveChecksRangesConfirmsChangesAndStoresRowsPerTab() {
        // The first save fails on a missing time range. After paramlist row 1 is deleted and row
        // 0's assistant method changes, the next save asks for confirmation, and Yes saves.
        String out = run("op op_save", "delrow paramlist 1", "set assistant mutual 0", "op op_save", "confirm Yes",
                "query cad_sysparam tab,appnum,org,assistant,accountorg,actorg,importperiodscope,completetype");
        assertTrue(out.contains("error: 保存失败：请填写核算组织【Multi Org】的时间范围。"), out);
        // The confirm prints before the operation is reported cancelled, so nothing is stored
        // until Yes.
        assertTrue(out.contains("confirm: 第1行“Param Book”成本账簿，辅助分配方法由“直接分配法”修改为“交互分配法”。 请确认\n"
                + "op op_save: cancelled"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // Rows are stored per tab. The cost account tab row keeps org and assistant, and the
        // accumulation tab rows keep accountorg or actorg with their scopes. The query returns 8
        // rows.
        assertTrue(out.contains("{tab=costaccounttabpage, appnum=sca, org=250230, assistant=mutual, accountorg=0"), out);
        assertTrue(out.contains("{tab=costaccumultabpage, appnum=sca, org=0, assistant=, accountorg=0, actorg=250230, "
                + "importperiodscope=currentmonth,previousonlymonth"), out);
        assertTrue(out.contains("{tab=costaccumultabpage, appnum=sca, org=0, assistant=, accountorg=250230, actorg=0, "
                + "importperiodscope=, completetype=OBJECTRULE}\n8 rows"), out);
    }

    @Test
    @Order(4)
    void closeAsksBeforeDroppingChanges() {
        // No keeps the form open, so show still prints it, and Yes closes it.
        String out = run("item toolbarap bar_close", "confirm No", "show", "item toolbarap bar_close", "confirm Yes");
        assertTrue(out.contains("> item toolbarap bar_close\nconfirm: 检测到您有更改内容，是否不保存直接退出？\n> confirm No\n"
                + "> show\nform cad_sysparamsetting:"), out);
        assertTrue(out.contains("> confirm Yes\nform closed: cad_sysparamsetting"), out);
    }

    @Test
    @Order(5)
    void aNewAccountingScopeRowTakesTheUsersAccountingOrg() {
        // User 3000 works in org 3004, so the new accountparamlist row at seq 2 takes org 3004 and
        // no book.
        String out = ShellRun.run("load sysparam.json", "user 3000 3004", "app sca", "open cad_sysparamsetting form",
                "addrow accountparamlist", "show accountparamlist");
        assertTrue(out.contains("accountparamlist[1]: {id=0, seq=2, org=3004, costaccount=null"), out);
    }

    @Test
    @Order(6)
    void aRefusedSwitchOffOfProcessCostLeavesProductionAllocationOff() {
        // After sysparam-processcost.json is loaded, switching processcost off on row 1 is refused
        // with the work-order tip, leaving processcost true and prodalloc false.
        String out = ShellRun.run("load sysparam.json", "load sysparam-processcost.json", "app sca",
                "open cad_sysparamsetting form", "set processcost false 1", "show accountparamlist");
        assertTrue(out.contains("tip: 核算组织“Org 1”的成本核算对象规则未使用工单法，不能使用此参数。"), out);
        assertTrue(out.contains("prodalloc=false, processcost=true"), out);
    }
}
