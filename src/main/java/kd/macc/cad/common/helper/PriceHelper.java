/*
 * Shared form and list handling for price tables, driven by CostTypeHelper.isCalcCostType. For a
 * calculated-cost type the DATE_FIELDS are hidden, the effective date is locked and manual batch
 * updates are refused; for other types the dates stay visible. The class also derives production
 * orgs from the orgs that use a cost type, picks which routing entity to read, limits lists to
 * unexpired prices and reads the selected ids.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 价目表（物料标准价目表、产品委外标准价目表、外购资源价目表、自制资源费率）的公共处理
 */
public class PriceHelper {

    /** 价格生效日期类字段 */
    private static final String[] DATE_FIELDS = {"priceeffectdate", "effectdate", "expdate"};

    /**
     * 生效日期可编辑：成本类型不是核算成本，单据未审核。
     */
    public static void effectDateEnable(IFormView view, IDataModel model, String entityId) {
        DynamicObject costType = (DynamicObject) model.getValue("costtype");
        // A null cost type counts as not calculated.
        boolean calc = costType != null && CostTypeHelper.isCalcCostType(costType.getLong("id"));
        // Only status "C" counts as audited. Any other status, including null, leaves the field
        // editable when the cost type allows it.
        boolean audited = "C".equals(model.getValue("billstatus"));
        view.setEnable(!calc && !audited, "priceeffectdate");
    }

    /**
     * 核算成本的价格由成本更新生成，不按生效日期维护：隐藏日期字段。
     */
    public static void setVisibleField(long costTypeId, IFormView view) {
        view.setVisible(!CostTypeHelper.isCalcCostType(costTypeId), DATE_FIELDS);
    }

    /**
     * 成本类型的生产组织：使用成本类型的各核算组织（创建组织及其下级）委托的生产组织。
     */
    public static List<Long> getProdOrg(long createOrgId, long costTypeId, String appId) {
        // The LinkedHashSet drops production orgs shared by several accounting orgs while keeping
        // first-seen order.
        Set<Long> orgIds = new LinkedHashSet<>();
        List<Long> calOrgIds = CostTypeHelper.getOrgByCostType(costTypeId);
        // When no org uses the cost type, the creating org is used alone.
        if (calOrgIds.isEmpty()) {
            calOrgIds = Collections.singletonList(createOrgId);
        }
        for (Long calOrgId : calOrgIds) {
            orgIds.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", calOrgId, false));
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * 价目表取工艺路线的实体：成本类型维护了成本工艺路线（cad_router）时取它，否则取生产工艺路线（pdm_route）。
     */
    public static String getPriceRouteEntity(long costTypeId) {
        // Any cad_router row for the cost type switches the whole table to cad_router.
        return QueryServiceHelper.exists("cad_router", new QFilter[]{new QFilter("costtype", "=", costTypeId)})
                ? "cad_router" : "pdm_route";
    }

    /**
     * 列表按成本类型显示日期列：核算成本的成本类型隐藏。
     */
    public static void updateDate(Control list, String costTypeId, String entityId) {
        list.getView().setVisible(!isCalcCostType(costTypeId), DATE_FIELDS);
    }

    /**
     * 创建列表列前，核算成本的成本类型隐藏日期列。
     */
    public static void hideDate(String costTypeId, BeforeCreateListColumnsArgs args) {
        // A non-calculated, null or empty cost type leaves every column as it is.
        if (!isCalcCostType(costTypeId)) {
            return;
        }
        for (IListColumn column : args.getListColumns()) {
            if (Arrays.asList(DATE_FIELDS).contains(column.getListFieldKey())) {
                // Visibility is set to 0 only for columns whose field key is in DATE_FIELDS.
                column.setVisible(0);
            }
        }
    }

    /**
     * 列表只显示未失效的价格：失效日期晚于当前时间。
     */
    public static void filterExpDate(List<QFilter> filters) {
        // The comparison is strict, so a price whose expdate equals the current server time is
        // already excluded.
        filters.add(new QFilter("expdate", ">", TimeServiceHelper.now()));
    }

    /**
     * 批量更新（标准价格、生效日期）前的校验：需选中数据，成本类型不能是核算成本。不通过时提示并取消操作。
     */
    public static boolean checkOperation(BeforeDoOperationEventArgs args, IFormView view, String entityId,
                                         String costTypeId, String opKey) {
        String tip = null;
        // The selection check runs first, so an empty selection gets its own message even for a
        // calculated cost type.
        if (args.getListSelectedData() == null || args.getListSelectedData().isEmpty()) {
            tip = ResManager.loadKDString("请选择要执行的数据。", "PriceHelper_0", "macc-cad-common");
        } else if (isCalcCostType(costTypeId)) {
            tip = ResManager.loadKDString("核算成本属性的成本类型，不支持手工更新价目表。", "PriceHelper_1", "macc-cad-common");
        }
        if (tip != null) {
            view.showTipNotification(tip);
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 列表选中行的单据 id。
     */
    public static List<Object> getSelectIds(BeforeDoOperationEventArgs args) {
        // The ids are copied into an ArrayList so callers can add or remove ids, which the
        // fixed-size Arrays.asList view would not allow.
        return new ArrayList<>(Arrays.asList(args.getListSelectedData().getPrimaryKeyValues()));
    }

    private static boolean isCalcCostType(String costTypeId) {
        // Null or empty ids give false without a lookup. A non-numeric string throws
        // NumberFormatException.
        return costTypeId != null && !costTypeId.isEmpty() && CostTypeHelper.isCalcCostType(Long.parseLong(costTypeId));
    }
}
