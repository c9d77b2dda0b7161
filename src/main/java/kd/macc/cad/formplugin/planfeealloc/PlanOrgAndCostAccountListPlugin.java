/*
 * Extends the base org and cost-account list filter with a plan-scheme column and with plan
 * periods that belong to the chosen scheme. On filter init (non-lookup lists only) and after each
 * search click, the scheme combo is rebuilt from enabled cad_planscheme rows of the cached cost
 * account, and the chosen scheme is written back to the page cache. The overridden
 * getPeriodComboItemsByLast reads that same scheme to list periods. The search handler also caches
 * multi-selected periods and cost centers, and drops the scheme filter when the account has no
 * scheme.
 */
package kd.macc.cad.formplugin.planfeealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 计划列表插件基类：核算组织、成本账簿之外，按成本账簿的计划方案（cad_planscheme）和方案的计划期间过滤。
 * 页面缓存：planscheme / schemeId（计划方案 id），period（首个计划期间），periodmul（选中的计划期间 JSON 列表），
 * manuorg、costcenter（JSON 数组），multiselectcostcenters（选中的成本中心 id 列表）。
 */
public abstract class PlanOrgAndCostAccountListPlugin extends BaseOrgAndCostAccountListPlugin {

    protected static final String PLANSCHEME_FIELD = "planscheme";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Lookup lists keep the columns the base class built; scheme and period caching applies
        // only to normal lists.
        if (((ListShowParameter) getView().getFormShowParameter()).isLookUp()) {
            return;
        }
        // periodmul is only written by a search with more than one period, so it is cleared here
        // and derived again on each search.
        getPageCache().remove("periodmul");
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn column = (CommonFilterColumn) filterColumn;
            // Matches any field under the planscheme reference, such as planscheme.id.
            if (column.getFieldName().startsWith(PLANSCHEME_FIELD + ".")) {
                resetPlanScheme(column);
            }
        }
    }

    /**
     * 计划方案：当前成本账簿下启用的方案，默认缓存中的方案（仍属于该账簿时）或第一个。
     */
    private void resetPlanScheme(CommonFilterColumn column) {
        // Options and default both come from the cost account held in the page cache;
        // getPlanSchemeId queries the schemes again and updates the cache.
        List<ComboItem> items = getPlanSchemeComboItems(getPageCache().get(COSTACCOUNT_FIELD));
        column.getComboItems().clear();
        column.setComboItems(items);
        String planScheme = getPlanSchemeId(getPageCache().get(COSTACCOUNT_FIELD));
        column.setDefaultValue(planScheme);
    }

    private List<ComboItem> getPlanSchemeComboItems(String costAccountId) {
        List<ComboItem> items = new ArrayList<>(10);
        // With no account (empty or "0") the list is empty, so getPlanSchemeId yields "" and the
        // search later removes the scheme filter.
        if (CadEmptyUtils.isEmpty(costAccountId) || "0".equals(costAccountId)) {
            return items;
        }
        QFilter filter = new QFilter("costaccount", "=", Long.valueOf(costAccountId));
        filter.and("enable", "=", Boolean.TRUE);
        // Sorted by scheme number, so the first item is the lowest-numbered scheme and becomes the
        // fallback default.
        for (DynamicObject scheme : QueryServiceHelper.query("cad_planscheme", "id,name", filter.toArray(), "number")) {
            items.add(new ComboItem(new LocaleString(scheme.getString("name")), scheme.getString("id")));
        }
        return items;
    }

    /**
     * 成本账簿当前的计划方案：缓存中的方案仍属于该账簿时保留，否则取第一个，写回缓存（planscheme、schemeId）。
     */
    private String getPlanSchemeId(String costAccountId) {
        List<ComboItem> items = getPlanSchemeComboItems(costAccountId);
        String planScheme = getPageCache().get(PLANSCHEME_FIELD);
        boolean exists = items.stream().anyMatch(item -> item.getValue().equals(planScheme));
        // Example: cached scheme 101 while the account's schemes are 205 and 207 gives 205; with
        // no schemes the result and both cache entries become "".
        String schemeId = exists ? planScheme : items.isEmpty() ? "" : items.get(0).getValue();
        getPageCache().put(PLANSCHEME_FIELD, schemeId);
        getPageCache().put("schemeId", schemeId);
        return schemeId;
    }

    /**
     * 计划期间：成本账簿当前计划方案中启用的计划期间（开始期间），新的在前。
     */
    @Override
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        List<ComboItem> items = new ArrayList<>(10);
        // Calling getPlanSchemeId here also refreshes the scheme cache, so the period list and the
        // scheme column work from the same scheme.
        String schemeId = getPlanSchemeId(String.valueOf(costAccountId));
        if (CadEmptyUtils.isEmpty(schemeId)) {
            return items;
        }
        // Only periods that start a plan in the scheme are offered, newest year and period number
        // first.
        QFilter filter = new QFilter("id", "in", PlanFeeAllocHelper.getPlanStartPeriods(Long.valueOf(schemeId)));
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,name", filter.toArray(),
                "periodyear desc,periodnumber desc")) {
            items.add(new ComboItem(new LocaleString(period.getString("name")), period.getString("id")));
        }
        return items;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        Map<String, List<Object>> current = e.getCurrentCommonFilter();
        // current holds the filter field the user just changed; a scheme change is recognised from
        // its FieldName.
        boolean schemeChanged = current != null
                && String.format("%s.id", PLANSCHEME_FIELD).equals(String.valueOf(current.get("FieldName").get(0)));
        if (schemeChanged) {
            // 计划期间属于计划方案：换了方案，原来选的期间不再适用
            List<Object> vals = current.get("Value");
            // An empty selection caches "", which makes the check further down remove the scheme
            // filter.
            getPageCache().put(PLANSCHEME_FIELD, vals == null || vals.isEmpty() ? "" : String.valueOf(vals.get(0)));
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }
        super.filterContainerSearchClick(e);
        // periodmul is rebuilt from this search's values, so it holds a list only when more than
        // one period is chosen.
        getPageCache().remove("periodmul");
        List<Map<String, List<Object>>> customfilter = e.getSearchClickEvent().getFilterValues().get("customfilter");
        // A search without custom filters is treated as an empty list.
        for (Map<String, List<Object>> map : customfilter == null ? Collections.<Map<String, List<Object>>>emptyList()
                : customfilter) {
            String name = String.valueOf(map.get("FieldName").get(0));
            List<Object> vals = map.get("Value");
            if ("period.id".equals(name) && vals != null && vals.size() > 1) {
                getPageCache().put("periodmul", SerializationUtils.toJsonString(vals));
            } else if (String.format("%s.id", COSTCENTER_FIELD).equals(name) && vals != null) {
                // Cost-center values are cached raw as JSON and again as Long ids with blanks
                // skipped; e.g. ["12", ""] caches multiselectcostcenters as [12].
                getPageCache().put(COSTCENTER_FIELD, JSON.toJSONString(vals));
                List<Long> costCenterIds = new ArrayList<>(vals.size());
                for (Object val : vals) {
                    if (!CadEmptyUtils.isEmpty(String.valueOf(val))) {
                        costCenterIds.add(Long.valueOf(String.valueOf(val)));
                    }
                }
                getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(costCenterIds));
            } else if (String.format("%s.id", PLANSCHEME_FIELD).equals(name) && vals != null) {
                // 成本账簿变了时方案随之重选：检索用缓存中的方案
                vals.clear();
                // Replacing the list contents in place changes the filter value the search
                // actually runs with.
                vals.add(getPageCache().get(PLANSCHEME_FIELD));
            }
        }
        if (CadEmptyUtils.isEmpty(getPageCache().get(PLANSCHEME_FIELD))) {
            // 成本账簿没有计划方案：不按方案过滤
            ClickEventHelper.deleteCustomFilter(e, String.format("%s.id", PLANSCHEME_FIELD));
        }
        // Without saved init args there are no columns to refresh, so the combos stay as they are.
        if (filterContainerInitArgs == null) {
            return;
        }
        for (FilterColumn filterColumn : filterContainerInitArgs.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn column = (CommonFilterColumn) filterColumn;
            if (column.getFieldName().startsWith(PLANSCHEME_FIELD + ".")) {
                resetPlanScheme(column);
            } else if (schemeChanged && column.getFieldName().startsWith("period.")) {
                // Periods are reloaded only when the scheme changed, because the period options
                // depend on the scheme.
                resetPeriod(column, getPageCache().get(COSTACCOUNT_FIELD));
            }
        }
    }

    /**
     * 缓存中所选组织（核算组织、制造工厂、成本中心）的第一个 id；缓存为 JSON 数组或单个 id，为空时 null。
     */
    protected Long getSelectOrgId(String key) {
        String value = getPageCache().get(key);
        if (CadEmptyUtils.isEmpty(value)) {
            return null;
        }
        // Accepts a JSON array such as ["1001","1002"], giving 1001, or a bare id string; a null
        // or blank first entry yields null.
        List<Object> ids = value.startsWith("[") ? JSON.parseArray(value) : Collections.singletonList(value);
        if (ids.isEmpty() || ids.get(0) == null || CadEmptyUtils.isEmpty(String.valueOf(ids.get(0)))) {
            return null;
        }
        return Long.valueOf(String.valueOf(ids.get(0)));
    }
}
