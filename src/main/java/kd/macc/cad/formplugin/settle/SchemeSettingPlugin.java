/*
 * Runs a settlement scheme settings page. Users pick, add, save, delete and reset schemes from a
 * scheme grid, and edit each scheme's accounting steps with their settlement items, calc
 * parameters, cost accounts and period. Loading and saving go through a QuerySchemeHolder built on
 * the current view for each action. The page cache keys lastRow, nextRow, isDelete, isclose and
 * dataSource carry state between row clicks, confirm callbacks and close events, so unsaved edits
 * raise a prompt before a switch or exit. F7 lookups are filtered by the view's app id, which
 * setAppId may derive from the org and book type custom params.
 */
package kd.macc.cad.formplugin.settle;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Acts as row-click listener for the scheme grid and before-F7 listener for the settleitem, apporg
 * and costaccount fields, all registered in registerListener.
 */
public class SchemeSettingPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    private static final String SAVE_SCHEME_OP_KEY = "savescheme";
    private static final String DELETE_SCHEME_OP_KEY = "deletescheme";
    private static final String ADD_SCHEME_OP_KEY = "addscheme";
    private static final String RESET_SCHEME_OP_KEY = "resetcheme";

    /**
     * Key of the scheme list grid, shared by registerListener, beforeClick, click, entryRowClick
     * and confirmCallBack.
     */
    private String schemeEntryKey = "scheme_entry";
    private static final String BUTTONAP_KEY = "buttonap";
    private static final String CALCPARAM = "calcparam";
    private static final String PARALLEL = "parallel";
    /**
     * Value of accountcosttype that limits the cost account F7 to accounts in group
     * elimination-price cost settings; any other value excludes those accounts instead.
     */
    private static final String GROUP = "A";


    /**
     * Dispatches on the changed field's name so that each edit cascades into its dependent fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "settleitem":
                updateCalcparam(e);
                break;
            case "parallel":
                parallel();
                break;
            case "costaccount":
                this.updatePeriodByCostAccount();
                break;
            case "accountcosttype":
                this.clearCostaccount();
                break;
            // A cleared parameter display also clears the stored JSON tag, so the display text and
            // the tag never disagree.
            case "calcparam":
                ChangeData[] changeData = e.getChangeSet();
                Object newValue = changeData[0].getNewValue();
                if(newValue == null || StringUtils.isBlank(String.valueOf(newValue))){
                    this.getModel().setValue("calcparam","");
                    this.getModel().setValue("defaultparam_tag","");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the accounts on a cost type change matters because the costaccount F7 filter
     * depends on accountcosttype.
     */
    private void clearCostaccount() {
        this.getModel().setValue("costaccount", null);
    }

    /**
     * Sets the period from the first selected cost account and, when several accounts are
     * selected, drops the CH_ITEM_007 parameters. It runs on a costaccount change, after binding,
     * and after every scheme load.
     */
    private void updatePeriodByCostAccount() {
        DynamicObjectCollection costaccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        if(!CadEmptyUtils.isEmpty(costaccount)) {
            // costaccount is a multi-select collection; the account is the basedata held at
            // property index 1 of its first row, so only the first account decides the period.
            Long costAccountId = Long.valueOf(String.valueOf(((DynamicObject) ((DynamicObject) costaccount.get(0)).get(1)).getPkValue()));
            String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
            if ("pct".equals(appId)) {
                long periodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
                // For pct a project period id of 0 means no current period, so the field is set to
                // null rather than to id 0.
                this.getModel().setValue("period", periodId == 0L ? null : periodId);
            } else {
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                this.getModel().setValue("period", currentPeriod);
            }
            //  多成本账簿时，清空CH_ITEM_007执行项的计算参数
            if(costaccount.size() > 1){
                // Only the first step row's task rows are scanned for CH_ITEM_007; the other steps
                // are left as they are.
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                if(entryentity.isEmpty()){
                    return;
                }
                DynamicObjectCollection subentryentity = (DynamicObjectCollection) (entryentity.get(0)).get("subentryentity");
                if(!subentryentity.isEmpty()){
                    for (int i = 0; i < subentryentity.size(); i++) {
                        DynamicObject dynamicObject = (DynamicObject) subentryentity.get(i);
                        String number = (String) dynamicObject.get("settleitem.number");
                        if("CH_ITEM_007".equals(number)){
                            dynamicObject.set("calcparam","");
                            dynamicObject.set("defaultparam_tag","");
                        }
                    }
                }
            }
        }else{
            // With no cost account, the period is cleared only for the cal app; other apps keep
            // whatever period they had.
            String appId = this.getView().getFormShowParameter().getAppId();
            if(!StringUtils.isEmpty(appId) && "cal".equals(appId)){
                getModel().setValue("period", null);
            }
        }
    }

    /**
     * Blanks calcparam and defaultparam_tag first, so a newly chosen item never inherits the
     * previous item's parameters, and a cleared item leaves both fields blank.
     */
    private void updateCalcparam(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        getModel().setValue("calcparam", "");
        getModel().setValue("defaultparam_tag", "");
        if (newValue != null) {
            Long id = (Long) ((DynamicObject) newValue).getPkValue();
            QFilter idQFilter = new QFilter("id", "=", id);
            // Looks up the chosen item's manual-confirm flag and default parameter JSON, copies
            // them onto the row, and then renders the display text through setCalcParam.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_settleitem", "mannulconfirm,defaultparam_tag", new QFilter[]{idQFilter});
            String defaultparamTag = dynamicObject.getString("defaultparam_tag");
            getModel().setValue("defaultparam_tag", defaultparamTag);
            getModel().setValue("mannulconfirm", dynamicObject.get("mannulconfirm"));
            setCalcParam(defaultparamTag);
        }
    }

    /**
     * Validates the parallel checkbox on the first selected task row. The item on that row must
     * allow parallel running, and so must the item on the row above it.
     */
    private void parallel() {
        EntryGrid entryGrid = getControl("subentryentity");
        int selectRows = entryGrid.getSelectRows()[0];
        DynamicObjectCollection subentryentity = getModel().getEntryEntity("subentryentity");
        // A checkbox on a row without a settlement item is reset to false and an error is shown.
        DynamicObject settleItem = (DynamicObject) ((DynamicObject) subentryentity.get(selectRows)).get("settleitem");
        if (CadEmptyUtils.isEmpty(settleItem)) {
            getModel().setValue("parallel", Boolean.FALSE);
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算执行项。", "SchemeSettingPlugin_7", "macc-cad-formplugin", new Object[0]));
            return;
        }
        boolean parallel = settleItem.getBoolean("parallel");
        // The first row has no predecessor, so backParallel stays true and only the row's own item
        // decides.
        boolean backParallel = true;
        if (selectRows > 0) {
            DynamicObject backSettleItem = (DynamicObject) ((DynamicObject) subentryentity.get(selectRows - 1)).get("settleitem");
            backParallel = backSettleItem.getBoolean("parallel");
        }
        Boolean paraValue = (Boolean) getModel().getValue("parallel");
        // Example: row 2 is checked, its item allows parallel, but row 1's item does not; the tip
        // is shown and the checkbox reverts to false.
        if (paraValue && (!parallel || !backParallel)) {
            this.getView().showTipNotification(ResManager.loadKDString("此执行项和上一步不能并行。", "SchemeSettingPlugin_6", "macc-cad-formplugin", new Object[0]));
            boolean dataChanged = getModel().getDataChanged();
            getModel().setValue("parallel", Boolean.FALSE);
            // Reverting the checkbox is itself a model change. The dirty flag is restored to its
            // prior state so earlier edits still trigger the switch or close prompts.
            getModel().setDataChanged(dataChanged);
        }
    }

    /**
     * Fixes the app id from the custom params, sets field visibility, and then fills the scheme
     * list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setAppId();
        setVisible();
        QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
        holder.initSchemesList();
    }

    /**
     * Loads the default scheme and its period, then clears the dirty flag so this load does not
     * count as a user edit for the switch and close prompts.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
        holder.setDefaultScheme();
        this.updatePeriodByCostAccount();
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 应用为cal时隐藏核算成本类型字段
     */
    public void setVisible() {
        // An appid param other than cal leaves visibility unchanged; the field is shown explicitly
        // only when the param is absent.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParam = fsp.getCustomParams();
        if (customParam.containsKey("appid")) {
            Object appid = customParam.get("appid");
            if (appid instanceof String) {
                if ("cal".equals((String) appid)) {
                    this.getView().setVisible(false, "accountcosttype");
                }
            }
        }else {
            this.getView().setVisible(true, "accountcosttype");
        }
    }

    /**
     * Runs only when both the org and bizbooktype params are present; otherwise the view's app id
     * is left untouched.
     */
    private void setAppId() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParam = fsp.getCustomParams();
        if (customParam.get("org") != null && customParam.get("bizbooktype") != null) {
            // Defaults to aca. It becomes the startup record's appnum (the query only matches sca)
            // when the org's cost account for that book type has an enabled sca standard-cost
            // startup entry.
            String appId = "aca";
            Long orgId = Long.parseLong(customParam.get("org").toString());
            Long costAccountTypeId = Long.parseLong(customParam.get("bizbooktype").toString());


            QFilter costAccountFilter = new QFilter("calorg", "=", orgId);
            costAccountFilter.and(new QFilter("booktype", "=", costAccountTypeId));
            DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calpolicy", costAccountFilter.toArray());

            if (costAccount != null) {
                QFilter filter1 = new QFilter("org", "=", orgId);
                filter1.and("entryentity.costaccount", "=", costAccount.getLong("id"));
                QFilter appFilter = new QFilter("appnum", "=", "sca");
                QFilter enableFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
                DynamicObject startStdCosts = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.costaccount.id accountid,appnum", new QFilter[]{filter1, appFilter, enableFilter});
                if (startStdCosts != null) {
                    appId = startStdCosts.getString("appnum");
                }
            }
            this.getView().getFormShowParameter().setAppId(appId);
        }

    }


    /**
     * Registers listeners for the scheme grid row click, the buttonap, calcparam and four scheme
     * buttons, and the three F7 fields that beforeF7Select handles.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(this.schemeEntryKey);
        entryGrid.addRowClickListener(this);
        Button defaultBtn = (Button) this.getView().getControl(BUTTONAP_KEY);
        defaultBtn.addClickListener(this);
        this.addClickListeners(new String[]{CALCPARAM});
        Button resetchemebtn = (Button) this.getView().getControl("resetchemebtn");
        resetchemebtn.addClickListener(this);
        Button saveschemebtn = (Button) this.getView().getControl("saveschemebtn");
        saveschemebtn.addClickListener(this);
        Button deleteschemebtn = (Button) this.getView().getControl("deleteschemebtn");
        deleteschemebtn.addClickListener(this);
        Button addschemebtn = (Button) this.getView().getControl("addschemebtn");
        addschemebtn.addClickListener(this);
        BasedataEdit settleitem = (BasedataEdit) this.getControl("settleitem");
        settleitem.addBeforeF7SelectListener(this);
        BasedataEdit apporgEdit = (BasedataEdit) this.getControl("apporg");
        apporgEdit.addBeforeF7SelectListener(this);
        BasedataEdit costAccountEdit = (BasedataEdit) this.getControl("costaccount");
        costAccountEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 过滤已启用的成本账簿
     */
    public static QFilter getEnableQfilter(String appNum) {
        DynamicObjectCollection costAccountIds;
        if ("cal".equals(appNum)) {
            QFilter costAccount_enable = new QFilter("entry.costaccount.enable", "=", "1");
            QFilter isEnable = new QFilter("entry.currentperiod", "<>", 0);
            QFilter hasInit = new QFilter("entry.isenabled", "in", true);
            costAccountIds = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount as costaccountid", new QFilter[]{isEnable, hasInit, costAccount_enable}, null);
        } else {
            QFilter appNumQF = new QFilter("appnum", "=", appNum);
            QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", true);
            QFilter enable = new QFilter("entryentity.costaccount.enable", "=", true);
            QFilter[] filters = new QFilter[]{appNumQF, isEnabledFilter,enable};
            costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        }
        if (CollectionUtils.isNotEmpty(costAccountIds)) {
            // Collecting into a Set drops account ids that appear in several startup or control
            // rows.
            Set<Long> costAccountIdList = (Set)costAccountIds.stream().map((costAccount) -> {
                return costAccount.getLong("costaccountid");
            }).collect(Collectors.toSet());
            return new QFilter("id", "in", costAccountIdList);
        } else {
            // With no matching ids the filter becomes id = 0 rather than an empty in-list.
            return new QFilter("id", "=", 0L);
        }
    }
    /**
     * Cancels the delete click when no scheme is selected or the scheme is preset, so the click
     * handler does not reach deleteScheme in those cases.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        switch (fieldKey) {
            case "deleteschemebtn":
                int[] selectRows = ((EntryGrid) this.getView().getControl(this.schemeEntryKey)).getSelectRows();
                if (selectRows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。", "SchemeSettingPlugin_1", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                boolean preset = getModel().getDataEntity().getBoolean("preset_set");
                if(preset){
                    this.getView().showTipNotification(ResManager.loadKDString("预置方案不能进行删除。", "SchemeSettingPlugin_15", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the scheme buttons and the calcparam field click. showParameter is only used by the
     * calcparam branch.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        FormShowParameter showParameter = new FormShowParameter();
        switch (fieldKey) {
            case BUTTONAP_KEY:
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl(this.schemeEntryKey);
                int[] selectRows = entryGrid.getSelectRows();
                // With nothing selected in the scheme grid, buttonap does nothing; otherwise it
                // reselects the first selected row.
                if (selectRows.length < 1) {
                    return;
                }
                entryGrid.selectRows(selectRows[0]);
                break;
            case CALCPARAM:
                DynamicObject settleitem = (DynamicObject) this.getModel().getValue("settleitem");
                if(settleitem == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算执行项。", "SchemeSettingPlugin_7", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // Opens the item's own parameter page modally with the current JSON tag and item
                // number. The calcparam action id routes the result to closedCallBack.
                showParameter.setFormId(settleitem.getString("parampage"));
                showParameter.getCustomParams().put("defaultparam", this.getModel().getValue("defaultparam_tag"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getCustomParams().put("settleitemnumber", settleitem.get("number")); // 核算项目传参
                // 传入是否为多成本账簿
                if ("10".equals(this.getModel().getValue("stepname"))) {
                    DynamicObjectCollection costaccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
                    showParameter.getCustomParams().put("mulcostaccount", costaccount.size() > 1);
                }
                showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
                this.getView().showForm(showParameter);
                break;
            case "saveschemebtn":
                // All validation messages are joined into one string; any text blocks the save and
                // is shown as an error.
                String failMsg = this.saveCheck();
                if (!StringUtils.isEmpty(failMsg)) {
                    this.getView().showErrorNotification(failMsg);
                    return;
                }
                QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
                holder.saveScheme();
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "SchemeSettingPlugin_0", "macc-cad-formplugin", new Object[0]));
                break;
            case "deleteschemebtn":
                // Repeats the beforeClick guards, so delete stays blocked even if it is reached
                // without that check.
                int[] selectRows1 = ((EntryGrid) this.getView().getControl(this.schemeEntryKey)).getSelectRows();
                if (selectRows1.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。", "SchemeSettingPlugin_1", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                boolean preset = getModel().getDataEntity().getBoolean("preset_set");
                if(preset){
                    this.getView().showTipNotification(ResManager.loadKDString("预置方案不能进行删除。","SchemeSettingPlugin_15", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                QuerySchemeHolder holder1 = new QuerySchemeHolder(this.getView());
                holder1.deleteScheme();
                // The flag lets the next scheme grid row click load the scheme directly, with no
                // unsaved-change prompt; entryRowClick removes it.
                this.getView().getPageCache().put("isDelete", "true");
                break;
            case "addschemebtn":
                QuerySchemeHolder holder2 = new QuerySchemeHolder(this.getView());
                holder2.addScheme();
                break;
            case "resetchemebtn":
                QuerySchemeHolder holder3 = new QuerySchemeHolder(this.getView());
                holder3.resetScheme();
                break;
            default:
                break;
        }
    }

    /**
     * Collects every failure instead of stopping at the first. The scheme name is required, every
     * task row needs a settlement item, and a row checked parallel needs a predecessor whose item
     * allows parallel running.
     */
    private String saveCheck() {
        DynamicObject item = this.getModel().getDataEntity();
        StringBuilder failMessage = new StringBuilder();
        String schemename = item.getString("schemename_set");
        if (CadEmptyUtils.isEmpty(schemename)) {
            failMessage.append(ResManager.loadKDString("请填写“方案名称”。","SchemeSettingPlugin_12", "macc-cad-formplugin", new Object[0]));
        }
        DynamicObjectCollection entry = item.getDynamicObjectCollection("entryentity");
        if (!CadEmptyUtils.isEmpty(entry)) {
            for (int index = 0; index < entry.size(); index++) {
                DynamicObject dynamicObject = (DynamicObject) entry.get(index);
                DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection("subentryentity");
                if (subentryentity == null || subentryentity.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < subentryentity.size(); i++) {
                    DynamicObject dyn = (DynamicObject) subentryentity.get(i);
                    String settleitem = dyn.getString("settleitem");
                    if (CadEmptyUtils.isEmpty(settleitem)) {
                        // Step and row numbers are reported one-based: step index 0, row index 2
                        // reads as step 1, row 3.
                        String schemeStr = String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，核算执行项不能为空。%n", "SchemeSettingPlugin_13","macc-cad-formplugin", new Object[0]), index + 1, i + 1);
                        failMessage.append(schemeStr);
                    }
                    // Each row is compared with the next one, so the last row of a step is only
                    // checked for an empty item.
                    if (subentryentity.size() > (i + 1)) {
                        DynamicObject dynNext = (DynamicObject) subentryentity.get((i + 1));
                        boolean parallel = dyn.getBoolean("settleitem.parallel");
                        boolean parallelNext = dynNext.getBoolean("parallel");
                        if (!parallel && parallelNext) {
                            // Example: in step 1, row 1's item is not parallel and row 2 is
                            // checked; i is 0, so the message names step 1, row 2 (i + 2).
                            String schemeStr = String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，不允许和上一步同时执行。%n", "SchemeSettingPlugin_14","macc-cad-formplugin", new Object[0]), index + 1, i + 2);
                            failMessage.append(schemeStr);
                        }
                    }

                }
            }
            // Returns an empty string when every check passes.
            // The caller treats it as success through isEmpty.
            return failMessage.toString();
        }
        // Reached when there are no step rows, so only the scheme-name message can appear.
        return failMessage.toString();
    }

    /**
     * Accepts the JSON tag returned by the parameter page; an empty return, such as a cancel,
     * keeps the current parameters.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CALCPARAM.equals(closedCallBackEvent.getActionId())) {
            String defaultparam = (String) closedCallBackEvent.getReturnData();
            if (CadEmptyUtils.isEmpty(defaultparam)) {
                return;
            }
            setCalcParam(defaultparam);
            getModel().setValue("defaultparam_tag", defaultparam);
        }
    }

    /**
     * Shows calcparainfo from the JSON tag, or a localized "set" label when the tag has none; an
     * empty tag leaves the display unchanged.
     */
    private void setCalcParam(String defaultparam) {
        if(CadEmptyUtils.isEmpty(defaultparam)){
            return;
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(defaultparam, Map.class);
        String calcparainfo = map.get("calcparainfo");
        if (CadEmptyUtils.isEmpty(calcparainfo)) {
            calcparainfo = ResManager.loadKDString("已设置","SchemeSettingPlugin_8", "macc-cad-formplugin", new Object[0]);
        }
        getModel().setValue("calcparam", calcparainfo);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if (event.getOperationResult() != null && event.getOperationResult().isSuccess()) {
            return;
        }
    }

    /**
     * Decides whether a scheme row click loads at once or first asks about unsaved edits. Example:
     * lastRow is 2 and the form is dirty; clicking row 4 prompts, while clicking row 2 reloads it.
     */
    public void entryRowClick(RowClickEvent e) {
        String key = ((EntryGrid) e.getSource()).getKey();
        if (this.schemeEntryKey.equals(key)) {
            // On the first click lastRow defaults to "0"; an empty selection stores "-1".
            String lastRow = CadEmptyUtils.isEmpty(this.getPageCache().get("lastRow")) ? String.valueOf(0) : this.getPageCache().get("lastRow");
            this.getPageCache().put("lastRow", lastRow);
            int[] selectRows = ((EntryGrid) e.getSource()).getSelectRows();
            if(CadEmptyUtils.isEmpty(selectRows)){
                this.getPageCache().put("lastRow","-1");
            }
            boolean isDataChange = this.getModel().getDataChanged();
            boolean isDelete = "true".equals(this.getView().getPageCache().get("isDelete"));
            if(isDelete){
                this.getPageCache().remove("isDelete");
            }
            // Loads at once when nothing is selected, nothing changed, the same row was clicked,
            // or a delete just happened.
            if (CadEmptyUtils.isEmpty(selectRows) || !isDataChange || this.getPageCache().get("lastRow").equals(String.valueOf(selectRows[0])) || isDelete) {
                // Set after a declined switch; it absorbs the row click caused by reselecting the
                // old row, so edits are kept and no second prompt appears.
                if ("switch".equals(this.getPageCache().get("dataSource"))) {
                    this.getPageCache().remove("dataSource");
                    return;
                }
                QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
                holder.setScheme(e.getRow());
                this.updatePeriodByCostAccount();
                if (!CadEmptyUtils.isEmpty(selectRows)) {
                    this.getPageCache().put("lastRow", String.valueOf(selectRows[0]));
                }
                // After a direct load, lastRow tracks the shown scheme and the dirty flag is
                // cleared.
                this.getView().getModel().setDataChanged(false);
                return;
            }
            else if (!CadEmptyUtils.isEmpty(selectRows) && isDataChange) {
                // No switch prompt is raised once an exit has been confirmed.
                boolean isClose = "true".equals(this.getView().getPageCache().get("isclose"));
                if(!isClose){
                    // The target row is held in nextRow until the user answers the switch prompt.
                    this.getPageCache().put("nextRow", String.valueOf(selectRows[0]));
                    Map<Integer, String> btnNameMaps = new HashMap();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","SchemeSettingPlugin_3", "macc-cad-formplugin", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接切换","SchemeSettingPlugin_9", "macc-cad-formplugin", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("switch_" + e.getRow(), this);
                    String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接切换？\r\n若不保存，将丢失这些更改。","SchemeSettingPlugin_10", "macc-cad-formplugin", new Object[0]);
                    this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, callBackListener, btnNameMaps);
                }
            }

        }
    }

    /**
     * Finishes the close and switch prompts using the state stored in the page cache.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        if (callBackId.equals("close")) {
            // Yes marks the close as confirmed so beforeClosed lets it through; Cancel stores
            // false, and any other result stores true.
            boolean isClose = true;
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().getPageCache().put("isclose", String.valueOf(true));
                getView().close();
            } else if (MessageBoxResult.Cancel.equals(result)) {
                isClose = false;
            }
            this.getView().getPageCache().put("isclose", String.valueOf(isClose));
        }else if (callBackId.startsWith("switch")) {
            // A confirmed switch loads nextRow, makes it lastRow, updates the period and clears
            // the dirty flag, dropping the edits.
            if (MessageBoxResult.Yes.equals(result)) {
                QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
                holder.setScheme(Integer.parseInt(this.getPageCache().get("nextRow")));
                this.getPageCache().put("lastRow", this.getPageCache().get("nextRow"));
                this.updatePeriodByCostAccount();
                this.getView().getModel().setDataChanged(false);
            }else{
                // A declined switch moves the grid selection back to lastRow so the grid matches
                // the scheme still being edited.
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl(this.schemeEntryKey);
                entryGrid.selectRows(Integer.parseInt(this.getPageCache().get("lastRow")));
                // 需要阻止再一次弹出单据修改提示
                this.getPageCache().put("dataSource", "switch");
            }
        }
    }

    /**
     * Lets the page close when nothing changed or the exit was confirmed; otherwise it cancels the
     * close and asks, with callback id close.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        boolean isDataChange = this.getModel().getDataChanged();
        boolean isClose = "true".equals(this.getView().getPageCache().get("isclose"));
        if(!isDataChange || isClose){
            return;
        }
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","SchemeSettingPlugin_3", "macc-cad-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出","SchemeSettingPlugin_4", "macc-cad-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("close", this);
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。","SchemeSettingPlugin_5", "macc-cad-formplugin", new Object[0]);
        this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, callBackListener, btnNameMaps);
        e.setCancel(true);

    }

    /**
     * For btn_addconfig, adds a task row under the current step and copies the step's stepname
     * into its functype.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("btn_addconfig".equals(operateKey)) {
            int rowNum = getModel().getEntryCurrentRowIndex("entryentity");
            String stepname = getModel().getEntryRowEntity("entryentity", rowNum).getString("stepname");

            IDataModel entryOperate = this.getModel();
            // The current step row is set before creating the row so the new sub-row goes under
            // that step.
            entryOperate.setEntryCurrentRowIndex("entryentity", rowNum);
            int subRow = entryOperate.createNewEntryRow("subentryentity");
            // Presetting functype to stepname matches the settleitem F7 filter on functype, so the
            // new row only offers that step's items.
            getModel().setValue("functype", stepname, subRow, rowNum);
            this.getView().updateView("subentryentity");
        }
    }

    /**
     * 设置基础资料字段的F7过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adds filters to the lookup's existing filter list; field names other than the three
        // registered ones are left unfiltered.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        String appId = this.getView().getFormShowParameter().getAppId();
        switch (name) {
            case "settleitem":
                int rowNum = getModel().getEntryCurrentRowIndex("entryentity");
                // The current step row's stepname limits the items to that step's function type.
                String stepname = getModel().getEntryRowEntity("entryentity", rowNum).getString("stepname");
                //1-设置核算执行项可录入的范围
                QFilter qf = new QFilter("functype", "=", stepname);
                if ("aca".equals(appId)) {
                    qFilters.add(new QFilter("appnum", "in", new String[]{"aca", "cal"}));
                } else if ("sca".equals(appId)) {
                    qFilters.add(new QFilter("appnum", "in", new String[]{"sca", "cal"}));
                    // For sca, four CH_ITEM numbers are removed even though cal items are allowed;
                    // an unrecognized app id gets only the functype filter.
                    qFilters.add(new QFilter("number", "not in", new String[]{"CH_ITEM_004", "CH_ITEM_005", "CH_ITEM_006", "CH_ITEM_007"}));
                } else if ("cal".equals(appId)) {
                    // cal应用只显示cal的核算执行项
                    qFilters.add(new QFilter("appnum", "=", "cal"));
                } else if("pct".equals(appId)){
                    qFilters.add(new QFilter("appnum", "=", "pct"));
                }
                qFilters.add(qf);
                break;
            case "apporg":
                //1-设置应用组织可录入的范围

                List<Long> acctOrgs = OrgHelper.getCurrAccountOrg(getView().getModel().getDataEntityType().getName(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                // Offers only the accounting orgs that OrgHelper returns for this entity and the
                // current app.
                qFilters.add(new QFilter("id", "in", acctOrgs));
                break;
            case "costaccount":
                //1-设置成本账簿可录入的范围
                if ("cal".equals(appId)) {
                    // The cal branch uses the same system control query as getEnableQfilter, with
                    // id = 0 when nothing matches.
                    QFilter costAccount_enable = new QFilter("entry.costaccount.enable", "=", "1");
                    QFilter isEnable = new QFilter("entry.currentperiod", "<>", 0);
                    QFilter hasInit = new QFilter("entry.isenabled", "in", true);
                    DynamicObjectCollection costAccountIds = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount as costaccountid", new QFilter[]{isEnable, hasInit, costAccount_enable}, null);
                    if (CollectionUtils.isNotEmpty(costAccountIds)) {
                        Set<Long> costAccountIdList = costAccountIds.stream().map((costAccount) -> {
                            return costAccount.getLong("costaccountid");
                        }).collect(Collectors.toSet());
                        qFilters.add(new QFilter("id", "in", costAccountIdList));
                    } else {
                        qFilters.add(new QFilter("id", "=", 0));
                    }
                } else {
                    // An empty cost type defaults to B and is written back to the model, so the
                    // later GROUP test sees B.
                    String accountcosttype = (String) this.getModel().getValue("accountcosttype");
                    if (CadEmptyUtils.isEmpty(accountcosttype)) {
                        accountcosttype = "B";
                        this.getModel().setValue("accountcosttype", accountcosttype);
                    }
                    List<Long> costAcctOrgs = OrgHelper.getCurrAccountOrg(getView().getModel().getDataEntityType().getName(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                    if(CadEmptyUtils.isEmpty(costAcctOrgs)){
                        // With no accounting orgs the 1=0 filter makes the lookup empty.
                        qFilters.add(QFilter.of("1=0"));
                        break;
                    }
                    QFilter costAccountFilter = StartCostHelper.getEnabledCostAccountFilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                    costAccountFilter.and(new QFilter("calorg", "in", costAcctOrgs));
                    qFilters.add(costAccountFilter);

                    // Outside cal, accounts in group settings with eliminPrice scenario in these
                    // orgs are either the only choices (type A) or excluded (any other type).
                    if (!"cal".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))) {
                        QFilter grpFilter = new QFilter("grpcostmode", "=", "group").and(new QFilter("grpcostscen", "=", "eliminPrice")).and(new QFilter("org", "in", costAcctOrgs));
                        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_grpcostsetting", "costaccount.id", new QFilter[]{grpFilter});
                        List<Long> costaccountIds = new ArrayList(dynamicObjectCollection.size());
                        if (!CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
                            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                                costaccountIds.add((Long) dynamicObject.get(0));
                            }
                        }
                        if (GROUP.equals(accountcosttype)) {
                            qFilters.add(new QFilter("id", "in", costaccountIds));
                        } else {
                            qFilters.add(new QFilter("id", "not in", costaccountIds));
                        }
                    }
                }

                break;
            default:
                break;
        }
    }
}
