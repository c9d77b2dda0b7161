/*
 * Static checks and lookups shared by price-list forms. Toolbar handlers pass a
 * BeforeItemClickEvent to the check methods, and each failing check shows a tip and cancels the
 * event. The cost-type helpers turn the text id used on forms into a Long for CostTypeHelper or
 * BomRouterHelper, and getCostTypes supplies the rows behind getCostTypeComboItemList.
 */
package kd.macc.cad.formplugin.price;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * 价目表界面的公共校验
 */
public class PriceCommon {

    /**
     * 只有取价规则为“手工编辑”的价格可以复制；其余由取价生成，复制被取消。
     */
    public static void copyCheck(IFormView view, BeforeItemClickEvent evt, long ruleId) {
        if (!PriceRuleConstants.isManualRule(ruleId)) {
            view.showTipNotification(ResManager.loadKDString("只有取价规则为“手工编辑”的数据才能复制。", "PriceCommon_0",
                    "macc-cad-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * 成本类型是否为核算成本（type 为 "0"）；id 为空或 "0" 时不是。
     */
    public static boolean isCalcCostType(String costTypeId) {
        // Null or empty ids return false before parsing, so only a non-empty text id reaches
        // Long.parseLong.
        return costTypeId != null && !costTypeId.isEmpty() && CostTypeHelper.isCalcCostType(Long.parseLong(costTypeId));
    }

    /**
     * 用户在应用下是否有实体的指定权限项（如“新增”47156aff000000ac）。
     */
    public static boolean isPermItemPermission(Long userId, String entityNum, String permItemId, String appId) {
        // Argument order differs from this method's signature: the platform call takes the app id
        // before the entity number.
        return PermissionServiceHelper.hasSpecificPerm(userId, appId, entityNum, permItemId);
    }

    /**
     * 单据上的成本类型 id（文本）；没有单据或单据无成本类型时为 null。
     */
    public static String getCostTypeId(String formId, Object pk) {
        // A null, empty or "0" key is treated as no bill and skips the query.
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(formId, "costtype",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(pk.toString()))});
        // A cost type of 0 counts as not set and is returned as null, which checkType reports as
        // "select a cost type first".
        return row == null || row.getLong("costtype") == 0L ? null : row.getString("costtype");
    }

    /**
     * 价目表的新增、删除、提交、审核、复制等只能在模拟成本类型下手工维护；未选成本类型或成本类型为核算成本时提示并取消。
     */
    public static void checkType(IFormView view, BeforeItemClickEvent evt, String costTypeId, String tip) {
        String msg = null;
        if (costTypeId == null || costTypeId.isEmpty()) {
            msg = ResManager.loadKDString("请先选择成本类型。", "PriceCommon_1", "macc-cad-formplugin");
        } else if (isCalcCostType(costTypeId)) {
            msg = String.format(ResManager.loadKDString("核算成本属性的成本类型，不支持手工维护%s。", "PriceCommon_2",
                    "macc-cad-formplugin"), tip);
        }
        // The missing-type message takes precedence; the calc-cost message embeds tip, the action
        // name supplied by the caller.
        if (msg != null) {
            view.showTipNotification(msg);
            evt.setCancel(true);
        }
    }

    /**
     * 成本类型是否为模拟成本（type 为 "1"）。
     */
    public static boolean isSimulatedCostType(String costTypeId) {
        return costTypeId != null && !costTypeId.isEmpty() && BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId));
    }

    /**
     * 应用可用、当前用户管控范围内的成本类型下拉项（值为 id，按编码）。
     */
    public static List<ComboItem> getCostTypeComboItemList(String appId) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject costType : getCostTypes(appId)) {
            items.add(new ComboItem(new LocaleString(costType.getString("name")), costType.getString("id")));
        }
        return items;
    }

    /**
     * 应用可用、当前用户管控范围内的成本类型（id、编码、名称）。
     */
    public static DynamicObjectCollection getCostTypes(String appNum) {
        // Both filters apply together: cost types available to the app number and those inside the
        // user's base-data control, sorted by number.
        return QueryServiceHelper.query("cad_costtype", "id,number,name",
                new QFilter[]{CostTypeHelper.getCostTypeByAppNum(appNum), CostTypeHelper.getCtrlBaseDataFilter()}, "number");
    }

    /**
     * 同步成本类型需要实体的“新增”权限；没有时提示并取消。
     */
    public static boolean isSynCostPermission(IFormView view, BeforeItemClickEvent evt, long userId, long orgId,
                                              String entityId) {
        // The permission is checked in the app that opened the form; on false the click is already
        // cancelled, so callers only need to stop.
        if (isPermItemPermission(userId, entityId, "47156aff000000ac", view.getFormShowParameter().getAppId())) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("没有同步成本类型的权限。", "PriceCommon_3", "macc-cad-formplugin"));
        evt.setCancel(true);
        return false;
    }
}
