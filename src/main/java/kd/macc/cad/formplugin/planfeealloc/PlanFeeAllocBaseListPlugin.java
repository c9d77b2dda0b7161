/*
 * Backs the plan fee allocation list pages: it checks toolbar operations before they run, handles
 * results handed back through the page cache when a child form closes, builds import parameters
 * from the user's selections, and narrows the list by production organisation. All methods share
 * page cache keys such as "costaccount", "planscheme", "manuorg", "period", "periodmul",
 * "responseInfo" and "importresponseInfo", plus the accounting org cache from the parent plugin.
 * The order is fixed: beforeItemClick validates or cancels an operation. When the result form
 * closes with one of the CLOSEBACK_*RESULT action ids, closedCallBack reads the serialized result
 * from the cache, shows messages, writes an operation log and refreshes the list.
 */
package kd.macc.cad.formplugin.planfeealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * @desc: 计划费用分配列表插件基类
 */
public class PlanFeeAllocBaseListPlugin extends PlanOrgAndCostAccountListPlugin {

    /**
     * Fetched once per plugin instance from ServiceFactory and used only by insertOperLog.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    /**
     * 分配执行后执行回调
     */
    public static final String CLOSEBACK_ALLOCRESULT = "allocResult";

    /**
     * 确认执行后执行回调
     */
    public static final String CLOSEBACK_CONFIRMRESULT = "confirmResult";

    /**
     * 反确认执行后执行回调
     */
    public static final String CLOSEBACK_UNCONFIRMRESULT = "unconfirmResult";



    /**
     * 归集结果返回
     */
    public static final String CLOSEBACK_IMPORTRESULT = "importResult";

    /**
     * 归集
     */
    public static final String CLOSEBACK_IMPORTSELECT = "importselect";

    /**
     * 分配
     */
    public static final String CLOSEBACK_ALLOCSELECT = "allocselect";

    /**
     * 确认
     */
    public static final String CLOSEBACK_CONFIRMSELECT = "confirmselect";

    /**
     * 反确认
     */
    public static final String CLOSEBACK_UNCONFIRMSELECT = "unconfirmselect";

    /**
     * Operation keys; the same literals appear as case labels in beforeItemClick, and
     * insertOperLog maps them to localized names.
     */
    public static final String OP_IMPORTCOLLC = "importcollc";

    public static final String OP_ALLOCATION = "allocation";

    /**
     * The confirm and unconfirm keys carry an "op_" prefix, while permItemCheck is called with the
     * shorter types "confirm" and "unconfirm" and maps them back to these keys for logging.
     */
    public static final String OP_CONFIRM = "op_confirm";

    public static final String OP_UNCONFIRM = "op_unconfirm";

    /**
     * Invoked on the view after a result callback has been handled, so the list reloads with the
     * new document states.
     */
    public static final String KEY_REFRESH = "refresh";

