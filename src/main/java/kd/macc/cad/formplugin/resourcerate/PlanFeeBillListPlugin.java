/*
 * Backs the plan fee collection bill list (cad_planfeebill): it hands the list's org, cost center,
 * manuorg, period and scheme selections to opened bills, narrows the list query, opens source
 * bills, guards deletion and runs system import. Deletion runs beforeDoOperation, then deleteTips,
 * then confirmCallBack, with the selected ids carried in the page cache key deleteId. Import runs
 * checkAddWay, then openImportWin, then importPlanFeeBillBySys. Between those steps the page cache
 * holds costCenterIdList and centerManuMap, and the result comes back as responseInfo. The
 * sca_matallocimport modal ("form") and the progress task (importResult) report back through
 * closedCallBack.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.PlanFeeImportReport;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.PlanfeeBillImportHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * Reads page cache keys that this class never writes itself (costaccount, period, planscheme,
 * schemeId, manuorg, multiselectcostcenters), together with getSelectOrgId and ORG_FIELD from the
 * parent list plugin.
 */
public class PlanFeeBillListPlugin extends PlanOrgAndCostAccountListPlugin {

    private Log logger = LogFactory.getLog(PlanFeeBillListPlugin.class);

    private static final String KEY_REFRESH = "refresh";
    /**
     * Serves as both an operation key and the confirm callback id that confirmCallBack switches
     * on; deleteTips registers the same literal.
     */
    private static final String KEY_DELETE = "delete";


    /**
     * Action id of the progress task's close callback; closedCallBack reads the cached import
     * result under this id.
     */
    private static final String closeBack_importResult = "importResult";


    /**
     * Every custom param is a string, and a null selection becomes "", so the bill form always
     * gets a value. Manuorg is forwarded only when the selected org has multiple factories
     * enabled; otherwise it is sent as "".
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long orgId = (Long) getSelectOrgId(ORG_FIELD);
        Long manuorgId = null;
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            manuorgId = (Long) getSelectOrgId("manuorg");
        }
        e.getParameter().setCustomParam("org", (orgId == null) ? "" : String.valueOf(orgId));
        Long costcenter = getSelectOrgId("costcenter");
        e.getParameter().setCustomParam("costaccount", getPageCache().get("costaccount"));
        e.getParameter().setCustomParam("costcenter", (costcenter == null) ? "" : String.valueOf(costcenter));
        e.getParameter().setCustomParam("manuorg", (manuorgId == null) ? "" : String.valueOf(manuorgId));
        e.getParameter().setCustomParam("period", getPageCache().get("period"));
        e.getParameter().setCustomParam("planscheme", getPageCache().get("planscheme"));
    }

    /**
     * "new" and "sysimport" both go through checkAddWay, "searchup" opens source bill lists, and
     * "delete" goes to deleteTips, which may cancel the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
                checkAddWay(e, "new");
                break;
            case "sysimport":
                checkAddWay(e, "sysimport");
                break;
            case "searchup":
                ListSelectedRowCollection selectedRows = e.getListSelectedData();
                searchUpOriginalBillNew(selectedRows);
                break;
            case "delete":
                deleteTips(e);
            default:
                break;

        }

    }

    /**
     * Runs two checks in order. First, when a schemeId is cached, any selected bill whose period
     * is not a start period of that scheme cancels the delete with an error. Second, if any
     * selected bill is referenced by an allocation bill, the delete is cancelled and replaced by a
     * confirm dialog. If neither check fires, the standard delete goes ahead unchanged.
     */
    private void deleteTips(BeforeDoOperationEventArgs e) {
        List<String> pkValues = new ArrayList<>();
        List<String> billNumbers = new ArrayList<>();
        ListSelectedRowCollection selectedRows = e.getListSelectedData();
        for (ListSelectedRow listSelectedRow : selectedRows.getBillListSelectedRowCollection()) {
            String pkValue = listSelectedRow.getPrimaryKeyValue().toString();
            pkValues.add(pkValue);
            // One existence check runs per selected bill, and each check makes three queries; only
            // the bill numbers of referenced bills are collected for the prompt.
            if (checkBillExist(pkValue)) {
                billNumbers.add(listSelectedRow.getBillNo());
            }
        }

        String schemeId = getPageCache().get("schemeId");
        // With no cached schemeId the start-period check is skipped entirely.
        if(!CadEmptyUtils.isEmpty(schemeId))
        {
            List<Long>  startPeriodIds=PlanFeeAllocHelper.getPlanStartPeriods(Long.valueOf(schemeId));
            QFilter idQFilter=new QFilter("id","in",selectedRows.getPrimaryKeyValues());
            try (DataSet  queryMfg= QueryServiceHelper.queryDataSet("queryMfg",
                    "cad_planfeebill",
                    "id,period",
                    idQFilter.toArray(),
                    null)) {
            for (Row row : queryMfg) {

                // A single bill in a period outside the start periods cancels the whole selection,
                // and the return means the referenced-bill prompt is never shown.
                if(!startPeriodIds.contains(row.getLong("period")))
                {
                    e.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("不能删除不在“启用期间”中的计划费用归集单。", "PlanFeeBillListPlugin_7","macc-cad-formplugin", new Object[0]));
                    return;
                }
            }
            }
        }

