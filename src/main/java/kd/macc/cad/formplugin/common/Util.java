/*
 * Shared helpers for form and list plug-ins. They set up list columns and lock or unlock the
 * material version and auxiliary property fields from the header material. They also look up
 * standard rates and sub-elements flagged supmaterielcount, build combo items for accounting orgs
 * and cost centers, and open the sync-cost-type dialog. Each lookup runs its own queries per call
 * and returns a new collection.
 */
package kd.macc.cad.formplugin.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListColumn;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单插件公用方法
 */
public class Util {

    /**
     * 字段标识在 fixedKeys 中的列固定，在 visibleKeys 中的列显示；为 null 的清单不处理。
     */
    public static void setDefaultFixedAndVisibleColumes(List<IListColumn> columns, List<String> fixedKeys,
                                                        List<String> visibleKeys) {
        for (IListColumn column : columns) {
            // This only switches flags on: columns not listed keep their current fixed and visible
            // state, and nothing is hidden here.
            if (fixedKeys != null && fixedKeys.contains(column.getListFieldKey())) {
                column.setFixed(true);
            }
            if (visibleKeys != null && visibleKeys.contains(column.getListFieldKey())) {
                column.setVisible(1);
            }
        }
    }

    /**
     * 按表头物料控制物料版本（matversion）与辅助属性（auxpty）：物料启用物料版本、使用辅助属性时才可编辑，否则清空。
     */
    public static void ctrlVerAndAuxpty(IFormView view) {
        DynamicObject material = (DynamicObject) view.getModel().getValue("material");
        boolean useVersion = material != null && material.getBoolean("isenablematerialversion");
        boolean useAuxpty = material != null && material.getBoolean("isuseauxpty");
        // With no material both flags are false, so both fields are cleared and then disabled.
        if (!useVersion) {
            view.getModel().setValue("matversion", null);
        }
        if (!useAuxpty) {
            view.getModel().setValue("auxpty", null);
        }
        view.setEnable(useVersion, "matversion");
        view.setEnable(useAuxpty, "auxpty");
    }

    /**
     * 成本类型的标准费用率（cad_stdratesetting）：子要素 → 标准率。
     */
    public static Map<Long, BigDecimal> getRateInfo(Long costTypeId) {
        Map<Long, BigDecimal> rates = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_stdratesetting",
                "entryentity.subelement subelement,entryentity.stdrate stdrate",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)})) {
            // There is one row per rate entry; if a sub-element appears in several rows, the last
            // row read wins.
            rates.put(row.getLong("subelement"), row.getBigDecimal("stdrate"));
        }
        return rates;
    }

    /**
     * 给定子要素中按原材料合计率算法（supmaterielcount）计算的。
     */
    public static Set<Long> getSubElemnetSupCal(Long[] subElementIds) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id",
                new QFilter[]{new QFilter("id", "in", subElementIds), new QFilter("supmaterielcount", "=", Boolean.TRUE)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 当前用户有权的核算组织（职能 10）下拉项：值为 id，显示名称。
     */
    public static List<ComboItem> getAccountOrg() {
        // The orgs come from the current user's permissions and are narrowed to duty "10" before
        // conversion.
        List<Long> orgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
        return OrgHelper.toComboItems(OrgUnitServiceHelper.filterOrgDuty(orgIds, "10"));
    }

    /**
     * 核算组织的成本中心（职能 4）下拉项：值为 id，显示名称；onlyEnable 时只取可用的。
     */
    public static List<ComboItem> getCostCenterByAccoutOrg(String orgId, boolean onlyEnable) {
        // orgId must be numeric text, or Long.parseLong throws NumberFormatException.
        QFilter filter = new QFilter("accountorg", "=", Long.parseLong(orgId));
        filter.and("orgduty", "=", 4L);
        if (onlyEnable) {
            filter.and("enable", "=", "1");
        }
        // Each item shows the name as its display text and carries the id as a text value.
        List<ComboItem> items = new java.util.ArrayList<>();
        for (DynamicObject center : QueryServiceHelper.query("bos_costcenter", "id,name", filter.toArray())) {
            items.add(new ComboItem(new kd.bos.dataentity.entity.LocaleString(center.getString("name")),
                    center.getString("id")));
        }
        return items;
    }

    /**
     * 打开“同步到其他成本类型”页面（cad_synccosttype，模态）：实体与所选行的主键作为页面参数。
     */
    public static void openSyncCostTypeView(IFormView view, String entity, ListSelectedRowCollection rows) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cad_synccosttype");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("entity", entity);
        // The primary keys of all selected rows are passed as a list under "pks", next to the
        // entity key, for the dialog to read.
        param.setCustomParam("pks", Arrays.asList(rows.getPrimaryKeyValues()));
        view.showForm(param);
    }

    /**
     * 启用的原材料合计率算法子要素及其要素（要素明细中最后读到的一行）：子要素 → 要素。
     */
    public static Map<Long, Long> getDefaulSupCalInfo() {
        // The first pass collects enabled sub-elements with the flag; the second maps each of them
        // to its element through cad_elementdetail.
        Set<Long> subElementIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id",
                new QFilter[]{new QFilter("supmaterielcount", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)})) {
            subElementIds.add(row.getLong("id"));
        }
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject detail : QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter[]{new QFilter("subelement", "in", subElementIds)})) {
            // A sub-element listed under several elements keeps only the last row read, and
            // flagged sub-elements with no detail row are absent from the map.
            result.put(detail.getLong("subelement"), detail.getLong("element"));
        }
        return result;
    }
}
