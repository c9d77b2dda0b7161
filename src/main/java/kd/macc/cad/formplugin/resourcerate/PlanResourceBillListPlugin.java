/*
 * Backs the plan resource bill list page: it passes the chosen accounting org, cost account,
 * production org, cost center, period and plan scheme to bills opened from the list, narrows and
 * orders the list query, and blocks create and import buttons when no accounting org is available.
 * The system import button runs a chain of checks, works out the production orgs and cost centers
 * to use, then calls the remote "importPlanResource" service inside a progress dialog. The service
 * reply is stored as JSON under the page cache key "responseInfo". closedCallBack (action
 * IMPORT_RESULT) reads that entry to show a message or a confirm box, and confirmCallBack
 * ("showReport") reads it again to open the collection report. Other buttons trace source bills,
 * open the collection report list, or show collection config schemes for the selected rows.
 */
package kd.macc.cad.formplugin.resourcerate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;

/**
 * 计划资源单列表插件
 */
public class PlanResourceBillListPlugin extends PlanOrgAndCostAccountListPlugin {
    /**
     * 引入数据返回值标识
     */
    private static final String IMPORT_RESULT = "importResult";
    /**
     * Field key of the production org filter; beforeShowBill reads it only for multi-factory orgs,
     * while importSysDataToBill always reads it.
     */
    protected static final String MANUORG = "manuorg";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 会计主体
        Long orgId = this.getSelectOrgId(ORG_FIELD);
        // Stays null unless the accounting org enables multiple factories, so a single-factory org
        // passes an empty string even if a production org is selected.
        Long manuorg = null;
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            manuorg = this.getSelectOrgId(MANUORG);
        }
        // 成本中心
        Long costcenter = this.getSelectOrgId("costcenter");
        // Null ids become empty strings so the bill always gets a string param; costaccount,
        // period and planscheme are copied from the page cache as they are and may be null.
        e.getParameter().setCustomParam("org", orgId == null ? "" : String.valueOf(orgId));
        e.getParameter().setCustomParam("costaccount", this.getPageCache().get("costaccount"));
        e.getParameter().setCustomParam("manuorg", manuorg == null ? "" : String.valueOf(manuorg));
        e.getParameter().setCustomParam("costcenter", costcenter == null ? "" : String.valueOf(costcenter));
        e.getParameter().setCustomParam("period", this.getPageCache().get("period"));
        e.getParameter().setCustomParam("planscheme", this.getPageCache().get("planscheme"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent's filters are built first and the ones below are appended to the same list.
        super.setFilter(e);
        Long orgId = this.getSelectOrgId(ORG_FIELD);
        // The production-org filter and the ordering by bizdate, then billno, both descending,
        // apply only once an accounting org is chosen; the app-id filter at the end is added in
        // every case.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            QFilter manuOrgQFilter = this.getManuOrgQFilter();
            if (manuOrgQFilter != null) {
                e.getQFilters().add(manuOrgQFilter);
            }
            // 单据日期，和单据编号
            e.setOrderBy("bizdate desc,billno desc");
        }
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        //校验核算组织
        String key = evt.getItemKey();
        List<ComboItem> orgComboItemList = new ArrayList<>(16);
        // New, import and both system import buttons are cancelled with a tip when the accounting
        // org combo has no items; every other button passes unchecked.
        if ("tblnew".equals(key)
                || "importdata".equals(key)
                || "sysimport".equals(key)
                || "sysimportcover".equals(key)) {
            orgComboItemList = this.getORGComboItemList();
            if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("不能新增，核算组织为空。", "PlanResourceBillListPlugin_0", "macc-cad-formplugin")));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 工具栏点击事件
     *
     * @param e
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        // The parent handles every key first; keys not matched below fall to default and do
        // nothing more here.
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
            //系统引入按钮
            case "sysimport":
                // 引入数据
                this.importSysDataToBill();
                break;
            //联查上游单据
            case "searchup":
                this.searchUpBill();
                break;
            case "colreport":
                this.viewColReport();
                break;
            case "searchconfig":
                this.searchConfig();
                break;
            default:
                break;
        }
    }

    /**
     * 查看归集配置方案
     */
    private void searchConfig() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With no row selected the method returns without any message.
        if (rows.size() == 0) {
            return;
        }
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        ImportServiceHelper.seachConfig(primaryKeyValues, "cad_planresource", this.getView());
    }

    /**
     * 查看归集报告
     */
    private void viewColReport() {
        // The report list is narrowed by the current app id, the selected accounting org and the
        // PLAN_RESOURCE collection object.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
        String acctOrgId = String.valueOf(this.getSelectOrgId(ORG_FIELD));
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.PLAN_RESOURCE.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("计划资源归集报告", "PlanResourceBillListPlugin_13", "macc-cad-formplugin"));
        this.getView().showForm(listShowParameter);
    }

    private void searchUpBill() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Selected bills' source ids are grouped by source bill type and one upstream view is
        // opened per type; for example rows with types A, A, B open one view for A with two ids
        // and one for B.
        if (rows.size() > 0) {
            Object[] primaryKeys = rows.getPrimaryKeyValues();
            Map<String, List<Object>> probillEntryIdMap = getProbillEntryIds(primaryKeys);
            // The map is empty when no selected bill has a non-empty source bill id, which gives
            // the tip instead of opening anything.
            if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择的记录没有来源单据号。", "PlanResourceBillListPlugin_3", "macc-cad-formplugin"));
                return;
            }
            for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
                String source = probill.getKey();
                switch (source) {
                    // Entries whose source bill type is "0" are skipped and open nothing.
                    case "0":
                        break;
                    default:
                        SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source, probill.getValue(), null);
                        break;
                }
            }
        }
    }

    /**
     * 获取上游单id与单据类型
     *
     * @param objIds
     * @return
     */
    private static Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
        Map<String, List<Object>> probillEntryIdMap = new HashMap<>(10);
        //查询上游单据
        QFilter filter = new QFilter("id", "in", objIds);
        // Only id, srcbillid and srcbilltype are read, and only for the given plan resource ids.
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_planresource", "id,srcbillid,srcbilltype", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }
        for (DynamicObject row : rows) {
            Long srcBillId = row.getLong("srcbillid");
            String srcBillType = row.getString("srcbilltype");
            if (!CadEmptyUtils.isEmpty(srcBillId)) {
                // The value collected is the source bill id, not the plan resource id; rows with
                // an empty srcbillid are left out, and equal ids under one type are kept twice.
                probillEntryIdMap.computeIfAbsent(srcBillType, key -> new ArrayList<>(10)).add(row.getLong("srcbillid"));
            }
        }
        return probillEntryIdMap;
    }

    /**
     * 引入数据核心逻辑
     */
    private void importSysDataToBill() {
        //成本会计主体，必填项
        Long orgId = this.getSelectOrgId(ORG_FIELD);
        //成本账簿，必填项
        String costAccountId = this.getPageCache().get("costaccount");
        //生产组织，可选项
        Long manuOrgId = this.getSelectOrgId(MANUORG);
        // 成本中心（多选）
        String costCenterId = this.getPageCache().get("costcenter");
        String planSchemeId = this.getPageCache().get("planscheme");
        List<Long> costCenters = new ArrayList<>(10);
        // 校验会计主体是否为空
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PlanResourceBillListPlugin_4", "macc-cad-formplugin"));
            return;
        }
        //校验成本账簿
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanResourceBillListPlugin_11", "macc-cad-formplugin"));
            return;
        }
        //启用多工厂
        Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        List<Long> manuOrgs = new ArrayList<>(10);
        // For a multi-factory org with no production org chosen, every production org the user may
        // use for this bill and app is sent; with one chosen, only that one; for other orgs the
        // list stays empty.
        if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(manuOrgId)) {
            List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            manuOrgs.addAll(userHasPermManuOrgs);
        } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuOrgId)) {
            manuOrgs.add(manuOrgId);
        }
        String multiselectcostcenters = this.getPageCache().get("multiselectcostcenters");
        List<Long> costCenterMultiSelect = null;
        List<Long> costCenterSelect = null;
        if (!StringUtils.isEmpty(multiselectcostcenters)) {
            costCenterMultiSelect = (List<Long>) SerializationUtils.fromJsonString(multiselectcostcenters, List.class);
        }
        if (!StringUtils.isEmpty(costCenterId)) {
            costCenterSelect = (List<Long>) SerializationUtils.fromJsonString(costCenterId, List.class);
        }
        // A multi-select list is used only when it has more than one entry; otherwise the
        // "costcenter" cache list; otherwise every cost center in the org's combo. For example a
        // multi-select [101] with costcenter [101] takes the second branch, while [101, 102] takes
        // both from the first.
        if (costCenterMultiSelect != null && costCenterMultiSelect.size() > 1) {
            costCenters.addAll(costCenterMultiSelect);
        } else if (!CadEmptyUtils.isEmpty(costCenterSelect)) {
            costCenters.addAll(costCenterSelect);
        } else {
            // 拿到当前核算组织下所有启用的成本中心
            List<ComboItem> comboItems = this.getCostCenterComboItemListBy(orgId + "");
            if (!CadEmptyUtils.isEmpty(comboItems)) {
                comboItems.forEach(comboItem -> costCenters.add(Long.parseLong(comboItem.getValue())));
            }
            // 如果是核算到多工厂，需判断是否维护成本中心和生产组织对应关系
            boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            // Only in the fallback branch: a multi-factory org with no cost centers in the combo
            // stops with an error, whereas a single-factory org goes on with an empty list.
            if (isEnableMultiFactory && CadEmptyUtils.isEmpty(comboItems)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系。", "PlanResourceBillListPlugin_5", "macc-cad-formplugin"));
                return;
            }
        }
        //方案判空
        if (CadEmptyUtils.isEmpty(planSchemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。", "PlanResourceBillListPlugin_12", "macc-cad-formplugin"));
            return;
        }
        //判断本期是否关账
        String errorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(Long.parseLong(planSchemeId));
        if (!CadEmptyUtils.isEmpty(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return;
        }

        // Cost centers are narrowed by the current user's data rules; the HashSet drops
        // duplicates, and the result is what both the rule lookup and the service receive.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(orgId),
                Sets.newHashSet(costCenters), "cad_planresource", this.getView().getFormShowParameter().getAppId());
        // 校验成本对象
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(orgId, 0L, enableCostCenters);
        //如果为空，提示：“没有可用的成本核算对象规则。”
        if (CadEmptyUtils.isEmpty(objRules)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本核算对象规则。", "PlanResourceBillListPlugin_6", "macc-cad-formplugin"));
            return;
        }
        //控制参数-计算归集配置方案的返回Boolean值
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(orgId, enableCostCenters, objRules);
            List<DynamicObject> collConfigs = ImportServiceHelper.getCollConfigs(orgId, Long.parseLong(costAccountId), calDimensionIds, "cad_planresource", this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的计划资源归集方案。", "PlanResourceBillListPlugin_14", "macc-cad-formplugin"));
                return;
            }
        }
        // The same random id names the progress dialog and is passed to the service, so progress
        // and errors are reported to this dialog.
        String progressId = UUID.randomUUID().toString();
        //  使用ProgressHelper进行引入
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "PlanResourceBillListPlugin_8", "macc-cad-formplugin"), () -> {
            Map<String, String> responseInfo = new HashMap<>(2);
            try {
                //调用BIZ服务引入方法
                responseInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
                        "PlanResourceService", "importPlanResource", new Object[]{orgId, Long.parseLong(costAccountId),
                                Long.parseLong(planSchemeId), enableCostCenters, manuOrgs, this.getView().getFormShowParameter().getAppId(), progressId});
            } catch (NumberFormatException e) {
                // A parse failure is turned into an "error" entry in the reply map and also shown
                // in the progress dialog.
                MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("引入失败：%s", "PlanResourceBillListPlugin_9", "macc-cad-formplugin"), e.toString()), responseInfo);
                ProgressHelper.showError(progressId, e.getMessage());
            }
            String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
            // The page cache hands the reply from the task to closedCallBack and later to
            // confirmCallBack; each import overwrites the previous entry.
            this.getPageCache().put("responseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), IMPORT_RESULT));

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The loading mask is hidden for every callback action, before the action id is checked.
        this.getView().hideLoading();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case IMPORT_RESULT:
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // With no cached reply there is nothing to show, so the method returns without
                // refreshing the list.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                // A "confirm" reply refreshes the list here because the return skips
                // showMsgAndRefresh, then asks whether to open the report, using this class as the
                // "showReport" listener.
                if ("confirm".equals(responseInfo.get("type"))) {
                    billList.refresh();
                    getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
                    return;
                }
                MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes answer acts; the colReportId comes from the reply cached by the most recent
        // import.
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "showReport":
                    String responseInfoStr = this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }
                    Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    showColReport(responseInfo.get("colReportId"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the single report by id in a new main tab, unlike viewColReport, which opens the
     * filtered report list.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("计划资源归集报告", "PlanResourceBillListPlugin_13", "macc-cad-formplugin"));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Set<String> hiddenKeys = new HashSet<>(3);
        List<IListColumn> listColumns = args.getListColumns();
        // Each column's toString() is compared with field keys; cost center, production org, bill
        // number and resource name columns are set fixed, and others are left as they are.
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costcenter.number":
                case "costcenter.name":
                case "manuorg.number":
                case "manuorg.name":
                case "billno":
                case "resource.name":
                    column.setFixed(true);
                    break;
                default:
                    break;
            }
        }
        if (!CadEmptyUtils.isEmpty(hiddenKeys)) {
            ListViewUtils.hiddenListColumn(args, hiddenKeys);
        }
    }
}
