/*
 * List plugin for the plan resource rate page. It copies the filter choices kept in the page cache
 * (org, cost account, manufacturing org, cost center, period, plan scheme) into opened bills and
 * drives two flows. The "sysimport" operation builds an MfgFeeAllocImportParam from the cache and
 * limits it to the plan scheme's last enabled periods, narrowed by the selected periods. It asks
 * for confirmation when plan allocation bills are still unconfirmed, then runs the rate
 * calculation under a plan-scheme mutex in a progress dialog. The "publish" item checks the
 * selection, opens a cost type picker, rejects overlapping published rates and publishes under a
 * distributed lock. Both background tasks hand results back through the page cache keys
 * "importresponseInfo" and "responseInfo", which closedCallBack reads.
 */
package kd.macc.cad.formplugin.resourcerate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.resourcerate.PlanResourceRatePublishService;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.business.feealloc.PlanResourceRateCalcService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;
import kd.macc.cad.formplugin.price.PriceCommon;

/**
 * <p>计划费率list插件</p>
 */
public class PlanResourceRateList extends PlanOrgAndCostAccountListPlugin {

    private Log logger = LogFactory.getLog(PlanResourceRateList.class);

    /**
     * Log service used by closedCallBack to write an operation log entry after a calculation
     * finishes.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Page-cache key whose value is the selected cost account id as a string; it is read by bill
     * opening, import and publish.
     */
    protected final static String COSTACCOUNT = "costaccount";

    /**
     * Close-callback action id of the calculation progress dialog; its handler reads the cached
     * "importresponseInfo" message.
     */
    private static final String closeBack_importResult = "importResult";

    /**
     * Close-callback action id whose return data is a list of rows carrying "currentperiod"; the
     * handler merges those periods into a new import parameter and starts the import.
     */
    private static final String closeBack_doImport = "doImport";

    /**
     * Confirm callback id for the unconfirmed-bill warning; confirmCallBack resumes the import
     * only for this id.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "CONFIRMBACK_DOUNCONFIRM";

    /**
     * Close-callback id of the target cost type picker opened by showForm; the picker's return
     * data feeds doPublish.
     */
    private static final String SELECT_PUBLISH_COSTTYPE = "select_publish_costType";

    /**
     * Close-callback id of the publish progress dialog; its handler parses the cached
     * "responseInfo" JSON.
     */
    private static final String CLOSEBACK_DOPUBLISH = "closeBack_doPublish";

    /**
     * Operation key invoked to reload the list after an import or a publish.
     */
    private static final String KEY_REFRESH = "refresh";



    /**
     * Passes the list's current filter context to the bill form as custom params, so a new or
     * opened bill starts with the same organization, cost account, cost center and period. Org and
     * cost center ids become empty strings when nothing is selected. The manufacturing org is read
     * only when the accounting org enables multiple factories; otherwise "manuorg" is sent as an
     * empty string. Cost account and period are passed as raw cache strings and may be null.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long orgId = this.getSelectOrgId(ORG_FIELD);
        Long manuorgId = null;
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) manuorgId = this.getSelectOrgId(
                "manuorg");
        e.getParameter().setCustomParam("accountorgId", orgId == null ? "" : String.valueOf(orgId));
        Long costcenter = this.getSelectOrgId("costcenter");
        e.getParameter().setCustomParam("costaccountId", this.getPageCache().get(COSTACCOUNT));
        e.getParameter().setCustomParam("costCenterId", costcenter == null ? "" : String.valueOf(costcenter));
        e.getParameter().setCustomParam("manuorg", manuorgId == null ? "" : String.valueOf(manuorgId));
        e.getParameter().setCustomParam("periodId", this.getPageCache().get("period"));
    }

    /**
     * Collects the periods chosen in the list filter. The multi-select key "periodmul" takes
     * priority: it holds a JSON array of id strings, and blank entries are skipped. Example:
     * ["101","","102"] gives [101, 102]. With no periodmul and period = "101" it gives [101]. With
     * neither key it returns an empty list, which callers treat as no period filter.
     */
    private List<Long> getPeriodSelIds() {
        List<Long> periodSelIds = new ArrayList<>(10);
        if(!CadEmptyUtils.isEmpty(this.getPageCache().get("periodmul"))) {
            List<String> list = SerializationUtils.fromJsonString(this.getPageCache().get("periodmul"), List.class);
            if (!CadEmptyUtils.isEmpty(list)) {
                for (String period : list) {
                    if (!CadEmptyUtils.isEmpty(period)) {
                        periodSelIds.add(Long.valueOf(period));
                    }
                }
            }
        }else {
            if(!CadEmptyUtils.isEmpty(this.getPageCache().get("period"))){
                Long periodSelId = Long.valueOf(this.getPageCache().get("period"));
                if (!CadEmptyUtils.isEmpty(periodSelId)) {
                    periodSelIds.add(periodSelId);
                }
            }
        }
        return periodSelIds;
    }

