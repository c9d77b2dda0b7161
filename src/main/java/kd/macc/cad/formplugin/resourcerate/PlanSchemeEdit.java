/*
 * Drives the edit form of a plan scheme whose entry grid holds plan period ranges. Each row
 * carries string flags for enabled and locked (close), with "1" meaning set and "0" meaning not
 * set. Lookup listeners narrow the cost account, mulcalcrule and period pickers, and property
 * changes validate period ranges and rule uniqueness. The custom enable, disable, lock and unlock
 * operations are checked and applied in beforeDoOperation on the first selected row, and are saved
 * at once when the scheme already has an id. After binding, and after enable or disable, setEnable
 * freezes org, cost account and every saved row that is enabled or covers periods holding plan
 * bills; the rule kept throughout is that at most one row may be enabled and unlocked at a time.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划方案编辑插件
 */
public class PlanSchemeEdit extends AbstractBillPlugIn {

    /**
     * Key of the plan period entry, used both for the grid control and for the entry collection;
     * some methods pass the same key as a literal instead.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item clicks for the advcontoolbarap toolbar; beforeClick below only delegates
        // to the base class.
        addItemClickListeners(new String[]{"advcontoolbarap"});
        BasedataEdit costaccountInput = (BasedataEdit) this.getControl("costaccount");
        // Narrows the cost account lookup to accounts enabled for the chosen org under the app the
        // form was opened in; filters appended to the list from getInputQFilters shape the lookup
        // query.
        costaccountInput.addBeforeF7SelectListener(evt -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = getInputQFilters(evt);
            if (CadEmptyUtils.isEmpty(org)) {
                // With no org chosen, only an id of -1 is allowed and the enabled-account filter
                // is never added.
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(
                    org.getLong("id"), getView().getFormShowParameter().getAppId());
            qFilters.add(enabledCostAccountIdsFilter);
        });
        // 卷算取价规则f7
        BasedataEdit mulCalcRule = (BasedataEdit) this.getControl("mulcalcrule");
        // Limits mulcalcrule choices to rules whose bindbill is "B" and whose source bill is
        // cad_resourcplanrate.
        mulCalcRule.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = getInputQFilters(evt);
            qFilters.add(new QFilter("bindbill", "=", "B"));
            qFilters.add(new QFilter("sourcebilll", "=", "cad_resourcplanrate"));// 资源费率计划
        });
        BasedataEdit startPeriod = (BasedataEdit) this.getControl("startperiod");
        // Period choices depend on the cost account, so without one the lookup is cancelled and a
        // tip shown; both the period type and the plan-stage filter are derived from that account.
        startPeriod.addBeforeF7SelectListener(evt -> {
            Long costaccount = getModel().getDataEntity().getLong("costaccount.id");
            if (CadEmptyUtils.isEmpty(costaccount)) {
                getView()
                        .showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6210\u672c\u8d26\u7c3f\u3002",
                                "PlanSchemeEdit_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            List<QFilter> qFilters = getInputQFilters(evt);
            // 当前成本账簿的期间类型
            DynamicObject periodType = PeriodHelper.getCurrentPeriodType(costaccount);
            // Keeps only periods of the cost account's current period type, so every row's periods
            // come from one period calendar.
            qFilters.add(new QFilter("periodtype.id", "=", periodType.getLong("id")));
            // 非调整期
            qFilters.add(new QFilter("isadjustperiod", "=", false));
            // 只能选择计划阶段的期间
            QFilter startPeriodFilter = StartCostHelper.getPlanPeriodFilter(costaccount);
            // StartCostHelper supplies the plan-stage restriction for this cost account, on top of
            // the period-type and non-adjusting filters.
            qFilters.add(startPeriodFilter);
        });

        BasedataEdit endPeriod = (BasedataEdit) this.getControl("endperiod");
        // The end period lookup applies exactly the same filters as the start period lookup; the
        // order of the two ends is checked later in propertyChanged, not here.
        endPeriod.addBeforeF7SelectListener(evt -> {
            Long costaccount = getModel().getDataEntity().getLong("costaccount.id");
            if (CadEmptyUtils.isEmpty(costaccount)) {
                getView()
                        .showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6210\u672c\u8d26\u7c3f\u3002",
                                "PlanSchemeEdit_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            List<QFilter> qFilters = getInputQFilters(evt);
            // 当前成本账簿的期间类型
            DynamicObject periodType = PeriodHelper.getCurrentPeriodType(costaccount);
            qFilters.add(new QFilter("periodtype.id", "=", periodType.getLong("id")));
            // 非调整期
            qFilters.add(new QFilter("isadjustperiod", "=", false));
            // 只能选择计划阶段的期间
            QFilter startPeriodFilter = StartCostHelper.getPlanPeriodFilter(costaccount);
            qFilters.add(startPeriodFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Shows the four custom operation buttons on every bind; whether an operation may proceed
        // is decided per selected row in beforeDoOperation, not by hiding buttons.
        setVisible();
    }

    /**
     * 设置操作按钮的可见状态
     */
    private void setVisible() {
        this.getView().setVisible(true, "enable_custom", "disable_custom", "close_custom", "open_custom");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Defaults are filled before setEnable, which reads org and cost account; for a record
        // without an id, setEnable returns at once.
        this.initByListData(e);

        this.setEnable();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only enable_custom and disable_custom go on to refresh editability; every other
        // operation returns before setEnable.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "enable_custom":
                break;
            case "disable_custom":
                // The disable success message is shown here after the operation ran, because
                // disable itself only notifies when the scheme is unsaved and it cancels the
                // operation.
                OperationResult operationResult = args.getOperationResult();
                if (operationResult.isSuccess()) {
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("\u53cd\u542f\u7528\u6210\u529f\u3002",
                                    "PlanSchemeEdit_7", "macc-cad-formplugin", new Object[0]));
                } else {
                    this.getView().showOperationResult(operationResult);
                }
                break;
            default:
                return;
        }
        // Recomputes which rows and header fields stay editable now that a row's enabled flag may
        // have changed.
        this.setEnable();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 反启用确认
        if ("disable_confirm".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getPageCache().put("disable_confirmed", "1");
            this.getView().invokeOperation("disable_custom");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Show parameter of this form; custom params placed on it are read back in initByListData.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        switch (operateKey) {
            case "new":
                // Records under the custom param "operate" that the form is being used for a new
                // record.
                fsp.setCustomParam("operate", "new");
                break;
            case "enable_custom":
                this.enable(args);
                break;
            case "disable_custom":
                // Unless the user has already confirmed, plan bills in the selected row's periods
                // are checked first; if that does not cancel, disable validates the row and clears
                // its enabled flag.
                if ("1".equals(this.getPageCache().get("disable_confirmed"))) {
                    this.getPageCache().remove("disable_confirmed");
                } else {
                    this.existHistoryData(args);
                }
                if (!args.isCancel()) {
                    this.disable(args);
                }
                break;
            case "close_custom":
                this.close(args);
                break;
            case "open_custom":
                this.open(args);
                break;
            case "deleteentry":
                // Deleting a row whose enabled flag is set is blocked.
                this.deleteEntry(args);
                break;
            case "save":
            default:
                break;
        }
    }

    /**
     * 反启用前先判断期间内是否有单据
     *
     * @param args
     */
    private void existHistoryData(BeforeDoOperationEventArgs args) {
        // 验证选择的行
        if (this.checkSelectEntryEmpty()) {
            // A missing selection, or a selected row lacking start period, end period or
            // excutemethod, blocks the operation; checkSelectEntryEmpty has already shown the tip.
            args.setCancel(true);
            return;
        }
        EntryGrid entryEntityGrid = this.getControl("entryentity");
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        if (selectRows.length > 0) {
            int currentRowIndex = selectRows[0];
            DynamicObject current = entryEntity.get(currentRowIndex);
            String currentEnable = current.getString("enabled");
            // Only an enabled row can be disabled; an enabled flag of "0" cancels with a tip.
            if (currentEnable.equals("0")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u6240\u9009\u884c\u671f\u95f4\u8303\u56f4\u672a\u542f\u7528\u3002",
                                "PlanSchemeEdit_6", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Long org = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            Long costAccount = ((DynamicObject) this.getModel().getValue("costaccount")).getLong("id");
            Long planScheme = (Long) this.getModel().getValue("id");

            // Plan bills are matched on the same org, cost account and plan scheme as this form,
            // and on every period PeriodHelper lists from the row's start period to its end
            // period.
            QFilter qFilter = new QFilter("org", "=", org);
            qFilter.and(new QFilter("costaccount", "=", costAccount));
            DynamicObject startPeriod = current.getDynamicObject("startperiod");
            DynamicObject endPeriod = current.getDynamicObject("endperiod");
            List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
            qFilter.and(new QFilter("period", "in", periodIds));
            qFilter.and(new QFilter("planscheme", "=", planScheme));
            // The four plan bill entities are each checked for existence with the same filter, and
            // a hit in any one is enough to ask for confirmation.
            boolean existPlanFee = QueryServiceHelper.exists("cad_planfeebill", qFilter.toArray());
            boolean existPlanResource = QueryServiceHelper.exists("cad_planresource", qFilter.toArray());
            boolean existPlanWork = QueryServiceHelper.exists("cad_planwork", qFilter.toArray());
            boolean existPlanCostDriver = QueryServiceHelper.exists("cad_plancostdriver", qFilter.toArray());
            if (existPlanFee || existPlanResource || existPlanWork || existPlanCostDriver) {
                String tipMsg = ResManager.loadKDString("\u662f\u5426\u786e\u8ba4\u53cd\u542f\u7528\uff0c\u671f\u95f4\u5185\u5b58\u5728\u8ba1\u5212\u5355\u636e\u3002",
                        "PlanSchemeEdit_1", "macc-cad-formplugin", new Object[0]);
                // The confirm carries the callback id disable_confirm, which confirmCallBack
                // matches; the current operation is cancelled, so nothing changes until the user
                // answers.
                this.getView().showConfirm(tipMsg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("disable_confirm", this));
                args.setCancel(true);
            }
        }
    }

    private void deleteEntry(BeforeDoOperationEventArgs args) {
        // Acts on the first selected row; with no row selected it shows a tip and cancels.
        List<DynamicObject> entryEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryEntityGrid = this.getControl("entryentity");
        int[] selectRows = entryEntityGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                            "PlanSchemeEdit_14", "macc-cad-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        int rowIndex = selectRows[0];
        if (this.checkEnable(entryEntity, rowIndex)) {
            args.setCancel(true);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u8ba1\u5212\u671f\u95f4\u5df2\u542f\u7528\uff0c\u4e0d\u53ef\u5220\u9664\u3002",
                            "PlanSchemeEdit_2", "macc-cad-formplugin", new Object[0]));

        }
    }

    private void enable(BeforeDoOperationEventArgs args) {
        if (this.checkSelectEntryEmpty()) {
            args.setCancel(true);
            return;
        }
        EntryGrid entryEntityGrid = this.getControl("entryentity");
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        if (selectRows.length > 0) {
            int currentRowIndex = selectRows[0];
            DynamicObject current = entryEntity.get(currentRowIndex);
            String currentEnable = current.getString("enabled");
            String currentClose = current.getString("close");

            // A row that is already enabled, or already locked (close "1"), cannot be enabled;
            // each case cancels with its own tip.
            if (currentEnable.equals("1")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u6240\u9009\u884c\u671f\u95f4\u8303\u56f4\u5df2\u542f\u7528\u3002",
                                "PlanSchemeEdit_3", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (currentClose.equals("1")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u542f\u7528\u5931\u8d25\uff0c\u6240\u9009\u884c\u671f\u95f4\u8303\u56f4\u5df2\u9501\u5b9a\u3002",
                                "PlanSchemeEdit_21", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;

            }
            // Scans every other row for one that is enabled and unlocked. Example: if row A is
            // enabled and unlocked, enabling row B fails; if A were locked, B could be enabled.
            // currentClose is always "0" here because locked rows returned above.
            String existEnableOpen = "0";
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i != currentRowIndex) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    String enable = dynamicObject.getString("enabled");
                    String close = dynamicObject.getString("close");
                    if (enable.equals("1") && close.equals("0")
                            && currentClose.equals("0")) {
                        existEnableOpen = "1";
                        break;
                    }
                }
            }
            if (existEnableOpen.equals("1")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u542f\u7528\u5931\u8d25\uff0c\u4ec5\u5141\u8bb8\u5b58\u5728\u4e00\u4e2a\u201c\u5df2\u542f\u7528\u201d\u4e14\u201c\u672a\u9501\u5b9a\u201d\u7684\u671f\u95f4\u8303\u56f4\u3002",
                                "PlanSchemeEdit_24", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The flag is written as the character '1'; later reads compare it with getString
            // against "1".
            this.getModel().setValue("enabled", Character.valueOf('1'), currentRowIndex);
            Long id = (Long) this.getModel().getValue("id");
            // A saved scheme (positive id) is saved straight away as cad_planperiod and the
            // operation continues; an unsaved one only gets the message, and the change stays in
            // the model until the user saves.
            if (id > 0) {
                this.showNotificationAfterSave(ResManager.loadKDString("\u542f\u7528\u6210\u529f\u3002",
                        "PlanSchemeEdit_5", "macc-cad-formplugin", new Object[0]));
            } else {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("\u542f\u7528\u6210\u529f\u3002",
                                "PlanSchemeEdit_5", "macc-cad-formplugin", new Object[0]));
            }
        }
    }

    private void disable(BeforeDoOperationEventArgs args) {
        if (this.checkSelectEntryEmpty()) {
            args.setCancel(true);
            return;
        }
        EntryGrid entryEntityGrid = this.getControl("entryentity");
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (CadEmptyUtils.isEmpty(entryEntity) && selectRows.length == 0) {
            args.setCancel(true);
            return;
        }
        // Only the first selected row is acted on; checkSelectEntryEmpty has already returned true
        // when nothing is selected.
        int currentRowIndex = selectRows[0];
        DynamicObject current = entryEntity.get(currentRowIndex);
        String currentEnable = current.getString("enabled");
        String currentClose = current.getString("close");
        if (currentEnable.equals("0")) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u6240\u9009\u884c\u671f\u95f4\u8303\u56f4\u672a\u542f\u7528\u3002",
                            "PlanSchemeEdit_6", "macc-cad-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // A locked row must be unlocked before it can be disabled.
        if (currentClose.equals("1")) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u53cd\u542f\u7528\u5931\u8d25\uff0c\u6240\u9009\u884c\u671f\u95f4\u8303\u56f4\u5df2\u9501\u5b9a\u3002",
                            "PlanSchemeEdit_22", "macc-cad-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Clears the enabled flag. For a saved scheme the operation continues and afterDoOperation
        // reports the result; for an unsaved one this stays a model-only change and the operation
        // is cancelled.
        this.getModel().setValue("enabled", "0", currentRowIndex);
        Long id = (Long) this.getModel().getValue("id");
        if (id <= 0) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("\u53cd\u542f\u7528\u6210\u529f\u3002",
                            "PlanSchemeEdit_7", "macc-cad-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    private void close(BeforeDoOperationEventArgs args) {
        // 验证选择行数
        if (this.checkSelectEntryEmpty()) {
            args.setCancel(true);
            return;
        }
        EntryGrid entryEntityGrid = this.getControl("entryentity");
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        if (selectRows.length > 0) {
            int currentRowIndex = selectRows[0];
            DynamicObject current = entryEntity.get(currentRowIndex);
            String currentEnable = current.getString("enabled");
            String currentClose = current.getString("close");

            // Locking needs an enabled, unlocked row. Because the locked check comes first, a row
            // that is both locked and disabled reports that it is already locked.
            if (currentClose.equals("1")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u6240\u9009\u884c\u671f\u95f4\u8303\u56f4\u5df2\u9501\u5b9a\u3002",
                                "PlanSchemeEdit_8", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (currentEnable.equals("0")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u9501\u5b9a\u5931\u8d25\uff0c\u6240\u9009\u884c\u671f\u95f4\u8303\u56f4\u542f\u7528\u624d\u80fd\u9501\u5b9a\u3002",
                                "PlanSchemeEdit_9", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Sets close to "1". An unsaved scheme gets only the message and the operation is
            // cancelled; a saved one is persisted at once through showNotificationAfterSave.
            this.getModel().setValue("close", "1", currentRowIndex);
            Long id = (Long) this.getModel().getValue("id");
            if (id <= 0) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("\u9501\u5b9a\u6210\u529f\u3002",
                                "PlanSchemeEdit_10", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            this.showNotificationAfterSave(ResManager.loadKDString("\u9501\u5b9a\u6210\u529f\u3002",
                    "PlanSchemeEdit_10", "macc-cad-formplugin", new Object[0]));
        }
    }

    private void open(BeforeDoOperationEventArgs args) {
        if (this.checkSelectEntryEmpty()) {
            args.setCancel(true);
            return;
        }
        EntryGrid entryEntityGrid = this.getControl("entryentity");
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        if (selectRows.length > 0) {
            int currentRowIndex = selectRows[0];
            DynamicObject current = entryEntity.get(currentRowIndex);
            String currentClose = current.getString("close");

            // Only a locked row can be unlocked; the selected row's own enabled flag is not
            // checked.
            if (currentClose.equals("0")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u6240\u9009\u884c\u671f\u95f4\u8303\u56f4\u672a\u9501\u5b9a\u3002",
                                "PlanSchemeEdit_11", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Unlocking would add a second enabled, unlocked row whenever another row is already
            // enabled and unlocked, so any such row blocks the unlock.
            String existEnableOpen = "0";
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i != currentRowIndex) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    String enable = dynamicObject.getString("enabled");
                    String close = dynamicObject.getString("close");
                    if (enable.equals("1") && close.equals("0")) {
                        existEnableOpen = "1";
                        break;
                    }
                }
            }
            if (existEnableOpen.equals("1")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u53d6\u6d88\u9501\u5b9a\u5931\u8d25\uff0c\u4ec5\u5141\u8bb8\u5b58\u5728\u4e00\u4e2a\u5df2\u542f\u7528\u672a\u9501\u5b9a\u7684\u671f\u95f4\u8303\u56f4\u3002",
                                "PlanSchemeEdit_12", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Clears close; a saved scheme is persisted at once, while an unsaved one gets the
            // message and the operation is cancelled after this model change.
            this.getModel().setValue("close", "0", currentRowIndex);
            Long id = (Long) this.getModel().getValue("id");
            if (id > 0) {
                showNotificationAfterSave(ResManager.loadKDString("\u53d6\u6d88\u9501\u5b9a\u6210\u529f\u3002",
                        "PlanSchemeEdit_13", "macc-cad-formplugin", new Object[0]));
            } else {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("\u53d6\u6d88\u9501\u5b9a\u6210\u529f\u3002",
                                "PlanSchemeEdit_13", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);

            }
        }
    }

    private boolean checkSelectEntryEmpty() {
        EntryGrid entryEntityGrid = this.getControl("entryentity");
        int[] selectRows = entryEntityGrid.getSelectRows();
        // Returns true to mean the operation must be blocked; each failing check shows its own tip
        // before returning.
        if (selectRows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                            "PlanSchemeEdit_14", "macc-cad-formplugin", new Object[0]));
            return true;
        }
        List<DynamicObject> entryEntity = this.getModel().getEntryEntity("entryentity");
        int selectRow = selectRows[0];
        DynamicObject dynamicObject = entryEntity.get(selectRow);
        if (dynamicObject.getDynamicObject("startperiod") == null) {
            // Row numbers in these tips are 1-based: a selected index of 2 is reported as row 3.
            String tip = String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u5355\u636e\u4f53\u201d\u7b2c%s\u884c\uff1a\u201c\u5f00\u59cb\u671f\u95f4\u201d\u3002",
                    "PlanSchemeEdit_15", "macc-cad-formplugin", new Object[0]), selectRow + 1);
            this.getView().showTipNotification(tip);
            return true;
        }
        if (dynamicObject.getDynamicObject("endperiod") == null) {
            String tip = String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u5355\u636e\u4f53\u201d\u7b2c%s\u884c\uff1a\u201c\u7ed3\u675f\u671f\u95f4\u201d\u3002",
                    "PlanSchemeEdit_16", "macc-cad-formplugin", new Object[0]), selectRow + 1);
            this.getView().showTipNotification(tip);
            return true;
        }
        // An excutemethod that CadEmptyUtils treats as empty counts as missing, just like an unset
        // start or end period.
        if (CadEmptyUtils.isEmpty(dynamicObject.getString("excutemethod"))) {
            String tip = String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u5355\u636e\u4f53\u201d\u7b2c%s\u884c\uff1a\u201c\u6267\u884c\u65b9\u5f0f\u201d\u3002",
                    "PlanSchemeEdit_20", "macc-cad-formplugin", new Object[0]), selectRow + 1);
            this.getView().showTipNotification(tip);
            return true;
        }
        return false;
    }

    /**
     * save 保存数据并提示
     */
    private void showNotificationAfterSave(String successNotification) {
        // Saves the whole current data entity through the cad_planperiod save operation, apart
        // from the form's own save; on failure the operation result is shown instead of the
        // success message.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "cad_planperiod",
                new DynamicObject[]{getModel().getDataEntity()}, OperateOption.create());
        if (operationResult.isSuccess()) {
            getView().showSuccessNotification(successNotification);
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * 设置组织、账簿及分录期间字段的可编辑状态
     */
    private void setEnable() {
        Long id = (Long) this.getModel().getValue("id");
        // A scheme without an id has nothing frozen, and no plan bills can point to it yet.
        if (id == null || id == 0) {
            return;
        }
        // Org and cost account can no longer be changed once the scheme has an id.
        this.getView().setEnable(Boolean.FALSE, "org", "costaccount");
        Long org = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        Long costAccount = ((DynamicObject) this.getModel().getValue("costaccount")).getLong("id");
        Long planScheme = (Long) this.getModel().getValue("id");
        List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // The earliest start over saved rows (id > 0) by begindate, and the latest end over rows
        // with both periods by enddate, bound one query range covering all rows. Example: rows
        // P1–P3 and P4–P6 give the range P1–P6.
        DynamicObject minStartPeriod = entryEntity.stream().filter(e -> e.getLong("id") > 0)
                .map(e -> e.getDynamicObject("startperiod"))
                .min(Comparator.comparingLong(s -> s.getDate("begindate").getTime()))
                .orElse(null);
        DynamicObject maxEndPeriod = entryEntity.stream()
                .filter(e -> e.getDynamicObject("startperiod") != null && e.getDynamicObject("endperiod") != null)
                .map(e -> e.getDynamicObject("endperiod"))
                .max(Comparator.comparingLong(s -> s.getDate("enddate").getTime()))
                .orElse(null);
        // 存在计划单据的期间集合
        Set<Long> periodIdSet = new HashSet<>(10);
        // Without both ends nothing is queried and the set stays empty, so only the enabled flag
        // decides editability.
        if (minStartPeriod != null && maxEndPeriod != null) {
            // 查询期间内单据
            QFilter qFilter = new QFilter("org", "=", org);
            qFilter.and(new QFilter("costaccount", "=", costAccount));
            List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(minStartPeriod, maxEndPeriod);
            qFilter.and(new QFilter("period", "in", periodIds));
            qFilter.and(new QFilter("planscheme", "=", planScheme));

            // Each plan bill entity adds the periods of its bills to periodIdSet, so each row
            // needs only set lookups later instead of its own queries.
            DynamicObjectCollection planFee = QueryServiceHelper.query("cad_planfeebill", "id,period", qFilter.toArray());
            DynamicObjectCollection planResource = QueryServiceHelper.query("cad_planresource", "id,period", qFilter.toArray());
            DynamicObjectCollection planWork = QueryServiceHelper.query("cad_planwork", "id,period", qFilter.toArray());
            DynamicObjectCollection planCostDriver = QueryServiceHelper.query("cad_plancostdriver", "id,period", qFilter.toArray());

            planFee.forEach(e -> periodIdSet.add(e.getLong("period")));
            planResource.forEach(e -> periodIdSet.add(e.getLong("period")));
            planWork.forEach(e -> periodIdSet.add(e.getLong("period")));
            planCostDriver.forEach(e -> periodIdSet.add(e.getLong("period")));

        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject current = entryEntity.get(i);
            DynamicObject startPeriod = current.getDynamicObject("startperiod");
            DynamicObject endPeriod = current.getDynamicObject("endperiod");
            boolean existData = false;
            // Only saved rows are adjusted; rows not yet saved keep their current editability.
            if (current.getLong("id") > 0) {
                List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
                for (Object periodId : periodIds) {
                    if (periodIdSet.contains(periodId)) {
                        existData = true;
                        break;
                    }
                }
                // A row stays editable only when it is not enabled and none of its periods hold
                // plan bills. Example: a disabled P1–P3 row with a plan work bill in P2 is frozen.
                if (!(this.checkEnable(entryEntity, i)) && !existData) {
                    this.getView().setEnable(Boolean.TRUE, i, "startperiod", "endperiod", "excutemethod");
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, "startperiod", "endperiod", "excutemethod");
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read; for mulcalcrule its new value is the whole selected
        // collection.
        Object newValue = changeSet[0].getNewValue();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        Long id = dataEntity.getLong("id");
        switch (proName) {
            case "org":
                // 设置默认成本账簿
                if (org != null) {
                    // Choosing an org fills in that org's main cost account, when one is found.
                    this.setCostAccount(org.getLong("id"));
                }
                break;
            case "mulcalcrule":
                // 判断当前成本账簿下，是否有其他计划方案存在同样的卷算取价规则，存在停止赋值并提示
                DynamicObjectCollection newMulCalcRule = (DynamicObjectCollection) newValue;
                List<Long> ruleIds = newMulCalcRule.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
                // Looks for another enabled plan scheme under the same org and cost account that
                // already holds any of the selected rules; excluding the current id keeps a scheme
                // from clashing with itself.
                if (org == null || costAccount == null) {
                    break;
                }
                QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                qFilter.and(new QFilter("costaccount", "=", costAccount.getLong("id")));
                qFilter.and(new QFilter("enable", "=", true));
                qFilter.and(new QFilter("id", "!=", id));
                qFilter.and(new QFilter("mulcalcrule.fbasedataid", "in", ruleIds));

                DynamicObject existCalcRule = QueryServiceHelper.queryOne("cad_planscheme", "id,number,name," +
                        "mulcalcrule.fbasedataid ruleid", qFilter.toArray());
                if (existCalcRule != null) {
                    String schemeNumber = existCalcRule.getString("number");
                    String schemeName = existCalcRule.getString("name");
                    // On a clash the whole selection is cleared, not just the clashing rule, and
                    // the changed flag is reset so the clearing alone does not leave the form
                    // marked as changed.
                    this.getModel().setValue("mulcalcrule", null);
                    this.getModel().setDataChanged(false);
                    String tip = String.format(ResManager.loadKDString(
                            "\u7ef4\u62a4\u5931\u8d25\uff0c\u8be5\u5377\u7b97\u53d6\u4ef7\u89c4\u5219\u5df2\u5206\u914d\u7ed9\u5bf9\u5e94\u6838\u7b97\u7ec4\u7ec7\u53ca\u6210\u672c\u8d26\u8584\u4e0b\u7684\u8ba1\u5212\u65b9\u6848\u201c\u7f16\u7801\uff1a%1$s\uff0c\u540d\u79f0\uff1a%2$s\u201d\u3002",
                            "PlanSchemeEdit_25", "macc-cad-formplugin", new Object[0]), schemeNumber, schemeName);
                    this.getView().showErrorNotification(tip);
                }
                break;
            case "startperiod":
            case "endperiod":
                // The row checked is the grid's first selected row, taken to be the row being
                // edited.
                List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
                int[] selectRows = entryEntityGrid.getSelectRows();
                int rowIndex = selectRows[0];
                // Three checks run in turn: start not after end, no overlap with other rows, and
                // both ends in the same year. Each failure clears the field just edited and shows
                // its tip.
                if (!this.checkPeriodStartLessEnd(entryEntity, rowIndex)) {
                    this.getModel().setValue(proName, null, rowIndex);
                    this.getModel().setDataChanged(false);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("\u7ed3\u675f\u671f\u95f4\u4e0d\u80fd\u5c0f\u4e8e\u5f00\u59cb\u671f\u95f4\u3002",
                                    "PlanSchemeEdit_17", "macc-cad-formplugin", new Object[0]));
                }
                if (this.checkPeriodOverlap(entryEntity, rowIndex)) {
                    this.getModel().setValue(proName, null, rowIndex);
                    this.getModel().setDataChanged(false);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("\u8ba1\u5212\u671f\u95f4\u8303\u56f4\u4e0d\u5141\u8bb8\u91cd\u53e0\u6216\u4ea4\u53c9\u3002",
                                    "PlanSchemeEdit_18", "macc-cad-formplugin", new Object[0]));
                }
                if (!this.checkPeriodInSameYear(entryEntity, rowIndex)) {
                    this.getModel().setValue(proName, null, rowIndex);
                    this.getModel().setDataChanged(false);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("\u8ba1\u5212\u671f\u95f4\u8303\u56f4\u4e0d\u80fd\u8de8\u5e74\u3002",
                                    "PlanSchemeEdit_23", "macc-cad-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断当前选中行是否启用
     *
     * @param entryEntity
     * @param rowIndex
     * @return
     */
    private boolean checkEnable(List<DynamicObject> entryEntity, int rowIndex) {
        // An empty entry list gives false; otherwise the row counts as enabled only when its flag
        // reads "1".
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            DynamicObject changeEntry = entryEntity.get(rowIndex);
            String enable = changeEntry.getString("enabled");
            if (enable.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断计划期间范围:开始期间小于等于结束期间
     *
     * @param entryEntity
     * @param rowIndex
     */
    private boolean checkPeriodStartLessEnd(List<DynamicObject> entryEntity, int rowIndex) {
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            DynamicObject changeData = entryEntity.get(rowIndex);
            DynamicObject startPeriod = changeData.getDynamicObject("startperiod");
            DynamicObject endPeriod = changeData.getDynamicObject("endperiod");
            // A positive compare2period result is treated as the start lying after the end; if
            // either end is unset the row passes, so a half-filled row is accepted.
            if (startPeriod != null && endPeriod != null && PeriodHelper.compare2period(startPeriod, endPeriod) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断计划期间范围不能跨年
     *
     * @param entryEntity
     * @param rowIndex
     */
    private boolean checkPeriodInSameYear(List<DynamicObject> entryEntity, int rowIndex) {
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            DynamicObject changeData = entryEntity.get(rowIndex);
            DynamicObject startPeriod = changeData.getDynamicObject("startperiod");
            DynamicObject endPeriod = changeData.getDynamicObject("endperiod");
            // 开始期间与结束期间 业务实体年度
            if (startPeriod != null && endPeriod != null && startPeriod.getLong("periodyear") != endPeriod.getLong("periodyear")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断计划期间范围不能重叠交叉,如有则返回true，没有则返回false
     *
     * @param entryEntity
     * @param rowIndex
     * @return
     */
    private boolean checkPeriodOverlap(List<DynamicObject> entryEntity, int rowIndex) {
        boolean flag = false;
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            DynamicObject changeData = entryEntity.get(rowIndex);
            DynamicObject startPeriod = changeData.getDynamicObject("startperiod");
            DynamicObject endPeriod = changeData.getDynamicObject("endperiod");

            // 与其他行的计划期间范围比较
            for (int i = 0; i < entryEntity.size(); i++) {
                // The edited row is skipped, as is any other row missing either end.
                if (i != rowIndex) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    DynamicObject start = dynamicObject.getDynamicObject("startperiod");
                    DynamicObject end = dynamicObject.getDynamicObject("endperiod");
                    if (start == null || end == null) {
                        continue;
                    }
                    // Overlap is found when the edited start falls inside another row's range,
                    // when the edited end does, or when the edited range wraps the other. Against
                    // P3–P5: P4–P8 hits the first test, P1–P4 the second and P1–P6 the third.
                    if (startPeriod != null && PeriodHelper.compare2period(startPeriod, start) >= 0 && PeriodHelper.compare2period(startPeriod, end) <= 0) {
                        flag = true;
                        break;
                    }
                    if (endPeriod != null && PeriodHelper.compare2period(endPeriod, start) >= 0 && PeriodHelper.compare2period(endPeriod, end) <= 0) {
                        flag = true;
                        break;
                    }
                    if (startPeriod != null && endPeriod != null && PeriodHelper.compare2period(startPeriod, start) < 0 && PeriodHelper.compare2period(endPeriod, end) > 0) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    private void setCostAccount(long orgId) {
        // The current app number from AppIdHelper picks which main cost account of the org is
        // used; the field is left unchanged when none is returned.
        String curAppNumAndDefaultSca = AppIdHelper.getCurAppNumAndDefaultSca(getView());
        Long mainCostAccountId = CostAccountHelper.getMainCostAccount(orgId, curAppNumAndDefaultSca);
        if (!CadEmptyUtils.isEmpty(mainCostAccountId)) {
            this.getModel().setValue("costaccount", mainCostAccountId);
        }
    }

    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        // The lookup's show parameter is cast to a list show parameter, and its filter list is
        // returned so callers can append to it.
        ListFilterParameter filterParameter =
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        return filterParameter.getQFilters();
    }

    /**
     * 基于列表过滤数据自动填充单据数据
     *
     * @param e EventObject
     */
    private void initByListData(EventObject e) {
        String operateKey = (String) this.getView().getFormShowParameter().getCustomParam("operate");
        Long id = (Long) this.getModel().getValue("id");
        // Only records without an id receive defaults; saved schemes keep their stored org and
        // cost account.
        if (id == null || id == 0) {
            // On the first bind, org and costaccount ids are copied from the custom params and
            // hasinitorg is marked in the page cache. Later binds of the same page re-derive the
            // default cost account from the current org instead, so the passed cost account is
            // applied only once.
            if (this.getPageCache().get("hasinitorg") == null) {
                IDataModel model = getModel();
                FormShowParameter fsp = this.getView().getFormShowParameter();
                String orgId = (String) fsp.getCustomParam("org");
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    model.setValue("org", orgId);
                }
                String costAccountId = (String) fsp.getCustomParam("costaccount");
                if (!CadEmptyUtils.isEmpty(costAccountId)) {
                    model.setValue("costaccount", costAccountId);
                }
                this.getPageCache().put("hasinitorg", "1");
            } else {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    this.setCostAccount(org.getLong("id"));
                }
            }
        }
    }
}
