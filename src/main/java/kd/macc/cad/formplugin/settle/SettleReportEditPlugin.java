/*
 * Drives a settlement report form made of step rows (entryentity), each holding task rows
 * (subentryentity) whose statuses decide which actions appear. While any task is waiting or
 * running, a 5-second countdown keeps invoking refresh until the toolbar button sets a page-cache
 * flag that stops it. beforeDoOperation checks the task operations (confirm, recalc, cancel,
 * doorderitem), refuses them outside the ledger's current period, and passes the chosen task id to
 * the operation as the "taskId" variable. Operation-column "linkN" items take their captions and
 * targets from JSON stored in each task's jumpparam_tag. That JSON also carries the task record id
 * that the stop-calculation confirmation marks as aborted.
 */
package kd.macc.cad.formplugin.settle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 结账报告 <br>
 * 
 */

public class SettleReportEditPlugin extends AbstractFormPlugin implements CountDownListener {

	/**
	 * Shared logger for the JSON and index parse failures below, which are logged and then treated
	 * as no data.
	 */
	protected final static Log logger = LogFactory.getLog(SettleReportEditPlugin.class);
	
	/**进度条控件标识 */
	private static final String CALC_PROGRESSBAR = "progressbarap";
	/**倒计时控件标识 */
	private static final String CALC_COUNTDOWN = "countdownap";
	/**关闭自动刷新按钮 */
	private static final String BTN_AUTOREFRESH = "bar_closeautorefresh";
	/**缓存当前期间*/
	private static final String CACHE_CURRENTPERIOD = "cache_currentperiod";
	/**还原重算*/
	private static final Long RESTORE_CALC_TASKID = 1830522918912868352L;
	
	/**还原重算停止计算提示*/
	private static final String RESTORE_CLOSE_CONFIRM = "sca_restoretaskrunning-exitcalc";
	
	
	private final static String DO_ORDER_ITEM = "doorderitem";
	
	/**
	 * Key of the task entry nested inside each entryentity row; the same key names the grid
	 * control and the model entry used for current-row lookups.
	 */
	private final static String SETTLE_REPORT_SUB = "subentryentity";
	/** 参数配置 */
	private final static String CALCPARAM = "calcparam";