    /**
     * Intercepts two operation keys before the platform runs them. "sysimport" is replaced by the
     * custom calculation flow. "allocreport" checks org, cost account and plan scheme, then opens
     * the report tab. Other keys pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate =(FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        Long periodId = 0L;
        List<Long> periodIds = null;
        MfgFeeAllocImportParam importDto = null;
        switch (operateKey) {
            case "sysimport":
                // The standard operation is cancelled first, so nothing else runs even when a
                // check below fails.
                e.setCancel(true);
                importDto = getPageImportDto();
                // A null DTO means getPageImportDto has already told the user why.
                if (importDto == null)
                    break;
                // The candidate periods are the plan scheme's last enabled periods. The
                // closed-period check then runs before they are used, so a closed period stops the
                // import with its message.
                periodIds = PlanFeeAllocHelper.getPlanLastEnablePeriods(importDto.getPlanscheme());
                String errorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(importDto.getPlanscheme());
                if(!CadEmptyUtils.isEmpty(errorMsg)){
                    getView().showTipNotification(errorMsg);
                    return;
                }
                // When the scheme yields no enabled periods, the import ends without a message.
                if(!periodIds.isEmpty()){
                    List<Long> periodSelIds = getPeriodSelIds();
                    // With no period filter, every enabled period is calculated. With a filter,
                    // only the overlap is kept: enabled [101,102,103] and selected [102,104] give
                    // {102}. An empty overlap ends silently.
                    if(CadEmptyUtils.isEmpty(periodSelIds)){
                        for (Long id : periodIds) {
                            importDto.getCalcPeriodMap().put(id, getPeriodName(id));
                        }
                    }else{
                        for (Long id : periodSelIds) {
                            if(periodIds.contains(id)) {
                                importDto.getCalcPeriodMap().put(id, getPeriodName(id));
                            }
                        }
                        if(importDto.getCalcPeriodMap().isEmpty()){
                            return;
                        }
                    }
                    // isCheckData is false, so doImport first checks for unconfirmed allocation
                    // bills.
                    doImport(importDto, false);
                }
                break;
            case "allocreport":
                // The org cache value is a JSON array of org ids; only its first element is sent
                // to the report.
                String org = this.getPageCache().get(ORG_FIELD);
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "PlanResourceRateList_16", "macc-cad-formplugin", new Object[0]));
                    return;
                } else {
                    List<String> list = (List) SerializationUtils.fromJsonString(org, List.class);
                    org = (String)list.get(0);
                    String accountId = this.getPageCache().get(COSTACCOUNT);
                    if (CadEmptyUtils.isEmpty(accountId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("成本账簿不能为空。", "PlanResourceRateList_21", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    String planscheme = this.getPageCache().get("planscheme");
                    if (CadEmptyUtils.isEmpty(planscheme)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("计划方案不能为空。", "PlanResourceRateList_22", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    // The literal "9" is passed as the report's task name, together with the
                    // checked org, cost account and plan scheme.
                    this.openAllocReportPage("9",org, accountId, planscheme);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the "publish" toolbar item by checking the selection and opening the target cost
     * type picker. The publish itself happens later, in doPublish, once the picker closes. Each
     * failed check shows a message and stops.
     */
    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "publish":
                // 核算组织
                Long orgId = this.getSelectOrgId("org");
                if (CadEmptyUtils.isEmpty(orgId)) {
                    getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "PlanResourceRateList_16", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                //判断是否启用多生产组织的核算组织，校验生产组织。
                if(OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    Long manuOrgId = this.getSelectOrgId("manuorg");
                    if(CadEmptyUtils.isEmpty(manuOrgId)){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一个生产组织，不支持多生产组织数据同时发布。", "PlanResourceRateList_31", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                }
                // 成本账簿
                String costAccountId = this.getPageCache().get(COSTACCOUNT);
                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "PlanResourceRateList_21", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // 计划方案
                Long planSchemeId = CadEmptyUtils.isEmpty(this.getPageCache().get("planscheme")) ? null : Long.valueOf(this.getPageCache().get("planscheme"));
                if (CadEmptyUtils.isEmpty(planSchemeId)) {
                    getView().showTipNotification(ResManager.loadKDString("计划方案不能为空。", "PlanResourceRateList_22", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                //校验计划方案最后启用期间是否已关闭
                String errorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                if(!CadEmptyUtils.isEmpty(errorMsg)) {
                    getView().showTipNotification(errorMsg);
                    return;
                }

                //权限判断
                Long userId = RequestContext.get().getCurrUserId();
                // Permission is checked on the "cad_resourcerate" entity for a fixed permission
                // item id in the current app. When it is false, this method returns without
                // showing a message of its own.
                boolean hasBillPerm = PriceCommon.isPermItemPermission(userId, "cad_resourcerate", "47156aff000000ac", this.getView().getFormShowParameter().getAppId());
                if (!hasBillPerm){
                    return;
                }

                // 根据核算组织和成本账簿查询出成本类型
                boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                if(enableMultiFactory){
                    orgId = getSelectOrgId("manuorg");
                }
                Long calCostTypeId = CostTypeHelper.getCostTypeByOrgAndCostAccount(orgId, Long.parseLong(costAccountId), enableMultiFactory);
                // The calculation cost type is mapped to its simulated cost types, which become
                // the choices offered in the picker.
                List<Long> simCostTypeIds = CostTypeHelper.getMnCostByHs(calCostTypeId);
                showForm(simCostTypeIds);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the modal "cad_synccosttype" picker in plan-rate publish mode and passes the allowed
     * cost type ids. Its SELECT_PUBLISH_COSTTYPE close callback routes the chosen cost type to
     * doPublish.
     */
    public void showForm(List<Long> costtypeIds) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_synccosttype");
        fsp.getOpenStyle().setShowType(ShowType.Modal);//弹出模式
        fsp.setCustomParam("plan_rate_publish", "1");
        fsp.setCustomParam("publish_costtype", costtypeIds);
        fsp.setCaption(ResManager.loadKDString("发布到目标成本类型", "PlanResourceRateList_25", "macc-cad-formplugin", new Object[0]));
        fsp.setCustomParam("entityname","cad_resourcerate");
        fsp.setCloseCallBack(new CloseCallBack(this, SELECT_PUBLISH_COSTTYPE));
        this.getView().showForm(fsp);
    }

    /**
     * Opens the allocation report list in a new main tab with both filters hidden, so the custom
     * params alone decide what it shows. "isplandata" set to true marks the request as plan data.
     */
    protected void openAllocReportPage(String taskname,String orgId, String accountId, String planscheme) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname", taskname);
        showParameter.getCustomParams().put("orgId", orgId);
        showParameter.getCustomParams().put("accountId", accountId);
        showParameter.getCustomParams().put("isplandata", true);
        showParameter.getCustomParams().put("planscheme", planscheme);
        showParameter.setCaption(ResManager.loadKDString("计划费率计算报告", "PlanResourceRateList_17", "macc-cad-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Pins the bill number column so it stays visible during horizontal scrolling. A column
     * matches when its toString equals "billno", and the loop stops at the first match.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        List<IListColumn> listColumns = o.getListColumns();
        for(IListColumn column:listColumns){
            if(column.toString().equals("billno")){
                column.setFixed(true);
                break;
            }
        }
    }

    /**
     * Dispatches on the action id of every child form or progress dialog this plugin opened. The
     * loading mask is hidden first for every callback, whatever its id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        this.getView().hideLoading();
        String actionId = e.getActionId();
        MfgFeeAllocImportParam importDto = null;
        List<DynamicObject> selectData = null;
        switch (actionId) {
            case closeBack_doImport:
                // Each returned row's current period is merged into a freshly built import DTO, so
                // the periods come from the user's selection rather than from the plan scheme.
                selectData = (List<DynamicObject>)e.getReturnData();
                if(selectData == null || selectData.isEmpty()) return;
                importDto = getPageImportDto();
                if(importDto != null){
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    doImport(importDto, false);
                }
                break;
            case closeBack_importResult:
                // The calculation runs inside the progress lambda and leaves its message in the
                // page cache. When the message is null, for example after an exception, nothing is
                // logged, shown or refreshed.
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                String typeName = ResManager.loadKDString("计算", "PlanResourceRateList_23", "macc-cad-formplugin", new Object[0]);
                // A log entry of type "计算" carrying the result text is written before the message
                // is shown. The list then refreshes to show the recalculated rates.
                WriteLogUtils.writeLog(logService, RequestContext.get(), typeName, importResponseInfoStr, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                this.getView().showMessage(importResponseInfoStr);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case SELECT_PUBLISH_COSTTYPE:
                doPublish(e);
                break;
            case CLOSEBACK_DOPUBLISH:
                getView().hideLoading();
                String responseInfo = this.getPageCache().get("responseInfo");
                logger.info("计划费率发布，发布结果信息：{}", responseInfo);
                if (CadEmptyUtils.isEmpty(responseInfo)) {
                    return;
                }
                // responseInfo holds the JSON of the map returned by the publish service; its
                // "status" flag decides between the error path and the success path.
                Map<String, Object> result = (Map) SerializationUtils.fromJsonString(responseInfo, Map.class);
                boolean status = (boolean) result.get("status");

                if (!status) {
                    Object errorMsg = result.get("errMsg");
                    getView().showTipNotification(String.valueOf(errorMsg));
                } else {
                    Object tipMsg = result.get("tip");
                    // count defaults to 0 when absent. Example: count 12 with no tip shows
                    // "成功发布12条计划费率。" as a success notice. With a tip, the same text followed by
                    // the tip is shown as a tip notification.
                    int count = result.get("count") == null ? 0 : (int) result.get("count");
                    String tips = String.format(ResManager.loadKDString("成功发布%s条计划费率。", "PlanResourceRateList_26", "macc-cad-formplugin", new Object[0]), count);
                    if (tipMsg == null || CadEmptyUtils.isEmpty(String.valueOf(tipMsg))) {
                        getView().showSuccessNotification(tips);
                    } else {
                        getView().showTipNotification(tips + tipMsg);
                    }
                }
                getView().invokeOperation(KEY_REFRESH);
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the cost type picker closes; a null return means the picker closed without a
     * choice. It reads the target cost type id, the first cached org, the cost account and the
     * plan scheme. It refuses when validate finds overlapping published rates. Otherwise it takes
     * a distributed lock per target cost type and runs the publish service in a progress dialog.
     */
    private void doPublish(ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        if (data == null) {
            return;
        }

        // 目标成本类型id
        Map<String, String> returnData = (Map<String, String>) data;
        String publishCostType = returnData.get("publishcosttype");

        List<Object> orgIds = this.getOrgCache();
        Long curOrgId = Long.valueOf(orgIds.get(0).toString());
        Long costAccountId = Long.valueOf(this.getPageCache().get(COSTACCOUNT));
        Long planSchemeId = Long.valueOf(this.getPageCache().get("planscheme"));

        // validate runs before the lock is taken, so a conflict never holds the lock.
        String tip = validate(Long.parseLong(publishCostType), planSchemeId);
        if (!CadEmptyUtils.isEmpty(tip)){
            getView().showTipNotification(tip);
            return;
        }
        // The cost type row is loaded only to put its name in the lock-busy message.
        DynamicObject publishCostTypeDyn = QueryServiceHelper.queryOne("cad_costtype", "id,number,name",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(publishCostType))});

        // The lock name includes the target cost type id. Publishes to different cost types can
        // therefore run side by side, while a second publish to the same one is rejected at once
        // because tryLock does not wait.
        DLock lock = DLock.create("Publish_cad_planresource_" + publishCostType, ResManager.loadKDString("计划费率发布锁", "PlanResourceRateList_27", "macc-cad-formplugin", new Object[0]));
        boolean isLocked = lock.tryLock();
        if (!isLocked) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("计划费率正在向自制资源标准价目表的成本类型“%s”发布，请勿重复操作。", "PlanResourceRateList_28", "macc-cad-formplugin", new Object[0])
                    ,publishCostTypeDyn.getString("name")));
            return;
        }

        String progressId = UUID.randomUUID().toString();
        // The lambda releases the lock in finally, whether publish returns or throws. After an
        // exception the result carries a false status and the error text, and is still serialised
        // into "responseInfo" for the CLOSEBACK_DOPUBLISH handler.
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("发布", "PlanResourceRateList_29", "macc-cad-formplugin", new Object[0]), () -> {
            Map<String, Object> result = new HashMap<>(16);
            try {
                result = PlanResourceRatePublishService.publish(curOrgId, costAccountId, planSchemeId,
                        Long.parseLong(publishCostType), progressId);
            } catch (Exception e) {
                logger.error("计划费率发布报错：", e);
                result.put("status", false);
                result.put("errMsg", e.getMessage());
            } finally {
                if (lock != null) {
                    lock.close();
                }
            }
            logger.info("发布，count：{}", result.get("count"));
            this.getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
        }, new CloseCallBack(this.getClass().getName(), CLOSEBACK_DOPUBLISH));
    }

