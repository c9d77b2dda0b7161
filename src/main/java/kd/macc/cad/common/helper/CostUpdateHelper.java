/*
 * Supports the cost update flow for a target cost type. It reads the per-period flag, derives
 * current periods and the full-update switch from the cost accounts that use the type, checks the
 * user's update permission and two background params, and opens the update wizard. It also expands
 * an update bill's materials through cost BOMs to reach their key columns. Cost accounts come from
 * CostTypeHelper.getCostAccountIds with no app id, so every enabled calendar account counts.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.PermitItemEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * 成本更新
 */
public class CostUpdateHelper {

    /**
     * 目标成本类型是否按期间更新："true"、"false"；成本类型不存在时为提示文本。
     */
    public static String getIsUpdateByPeriod(Long costTypeId) {
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "updatebyperiod");
        if (costType == null) {
            // Returns message text where "true" or "false" would be, so a caller testing for
            // "true" treats a missing type as not updated by period.
            return ResManager.loadKDString("成本类型不存在。", "CostUpdateHelper_0", "macc-cad-common");
        }
        return String.valueOf(costType.getBoolean("updatebyperiod"));
    }

    /**
     * 当前用户是否有该单据的“更新”权限。
     */
    public static boolean hasUpdatePerm(String entity) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cad", entity,
                PermitItemEnum.ITEM_UPDATE.getKey());
    }

    /**
     * 后台参数：更新前是否自动执行期末计算。
     */
    public static boolean isAutoEndPeriodCalPage() {
        return CadBgParamUtils.getBgParamBoolean(BgParamEnum.AUTO_END_PERIOD_CAL);
    }

    /**
     * 后台参数：审核后是否直接打开更新向导。
     */
    public static boolean isAuditToUpdateConfirmPage() {
        return CadBgParamUtils.getBgParamBoolean(BgParamEnum.AUDIT_TO_UPDATE_CONFIRM);
    }

    /**
     * 以新页签打开更新向导（cad_updatewizard），带上参数与更新单 id（costupdateid）。
     */
    public static void showUpdateWizard(IFormView view, Map<String, Object> params, Object costUpdateId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_updatewizard");
        parameter.setCustomParams(params);
        // costupdateid is set after the custom params, so it wins over any entry with the same key
        // in params.
        parameter.setCustomParam("costupdateid", costUpdateId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Makes the calling view the wizard's parent page.
        parameter.setParentPageId(view.getPageId());
        view.showForm(parameter);
    }

    /**
     * 目标成本类型可选的更新期间：使用它的各成本账簿的当前期间。
     */
    public static List<Long> getPeriodIds(Long costTypeId) {
        Set<Long> costAccountIds = CostTypeHelper.getCostAccountIds(costTypeId, null);
        // Accounts that share a current period yield that period once.
        return new ArrayList<>(new LinkedHashSet<>(PeriodHelper.getAccountCurrentPeriod(costAccountIds).values()));
    }

    /**
     * 目标成本类型是否允许全量更新：使用它的成本账簿中有开启“全量更新”（cad_sysparam.isallupdate）参数的。
     */
    public static Boolean getIsAllUpdate(Long costTypeId) {
        Set<Long> costAccountIds = CostTypeHelper.getCostAccountIds(costTypeId, null);
        // With no accounts the answer is false, and cad_sysparam is not queried.
        if (costAccountIds.isEmpty()) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("isallupdate", "=", Boolean.TRUE);
        // True when at least one of the accounts has full update switched on.
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /**
     * 本层及下层：更新单物料分录的物料及其成本BOM（逐层展开）用到的物料的核算主键，id -> 物料 id。
     */
    public static Map<Long, String> getRelatedKeyCols(DynamicObject updateBill) {
        Set<Long> materials = new HashSet<>();
        for (DynamicObject entry : updateBill.getDynamicObjectCollection("entryentity")) {
            DynamicObject material = entry.getDynamicObject("material");
            // Entries with no material are skipped.
            if (material != null) {
                materials.add(material.getLong("id"));
            }
        }
        // Breadth-first expansion: each pass reads the BOMs of the materials found in the last
        // pass. materials.add returns false for materials already seen, so each one is expanded
        // once and BOM cycles end. Example: A's BOM holds B and C, and B's holds A. Pass one finds
        // {B, C}; pass two sees only A, which is known, so the loop ends with {A, B, C}.
        Set<Long> level = new HashSet<>(materials);
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_costbom", "entryentity.entrymaterial sub",
                    new QFilter[]{new QFilter("material", "in", level)})) {
                long sub = row.getLong("sub");
                if (sub != 0L && materials.add(sub)) {
                    next.add(sub);
                }
            }
            level = next;
        }
        Map<Long, String> keyCols = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_keycol", "id,material",
                new QFilter[]{new QFilter("material", "in", materials)})) {
            // Maps key column id to its material id, kept as a string.
            keyCols.put(row.getLong("id"), row.getString("material"));
        }
        return keyCols;
    }
}