	/**
	 * Registers a package-data listener on the task grid that recomputes, for each rendered row,
	 * which operation-column items are visible. The rules read the report status, the row's
	 * substatus, confirm flag and exemethod, and whether the report period is current.
	 */
	@Override
	public void initialize() {
		super.initialize();
		
		EntryGrid entryGrid = this.getControl("subentryentity");
		entryGrid.addPackageDataListener((packgeData)->{
			
			// status is the report header status, shared by every row, while the other values come
			// from the row being packaged.
			String status = this.getModel().getDataEntity().getString("status");
	    	String substatus = packgeData.getRowData().getString("substatus");
	    	boolean confirm = packgeData.getRowData().getBoolean("confirm");
	    	String exemethod = packgeData.getRowData().getString("exemethod");
	    	String jumpParam = packgeData.getRowData().getString("jumpparam_tag");
	    	
	    	boolean curPeriod = isCurrentPeriod();
	    	
	    	
	    	DynamicObject settleitemDyn = packgeData.getRowData().getDynamicObject("settleitem");
	    	// settleId stays 0 when the row has no settle item, so the restore-recalc comparison
	    	// below fails for such rows.
	    	Long settleId = 0L;
	    	if(settleitemDyn != null) {
	    		settleId = settleitemDyn.getLong("id");
	    	}
	    	
	    	// Only these two operation columns are adjusted; every other formatted cell passes
	    	// through untouched.
	    	if ((packgeData.getSource() instanceof OperationColumn)&& ("operatecolunm".equalsIgnoreCase(((OperationColumn)(packgeData.getSource())).getKey()) 
	    			|| "executereport".equalsIgnoreCase(((OperationColumn)(packgeData.getSource())).getKey()) ))
	    	{
	    		List<OperationColItem> optItems = (List) packgeData.getFormatValue();
	    		
	    		CalcSettleResult  settleResult = null;
				// A malformed jumpparam_tag is logged and leaves settleResult null, which only
				// suppresses link captions; the confirm, recalc and cancel rules still run.
				if (!StringUtils.isEmpty(jumpParam)) {
					try {
						settleResult = JSON.parseObject(jumpParam, 
								CalcSettleResult.class);
					}catch(Exception ex) {
						logger.error("{}转换json报错:",jumpParam,ex);
					}
				}
	    		
	    		for(OperationColItem operationColItem : optItems)
	    		{
	    			if ("confirm".equalsIgnoreCase(operationColItem.getOperationKey())) 
	    			{
	    				// Confirm shows only for unconfirmed rows in the current period of a
	    				// report that is not aborted, and then only when the substatus is
	    				// SETTLESUB_WARN with exemethod EXECUTE_SUCCNEXT, SETTLESUB_CONFIRM, or
	    				// SETTLESUB_FAIL; for example, a WARN row with any other exemethod stays
	    				// hidden.
	    				boolean confirmView = false;
	    				//异常待确认
	    				if(!confirm && curPeriod  && !CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
	    					
	    					if(CalcSettleEnum.SETTLESUB_WARN.getValue().equals(substatus)  && CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(exemethod)) {
	    						confirmView = true;
	    					}
	    					if(CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(substatus)) {
	    						confirmView = true;
	    					}
	    					//失败结束流程情况
	    					if(CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus)) {
	    						confirmView = true;
	    					}
	    				}
	    				operationColItem.setVisible(confirmView);
					} 
	    			
	    			if ("recalc".equalsIgnoreCase(operationColItem.getOperationKey())) 
	    			{
	    				// Recalc uses the same guard as confirm but appears for failed rows only.
	    				boolean confirmView = false;
	    				//执行失败情况
	    				if(!confirm && curPeriod  && !CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
	    					if(CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus)) {
	    						confirmView = true;
	    					}
	    				}
	    				operationColItem.setVisible(confirmView);
					} 
	    			
	    			if ("cancel".equalsIgnoreCase(operationColItem.getOperationKey())) 
	    			{
	    				// Cancel skips the confirm and abort checks. In the current period it
	    				// shows for waiting rows, and for a running restore-recalc row only when
	    				// its jump JSON yields a task record id; in that case the caption is
	    				// replaced with the stop-calculation text.
	    				boolean confirmView = false;
	    				if(curPeriod) {
	    					if(CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus)) {
	    						confirmView = true;
	    					}
	    					//还原重算
	    					if(CalcSettleEnum.SETTLESUB_RUN.getValue().equals(substatus)
	    							&& settleId.equals(RESTORE_CALC_TASKID)) {
	    						Long taskRecordId = getTaskRecordId(jumpParam);
	    						if(!CadEmptyUtils.isEmpty(taskRecordId)) {
	    							confirmView = true;
	    							operationColItem.setOperationName(new LocaleString(ResManager.loadKDString("停止计算", "SettleReportEditPlugin_7", "macc-cad-formplugin")));
	    						}
	    					}
	    				}
	    				operationColItem.setVisible(confirmView);
					} 
	    			
	    			//跳转页面
	    			if(settleResult != null && !CadEmptyUtils.isEmpty(settleResult.getJumpPages()) && operationColItem.getOperationKey().startsWith("link")) {
						showLink(settleResult,operationColItem,getIndex(operationColItem.getOperationKey()));
					}
	    		}
	    		
	    	}
			
		});
	}

	/**
	 * 工具栏按钮单击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The first click pauses the countdown and stores the flag in the page cache, and
		// afterBindData then stops restarting the countdown. A repeat click only pauses again and
		// shows a tip.
		if (BTN_AUTOREFRESH.equals(evt.getItemKey())) {
			// 暂停倒计时
			CountDown countdown = (CountDown) this.getView().getControl(CALC_COUNTDOWN);
			countdown.pause();

			if ("true".equals(this.getPageCache().get(BTN_AUTOREFRESH))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已关闭自动刷新，请勿重复提交。", "SettleReportEditPlugin_6", "macc-cad-formplugin", new Object[0]));
			} else {
				this.getPageCache().put(BTN_AUTOREFRESH, "true");
			}
		}
	}

	/**
	 * After binding, this selects the step row to show, sets the progress bar, decides whether to
	 * auto-refresh and checks that the services behind running tasks are still alive.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject modelDyn = this.getModel().getDataEntity();
		
		CardEntry cardEntry = getControl("entryentity");
		// 默认定位到当前步骤
		String currstep = modelDyn.getString("currstep");
		// The chosen row is the first step whose functype equals currstep. With no currstep and
		// progress 100 it is the last row; otherwise it is row 0. For example, four steps, an
		// empty currstep and progress 100 give index 3.
		int index = 0;
		DynamicObjectCollection funcTypeDyns = modelDyn.getDynamicObjectCollection("entryentity");
		// Fills the calcparam display values before the rows are shown.
		setCalcParams(funcTypeDyns);
		if (!StringUtils.isEmpty(currstep)) {
			for (int i = 0; i < funcTypeDyns.size(); i++) {
				if (StringUtils.equals(funcTypeDyns.get(i).getString("functype"), currstep)) {
					index = i;
					break;
				}
			}
		}else {
			//执行结束定位最后一行
			int progress = modelDyn.getInt("progress");
			if(progress == 100) {
				index = funcTypeDyns.size() - 1;
			}
		}
		
		cardEntry.selectRows(new int[] {index}, index);//定位某一行
		// 进度条
		ProgressBar bar = this.getView().getControl(CALC_PROGRESSBAR);
		bar.setPercent(modelDyn.getInt("progress"));

		// 有等待或执行的任务，则需要自动刷新页面
		boolean isAutoFreshView = false;
		// Waiting tasks count here, so the page keeps refreshing until no task is waiting or
		// running, unless the user turned refresh off.
		if (this.isHasRunningTask(true)) {
			// 如果未关闭自动刷新，则自动刷新
			String autorefresh = this.getPageCache().get(BTN_AUTOREFRESH);
			if (StringUtils.isEmpty(autorefresh)) {
				
				isAutoFreshView = true;
				// 倒计时开始
				CountDown countdown = (CountDown) this.getView().getControl(CALC_COUNTDOWN);
				// When the countdown ends, onCountDownEnd invokes refresh.
				countdown.setDuration(5); // 设置5s
				countdown.start();
			}
		}
		
		// 自动刷新按钮与倒计时的显示
		this.getView().setVisible(isAutoFreshView, BTN_AUTOREFRESH, CALC_COUNTDOWN);
		//初始一次判断任务服务是否存在
		if(isHasRunningTask(false)) {
			// Liveness is probed only when some task is running; waiting tasks alone do not
			// trigger it.
			judgeInstanceAlive();
		}
	}
	
	/**
	 * Copies each task's summary from its defaultparam_tag JSON map into the calcparam field. When
	 * the map has no calcparainfo entry, the localized already-set text is used instead. Rows with
	 * an empty tag are left unchanged.
	 */
	private void setCalcParams(DynamicObjectCollection funcTypeDyns) {
		if(!funcTypeDyns.isEmpty()) {
			for(int i = 0 ; i < funcTypeDyns.size();i++) {
				DynamicObjectCollection subentryentity
					= ((DynamicObject)funcTypeDyns.get(i)).getDynamicObjectCollection("subentryentity");
				for(DynamicObject dynamicObject : subentryentity) {
					String defaultparam = dynamicObject.getString("defaultparam_tag");
					if(!CadEmptyUtils.isEmpty(defaultparam)) {
						if (CadEmptyUtils.isEmpty(defaultparam)) {
							return;
						}
						Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(defaultparam, Map.class);
						String calcparainfo = map.get("calcparainfo");
						if (CadEmptyUtils.isEmpty(calcparainfo)) {
							calcparainfo = ResManager.loadKDString("已设置", "SettleReportEditPlugin_5", "macc-cad-formplugin");
						}
						dynamicObject.set(CALCPARAM, calcparainfo);
						// Resetting the changed flag keeps these display-only writes from marking
						// the report as modified.
						this.getView().getModel().setDataChanged(false);
					}
				}
			}
		}
	}

	/**
	 * 是否当前期间
	 */
	private boolean isCurrentPeriod() {
		// The answer is computed once per page and cached as the string "true" or "false". Later
		// calls read the cache, so a period change after the page opens goes unseen while the
		// cached value remains.
		DynamicObject modelDyn = this.getModel().getDataEntity();
		if(this.getPageCache().get(CACHE_CURRENTPERIOD) == null) {
			Long costaccountId = modelDyn.getLong("costaccount.id");
			String appnum = modelDyn.getString("appnum");
			Long curPeriodId = 0L;
			// For the pct app the current period id comes from the project cost account helper.
			// Otherwise it comes from the current period object and stays 0 when none is found.
			if("pct".equals(appnum)) {
				curPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costaccountId);
			}else {
				DynamicObject periodDyn = PeriodHelper.getCurrentPeriod(costaccountId);
				if(periodDyn != null) {
					curPeriodId = periodDyn.getLong("id");
				}
			}
			// A zero id counts as not current; otherwise the report's period.id must equal the
			// current id, and the comparison is by value because curPeriodId is unboxed against a
			// long.
			if(curPeriodId == 0 || !(modelDyn.getLong("period.id") == curPeriodId)) {
				this.getPageCache().put(CACHE_CURRENTPERIOD, "false");
				return false;
			}else {
				this.getPageCache().put(CACHE_CURRENTPERIOD, "true");
				return true;
			}
		}else {
			return "true".equals(this.getPageCache().get(CACHE_CURRENTPERIOD));
		}
	}

	/**
	 * Scans every task of every step and returns at the first running one; with containWait true,
	 * a waiting task also counts. Empty entries give false.
	 */
	private boolean isHasRunningTask(boolean containWait) {
		DynamicObjectCollection funcTypeDyns = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
		for (DynamicObject funcDyn : funcTypeDyns) {
			DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection(SETTLE_REPORT_SUB);
			for (DynamicObject taskDyn : taskDyns) {
				String substatus = taskDyn.getString("substatus");
				if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(substatus)) {
					return true;
				} else {
					if (containWait && CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus)) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * For each running task that has an instance id, asks whether its instance is alive. A dead
	 * one is reported to the settle engine as failed with the next-step input type, confirm false
	 * and a restart remark.
	 */
	private void judgeInstanceAlive() {
		
		StringBuilder msgBuilder = new StringBuilder();
		DynamicObjectCollection funcTypeDyns = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
		for(DynamicObject funcDyn :  funcTypeDyns) {
			DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection(SETTLE_REPORT_SUB);
			for(DynamicObject taskDyn : taskDyns) {
				String substatus = taskDyn.getString("substatus");
				//执行中的任务判断服务是否存在
				if(!CalcSettleEnum.SETTLESTATUS_RUN.getValue().equals(substatus)) {
					continue;
				}
				// Tasks with no recorded instance id are skipped because there is nothing to
				// probe.
				String instanceId = taskDyn.getString("instanceid");
				if(StringUtils.isEmpty(instanceId)) {
					continue;
				}
				boolean isAlive = InstanceAliveHelper.isAlive(instanceId);
				if(!isAlive) {
					CalcSettleResult execResult = new CalcSettleResult();
					execResult.setConfirm(false);
					execResult.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
					execResult.setRemark(ResManager.loadKDString("服务异常重启，设置失败。", "SettleReportEditPlugin_0", "macc-cad-formplugin"));
					
					Long taskId = taskDyn.getLong("id");
					CalcSettleEngine.dispatchTask(this.getModel().getDataEntity().getLong("id"),taskId,CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue(),execResult);
					
					
					// Failed item names are joined with commas; a task without a settle item still
					// adds a separator but no name.
					if (msgBuilder.length() > 0) {
						msgBuilder.append(",");
					}
					DynamicObject item = taskDyn.getDynamicObject("settleitem");
					if(item != null) {
						msgBuilder.append(item.getString("name"));
					}
				}
			}
		}
		
		// One notification lists all failed items, then refresh reloads the statuses that
		// dispatchTask changed.
		if(msgBuilder.length() > 0) {
			this.getView().showErrorNotification(String.format
					(	ResManager.loadKDString("执行项：%s，服务异常重启，设置执行项执行状态为失败。", "SettleReportEditPlugin_1", "macc-cad-formplugin"),msgBuilder.toString()));
			
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * Each handled task operation ends with refresh so the grid shows the new statuses. Only the
	 * four grouped operations also show a success tip, and only when the result succeeded.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case "confirm":
			this.getView().invokeOperation("refresh");
			break;
		case "recalc":
			this.getView().invokeOperation("refresh");
			break;
		case "cancel":
			this.getView().invokeOperation("refresh");
			break;
		case "dofailclass":
		case "doorderitem":
		case "dofailitem":
		case "abortcalc":
			if(args.getOperationResult().isSuccess()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SettleReportEditPlugin_3", "macc-cad-formplugin"));
			}
			this.getView().invokeOperation("refresh");
			break;
		default:
			break;
		}
		
		// Link operations are routed by key prefix rather than in the switch, so any linkN key
		// opens jump page N-1 of the focused task row.
		if(operateKey.startsWith("link")) {
			openLink(getCurTaskRow(),getIndex(operateKey));
		}
	}
	
	/**
	 * Turns an operation key into a zero-based jump page index by stripping "link" and parsing the
	 * rest, so link1 gives 0 and link3 gives 2. Non-numeric text is logged and gives -1, and link0
	 * also gives -1 because 0 minus 1 is negative; callers treat -1 as no link.
	 */
	private int getIndex(String key) {
		try {
			key = key.replace("link", "");
			int index = Integer.parseInt(key);
			if(index < 0) {
				return -1;
			}
			return index - 1;
		}catch(Exception ex) {
			logger.error("获取index报错",ex);
			return -1;
		}
	}
	
	/**
	 * Resolves the focused task by pairing the current step row with the current task row. It
	 * returns null when either index is negative or past the end, so callers must cancel or skip
	 * on null.
	 */
	private DynamicObject getCurTaskRow(){
		int funcIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
    	int taskIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
    	
    	DynamicObjectCollection dynCols = this.getModel().getEntryEntity("entryentity");
    	if(funcIndex >= 0 && dynCols.size() > funcIndex) {
    		DynamicObject functypeDyn = dynCols.get(funcIndex);
    		DynamicObjectCollection taskDyns = functypeDyn.getDynamicObjectCollection("subentryentity");
    		if(taskIndex >= 0 && taskDyns.size() > taskIndex) {
    			return taskDyns.get(taskIndex);
    		}
    	}
    	return null;
	}

	/**
	 * Handles only the stop-calculation confirmation raised by cancel; on Yes it loads the task
	 * record whose id cancel stored in the page cache.
	 */
	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        
        if(RESTORE_CLOSE_CONFIRM.equals(callBackId)) {
        	
        	 MessageBoxResult result = messageBoxClosedEvent.getResult();
        	 if(MessageBoxResult.Yes.getValue() == result.getValue()) {
        		 String taskRecordId = this.getPageCache().get("taskRecordId");
        		 if(!CadEmptyUtils.isEmpty(taskRecordId)) {
        			 DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord", "id,taskname,progress,status");
        			 if(taskRecord != null) {
        				 String taskstatus = taskRecord.getString("status");
        				 // A record already at status 6, the value written below as task abort, is
        				 // left alone with no message, so a repeated confirm changes nothing.
        				 if("6".equals(taskstatus)) {
        					 return;
        				 }
        				 // Only status 1 or 2 may be set to abort; any other status gets an error
        				 // asking the user to try again later.
        				 if(!("2".equals(taskstatus) || "1".equals(taskstatus))) {
        					 this.getView().showErrorNotification(ResManager.loadKDString("任务不在“执行中”状态，请稍后再试。", "SettleReportEditPlugin_9", "macc-cad-formplugin"));
        					 return;
        				 }
        				 taskRecord.set("status", "6"); //任务中止
        				 // The save only flags the record; as the confirmation text says, the job
        				 // stops after its current sub-task completes.
        				 SaveServiceHelper.save(new DynamicObject[] { taskRecord });
        			 }
        		 }
        	 }
        }
    }
	
	/**
	 * Reads the task record id under key taskRecordId from the remarkTag JSON inside the jump
	 * JSON. It returns 0 when the jump JSON is empty or unparsable, has no jump pages or no
	 * remarkTag, or lacks the key; parse errors are logged.
	 */
	private Long getTaskRecordId(String jumpParam) {
		CalcSettleResult  settleResult = null;
		if (!StringUtils.isEmpty(jumpParam)) {
			try {
				settleResult = JSON.parseObject(jumpParam, 
						CalcSettleResult.class);
			}catch(Exception ex) {
				logger.error("{}转换json报错:",jumpParam,ex);
			}
		}
		
		if(settleResult != null && !CadEmptyUtils.isEmpty(settleResult.getJumpPages())) {
			if(!StringUtils.isEmpty(settleResult.getRemarkTag())) {
				try {
					JSONObject jsonObj = JSON.parseObject(settleResult.getRemarkTag());
					if(jsonObj != null && jsonObj.containsKey("taskRecordId")) {
						return jsonObj.getLong("taskRecordId");
					}
				}catch(Exception ex) {
					logger.error("{}转换json报错:",jumpParam,ex);
				}
			}
			return 0L;
		}
		return 0L;
	}
	

	/**
	 * Sets the item's caption to the jump page name and shows it only when the index is inside the
	 * page list and that entry is non-null; otherwise the item keeps its configured state.
	 */
	private void showLink(CalcSettleResult  settleResult,OperationColItem operationColItem,int index) {
		if(index < 0) {
			return;
		}
		if(settleResult.getJumpPages().size() > index
				&& settleResult.getJumpPages().get(index) != null) {
			SettleJumpPage jumpPage = settleResult.getJumpPages().get(index);
			operationColItem.setOperationName(new LocaleString(jumpPage.getName()));
			operationColItem.setVisible(true);
		}
	}
	

	/**
	 * Re-parses the task's jump JSON at click time and opens page openIndex in a new main tab
	 * according to its open type. An open type that matches none of the four branches does
	 * nothing.
	 */
	private void openLink(DynamicObject taskDyn, int openIndex) {
		if(taskDyn == null) {
			return;
		}
		
		if(openIndex < 0) {
			return;
		}
		String jumpParam = taskDyn.getString("jumpparam_tag");
		
		CalcSettleResult  settleResult = null;
		if (!StringUtils.isEmpty(jumpParam)) {
			try {
				settleResult = JSON.parseObject(jumpParam, 
						CalcSettleResult.class);
			}catch(Exception ex) {
				logger.error("{}转换json报错:",jumpParam,ex);
			}
		}
		
		if(settleResult == null || CadEmptyUtils.isEmpty(settleResult.getJumpPages())) {
			return;
		}
		
		if(settleResult.getJumpPages().size() > openIndex
				&& settleResult.getJumpPages().get(openIndex) != null) {
			SettleJumpPage jumpPage = settleResult.getJumpPages().get(openIndex);
			
			if(CalcSettleEnum.OPTYPE_LIST.getValue().equals(jumpPage.getOpenType())) {
				// List pages open the bos_list form over the source bill; page params become
				// custom params and the filter parameter stays empty.
				ListShowParameter parameter = new ListShowParameter();
				parameter.setBillFormId(jumpPage.getSourcepage());
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setFormId("bos_list");
				parameter.setCaption(jumpPage.getName());
				
				ListFilterParameter filterParam = new ListFilterParameter();
				
				if(!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
					for(Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
						parameter.getCustomParams().put(param.getKey(), param.getValue());
					}
				}
				
				parameter.setListFilterParameter(filterParam);
				this.getView().showForm(parameter);
			}
			else if(CalcSettleEnum.OPTYPE_BILL.getValue().equals(jumpPage.getOpenType())) {
				BillShowParameter lsp=new BillShowParameter();
				lsp.setFormId(jumpPage.getSourcepage());
				
				if(!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
					
					// The bill to open comes from param pkId, falling back to id; all params are
					// also passed as custom params.
					Object pkId = jumpPage.getParam().get("pkId");
					if(pkId == null) {
						pkId = jumpPage.getParam().get("id");
					}
					if(pkId != null) {
						lsp.setPkId(pkId);
					}
					
					for(Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
						lsp.getCustomParams().put(param.getKey(), param.getValue());
					}
				}
				
				lsp.setCaption(jumpPage.getName());
				lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(lsp);
			}
			else if(CalcSettleEnum.OPTYPE_REPORT.getValue().equals(jumpPage.getOpenType())) {
				ReportShowParameter showParameter = new ReportShowParameter();
				showParameter.setFormId(jumpPage.getSourcepage());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setCaption(jumpPage.getName());
				
				if(!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
					for(Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
						showParameter.setCustomParam(param.getKey(), param.getValue());
					}
				}
				// A query parameter, initially empty, is attached only when the page asks for one.
				if(jumpPage.isQuery()) {
					showParameter.setQueryParam(new ReportQueryParam());
				}
				
				this.getView().showForm(showParameter);
			}
			else if(CalcSettleEnum.OPTYPE_FORM.getValue().equals(jumpPage.getOpenType())) {
				// Form pages get no caption, only the form id and custom params.
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId(jumpPage.getSourcepage());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				
				if(!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
					for(Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
						showParameter.setCustomParam(param.getKey(), param.getValue());
					}
				}
				this.getView().showForm(showParameter);
			}
		}
	}
	
	/**
	 * Only the report's own countdown control triggers refresh; any other countdown source is
	 * ignored.
	 */
	@Override
	public void onCountDownEnd(CountDownEvent evt) {
		CountDownListener.super.onCountDownEnd(evt);
		CountDown countDown = (CountDown) evt.getSource(); 
		if(countDown.getKey().equals(CALC_COUNTDOWN)) {
			this.getView().invokeOperation("refresh");
		}
	}
	
	/**
	 * Wires the calcparam click, makes this plugin the countdown listener so onCountDownEnd runs,
	 * and listens to the tbmain toolbar for itemClick.
	 */
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(CALCPARAM);
		CountDown countdown = (CountDown) this.getView().getControl(CALC_COUNTDOWN);
		countdown.addCountDownListener(this);
		//监听功能栏按钮事件
		addItemClickListeners("tbmain");
    }
	
	/**
	 * Opens the focused task's settle item parameter page as a read-only modal, passing its saved
	 * defaultparam_tag, the item number and hideflag. Nothing opens when no settle item is set,
	 * and the close callback id is the field key.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		//参数设置
		if (CALCPARAM.equals(fieldKey)){
			FormShowParameter showParameter = new FormShowParameter();
			DynamicObject settleitem = (DynamicObject)this.getModel().getValue("settleitem");
			if(!CadEmptyUtils.isEmpty(settleitem)) {
				showParameter.setFormId(settleitem.getString("parampage"));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.getCustomParams().put("defaultparam", this.getModel().getValue("defaultparam_tag"));
				showParameter.getCustomParams().put("hideflag", true);
				showParameter.getCustomParams().put("settleitemnumber", settleitem.get("number"));
				showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);
			}
		}
	}
	
	/**
	 * Validates task operations before they run and hands the chosen task to the operation through
	 * the taskId variable.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		String curPeriodMsg = ResManager.loadKDString("非账簿当前期间，不允许操作。", "SettleReportEditPlugin_2", "macc-cad-formplugin");
		switch (operate.getOperateKey()) {
			case "doorderitem":
			{
				EntryGrid entryGrid = (EntryGrid)this.getControl(SETTLE_REPORT_SUB);
				// doorderitem takes the grid selection rather than the focused row and needs
				// exactly one selected row.
				int[] selectRows = entryGrid.getSelectRows();
				if(selectRows.length != 1) {
					args.setCancelMessage(null);
					this.getView().showTipNotification(ResManager.loadKDString("请选择执行项。", "SettleReportEditPlugin_10", "macc-cad-formplugin"));
					args.setCancel(true);
					return;
				}
				DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue(SETTLE_REPORT_SUB);
				if(CadEmptyUtils.isEmpty(collection)){
					args.setCancelMessage(null);
					args.setCancel(true);
					return;
				}
				// Cancels silently when the task entry is empty or has fewer rows than the
				// selection count.
				if(selectRows.length > collection.size()){
					args.setCancelMessage(null);
					args.setCancel(true);
					return;
				}
				// The period check comes after taskId is set, and it still cancels the operation.
				String taskId = collection.get(selectRows[0]).getString("id");
				operate.getOption().setVariableValue("taskId", taskId);
				//非当前期间
				if(!isCurrentPeriod()) {
					this.getView().showErrorNotification(curPeriodMsg);
					args.setCancel(true);
				}
				break;
			}
			// doorderitem ends above, so its taskId stays the one from the selected task row; it is
			// refused outside the current period as the task actions below are.
			case "confirm":
			{
				//非当前期间
				if(!isCurrentPeriod()) {
					this.getView().showErrorNotification(curPeriodMsg);
					args.setCancel(true);
					return;
				}
				// Confirm and recalc need a focused task row; without one they cancel with no
				// message.
				DynamicObject taskDyn = getCurTaskRow();
				if(taskDyn == null) {
					args.setCancel(true);
					return;
				}
				operate.getOption().setVariableValue("taskId", taskDyn.getString("id"));
				break;
			}
				
			case "recalc":
			{
				//非当前期间
				if(!isCurrentPeriod()) {
					this.getView().showErrorNotification(curPeriodMsg);
					args.setCancel(true);
					return;
				}
				
				DynamicObject taskDyn = getCurTaskRow();
				if(taskDyn == null) {
					args.setCancel(true);
					return;
				}
				
				operate.getOption().setVariableValue("taskId", taskDyn.getString("id"));
				break;
			}
			case "cancel":
			{
				//非当前期间
				if(!isCurrentPeriod()) {
					this.getView().showErrorNotification(curPeriodMsg);
					args.setCancel(true);
					return;
				}
				DynamicObject taskDyn = getCurTaskRow();
				if(taskDyn == null) {
					args.setCancel(true);
					return;
				}
				
				// Stopping a running restore-recalc task replaces the normal cancel: the record id
				// is cached for confirmCallBack and a confirmation is shown. The operation itself
				// is always cancelled, even when no record id is found.
				DynamicObject settleitemDyn = taskDyn.getDynamicObject("settleitem");
		    	Long settleId = 0L;
		    	if(settleitemDyn != null) {
		    		settleId = settleitemDyn.getLong("id");
		    	}
		    	
		    	if(CalcSettleEnum.SETTLESUB_RUN.getValue().equals(taskDyn.getString("substatus"))
						&& settleId.equals(RESTORE_CALC_TASKID)) {
					String jumpParam = taskDyn.getString("jumpparam_tag");
					Long taskRecordId = getTaskRecordId(jumpParam);
	    			if(!CadEmptyUtils.isEmpty(taskRecordId)) {
	    				this.getPageCache().put("taskRecordId",String.valueOf(taskRecordId));
	    				this.getView().showConfirm(
	    						ResManager.loadKDString("发起停止计算后，会在当前子项任务执行完成后，停止后续运行，是否继续？", "SettleReportEditPlugin_8", "macc-sca-form"),
	    						MessageBoxOptions.OKCancel,
	    						new ConfirmCallBackListener(RESTORE_CLOSE_CONFIRM));
	    			}
					args.setCancel(true);
				}
				
				
				// Every other cancel proceeds with the focused task's id.
				operate.getOption().setVariableValue("taskId", taskDyn.getString("id"));
				break;
			}
			default:
				break;
		}
	}
}
