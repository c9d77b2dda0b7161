/*
 * Checks the cad_routersetting list toolbar: refreshing settings from routes, blocking edits and
 * refreshes on a non-simulation cost type, the sync and auto-rule forms, and the list filter and
 * business control column under another app. Each test loads calc.json as user 3000 and starts in
 * app sca, and every step reads the list state the earlier commands left.
 */
package kd.macc.cad.formplugin.bom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CadRouterSettingListPluginTest {
    @Test
    void refreshBuildsASettingPerMaterialRoute() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_routersetting list", "show",
                "item tbmain refreshroute", "close map:{\"calorgId\":3001,\"material_tag\":\"\",\"refreshNewMat\":false}",
                "query cad_routersetting costtype,router,routertype,materialentry.material m");
        // The filter panel starts on cost type 230003, and the refresh form receives that id
        // together with the entity name.
        assertTrue(out.contains("filter panel: {costtype.name=[230003]}"), out);
        assertTrue(out.contains("form shown: cad_refreshbomsetting {costTypeId=230003, entity=cad_routersetting}"), out);
        assertTrue(out.contains("success: 成功刷新成本工艺路线"), out);
        // Closing the refresh form with calorgId 3001 and an empty material_tag builds one setting
        // per router, each with its own material: 230191 with 230121, 230190 with 230120.
        assertTrue(out.contains("{costtype=230003, router=230191, routertype=A, m=230121}"), out);
        assertTrue(out.contains("{costtype=230003, router=230190, routertype=A, m=230120}"), out);
    }

    @Test
    void accountingCostTypeCannotBeEditedOrRefreshed() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_routersetting list",
                "search costtype.id 230005", "item tbmain tblnew", "item tbmain refreshroute");
        // With cost type 230005 searched, new is refused with a tip and refreshroute with an
        // error, both saying that cost type's property does not allow the action.
        assertTrue(out.contains("tip: 核算成本属性的成本类型不支持手工编辑，请通过成本更新操作更新成本工艺路线设置列表。"), out);
        assertTrue(out.contains("error: 刷新工艺路线失败，属性为非模拟类型的成本类型不允许操作刷新工艺路线。"), out);
    }

    @Test
    void syncAutoRulesAndBusinessControlColumn() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_routersetting list",
                "item tbmain refreshroute", "close map:{\"calorgId\":3001,\"material_tag\":\"[230120]\",\"refreshNewMat\":false}",
                "item tbmain syncosttype", "close", "item tbmain autoexecrule", "app aca", "open cad_routersetting list",
                "show");
        // Sync passes an empty pks list, as no row was selected in this session, and the auto rule
        // list opens empty for cost type 230003.
        assertTrue(out.contains("form shown: cad_synccosttype {entity=cad_routersetting, pks=[]}"), out);
        assertTrue(out.contains("list shown: cad_autoexecrulesetting [] {costTypeId=230003}"), out);
        // Reopened under app aca, the list adds costtype.type = '1' next to the cost type id, and
        // the bizctrl column reads 自制.
        assertTrue(out.contains("list filter: costtype.type = '1' AND costtype.id = '230003'"), out);
        assertTrue(out.contains("bizctrl=自制"), out);
    }
}
