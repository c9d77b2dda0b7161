/*
 * Drives the calculate button of the costing workbench. A click on bar_cal is intercepted, and the
 * chosen cost accounts, their enabled state and the calculate permission are checked. The scheme
 * then starts at once, or, when the form has unsaved edits, only after a Yes in a confirm box
 * whose callback validates, saves and then starts it. Starting runs saveCheck, turns the step
 * entries and their task rows into a SettleScheme through getSettleScheme, and hands it to
 * CalcSettleEngine.startSettle. A successful start opens the returned report or report list
 * through jumpPage. All working state lives in the form model, and the class keeps only constant
 * keys.
 */
package kd.macc.cad.formplugin.settle;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.business.settle.model.SettleTask;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class CalculateSettlePlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(CalculateSettlePlugin.class);
    /**
     * Serves as the confirm box's callback id, which confirmCallBack matches, and as the operation
     * key compared in afterDoOperation; beforeDoOperation compares the same text as a literal.
     */
    private final static String CONFIRMBACK_CAL = "distributcal";
    private final static String CALC_PERM = "4730fc9f000025ae";//成本核算工作台计算权限
    /**
     * Key of the scheme grid whose current row is selected again after each calculation attempt,
     * and of the entry read in afterCreateNewData.
     */
    private static final String schemeEntryKey = "scheme_entry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener beforeItemClick would not run for toolbar clicks, so none of the
        // calculate checks would happen.
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);
        String itemKey = "bar_cal";
        if (itemKey.equals(evt.getItemKey())) {
            // Cancels the toolbar's own handling of bar_cal, so from here on this plugin alone
            // decides whether and when calculation starts.
            evt.setCancel(true);

            DynamicObjectCollection costaccounts = (DynamicObjectCollection) this.getModel().getValue("costaccount");
            if(CadEmptyUtils.isEmpty(costaccounts)){
                getView().showErrorNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "CalculateSettlePlugin_15", "macc-cad-formplugin",
                        new Object[0]));
                return;
            }

            // Collects the ids of the selected cost accounts, each held under fbasedataid in its
            // multi-select row, so their enabled state can be checked in one call.
            List<Long> costAccountList = new ArrayList<>(costaccounts.size());
            for (DynamicObject baseData : costaccounts) {
                DynamicObject costAccount = baseData.getDynamicObject("fbasedataid");
                costAccountList.add(costAccount.getLong("id"));
            }

            // A single disabled account in the selection stops the whole request, not just that
            // account.
            Set<Long> unableCostAccountSet = CostAccountHelper.getUnableCostAccountSet(costAccountList);
            if(!CadEmptyUtils.isEmpty(unableCostAccountSet)) {
                getView().showErrorNotification(ResManager.loadKDString("成本账簿已被禁用。",
                        "CalculateSettlePlugin_18", "macc-cad-formplugin",
                        new Object[0]));
                return;
            }

            // Permission is checked only against the accounting org of the first selected account;
            // the orgs of the other accounts are checked later in getSettleScheme against the
            // user's current accounting orgs.
            Long orgId = ((DynamicObject)costaccounts.get(0)).getDynamicObject("fbasedataid").getLong("calorg.id");
            boolean flag = PermissionHelper.checkPermission(this.getView().getFormShowParameter().getAppId(), orgId, "cad_settlescheme", CALC_PERM);
            if(!flag) {
                getView().showErrorNotification(ResManager.loadKDString("您没有此操作的功能权限，请联系管理员。",
                        "CalculateSettlePlugin_16", "macc-cad-formplugin",
                        new Object[0]));
                return;
            }

            boolean dataChanged = this.getModel().getDataChanged();
            // Unsaved edits must be saved before calculating, so the confirm box routes through
            // confirmCallBack, which validates and saves before calling settleStart; with no edits
            // the scheme runs directly.
            if (dataChanged) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_CAL, this);
                String confirmTip = ResManager.loadKDString("方案有变动，需要保存后执行，是否保存并执行？是，则原方案保存后执行，否则回到方案界面不执行。",
                        "CalculateSettlePlugin_2", "macc-cad-formplugin",
                        new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                settleStart();
            }
        }
    }
    
    private void settleStart() {
        String failMsg = saveCheck();
        // saveCheck returns "" when every check passes, including when there are no step entries.
        // StringUtils.isEmpty lets that through.
        if (!StringUtils.isEmpty(failMsg)) {
            getView().showErrorNotification(failMsg);
            return;
        }

        // A preset scheme cannot be calculated as it is and must first be saved under another name
        // with cost accounts; an empty cost account list gets the same message.
        Boolean presetSet = (Boolean) this.getModel().getValue("preset_set");
        DynamicObjectCollection costaccounts = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        if(presetSet || CadEmptyUtils.isEmpty(costaccounts)) {
            String schemeStr = ResManager.loadKDString("预置方案未设置成本账簿，如需使用，请另存方案后设置成本账簿。",
                    "CalculateSettlePlugin_5", "macc-cad-formplugin",
                    new Object[0]);
            this.getView().showMessage(schemeStr);
            return;
        }

        // The scheme id comes from the query scheme currently held by the view and is stamped onto
        // the built scheme, so the engine knows which stored scheme it runs.
        QuerySchemeHolder schemeHolder = new QuerySchemeHolder(this.getView());
        Long querySchemeId = schemeHolder.getCurSchemeId();

        logger.info("成本核算工作台计算：开始!，方案id为【{}】", querySchemeId);

        // 用控件所显示的方案发起计算
        SettleScheme scheme = this.getSettleScheme();
        // getSettleScheme returns null only after it has shown its own message, so nothing more is
        // shown here.
        if (scheme == null) {
            return;
        }
        scheme.setSchemeId(querySchemeId);

        Map<String, Object> retMsg = CalcSettleEngine.startSettle(scheme, this.getView().getFormShowParameter().getAppId());

        // The engine marks a failure with code "0"; its msg is shown if present, otherwise a
        // generic failure text.
        if (retMsg != null && "0".equals(retMsg.get("code"))) {
            String msg = (String) retMsg.get("msg");
            if (CadEmptyUtils.isEmpty(msg)) {
                msg = ResManager.loadKDString("操作失败。",
                        "CalculateSettlePlugin_0", "macc-cad-formplugin",
                        new Object[0]);
            }
            this.getView().showErrorNotification(msg);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("任务发起成功。",
                    "CalculateSettlePlugin_7", "macc-cad-formplugin",
                    new Object[0]));

            // 界面打开报告
            this.jumpPage(retMsg);
        }
        // Runs after both outcomes so the row that was current in the scheme grid stays selected.
        EntryGrid entryGrid = (EntryGrid)this.getControl(schemeEntryKey);
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(schemeEntryKey);
        entryGrid.selectRows(entryCurrentRowIndex);
        logger.info("成本核算工作台计算：结束!");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection schemeEntry = this.getModel().getDataEntity().getDynamicObjectCollection(schemeEntryKey);
        if (schemeEntry != null && schemeEntry.size() > 0) {
            // The text field is written only when scheme_entry holds at least one row; each row
            // writes the same text, so the effect equals a single write.
            schemeEntry.forEach(
                    obj -> {
                        this.getModel().setValue("textfield", ResManager.loadKDString("修改时间：2023-11-10", "CalculateSettlePlugin_6", "macc-cad-formplugin", new Object[0]));
                    });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        String opKey = event.getOperateKey();
        OperationResult operationResult = event.getOperationResult();
        if (operationResult != null) {
            boolean success = operationResult.isSuccess();
            if (!success) {
                return;
            }
        }

        if (CONFIRMBACK_CAL.equals(opKey)) {
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (operateKey.equals("distributcal")) {
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only Yes continues; No leaves the edits unsaved and starts nothing.
        if (e.getResult() != MessageBoxResult.Yes) {
            return;
        }

        // 校验参数必填
        if (CONFIRMBACK_CAL.equals(e.getCallBackId())) {
            // Applies the same required-parameter and parallel-order rules as getSettleScheme and
            // saveCheck, here before saving, so a scheme that would fail is not stored.
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            StringBuilder failMessage = new StringBuilder();
            for (int index = 0; index < entryentity.size(); index++) {
                DynamicObject dynamicObject = entryentity.get(index);
                DynamicObjectCollection subentryentity = (DynamicObjectCollection) dynamicObject.get("subentryentity");
                for (int i = 0; i < subentryentity.size(); i++) {
                    DynamicObject subDyn = subentryentity.get(i);
                    // A row needs defaultparam_tag only when its execution item demands parameters
                    // and the row is set to execute; rows that do not execute may leave it empty.
                    boolean paramismust = subDyn.getBoolean("settleitem.paramismust");
                    boolean execute = subDyn.getBoolean("execute");
                    if (paramismust && execute) {
                        String defaultparam = subDyn.getString("defaultparam_tag");
                        if (CadEmptyUtils.isEmpty(defaultparam)) {
                            String schemeStr = String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，方案设置不能为空。%n",
                                    "CalculateSettlePlugin_12", "macc-cad-formplugin",
                                    new Object[0]), index + 1, i + 1);
                            failMessage.append(schemeStr);
                        }
                    }

                    // The last row of a step has no successor and is never checked as the current
                    // row.
                    if ((subentryentity.size() > i + 1)) {
                        DynamicObject dynNext = subentryentity.get(i + 1);
                        // Compares the current row's item-level parallel flag with the next row's
                        // own parallel flag. If row 1 of step 2 has a non-parallel item and row 2
                        // is marked parallel, index is 1 and i is 0, so the message names step 2,
                        // row 2.
                        boolean parallel = subDyn.getBoolean("settleitem.parallel");
                        boolean parallelNext = dynNext.getBoolean("parallel");
                        if(!parallel && parallelNext) {
                            String schemeStr = String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，不允许和上一步同时执行。%n",
                                    "CalculateSettlePlugin_13", "macc-cad-formplugin",
                                    new Object[0]), index + 1, i + 2);
                            failMessage.append(schemeStr);
                        }
                    }
                }

            }

            // All messages are gathered first, so the user sees every faulty row in one box.
            if (!CadEmptyUtils.isEmpty(failMessage.toString())) {
                this.getView().showMessage(failMessage.toString());
                return;
            }

            // 查询方案名称是否填写
            String schemename = (String) this.getModel().getDataEntity().getString("schemename_set");
            // The scheme name is checked only after the row rules pass.
            if (CadEmptyUtils.isEmpty(schemename)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“方案名称”。",
                        "CalculateSettlePlugin_14", "macc-cad-formplugin",
                        new Object[0]));
                return;
            }

            // 检验通过后，保存
            QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
            holder.saveScheme();

            this.settleStart();
        }


    }

    /**
     * Builds the engine input from the model: one SettleTask per task row of every step, in step
     * order and then row order, plus the cost account ids and the sequential flag. Returns null
     * after showing a message when a required parameter is missing or when an account's accounting
     * org is not among the user's current ones.
     */
    private SettleScheme getSettleScheme() {
        SettleScheme scheme = new SettleScheme();

        List<SettleTask> tasks = new ArrayList<>(10);

        DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getValue("entryentity");
        StringBuilder failMessage = new StringBuilder();
        for (int index = 0; index < entryentity.size(); index++) {
            DynamicObject dynamicObject = entryentity.get(index);

            DynamicObjectCollection subentryentity = (DynamicObjectCollection) dynamicObject.get("subentryentity");
            for (int i = 0; i < subentryentity.size(); i++) {
                DynamicObject subDyn = subentryentity.get(i);

                boolean paramismust = subDyn.getBoolean("settleitem.paramismust");
                boolean execute = subDyn.getBoolean("execute");
                if (paramismust && execute) {
                    String defaultparam = subDyn.getString("defaultparam_tag");
                    if (CadEmptyUtils.isEmpty(defaultparam)) {
                        String schemeStr = String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，方案设置不能为空。%n",
                                "CalculateSettlePlugin_12", "macc-cad-formplugin",
                                new Object[0]), index + 1, i + 1);
                        failMessage.append(schemeStr);
                    }
                }

                // A task is built for every row, executed or not; the execute flag travels with
                // it, and the step name becomes its functype.
                SettleTask settleTask = new SettleTask();
                settleTask.setSettleitem(subDyn.getLong("settleitem.id"));
                settleTask.setParampage(subDyn.getString("settleitem.parampage"));
                settleTask.setAppnum(subDyn.getString("settleitem.appnum"));
                settleTask.setDefaultparam(subDyn.getString("defaultparam_tag"));
                settleTask.setExecute(execute);
                settleTask.setExemethod(subDyn.getString("exemethod"));
                settleTask.setFunctype(dynamicObject.getString("stepname"));
                settleTask.setMannulconfirm(subDyn.getBoolean("mannulconfirm"));
                settleTask.setParallel(subDyn.getBoolean("parallel"));
                settleTask.setCalcparam(subDyn.getString("calcparam"));

                tasks.add(settleTask);
            }
        }

        // Tasks already built are discarded by returning null when any parameter error was found.
        if (!CadEmptyUtils.isEmpty(failMessage.toString())) {
            this.getView().showMessage(failMessage.toString());
            return null;
        }

        DynamicObjectCollection costaccounts = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        List<Long> costaccountIds = new ArrayList<>(10);
        for (DynamicObject costAccount : costaccounts) {
            // Takes the value at property index 1 of each cost account row and uses its primary
            // key as the account id.
            DynamicObject costaccountDyn = (DynamicObject) costAccount.get(1);
            costaccountIds.add(Long.valueOf(String.valueOf(costaccountDyn.getPkValue())));
        }

        // Loads the accounts as cal_bd_costaccount so their accounting org and name can be read.
        Map<Object, DynamicObject> costaccountDynMap = BusinessDataServiceHelper.loadFromCache(costaccountIds.toArray(), "cal_bd_costaccount");
        List<Long> acctOrgs = OrgHelper.getCurrAccountOrg(this.getView().getEntityId(), this.getView().getFormShowParameter().getAppId());
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<Object, DynamicObject> entry : costaccountDynMap.entrySet()) {
            DynamicObject calorgDyn = entry.getValue().getDynamicObject("calorg");
            // An account with no accounting org is not reported. Each account whose org is missing
            // from acctOrgs adds its name, so two such accounts A and B give "A,B" in the message.
            if (calorgDyn != null && !acctOrgs.contains(calorgDyn.getLong("id"))) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(entry.getValue().getString("name"));
            }
        }

        if (sb.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("无成本账簿“%s”对应的核算组织的权限，不能发起计算。",
                    "CalculateSettlePlugin_11", "macc-cad-formplugin",
                    new Object[0]), sb.toString()));
            return null;
        }

        Boolean seqexec = (Boolean) this.getModel().getValue("seqexec");
        // When seqexec is null, the scheme keeps its own default for sequential execution.
        if (seqexec != null) {
            scheme.setSeqexec(seqexec);
        }
        scheme.setCostaccountIds(costaccountIds);
        scheme.setTasks(tasks);
        return scheme;
    }

    /**
     * Returns all messages joined together, or "" when there are none.
     */
    private String saveCheck() {

        DynamicObject item = this.getModel().getDataEntity();
        StringBuilder failMessage = new StringBuilder();

        // 查询方案名称是否填写
        String schemename = (String) this.getModel().getDataEntity().getString("schemename_set");
        if (CadEmptyUtils.isEmpty(schemename)) {
            failMessage.append(ResManager.loadKDString("请填写“方案名称”。",
                    "CalculateSettlePlugin_14", "macc-cad-formplugin",
                    new Object[0]));
        }


        // 校验参数必填
        DynamicObjectCollection entry = item.getDynamicObjectCollection("entryentity");
        // With no step entries, only the scheme name message, if there is one, is returned.
        if (CadEmptyUtils.isEmpty(entry)) {
            return failMessage.toString();
        }

        for (int index = 0; index < entry.size(); index++) {
            DynamicObject dynamicObject = entry.get(index);

            DynamicObjectCollection subentryentity = (DynamicObjectCollection) dynamicObject.getDynamicObjectCollection("subentryentity");

            // Steps without task rows are skipped, not reported.
            if (subentryentity == null || subentryentity.isEmpty()) {
                continue;
            }

            for (int i = 0; i < subentryentity.size(); i++) {
                DynamicObject dyn = subentryentity.get(i);
                String settleitem = dyn.getString("settleitem");
                // Every task row needs an execution item, whether it executes or not; required
                // parameters are not checked here but in getSettleScheme.
                if (CadEmptyUtils.isEmpty(settleitem)) {
                    String schemeStr = String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，核算执行项不能为空。%n",
                            "CalculateSettlePlugin_17", "macc-cad-formplugin",
                            new Object[0]), index + 1, i + 1);
                    failMessage.append(schemeStr);
                }

                // Same parallel-order rule as in confirmCallBack, reported against the 1-based
                // number of the following row.
                if ((subentryentity.size() > i + 1)) {
                    DynamicObject dynNext = subentryentity.get(i + 1);
                    boolean parallel = dyn.getBoolean("settleitem.parallel");
                    boolean parallelNext = dynNext.getBoolean("parallel");
                    if(!parallel && parallelNext) {
                        String schemeStr = String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，不允许和上一步同时执行。%n",
                                "CalculateSettlePlugin_13", "macc-cad-formplugin",
                                new Object[0]), index + 1, i + 2);
                        failMessage.append(schemeStr);
                    }
                }
            }

        }

        return failMessage.toString();
    }

    /**
     * Opens the reports returned by the engine in a new main tab. Nothing opens for a null map or
     * an empty reportIds. Two or more ids open a cad_settlereport list, and exactly one opens that
     * report's bill form.
     */
    private void jumpPage(Map<String, Object> retMsg) {

        if (retMsg == null) {
            return;
        }

        List<Long> reportIds = (List<Long>) retMsg.get("reportIds");

        //跳转到核算报告
        if (CadEmptyUtils.isEmpty(reportIds)) {
            return;
        } else if (reportIds.size() > 1) {

            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("cad_settlereport");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("bos_list");
            parameter.getCustomParams().put("islinkin", "true");
            // Restricts the list to exactly the returned report ids.
            QFilter costAccountFilter = new QFilter("id", "in", reportIds);
            parameter.getListFilterParameter().setFilter(costAccountFilter);
            this.getView().showForm(parameter);
        } else {
            BillShowParameter lsp = new BillShowParameter();
            lsp.setFormId("cad_settlereport");
            lsp.setPkId(reportIds.get(0));
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(lsp);
        }
    }

}