    /**
     * Turns an operation key and a result code into a log entry. A known key becomes its localized
     * name, and any other value, such as an already localized name from closedCallBack, is logged
     * unchanged. For example, ("allocation", "00") logs the name 分配 with the text 分配成功。.
     */
    public void insertOperLog(String opType, String checkType) {
        String typeName = opType;
        switch (opType) {
            case OP_IMPORTCOLLC:
                typeName = ResManager.loadKDString("引入", "PlanFeeAllocBaseListPlugin_22", "macc-cad-formplugin");
                break;
            case OP_ALLOCATION:
                typeName = ResManager.loadKDString("分配", "PlanFeeAllocBaseListPlugin_18", "macc-cad-formplugin");
                break;
            case OP_CONFIRM:
                typeName = ResManager.loadKDString("确认", "PlanFeeAllocBaseListPlugin_19", "macc-cad-formplugin");
                break;
            case OP_UNCONFIRM:
                typeName = ResManager.loadKDString("反确认", "PlanFeeAllocBaseListPlugin_20", "macc-cad-formplugin");
                break;
        }

        // Only "00" and "01" get a success or failure suffix after the operation name; any other
        // checkType, such as the import message text or a permission-denied tip, is logged as the
        // description verbatim.
        String checkName = checkType;
        switch (checkType) {
            case "00":
                checkName = ResManager.loadKDString("成功。", "PlanFeeAllocBaseListPlugin_32", "macc-cad-formplugin");
                checkName = typeName+checkName;
                break;
            case "01":
                checkName = ResManager.loadKDString("失败。", "PlanFeeAllocBaseListPlugin_33", "macc-cad-formplugin");
                checkName = typeName+checkName;
                break;
        }
        // The log is tagged with this list's bill entity id and the current app number taken from
        // the view.
        WriteLogUtils.writeLog(logService, RequestContext.get(), typeName,
                checkName, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
    }

    /**
     * Setting cancel on the event stops the toolbar operation; every branch that cancels also
     * shows a tip, except the permission branches, where permItemCheck shows its own error.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        List<Long> ids = null;
        Long planSchemeId;
        switch (evt.getOperationKey()) {
            // All four voucher operations share one rule: every selected row must have bill status
            // "C". The loop returns and lets the operation go ahead when it runs out of rows,
            // including when nothing is selected, and leaves at the first row with another status.
            // For example, with rows C, C, A it stops at the third row and cancels.
            case "previewvoucher":
            case "tracevoucher":
            case "deletevoucher":
            case "generatevoucher":
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selRowCols = billList.getSelectedRows();
                Iterator iterator = selRowCols.iterator();
                ListSelectedRow row;
                // 存在未确认的单据时提示
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                    row = (ListSelectedRow) iterator.next();
                } while(StringUtils.equals("C", row.getBillStatus()));
                this.getView().showTipNotification(ResManager.loadKDString("操作失败，请选择已确认的单据。", "PlanFeeAllocBaseListPlugin_0", "macc-cad-formplugin"));
                evt.setCancel(true);
                break;
            // Import needs both a cost account and a plan scheme in the page cache; unlike
            // allocation, its closed-period check runs regardless of the list selection.
            case "importcollc":
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿",
                        "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("planscheme"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择计划方案",
                        "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    return;
                }

                // 检查计划最新启用期间是否已关账
                planSchemeId = Long.valueOf(this.getPageCache().get("planscheme"));
                // The helper's answer is treated as an error text: any non-empty message cancels
                // the operation and is shown as is.
                String errorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                if (!CadEmptyUtils.isEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                    evt.setCancel(true);
                    return;
                }
                break;

            // Allocation runs the closed-period check only when no rows are selected; with a
            // selection, the operation goes ahead after the cache checks alone.
            case "allocation":
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿",
                        "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("planscheme"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择计划方案",
                        "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // The selected ids are used here only to test for emptiness.
                ids = this.getSelectIds();
                planSchemeId = Long.valueOf(this.getPageCache().get("planscheme"));
                if (ids.isEmpty()) {
                    // 检查计划最新启用期间是否已关账
                    String allocErrorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                    if (!CadEmptyUtils.isEmpty(allocErrorMsg)) {
                        this.getView().showTipNotification(allocErrorMsg);
                        evt.setCancel(true);
                        return;
                    }
                }
                break;
            // Confirm first checks the permission item for the current accounting org, then
            // repeats the cost account, plan scheme and closed-period checks used for allocation.
            case "op_confirm":
                if (!this.permItemCheck("confirm", getBillEntityId(), "4730fc9f000000ad", "sca")) {
                    evt.setCancel(true);
                    return;
                } else {
                    if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿",
                            "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    if (CadEmptyUtils.isEmpty(this.getPageCache().get("planscheme"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择计划方案",
                            "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    ids = this.getSelectIds();
                    planSchemeId = Long.valueOf(this.getPageCache().get("planscheme"));
                    // 检查计划最新启用期间是否已关账
                    if (ids.isEmpty()) {
                        String confirmErrorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                        if (!CadEmptyUtils.isEmpty(confirmErrorMsg)) {
                            this.getView().showTipNotification(confirmErrorMsg);
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
                break;

            case "op_unconfirm":
                // Unconfirm reads the selection before the permission check but follows the same
                // sequence as confirm afterwards.
                ids = this.getSelectIds();
                if (!this.permItemCheck("unconfirm", getBillEntityId(), "1GPB1I7J+IT0", "sca")) {
                    evt.setCancel(true);
                    return;
                } else {
                    if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿",
                            "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
                        evt.setCancel(true);
                        return;
                    } else if (CadEmptyUtils.isEmpty(this.getPageCache().get("planscheme"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择计划方案",
                            "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    // Long.valueOf on the cached strings expects numeric ids; the emptiness checks
                    // just above ensure a value is present.
                    Long costaccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                    planSchemeId = Long.valueOf(this.getPageCache().get("planscheme"));
                    // 检查计划最新启用期间是否已关账
                    if (ids.isEmpty()) {
                        String unConfirmErrorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                        if (!CadEmptyUtils.isEmpty(unConfirmErrorMsg)) {
                            this.getView().showTipNotification(unConfirmErrorMsg);
                            evt.setCancel(true);
                            return;
                        }
                    }

                }
                break;
        }

    }

    /**
     * Dispatches on the action id of the closed child form; unknown action ids are ignored after
     * the parent plugin's handling.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

        switch (actionId) {
        	// Allocation, confirm and unconfirm results share one path; when the cache holds no
        	// "responseInfo" the callback returns without showing anything or refreshing.
        	case CLOSEBACK_ALLOCRESULT:
            case CLOSEBACK_CONFIRMRESULT:
            case CLOSEBACK_UNCONFIRMRESULT:
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                // The cached JSON is turned back into an MfgAllocResult carrying the verify
                // messages and the allocation status.
                MfgAllocResult allocResult = (MfgAllocResult)SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                String opertionName = ResManager.loadKDString("分配","PlanFeeAllocBaseListPlugin_18", "macc-cad-formplugin");
                // These literals equal CLOSEBACK_CONFIRMRESULT and CLOSEBACK_UNCONFIRMRESULT, so
                // the displayed name follows the action id, with allocation as the default.
                if (actionId.equals("confirmResult")) {
                    opertionName = ResManager.loadKDString("确认","PlanFeeAllocBaseListPlugin_19", "macc-cad-formplugin");
                } else if(actionId.equals("unconfirmResult")) {
                    opertionName = ResManager.loadKDString("反确认","PlanFeeAllocBaseListPlugin_20", "macc-cad-formplugin");
                }

                // Confirm and unconfirm with no verify messages get only a short success notice;
                // allocation always goes through viewAllocResult, so its status-based notice is
                // always shown.
                if(CadEmptyUtils.isEmpty(allocResult.getVerifyMsgs())
                    && (actionId.equals(CLOSEBACK_CONFIRMRESULT)||actionId.equals(CLOSEBACK_UNCONFIRMRESULT))) {
                    String operationName = String.format(
                        ResManager.loadKDString("“%s”操作成功","PlanFeeAllocBaseListPlugin_21", "macc-cad-formplugin"), opertionName);
                    this.getView().showSuccessNotification(operationName);
                } else {
                    viewAllocResult(allocResult, this.getView(), opertionName);
                }
                // The localized operation name is passed as the key, so insertOperLog's key switch
                // does not match and the name is logged as is; "00" means no verify messages, and
                // anything else logs a failure.
                if(CadEmptyUtils.isEmpty(allocResult.getVerifyMsgs())){
                	insertOperLog(opertionName,"00");
				}else{
					insertOperLog(opertionName,"01");
				}
                this.getView().invokeOperation(KEY_REFRESH);
                break;
            // Import results arrive as a list of ExecuteResult; each successful one adds text to
            // one combined message, and each failed one adds rows to a details table.
            case CLOSEBACK_IMPORTRESULT:
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                List<ExecuteResult> results = SerializationUtils.fromJsonStringToList(importResponseInfoStr, ExecuteResult.class);
                StringBuilder sbSucMsg = new StringBuilder();
                List<String[]> errorList = Lists.newArrayList();
                String operateName = ResManager.loadKDString("引入","PlanFeeAllocBaseListPlugin_22", "macc-cad-formplugin");
                for (ExecuteResult result : results) {
                    if (result.isSuccess()) {

                        //获得success需要特殊处理
                        String successTip = result.getSuccessInfo().get("Success");
                        sbSucMsg.append(result.getPeriodName());
                        if (StringUtils.isEmpty(successTip)) {
                            if(result.getSuccessQty()>0){
                                String successMsg = ResManager.loadKDString("成功生成%s张单据。","PlanFeeAllocBaseListPlugin_23", "macc-cad-formplugin");
                                sbSucMsg.append(String.format(successMsg, result.getSuccessQty()));
                                sbSucMsg.append("\r\n");
                            }else{
                                sbSucMsg.append(ResManager.loadKDString("未找到符合条件的数据。","PlanFeeAllocBaseListPlugin_24", "macc-cad-formplugin"));
                                sbSucMsg.append("\r\n");
                            }
                        } else {
                            sbSucMsg.append(successTip);
                            sbSucMsg.append("\r\n");
                        }


                        // Successful results skip the failure handling below.
                        continue;
                    }
                    // A failed result with no false info adds nothing; otherwise only the first
                    // entry of its false info map is examined.
                    if (result.getFalseInfo().isEmpty()) {
                        continue;
                    }
                    Map.Entry<String, String> info = result.getFalseInfo().entrySet().iterator().next();
                    // An "Error" entry longer than 50 characters or containing a line break is
                    // expanded into one row per errorInfo item when that set is non-empty. For
                    // example, a 60-character message with three errorInfo items gives three rows,
                    // each prefixed with the period name. A "False" entry becomes a single row at
                    // level "Info", and entries under any other key are dropped.
                    if ("Error".equals(info.getKey())) {
                        //错误详情显示到提示信息
                        if (info.getValue().contains("\r\n") || info.getValue().length() > 50) {
                            Set<String> errorInfo = result.getErrorInfo();
                            if (CadEmptyUtils.isEmpty(errorInfo)) {
                                errorList.add(new String[]{operateName, "Error", result.getPeriodName() + info.getValue()});
                            } else {
                                errorInfo.forEach(s -> errorList.add(new String[]{operateName, "Error", result.getPeriodName() + s}));
                            }
                        } else {
                            errorList.add(new String[]{operateName, "Error", result.getPeriodName() + info.getValue()});

                        }
                    } else if ("False".equals(info.getKey())) {
                        errorList.add(new String[]{operateName, "Info", result.getPeriodName() + info.getValue()});
                    }
                }
                // Successes and failures can both appear from one import, so the message and the
                // details box may be shown together, each with its own log entry.
                if (sbSucMsg.length() > 0) {
                    this.getView().showMessage(sbSucMsg.toString());
                    insertOperLog(OP_IMPORTCOLLC,sbSucMsg.toString());
                }
                if (!errorList.isEmpty()) {
                    MessgeBoxUtils.showDetailsMessageBox(this.getView(), operateName,
                        ResManager.loadKDString("引入失败","PlanFeeAllocBaseListPlugin_25", "macc-cad-formplugin"), errorList);
                    insertOperLog(OP_IMPORTCOLLC,ResManager.loadKDString("引入失败","PlanFeeAllocBaseListPlugin_25", "macc-cad-formplugin"));
                }
                // Refreshes the list even when the import produced neither messages nor errors.
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
        }
    }

    /**
     * 分配报告查询
     *
     * @param taskname 任务名称
     * @param orgId    核算组织ID
     * @param accountId    成本账簿
     * @param planscheme    计划方案
     */
    protected void openAllocReportPage(String taskname, String orgId, String accountId, String planscheme) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname", taskname);
        showParameter.getCustomParams().put("orgId", orgId);
        showParameter.getCustomParams().put("accountId", accountId);
        showParameter.getCustomParams().put("isplandata", Boolean.valueOf(true));
        showParameter.getCustomParams().put("planscheme", planscheme);
        showParameter.setCaption(ResManager.loadKDString("计划分配报告","PlanFeeAllocBaseListPlugin_16", "macc-cad-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * Collects the primary keys of the selected rows in selection order, dropping repeats. The key
     * values are cast to Long, and an empty list comes back when nothing is selected.
     */
    protected List<Long> getSelectIds() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> ids = new ArrayList(rows.size());

        for(int i = 0; i < rows.size(); ++i) {
            Long id = (Long)rows.get(i).getPrimaryKeyValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Builds the import parameter from the page cache. It returns null after showing a tip when
     * the cost account, plan scheme or (for multi-factory orgs) cost centres are missing, so
     * callers must check for null before use.
     */
    protected MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        importDto.setEntityType(this.getBillEntityId());
        importDto.setAppnum(getView().getFormShowParameter().getAppId());

        if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿",
                "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
            return null;
        }

        // Relies on the org cache holding at least one id; its first element is taken as the
        // current accounting org.
        List<Object> orgIds = this.getOrgCache();
        Long curOrgid = Long.valueOf(orgIds.get(0).toString());
        Long costaccount = Long.valueOf(this.getPageCache().get("costaccount"));
        // The selected production orgs, or every production org offered for this accounting org
        // when the cache holds none.
        List<Long> manuorgs = this.getSelectManuOrg(curOrgid);

        // Looks for the cached cost account among the cost account options of the cached orgs.
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIds);
        boolean isExistCostaccount = false;
        for (ComboItem item : comboItems) {
            if (item.getValue().equals(this.getPageCache().get("costaccount"))) {
                isExistCostaccount = true;
                break;
            }
        }
        if (!isExistCostaccount
            || CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿",
                "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
            return null;
        }

        if (CadEmptyUtils.isEmpty(this.getPageCache().get("planscheme"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择计划方案",
                "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
            return null;
        }

        importDto.setOrg(curOrgid);
        importDto.setCostaccount(costaccount);
        importDto.setManuorg(manuorgs);
        importDto.setPlanscheme(Long.valueOf(this.getPageCache().get("planscheme")));
        // Only multi-factory orgs get cost centres. When no production org is selected, the user's
        // permitted production orgs are used instead, and the centres mapped to those orgs become
        // the import scope.
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(curOrgid);
        importDto.setEnableFactory(enableMulFactory);
        if (enableMulFactory) {
            List<Long> manuList;
            if (manuorgs.isEmpty()) {
                manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(curOrgid,
                    this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            } else {
                manuList = new ArrayList<>(manuorgs);
            }

            Set<Long> centerIds = OrgHelper
                .getCenterIdsByManuOrgIds(curOrgid, manuList,
                    this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(centerIds)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "当前核算组织下未维护成本中心与生产组织对应关系。",
                    "PlanFeeAllocBaseListPlugin_5", "macc-cad-formplugin"));
                return null;
            }
            // 0 is added after the emptiness check, so it never lets an otherwise empty centre set
            // pass.
            centerIds.add(0L);
            importDto.setCostCenterIds(centerIds);
        }

        return importDto;

    }

    /**
     * Wraps the single parameter in a new mutable list; a null parameter is wrapped as is.
     */
    protected List<MfgFeeAllocImportParam> wrapImportDto(MfgFeeAllocImportParam importDto) {
        List<MfgFeeAllocImportParam> importDtos = new ArrayList(10);
        importDtos.add(importDto);

        return importDtos;
    }

    /**
     * Parses the cached "manuorg" JSON array. When it is absent, empty, or starts with a null, the
     * list is replaced by the values of every production org option returned for the accounting
     * org, each parsed to Long.
     */
    private List<Long> getSelectManuOrg(Long orgId) {
        List<Long> manuorg = null;
        String manuorgStr = this.getPageCache().get("manuorg");
        if (StringUtils.isNotEmpty(manuorgStr)) {
            manuorg = JSON.parseArray(manuorgStr, Long.class);
        }

        if (manuorg == null || manuorg.size() == 0 || manuorg.get(0) == null) {
            manuorg = new ArrayList(16);
            Iterator iterator = ImportServiceHelper
                .getPermProOrgsByAccOrg(orgId, this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId()).iterator();

            while (iterator.hasNext()) {
                ComboItem item = (ComboItem) iterator.next();
                manuorg.add(Long.valueOf(item.getValue()));
            }
        }

        // The fallback list is a new mutable ArrayList; getManuOrgQFilter adds 0 to the returned
        // list directly.
        return manuorg;
    }

    /**
     * 公共方法
     *
     * @param allocResult 分配结果
     * @param view        表单
     */
    public static void viewAllocResult(MfgAllocResult allocResult, IFormView view, String operateName) {
        if (allocResult.getVerifyMsgs() != null && !allocResult.getVerifyMsgs().isEmpty()) {
            if (allocResult.getVerifyMsgs().size() == 1 && allocResult.getVerifyMsgs().get(0).length() <= 50) {
                view.showErrorNotification(allocResult.getVerifyMsgs().get(0));
            } else {
                List<String[]> errorList = new ArrayList(10);
                Iterator iterator = allocResult.getVerifyMsgs().iterator();

                while (iterator.hasNext()) {
                    String verifyMsg = (String)iterator.next();
                    errorList.add(new String[]{operateName, "Error", verifyMsg});
                }

                MessgeBoxUtils.showDetailsMessageBox(view, operateName,
                    String.format(ResManager.loadKDString("%s失败","PlanFeeAllocBaseListPlugin_27", "macc-cad-formplugin"), operateName), errorList);
            }
        }

        if (AllocResultEnum.ALLSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
            view.showSuccessNotification(ResManager.loadKDString("分配成功","PlanFeeAllocBaseListPlugin_6", "macc-cad-formplugin"));
        } else if (AllocResultEnum.PartSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
            view.showTipNotification(ResManager.loadKDString("分配完毕，有部分单据分配失败，详情请点击分配报告查询。","PlanFeeAllocBaseListPlugin_7", "macc-cad-formplugin"));
        } else if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
            view.showErrorNotification(ResManager.loadKDString("分配失败，详情请点击分配报告查询。","PlanFeeAllocBaseListPlugin_8", "macc-cad-formplugin"));
        }

    }

    /**
     * Maps the type ("import", "alloc", "confirm", "unconfirm") to an operation key and a
     * localized denial tip; any other type leaves the key empty and the tip null. Access is
     * granted when the user holds the permission item for all orgs, or for the first org in the
     * org cache. Otherwise the tip is shown, a "越权访问" log entry is written, and false is returned.
     * A null org cache also returns false, with its own tip.
     */
    public boolean permItemCheck(String type, String entityName, String permItemKey, String appId) {
        String tips = null;
        String opType = "";
        if (type.equals("import")) {
            opType = OP_IMPORTCOLLC;
            tips = String.format(ResManager.loadKDString("无“%s”的“导入”权限，请联系管理员。",
                "PlanFeeAllocBaseListPlugin_34", "macc-cad-formplugin"), getTipsEntityName(entityName));
        } else if (type.equals("alloc")) {
            opType = OP_ALLOCATION;
            tips = String.format(ResManager.loadKDString("无“%s”的“分配”权限，请联系管理员。",
                "PlanFeeAllocBaseListPlugin_35", "macc-cad-formplugin"), getTipsEntityName(entityName));
        } else if(type.equals("confirm")) {
            opType = OP_CONFIRM;
            tips = String.format(ResManager.loadKDString("无“%s”的“确认”权限，请联系管理员。",
                "PlanFeeAllocBaseListPlugin_36", "macc-cad-formplugin"), getTipsEntityName(entityName));
        } else if(type.equals("unconfirm")) {
            opType = OP_UNCONFIRM;
            tips = String.format(ResManager.loadKDString("无“%s”的“反确认”权限，请联系管理员。",
                "PlanFeeAllocBaseListPlugin_37", "macc-cad-formplugin"), getTipsEntityName(entityName));
        }

        List<Object> orgIds = this.getOrgCache();
        if (orgIds == null) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。",
                "PlanFeeAllocBaseListPlugin_11", "macc-cad-formplugin"));
            return false;
        } else {
            Long orgId = Long.valueOf(orgIds.get(0).toString());
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // The user id from the request context is parsed to Long before the permission lookup.
            HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityName, permItemKey);
            if (rs.hasAllOrgPerm()) {
                return true;
            } else if (rs.getHasPermOrgs().contains(orgId)) {
                return true;
            } else {
                this.getView().showErrorNotification(tips);
                insertOperLog(opType,String.format(ResManager.loadKDString("越权访问：%s","PlanFeeAllocBaseListPlugin_38", "macc-cad-formplugin"),tips));
                return false;
            }
        }
    }

    /**
     * 转换名称
     */
    private String getTipsEntityName(String entityName) {
        if (entityName.equals("cad_planbasicalloc")) {
            return ResManager.loadKDString("计划基本生产分配","PlanFeeAllocBaseListPlugin_13", "macc-cad-formplugin");
        } else if (entityName.equals("cad_planauxprodalloc")) {
            return ResManager.loadKDString("计划辅助生产分配","PlanFeeAllocBaseListPlugin_14", "macc-cad-formplugin");
        } else {
            return ResManager.loadKDString("计划非生产分配","PlanFeeAllocBaseListPlugin_15", "macc-cad-formplugin");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
    }

    @Override
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        List<Object> orgIdList = this.getOrgCache();

        if (orgIdList != null) {
            String orgId = String.valueOf(orgIdList.get(0));
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));

            if (enableMultiFactory && !StringUtils.isEmpty(orgId)) {
                List<Long> userHasPermProOrgsByAccOrg = getSelectManuOrg(Long.parseLong(orgId));
                if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                    //将公共生产组织0加入
                    userHasPermProOrgsByAccOrg.add(0L);
                    manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                } else {
                    // 若核算组织存在公用生产组织零时，会导致查询不到数据，需要加=0的过滤条件
                    manuOrgQf = new QFilter("manuorg", "=", 0L);
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * 组织选中的计划期间id和text map
     */
    protected Map<Long, String> getSelectCurrentPeriods(List<DynamicObject> returnDatas) {
        Map<Long, String> hashMap = new LinkedHashMap<>();
        List<DynamicObject> allocSelectData = returnDatas;
        for (DynamicObject data : allocSelectData) {
            DynamicObject currentperiod = data.getDynamicObject("currentperiod");
            if (currentperiod != null) {
                hashMap.put(currentperiod.getLong("id"), currentperiod.getString("name"));
            }
        }
        return hashMap;
    }

    /**
     * Loads the period through the cache-backed helper and returns an empty string when no period
     * is found.
     */
    protected String getPeriodName(Long periodId) {
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (periodDyn != null) {
            return periodDyn.getString("name");
        }
        return "";
    }

    /**
     * A multi-period selection in "periodmul" takes precedence over the single "period" value, and
     * blank entries are skipped. The result is an empty list when neither key holds anything.
     */
    protected List<Long> getPeriodSelIds() {
        List<Long> periodSelIds = new ArrayList<>(10);

        if (!CadEmptyUtils.isEmpty(this.getPageCache().get("periodmul"))) {
            List<String> list = SerializationUtils.fromJsonString(this.getPageCache().get("periodmul"), List.class);
            if (!CadEmptyUtils.isEmpty(list)) {
                for (String period : list) {
                    if (!CadEmptyUtils.isEmpty(period)) {
                        periodSelIds.add(Long.valueOf(period));
                    }
                }
            }
        } else if (!CadEmptyUtils.isEmpty(this.getPageCache().get("period"))) {
            Long periodSelId = Long.valueOf(this.getPageCache().get("period"));
            if (!CadEmptyUtils.isEmpty(periodSelId)) {
                periodSelIds.add(periodSelId);
            }
        }

        return periodSelIds;
    }

}