    /**
     * 发布校验
     */
    private String validate(long costType, Long planSchemeId) {
        // Returns an empty string when publishing may go ahead. Otherwise it returns a formatted
        // message naming the plan scheme and its start and end periods.
        String tip = "";
        QFilter planSchemeFilter = new QFilter("id", "=", planSchemeId);
        planSchemeFilter.and(new QFilter("entryentity.enabled", "=", "1"));//只能到方案下的启用期间
        planSchemeFilter.and(new QFilter("entryentity.close", "=", "0"));//未关闭
        // Loads the plan scheme joined to an enabled, unclosed entry. The row returned gives the
        // begin date of its start period and the end date of its end period, which bound the plan
        // window.
        DynamicObject planScheme = QueryServiceHelper.queryOne("cad_planscheme", "id,number,name,"
                + "entryentity.startperiod.name startperiodname,entryentity.startperiod.begindate begindate,"
                + "entryentity.endperiod.name endperiodname,entryentity.endperiod.enddate enddate ", new QFilter[]{planSchemeFilter});
        List<QFilter> qFilters = new ArrayList<>();

        // 已有目标成本类型的费率
        QFilter qFilter = new QFilter("costtype", "=", costType);
        // Both conflict checks share this filter: the target cost type and this fixed price rule
        // id.
        qFilter.and(new QFilter("pricerule", "=", 1938502639356500992L));
        qFilters.add(qFilter);

        // 计划期间开始前生效、开始后失效的费率
        QFilter timeFilter = new QFilter("effectdate", "<", planScheme.getDate("begindate"));
        timeFilter.and(new QFilter("expdate", ">", planScheme.getDate("begindate")));
        timeFilter.and(new QFilter("expdate", "<", DateUtils.getDeFaultExpDate()));
        qFilters.add(timeFilter);
        boolean exist = QueryServiceHelper.exists("cad_resourcerate",
                qFilters.toArray(new QFilter[0]));

        // Second conflict: any rate whose effective date falls in the half-open range from plan
        // begin up to, but not including, plan end.
        QFilter timeFilter2 = new QFilter("effectdate", ">=", planScheme.getDate("begindate"));
        timeFilter2.and(new QFilter("effectdate", "<", planScheme.getDate("enddate")));

        // Only the time filter is swapped; the cost type and price rule filter stays in the list
        // for the second query.
        qFilters.remove(timeFilter);
        qFilters.add(timeFilter2);//生效日期在计划期间内

        boolean exist2 = QueryServiceHelper.exists("cad_resourcerate",
                qFilters.toArray(new QFilter[0]));

        if (exist || exist2) {
            tip = String.format(ResManager.loadKDString("发布失败，自制资源标准价目表存在计划方案“%1$s/%2$s”，“%3$s-%4$s”已发布的数据，请删除后重新发布。"
                    , "PlanResourceRateList_30", "macc-cad-formplugin", new Object[0]), planScheme.getString("number"),
                    planScheme.getString("name"), planScheme.getString("startperiodname"),
                    planScheme.getString("endperiodname"));
        }

        return tip;
    }

