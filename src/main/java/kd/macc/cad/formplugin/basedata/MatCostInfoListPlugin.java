/*
 * Backs a list of material cost records, scoping its search filters to a cost type and opening
 * standard cost reports or running maintenance actions from the toolbar. filterContainerInit and
 * filterContainerSearchClick store the chosen cost type id in the page cache under "costtype".
 * setFilter reads that id on every list query to decide whether to replace the expdate conditions
 * with an effective-period filter, and confirmCallBack reads it to upgrade key columns for that
 * cost type. The toolbar buttons run separately: one opens a report built from the selected rows,
 * and one rewrites the effective and expiry dates of four price entities in batches.
 */
package kd.macc.cad.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CalcKeyUpdateHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class MatCostInfoListPlugin extends AbstractListPlugin {

    /**
     * Used only by setFilter, to log the filter list before and after the date conditions are
     * rewritten.
     */
    private static final Log logger = LogFactory.getLog(MatCostInfoListPlugin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both report buttons go to dealTblStdCost, which uses the key to choose between the
        // drill-down and roll-up report forms; other item keys fall through without action.
        switch (itemKey){
            case "tbl_mulevel":
            case "tbl_stdcost":
                dealTblStdCost(itemKey);
                break;
            case "updatepriceeffexpdate":
                updateEffDate();
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Only the cost type fields are narrowed. The F7 picker gets the cost types CostTypeHelper
        // returns for this view's app, plus the base data control filter when one exists.
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(getView()));//添加自定义过滤类
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                e.getQfilters().add(baseDataFilter);
            }
        }
    }

    /**
     * 在查找过滤器中设置默认成本类型，默认取第一个
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // In lookup mode no defaults are set and the page cache is not written here, so setFilter
        // sees "0" unless a search click later stores a cost type.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String logLinkFilter = (String)listShowParameter.getCustomParam("logLinkFilter");
        // 如果有日志联动参数,将自定义参数设为查找默认值
        if (logLinkFilter != null && !logLinkFilter.isEmpty()) {
            try {
                JSONObject filterObj = JSON.parseObject(logLinkFilter);
                for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                    String fieldName = commonFilterColumn.getFieldName();
                    for (String key : filterObj.keySet()) {
                        if (fieldName.equals(key) || fieldName.startsWith(key + ".")) {
                            commonFilterColumn.setDefaultValue(filterObj.getString(key));
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }
            // This path always returns before the cost type default below, so the page cache stays
            // unwritten until the user clicks search.
            return;
        }
        String pageCacheCosttype = null;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first column whose field starts with "costtype." is rebuilt; the break
            // after it stops the loop whether or not any cost types were found.
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // Whatever combo items the column came with are dropped, so an empty cost type list
            // leaves the column with no choices and no default.
            listcomitem.clear();//先清空,再重新获取成本类型
            List<ComboItem> costTypes = getCostTypeComboItemList();
            if (costTypes != null && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
                ComboItem item = costTypes.get(0);
                // The first cost type in the list becomes both the visible default and the value
                // cached for setFilter, so the first query is scoped before any search click.
                commonFilterColumn.setDefaultValue(item.getValue());
                pageCacheCosttype = item.getValue();
            }
            break;
        }
        // Leaving the cache alone when no cost type was found keeps any earlier value, and
        // getCacheCostType then falls back to "0".
        if (pageCacheCosttype != null) {
            getPageCache().put("costtype", pageCacheCosttype);
        }
    }

    /**
     * 标准成本,成本类型切换后
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only the custom filter block is read; a search with no custom filters, or an empty one,
        // keeps the previously cached cost type.
        if (filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if(customfilter == null ||  customfilter.isEmpty()){
                return;
            }
            String pageCacheCosttype = null;
            // Each map holds parallel "FieldName" and "Value" lists, so the value for field j sits
            // at index j. Entries with no value are skipped, and the last "costtype.id" found
            // across all entries is the one cached.
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listValue = map.get("Value");
                if (listValue == null || listValue.size() == 0) {
                    continue;
                }
                List<Object> listFieldName = map.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("costtype.id")) {
                        pageCacheCosttype = (String) listValue.get(j);
                    }
                }
            }
            if (pageCacheCosttype != null) {
                getPageCache().put("costtype", pageCacheCosttype);
            }
        }
    }

    /**
     * 列表过滤前处理现行标识
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        logger.info("处理前e.getQFilters():{}",filters.toString());
        // The expdate conditions are always stripped first. The replacement period filter is added
        // only when the cached cost type passes isCostTypeMode, so other cost types get no date
        // restriction at all.
        Map<String, Date> dateMap = removeDateFilter(filters);
        boolean isCostType = isCostTypeMode(getCacheCostType());
        if (isCostType) {
            setEffectDateFilter(filters, dateMap);
        }
        logger.info("处理后e.getQFilters():{}",e.getQFilters().toString());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        List<IListColumn> listColumns = o.getListColumns();
        for (IListColumn column: listColumns){
            // Columns are matched by their toString() value. The four identifying columns are
            // pinned, and the version, auxiliary property and remark columns are hidden by setting
            // visibility to 0.
            switch (column.toString()){
                case "costtype.name":
                    column.setFixed(true);
                    break;
                case "currency.name":
                    column.setFixed(true);
                    break;
                case "material.number":
                    column.setFixed(true);
                    break;
                case "material.name":
                    column.setFixed(true);
                    break;
                case "matversion.name":
                    column.setVisible(0);
                    break;
                case "auxpty":
                    column.setVisible(0);
                    break;
                case "remark":
                    column.setVisible(0);
                    break;
            }
        }
    }

    /**
     * Builds one combo item per cost type, with the name as caption and the id string as value,
     * keeping the order CostTypeHelper returns. The first item is what filterContainerInit picks
     * as default.
     */
    protected List<ComboItem> getCostTypeComboItemList() {
        List<ComboItem> acctItems = new ArrayList<>();
        DynamicObject[] costTypes = CostTypeHelper.getCostType(getView());
        if (costTypes != null && costTypes.length > 0) {
            for (DynamicObject costType : costTypes) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(costType.getString("name")));
                item.setValue(costType.getString("id"));
                // An item the list already contains is skipped, so a repeated cost type appears
                // once.
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        }
        return acctItems;
    }


    private Set<Object> getSelectedRowPk(){
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Returns null rather than an empty set when nothing is selected, and dealTblStdCost
        // treats that null as the "please select" case.
        if(selectedRows == null || selectedRows.size() < 1) {
            return null;
        }
        // A set keeps each primary key once even if a row is reported twice.
        Set<Object> pkIdSet = new HashSet<>(4);
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow selectedRow = selectedRows.get(i);
            Object pkId = selectedRow.getPrimaryKeyValue();
            pkIdSet.add(pkId);
        }
        return pkIdSet;
    }

    /**
     * 按选中行打开标准成本报表
     */
    private void dealTblStdCost(String itemKey){
        // Loads the selected rows, gathers their material and dimension values into report filter
        // items, and opens one of two report forms in a new main tab. The report button key
        // decides which form and which material filter key are used.
        Set<Object> pkIdSet = this.getSelectedRowPk();
        if(pkIdSet == null){
            /**
             * 请选择要执行的数据。
             */
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","MatCostInfoListPlugin_0", "macc-cad-formplugin", new Object[0]));
            return;
        }
        //根据主键查出 匹配值
        DynamicObject[] matCostDynArr = BusinessDataServiceHelper.load("cad_matcostinfo",
                "costtype,material,configuredcode,tracknumber,project,auxpty,lot",
                new QFilter[]{new QFilter("id","in",pkIdSet)});
        // If none of the selected ids load any more, nothing opens and no message is shown.
        if(matCostDynArr == null || matCostDynArr.length < 1) {
            return;
        }
        // Every row adds its material, even when it repeats. Configured code, track number and
        // project are added only when set, so these collections can be shorter than the material
        // collection.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        DynamicObjectCollection configuredCodes = new DynamicObjectCollection();
        DynamicObjectCollection trackNumbers = new DynamicObjectCollection();
        DynamicObjectCollection projects = new DynamicObjectCollection();
        // The auxiliary property ids and lots are passed as comma-joined strings, not as
        // collections.
        String auxptys = "";
        String lots = "";
        for (DynamicObject dyn : matCostDynArr) {
            collection.add(dyn.getDynamicObject("material"));
            if (dyn.getDynamicObject("configuredcode") != null) {
                configuredCodes.add(dyn.getDynamicObject("configuredcode"));
            }
            if (dyn.getDynamicObject("tracknumber") != null) {
                trackNumbers.add(dyn.getDynamicObject("tracknumber"));
            }
            if (dyn.getDynamicObject("project") != null) {
                projects.add(dyn.getDynamicObject("project"));
            }
            // The first id becomes the string as it is, and later ids are appended after a comma.
            // For ids 11 and 12 the result is "11,12".
            if (dyn.getDynamicObject("auxpty") != null) {
                long auxptyId = dyn.getDynamicObject("auxpty").getLong("id");
                if(CadEmptyUtils.isEmpty(auxptys)){
                    auxptys = String.valueOf(auxptyId);
                }else if(!CadEmptyUtils.isEmpty(auxptyId)){
                    auxptys += ("," + auxptyId);
                }
            }
            // Lots are joined the same way. The first lot is assigned directly, even when empty,
            // and later empty lots are skipped, so lots "A", "", "B" give "A,B".
            String lot = dyn.getString("lot");
            if(CadEmptyUtils.isEmpty(lots)){
                lots = lot;
            }else if(!CadEmptyUtils.isEmpty(lot)){
                lots += ("," + lot);
            }
        }

        ReportShowParameter showParameter = new ReportShowParameter();
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        // Cost type and currency come only from the first loaded row, so rows of other cost types
        // in the selection still add materials but do not change these two items.
        filterInfo.addFilterItem("costtype", matCostDynArr[0].getDynamicObject("costtype").getPkValue());
        filterInfo.addFilterItem("currency", matCostDynArr[0].getLong("costtype.currency.masterid"));
        // The report is queried as of the current server time.
        filterInfo.addFilterItem("searchdate", TimeServiceHelper.now());
        //向下展开
        if("tbl_mulevel".equals(itemKey)){
            // The drill-down form takes its materials under "materials"; the roll-up branch below
            // passes the same collection under "material".
            filterInfo.addFilterItem("materials", collection);
            filterInfo.addFilterItem("mulconfiguredcode", configuredCodes);
            filterInfo.addFilterItem("multracknumber", trackNumbers);
            filterInfo.addFilterItem("mulprojectnumber", projects);
            filterInfo.addFilterItem("mulauxpty", auxptys);
            filterInfo.addFilterItem("mullot", lots);
            showParameter.setFormId("cad_matstdcostdown");
        }else {
            //向上汇总
            filterInfo.addFilterItem("material", collection);
            filterInfo.addFilterItem("mulconfiguredcode", configuredCodes);
            filterInfo.addFilterItem("multracknumber", trackNumbers);
            filterInfo.addFilterItem("mulprojectnumber", projects);
            filterInfo.addFilterItem("mulauxpty", auxptys);
            filterInfo.addFilterItem("mullot", lots);
            showParameter.setFormId("cad_matstdcostup");
        }

        showParameter.setQueryParam(queryParam);
        // The report opens as a new tab in the main page rather than as a modal.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 处理现行标识过滤
     */
    private void setEffectDateFilter(List<QFilter> filters, Map<String, Date> dateMap){
        // An empty map means removeDateFilter found fewer than two expdate values, so no date
        // condition is added.
        if (dateMap.isEmpty()) {
            return;
        }
        Date startDate = dateMap.get("startDate");
        // The end bound comes from DateUtils.getLastSecond on the second collected date; the start
        // date is used as it is.
        Date endDate = DateUtils.getLastSecond(dateMap.get("endDate"), 1);
        // The four branches are OR-ed. The first two match rows whose effective period spans the
        // start date. The last two match rows whose effect date falls between start and end, using
        // strict and inclusive bounds. For start S, a row effective before S and expiring after it
        // matches branch 1, and a row effective between S and the adjusted end matches branch 3.
        QFilter dateFilter1 = new QFilter("effectdate", "<", startDate).and(new QFilter("expdate", ">=", startDate));
        QFilter dateFilter2 = new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">", startDate));
        QFilter dateFilter3 = new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate", "<", endDate));
        QFilter dateFilter4 = new QFilter("effectdate", ">", startDate).and(new QFilter("effectdate", "<=", endDate));
        // The combined condition is appended to the same list the event holds, so it joins the
        // remaining filters with AND in the list query.
        filters.add(dateFilter1.or(dateFilter2).or(dateFilter3).or(dateFilter4));
    }


    /**
     * 获取缓存中的成本类型Id
     */
    private String getCacheCostType(){
        // An id of "0" stands in for "nothing cached" so callers can always parse a long. With it,
        // isCostTypeMode looks for id 0.
        String id = getPageCache().get("costtype");
        if (StringUtils.isEmpty(id)){
            return "0";
        }
        return id;
    }

    /**
     * 根据成本类型ID 判断是否是成本类型模式
     */
    private boolean isCostTypeMode(String costTypeId){
        // True only when a cad_costtype record with this id has type "0". A non-numeric cached
        // value would make Long.parseLong throw.
        QFilter filter = new QFilter("id", "=", Long.parseLong(costTypeId));
        filter.and("type", "=", "0");
        return QueryServiceHelper.exists("cad_costtype", new QFilter[]{filter});
    }

    /**
     * 删除有效日期的过滤条件
     */
    private Map<String, Date> removeDateFilter(List<QFilter>filters){
        // Every incoming filter is split with recombine(), and its pieces are put back into the
        // list except those on "expdate", whose values are collected in order.
        Map<String, Date> result = new HashMap<>(8);
        List<Date> dates = new ArrayList<>(4);
        List<QFilter> newFilters = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            // The list is rebuilt from these pieces, not from the original filter objects, so
            // filters that were combined come back as separate entries.
            List<QFilter> list = filter.recombine();
            for (QFilter fs : list) {
                String property = fs.getProperty();
                if ("expdate".equals(property)) {
                    dates.add((Date) fs.getValue());
                } else {
                    newFilters.add(fs);
                }
            }
        }
        // Only the last two expdate values are kept, taken as start and end. For values [Jan 1,
        // Jan 31] the start is Jan 1 and the end is Jan 31; a single value is dropped with nothing
        // returned.
        if (dates.size() > 1) {
            result.put("startDate", dates.get(dates.size() - 2));
            result.put("endDate", dates.get(dates.size() - 1));
        }
        // The list is changed in place because setFilter and the event share it. Without this the
        // original expdate conditions would remain next to the new period filter.
        filters.clear();
        filters.addAll(newFilters);
        return result;
    }

    /**
     * 升级关键列操作前弹出确认
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        String operateKey = formOperate.getOperateKey();
        if("updatekeycol".equals(operateKey)){
            // 弹窗参数
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
            // The operation is cancelled on every call and only a confirm box is shown. The
            // upgrade itself runs in confirmCallBack under the "confirmCopy" id.
            String confirmTip = ResManager.loadKDString("该操作将会升级当前成本类型下相关的卷算基础资料，初次升级耗时可能较长，确认升级吗？","MatCostInfoListPlugin_1", "macc-cad-formplugin", new Object[0]);
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmCopy":
                // Only a Yes answer upgrades anything; No closes the dialog silently.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    String cacheCostType = getCacheCostType();
                    // The upgrade uses the cost type cached by the filter events, or 0 when none
                    // was cached, and success is reported once the helper returns.
                    CalcKeyUpdateHelper.updateKeyColByCostType(Long.parseLong(cacheCostType));
                    String s = ResManager.loadKDString("升级成功。", "MatCostInfoListPlugin_2", "macc-cad-formplugin", new Object[0]);
                    getView().showSuccessNotification(s);
                }
                break;
        }
    }

    private void updateEffDate() {
        // Normalises effective and expiry dates on four price entities inside one new transaction,
        // then reports success. Each entity follows the same pattern: query matching ids, then
        // load and update them in batches.
        TXHandle tx = TX.requiresNew();
        try {
            // Only prices whose cost type has type "1" are touched, and each entity excludes its
            // own manual price rule id, so manually priced rows keep their dates.
            QFilter costTypeFilter = new QFilter("costtype.type", "=", "1");
            QFilter ruleFilter = new QFilter("pricerule", "!=", PriceRuleConstants.PUR_MANUALLY_ID);
            DynamicObjectCollection prices = QueryServiceHelper.query("cad_purprices", "costtype.name,costtype.type,id",
                    new QFilter[]{costTypeFilter, ruleFilter});
            List<Long> puriceIds = DynamicObjectHelper.getIdList(prices, "id");
            // Ids are processed in batches of 10000, each loaded, rewritten and saved on its own;
            // 25000 ids give batches of 10000, 10000 and 5000.
            Lists.partition(puriceIds, 10000).forEach(puriceIdList -> {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_purprices",
                        "effectdate,expdate",
                        new QFilter[]{new QFilter("id", "in", puriceIdList)});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date effectdate = dynamicObject.getDate("effectdate");
                    Date expdate = dynamicObject.getDate("expdate");
                    // Both dates are moved to the start of their day, except that an expiry date
                    // equal to DateUtils' default expiry date is left unchanged.
                    if (DateUtils.getDeFaultExpDate().equals(expdate)) {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                    } else {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                        dynamicObject.set("expdate", DateUtils.getDayStartTime(expdate));
                    }
                }
                // Each batch is saved before the next one loads, so the rows of one batch are in
                // memory at a time.
                SaveServiceHelper.update(dynamicObjects);
            });

            // The outsourcing price, outsourced resource and self resource rate passes below reuse
            // the cost type filter and swap in each entity's own manual rule id.
            ruleFilter = new QFilter("pricerule", "!=", PriceRuleConstants.OUTPRI_MANUALLY_ID);
            DynamicObjectCollection outPrices = QueryServiceHelper.query("cad_outsourceprice", "id",
                    new QFilter[]{costTypeFilter, ruleFilter});
            List<Long> outPriceIds = DynamicObjectHelper.getIdList(outPrices, "id");
            Lists.partition(outPriceIds, 10000).forEach(outPriceIdList -> {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_outsourceprice",
                        "effectdate,expdate",
                        new QFilter[]{new QFilter("id", "in", outPriceIdList)});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date effectdate = dynamicObject.getDate("effectdate");
                    Date expdate = dynamicObject.getDate("expdate");
                    if (DateUtils.getDeFaultExpDate().equals(expdate)) {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                    } else {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                        dynamicObject.set("expdate", DateUtils.getDayStartTime(expdate));
                    }
                }
                SaveServiceHelper.update(dynamicObjects);
            });

            ruleFilter = new QFilter("pricerule", "!=", PriceRuleConstants.OUTRES_MANUALLY_ID);
            DynamicObjectCollection resourceOuts = QueryServiceHelper.query("cad_resourceout", "id",
                    new QFilter[]{costTypeFilter, ruleFilter});
            List<Long> resourceOutIds = DynamicObjectHelper.getIdList(resourceOuts, "id");
            Lists.partition(resourceOutIds, 10000).forEach(resourceOutIdList -> {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_resourceout",
                        "effectdate,expdate",
                        new QFilter[]{new QFilter("id", "in", resourceOutIdList)});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date effectdate = dynamicObject.getDate("effectdate");
                    Date expdate = dynamicObject.getDate("expdate");
                    if (DateUtils.getDeFaultExpDate().equals(expdate)) {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                    } else {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                        dynamicObject.set("expdate", DateUtils.getDayStartTime(expdate));
                    }
                }
                SaveServiceHelper.update(dynamicObjects);
            });

            ruleFilter = new QFilter("pricerule", "!=", PriceRuleConstants.SELFRES_MANUALLY_ID);
            DynamicObjectCollection resourceRates = QueryServiceHelper.query("cad_resourcerate", "id",
                    new QFilter[]{costTypeFilter, ruleFilter});
            List<Long> resourceRateIds = DynamicObjectHelper.getIdList(resourceRates, "id");
            Lists.partition(resourceRateIds, 10000).forEach(resourceRateIdList -> {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_resourcerate",
                        "effectdate,expdate",
                        new QFilter[]{new QFilter("id", "in", resourceRateIdList)});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date effectdate = dynamicObject.getDate("effectdate");
                    Date expdate = dynamicObject.getDate("expdate");
                    if (DateUtils.getDeFaultExpDate().equals(expdate)) {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                    } else {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                        dynamicObject.set("expdate", DateUtils.getDayStartTime(expdate));
                    }
                }
                SaveServiceHelper.update(dynamicObjects);
            });
            // The success message shows after all four entities are processed and is still inside
            // the transaction block.
            String s = ResManager.loadKDString("升级成功。", "MatCostInfoListPlugin_2", "macc-cad-formplugin", new Object[0]);
            getView().showSuccessNotification(s);
        } catch (Throwable ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }

    }

}
