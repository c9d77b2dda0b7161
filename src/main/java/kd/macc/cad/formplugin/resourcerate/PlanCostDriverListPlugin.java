/*
 * List plugin for "cad_plancostdriver" bills. It limits the list to the current app, sorts it, and
 * passes the selected org, cost account, cost center, period, manufacturing org and plan scheme to
 * the bill form it opens. After data binding it rewrites quantity cells without trailing zeros.
 * The "sysimport" button runs an import in a progress dialog, which stores its result map in the
 * page cache. closedCallBack later shows that map and refreshes the list. The class also looks up
 * collection configs for the selected rows, and its confirm callbacks handle force delete and
 * "effect".
 */
package kd.macc.cad.formplugin.resourcerate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;
import kd.macc.cad.servicehelper.DiyCostDriverServiceHelper;

/**
 * description: 自定义成本动因数量导入
 *
 */
public class PlanCostDriverListPlugin extends PlanOrgAndCostAccountListPlugin {
    private static final Log logger = LogFactory.getLog(PlanCostDriverListPlugin.class);
    /**
     * Log service used to record the force-delete audit entry.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
    /**
     * Action id linking the import progress dialog's close to the result display.
     */
    private static final String closeBack_importResult = "importResult";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 控制数据范围
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));

        List<QFilter> filters = e.getQFilters();
        filters.add(AppIdHelper.getAppIdFilter(this.getView()));
        // 期间、成本对象从左到右升序
        e.setOrderBy("period desc,billno ASC,costcenter.number ASC");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = (BillShowParameter) e.getParameter();
        Long orgId = getSelectOrgId(ORG_FIELD);
        Long manuorgId = null;
        // The manufacturing org is read only when the org has multi-factory enabled; otherwise it
        // stays null and is passed as an empty string.
        if (!CadEmptyUtils.isEmpty(orgId) && OrgHelper.isOrgEnableMultiFactory(orgId)) {
            manuorgId = getSelectOrgId("manuorg");
        }
        Long costcenter = getSelectOrgId("costcenter");
        String costAccount = (String) this.getPageCache().get("costaccount");

        // Null ids are passed as empty strings so the opened form always gets a value.
        bsp.setCustomParam(ORG_FIELD, orgId == null ? "" : String.valueOf(orgId));
        bsp.setCustomParam("costaccount", costAccount);
        bsp.setCustomParam("costcenter", costcenter == null ? "" : String.valueOf(costcenter));
        bsp.setCustomParam("period", this.getPageCache().get("period"));
        bsp.setCustomParam("manuorg", manuorgId == null ? "" : String.valueOf(manuorgId));
        // e.getParameter() is the same object as bsp, so the plan scheme goes to the same form.
        e.getParameter().setCustomParam("planscheme", getPageCache().get("planscheme"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case closeBack_importResult:
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = (String) this.getPageCache().get("responseInfo");
                // With no cached import result, nothing is shown.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    break;
                }
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                // 导入结果展示，并刷新表体数据
                MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateAccuracy();
    }

    /**
     * 显示统一精度后的值
     */
    private void updateAccuracy() {
        // Loads the full records behind the rows of the current page. It maps header ids to qty
        // and entry ids to entryqty as plain strings. It then writes them back cell by cell, e.g.
        // 12.5000 shows as 12.5 and 100.00 shows as 100.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        // An empty page skips loading entirely.
        if (rows.size() < 1) {
            return;
        }
        DynamicObject[] cols = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("cad_plancostdriver"));
        // key = 主键id
        Map<Object, String> costObjectMap = new HashMap<>();
        if (cols == null) {
            return;
        }
        for (DynamicObject item : cols) {
            BigDecimal qty = item.getBigDecimal("qty");
            // Quantities that CadEmptyUtils treats as empty are not mapped, so their cells keep
            // the value already shown.
            if (!CadEmptyUtils.isEmpty(qty)) {
                String qtyStr = qty.stripTrailingZeros().toPlainString();
                costObjectMap.put(item.getPkValue(), qtyStr);
            }
            DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
            if (!CadEmptyUtils.isEmpty(entryentity)) {
                for (DynamicObject entry : entryentity) {
                    BigDecimal entryQty = entry.getBigDecimal("entryqty");
                    if (CadEmptyUtils.isEmpty(entryQty)) {
                        continue;
                    }
                    String entryQtyStr = entryQty.stripTrailingZeros().toPlainString();
                    costObjectMap.put(entry.get("id"), entryQtyStr);
                }
            }
        }

        // Row index for setCellFieldValue. Every path through the loop increments it, so it stays
        // aligned with the rows even when a row has no entry key or no mapped quantity.
        int i = 0;
        for (ListSelectedRow row : rows) {
            Object primaryKeyValue = row.getPrimaryKeyValue();
            String qtyStr = costObjectMap.get(primaryKeyValue);
            if (!CadEmptyUtils.isEmpty(qtyStr)) {
                billList.setCellFieldValue("qty", i, qtyStr);
            }
            // Rows without an entry key only get their header quantity rewritten.
            Long id = (Long)row.getEntryPrimaryKeyValue();
            if (CadEmptyUtils.isEmpty(id)) {
                ++i;
                continue;
            }
            String entryQtys = costObjectMap.get(id);
            if (CadEmptyUtils.isEmpty(entryQtys)) {
                ++i;
                continue;
            }
            billList.setCellFieldValue("entryqty", i, entryQtys);
            ++i;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Any successful operation triggers a list refresh so changed bills show at once.
        if (opResult != null && opResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "tblnew":
                // Adding a bill is cancelled with a tip when there is no accounting org to choose.
                List<ComboItem> orgComboItemList = getORGComboItemList();
                if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("新增失败，核算组织为空。", "PlanCostDriverListPlugin_12", "macc-cad-formplugin")));
                    evt.setCancel(true);
                }
                break;
            case "sysimport":
                // Import is started from beforeItemClick, before the normal itemClick handling.
                inSysImport();
                break;
            case "delete":
                break;
            default:
                break;
        }
    }

    /**
     * 自定义按钮-引入(sysimport)处理
     */
    private void inSysImport(){
        try {
            Long acctOrg = getSelectOrgId(ORG_FIELD);
            // Without a selected accounting org the import silently does nothing.
            if (CadEmptyUtils.isEmpty(acctOrg)) {
                return;
            }
            long accountOrgId = acctOrg.longValue();
            String costAccount = (String) this.getPageCache().get("costaccount");
            // A missing cost account becomes 0.
            long costAccountId = costAccount != null && (!CadEmptyUtils.isEmpty(costAccount)) ? Long.parseLong(costAccount) : 0L;

            // 成本中心过滤
            String costCenter = this.getPageCache().get("costcenter");
            List<Long> costCenters = new ArrayList<>(10);
            // The cached cost center selection is a JSON list. Several entries are all parsed; a
            // single entry is added only if its text is not empty. For example, "[101,102]" gives
            // [101,102] and "[101]" gives [101].
            if (!CadEmptyUtils.isEmpty(costCenter)) {
                List<Object> costCenterMultiSelect = SerializationUtils.fromJsonString(costCenter, List.class);
                if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
                    costCenterMultiSelect.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
                } else if (costCenterMultiSelect.size() == 1 && !CadEmptyUtils.isEmpty(String.valueOf(costCenterMultiSelect.get(0)))) {
                    costCenters.add(Long.parseLong(String.valueOf(costCenterMultiSelect.get(0))));
                }
            }
            // With no cost center selected, the import covers every audited (status "C"), enabled
            // cost center matched by the cost center filter for this org, app and bill.
            if (CadEmptyUtils.isEmpty(costCenters)) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(CostCenterHelper.getCostCenterFilter(accountOrgId, null, this.getView().getFormShowParameter().getAppId(), getBillEntityId()));
                // 状态-已审核
                filters.add(new QFilter("status", "=", "C"));
                // 是否启用-是
                filters.add(new QFilter("enable", "=", Boolean.valueOf(true)));
                List<Object> costCentersByOrg = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[0]), null, -1);
                costCentersByOrg.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
            }

            // 获取成本核算对象规则，过滤成本核算维度，此处是为获取核算维度
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.valueOf(accountOrgId), 0L, costCenters);
            if (CadEmptyUtils.isEmpty(objRules)) {
                // 没有可用的成本核算对象规则。
                this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString(
                    "没有可用的成本核算对象规则。", "PlanCostDriverListPlugin_5", "macc-cad-formplugin"), "CostObjectListPlugin_6"));
                return;
            }
            // The dimension ids narrow which collection configs apply.
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.valueOf(accountOrgId), costCenters, objRules);

            // 获取当前单据关联的，有效的自定义成本动因数值归集方案
            List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(acctOrg, costAccountId, calDimensionIds, "cad_plancostdriver", this.getView().getFormShowParameter().getAppId());
            // Without a valid collection config for this org, cost account and dimensions, the
            // user is told and the import stops.
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                // 没有可用的自定义成本动因数值归集方案。
                this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString(
                    "没有可用的自定义成本动因数值归集方案。", "PlanCostDriverListPlugin_6", "macc-cad-formplugin"), "PlanCostDriverListPlugin_18"));
                return;
            }
            // If multi-factory is enabled and no manufacturing org is selected, all manufacturing
            // orgs the user may access are used. If one is selected, only it is used. Without
            // multi-factory the list stays empty.
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
            List<Long> manuOrgs = new ArrayList<>(10);
            // 制造组织
            Long manuorgId = getSelectOrgId("manuorg");
            if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(manuorgId)) {
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory && (!CadEmptyUtils.isEmpty(manuorgId))) {
                manuOrgs.add(manuorgId);
            }
            String appNum = AppIdHelper.getCurAppNum(this.getView());
            String progressId = UUID.randomUUID().toString();
            // The import runs inside the progress dialog. progressId lets the service update this
            // dialog and report errors to it.
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "PlanCostDriverListPlugin_7", "macc-cad-formplugin"),
                () -> {
                    Map<String, String> responseInfo = new HashMap<>(2);
                    try {
                        // 引入成本对象动因数值
                        responseInfo = DiyCostDriverServiceHelper.importDiyCostDriver(accountOrgId, costAccountId, costCenters, manuOrgs, appNum, progressId, "cad_plancostdriver");
                    } catch (Exception e) {
                        // On failure the raw exception text and a localized wrapper are both added
                        // under "error" for the callback to display.
                        MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                        MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString(
                            "引入失败：%s", "PlanCostDriverListPlugin_8", "macc-cad-formplugin"), e.toString()), responseInfo);
                        ProgressHelper.showError(progressId, e.getMessage());
                    }
                    String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                    // Cached on success and failure alike, so closedCallBack can always show an
                    // outcome.
                    this.getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
        } catch (Exception ex) {
            logger.error("从内部系统引入报错：", ex);
            // Logged and rethrown, so setup failures still reach the framework.
            throw ex;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("searchconfig".equals(itemKey)) {
            searchConfig();
        }
    }

    /**
     * 按列表选中记录查询归集配置
     *
     */
    private void searchConfig() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With no selected rows there is nothing to look up.
        if (rows.size() == 0) {
            return;
        }
        // getView()--作为接口代表视图对象，可以获取表单的结构和相关属性；getModel()接口代表数据模型，可以通过其中方法访问当前的表单数据
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "cad_plancostdriver", this.getView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Runs only when the user confirms the "forcedelete" prompt. The ids to delete come from a
        // JSON list cached under "forcedelete".
        if ("forcedelete".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            // 实现强制删除功能,先获取选中ID，再删除
            String forcedelete = (String) this.getView().getPageCache().get("forcedelete");
            List<Object> deleteIds = SerializationUtils.fromJsonString(forcedelete, List.class);
            // Missing or empty ids are logged and nothing is deleted.
            if (CadEmptyUtils.isEmpty(deleteIds)) {
                // sca_matallocstd强制删除异常,未获取到选中id
                logger.error("sca_matallocstd强制删除异常,未获取到选中id");
                return;
            }

            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", deleteIds)};
            // Bill numbers are read before deleting so the audit log can name them.
            DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery", "cad_plancostdriver", "billno", qFilters, null);
            // 强制删除操作
            String opType = ResManager.loadKDString("强制删除操作", "PlanCostDriverListPlugin_10", "macc-cad-formplugin");
            StringBuilder stringBuilder = new StringBuilder();
            try {
                while (rows.hasNext()) {
                    // Each number is followed by a full-width comma, so the joined text ends with
                    // one.
                    stringBuilder.append(rows.next().getString("billno")).append("，");
                }
            } finally {
                // The DataSet is closed even if reading fails.
                rows.close();
            }
            String checkType = String.format(ResManager.loadKDString("成功强制删除编码为%s 的自定义成本动因数据",
                "PlanCostDriverListPlugin_11", "macc-cad-formplugin"), stringBuilder.toString() );
            // The audit entry is written before the delete runs.
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
                "cad_plancostdriver", this.getView().getFormShowParameter().getAppId());
            // Deletes with the same id filter used for the bill-number query.
            DeleteServiceHelper.delete("cad_plancostdriver", qFilters);

            BillList list = this.getView().getControl("billlistap");
            // The list is refreshed only if the control is present on this view.
            if (list != null) {
                list.refresh();
            }
        }
        if ("tbleffect".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            // A confirmed "tbleffect" prompt runs the "effect" operation.
            this.getView().invokeOperation("effect");
        }
    }
}
