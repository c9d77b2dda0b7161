/*
 * Drives the cost-center allocation list: it limits rows to the current app, opens the allocation
 * report, and imports material allocation data for the current period. Import runs as a progress
 * task, and the list reads its AllocResult back from the page cache when the progress form closes.
 * Before the unconfirm toolbar action, it looks for downstream aca_matalloc bills in the relevant
 * period built from the selected bills. If any exist, it cancels the click and asks for
 * confirmation, and a Yes runs unconfirm as an operation. The page-cache keys org, costaccount and
 * period carry the filter choices into these paths.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.task.CostCenterMatAllocImportTask;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class CostCenterAllocListPlugin extends BaseOrgAndCostAccountListPlugin{
	private static final String AllOC_REPORT = "report";
	private static final String IMPORT = "import";
	private static final String IMPORT_CLOSE_CALL_BACK = "import_close_call_back";
	private static final String KEY_REFRESH = "refresh";
	private static final String UN_CONFIRM = "unconfirm";

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();
		// Adds the app-id filter after the base filters, so every list query is also limited to
		// the current app.
		qFilterList.add(AppIdHelper.getAppIdFilter(this.getView()));
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the report item is registered here; itemClick also handles import.
		addClickListeners(AllOC_REPORT);
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		if (UN_CONFIRM.equals(evt.getItemKey())) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
			// Maps each selected bill's source entry id (srcbillentryid) to its bill number, so a
			// bill with several source entries adds several keys.
			DynamicObjectCollection collection = QueryServiceHelper.query("cad_costcenteralloc",
					"id, billno, srcbillentryentity.srcbillentryid srcbillentryid",
					new QFilter("id", "in", listSelectedData.getPrimaryKeyValues()).toArray());
			Map<Long, String> costCenterMatAllocId2BillNo = new HashMap<Long, String>(collection.size());
			for (DynamicObject dynamicObject : collection) {
				costCenterMatAllocId2BillNo.put(dynamicObject.getLong("srcbillentryid"), dynamicObject.getString("billno"));
			}
			// Period choice: a cached period wins; otherwise the current period of the cached cost
			// account; otherwise the id stays 0. For example, with no period cached and cost
			// account 5 whose current period is 12, the downstream query uses period 12.
			Long hintPeriodId = 0L;
			String periodIdStr = (String) this.getPageCache().get("period");
			if (!CadEmptyUtils.isEmpty(periodIdStr)) {
				hintPeriodId = Long.parseLong(periodIdStr);
			} else {
				String costAccountIdStr = (String) this.getPageCache().get("costaccount");
				if (!CadEmptyUtils.isEmpty(costAccountIdStr)) {
					DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(Long.parseLong(costAccountIdStr));
					if (null != curPeriod) {
						hintPeriodId = curPeriod.getLong("id");
					}
				}
			}
			QFilter periodFiler = new QFilter("period", "=", hintPeriodId);
			// Downstream material-consumption allocations are matched by their srcmermatcollid
			// against the source entry ids collected above.
			periodFiler.and("srcmergeentry.srcmermatcollid", "in", costCenterMatAllocId2BillNo.keySet());
			collection = QueryServiceHelper.query("aca_matalloc",
					"billno, srcmergeentry.srcmermatcollid srcmermatcollid", periodFiler.toArray());
			if (!CadEmptyUtils.isEmpty(collection)) {
				// The click is cancelled only when downstream bills exist; with none, unconfirm
				// goes ahead with no prompt.
				evt.setCancel(true);
				Map<Long, String> existMatUseId2AllocBillNo = new HashMap<Long, String>(collection.size());
				for (DynamicObject dynamicObject : collection) {
					existMatUseId2AllocBillNo.put(dynamicObject.getLong("srcmermatcollid"), dynamicObject.getString("billno"));
				}
				Map<String, String> tipInfo = new HashMap<>(existMatUseId2AllocBillNo.size());
				// The size check runs before each put, so at most 101 pairs are kept; with 150
				// matches, the loop stops after 101.
				for (Map.Entry<Long, String> entry : existMatUseId2AllocBillNo.entrySet()) {
					if(tipInfo.size() > 100) {
						break;
					}
					// Keyed by upstream bill number, so entries from the same upstream bill
					// collapse into one line that keeps the last downstream number put.
					tipInfo.put(costCenterMatAllocId2BillNo.get(entry.getKey()), entry.getValue());
				}
				StringBuilder confirmTip = new StringBuilder(ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "CostCenterAllocListPlugin_9", "macc-cad-formplugin"));
				String tip = ResManager.loadKDString("成本中心间材料分配“%1$s”已存在下游材料耗用分配单据“%2$s”。", "CostCenterAllocListPlugin_10", "macc-cad-formplugin");
				int i = 0;
				// The counter check is again before each append, so the message lists at most 101
				// pairs.
				for(Map.Entry<String, String> entry : tipInfo.entrySet()) {
					if (i > 100) {
						break;
					}
					confirmTip.append(String.format(tip, entry.getKey(), entry.getValue()));
					i++;
				}
				// The answer returns to confirmCallBack under the UN_CONFIRM id.
				this.getView().showConfirm(confirmTip.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener(UN_CONFIRM, this));
			}
		}

	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Yes runs unconfirm directly as an operation rather than a toolbar click, so
		// beforeItemClick is not raised again; a refresh follows. No leaves the click cancelled.
		if (UN_CONFIRM.equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
			this.getView().invokeOperation(UN_CONFIRM);
			this.getView().invokeOperation(KEY_REFRESH);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case AllOC_REPORT:
			viewAllocReport();
			break;
		case IMPORT:
			doImport();
			break;
		}
	}

	/**
	 * Checks org, cost account and period in that order, and stops at the first failure with a
	 * tip. Then it starts the import task with a progress form.
	 */
	private void doImport() {
		Long org = 0L;
		if (!StringUtils.isEmpty(this.getPageCache().get("org"))) {
			// The org cache is a JSON list of strings, and only its first element is used.
			List orgList = (List) SerializationUtils.fromJsonString(this.getPageCache().get("org"), List.class);
			if (!CadEmptyUtils.isEmpty(orgList)) {
				org = Long.parseLong((String) orgList.get(0));
			}
		}
		if (CadEmptyUtils.isEmpty(org)) {
			this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "CostCenterAllocListPlugin_0", "macc-cad-formplugin"));
			return;
		}
		// A missing cost account becomes 0, which the empty check below rejects.
		Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount")) ? 0
				: Long.parseLong(this.getPageCache().get("costaccount"));
		if (CadEmptyUtils.isEmpty(costAccountId)) {
			this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "CostCenterAllocListPlugin_1", "macc-cad-formplugin"));
			return;
		}
		DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		if (null == curPeriod) {
			this.getView().showTipNotification(ResManager.loadKDString("获取当前期间失败。", "CostCenterAllocListPlugin_2", "macc-cad-formplugin"));
			return;
		}
		Long curPeriodId = curPeriod.getLong("id");
		String periodId = (String) this.getPageCache().get("period");
		// A cached period other than the account's current period blocks the import; with no
		// cached period, the current period is used.
		if (StringUtils.isNotEmpty(periodId)) {
			if (!periodId.equals(String.valueOf(curPeriodId))) {
				this.getView().showTipNotification(ResManager.loadKDString("不允许对非当前期间数据进行操作。", "CostCenterAllocListPlugin_3", "macc-cad-formplugin"));
				return;
			}
		}
		List<Object> costCenterIds = getCostCenterCache();
		String progressId = UUID.randomUUID().toString();
		// The task gets the page cache and a fresh progress id; closing the progress form calls
		// closedCallBack with IMPORT_CLOSE_CALL_BACK.
		ProgressHelper.excute(this.getView(), progressId,
				ResManager.loadKDString("导入数据", "CostCenterAllocListPlugin_4", "macc-cad-formplugin"),
				new CostCenterMatAllocImportTask(this.getPageCache(), progressId, org, costAccountId, costCenterIds, curPeriodId,
						getAppId()),
				new CloseCallBack(this.getClass().getName(), IMPORT_CLOSE_CALL_BACK));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String ation = closedCallBackEvent.getActionId();
		BillList billList = (BillList) getControl("billlistap");
		if (IMPORT_CLOSE_CALL_BACK.equals(ation)) {
			// Expects an AllocResult serialized as JSON under allocResult in the page cache the
			// task was given.
			String allocResult = this.getPageCache().get("allocResult");
			AllocResult result = (AllocResult) SerializationUtils.fromJsonString(allocResult, AllocResult.class);
			// Both outcomes refresh the list; success returns early after its own refresh.
			if (result.isSuccess()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("成本中心间材料分配导入成功。", "CostCenterAllocListPlugin_5", "macc-cad-formplugin"));
				billList.refresh();
				return;
			} else {
				// A "fail" reason from the result is shown as is; without one, a generic
				// import-failed message appears.
				String failMessage = (String) result.getReasonMap().get("fail");
				if (!CadEmptyUtils.isEmpty(failMessage)) {
					this.getView().showErrorNotification(failMessage);
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("成本中心间材料分配导入失败。", "CostCenterAllocListPlugin_6", "macc-cad-formplugin"));
				}
			}
			billList.refresh();
		}
	}

	private void viewAllocReport() {
		List<Object> orgIds = getOrgCache();
		// A null org cache gives org 0; otherwise the first cached org is used.
		Long orgId = orgIds == null ? 0 : Long.parseLong(orgIds.get(0).toString());
		String costAccountId = (String) getPageCache().get("costaccount");
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("cad_allocreport");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);
		// Custom params tell the report form which task and scope to show; accountId is added only
		// when a cost account is cached.
		showParameter.getCustomParams().put("taskname", "10");
		showParameter.getCustomParams().put("orgId", String.valueOf(orgId));
		if (!CadEmptyUtils.isEmpty(costAccountId)) {
			showParameter.getCustomParams().put("accountId", costAccountId);
		}
		getView().showForm(showParameter);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Same check as the edit form, but failures here are shown as an error notification, and
		// the list is refreshed either way.
		if("op_allocate".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
			QFilter filter = new QFilter("id", "in", afterDoOperationEventArgs.getOperationResult().getSuccessPkIds());
			filter.and("allocstatus","=","0");
			if(QueryServiceHelper.exists("cad_costcenteralloc",filter.toArray())){
				this.getView().showErrorNotification(ResManager.loadKDString("分配操作完成，存在分配失败的单据，请查看分配报告。", "CostCenterAllocListPlugin_7", "macc-cad-formplugin"));
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("分配操作完成。", "CostCenterAllocListPlugin_8", "macc-cad-formplugin"));
			}
			this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
		} else if ("confirm".equals(operateKey) || UN_CONFIRM.equals(operateKey)) {
			// After confirm or unconfirm, the selection is cleared and the list control is updated
			// so no stale rows stay selected.
			BillList billList = this.getControl("billlistap");
			billList.clearSelection();
			this.getView().updateView("billlistap");
		}
	}
		
}
