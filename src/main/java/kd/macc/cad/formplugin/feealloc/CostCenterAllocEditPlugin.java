/*
 * Runs the edit form of a cost-center allocation bill: it limits which allocation standards
 * (costdriver) can be picked, asks for confirmation whenever the standard changes, and reallocates
 * or rolls back depending on the answer. propertyChanged and confirmCallBack share state through
 * the page cache: the previous driver id, a change marker and a one-shot skip flag. The skip flag
 * lets the Cancel path restore the old driver without prompting again. After the allocate
 * operation, it reports whether any successful bill still has allocstatus "0".
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCenterAllocEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{
	
	/**
	 * Page-cache key for a one-shot flag: while it holds CONTINUE_PROPERTY_CHANGED_VALUE, the next
	 * costdriver change returns at once and removes the flag.
	 */
	private static final String CONTINUE_PROPERTY_CHANGED_KEY = "continuePropertyChanged";
	
	// 控制propertychanged继续执行
	private static final String CONTINUE_PROPERTY_CHANGED_VALUE = "0";
	
	/**
	 * Stored under costDriverChange only when a driver replaced an earlier one; Cancel restores
	 * the old driver only when it finds this value, so a first selection made on an empty field
	 * stays in place on Cancel.
	 */
	private static final String COST_DRIVER_CHANGE = "0";
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit costDriver = this.getControl("costdriver");
		// Routes the costdriver picker through beforeF7Select below so its list is filtered.
		costDriver.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		switch (name) {
		case "costdriver":
			//分配标准为成本中心主数据或者系统预置的成本对象
			QFilter filter1 = new QFilter("allocclass","=","COSTCENTER");
			QFilter filter2 = new QFilter("issys","=",true).and("allocclass","=","COSTOBJECT");
			// Built as (allocclass COSTCENTER) OR (issys true AND allocclass COSTOBJECT); the
			// appnum filter is a separate list entry, so it narrows both branches.
			qFilters.add(filter1.or(filter2));
			qFilters.add(new QFilter("appnum","=", "aca"));
			break;
		}		
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change-set entry is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		String tips = ResManager.loadKDString("调整分配标准时会重新分配。确认调整？", "CostCenterAllocEditPlugin_0", "macc-cad-formplugin");
		switch (e.getProperty().getName()) {
		case "costdriver":
			// Set by the Cancel path just before it writes the old driver back, so that write is
			// accepted without a second confirmation.
			if (CONTINUE_PROPERTY_CHANGED_VALUE.equals(this.getPageCache().get(CONTINUE_PROPERTY_CHANGED_KEY))) {
				this.getPageCache().remove(CONTINUE_PROPERTY_CHANGED_KEY);
				return;
			}
			// Clearing the driver asks nothing and only blanks allocvalue on every entry row.
			if (null == newValue) {
				cleanAllocValue();
				return;
			}
			String id = ((DynamicObject)newValue).getString("id");
			// Choosing the driver recorded as the previous one is accepted silently.
			if (StringUtils.equals(id, this.getPageCache().get("oldCostDriverId"))) {
				return;
			}
			// With no previous driver nothing is recorded, so Cancel later finds no marker and
			// keeps the new driver.
			if (null != oldValue) {
				String oldId = ((DynamicObject)oldValue).getString("id");
				this.getPageCache().put("oldCostDriverId",oldId);
				this.getPageCache().put("costDriverChange",COST_DRIVER_CHANGE);
			}
			// The answer arrives later in confirmCallBack under the id allocConfim; the cache
			// writes below run before the user answers.
			this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,new ConfirmCallBackListener("allocConfim"));
			this.getPageCache().put("newDriverName",((DynamicObject)newValue).getString("name"));
			this.getPageCache().put("newDriverId",id);
			break;
		}
	}
	
	private void cleanAllocValue() {
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount("entryentity");
		for (int i = 0;i < rowCount;i++) {
			model.setValue("allocvalue", null, i);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Reallocates the whole bill with the driver now on the model, then refreshes so the form
		// shows the stored results.
		if ("allocConfim".equals(e.getCallBackId()) && "yes".equalsIgnoreCase(e.getResultValue())) {
			IDataModel model = this.getModel();
			DynamicObject mainData = (DynamicObject)model.getDataEntity();
			AllocResult result = CostCenterAllocHelper.matCostcenterAlloc(mainData);
			if (result.isReportContainError()) {
				this.getView().showErrorNotification(ResManager.loadKDString("分配失败，请查看分配报告。", "CostCenterAllocEditPlugin_1", "macc-cad-formplugin"));
			}
			this.getView().invokeOperation("refresh");
			this.getPageCache().remove("oldCostDriverId");
		} else if("allocConfim".equalsIgnoreCase(e.getCallBackId()) && "Cancel".equalsIgnoreCase(e.getResultValue())) {
			String costDriverChange = this.getPageCache().get("costDriverChange");
			String idStr = null;
			Long id = 0l;
			if (COST_DRIVER_CHANGE.equals(costDriverChange)) {
				idStr = this.getPageCache().get("oldCostDriverId");
				// With no recorded old id this returns before costDriverChange is removed.
				if (CadEmptyUtils.isEmpty(idStr)) {
					return;
				}
				// Flag first, then setValue: the costdriver change raised by restoring the old id
				// hits the flag and exits instead of prompting again.
				this.getPageCache().put(CONTINUE_PROPERTY_CHANGED_KEY,CONTINUE_PROPERTY_CHANGED_VALUE);
				id = Long.valueOf(idStr);
				this.getModel().setValue("costdriver",id);
			}
			// Cleared on every cancel, as after Yes, so a later change never reuses a stale old id.
			this.getPageCache().remove("oldCostDriverId");
			this.getPageCache().remove("costDriverChange");
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if("op_allocate".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
			QFilter filter = new QFilter("id", "in", afterDoOperationEventArgs.getOperationResult().getSuccessPkIds());
			filter.and("allocstatus","=","0");
			// The notification flags the run if any bill that the operation marked successful
			// still has allocstatus "0".
			if(QueryServiceHelper.exists("cad_costcenteralloc",filter.toArray())){
				this.getView().showSuccessNotification(ResManager.loadKDString("分配操作完成，存在分配失败的单据，请查看分配报告。", "CostCenterAllocEditPlugin_2", "macc-cad-formplugin"));
			}else {
				this.getView().showSuccessNotification(ResManager.loadKDString("分配操作完成。", "CostCenterAllocEditPlugin_3", "macc-cad-formplugin"));
			}
		} else if ("deletevoucher".equals(afterDoOperationEventArgs.getOperateKey())) {
			// Refreshes after deletevoucher so the form reloads the bill.
			this.getView().invokeOperation("refresh");
		}
	}
}