    /**
     * Builds the calculation parameter from the page cache. It shows a tip and returns null when
     * the cost account or plan scheme is missing. For multi-factory orgs it also returns null when
     * no cost centers map to the manufacturing orgs. The entity type is fixed to
     * "cad_planbasicalloc", and the period map starts empty for callers to fill.
     */
    protected MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        importDto.setEntityType("cad_planbasicalloc");
        importDto.setAppnum(this.getView().getFormShowParameter().getAppId());
        if(CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "PlanResourceRateList_10", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        List<Object> orgIds = this.getOrgCache();
        Long curOrgid = Long.valueOf(orgIds.get(0).toString());
        Long costaccount = Long.valueOf(this.getPageCache().get(COSTACCOUNT));
        // getSelectManuOrg falls back to every permitted manufacturing org when none is selected.
        List<Long> manuorgs = getSelectManuOrg(curOrgid);
        List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIds);
        boolean isExistCostaccount = false;
        // Checks whether the cached cost account is among those offered for the cached orgs.
        for(ComboItem item:comboItems){
            if(item.getValue().equals(this.getPageCache().get(COSTACCOUNT))){
                isExistCostaccount = true;
                break;
            }
        }
        if (!isExistCostaccount || CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "PlanResourceRateList_10", "macc-cad-formplugin", new Object[0]));
            return null;
        }

        importDto.setOrg(curOrgid);
        importDto.setCostaccount(costaccount);
        importDto.setManuorg(manuorgs);
        if(CadEmptyUtils.isEmpty(this.getPageCache().get("planscheme"))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择计划方案", "PlanResourceRateList_20", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        importDto.setPlanscheme(Long.valueOf(this.getPageCache().get("planscheme")));
        //处理多生产组织
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(curOrgid);
        importDto.setEnableFactory(enableMulFactory);
        // With multi-factory enabled, cost centers are derived from the chosen manufacturing orgs.
        // If that list is empty, they come from all production orgs the user has permission for
        // under the accounting org.
        if(enableMulFactory) {
            List<Long> manuList;
            if (manuorgs.isEmpty()) {
                manuList= ImportServiceHelper.getUserHasPermProOrgsByAccOrg(curOrgid,
                        this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            }else{
                manuList = new ArrayList<>(manuorgs);
            }
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(
                    curOrgid, manuList, this.getView().getFormShowParameter().getAppId());
            if(CadEmptyUtils.isEmpty(centerIds)){
                this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系。", "PlanResourceRateList_32", "macc-cad-formplugin", new Object[0]));
                return null;
            }
            centerIds.add(0L);//空值的也加入其中
            importDto.setCostCenterIds(centerIds);
        }
        return importDto;
    }

    /**
     * Maps each returned row's "currentperiod" id to its name, keeping row order through the
     * LinkedHashMap. Rows without a period are skipped, and a repeated period keeps a single
     * entry.
     */
    protected Map<Long, String> getSelectCurrentPeriods(List<DynamicObject> returnDatas) {
        Map<Long, String> hashMap = new LinkedHashMap<>();
        final List<DynamicObject> allocSelectData = returnDatas;
        for(DynamicObject data : allocSelectData){
            DynamicObject currentperiod = data.getDynamicObject("currentperiod");
            if(currentperiod != null){
                hashMap.put(currentperiod.getLong("id"), currentperiod.getString("name"));
            }
        }
        return hashMap;
    }

    /**
     * Parses the cached "manuorg" JSON array. If it is absent or empty, or its first element is
     * null, the method returns every production org offered for the accounting org in this entity
     * and app instead. The result is never null.
     */
    private List<Long> getSelectManuOrg(Long orgId){
        List<Long> manuorg = null;
        String manuorgStr = this.getPageCache().get("manuorg");
        if (StringUtils.isNotEmpty(manuorgStr)) {
            manuorg = JSON.parseArray(manuorgStr, Long.class);
        }
        if (manuorg == null || manuorg.size() == 0 || manuorg.get(0) == null) {
            manuorg = new ArrayList<>(16);
            for(ComboItem item:ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId())){
                manuorg.add(Long.valueOf(item.getValue()));
            }
        }
        return manuorg;
    }

    /**
     * Reads the period from the bd_period cache. An unknown id gives an empty name, which appears
     * blank in confirm tips.
     */
    protected String getPeriodName(Long periodId) {
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (periodDyn != null) {
            return periodDyn.getString("name");
        }
        return "";
    }

    /**
     * Runs in two passes. With isCheckData false, each selected period is checked for plan
     * non-production, auxiliary and basic allocation bills in allocated or unallocated status. If
     * any exist, the DTO is cached as JSON and a Yes/No confirm is shown; confirmCallBack then
     * calls back with isCheckData true to skip the check. With no findings, or on the second pass,
     * it goes straight to calculation.
     */
    private void doImport(final MfgFeeAllocImportParam importDto, boolean isCheckData) {
        if(!isCheckData) {
            MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
            List<Long> errorNonPeriods = new ArrayList<Long>(10);
            List<Long> errorAuxPeriods = new ArrayList<Long>(10);
            List<Long> errorBacicPeriods = new ArrayList<Long>(10);
            for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
                // setPeriod overwrites the shared DTO on every loop, so afterwards it is left on
                // the last period; the calc period map still holds them all.
                importDto.setPeriod(periodId);
                if (service.isBillHasData(importDto, "cad_plannonprodalloc",
                        new String[]{ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()})) {
                    errorNonPeriods.add(periodId);
                }
                if (service.isBillHasData(importDto, "cad_planauxprodalloc",
                        new String[]{ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()})) {
                    errorAuxPeriods.add(periodId);
                }
                if (service.isBillHasData(importDto, "cad_planbasicalloc",
                        new String[]{ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()})) {
                    errorBacicPeriods.add(periodId);
                }
            }
            // Messages are concatenated per bill type. Example: periods named P1 and P2 with
            // non-production hits give "P1,P2计划非生产分配存在未确认的单据。" ahead of the question.
            StringBuilder msgStr = new StringBuilder();
            if (!errorNonPeriods.isEmpty()) {
                msgStr.append(getConfirmTipStr(errorNonPeriods, importDto, ResManager.loadKDString("%s计划非生产分配存在未确认的单据。", "PlanResourceRateList_12", "macc-cad-formplugin", new Object[0])));
            }
            if (!errorAuxPeriods.isEmpty()) {
                msgStr.append(getConfirmTipStr(errorAuxPeriods, importDto, ResManager.loadKDString("%s计划辅助生产分配存在未确认的单据。", "PlanResourceRateList_13", "macc-cad-formplugin", new Object[0])));
            }
            if (!errorBacicPeriods.isEmpty()) {
                msgStr.append(getConfirmTipStr(errorBacicPeriods, importDto, ResManager.loadKDString("%s计划基本生产分配存在未确认的单据。", "PlanResourceRateList_14", "macc-cad-formplugin", new Object[0])));
            }
            if (msgStr.length() > 0) {
                // The DTO is cached because the confirm reply is handled in a separate callback
                // that reads it back from the page cache.
                this.getPageCache().put("importDto", JSON.toJSONString(importDto));
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                String confirmTip = String.format(ResManager.loadKDString("%s是否确认进行计算？", "PlanResourceRateList_15", "macc-cad-formplugin", new Object[0]), msgStr.toString());
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
        }
        importPlanResourceRateData(importDto);
    }

    /**
     * Joins the period names from the calc period map with commas and substitutes them into the
     * single %s of tipMsg.
     */
    private String getConfirmTipStr(List<Long> periodIds, MfgFeeAllocImportParam importDto, String tipMsg){
        StringBuilder msg = new StringBuilder();
        for (Long periodId : periodIds) {
            if(msg.length() > 0)msg.append(",");
            msg.append(importDto.getCalcPeriodMap().get(periodId));
        }
        return String.format(tipMsg, msg.toString());
    }

    /**
     * Resumes the import only on Yes for CONFIRMBACK_DOUNCONFIRM, rebuilding the DTO from the
     * cached JSON. Exceptions are logged and not shown to the user.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if(MessageBoxResult.Yes == e.getResult() && StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
            try {
                String json = this.getPageCache().get("importDto");
                MfgFeeAllocImportParam importDto = (MfgFeeAllocImportParam) JSON.parseObject(json, MfgFeeAllocImportParam.class);
                doImport(importDto, true);
            } catch (Exception ex) {
                logger.error("导入数据出现错误", ex);
            }
        }
    }

    /**
     * 引入计划费用分配中的资源率数据
     */
    private void importPlanResourceRateData(MfgFeeAllocImportParam importDto) {
        // Takes an exclusive "planrateimport" mutex per plan scheme; a non-empty return string
        // means the mutex was not granted and is shown as an error. The calculation then runs in a
        // progress dialog. Its finally block releases the mutex under the key planschemeId +
        // "planrateimport" and clears the progress params, even on failure.
        String progressId = UUID.randomUUID().toString();
        // The plan scheme id is read again from the page cache, not from importDto.
        Long planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
        String lockErrStr =
                SimpleMutexHelper.planmfgCheckAndRequireXMutex("planrateimport", planschemeId);
        if(StringUtils.isNotEmpty(lockErrStr)) {
            this.getView().showErrorNotification(lockErrStr);
            return;
        }
        ProgressHelper.excute(this.getView(), progressId,
                ResManager.loadKDString("引入数据", "PlanResourceRateList_5", "macc-cad-formplugin", new Object[0]), () -> {
                    String msg = null;
                    try {
                        msg = new PlanResourceRateCalcService().resourceRateCalc(importDto, progressId);
                    } catch (final Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                    } finally {
                        SimpleMutexHelper.releaseXMutex("planrateimport", planschemeId + "planrateimport");
                        ProgressHelper.clearProgressParam(progressId);
                    }

                    // The result text is cached for the closeBack_importResult handler, which logs
                    // it, shows it and refreshes the list.
                    this.getPageCache().put("importresponseInfo", msg);
                }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
    }

}
