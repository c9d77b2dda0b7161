/*
 * Drives the filter panel of a cost-object list by filling the accounting-org, cost-account,
 * production-org and cost-center dropdowns, keeping the chosen ids in the page cache and handing
 * them on to F7 pickers and opened bills. filterContainerInit rebuilds the dropdowns in a fixed
 * order, because each later step reads the org id that the org step stored under ORG_FIELD.
 * filterContainerSearchClick writes the user's choices back to the cache and reruns init with the
 * saved arguments when the org or production org changes. Most dropdown lists are cached as JSON
 * under per-org keys, so repeated inits reuse them. Subclasses can build query conditions from the
 * same cached ids through getCostCenterQFilter, getManuOrgQFilter and getInnerType.
 */
package kd.macc.cad.formplugin.costobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.BaseListPlugin;

/**
 * 成本对象维护基础类
 *
 */
public abstract class BaseCostObjectListPlugin extends BaseListPlugin {

    protected static final Log logger = LogFactory.getLog(BaseCostObjectListPlugin.class);

    /**
     * Set by initClickEvent when the org filter's selected value differs from the cached org;
     * filterContainerSearchClick then drops the cost-account, production-org and cost-center
     * conditions from that search.
     */
    private volatile boolean orgClick = false;

    /**
     * 核算组织下拉加权限
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Runs before the dropdowns are rebuilt, so it compares the user's selection with the org
        // still cached from the previous round.
        initClickEvent(args);

        super.filterContainerInit(args);
        final ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode no dropdown is rebuilt and the arguments are not kept for later reruns.
        if (listShowParameter.isLookUp()) {
            return;
        }
        // Kept so that filterContainerSearchClick can call this method again with the same
        // arguments after an org or production-org change.
        this.filterContainerInitArgs = args;

        List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView()
                .getFormShowParameter().getAppId());
        if (hasPermAccountOrgIds != null && hasPermAccountOrgIds.size() > 0) {
            // The "hasPermOrg" flag tells updateOrgComboItem whether an empty org id should still
            // become the default or should leave the org dropdown empty.
            this.getPageCache().put("hasPermOrg", "true");
        } else {
            this.getPageCache().remove("hasPermOrg");
        }
        // Order matters: the org step fills ORG_FIELD in the cache, and the cost-account,
        // production-org and cost-center steps all read it; with no cached org, 0 is passed to the
        // multi-factory check.
        updateOrgComboItem(args);
        updateCostAccountComboItem(args);
        if (OrgHelper.isOrgEnableMultiFactory(getPageCache().get(ORG_FIELD) == null ? 0 : Long.parseLong(getPageCache().get(ORG_FIELD)))) {
            updateProOrgComboItem(args);
        }
        updateCostCenterComboItem(args);


        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(BIZDATE_FIELD + ".name");
        if (filterColumn == null) {
            return;
        }
        final List<ComboItem> oldComboItems = filterColumn.getComboItems();

        // Only a biz-date column that already has items puts the fixed value under "bizdate" in
        // the cache.
        if (oldComboItems != null && oldComboItems.size() > 0) {
            getPageCache().put("bizdate", "63");
        }

    }

    /**
     * 核算组织下拉框
     *
     * @param args
     */
    private void updateOrgComboItem(FilterContainerInitArgs args) {
        final CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(ORG_FIELD + ".name");
        if (filterColumn == null) {
            return;
        }
        final List<ComboItem> oldComboItems = filterColumn.getComboItems();
        if (oldComboItems != null) {
            oldComboItems.clear();
        }

        // The org list is cached under one key for the page and loaded from getORGComboItemList
        // only when the cache is empty, so an empty result is queried again on every call.
        final String cacheKey = "ComboItem" + ORG_FIELD;
        List<ComboItem> newComboItems = getCacheComboItems(cacheKey);

        if (CadEmptyUtils.isEmpty(newComboItems)) {
            newComboItems = getORGComboItemList();
            setCacheComboItems(cacheKey, newComboItems);
        }

        if (CadEmptyUtils.isEmpty(newComboItems)) {
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String source = (String) formShowParameter.getCustomParam("source");
        // When the list is opened through a hyperlink, the "org" custom parameter replaces the
        // cached org; the string concatenation turns a missing parameter into "null", which is
        // skipped.
        if ("HyperLink".equals(source)) {
            String orgVal = formShowParameter.getCustomParam("org") + "";
            if (!CadEmptyUtils.isEmpty(orgVal) && !"null".equals(orgVal)) {
                this.getPageCache().put(ORG_FIELD, orgVal);
            }
        }

        filterColumn.setComboItems(newComboItems);

        String orgId = this.getPageCache().get(ORG_FIELD);
        // With no cached org the first item's value becomes the default, e.g. items 101 and 102
        // cache "101"; the list is known to be non-empty here.
        if (StringUtils.isEmpty(orgId)) {
            orgId = CadEmptyUtils.isEmpty(newComboItems) ? null : newComboItems.get(0).getValue();
            this.getPageCache().put(ORG_FIELD, orgId);
        }
        // A null, "0" or "null" org with no permitted org empties the dropdown; otherwise that
        // value is still set as the default.
        if (orgId == null || "0".equals(orgId) || "null".equals(orgId)) {
            if (this.getPageCache().get("hasPermOrg") == null) {
                List<ComboItem> itemList = new ArrayList(10);
                filterColumn.setComboItems(itemList);
            } else {
                filterColumn.setDefaultValue(orgId);
            }
        } else {
            filterColumn.setDefaultValue(orgId);
        }
    }

    /**
     * 核算维度-核算会计下拉框
     *
     * @param args
     */
    private void updateCostAccountComboItem(FilterContainerInitArgs args) {

        // Only a base-data filter column is rebuilt; any other column type is left as it is.
        if (!(args.getFilterColumn(COSTACCOUNT_FIELD
                + ".name") instanceof CommonBaseDataFilterColumn)) {
            return;
        }

        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(COSTACCOUNT_FIELD
                + ".name");
        if (filterColumn == null) {
            return;
        }
        final List<ComboItem> oldComboItems = filterColumn.getComboItems();
        if (oldComboItems != null) {
            oldComboItems.clear();
        }

        // Without a cached org the cost-account dropdown stays cleared.
        String orgId = this.getPageCache().get(ORG_FIELD);
        if (orgId == null || CadEmptyUtils.isEmpty(orgId)) {
            return;
        }

        // Cost accounts are cached per org, e.g. org 101 uses the key "ComboItem-costaccount-101".
        final String cacheKey = "ComboItem-costaccount-" + orgId;
        List<ComboItem> newComboItems = getCacheComboItems(cacheKey);

        if (CadEmptyUtils.isEmpty(newComboItems)) {
            newComboItems = getCostAccountComboItemListBy(Collections.singletonList(Long.parseLong(orgId)));
            setCacheComboItems(cacheKey, newComboItems);
        }

        filterColumn.setComboItems(newComboItems);
        // The first account becomes the default and is cached under COSTACCOUNT_FIELD on every
        // init, replacing any account cached by an earlier search; an empty list stores "".
        String costAccountId = CadEmptyUtils.isEmpty(newComboItems) ? "" : newComboItems.get(0).getValue();
        filterColumn.setDefaultValue(costAccountId);
        this.getPageCache().put(COSTACCOUNT_FIELD, costAccountId);
    }

    private void updateCostCenterComboItem(FilterContainerInitArgs args) {
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(COSTCENTER_FIELD + ".name");
        if (filterColumn == null) {
            return;
        }
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        oldComboItems.clear();
        String orgId = this.getPageCache().get(ORG_FIELD);
        if (StringUtils.isEmpty(orgId) || "null".equals(orgId)) {
            return;
        }
        String manuOrgId = this.getPageCache().get(MANUORG_FIELD);
        final String cacheKey;

        // The key includes the production org when one is cached, e.g. org 101 with production org
        // 205 gives "ComboItem-costcenter-101-205".
        if (StringUtils.isNotEmpty(manuOrgId)) {
            cacheKey = "ComboItem-costcenter-" + orgId + "-" + manuOrgId;
        } else {
            cacheKey = "ComboItem-costcenter-" + orgId;
        }
        // Unlike the other dropdowns, this list is queried anew on every init; the cache is
        // written here but not read.
        List<ComboItem> newComboItems = getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
        setCacheComboItems(cacheKey, newComboItems);
        filterColumn.setComboItems(newComboItems);
        String cacheId = this.getPageCache().get(COSTCENTER_FIELD);
        // An already chosen cost center is kept; otherwise the default is the empty value, which
        // getCostCenterQFilter turns into a filter on every cost center listed for the org.
        if (StringUtils.isEmpty(cacheId)) {
            this.getPageCache().put(COSTCENTER_FIELD, "");
            filterColumn.setDefaultValue("");
        }
    }

    private void updateProOrgComboItem(FilterContainerInitArgs args) {
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(MANUORG_FIELD + ".name");
        if (filterColumn == null) {
            return;
        }
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        oldComboItems.clear();
        String orgId = this.getPageCache().get(ORG_FIELD);
        if (StringUtils.isEmpty(orgId) || "null".equals(orgId)) {
            return;
        }
        // Production orgs the user may use under the cached accounting org, cached per org, e.g.
        // "ComboItem-manuorg-101".
        final String cacheKey = "ComboItem-manuorg-" + orgId;
        List<ComboItem> newComboItems = getCacheComboItems(cacheKey);
        if (CadEmptyUtils.isEmpty(newComboItems)) {
            newComboItems = ImportServiceHelper.getPermProOrgsByAccOrg(Long.parseLong(orgId),
                    getBillEntityId(), this.getView().getFormShowParameter().getAppId());

            setCacheComboItems(cacheKey, newComboItems);
        }


        // An empty result leaves the dropdown cleared and the cached production org untouched.
        if (CadEmptyUtils.isEmpty(newComboItems)) {
            return;
        }
        filterColumn.setComboItems(newComboItems);

        String cacheId = this.getPageCache().get(MANUORG_FIELD);
        // As with cost centers, an existing choice is kept and otherwise the empty value is the
        // default.
        if (StringUtils.isEmpty(cacheId)) {
            this.getPageCache().put(MANUORG_FIELD, "");
            filterColumn.setDefaultValue("");
        }
    }

    /**
     * 点击事件信息初始化
     *
     * @param args
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        // Scans every common filter column, casting each to CommonFilterColumn, and for the org
        // column compares its first selected value with the cached org.
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator iterator = filterColumns.iterator();
        final String org = this.getPageCache().get(ORG_FIELD);
        while (iterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn) iterator.next();
            final CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            final Object defaultValue;
            List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            // No selection gives "" as the value, which never equals a non-empty cached org, so
            // orgClick becomes true.
            boolean selNotNull = selectValue != null && selectValue.size() > 0 ? true : false;
            defaultValue = selNotNull ? selectValue.get(0) : "";
            // orgClick is only updated when an org is cached; otherwise it keeps its previous
            // value.
            if (fieldName.startsWith(ORG_FIELD + ".") && org != null && !"".equals(org)) {
                if (!defaultValue.equals(org)) {
                    orgClick = true;
                } else {
                    orgClick = false;
                }
            }
        }
    }

    private void setCacheComboItems(final String key, List<ComboItem> newComboItems) {
        // Stored as JSON text because the page cache holds strings; getCacheComboItems reverses
        // it.
        this.getPageCache().put(key, SerializationUtils.toJsonString(newComboItems));
    }

    /**
     * Rebuilds ComboItems from their JSON map form, where each map has a "caption" locale map and
     * a "value" string; a missing or empty entry yields a new empty list, so callers treat "not
     * cached" and "cached empty" alike.
     */
    private List<ComboItem> getCacheComboItems(final String key) {
        String cache = this.getPageCache().get(key);
        if (StringUtils.isEmpty(cache)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cache, List.class);

        if (CadEmptyUtils.isEmpty(list)) {
            return new ArrayList<>();
        }

        List<ComboItem> comboItems = new ArrayList<>(10);
        for (Map<String, Object> map : list) {
            ComboItem item = new ComboItem();

            Map<String, String> captionMap = (Map<String, String>) map.get("caption");
            // Only the first caption translation is kept, wrapped as a plain LocaleString.
            item.setCaption(new LocaleString((String) captionMap.values().toArray()[0]));
            item.setValue((String) map.get("value"));
            comboItems.add(item);
        }

        return comboItems;


    }

    /**
     * 查询时将过滤条件同步到页面缓存
     *
     * @param e
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);

        // 核算组织
        if (orgClick) {
            final String costAccountFieldId = COSTACCOUNT_FIELD + ".id";
            // 核算维度-核算会计
            ClickEventHelper.deleteCustomFilter(e, costAccountFieldId);
            // 生产组织
            ClickEventHelper.deleteCustomFilter(e, MANUORG_FIELD + ".id");
            final String costCenterFieldId = COSTCENTER_FIELD + ".id";
            // 成本中心
            ClickEventHelper.deleteCustomFilter(e, costCenterFieldId);


        }

        final Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        if (!filterValues.containsKey("customfilter")) {
            return;
        }
        final List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        // Each custom filter entry holds "FieldName" and "Value" lists; only the first element of
        // each is used.
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                String orgId = String.valueOf(vals.get(0));
                // A new org stores "0" when empty, drops the cached production org and cost
                // center, then reruns init so the dependent dropdowns are rebuilt for that org.
                this.getPageCache().put(ORG_FIELD, StringUtils.isEmpty(orgId) ? "0" : orgId);
                this.getPageCache().remove(MANUORG_FIELD);
                this.getPageCache().remove(COSTCENTER_FIELD);
                this.filterContainerInit(filterContainerInitArgs);
            } else if (String.format("%s.id", COSTACCOUNT_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // Cost account and cost center choices are only cached; no dropdown depends on
                // them.
                this.getPageCache().put(COSTACCOUNT_FIELD, String.valueOf(vals.get(0)));
            } else if (String.format("%s.id", COSTCENTER_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put(COSTCENTER_FIELD, String.valueOf(vals.get(0)));
            } else if (String.format("%s.id", MANUORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // A new production org reruns init so the cost-center list is rebuilt for that
                // production org.
                this.getPageCache().put(MANUORG_FIELD, String.valueOf(vals.get(0)));
                this.filterContainerInit(filterContainerInitArgs);
            } else if (String.format("%s.id", BIZDATE_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // The biz-date choice is only cached, under BIZDATE_FIELD.
                this.getPageCache().put(BIZDATE_FIELD, String.valueOf(vals.get(0)));
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // Records which field's picker is opening.
        this.getPageCache().put("filterContainerBeforeF7Select", e.getFieldName());
        String fieldName = e.getFieldName();
        String accountorgId = this.getPageCache().get(ORG_FIELD);
        if (CadEmptyUtils.isEmpty(accountorgId)) {
            // A missing org becomes "0" so the Long.parseLong calls below get a number.
            accountorgId = "0";
        }
        // The org picker offers only accounting orgs the user has permission for in this entity
        // and app.
        if (fieldName.startsWith(ORG_FIELD)) {
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            e.getQfilters().add(new QFilter("id", "in", hasPermAccountOrgIds));
        } else if (fieldName.startsWith(COSTACCOUNT_FIELD)) {
            if (CadEmptyUtils.isEmpty(accountorgId)) {
                e.getQfilters().add(QFilter.of("1=0"));
            } else {
                // Cost accounts are limited to those of the cached org.
                List<Long> costAccounts = CostAccountHelper.getCostAccounts(Collections.singletonList(accountorgId), false, this.getView().getFormShowParameter().getAppId());
                QFilter idQf = new QFilter("id", "in", costAccounts);
                e.getQfilters().add(idQf);
            }
        } else if (fieldName.startsWith("costcenter")) {
            // Only fields with at most two dot-separated parts are filtered, e.g.
            // "costcenter.name" passes and "costcenter.a.b" does not.
            String[] split = fieldName.split("\\.");
            if (split.length <= 2) {
                QFilter filter;
                String orgId = getPageCache().get(ORG_FIELD);
                // With no org chosen, cost centers are limited to accounting orgs among the user's
                // permitted orgs that pass the "10" duty filter; otherwise CostCenterHelper builds
                // the condition from the org and any cached production org.
                if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
                    List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();

                    List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
                    filter = new QFilter("accountorg", "in", orgIds);
                } else {
                    String manuOrgId = getPageCache().get(MANUORG_FIELD);
                    List<Long> manuOrgList = new ArrayList<>();
                    if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                        manuOrgList.add(Long.parseLong(manuOrgId));
                    }
                    filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList, this.getView().getFormShowParameter().getAppId(), getBillEntityId());
                }

                // All three conditions are added together: the permitted, enabled cost centers of
                // the cached org, org duty 4, and the filter built above.
                e.getQfilters().add(CostCenterHelper.getCostCenterFilter(Long.parseLong(accountorgId), null, this.getView().getFormShowParameter().getAppId(), getBillEntityId()).and(new QFilter("enable", "=", "1")));
                e.getQfilters().add(new QFilter("orgduty", "=", 4L));
                e.getQfilters().add(filter);
            }
        } else if (fieldName.startsWith("manuorg")) {
            // The production-org picker offers only orgs the user may use under the cached
            // accounting org, which is "0" when none is cached.
            List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(accountorgId),
                    getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            e.getQfilters().add(new QFilter("id", "in", userHasPermProOrgsByAccOrg));
        }
        // The parent runs after this method's conditions are added.
        super.filterContainerBeforeF7Select(e);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Passes the cached org, cost account and cost center to the bill being opened; the cost
        // account is set only when cached, while org and cost center are set even when null.
        BillShowParameter bsp = e.getParameter();
        final String acctOrg = this.getPageCache().get(ORG_FIELD);
        final String costAccount = this.getPageCache().get(COSTACCOUNT_FIELD);
        final String costCenter = this.getPageCache().get(COSTCENTER_FIELD);
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        if (costAccount != null) {
            bsp.setCustomParam(COSTACCOUNT_FIELD, costAccount);
        }
        bsp.setCustomParam("costcenter", costCenter);
    }

    /**
     * Returns null when a cost center is cached; otherwise a condition on every cost center listed
     * for the cached org, e.g. items 11 and 12 give costcenter in (11, 12). Each item value must
     * parse as a long.
     */
    protected QFilter getCostCenterQFilter() {
        QFilter qfCostCenter = null;
        final String costCenterId = this.getPageCache().get(COSTCENTER_FIELD);
        if (StringUtils.isEmpty(costCenterId)) {
            final String orgId = this.getPageCache().get(ORG_FIELD);
            List<ComboItem> costCenterComboItems = this.getCostCenterComboItemListBy(orgId);
            if (costCenterComboItems != null) {
                List<Long> costCenterIds = costCenterComboItems.stream().map(o -> Long.parseLong(o.getValue())).collect(Collectors.toList());
                qfCostCenter = new QFilter("costcenter", "in", costCenterIds);
            }
        }
        return qfCostCenter;
    }


    /**
     * Returns null when a production org is cached, no org is cached or the org does not use
     * multiple factories. Otherwise 0 is appended to the permitted list so records with no
     * production org also match, e.g. 7 and 8 give manuorg in (7, 8, 0); an empty list gives
     * manuorg = 0.
     */
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        final String manuOrgId = this.getPageCache().get(MANUORG_FIELD);
        if (StringUtils.isEmpty(manuOrgId)) {
            final String orgId = this.getPageCache().get(ORG_FIELD);
            if (!StringUtils.isEmpty(orgId)) {
                Long orgIdL = Long.valueOf(orgId);
                if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL,
                            getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        userHasPermProOrgsByAccOrg.add(0L);
                        manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                    } else {
                        manuOrgQf = new QFilter("manuorg", "=", 0L);
                    }
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * Prefers the value selected in the filter model and falls back to the event's filter value
     * for the same field.
     */
    private Object getFilterVal(String field, FilterContainerSearchClickArgs e) {
        Map<String, Object> map = e.getFilterModel().getSelectedValues();
        Object fieldId = map.get(field);
        if (fieldId == null) {
            fieldId = e.getFilterValue(field);
        }
        return fieldId;
    }

    /**
     * Reads the newTypeKey field from "cad_sysparam" for an org and cost center and returns it as
     * text, or "" when nothing matches or neither id is given; the appnum condition is added only
     * when the view has an app id.
     */
    protected String getInnerType(String accountOrg,String costCenter,String newTypeKey,String appNum) {
        String result = "";
        List<QFilter> filters = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(accountOrg)) {
            QFilter filter1 = new QFilter("accountorg","=",Long.valueOf(accountOrg));
            filters.add(filter1);
        }
        if (!CadEmptyUtils.isEmpty(costCenter)) {
            QFilter filter2 = new QFilter("costcenter","=",Long.valueOf(costCenter));
            filters.add(filter2);
        }
        QFilter appnumFilter = null;
        if(this.getView().getFormShowParameter().getAppId() != null) {
            appnumFilter = new QFilter("appnum","=",appNum);
        }
        DynamicObject queryOne = null;
        // With both ids, an exact row is tried first, then the org-level row whose cost center is
        // 0.
        if(!CadEmptyUtils.isEmpty(filters) && filters.size() == 2){
            if(appnumFilter != null) {
                filters.add(appnumFilter);
            }
            queryOne = QueryServiceHelper.queryOne("cad_sysparam",newTypeKey,filters.toArray(new QFilter[0]));
            if(queryOne == null){
                List<QFilter> filters2 = new ArrayList<>();
                QFilter filter1 = new QFilter("accountorg", "=", Long.valueOf(accountOrg));
                filters2.add(filter1);
                QFilter filter3 = new QFilter("costcenter", "=", Long.valueOf(0L));
                filters2.add(filter3);
                if(appnumFilter != null) {
                    filters2.add(appnumFilter);
                }
                queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters2.toArray(new QFilter[0]));
            }
        }

        // With only one id, "MANUAL" wins if any matching row has it; otherwise the first row's
        // value is used.
        if(!CadEmptyUtils.isEmpty(filters) && filters.size() == 1){
            if(appnumFilter != null) {
                filters.add(appnumFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("cad_sysparam",newTypeKey,filters.toArray(new QFilter[0]));
            if(!CadEmptyUtils.isEmpty(query)){
                for (DynamicObject dynamicObject:query) {
                    if("MANUAL".equals(dynamicObject.getString(newTypeKey))){
                        return "MANUAL";
                    }
                }
                queryOne = query.get(0);
            }
        }

        if (queryOne != null){
            result = queryOne.getString(newTypeKey);
        }
        return result;
    }
}