        // The standard delete is cancelled here. deleteId holds every selected id, not only the
        // referenced ones, so answering Yes deletes all of them through confirmCallBack.
        if (billNumbers.size() > 0) {
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
            String confirmTip = String.format(ResManager.loadKDString("归集单%s已经生成了分配单，删除需要重新进行费用分配，确认删除？", "PlanFeeBillListPlugin_1", "macc-cad-formplugin", new Object[0]), StringUtils.join(billNumbers, ","));
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            getPageCache().put("deleteId", SerializationUtils.toJsonString(pkValues));
        }
    }

    /**
     * Returns true when any of the three plan allocation entities (auxiliary, non-production,
     * basic) has an entry whose srcbillentry.srcbill equals this bill id.
     */
    private boolean checkBillExist(String pkValue) {
        QFilter filter = new QFilter("srcbillentry.srcbill", "=", Long.parseLong(pkValue));
        boolean auxExists = QueryServiceHelper.exists("cad_planauxprodalloc", filter.toArray());
        boolean nonProExists = QueryServiceHelper.exists("cad_plannonprodalloc", filter.toArray());
        boolean basicExists = QueryServiceHelper.exists("cad_planbasicalloc", filter.toArray());
        return auxExists || nonProExists || basicExists;
    }


    /**
     * Groups the source bill ids of the selected bills by source bill type and opens one list tab
     * per type, showing exactly those bills by link query with the filters hidden. Rows with a
     * blank srcbillid are ignored. If every row is blank, a tip is shown instead.
     */
    private void searchUpOriginalBillNew(ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_planfeebill", "srcbilltype,srcbillid", new QFilter[] { idFilter });
        Map<String, Set<String>> billTypeIdsMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            final String billId = dynamicObject.getString("srcbillid");
            final String billType = dynamicObject.getString("srcbilltype");
            if (billId == null ||"".equals(billId)) {
                continue;
            }
            // A HashSet per type drops duplicate source ids shared by several selected bills.
            billTypeIdsMap.computeIfAbsent(billType, s -> new HashSet<>(16)).add(billId);
        }
        if (CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            this.getView().showTipNotification(ResManager.loadKDString("该计划费用归集没有来源单据。", "PlanFeeBillListPlugin_2", "macc-cad-formplugin", new Object[0]));
            return;
        }
        if (!CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            for (Map.Entry<String, Set<String>> billTypeEntry : billTypeIdsMap.entrySet()) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(billTypeEntry.getKey());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                for (String srcBillId : billTypeEntry.getValue()) {
                    // 处理合并的情况
                    final String[] pkIdArr = srcBillId.split("@");
                    // For example, srcbillid "101@102" adds link ids 101 and 102. Each part must
                    // be numeric, or Long.parseLong throws.
                    for (String pkId : pkIdArr) {
                        showParameter.addLinkQueryPkId(Long.parseLong(pkId));
                    }
                }
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * On Yes to the delete prompt, it reads the cached ids and deletes them straight through
     * DeleteServiceHelper, because the original delete operation was cancelled. It then refreshes
     * the list and drops deleteId. On No, nothing is deleted and deleteId stays cached until the
     * next prompt overwrites it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();

        switch (callBackId) {
            case KEY_DELETE:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    String deleteId = getPageCache().get("deleteId");
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(deleteId)) {
                        List<String> idList = (List<String>) SerializationUtils.fromJsonString(deleteId, List.class);
                        if (!CollectionUtils.isEmpty(idList)) {
                            MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_planfeebill");
                            DeleteServiceHelper.delete(dt, idList.toArray());
                            OperateOption operateOption = OperateOption.create();
                            this.getView().invokeOperation(KEY_REFRESH, operateOption);
                            this.getPageCache().remove("deleteId");
                        }
                    }
                }
                break;
        }

    }

    /**
     * Pins the column whose toString equals "billno" and stops at the first match.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        List<IListColumn> listColumns = args.getListColumns();

        for (IListColumn column : listColumns) {
            if (column.toString().equals("billno")) {
                column.setFixed(true);
                break;
            }
        }

    }

    /**
     * Adds filters only when an org is selected. With a cached cost account, it keeps bills whose
     * period belongs to that account's current period type. With no cost account, the filter id in
     * -1 makes the list empty. The manuorg filter, when non-null, is applied either way, and rows
     * sort by billno descending.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Long orgId = (Long) getSelectOrgId(ORG_FIELD);

        if (orgId != null) {
            String costAccountId = (String) getPageCache().get("costaccount");
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(costAccountId)) {
                DynamicObject currentPeriodType = PeriodHelper.getCurrentPeriodType(Long.parseLong(costAccountId));
                if (currentPeriodType != null) {
                    PeriodHelper.getPeriodItems(Long.parseLong(currentPeriodType.getPkValue().toString()));
                    QFilter periodFilter = new QFilter("period.periodtype", "=", currentPeriodType.getPkValue());
                    e.getQFilters().add(periodFilter);
                }
            }else {
                e.getQFilters().add(new QFilter("id", "in", -1));
            }

            QFilter   manuOrgQFilter= getManuOrgQFilter();
            if (manuOrgQFilter != null) {
                e.getQFilters().add(manuOrgQFilter);
            }
            e.setOrderBy("billno desc");
        }

    }


    /**
     * Only "sysimport" does work here. It stores the cost center scope for the import in the page
     * cache as costCenterIdList, and then opens the import flow. Scope is chosen in this priority:
     * several cost centers multi-selected on this page, then (when no single cost center is
     * selected) the cost centers derived from the org, and finally the single selected cost
     * center.
     */
    private void checkAddWay(BeforeDoOperationEventArgs e, String opr) {
       Long orgId = (Long) getSelectOrgId(ORG_FIELD);

        Long costCenterId = (Long) getSelectOrgId("costcenter");


        String appNum = (String) this.getView().getFormShowParameter().getAppId();

        if ("new".equals(opr)) {


        }   else if ("sysimport".equals(opr)) {

            List<Object> costCenterIdList = new ArrayList<>();
              //存在本页面多选成本中心的情况
            List<Long> costCenters= (List<Long>) SerializationUtils.fromJsonString((String) getPageCache().get("multiselectcostcenters"),List.class);
            // Only a list with more than one entry counts here; a single entry falls through to
            // the selected-cost-center path.
            if(!CadEmptyUtils.isEmpty(costCenters)&&costCenters.size()>1)
            {
                String costCenterString = SerializationUtils.toJsonString(costCenters);

                getPageCache().put("costCenterIdList", costCenterString);
                openImportWin();
                return;
            }

            if (CadEmptyUtils.isEmpty(costCenterId)) {
                 boolean enableMultiFactory=OrgHelper.isOrgEnableMultiFactory(orgId);

                 // In multi-factory mode, cost centers come from their mapping to manufacturing
                 // orgs. That is either the cached manuorg or, when none is cached, every manuorg
                 // the user has permission for under this org.
                 if(enableMultiFactory)
                 {
                     String manuOrgId = getPageCache().get("manuorg");
                     List<Long>  manuList=new ArrayList<>();
                     if(CadEmptyUtils.isEmpty(manuOrgId))
                     {
                          manuList=ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), getView().getFormShowParameter().getAppId());
                     }else{

                         manuList.add(Long.valueOf(Long.parseLong(manuOrgId)));
                     }
                     Set<Long> centerIds = new HashSet<>(16);

                     DynamicObjectCollection dynamicObjects = OrgHelper.getCenterManyByManuOrgIds(orgId, manuList, appNum);

                     if(!dynamicObjects.isEmpty())
                     {
                         Map<Long, Long> centerManuMap = new HashMap<>();
                         for (DynamicObject dynamicObject : dynamicObjects) {
                             long centerId = dynamicObject.getLong("costcenter");
                             centerIds.add(centerId);
                             centerManuMap.put(centerId,dynamicObject.getLong("manuorg"));
                         }
                         // Stored as Map.toString, for example "{11=21, 12=22}", and parsed back
                         // by mapStringToMap during import. When a cost center maps to several
                         // manuorgs, the last row read wins.
                         getPageCache().put("centerManuMap",centerManuMap.toString());

                     }
                     // With no cost-center-to-manuorg mapping, the user gets a tip and the import
                     // window never opens.
                     if(CadEmptyUtils.isEmpty(centerIds))
                     {
                         getView().showTipNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系。", "PlanFeeBillListPlugin_3", "macc-cad-formplugin", new Object[0]));

                         return ;

                     }
                     List<Object>  costCenterIds=new ArrayList<>(centerIds);
                     getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIds));


                 }else {
                     //无多工厂的情况，则取全部可用成本中心
                     List<QFilter>  filters=new ArrayList<>();
                     // Without multi-factory, the scope is every cost center the org's cost center
                     // filter allows whose status is "C" and that is enabled; 0 is appended to the
                     // queried ids.
                     filters.add(CostCenterHelper.getCostCenterFilter( orgId.longValue(),null,getView().getFormShowParameter().getAppId(),getBillEntityId()));
                     filters.add(new QFilter("status", "=", "C"));
                     filters.add(new QFilter("enable", "=", Boolean.TRUE));

                     costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",filters.toArray(new QFilter[0])  , null, -1);
                     costCenterIdList.add(0L);
                     getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
                 }

               openImportWin();

            }else   {
                costCenterIdList.add(costCenterId);
                getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
                openImportWin();
            }
        }
    }


    /**
     * Does nothing when the org has no cost accounts. With exactly one cost account, it needs
     * exactly one matching sca_startstdcost record and imports at once, without a dialog. With
     * several, it opens the sca_matallocimport modal, whose returned rows arrive in closedCallBack
     * under "form".
     */
    private void openImportWin() {
        DynamicObject startStdCost = null;
        DynamicObjectCollection costAccounts = null;
        Long orgId = getSelectOrgId(ORG_FIELD);
        String appNum = getView().getFormShowParameter().getAppId();
        costAccounts = StartCostHelper.getCostAccounts(orgId, Boolean.TRUE, appNum);
        if ( costAccounts == null || costAccounts.isEmpty()) {
            return;
        }

        if (costAccounts.size() == 1) {
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
            QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
            // The enable filter repeats the isenabled and isinit entry conditions and adds the
            // rule that the entry's cost account itself is enabled.
            QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
            enable.and("entryentity.isenabled", "=", Boolean.TRUE);
            enable.and("entryentity.isinit", "=", Boolean.TRUE);
            QFilter appNumQf = new QFilter("appnum", "=", appNum);
            QFilter[] filters = new QFilter[] {
                    orgFilter,isEnabledFilter,isInitFilter,enable,appNumQf
            };
            DynamicObject[] startStdCosts = BusinessDataServiceHelper.load("sca_startstdcost", "org,entryentity.costaccount,entryentity.isenabled,entryentity.isinit,entryentity.currentperiod", filters);
            // Zero or several start records for the org and app end the import silently.
            if( startStdCosts == null || startStdCosts.length != 1) {
              return ;
            }

            List<DynamicObject> selectData = new ArrayList<>();
            startStdCost=startStdCosts[0];
            DynamicObject org = startStdCost.getDynamicObject("org");
            DynamicObjectCollection entryEntity = startStdCost.getDynamicObjectCollection("entryentity");
            if (!CadEmptyUtils.isEmpty(entryEntity)) {
                for (DynamicObject entity : entryEntity) {
                    boolean isInit = entity.getBoolean("isinit");
                    boolean isEnabled = entity.getBoolean("isenabled");
                    //筛选已启用且已初始化的行数据
                    if (isEnabled && isInit) {
                        // Each row is built with the costaccount, currentperiod and org fields
                        // that importPlanFeeBillBySys reads, matching the rows the modal hands
                        // back.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sca_matallocimport");
                        DynamicObjectCollection costaccountlist = dynamicObject.getDynamicObjectCollection("costaccountlist");
                        DynamicObject entry = costaccountlist.addNew();
                        DynamicObject costaccount = entity.getDynamicObject("costaccount");
                        //查询当前期间
                        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                        // Entries whose cost account has no current period are left out of the
                        // import.
                        if (CadEmptyUtils.isEmpty(currentPeriod) || CadEmptyUtils.isEmpty(costaccount)) {
                            continue;
                        }
                        entry.set("costaccount", costaccount);
                        entry.set("currentperiod", PeriodHelper.getCurrentPeriod(costaccount.getLong("id")));
                        entry.set("org", org);
                        selectData.add(entry);
                    }
                }
                if (!selectData.isEmpty()) {
                    importPlanFeeBillBySys(selectData);
                }
            }
        } else {

            String manuorgId = getPageCache().get("manuorg");

            List<Object> orgIdList = new ArrayList<>(10);
            orgIdList.add(orgId);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("sca_matallocimport");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("org", orgIdList);
            fsp.setCustomParam("manuorg", manuorgId);
            fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "form"));
            this.getView().showForm(fsp);
        }

    }

    /**
     * Hides the loading mask first for every callback. For importResult, the result the progress
     * task cached is read back. Without submit or audit tips, the standard notification is shown,
     * and the list refreshes only on success. Otherwise the success text and both tips are joined
     * into one message, and the list always refreshes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case closeBack_importResult:
                String responseInfoStr = getPageCache().get("responseInfo");
                // No cached response, for example when the task never wrote one, ends the callback
                // without a message.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                ExecuteResult executeResult = (ExecuteResult) SerializationUtils.fromJsonString(responseInfoStr, ExecuteResult.class);
                String submitTip = executeResult.getSubmitTip();
                String aduitTip = executeResult.getAduitTip();
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(submitTip) && kd.bos.dataentity.utils.StringUtils.isEmpty(aduitTip)) {
                    executeResult.showNotificationSample(this.getView());
                    if(executeResult.isSuccess()){
                        getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                    }
                } else {
                    StringBuilder tip = new StringBuilder();
                    String successTip = (String) executeResult.getSuccessInfo().get("Success");
                    tip.append(successTip).append("\r\n").append(submitTip).append(aduitTip);
                    this.getView().showMessage(tip.toString());
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                }
                break;

            case "form":
                // The modal's returned rows are imported only when there is at least one.
                List<DynamicObject> selectData = (List<DynamicObject>) e.getReturnData();
                if (selectData != null && selectData.size() != 0) {
                    importPlanFeeBillBySys(selectData);
                    this.getView().invokeOperation(KEY_REFRESH);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Builds the import parameters and runs PlanfeeBillImportHelper in a progress task. paramMap
     * maps each cost account id (as a string) to its current period id, or to 0 when there is
     * none, and also carries manuorg, appnum, report and, when cached, centerManuMap. The result
     * is cached as JSON under responseInfo for closedCallBack.
     */
    private void importPlanFeeBillBySys(List<DynamicObject> selectData) {
        Map<String, Object> paramMap = new HashMap<>(16);
        Set<Long> costAccountSet = new HashSet<>(16);
        for(DynamicObject selectRow:selectData) {
            DynamicObject costaccount = selectRow.getDynamicObject("costaccount");
            costAccountSet.add(costaccount.getLong("id"));
            paramMap.put(String.valueOf(costaccount.getLong("id")), selectRow.getDynamicObject("currentperiod") == null ? 0L : selectRow.getDynamicObject("currentperiod").getLong("id"));
        }

        // The org of the first row is taken as the org for all rows.
        DynamicObject selectRow = selectData.get(0);
        Long orgId = ((DynamicObject) selectRow.getDynamicObject("org")).getLong("id");
        String manuorgId = getPageCache().get("manuorg");
        if (CadEmptyUtils.isEmpty(manuorgId)) {
            // No cached manuorg is passed as manuorg 0.
            manuorgId = "0";
        }
        paramMap.put("manuorg", Long.parseLong(manuorgId));		//生产组织
        //成本中心
        String costCenterIdListStr = getPageCache().get("costCenterIdList");
        List<Object> costCenterIdList = (List<Object>) SerializationUtils.fromJsonString(costCenterIdListStr, List.class);
        IFormView view = this.getView();
        // Collects the cost centers that the current user's data rules allow for this app and
        // cad_planfeebill within the org.
        Set<Long> dyDataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(RequestContext.get().getCurrUserId(),view.getFormShowParameter().getAppId(),"cad_planfeebill","4730fc9f000003ae", Collections.singletonList(orgId));

        // An empty rule set leaves the cost center scope as it is. Otherwise the scope is cut to
        // the allowed ids: [5, 6, 0] with rules {5} becomes [5].
        if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
            List<Object> notInDataRules=new ArrayList<>(10);
            costCenterIdList.forEach(p->{

                if(!dyDataRuleCostCenterIds.contains(Long.parseLong(p.toString())))
                {
                    notInDataRules.add(p);
                }
            });

            if(!CadEmptyUtils.isEmpty(costCenterIdList))
            {

                costCenterIdList.removeAll(notInDataRules);
            }


        }
        paramMap.put("appnum", view.getFormShowParameter().getAppId());

        PlanFeeImportReport report = initializeReport(orgId,view.getFormShowParameter().getAppId());
        String centerManuMapString = getPageCache().get("centerManuMap");

        if (centerManuMapString != null) {
            Map<Long, Long> centerManuMap = mapStringToMap(centerManuMapString);
            paramMap.put("centerManuMap", centerManuMap);

        }
        paramMap.put("report", report);
        String progressId = UUID.randomUUID().toString();

        ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("引入数据", "PlanFeeBillListPlugin_6", "macc-cad-formplugin", new Object[0]), () -> {
            ExecuteResult executeResult = new ExecuteResult();
            // A failure is reported through the progress error, and the empty ExecuteResult is
            // still serialized, so closedCallBack always finds a response. Progress params are
            // cleared either way.
            try {
                executeResult = PlanfeeBillImportHelper.importPlanFeeBillBySys(orgId, costAccountSet, costCenterIdList, paramMap, progressId);
            } catch (Exception e) {

                ProgressHelper.showError(progressId, e.getMessage());
            } finally {
                ProgressHelper.clearProgressParam(progressId);
            }
            String responseInfoStr = SerializationUtils.toJsonString(executeResult);
            getPageCache().put("responseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
        // This refresh runs right after the task starts; closedCallBack refreshes again once the
        // result is known.
        view.invokeOperation(KEY_REFRESH);

    }


    @Override
    public void initialize() {
        super.initialize();
    }


    /**
     * 根据期间返回日期
     *
     * @return id(period) date(period.enddate)
     */
    public Map<Long, String> getPeriodLastDate() {
        Map<Long, String> date = new HashMap<>(100);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,enddate", new QFilter[] {});
        if (periods.size() == 0) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject period : periods) {
            Date endDate = period.getDate("enddate");
            String format = formatter.format(endDate);
            date.put(period.getLong("id"), format);
        }
        return date;
    }

    /**
     * Adds a manuorg filter only when no manuorg is cached and the selected org has multiple
     * factories enabled. It returns null otherwise, and setFilter then adds nothing.
     */
    @Override
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        String manuOrgId = getPageCache().get("manuorg");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(manuOrgId)) {
            Long orgId =(Long) getSelectOrgId(ORG_FIELD);
           boolean enableMultiFactory= OrgHelper.isOrgEnableMultiFactory(orgId);
            if (enableMultiFactory && !CadEmptyUtils.isEmpty(orgId)) {
                List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                if(!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg))
                {
                    // Adding 0 keeps bills with manuorg 0 in the list next to those of permitted
                    // manuorgs. A user with no permitted manuorg sees only manuorg 0 bills.
                    userHasPermProOrgsByAccOrg.add(Long.valueOf(0L));
                    manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                }else{
                    manuOrgQf = new QFilter("manuorg", "=", 0L);
                }
            }
        }
        return manuOrgQf;
    }


    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);

    }




    /**
     * Fills the report with the current user, the server's current time, a generated long id, a
     * generated string id as the bill number, the org and the app, and passes it to the import
     * through paramMap.
     */
    private PlanFeeImportReport initializeReport(Long orgId, String appNum) {
        PlanFeeImportReport report = new PlanFeeImportReport();
        report.setCreator(RequestContext.get().getCurrUserId());
        report.setCreateTime(TimeServiceHelper.now());
        report.setId(ID.genLongId());
        report.setBillNo(ID.genStringId());
        report.setOrgId(orgId);
        report.setAppNum(appNum);
        return report;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "colreport":
                viewColReport();
                break;
            default:
                break;
        }
    }

    private void viewColReport() {
        // The plan fee import records its report as a fee collection report, so the fee report list
        // is opened, narrowed by the current app id and the selected accounting org.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_mfgfee_report", true, 1, false);
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", String.valueOf(this.getSelectOrgId(ORG_FIELD)));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Parses the Map.toString text that checkAddWay caches as centerManuMap. It strips the first
     * and last character, splits on commas, then splits each pair on "=", trims the parts and
     * parses both as longs. For example, "{11=21, 12=22}" gives 11→21 and 12→22.
     */
    public Map<Long, Long> mapStringToMap(String str) {
        // 去掉字符串的花括号
        str = str.substring(1, str.length() - 1);
        // 分割成单个键值对
        String[] strs = str.split(",");
        // 创建 Map 对象
        Map<Long, Long> map = new HashMap<>(16);
        // 遍历每个键值对，并添加到 Map 中
        for (String string : strs) {
            // 去掉空格并分割键和值
            String key = string.split("=")[0];
            String value = string.split("=")[1];
            String key1 = key.trim();
            String value1 = value.trim();
            map.put(Long.parseLong(key1), Long.parseLong(value1));
        }
        // 返回 Map 对象
        return map;
    }


}
