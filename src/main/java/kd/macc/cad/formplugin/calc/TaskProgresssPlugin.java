/*
 * Runs the progress dialog for a standard-cost roll-up. On data binding it reads the JSON custom
 * parameter "calcParam", creates a report, and keeps the task ids and check type in the page
 * cache. It then starts a progress task and either a calculation task (checkType 1) or a check
 * task (checkType 2) on the MACC thread pool. The progress bar polls onProgress, which reads the
 * percentage from page cache key "stdCalc_progress". At 100 the dialog closes itself and opens
 * either the check record or a result page built from queried counts. The cache key "CloseComfirm"
 * ties the close guard to both ways of closing.
 */
package kd.macc.cad.formplugin.calc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.CalcCheckTask;
import kd.macc.cad.algox.calc.CalcTask;
import kd.macc.cad.algox.calc.ProgressTask;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The form plugin is also the progress bar's listener, so the bar's polling events go to
 * onProgress on this same instance.
 */
public class TaskProgresssPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final Log logger = LogFactory.getLog(TaskProgresssPlugin.class);

	private static final String CALC_PROGRESSBAR = "progressbar";

	private static final String CANCEL = "cancel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = this.getView().getControl(CALC_PROGRESSBAR);
		// Without this registration onProgress is never called and the bar never moves.
		progressBar.addProgressListener(this);
		Button cancelBtn = this.getView().getControl(CANCEL);
		cancelBtn.addClickListener(this);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// While "CloseComfirm" is absent, every close attempt is cancelled and a confirm box is
		// shown instead. Once the key is set, by the confirm callback or by completion in
		// onProgress, the close goes through.
		if (getView().getPageCache().get("CloseComfirm") == null) {
			getView().showConfirm(ResManager.loadKDString("关闭界面后需要在卷算报告中查询结果，是否继续？", "TaskProgresssPlugin_0",
							"macc-cad-formplugin",
							new Object[0]),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("sca_calctaskrunning-close"));
			// The close actually happens later, in confirmCallBack, after the user answers.
			e.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("sca_calctaskrunning-close".equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if (MessageBoxResult.Yes.getValue() == result.getValue()) {
				// The flag must be stored before close() so that beforeClosed lets this second
				// close through instead of asking again.
				getView().getPageCache().put("CloseComfirm", "Yes");
				getView().close();
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The opener must pass calcParam as a JSON string; a missing parameter fails here before
		// any task starts.
		String paraJS = getView().getFormShowParameter().getCustomParam("calcParam").toString();
		StandCostCalcParam standCostCalcParam = this.buildCalcParam(paraJS);
		this.start(standCostCalcParam);
	}

	@Override
	public void onProgress(ProgressEvent paramProgressEvent) {
		String cnStart = getPageCache().get("isStdCalcProgressStart");
		// A null flag means start has not run yet, so the event is left as it is.
		if (cnStart == null) {
			return;
		}
		if (StringUtils.isBlank(cnStart)) {
			paramProgressEvent.setProgress(0);
			String startText = ResManager.loadKDString("未开始", "TaskProgresssPlugin_1",
					"macc-cad-formplugin", new Object[0]);
			paramProgressEvent.setText(startText);
			return;
		}

		String progressText = ResManager.loadKDString("进行中 ...", "TaskProgresssPlugin_2",
				"macc-cad-formplugin", new Object[0]);

		// At 100 or more the run is treated as finished. The dialog closes and a follow-up page
		// opens; a larger value is still passed to the bar below unchanged.
		int progressPresent = getProgressPresent();
		if (progressPresent >= 100) {
			progressText = ResManager.loadKDString("完成", "TaskProgresssPlugin_3",
					"macc-cad-formplugin", new Object[0]);
			// Set before close() so beforeClosed skips its confirm prompt.
			getView().getPageCache().put("CloseComfirm", "Yes");
			getView().close();

			String checkTaskIdStr = getPageCache().get("checkTaskId");
			// If the id is absent it defaults to 0, and the failure and warning counts are then
			// looked up for task record 0.
			Long checkTaskId = StringUtils.isEmpty(checkTaskIdStr) ? 0L : Long.parseLong(checkTaskIdStr);
			int[] faileAndWarnCheckCount = getFailAndWarnCheckCount(checkTaskId);
			// start stores checkType as a string, and "2" marks a check-only run. That run shows
			// the check task's record in view mode instead of the result page.
			if ("2".equals(getPageCache().get("checkType"))) {
				BillShowParameter bill = new BillShowParameter();
				bill.setFormId("cad_calctaskrecord");
				OpenStyle style = new OpenStyle();
				style.setShowType(ShowType.MainNewTabPage);
				bill.setOpenStyle(style);
				bill.setStatus(OperationStatus.VIEW);
				bill.setPkId(checkTaskId);
				bill.setHasRight(true);
				bill.setCaption(ResManager.loadKDString("卷算合法性检查", "TaskProgresssPlugin_6",
						"macc-cad-formplugin", new Object[0]).concat(ResManager.loadKDString("报告", "TaskProgresssPlugin_9",
						"macc-cad-formplugin", new Object[0])));
				getView().showForm(bill);
			} else {
				String costTypeIdStr = getPageCache().get("costTypeId");
				Long costTypeId = StringUtils.isEmpty(costTypeIdStr) ? 0L : Long.parseLong(costTypeIdStr);

				QFilter costtype = new QFilter("costtype.id", "=", costTypeId);
				String taskIdStr = getPageCache().get("taskId");
				Long taskId = StringUtils.isEmpty(taskIdStr) ? 0L : Long.parseLong(taskIdStr);
				costtype.and(new QFilter("task", "=", taskId));
				long successCount = 0;
				long failMatCount = 0;
				QFilter filter1 = new QFilter("id", "=", taskId);

				DynamicObject calctaskrecord = null;
				int count = 0;
				// Queries the task record up to 11 times with no pause between tries. The loop
				// stops when the record has a non-empty nextpagepara; after the eleventh query
				// count is 11 and the loop ends.
				do {
					calctaskrecord = QueryServiceHelper.queryOne("cad_calctaskrecord", "nextpagepara",
							new QFilter[] { filter1 });
					count++;
				} while ((calctaskrecord == null || CadEmptyUtils.isEmpty(calctaskrecord.getString("nextpagepara")))
						&& count <= 10);

				// If the summary never appears, successCount and failMatCount stay 0 and the
				// result page still opens.
				if (calctaskrecord != null && !CadEmptyUtils.isEmpty(calctaskrecord.getString("nextpagepara"))) {
					String nextpagepara = calctaskrecord.getString("nextpagepara");
					JSONObject jsonObject = JSONObject.fromObject(nextpagepara);
					// nextpagepara must contain numeric successCount and failMatCount; json-lib's
					// getLong throws if a key is missing.
					successCount = jsonObject.getLong("successCount");
					failMatCount = jsonObject.getLong("failMatCount");
				}

				// 加载结果页
				FormShowParameter lsp = new FormShowParameter();
				lsp.setFormId("cad_stdcalcresult");
				lsp.setCustomParam("successCount", successCount);
				lsp.setCustomParam("failCheckCount", faileAndWarnCheckCount[0]);
				lsp.setCustomParam("remaindCheckCount", faileAndWarnCheckCount[1]);
				lsp.setCustomParam("failMatCount", failMatCount);
				lsp.setCustomParam("taskId", getPageCache().get("taskId"));
				lsp.setCustomParam("checkTaskId", getPageCache().get("checkTaskId"));
				lsp.setCustomParam("matIds", getPageCache().get("matIds"));
				lsp.setCustomParam("costTypeId", getPageCache().get("costTypeId"));
				lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				lsp.setHasRight(true);
				getView().showForm(lsp);
			}
		}
		// A "false" flag shows the cancelled text in place of the in-progress or completed text,
		// whatever the percentage.
		if (cnStart.equals("false")) {
			progressText = ResManager.loadKDString("已取消执行", "TaskProgresssPlugin_4",
					"macc-cad-formplugin", new Object[0]);
		}
		paramProgressEvent.setProgress(progressPresent);
		paramProgressEvent.setText(progressText);
	}

	/**
	 * 根据任务ID获取检查结果中失败项和告警项
	 */
	private int[] getFailAndWarnCheckCount(Long taskId) {
		// Returns {failures, warnings}: checkresult "2" counts as a failure at index 0, and "1"
		// counts as a warning at index 1. For example, results "1","2","2" give {2, 1}. If nothing
		// matches, the result is {0, 0}.
		int[] faileAndWarnCheckCount = new int[]{0, 0};
		QFilter taskFilter = new QFilter("calctaskrecord.id", "=", taskId);
		QFilter resultFilter = new QFilter("checkresult", "in", new String[]{"1", "2"});
		DynamicObject[] results = BusinessDataServiceHelper.load(
				"cad_calccheckresult", "id,checkresult", new QFilter[]{taskFilter, resultFilter});
		if (CadEmptyUtils.isEmpty(results)) {
			return faileAndWarnCheckCount;
		}
		int faileCount = 0;
		int warnCount = 0;
		for (DynamicObject result : results) {
			String cs = result.getString("checkresult");
			if ("1".equals(cs)) {
				warnCount += 1;
			} else if ("2".equals(cs)) {
				faileCount += 1;
			}
		}
		faileAndWarnCheckCount[0] = faileCount;
		faileAndWarnCheckCount[1] = warnCount;
		return faileAndWarnCheckCount;
	}

	/**
	 * Must run once before polling means anything. It caches the ids that onProgress reads and
	 * sets the start flag that turns onProgress on.
	 */
	private void start(StandCostCalcParam standCostCalcParam) {
		Long costtypeId = standCostCalcParam.getCostTypeId();

		String reportName = ResManager.loadKDString("卷算合法性检查", "TaskProgresssPlugin_6", "macc-cad-formplugin", new Object[0]);
		String modelName = ResManager.loadKDString("卷算", "TaskProgresssPlugin_7", "macc-cad-formplugin", new Object[0]);
		StdCalculateHelper.createReport(standCostCalcParam, reportName, modelName);

		getPageCache().put("taskId", String.valueOf(standCostCalcParam.getTaskId()));
		getPageCache().put("checkTaskId", String.valueOf(standCostCalcParam.getCheckTaskId()));
		// costTypeId must be non-null here, or toString throws before any task is started.
		getPageCache().put("costTypeId", costtypeId.toString());
		getPageCache().put("checkType", String.valueOf(standCostCalcParam.getCheckType()));

		ProgressBar progressBar = this.getView().getControl(CALC_PROGRESSBAR);
		progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...", "TaskProgresssPlugin_8",
				"macc-cad-formplugin", new Object[0]));
		progressBar.start();
		// Writing "true" and a progress of "0" makes the next poll show 0% "in progress" rather
		// than being ignored.
		getPageCache().put("isStdCalcProgressStart", "true");
		getPageCache().put("stdCalc_progress", "0");
		ProgressTask progressTask = new ProgressTask(RequestContext.get(), this.getView().getPageId(),
				standCostCalcParam);
		MaccThreadHelper.execute(progressTask, MaccTaskType.CAD_PROCESS);

		// 获取卷算方式
		if (standCostCalcParam.getCheckType() == 1) {
			CalcTask calcTask = new CalcTask(RequestContext.get(), this.getView().getPageId(), standCostCalcParam);
			MaccThreadHelper.execute(calcTask, MaccTaskType.CAD_PROCESS);
		} else if (standCostCalcParam.getCheckType() == 2) {
			// A check run reuses the shared param object with taskId set to the check task id. The
			// taskId already cached above keeps the original value.
			standCostCalcParam.setTaskId(standCostCalcParam.getCheckTaskId());
			CalcCheckTask calcCheckTask = new CalcCheckTask(RequestContext.get(), this.getView().getPageId(), standCostCalcParam);
			MaccThreadHelper.execute(calcCheckTask, MaccTaskType.CAD_PROCESS);
		}

	}

	private int getProgressPresent() {
		int progress = 0;
		String cacheProgress = getPageCache().get("stdCalc_progress");
		// An absent or empty value reads as 0; a non-numeric value throws NumberFormatException.
		if (!StringUtils.isEmpty(cacheProgress)) {
			progress = Integer.parseInt(cacheProgress);
		}
		return progress;
	}

	private StandCostCalcParam buildCalcParam(String cparaJS) {
		JSONObject jsonObject = JSONObject.fromObject(cparaJS);
		// The JSON is parsed twice: once into the typed param, and once as a plain object so that
		// matids can be converted entry by entry into Longs.
		StandCostCalcParam standCostCalcParam = SerializationUtils.fromJsonString(cparaJS, StandCostCalcParam.class);

		if (jsonObject.containsKey("matids")) {
			standCostCalcParam.setMatids(getMaterialGroupIds(jsonObject.getJSONArray("matids")));
		}
		return standCostCalcParam;
	}

	private List<Long> getMaterialGroupIds(JSONArray idArray) {
		List<Long> ids = new ArrayList<>(10);
		// A null or empty array yields an empty list, so matids is then set to an empty list
		// rather than left as it was.
		if (idArray == null || idArray.size() < 1) {
			return ids;
		}
		for (int index = 0; index < idArray.size(); index++) {
			// Each entry is converted with json-lib getLong, for example [101, 102] becomes [101L,
			// 102L].
			ids.add(idArray.getLong(index));
		}
		return ids;
	}
}
