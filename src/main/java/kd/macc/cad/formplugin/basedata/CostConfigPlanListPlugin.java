/*
 * Backs the list of cost configuration plans. The chosen accounting org is kept as a JSON list
 * under the page cache key org. filterContainerInit builds the filter columns and seeds that cache
 * with a default org. filterContainerSearchClick updates the cache and re-runs the init. setFilter
 * then limits the rows to plans reachable from the cached org and the current app.
 * beforeDoOperation requires a cached org for every operation; copy needs a two-pass confirmation
 * that goes through confirmCallBack. Hyperlinks open either the plan itself or the linked cost
 * collection config, and closing that config refreshes the list.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.PermitItemEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description:核算维度配置方案列表插件
 */
public class CostConfigPlanListPlugin extends AbstractListPlugin {

    private final static String ORG = "org";

    /**
     * Holds the args from the last non-lookup filterContainerInit, so filterContainerSearchClick
     * can run the filter setup again after the org or cost bill changes. It stays null until that
     * first init.
     */
    protected FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Cancels the default hyperlink navigation. A click on the number column opens the plan
     * itself. A click on an entry's costconfig_number column opens the cost collection config
     * linked to that entry.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        final ListSelectedRow currentRow = clickEvent.getCurrentRow();
        final String fieldName = args.getFieldName();
        if ("number".equals(fieldName)) {
            // The plan's lock state under the network control key is passed to the opened bill as
            // the isLock custom parameter. The bill still always opens in edit status with the
            // right granted.
            Boolean isLock = PermissionHelper.isLock(currentRow.getPrimaryKeyValue().toString(),
                    "default_netctrl",
                    "cad_costconfigplan");
            final BillShowParameter bill = new BillShowParameter();
            bill.setFormId("cad_costconfigplan");
            bill.setCustomParam("isLock", isLock);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setPkId(Long.valueOf(currentRow.getPrimaryKeyValue().toString()));
            bill.setHasRight(true);
            bill.setStatus(OperationStatus.EDIT);
            this.getView().showForm(bill);
        }
        if ("costconfig_number".equals(fieldName)) {
            // Only entry rows carry an entry key; when it is null, nothing opens.
            Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
            if(entryPrimaryKeyValue!=null){
                // Reads the plan that owns this entry, together with the entry's config id and use
                // status and the plan's org and preset flag.
                QFilter filter = new QFilter("configinfoentity.id" , "in" , Long.parseLong(entryPrimaryKeyValue.toString()));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costconfigplan"
                        ,"preset,configinfoentity.costconfig as configId,org,configinfoentity.usestatus usestatus"
                        ,new QFilter[] {filter});
                if(dynamicObject != null){
                    long configId = dynamicObject.getLong( "configId");
                    long org = dynamicObject.getLong(  "org");
                    int useStatus = dynamicObject.getInt(  "usestatus");
                    boolean preset = dynamicObject.getBoolean(  "preset");
                    // The org chosen in the filter, read from the page cache, or 0 when none is
                    // cached.
                    long selOrg = getOrgCache() == null ? 0L : Long.parseLong(getOrgCache().get(0).toString());
                    if(!CadEmptyUtils.isEmpty(configId)){
                        BillShowParameter formShowParameter = new BillShowParameter();
                        formShowParameter.setFormId("cad_costcollectconfig");
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        formShowParameter.setPkId(configId);
                        formShowParameter.setCustomParam("parentview","costconfiglist");
                        formShowParameter.setCustomParam("type", "EDIT");
                        formShowParameter.setCustomParam("usestatus",useStatus);
                        formShowParameter.setCustomParam("preset",preset);
                        // When the config form closes, closedCallBack refreshes the list, so a use
                        // status changed there shows up.
                        formShowParameter.setCloseCallBack(new CloseCallBack(this, "change_usestatus"));
                        // The config can be edited only when the plan belongs to the org now
                        // selected. For example, plan org 200 with selected org 200 opens in EDIT,
                        // while plan org 0 with selected org 200 opens in VIEW.
                        if(org == selOrg){
                            formShowParameter.setStatus(OperationStatus.EDIT);
                        }else{
                            formShowParameter.setStatus(OperationStatus.VIEW);
                        }
                        this.getView().showForm(formShowParameter);
                    }
                }
            }
        }
    }


    /**
     * Builds the list query. The platform's main-org filter is dropped and replaced by a filter on
     * plan ids found from the cached org and its cost accounts. The result is then narrowed to the
     * current app and sorted by plan number and config number.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        e.setMainOrgQFilter(null);
        List<Object> orgCache = getOrgCache();
        if (orgCache == null) {
            // With no org cached yet, only plans whose org is 0 match.
            qFilters.add(new QFilter("org", "=", 0L));
        } else {
            long org = Long.parseLong(orgCache.get(0).toString());
            List<Long> costAccounts = CostAccountHelper.getCostAccounts(Collections.singletonList(org), false, this.getView().getFormShowParameter().getAppId());
            costAccounts.add(0L);
            Set<Long> configPlanIds = ImportServiceHelper.getConfigPlanIds(org, costAccounts, null, this.getView().getFormShowParameter().getAppId(), null);
            //如果是根组织需要获取默认数据
            if (org == 100000L && configPlanIds != null){
                // For org 100000, the org-0 plans of the current app are added to the id set, so
                // they are listed beside the org's own plans.
                QFilter filter = new QFilter("org", "=", 0L);
                filter.and("appnum" , "=" , this.getView().getFormShowParameter().getAppId());
                DynamicObjectCollection dynamicObject = QueryServiceHelper.query("cad_costconfigplan","id",new QFilter[]{filter});
                for (DynamicObject obj : dynamicObject) {
                    configPlanIds.add(obj.getLong("id"));
                }
            }

            // A null id set gives the filter id = 0, so the list is never left without an id
            // condition.
            if (configPlanIds == null) {
                qFilters.add(new QFilter("id", "=", 0L));
            } else {
                qFilters.add(new QFilter("id", "in", configPlanIds));
            }
        }

        /**
         * 列表根据appId隔离
         */
        qFilters.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        // 未开启直接材料分配参数时，过滤不包括直接材料分配成本对象的方案
        if (!CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC) && !"eca".equals(this.getView().getFormShowParameter().getAppId())) {
            // Finds preset plans whose cost bill is aca_matalloc so they can be excluded; if there
            // are none, no extra filter is added.
            QFilter qFilter = new QFilter("costbill", "=", "aca_matalloc");
            qFilter.and("preset", "=", Boolean.TRUE);
            List<Object> planIds = QueryServiceHelper.queryPrimaryKeys("cad_costconfigplan", qFilter.toArray(), null, -1);
            if (!CadEmptyUtils.isEmpty(planIds)) {
                qFilters.add(new QFilter("id", "not in", planIds));
            }

        }
        e.setOrderBy("number asc,configinfoentity.costconfig.number asc");
    }

    /**
     * Rebuilds the common filter columns for the current app. The org column gets its choices and
     * a default, the calculation method column gets its choices or is removed for sca, and the
     * cost bill column gets per-app choices. Lookup mode skips all of this, so the caller's
     * filters stay as given. filterContainerSearchClick calls this again with the stored args.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //查找模式下不进行重置
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        // Saved so that a later search click can run this method again.
        filterContainerInitArgs = args;
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        String appId = this.getView().getFormShowParameter().getAppId();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // The cache is read on every pass, so it reflects any org that resetOrg cached on an
            // earlier column.
            List<Object> orgIdList = getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Matches columns such as org.id; the calmethod and costbill checks below are prefix
            // matches without a dot.
            if (fieldName.startsWith(String.format("%s.", "org"))) {
                this.resetOrg(commonFilterColumn, orgIdList);
            }
            if (fieldName.startsWith(String.format("%s", "calmethod"))) {
                if("sca".equals(appId)){
                    // Removing through the iterator drops the column without breaking the loop
                    // over the same collection.
                    iterator.remove();
                }else {
                    this.resetCalMethod(commonFilterColumn);
                }
            }
            if (fieldName.startsWith(String.format("%s", "costbill"))) {
                // The list stays empty for any app other than sca, aca, eca or pct, and
                // resetCostBill then leaves the column's items as they are.
                List<SysParamEnum> costBills = new ArrayList<>(10);
                // 按应用设置成本单据下拉项
                if ("sca".equals(appId)) {
                    costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT, SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL,
                            SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL, SysParamEnum.COSTBILL_SCA_RESOURCEUSE, SysParamEnum.COSTBILL_SCA_MATUSECOLLECT, SysParamEnum.COSTBILL_CAD_MFGFEEBILL,SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC,SysParamEnum.SCA_DIYCOSTDRIVER,SysParamEnum.COSTBILL_ECA_PLANRESOURCE);
                } else if ("aca".equals(appId)) {
                    // 未开启直接材料分配参数时，无【直接材料分配表】
                    if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
                        // With direct material allocation on, aca offers the material allocation
                        // bill; with it off, the material use collection bill takes its place.
                        costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT, SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL,
                                SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL, SysParamEnum.COSTBILL_SCA_RESOURCEUSE, SysParamEnum.COSTBILL_ACA_MATALLOC, SysParamEnum.COSTBILL_CAD_MFGFEEBILL,SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC,SysParamEnum.SCA_DIYCOSTDRIVER);
                    } else {
                        costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT, SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL,
                                SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL, SysParamEnum.COSTBILL_SCA_RESOURCEUSE, SysParamEnum.COSTBILL_ACA_MATUSECOLLECT, SysParamEnum.COSTBILL_CAD_MFGFEEBILL,SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC,SysParamEnum.SCA_DIYCOSTDRIVER);
                    }
                } else if ("eca".equals(appId)) {
                    costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT,SysParamEnum.COSTBILL_ACA_MATALLOC,SysParamEnum.COSTBILL_CAD_MFGFEEBILL,SysParamEnum.COSTBILL_ECA_WORKHOURSFEE,SysParamEnum.SCA_DIYCOSTDRIVER);
                } else if("pct".equals(appId)){
                    costBills = Arrays.asList(SysParamEnum.COSTBILL_PCT_COSTOBJECT, SysParamEnum.COSTBILL_PCT_RESOURCEUSE, SysParamEnum.COSTBILL_PCT_MATALLOC,SysParamEnum.COSTBILL_PCT_MFGFEE,SysParamEnum.SCA_DIYCOSTDRIVER);
                }
                resetCostBill(commonFilterColumn, costBills);
            }
        }
        // The base handler runs only after the columns have been changed.
        super.filterContainerInit(args);
    }

    /**
     * Limits the F7 picker of the cost bill filter to the bill ids of the current app. These lists
     * are kept here separately from the combo lists in filterContainerInit, so changing one does
     * not change the other.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("costbill")) {
            String appId = this.getView().getFormShowParameter().getAppId();
            List<String> costBills = new ArrayList<>(10);
            if ("sca".equals(appId)) {

                costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT.getValue(), SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL.getValue(),
                        SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL.getValue(), SysParamEnum.COSTBILL_SCA_RESOURCEUSE.getValue(), SysParamEnum.COSTBILL_SCA_MATUSECOLLECT.getValue(), SysParamEnum.COSTBILL_CAD_MFGFEEBILL.getValue());

            } else if ("aca".equals(appId)) {
                // 未开启直接材料分配参数时，无【直接材料分配表】
                if (CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
                    costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT.getValue(), SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL.getValue(),
                            SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL.getValue(), SysParamEnum.COSTBILL_SCA_RESOURCEUSE.getValue(), SysParamEnum.COSTBILL_ACA_MATALLOC.getValue(), SysParamEnum.COSTBILL_CAD_MFGFEEBILL.getValue(),SysParamEnum.SCA_DIYCOSTDRIVER.getValue(),SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC.getValue());
                } else {
                    costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT.getValue(), SysParamEnum.COSTBILL_CAD_PLANNEDOUTPUTBILL.getValue(),
                            SysParamEnum.COSTBILL_CAD_FACTNEDOUTPUTBILL.getValue(), SysParamEnum.COSTBILL_SCA_RESOURCEUSE.getValue(), SysParamEnum.COSTBILL_ACA_MATUSECOLLECT.getValue(), SysParamEnum.COSTBILL_CAD_MFGFEEBILL.getValue(),SysParamEnum.SCA_DIYCOSTDRIVER.getValue(),SysParamEnum.COSTBILL_SCA_WORKQTYCOLLEC.getValue());
                }
            } else if ("eca".equals(appId)) {
                costBills = Arrays.asList(SysParamEnum.COSTBILL_CAD_COSTOBJECT.getValue(),SysParamEnum.COSTBILL_ACA_MATALLOC.getValue(),SysParamEnum.COSTBILL_CAD_MFGFEEBILL.getValue(),SysParamEnum.COSTBILL_ECA_WORKHOURSFEE.getValue());
            }else if("pct".equals(appId)){
                costBills = Arrays.asList(SysParamEnum.COSTBILL_PCT_COSTOBJECT.getValue(), SysParamEnum.COSTBILL_PCT_RESOURCEUSE.getValue(), SysParamEnum.COSTBILL_PCT_MATALLOC.getValue(),SysParamEnum.COSTBILL_PCT_MFGFEE.getValue(),SysParamEnum.SCA_DIYCOSTDRIVER.getValue());
            }
            // For an app outside the four listed, the filter is still added, with an empty list.
            QFilter idQf = new QFilter("id", "in", costBills);
            args.getQfilters().add(idQf);
        }
    }

    /**
     * Replaces the column's combo items with one item per enum, taking the caption from its name
     * and the value from its value. An empty list leaves the existing items in place.
     */
    private void resetCostBill(CommonFilterColumn commonFilterColumn, List<SysParamEnum> costBills) {
        if (CadEmptyUtils.isEmpty(costBills)) {
            return;
        }
        List<ComboItem> listComItem = commonFilterColumn.getComboItems();
        listComItem.clear();
        List<ComboItem> acctItems = new ArrayList<>(10);
        for (SysParamEnum costBill : costBills) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(costBill.getName()));
            item.setValue(costBill.getValue());
            // Skips repeated items; whether two items count as equal depends on ComboItem's
            // equals.
            if (acctItems.contains(item)) {
                continue;
            }
            acctItems.add(item);
        }
        commonFilterColumn.setComboItems(acctItems);
    }

    /**
     * Every list operation requires a cached org. Delete is then passed to the service. Copy must
     * pass permission, existence, ownership and root checks, plus a confirmation, before it goes
     * ahead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        final FormOperate formOperate = (FormOperate) e.getSource();
        final String operateKey = formOperate.getOperateKey();
        List<Object> orgCache = getOrgCache();
        if (orgCache == null) {
            // Every operation, not only delete and copy, is cancelled with a tip until an org is
            // chosen.
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostConfigPlanListPlugin_0", "macc-cad-formplugin"));
            return;
        }
        long org = Long.parseLong(orgCache.get(0).toString());
        Set<Long> ids = new HashSet<>();
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        // The set merges repeated keys when several selected rows share one plan, for example two
        // entry rows of the same plan.
        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
        }

        switch (operateKey) {
            case "delete": {
                // Passes the org, the selected plan ids, the event and the view; no checks are
                // made here before deleting.
                CostConfigService.delCostConfigByPlanBillIds(e, org, ids, this.getView());
                break;
            }
            case "copy": {
                if (CadEmptyUtils.isEmpty(org)) {
                    break;
                }
                //查看是否有权限
                final boolean permission = PermissionHelper.checkPermission(this.getView().getFormShowParameter().getAppId(), org,
                        this.getBillEntityId(), PermitItemEnum.ITEM_NEW.getKey());
                if (!permission) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“复制”权限，请联系管理员。"
                            ,"CostConfigPlanListPlugin_7", "macc-cad-formplugin"),this.getBillEntityName()));
                    e.setCancel(true);
                    return;
                }
                QFilter filter = new QFilter("id", "in", ids);
                // queryOne returns a single plan, so with several rows selected only that one is
                // checked.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costconfigplan", "org,preset", new QFilter[]{filter});
                // A plan that no longer exists shows a tip and cancels the operation.
                if (dynamicObject == null) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("复制失败，当前单据已不存在，请刷新页面。", "CostConfigPlanListPlugin_1", "macc-cad-formplugin"));
                    break;
                }
                long billOrg = dynamicObject.getLong("org");
                // Plans with org 0 are never copied.
                if (billOrg == 0) {
                    e.setCancel(true);
                    String tips = ResManager.loadKDString("当前方案不允许复制，若需修改，请在相同成本单据+成本计算方法+成本核算维度的非系统预设方案下修改。", "CostConfigPlanListPlugin_5", "macc-cad-formplugin");
                    this.getView().showTipNotification(tips);
                    return;
                }
                boolean isRoot = false;
                // The only case in which a plan of the selected org may be copied is a preset plan
                // of org 100000 viewed under org 100000. Even then, the COPY_ROOT_SCHEME parameter
                // must be on.
                if (billOrg == 100000L && org == 100000L && dynamicObject.getBoolean("preset")) {
                    isRoot = true;
                }
                if (billOrg == org && !isRoot) {
                    e.setCancel(true);
                    String tips = ResManager.loadKDString("当前组织下已有配置方案，不允许复制。", "CostConfigPlanListPlugin_2", "macc-cad-formplugin");
                    this.getView().showTipNotification(tips);
                    return;
                }

                if (isRoot && !CadBgParamUtils.getBgParamBoolean(BgParamEnum.COPY_ROOT_SCHEME)) {
                    String tips = ResManager.loadKDString("根组织的成本归集配置方案不允许复制修改，请检查查询组织是否是根组织。", "CostConfigPlanListPlugin_8", "macc-cad-formplugin");
                    e.setCancel(true);
                    this.getView().showTipNotification(tips);
                    return;
                }
                // Copy runs in two passes. The first pass shows a Yes/No box, cancels the
                // operation and marks confirmCopy in the page cache. On Yes, confirmCallBack
                // invokes copy again; this second pass finds the mark, clears it and lets the copy
                // go ahead. On No, the mark is cleared so the next attempt asks again.
                if (this.getPageCache().get("confirmCopy") == null) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
                    String confirmTip = ResManager.loadKDString("该操作将在在当前查询组织下创建新方案，现有方案将不再适用于当前组织，确认复制吗？", "CostConfigPlanListPlugin_3", "macc-cad-formplugin");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    e.setCancel(true);
                    this.getPageCache().put("confirmCopy", "true");
                    return;
                }
                this.getPageCache().remove("confirmCopy");
                // Set only on the confirmed pass, after every check has passed.
                this.getView().getPageCache().put("iscopy","true");
                break;
            }
        }
    }

    /**
     * The configs of the deleted plans are removed only once the delete has succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("delete".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            CostConfigService.realDeleteEntry(this.getView());
        }
    }

    /**
     * Only the confirmCopy callback is handled; other ids fall through without action.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        final String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmCopy": {
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // Runs copy again, which re-enters beforeDoOperation with the confirmCopy mark
                    // still set, so it skips the prompt.
                    this.getView().invokeOperation("copy", OperateOption.create());
                } else {
                    this.getPageCache().remove("confirmCopy");
                }
                break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Matches the callback set when a cost collection config was opened from a
        // costconfig_number link. The refresh reloads the rows, so a changed use status is shown.
        if ("change_usestatus".equals(e.getActionId())) {
            IListView listview = (IListView)this.getView();
            listview.refresh();
        }
    }

    /**
     * Picks the org and cost bill values out of the custom filter and caches them. It then re-runs
     * filterContainerInit, so the columns and the default org match the new choice before the base
     * search runs.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilter = filterValues.get("customfilter");
        // Without custom filter values, the method returns before the base handler is called.
        if (customFilter == null || customFilter.isEmpty()) {
            return;
        }
        for (int i = 0; i < customFilter.size(); i++) {
            Map<String, List<Object>> map = customFilter.get(i);
            List<Object> names = map.get("FieldName");
            // Only the org.id entry is read; an empty value list keeps the org cached before.
            if (String.format("%s.id", "org").equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (CadEmptyUtils.isEmpty(vals)) {
                    continue;
                }
                this.putOrgCache(vals);
                // Re-runs init with the saved args, so resetOrg sets the just-cached org as the
                // column default.
                filterContainerInit(filterContainerInitArgs);
            }
            if (String.valueOf(names.get(0)).contains("costbill.")) {
                List<Object> vals = map.get("Value");
                if (!CadEmptyUtils.isEmpty(vals)) {
                    // All chosen cost bills are stored as JSON; beforeShowBill uses them only when
                    // exactly one was chosen.
                    getPageCache().put("costbill", SerializationUtils.toJsonString(vals));
                    filterContainerInit(filterContainerInitArgs);
                }
            }
        }
        super.filterContainerSearchClick(e);
    }

    /**
     * When the search narrowed the cost bill to exactly one value, that value is passed to a bill
     * opened from the list. With no value or several values, nothing is passed.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = e.getParameter();
        String costBill = this.getPageCache().get("costbill");
        if (!CadEmptyUtils.isEmpty(costBill)) {
            List<Object> costBillList = (List<Object>) SerializationUtils.fromJsonString(costBill, List.class);
            if (!CadEmptyUtils.isEmpty(costBillList) && costBillList.size() == 1) {
                bsp.setCustomParam("costbill", costBillList.get(0));
            }
        }
    }

    /**
     * Fills the org column with the orgs offered for this entity and app. If no org was chosen
     * yet, the first offered org becomes the default and is cached, so setFilter and
     * beforeDoOperation find an org right after the first load. If no orgs are offered, the column
     * is left empty and the cache is untouched.
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listComItem = commonFilterColumn.getComboItems();
        listComItem.clear();
        List<ComboItem> acctOrgs = OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        }
        commonFilterColumn.setComboItems(acctOrgs);
        ComboItem item = acctOrgs.get(0);
        String defOrgId = item.getValue();
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            orgIdList = Collections.singletonList(defOrgId);
        }
        commonFilterColumn.setDefaultValues(orgIdList);
        /**
         * 未选组织时默认取第一个核算组织，添加缓存
         * 页面缓存key:org ,value核算组织id jsonString数组
         */
        this.putOrgCache(orgIdList);

    }

    /**
     * Replaces the calculation method choices with those for the current app. An empty result
     * leaves the column with no items, since its list was already cleared.
     */
    private void resetCalMethod(CommonFilterColumn commonFilterColumn) {
        List<ComboItem> listComItem = commonFilterColumn.getComboItems();
        listComItem.clear();
        List<ComboItem> calMethodComboItem = CostObjectHelper.getCalMthodComboItem(AppIdHelper.getCurAppNum(this.getView()));
        if (CadEmptyUtils.isEmpty(calMethodComboItem)) {
            return;
        }
        commonFilterColumn.setComboItems(calMethodComboItem);
    }

    /**
     * 获取列表实体标识
     *
     * @return 实体标识
     */
    protected String getBillEntityId() {
        // The name of the list's data entity type, used for the org choices and the copy
        // permission check.
        final IListView listView = (IListView) this.getView();
        final String typeName = listView.getListModel().getDataEntityType().getName();
        return typeName;
    }


    /**
     * Stores the org id list as JSON under the page cache key org; getOrgCache reads it back.
     */
    protected void putOrgCache(List<Object> vals) {
        this.getPageCache().put("org", SerializationUtils.toJsonString(vals));
    }

    /**
     * Returns null when nothing is cached. Callers use only the first element and parse it through
     * toString, so both a numeric id and the string id cached by resetOrg work.
     */
    protected List<Object> getOrgCache() {
        String orgId = this.getPageCache().get("org");
        if (StringUtils.isNotEmpty(orgId)) {
            return (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
        }
        return null;
    }

    /**
     * Returns the distinct primary keys of the selected rows in the billlistap control, in
     * selection order. Each key is cast to Long.
     */
    protected List<Long> getSelectIds() {
        final BillList billList = (BillList) this.getControl("billlistap");
        final ListSelectedRowCollection rows = billList.getSelectedRows();
        final List<Long> ids = new ArrayList<Long>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            final Long id = (Long) rows.get(i).getPrimaryKeyValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The form caption with the localized word loaded under CostConfigPlanListPlugin_6 removed; it
     * fills the entity name in the copy permission message.
     */
    private String getBillEntityName(){
        return ((IListView)this.getView()).getFormShowParameter().getCaption().replaceAll(ResManager.loadKDString("列表","CostConfigPlanListPlugin_6", "macc-cad-formplugin"),"");
    }
}
