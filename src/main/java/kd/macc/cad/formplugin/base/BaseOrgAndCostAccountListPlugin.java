/*
 * Keeps the list filter panel's accounting organization, cost account, manufacturing factory, cost
 * center and period filters consistent with one another, holding the current choices in the page
 * cache. filterContainerInit fills each column's options and default value, and a later column
 * reads what an earlier one cached in the same pass, so org feeds cost account and cost account
 * feeds period. filterContainerSearchClick copies the submitted values into the cache and re-runs
 * the init only for the columns that depend on the changed field. The F7 handler narrows lookup
 * dialogs by the same cached values. beforeShowBill and afterBindData pass the cached selections
 * on to opened bills and helper services.
 */
package kd.macc.cad.formplugin.base;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CollectRangeHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Abstract base for list plugins whose filter panel cascades from accounting org down to cost
 * account, factory, cost center and period; subclasses supply getBillEntityId and may set
 * isCostAccountDef.
 */
@SdkDeprecated
public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {
    protected final static Log logger = LogFactory.getLog(BaseOrgAndCostAccountListPlugin.class);

    /**
     * When a subclass sets this to TRUE, resetCostAccount leaves the cost account default as ""
     * instead of choosing an account; a HyperLink cost account still overrides it.
     */
    protected Boolean isCostAccountDef = Boolean.FALSE;

    /**
     * Set by initClickEvent to true when the org column's selected value differs from the first
     * cached org id; filterContainerSearchClick reads it to drop the dependent filters that were
     * chosen for the old org.
     */
    private volatile boolean orgClick = false;
    /**
     * Period options from the most recent resetPeriod; setPeriodValue checks the submitted period
     * against this list, so it must be filled before a search is handled.
     */
    private List<ComboItem> comboItems;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Must run before the reset pass, because it compares the column's current selection with
        // the org cache that resetOrg then overwrites.
        initClickEvent(args);
        filterContainerInit(args, null);

    }

    /**
     * Only org columns are examined; for each one, the first selected value is compared with the
     * first id in the org cache, and orgClick keeps the result of the last such column.
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator iterator = filterColumns.iterator();
        String org = getPageCache().get(ORG_FIELD);
        while (iterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn) iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            // Stays "" when nothing is selected, which never equals a cached id, so an empty
            // selection counts as an org change.
            Object defaultValue = "";
            if (selNotNull)
                defaultValue = selectValue.get(0);
            if (!fieldName.startsWith(ORG_FIELD + "."))
                continue;
            // Without a cached org there is nothing to compare, so orgClick keeps its previous
            // value.
            if (org == null || "".equals(org))
                continue;
            // The cache can hold a bare id instead of a JSON array; for example "123" becomes
            // "[123]", which parseArray reads as ["123"].
            if (!org.startsWith("[") || !org.endsWith("]"))
                org = "[" + org + "]";
            List<String> list = JSON.parseArray(org, String.class);
            String oldOrgId = list.get(0);
            // Uses equals across types, so the selected value counts as unchanged only when it is
            // a String with the same text as the cached id.
            if (!defaultValue.equals(oldOrgId)) {
                orgClick = true;
            } else {
                orgClick = false;
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        // Each branch adds one restriction to the lookup dialog for the field being opened; a
        // "1=0" filter makes the dialog show nothing when its parent choice is missing.
        String fieldName = args.getFieldName();
        if (fieldName.startsWith(COSTCENTER_FIELD)) {
            List<Object> orgCache = getOrgCache();
            // "0" stands for "no org chosen" and selects the permission-based branch below.
            String orgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
            QFilter filter = null;
            if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {

                // With no org chosen, cost centers are limited to those whose accounting org is
                // one of the user's permitted orgs that pass filterOrgDuty with duty "10".
                List<Long> permOrgIds = PermissionServiceHelper
                        .getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
                List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
                filter = new QFilter("accountorg", "in", orgIds);
            } else {
                List<Object> manuOrgCache = getManuOrgCache();
                List<Long> manuOrgList = new ArrayList<Long>();
                // Only the first cached factory is used, and only when its text is non-empty.
                if (!CadEmptyUtils.isEmpty(manuOrgCache) && !CadEmptyUtils.isEmpty(String.valueOf(manuOrgCache.get(0)))) {
                    manuOrgList.add(Long.parseLong(String.valueOf(manuOrgCache.get(0))));
                }
                filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList,
                        getView().getFormShowParameter().getAppId(), getBillEntityId());
            }
            String entityId = getBillEntityId();
            // Three entities are exempt from the orgduty = 4 restriction; every other entity gets
            // it added to whichever filter was built above.
            if (!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId)
                    && !"cad_mfgfeebill".equals(entityId)) {
                filter.and("orgduty", "=", 4L);
            }
            args.getQfilters().add(filter);
            // 成本账簿
        } else if (fieldName.startsWith(COSTACCOUNT_FIELD)) {
            List<Object> orgIdList = getOrgCache();
            // A null cache means no org was ever chosen, so no cost account may be picked; an
            // empty list still reaches getCostAccounts.
            if (orgIdList == null) {
                args.getQfilters().add(QFilter.of("1=0"));
            } else {
                List<Long> costAccounts = getCostAccounts(orgIdList);
                QFilter idQf = new QFilter("id", "in", costAccounts);
                args.getQfilters().add(idQf);
            }
            // 核算组织
        } else if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
            // The org lookup offers only ids that are already in the org combo list, skipping null
            // items and blank values.
            List<ComboItem> acctOrgs = this.getORGComboItemList();
            if(CadEmptyUtils.isEmpty(acctOrgs)){
                args.getQfilters().add(QFilter.of("1=0"));
            } else {

                List<Long> orgIds = new ArrayList<>(10);
                for (ComboItem acctOrg : acctOrgs) {
                    if (acctOrg != null && !CadEmptyUtils.isEmpty(acctOrg.getValue())) {
                        orgIds.add(Long.valueOf(Long.parseLong(acctOrg.getValue())));
                    }
                }
                args.getQfilters().add(new QFilter("id", "in", orgIds));
            }
            //取成本日历
        } else if (fieldName.startsWith("period")) {
            // Period choices come from the cost account's calendar: ids at or after its start
            // period, of the same period type, excluding adjustment periods; if no calendar row is
            // found, no filter is added.
            String costAccoutId = getPageCache().get(COSTACCOUNT_FIELD);
            if (!CadEmptyUtils.isEmpty(costAccoutId)) {
                DynamicObject sysCtrlEntity = getPeriodSetDynamicObject(Long.valueOf(costAccoutId));
                if (sysCtrlEntity != null) {
                    // 开始期间
                    Long startPeriod = sysCtrlEntity.getLong("startperiod");
                    QFilter idQf = new QFilter("id", ">=", startPeriod);
                    idQf.and("periodtype", "=", sysCtrlEntity.getLong("periodtype"));
                    args.getQfilters().add(new QFilter("isadjustperiod", "=", Boolean.FALSE));
                    args.getQfilters().add(idQf);
                }
            } else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
            // 制造工厂
        } else if (fieldName.startsWith(MANUORG_FIELD)) {
            List<Object> orgIdList = getOrgCache();
            // Factories are limited to those the user may see under the first cached accounting
            // org for this entity and the current app.
            if (!CadEmptyUtils.isEmpty(orgIdList)) {
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,this.getBillEntityId(),AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                args.getQfilters().add(new QFilter("id","in",userHasPermProOrgsByAccOrg));
            }else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
    }

    /**
     * Reads a single cal_sysctrlentity row whose entry references the cost account, aliasing the
     * start period, current period and the calendar policy's period type; returns null when none
     * matches.
     */
    private DynamicObject getPeriodSetDynamicObject(Long costaccountId) {
        QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
        // 成本日历截止期间字段
        DynamicObject sysCtrlEntity =
                QueryServiceHelper.queryOne("cal_sysctrlentity",
                        "id," + "entry.startperiod startperiod," + "entry.currentperiod currentperiod,"
                                + "entry.calpolicy.periodtype periodtype",
                        new QFilter[] {costaccountFilter});
        return sysCtrlEntity;
    }

    /**
     * initName restricts the pass to columns whose field name contains it, for example "period"
     * re-initializes only the period column; null or empty resets every column.
     */
    private void filterContainerInit(FilterContainerInitArgs args, String initName) {
        super.filterContainerInit(args);        
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Lookup lists skip the cascade entirely and also leave filterContainerInitArgs unset.
        if(listShowParameter.isLookUp()){
            return;
        }
        // Kept so filterContainerSearchClick can re-run this initialization on the same columns
        // later.
        filterContainerInitArgs = args;
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn:filterColumns ) {
        	// Read on every iteration because resetOrg writes the org cache during the loop, and
        	// later columns must see the new value.
        	List<Object> orgIdList = getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (!StringUtils.isEmpty(initName) && !fieldName.contains(initName)) {
                continue;
            }
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                // 组织
                resetOrg(commonFilterColumn, orgIdList);
            } else if (fieldName.startsWith(String.format("%s.", COSTACCOUNT_FIELD))) {
                // 成本账簿
                resetCostAccount(commonFilterColumn, orgIdList);
            } else if (fieldName.startsWith(String.format("%s.", MANUORG_FIELD))) {
                // 制造工厂
                if (orgIdList != null) {
                    // Without a cached org the factory column keeps its existing options.
                    resetManuorg(commonFilterColumn, orgIdList);
                }
            } else if (fieldName.startsWith(String.format("%s.", COSTCENTER_FIELD))) {
                // Cost center options depend on the cached org and first cached factory; a single
                // space is passed when either is missing.
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                List<Object> manuOrgCache = getManuOrgCache();
                String manuOrgId = manuOrgCache != null && !CadEmptyUtils.isEmpty(manuOrgCache) ? manuOrgCache.get(0).toString() : " ";
                List<ComboItem> comboItems = getCostCenterComboItemListByManuOrg(orgIdList != null && !CadEmptyUtils.isEmpty(orgIdList) ? orgIdList.get(0).toString() : " ", manuOrgId);
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                    ComboItem item = comboItems.get(0);
                    String defVal = "";
                    // The default is "" (no cost center), and the cache is cleared to match, so
                    // searches fall back to getCostCenterFilter.
                    commonFilterColumn.setDefaultValue(defVal);
                    getPageCache().put(COSTCENTER_FIELD, defVal);
                }

            } else if (fieldName.startsWith("period.")) {
                //查找会计主体缓存的值
                String costAccoutId = getPageCache().get(COSTACCOUNT_FIELD);
                // 取成本日历
                resetPeriod(commonFilterColumn, costAccoutId);
            }
        }
    }

    /**
     * 处理制造工厂
     * @param commonFilterColumn
     * @param orgIdList
     */
    private void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // Options are cleared first, so when multi-factory is off or the org id is blank the
        // column ends up with no choices.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (orgIdList.get(0) != null && !CadEmptyUtils.isEmpty(String.valueOf(orgIdList.get(0)))) {
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                // 判断是否启用制造工厂
                String costAccoutId = getPageCache().get(COSTACCOUNT_FIELD);
                boolean enableMulFactory = false;
                // A cached cost account decides multi-factory through its own setting; otherwise
                // the org-level setting for the current app is used.
                if (costAccoutId != null && !"".equals(costAccoutId)) {
                    enableMulFactory = CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccoutId));
                } else {
                    enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(orgId,
                            getView().getFormShowParameter().getAppId());
                }
                if (enableMulFactory) {
                    List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId,this.getBillEntityId(),getView().getFormShowParameter().getAppId());
                    if (!CollectionUtils.isEmpty(comboItems)) {
                        commonFilterColumn.setComboItems(comboItems);
                        // The default is "" (all factories), and the factory cache is emptied so
                        // cost center options are not tied to a factory.
                        String defVal = "";
                        commonFilterColumn.setDefaultValue(defVal);
                        getPageCache().put(MANUORG_FIELD, defVal);
                    }
                }
        }
    }

    /**
     * 组织
     * @param commonFilterColumn
     * @param orgIdList
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // Default org priority: the "org" custom parameter, then a HyperLink "org" parameter, then
        // the first option; a non-empty org cache outranks all of them.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        // 获取核算组织列表
        List<ComboItem> acctOrgs = this.getORGComboItemList();
        // With no permitted accounting orgs the column is left empty and the org cache is not
        // touched.
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        }
        // 取第一条为默认值
        String defOrgId = null;
        commonFilterColumn.setComboItems(acctOrgs);
        ComboItem item = acctOrgs.get(0);
        String defVal = item.getValue();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String source = (String)formShowParameter.getCustomParam("source");
        if ("HyperLink".equals(source)) {
            // Appending "" turns a missing parameter into the text "null", which the next check
            // rejects.
            String org = formShowParameter.getCustomParam("org") + "";
            if (!CadEmptyUtils.isEmpty(org) && !"null".equals(org)) {
                defVal = org;
            }
        }
        defOrgId = getCustomParam("org");
        defOrgId = StringUtils.isEmpty(defOrgId) ? defVal : defOrgId;
        // The default is used only when nothing is cached, so a user's earlier choice survives a
        // re-initialization.
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            orgIdList = Collections.singletonList(defOrgId);
        }
        commonFilterColumn.setDefaultValues(orgIdList);

        // Read before putOrgCache, which blanks the cost account cache, so the previous account
        // can be restored below.
        String costaccount = getPageCache().get(COSTACCOUNT_FIELD);
        putOrgCache(orgIdList);
        // Restores the earlier cost account only if it belongs to the new org; for example a
        // cached "55" is put back when "55" is among the new org's accounts, otherwise it stays
        // "".
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            List<ComboItem> accountItems = getCostAccountComboItemListBy(orgIdList);
            for (ComboItem cbitem : accountItems) {
                if (cbitem.getValue().equals(costaccount)) {
                    getPageCache().put(COSTACCOUNT_FIELD, costaccount);
                    break;
                }
            }
        }
    }

    /**
     * 成本帐簿
     * @param commonFilterColumn
     * @param orgIdList
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // Builds the cost account options for the cached orgs and chooses a default, which it
        // writes back to the page cache for the period column to read.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        // 查找会计主体
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
        // No account for the org: the cache entry is removed and the default is "0", so the period
        // column later sees no cost account.
        if (CollectionUtils.isEmpty(comboItems)) {
            // 会计主体找不到
            getPageCache().remove(COSTACCOUNT_FIELD);
            commonFilterColumn.setDefaultValue("0");
            return;
        }

        commonFilterColumn.setComboItems(comboItems);
        // 取默认值 第一条
        ComboItem item = comboItems.get(0);

        // Default priority: the "costaccount" custom parameter, then the cached account if it is
        // still offered, then the first option; isCostAccountDef then blanks it, and a HyperLink
        // value overrides everything.
        String defVal = getCustomParam("costaccount");
        if (CadEmptyUtils.isEmpty(defVal)) {
            // 获取缓存中会计主体，如含有，回显会计主体
            String costaccount = getPageCache().get(COSTACCOUNT_FIELD);
            for (ComboItem cbitem : comboItems) {
                if (cbitem.getValue().equals(costaccount)) {
                    defVal = costaccount;
                    break;
                }
            }
            if (CadEmptyUtils.isEmpty(defVal)) {
                defVal = item.getValue();
            }
        }
        defVal = isCostAccountDef.booleanValue() ? "" : defVal;
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String source = (String)formShowParameter.getCustomParam("source");
        if ("HyperLink".equals(source)) {
            String costaccount = formShowParameter.getCustomParam("costaccount") + "";
            if (!CadEmptyUtils.isEmpty(costaccount) && !"null".equals(costaccount)) {
                defVal = costaccount;
            }
        }
        commonFilterColumn.setDefaultValue(defVal);
        // 设置缓存值
        getPageCache().put(COSTACCOUNT_FIELD, defVal);
    }

    /**
     * 成本日历
     * @param commonFilterColumn
     * @param costAccoutId
     */
    protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccoutId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        // 0 is used when no cost account is cached.
        Long costAccout = 0L;
        if (StringUtils.isNotEmpty(costAccoutId)) {
            costAccout = Long.parseLong(costAccoutId);
        }
        // Stored in the field so setPeriodValue can validate the period submitted on the next
        // search.
        this.comboItems = getPeriodComboItemsByLast(costAccout);

        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        }

        // May append the currently selected period to the list so it can still be shown.
        dealSelectVal(comboItems, commonFilterColumn);
        commonFilterColumn.setComboItems(comboItems);
        String defVal = comboItems.get(0).getValue();

        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // A ListShowParameter carrying link-query ids sets the default to "", so the linked rows
        // are not narrowed by period; if the cast or lookup throws, it is logged and treated as no
        // link query.
        boolean linkQuery = false;
        try {
            LinkQueryPkIdCollection linkQueryPkIdCollection = ((ListShowParameter)formShowParameter).getLinkQueryPkIdCollection();
            linkQuery = !CadEmptyUtils.isEmpty(linkQueryPkIdCollection);
        } catch (Exception e) {
            logger.error("getLinkQueryPkIdCollection error -> {}",e.getMessage());
        }

        if(linkQuery){
            defVal = "";
        }else{

            String source = (String)formShowParameter.getCustomParam("source");
            if ("HyperLink".equals(source)) {
                String period = formShowParameter.getCustomParam("period") + "";
                if (!CadEmptyUtils.isEmpty(period) && !"null".equals(period)) {
                    defVal = period;
                }
            }
        }


        commonFilterColumn.setDefaultValue(defVal);

        // The cache gets the final default, including "" for link queries.
        getPageCache().put("period", defVal);
    }

    /**
     * When the period list has more than three options, the column's currently selected period is
     * appended if it is not already present, loading its name from bd_period; for example options
     * 1 to 5 with selection 9 gets a sixth item for period 9.
     */
    private void dealSelectVal(List<ComboItem> listcomitem, CommonFilterColumn commonFilterColumn) {
        if (listcomitem.size() <= 3) {
            return;
        }
        Map<String, List<Object>> valuemap = null;
        try {
            // The selected values are read from the column's private "commonFilters" map, keyed by
            // field name, through reflection; a failure is logged and leaves the map null, so the
            // method returns.
            Field field = ReflectionUtils.findField(commonFilterColumn.getClass(), "commonFilters");
            AccessibleObject.setAccessible(new AccessibleObject[] {field}, true);
            valuemap = (Map<String, List<Object>>)field.get(commonFilterColumn);
        } catch (Exception e) {
            logger.error("反射获取属性失败", e);
        }
        if (valuemap == null || !valuemap.containsKey(commonFilterColumn.getFieldName())) {
            return;
        }
        List<Object> obj = valuemap.get(commonFilterColumn.getFieldName());
        if (CadEmptyUtils.isEmpty(obj) || obj.get(0) == null) {
            return;
        }
        try {
            // A non-numeric selection throws here and is caught below, leaving the list unchanged.
            Long periodId = Long.valueOf(obj.get(0).toString());
            boolean contain = false;
            for (ComboItem item : listcomitem) {
                if (item.getValue().equals(String.valueOf(periodId))) {
                    contain = true;
                }
            }
            if (contain) {
                return;
            }
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
            if (periodDyn != null) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(periodDyn.getString("name")));
                item.setValue(periodDyn.getString("id"));
                listcomitem.add(item);
            }
        } catch (Exception ex) {
            logger.info("处理出错", ex);
            return;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        // The parent handler runs first, and its filters are then pruned and the cache updated
        // from the values submitted.
        super.filterContainerSearchClick(e);

        // After an org change, the factory, cost center, cost account and period values belong to
        // the old org, so those filters are removed from this search.
        if (this.orgClick) {
            ClickEventHelper.deleteCustomFilter(e, MANUORG_FIELD + ".id");
            ClickEventHelper.deleteCustomFilter(e, COSTCENTER_FIELD + ".id");
            ClickEventHelper.deleteCustomFilter(e, COSTACCOUNT_FIELD + ".id");
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }
        // When the field just changed is the cost account, the period filter is dropped because
        // the period options depend on the account.
        if (!CadEmptyUtils.isEmpty(e.getCurrentCommonFilter())) {
            List<Object> costaccountName =
                    (List)e.getCurrentCommonFilter().get("FieldName");
            if ("costaccount.id".equals(costaccountName.get(0))) {
                ClickEventHelper.deleteCustomFilter(e, "period.id");
            }
        }

        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        // Each entry in customfilter holds a "FieldName" list and a "Value" list; only the first
        // element of each is used.
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }

        Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < customfilter.size(); i++) {
            // 核算组织
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            String orgIdStr ="";
            // For an org entry, a blank id and a permitted id both cache the new org and re-run
            // the full init, including initClickEvent; an id outside the user's permitted
            // accounting orgs clears the org and cost account caches, drops the org filter and
            // resets all columns.
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                // 清除缓存
                List<Object> vals = map.get("Value");
                if (!CadEmptyUtils.isEmpty(vals)) {
                    orgIdStr = (String)vals.get(0);
                    List<Long> hasPermAccountOrgIds =  OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), AppIdHelper.getCurAppNum(getView()));
                    if (CadEmptyUtils.isEmpty(orgIdStr)) {
                        putOrgCache(vals);
                        filterContainerInit(this.filterContainerInitArgs);
                    }else if (!hasPermAccountOrgIds.contains(Long.parseLong(orgIdStr))){
                        getPageCache().put(ORG_FIELD,SerializationUtils.toJsonString(new ArrayList<>()));
                        getPageCache().put(COSTACCOUNT_FIELD, "");
                        ClickEventHelper.deleteCustomFilter(e, "org.id");
                        // Calls the private overload directly, so initClickEvent is skipped and
                        // orgClick keeps its value.
                        filterContainerInit(this.filterContainerInitArgs,null);
                    } else{
                        putOrgCache(vals);
                        filterContainerInit(this.filterContainerInitArgs);
                    }
                }
            } else if (String.format("%s.id", COSTACCOUNT_FIELD).equals(String.valueOf(names.get(0)))) {
                // 成本账簿 清除缓存
                List<Object> vals = map.get("Value");
                if (vals != null && !vals.isEmpty()) {
                    String val = String.valueOf(vals.get(0));
                    getPageCache().put(COSTACCOUNT_FIELD, val);
                    // A new cost account refreshes only the period column and then the factory
                    // column, since both read the cost account cache.
                    filterContainerInit(this.filterContainerInitArgs, "period");
                    filterContainerInit(this.filterContainerInitArgs, MANUORG_FIELD);
                }
            } else if (String.format("%s.id", MANUORG_FIELD).equals(String.valueOf(names.get(0)))) {
                // 制造工厂 清除缓存
                List<Object> vals = map.get("Value");
                if (vals != null && !vals.isEmpty()) {
                    // Stored as a JSON array because getManuOrgCache parses it as a list.
                    getPageCache().put(MANUORG_FIELD, JSON.toJSONString(vals));
                    // A new factory changes which cost centers apply, so only the cost center
                    // column is rebuilt.
                    filterContainerInit(this.filterContainerInitArgs, COSTCENTER_FIELD);
                }
            } else if (String.format("%s.id", COSTCENTER_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals != null && !vals.isEmpty()) {
                    getPageCache().put(COSTCENTER_FIELD, String.valueOf(vals.get(0)));
                }
            } else if ("period.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals != null && !vals.isEmpty()) {
                    // Remembers the submitted period entry so it can be checked after the loop,
                    // once any re-initialization has refreshed comboItems.
                    nowPeriodMap = map;
                    String val = String.valueOf(vals.get(0));
                    getPageCache().put("period", val);
                }
            }
        }
        // Runs after every entry is processed, so it checks the period against options rebuilt by
        // a cost account change in this same search.
        setPeriodValue(nowPeriodMap);
    }

    /**
     * Rewrites the submitted period in place so the search uses a value that exists for the
     * current cost account, and keeps the cache in step.
     */
    private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {

        if(CadEmptyUtils.isEmpty(nowPeriodMap)){
            return;
        }
        // With no period options, any submitted period is replaced by "".
        if(CadEmptyUtils.isEmpty(comboItems)){
            List<Object> value = nowPeriodMap.get("Value");
            if(!CadEmptyUtils.isEmpty(value)){
                value.clear();
                value.add("");
                getPageCache().put("period","");
            }
        }else{
            List<Object> values = nowPeriodMap.get("Value");
            if(!CadEmptyUtils.isEmpty(values)){
                // Values are compared as-is against the option strings; "" is kept and means no
                // period, and any other value that is not offered is replaced by the first option,
                // for example "99" with options ["101","102"] becomes "101".
                Set<String> collect = comboItems.stream().map(o -> o.getValue()).collect(Collectors.toSet());
                if("".equals(values.get(0))){
                    getView().getPageCache().put("period","");
                }else{
                    if(!collect.contains(values.get(0))){
                        values.clear();
                        values.add(comboItems.get(0).getValue());
                        getView().getPageCache().put("period",comboItems.get(0).getValue());
                    }
                }
            }
        }
    }

    /**
     * Every org change also blanks the cached cost account, forcing the cost account column to
     * pick again; resetOrg restores it when it is still valid.
     */
    protected void putOrgCache(List<Object> vals) {
        getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
        getPageCache().put(COSTACCOUNT_FIELD, "");
    }

    /**
     * 获取缓存组织
     * @return
     */
    protected List<Object> getOrgCache() {
        // Returns null when nothing is cached, which callers treat as "no org chosen", unlike an
        // empty list.
        String orgId = getPageCache().get(ORG_FIELD);
        if (StringUtils.isNotEmpty(orgId)) {
            try {
                return (List<Object>)SerializationUtils.fromJsonString(orgId, List.class);
            } catch (Exception ex) {
                logger.error(ex);
                Long org = Long.parseLong(orgId);
                List<Object> list = new ArrayList<>(10);
                list.add(org);
                return list;
            }
        }
        return null;
    }

    /**
     * 获取缓存成本中心
     * @return
     */
    protected List<Object> getCostCenterCache() {
        // Reads the "costCenterIds" key, which is separate from the COSTCENTER_FIELD entry that
        // filterContainerSearchClick writes; returns null when it is empty.
        String costCenterIds = getPageCache().get("costCenterIds");
        if (StringUtils.isNotEmpty(costCenterIds)) {
            return (List)SerializationUtils.fromJsonString(costCenterIds, List.class);
        }
        return null;
    }

    /**
     * 获取缓存制造工厂
     * @return
     */
    protected List<Object> getManuOrgCache() {
        // Parses the JSON array written by filterContainerSearchClick; returns null when nothing
        // is cached.
        String manuOrgId = getPageCache().get(MANUORG_FIELD);
        if (StringUtils.isNotEmpty(manuOrgId)) {
            return (List)SerializationUtils.fromJsonString(manuOrgId, List.class);
        }
        return null;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Passes the list's current filter choices to the opened bill: the first org and first
        // factory, or "0" when none, and the cost center and cost account as cached strings, which
        // may be null.
        BillShowParameter bsp = e.getParameter();
        List<Object> orgCache = getOrgCache();
        List<Object> manuOrgCache = getManuOrgCache();
        String costCenter = getPageCache().get(COSTCENTER_FIELD);
        String costAccount = getPageCache().get(COSTACCOUNT_FIELD);
        bsp.setCustomParam(ORG_FIELD, orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? orgCache.get(0) : "0");
        bsp.setCustomParam(COSTACCOUNT_FIELD, costAccount);
        bsp.setCustomParam(MANUORG_FIELD,
                manuOrgCache != null && !CadEmptyUtils.isEmpty(manuOrgCache) ? manuOrgCache.get(0) : "0");
        bsp.setCustomParam(COSTCENTER_FIELD, costCenter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // For three entities, when a cost account is cached, CollectRangeHelper.assignCostAccount
        // is called with the first cached org, or 0 if none; any exception is logged at info level
        // so the list still binds.
        try {
            List<Object> orgCache = getOrgCache();
            Object org = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? orgCache.get(0) : "0";
            Object costAccount = getPageCache().get(COSTACCOUNT_FIELD);
            String entityId = getBillEntityId();
            if ("cad_costobject".equals(entityId) || "cad_plannedoutputbill".equals(entityId)
                    || "cad_factnedoutputbill".equals(entityId)) {
                if (costAccount != null && !CadEmptyUtils.isEmpty(costAccount.toString())) {
                    CollectRangeHelper.assignCostAccount(Long.parseLong(org.toString()), 
                                Long.parseLong(costAccount.toString()), entityId);
                }
            }
        } catch (Exception exp) {
            logger.info("成本账簿为空的数据升级失败", exp);
        }
    }

    /**
     * 获取当前制造工厂过滤条件
     * @return
     */
    protected QFilter getManuOrgQFilter() {
        // Applies only when the "manuorg" cache entry is empty and the first cached org uses
        // multiple factories; otherwise it returns null, meaning no factory restriction.
        QFilter manuOrgQf = null;
        String manuOrgId = getPageCache().get("manuorg");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(manuOrgId)) {
            List<Object> orgCache = getOrgCache();
            if (orgCache != null && !CadEmptyUtils.isEmpty(String.valueOf(orgCache.get(0)))) {
                String orgId = String.valueOf(orgCache.get(0));
                boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
                if (enableMultiFactory && !kd.bos.dataentity.utils.StringUtils.isEmpty(orgId)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                            Long.valueOf(orgId),getBillEntityId(),
                            this.getView().getFormShowParameter().getAppId());
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        // 0 is added so rows with no factory also match; with no permitted
                        // factories, only such rows match.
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
     * 获取带入的参数
     * 
     * @param key
     * @return
     */
    @Override
    protected String getCustomParam(String key) {
        // Returns null both for a missing or empty parameter and when reading it throws, so
        // callers only need a null check.
        try {
            Object pageOrg = getView().getFormShowParameter().getCustomParam(key);
            if (pageOrg == null || CadEmptyUtils.isEmpty(pageOrg.toString())) {
                return null;
            }
            return String.valueOf(pageOrg);
        } catch (Exception ex) {
            logger.error("转换报错：", ex);
            return null;
        }
    }

    /**
     * 制造费用通用过滤条件
     * @return
     */
    protected QFilter getCostCenterFilter() {
        // Applies only when no cost center is cached: rows are limited to the cached org's cost
        // centers plus 0, for example options "11" and "12" give costcenter in (11, 12, 0);
        // returns null when a cost center is cached or the org has none.
        QFilter qfCostCenter = null;
        String costCenterId = getPageCache().get(COSTCENTER_FIELD);
        if (StringUtils.isEmpty(costCenterId)) {
            // 上面没选成本中心F7下拉选项时，过滤当前组织下的成本中心
            List<Object> orgCache = getOrgCache();
            String orgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
            List<ComboItem> costCenterComboItems = getCostCenterComboItemListBy(orgId);
            if (!CollectionUtils.isEmpty(costCenterComboItems)) {
                List<Long> costCenterIds = costCenterComboItems.stream()
                        .map(s -> Long.parseLong(s.getValue()))
                        .collect(Collectors.toList());
                costCenterIds.add(0L);
                qfCostCenter = new QFilter(COSTCENTER_FIELD, "in", costCenterIds);
            }
        }
        return qfCostCenter;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // For these three entities the cost account and collection cost account number and name
        // columns are passed to ListViewUtils.hiddenListColumn.
        if ("cad_costobject".equals(getBillEntityId()) || "cad_plannedoutputbill".equals(getBillEntityId())
                || "cad_factnedoutputbill".equals(getBillEntityId())) {
            List<String> toVisibleColList = Lists.newArrayList("costaccount.number", "costaccount.name",
                "collcostaccount.number", "collcostaccount.name");
            ListViewUtils.hiddenListColumn(args, new HashSet<>(toVisibleColList));
        }

        // Only for cad_grpcostsetting opened under the "cal" app; the three listed columns go to
        // the same helper.
        if ("cad_grpcostsetting".equals(getBillEntityId())
            && "cal".equals(getView().getFormShowParameter().getAppId())) {
            List<String> toVisibleColList = Lists.newArrayList("grpcostscen", "gcorpcostaccount.name",
                "accountbook.number");
            ListViewUtils.hiddenListColumn(args, new HashSet<>(toVisibleColList));
        }

    }
}
