/*
 * Drives the edit form of a cost collection configuration, which maps fields of a source bill onto
 * a cost bill. In the load phase, beforeBindData fills the header from the caller's custom
 * parameters, afterBindData sets field visibility and builds the source filter, and afterLoadData
 * localizes the captions of the field-map columns. At run time, registerListener wires click
 * handlers and F7 listeners: beforeF7Select narrows each lookup list, propertyChanged keeps
 * dependent fields consistent, and closedCallBack writes back what the picker, formula and
 * auxiliary-accounting dialogs return. The enable and disable operations pass option variables in
 * beforeDoOperation and update the local status in afterDoOperation. State is shared through the
 * data model, the inherited costObjNameMap and one page-cache flag.
 */
package kd.macc.cad.formplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SimpleStrategy;
import kd.macc.cad.common.constants.CostDimensionConstant;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MultiLangUtils;

/**
 * Plugin for the cost collection configuration edit form; it registers itself as the F7 listener
 * for its base-data fields so that beforeF7Select runs for each of them.
 */
public class CostCollectConfigEditPlugin extends CostCollectConfigBaseEditPlugin implements BeforeF7SelectListener {

    /**
     * Form id of the auxiliary-accounting dialog. The same text is used as the close-callback id
     * in showAssgrpValue and matched as a literal in closedCallBack, so the two must stay equal.
     */
    private static final String amortAssgrpEntity = "sca_amortassgrp";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Hands the current use status back to the caller only when the form was opened from a cost
     * configuration bill ("parentview" equal to "costconfigbill"). The row index the caller
     * supplied is echoed back so the parent can update that row. For any other parent, nothing is
     * returned, and the close itself is never cancelled here.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        HashMap<String, Object> returnData = new HashMap<>();
        returnData.put("usestatus", getModel().getValue("usestatus"));
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object parentViewType = params.get("parentview");
        if ("costconfigbill".equals(parentViewType)) {// 从成本配置单代开
            returnData.put("indexinconfigplan", params.get("indexinconfigplan"));
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * The seven keys registered here are the ones click dispatches on. initF7Filter attaches this
     * plugin to the base-data editors, so beforeF7Select fires only for the controls listed there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("costfieldname", "sourcefieldname", "costobjname", "srcbillname", "srcfieldid", "formuladesc", "showassgrp");
        this.initF7Filter();
    }

    /**
     * Narrows the list shown by a base-data picker by adding QFilter objects to the picker's
     * filter list, based on values already entered in the header. Where a required header value is
     * missing, the code adds a filter that matches nothing (id -1 or createorg -1), so the user
     * sees an empty list rather than every record. Inside the switch, the early return and break
     * have the same effect.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The organization can still be empty here; several cases below check it and fall back to
        // an empty list.
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        switch (name) {
            case "costaccount":
                final ListFilterParameter filterParameter = param.getListFilterParameter();
                final List<QFilter> qFilters0 = filterParameter.getQFilters();
                // Without an organization, no cost account can be qualified, so id = -1 leaves the
                // list empty.
                if (org == null) {
                    qFilters0
                            .add(new QFilter("id", "=", Long.valueOf(-1)));
                    return;
                }
                // Only cost accounts enabled for this organization under the form's app id are
                // offered.
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"),
                        this.getView().getFormShowParameter().getAppId());
                qFilters0.add(enabledCostAccountIdsFilter);
                break;
            case "costbill":
                final ListFilterParameter filterParameter0 = param.getListFilterParameter();
                final List<QFilter> qFilters1 = filterParameter0.getQFilters();
                Set<String> numbers = new HashSet<>();
                // A cost-object configuration may only target the cost-object bill; every other
                // configuration chooses among four collection bill numbers.
                if (this.isCosObjConfig()) {
                    numbers.add("cad_costobject");
                } else {
                    numbers.add("cad_factnedoutputbill");
                    numbers.add("cad_plannedoutputbill");
                    numbers.add("aca_matusecollect");
                    numbers.add("sca_resourceuse");
                }
                QFilter numberFilter = new QFilter("number", "in", numbers);
                qFilters1.add(numberFilter);

                break;
            case "costcalcdimension":
                final ListFilterParameter filterParameter1 = param.getListFilterParameter();
                final List<QFilter> qFilters2 = filterParameter1.getQFilters();
                // The two conditions are joined into one filter: only non-preset, enabled
                // calculation dimensions are offered.
                QFilter filter = new QFilter("preset", "=", false);
                filter.and("enable", "=", true);
                qFilters2.add(filter);
                break;
            case "costdriver":
                ListFilterParameter filterParameter2 = param.getListFilterParameter();
                List<QFilter> qList = filterParameter2.getQFilters();
                qList.add(new QFilter("enable", "=", '1'));
                qList.add(new QFilter("issys", "=", false));
                // costbill.id holds the bill's entity number, which is why it is compared with an
                // entity number string.
                String costBillId = this.getModel().getDataEntity().getString("costbill.id");
                // For the work-quantity collection bill, only drivers related to work are listed,
                // further limited to the chosen work activity when one is set. For every other
                // bill, work-related drivers are excluded.
                if ("sca_workqtycollec".equals(costBillId)) {
                    qList.add(new QFilter("isrelatedwork", "=", true));
                    DynamicObject workActivity = (DynamicObject) getModel().getDataEntity().getDynamicObject("workactivity");
                    if (workActivity != null) {
                        qList.add(new QFilter("workactivity", "=", workActivity.getLong("id")));
                    }
                } else {
                    qList.add((new QFilter("isrelatedwork", "=", false)));
                }
                qList.add(new QFilter("islinkresource", "=", false));
                qList.add(new QFilter("iscomplexcd", "=", false));
                // Drivers are limited to the current app. Outside the "aca" app, drivers allocated
                // by material group are also excluded.
                String appnum = this.getView().getFormShowParameter().getAppId();
                qList.add(new QFilter("appnum", "=", appnum));
                if(!"aca".equals(appnum))
                {
                    qList.add((new QFilter("allocclass", "!=", "MATERIALGROUP")));
                }
                break;
            // sourcedata has a registered listener but receives no extra filter here.
            case "sourcedata":
                break;
            case "workactivity":
                ListFilterParameter filterParameter4 = param.getListFilterParameter();
                List<QFilter> qf = filterParameter4.getQFilters();
                // No organization means no driver can qualify, so createorg = -1 empties the list.
                if (org == null) {
                    qf.add(new QFilter("createorg", "=", -1L));
                    return;
                }
                // Allowed work activities come from cost drivers, not from the activities
                // themselves. The code collects the drivers visible to the organization that are
                // allocated at cost-center level, related to work and in the current app. If a
                // driver is already chosen, it narrows to that one driver, then offers the
                // activities those drivers point to. When no driver matches, the "in" set is
                // empty.
                QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter("cad_costdriver", Long.valueOf(org.getLong("id")));
                QFilter allocClassQf = new QFilter("allocclass", "=", "COSTCENTER");
                QFilter isrelatedworkQf = new QFilter("isrelatedwork", "=", Boolean.TRUE);
                QFilter appQf = AppIdHelper.getAppIdFilter(this.getView());
                DynamicObject costDriver = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costdriver");
                if (costDriver != null) {
                    orgQf.and(new QFilter("id", "=", costDriver.getLong("id")));
                }
                DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver",
                        "id, workactivity",
                        new QFilter[]{allocClassQf, isrelatedworkQf, orgQf, appQf});
                Set<Long> workActivityIdsForCostCenterLv = new HashSet<>(16);
                costDrivers.forEach(e -> {
                    workActivityIdsForCostCenterLv.add(e.getLong("workactivity"));
                });
                qf.add(new QFilter("id", "in", workActivityIdsForCostCenterLv));
                break;
            case "accountbook":
                // The account book list depends on the cost account, so the picker is cancelled
                // with a tip until a cost account is chosen.
                DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccount == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账薄。",
                            "CostCollectConfigEditPlugin_12", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                Set<Long> ids = new HashSet<>(5);
                Long costId = costAccount.getLong("id");
                // 集团成本账簿且存在集团核算参数页签集团核算参数数据
                boolean isGroupCostAccount = GroupCostHelper.isGroupCostAccount(costId);
                boolean isEliminPrice = GroupCostHelper.isEliminPrice(costId);
                // When the cost account is a group cost account with elimination pricing, the
                // single book stored in its group cost setting is used. If no setting exists, -1
                // is added so the list ends up empty rather than unfiltered.
                if (isGroupCostAccount && isEliminPrice) {
                    DynamicObject groupParam = QueryServiceHelper.queryOne("cad_grpcostsetting",
                            "id,accountbook.id accountbookid",
                            new QFilter[]{new QFilter("costaccount", "=", costId)});
                    if (groupParam != null) {
                        ids.add(groupParam.getLong("accountbookid"));
                    } else {
                        ids.add(-1L);
                    }
                } else {
                    // Otherwise the candidates are ledgers of the cost account's accounting system
                    // whose related-book entry contains this cost account. The "number asc"
                    // ordering does not matter once the ids go into a set.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(costId, "cal_bd_costaccount");
                    String fields = "id,number,bookstype.accounttype as accounttype";
                    QFilter orgQF = new QFilter("accountingsys", "=", dynamicObject.get("calsystem.id"));

                    QFilter costaccountQF =
                            new QFilter("b_entry.b_relatebook.fbasedataid", "in", costId);
                    QFilter[] qfs = new QFilter[]{orgQF, costaccountQF};
                    DynamicObjectCollection accountBooks =
                            QueryServiceHelper.query("gl_accountbook", fields, qfs, "number asc");
                    for (DynamicObject book : accountBooks) {
                        ids.add(book.getLong("id"));
                    }
                }

                ListFilterParameter filterParameter5 = param.getListFilterParameter();
                List<QFilter> qFilters = filterParameter5.getQFilters();
                // An empty id set (no matching ledgers) becomes id = -1, so the list is empty
                // rather than unfiltered.
                if(CadEmptyUtils.isEmpty(ids)){
                    qFilters.add(new QFilter("id", "=", Long.valueOf(-1)));
                    return;
                }

                QFilter filter1 = new QFilter("id", "in", ids);
                qFilters.add(filter1);

                break;
            case "accountviews":
                final ListFilterParameter filterParameter3 = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                final List<QFilter> qf1 = filterParameter3.getQFilters();
                // Only accounts in status "C" are offered. Without an organization, id = -1
                // empties the list.
                qf1.add(new QFilter("status","=","C"));
                if (org == null) {
                    qf1.add(new QFilter("id", "=", -1));
                    return;
                }
                DynamicObject costAccount1 = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costaccount");
                DynamicObject accountbook = (DynamicObject) this.getModel().getValue("accountbook");
                // Once a cost account is chosen, the account list depends on the account book, so
                // the picker is refused until a book is picked. With no cost account, the
                // organization filter further down applies instead.
                if(CadEmptyUtils.isEmpty(accountbook) && !CadEmptyUtils.isEmpty(costAccount1)){
                    evt.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请先选择对应会计账簿。",
                            "CostCollectConfigEditPlugin_7", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // Keeps accounts whose validity window covers the current moment: startdate <= now
                // and enddate > now.
                Date date = new Date();
                QFilter dateFilter = new QFilter("startdate", "<=", date);
                dateFilter.and("enddate", ">", date);
                qf1.add(dateFilter);
                // With a book, accounts are limited to the book's account table and the
                // organization filter is skipped. Without a book, the base-data sharing filter of
                // the organization is used.
                if(!CadEmptyUtils.isEmpty(accountbook)){
                    qf1.add(new QFilter("accounttable","=",accountbook.get("accounttable.id")));
                    break;
                }
                QFilter orgQf1 = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",Long.valueOf(org.getLong("id")));
                qf1.add(orgQf1);
                break;
        }
    }

    /**
     * Runs the base handling first, then routes the click to the handler for the control's key.
     * The keys are the ones registered in registerListener, and each key maps to exactly one
     * handler.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("costfieldname".equals(key)) {
            this.clickCostBillField();
        }

        if ("sourcefieldname".equals(key)) {
            this.clickSourceBillField();
        }

        if ("costobjname".equals(key)) {
            this.clickCostObjNameField();
        }

        if ("srcbillname".equals(key)) {
            this.clickSrcBillNameField();
        }

        if ("srcfieldid".equals(key)) {
            this.clickSrcFieldId();
        }

        if ("formuladesc".equals(key)) {
            this.clickFormula();
        }

        if ("showassgrp".equals(key)) {
            this.showAssgrpValue();
        }

    }

    /**
     * Opens the auxiliary-accounting dialog as a modal. It passes the organization, the ids of the
     * selected account views joined by commas, and the current assgrp and assgrpcondition JSON, so
     * the dialog can reopen with the previous choice. For account views 101 and 202, accountId is
     * "101,202"; with none selected it is an empty string. The result comes back to closedCallBack
     * under the amortAssgrpEntity key.
     */
    private void showAssgrpValue() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(amortAssgrpEntity);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        IDataModel model = this.getModel();
        // The cast unboxes org_id, so an organization must be set before this dialog is opened.
        long orgId = (long)model.getValue("org_id");
        Map<String, Object> map = new HashMap<>();
        map.put("orgId", orgId);
        StringJoiner accountViewIds = new StringJoiner(",");
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)model.getValue("accountviews");
        for (DynamicObject dynamicObject : dynamicObjects) {
            accountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
        }
        map.put("accountId", accountViewIds.toString());
        map.put("assgrp", this.getModel().getValue("assgrp"));
        map.put("assgrpcondition", this.getModel().getValue("assgrpcondition"));
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, "sca_amortassgrp"));
        this.getView().showForm(parameter);
    }

    /**
     * The formula editor can only list fields once a source bill is known, so an empty source bill
     * shows a tip instead. Otherwise a field tree of the source bill's entity is built in formula
     * mode and passed, together with the entity name and an empty starting formula, to the
     * cad_calcformula form. The result returns under "formulaCB".
     */
    private void clickFormula() {
        IDataModel model = getModel();
        DynamicObject sourceBill = (DynamicObject)model.getValue("sourcebill");
        if (sourceBill == null) {
            String tips = ResManager.loadKDString("来源单据为空，请先选择来源单据。",
                    "CostCollectConfigEditPlugin_0", "macc-cad-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(sourceBill.getString("number"));
            IColsSelectStrategy selectStrategy = new SimpleStrategy();
            MetaHelper metaHelper = new MetaHelper(selectStrategy, sourceBill.getString("number"));
            metaHelper.setFormulaCall(true);
            String jsonTree = metaHelper.buildTree2JSON();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getCustomParams().put("formula", "");
            showParameter.getCustomParams().put("entitynumber", dataEntityType.getName());
            showParameter.getCustomParams().put("treenodes", jsonTree);
            showParameter.setFormId("cad_calcformula");
            showParameter.setCloseCallBack(new CloseCallBack(this, "formulaCB"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Dispatches a field change to the handlers that keep dependent fields consistent. Paired case
     * labels share one handler, and for those pairs the handler receives the property name to tell
     * the two apart.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        switch (proName) {
            case "costbill":
                this.setCostAccountVisible();
                break;
            case "sourcebill":
                // A new source bill changes which fields exist and whether voucher or payable-bill
                // fields apply. The visibility rules are recomputed, and the account book, account
                // views and auxiliary-accounting values, which only make sense for the previous
                // source, are cleared.
                this.sourceBillChange();
                this.costDimensionChange();
                this.specialField();
                this.setVouCherFieldVisible();

                this.setPayableBillFieldVisible();
                this.getModel().setValue("accountbook", null);
                this.getModel().setValue("accountviews",null);
                this.cleanAssgrp();
                break;
            case "costcalcdimension":
                this.costDimensionChange();
                break;
            case "costfieldname":
            case "sourcefieldname":
                this.clearCostOrSourceField(e, proName);
                break;
            case "srcbillname":
            case "costobjname":
                this.clearCostObjField(e, proName);
                break;
            case "matchcostobj":
                this.srcFiledVisible();
                break;
            case "autogenerateobj":
                this.autoGenCosObjChange();
                break;
            case "selectvalue":
                this.sourceTypeChange(e);
                break;
            // Both the driver and the work activity affect whether the material group standard
            // field is shown.
            case "costdriver":
            case "workactivity":
                this.setMaterialGroupStdVisible();
                break;
            // Account views are filtered by the book's account table, and the auxiliary-accounting
            // dialog is fed those account views, so both are reset when the book changes.
            case "accountbook":
                this.getModel().setValue("accountviews",null);
                this.cleanAssgrp();
                break;
            // The auxiliary-accounting selection was made against the previous account views, so
            // it is dropped.
            case "accountviews":
                this.cleanAssgrp();
                break;
            case "showassgrp":
                // 显示值被清空时，同时清空辅助核算值和条件
                if(CadEmptyUtils.isEmpty((String)this.getModel().getValue(proName))){
                    this.getModel().setValue("assgrp",null);
                    this.getModel().setValue("assgrpcondition",null);
                }
                break;
        }
    }

    /**
     * Clears the display text, the value JSON and the condition JSON together, so fillAssgrp and
     * the dialog never see a value without its condition, or a caption without a value.
     */
    private void cleanAssgrp(){
        this.getModel().setValue("showassgrp",null);
        this.getModel().setValue("assgrp",null);
        this.getModel().setValue("assgrpcondition",null);
    }

    /**
     * Runs checks and prepares option variables before an operation executes. Save first runs
     * dataRangeSave. The two entry-delete operations run checks that may cancel them.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object parentViewType = params.get("parentview");
        if ("save".equals(key)) {
            this.dataRangeSave();
        }
        if ("mapdeleteentry".equals(key)) {//校验
            this.mapEntryFieldDelCheck(e);
        }
        if ("ruledeleteentry".equals(key)) {
            this.ruleDeleteEntryCheck(e);
        }
        // Target status is 0 for disable and 1 for enable. If the stored use status already equals
        // the target, no variables are set, so the server-side operation sees no need_execute. For
        // example, usestatus "1" with disable_custom gives 0, which differs, so the variables are
        // written.
        if ("disable_custom".equals(key) || "enable_custom".equals(key)) {
            Object oldUseStatus = this.getModel().getValue("usestatus");
            int status;
            if ("disable_custom".equals(key)) {
                status = 0;
            } else {
                status = 1;
            }
            boolean needExecute = true;
            if (oldUseStatus != null && status == Integer.parseInt(oldUseStatus.toString())) {
                needExecute = false;
            }
            if (needExecute) {
                FormOperate operate = (FormOperate)e.getSource();
                operate.getOption().setVariableValue("use_status", status + "");
                operate.getOption().setVariableValue("need_execute", "1");
                // The record id is passed as text; it is read with toString, so the record is
                // expected to have an id at this point.
                operate.getOption().setVariableValue("id", this.getModel().getValue("id").toString());
                // Only the two known parent views are forwarded. Any other value leaves
                // parent_view_type unset.
                if (parentViewType != null) {//记录父页面的标识
                    if ("costconfigbill".equals(parentViewType.toString())) {// 从成本配置单代开
                        operate.getOption().setVariableValue("parent_view_type", "costconfigbill");
                    } else if ("costconfiglist".equals(parentViewType.toString())) {// 从成本配置列表代开
                        operate.getOption().setVariableValue("parent_view_type", "costconfiglist");
                    }
                }
            }
        }
    }

    /**
     * The "type" custom parameter holds the mode the form was opened in ("ADDNEW" or "EDIT"). Only
     * when it is present are the save-linking and the status-tip branches considered. The
     * query-log branch runs in any mode.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object type = params.get("type");
        params.get("parentview");
        if (type != null) {
            // After the first successful save of a new record, the new configuration is linked
            // into its configuration plan. The "type" parameter is removed first, so a later save
            // in the same form is not treated as new again.
            if ("save".equals(operateKey) && "ADDNEW".equals(type.toString()) && operationResult.isSuccess()) {
                params.remove("type");
                Long id = getModel().getDataEntity().getLong("id");
                String sourceBillId = getModel().getDataEntity().getString("sourcebill.id");
                IFormView parentView = this.getView().getParentView();
                // When opened from a parent form, a row is added to the parent's configinfoentity
                // in memory with the new id, source bill and status "1". The parent's header
                // fields are then locked, because the plan now holds a configuration built on
                // them.
                if (parentView != null) {
                    IDataModel model = parentView.getModel();
                    int row = model.createNewEntryRow("configinfoentity");
                    model.setValue("costconfig", id, row);
                    model.setValue("sourcebill", sourceBillId, row);
                    model.setValue("usestatus", "1", row);
                    parentView.setEnable(false, new String[] {"number", "org", "costbill", "calmethod", "costcalcdimension"});
                } else {
                    // With no parent view, the plan named by configPlanId is loaded, given a new
                    // entry and saved directly. Without configPlanId, nothing is linked.
                    Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
                    if(customParams.get("configPlanId") != null){
                        long configPlanId = Long.parseLong(String.valueOf(customParams.get("configPlanId")));
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_costconfigplan");
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(configPlanId,mainEntityType);
                        DynamicObjectCollection configInfoEntity = dynamicObject.getDynamicObjectCollection("configinfoentity");
                        DynamicObject config = configInfoEntity.addNew();
                        config.set("costconfig",id);
                        config.set("sourcebill", sourceBillId);
                        config.set("usestatus", "1");
                        // seq is taken after addNew, so the new row is numbered last; with 3
                        // existing rows it gets 4.
                        config.set("seq",configInfoEntity.size());
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                }
                // The form closes only after a successful save.
                if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("close", OperateOption.create());
                }
            }

            // Mirrors the check in beforeDoOperation. The model's usestatus has not been updated
            // yet, so it still holds the old status. If it differs from the target, the new status
            // is stored and a success tip is shown; otherwise a tip says the record already had
            // that status.
            if (("disable_custom".equals(operateKey) || "enable_custom".equals(operateKey)) && "EDIT".equals(type.toString())
                    && operationResult != null && operationResult.isSuccess()) {
                Object oldUseStatus = this.getModel().getValue("usestatus");
                String executeTip = "";
                String unExecuteTip = "";
                int status;
                if ("disable_custom".equals(operateKey)) {
                    status = 0;
                    executeTip = ResManager.loadKDString("禁用成功", "CostCollectConfigEditPlugin_8", "macc-cad-formplugin", new Object[0]);
                    unExecuteTip = ResManager.loadKDString("数据已为禁用状态", "CostCollectConfigEditPlugin_10", "macc-cad-formplugin", new Object[0]);
                } else {
                    status = 1;
                    executeTip = ResManager.loadKDString("启用成功", "CostCollectConfigEditPlugin_9", "macc-cad-formplugin", new Object[0]);
                    unExecuteTip = ResManager.loadKDString("数据已为启用状态", "CostCollectConfigEditPlugin_11", "macc-cad-formplugin", new Object[0]);
                }
                boolean needExecute = true;
                if (oldUseStatus != null && status == Integer.parseInt(oldUseStatus.toString())) {
                    needExecute = false;
                }
                if (needExecute) {
                    this.getModel().setValue("usestatus", status);
                    // The status write is not a user edit, so the dirty flag is cleared to avoid
                    // an unsaved-changes prompt on close.
                    this.getModel().setDataChanged(false);
                    this.getView().showSuccessNotification(executeTip);
                } else {
                    this.getView().showTipNotification(unExecuteTip);
                }
            }
        }

        // Opens the configuration log list in a new main tab, with the filter panels hidden. The
        // list receives the organization id and this configuration's number as custom parameters.
        if ("querylog".equals(operateKey)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("cad_configbilllog");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.getCustomParams().put("org", getModel().getDataEntity().getLong("org.id"));
            showParameter.getCustomParams().put("billno", getModel().getDataEntity().getString("number"));
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Order matters. initOrgAndHideObjRule fills org, cost account, cost bill, method and
     * dimension from the caller's parameters on a new record, and the later steps read those
     * values to decide visibility and defaults.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initOrgAndHideObjRule();
        this.filterDataRange();
        this.srcFiledVisible();
        this.initFieldEnable();
        this.autoGenCosObjChange();
        this.specialField();
    }

    /**
     * Adds one entry per row of the chosen calculation dimension's entry list to the inherited
     * costObjNameMap, keyed by the row's field. A later row with the same field overwrites an
     * earlier one. With no dimension, the map is left unchanged.
     */
    private void setSecondDevelopDimen() {
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("costcalcdimension");
        if (dimension != null) {
            DynamicObjectCollection costCalcDimension = dimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : costCalcDimension
            ) {
                this.costObjNameMap.put(dynamicObject.getString("field"), this.createMap(dynamicObject.getString("field"), dynamicObject.getString("fieldname")));
            }
        }
    }

    /**
     * The cost account is always shown, and toolbar advcontoolbarap2 only in the "eca" app. The
     * cost driver and the merge-source flag are shown for the driver collection bill and the
     * work-quantity collection bill, with the driver required for both. The work activity is shown
     * and required only for the work-quantity bill.
     */
    private void setCostAccountVisible() {
        String costBill = getModel().getDataEntity().getString("costbill.id");
        boolean isCostDriver = "sca_diycostdriver".equals(costBill);
        boolean isWorkActivity = "sca_workqtycollec".equals(costBill);
        this.getView().setVisible(Boolean.TRUE, new String[]{"costaccount"});
        this.getView().setVisible("eca".equals(AppIdHelper.getCurAppNum(this.getView())), new String[]{"advcontoolbarap2"});
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("costdriver");
        basedataEdit.setMustInput(isCostDriver||isWorkActivity);
        BasedataEdit workActivityEdit = (BasedataEdit)this.getControl("workactivity");
        workActivityEdit.setMustInput(isWorkActivity);
        this.getView().setVisible(isCostDriver||isWorkActivity, new String[]{"costdriver"});
        this.getView().setVisible(isWorkActivity, new String[]{"workactivity"});
        this.getView().setVisible(isCostDriver||isWorkActivity, new String[]{"ismergesource"});
    }

    /**
     * The material group standard is shown and required only when the chosen driver allocates by
     * material group; with no driver it is hidden and optional.
     */
    private void setMaterialGroupStdVisible() {
        DynamicObject costDriver = (DynamicObject) this.getModel().getValue("costdriver");
        boolean isVisible = costDriver == null ? false : ("MATERIALGROUP".equals(costDriver.getString("allocclass")));
        BasedataEdit groupStdEdit = (BasedataEdit)this.getControl("materialgroupstd");
        groupStdEdit.setMustInput(isVisible);
        this.getView().setVisible(isVisible, new String[]{"materialgroupstd"});
    }

    /**
     * Runs after the data is bound to the view: recomputes visibility and locks, restores the
     * saved source filter, and on a new record builds a default source filter.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setSecondDevelopDimen();
        this.setCostAccountVisible();
        this.setMaterialGroupStdVisible();
        this.setVouCherFieldVisible();
        this.setPayableBillFieldVisible();
        this.setDisableEnable();
        this.setStatus();
        // filter_tag stores the source filter as serialized FilterCondition JSON; a blank value
        // leaves the filter grid as it is.
        String filter = (String)((DynamicObject)this.getModel().getDataEntity()).get("filter_tag");
        if (StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // On a new record the preset filter from the service replaces whatever the grid holds. The
        // branch picks the method and dimension to ask for. In the "eca" app with method CU, it
        // asks with the SW method and SW dimension. For a method other than CU and a bill other
        // than sca_resourceuse, it uses the record's own method and dimension. Otherwise (CU
        // outside "eca", or the resource-use bill) it uses RO. For example, app "sca" with method
        // CU takes the RO branch.
        if (OperationStatus.ADDNEW.equals(status)) {
            String costBill = this.getModel().getDataEntity().getString("costbill.id");
            String sourceBill = this.getModel().getDataEntity().getString("sourcebill.id");
            String calMethod = this.getModel().getDataEntity().getString("calmethod");
            Long calcDimension = this.getModel().getDataEntity().getLong("costcalcdimension.id");
            String presetSourceFilter = "";
            if ("eca".equals(this.getView().getFormShowParameter().getAppId()) && CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) {
                presetSourceFilter = CommonCollConfigService.getPresetSourceFilter(costBill, sourceBill, CostObjectEnum.BIZTYPE_SW.getValue(), CostDimensionConstant.SW_ID, this.getView().getFormShowParameter().getAppId());
            } else if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod) && !"sca_resourceuse".equals(costBill)) {
                presetSourceFilter = CommonCollConfigService.getPresetSourceFilter(costBill, sourceBill, calMethod, calcDimension, this.getView().getFormShowParameter().getAppId());
            } else {
                presetSourceFilter = CommonCollConfigService.getPresetSourceFilter(costBill, sourceBill, CostObjectEnum.BIZTYPE_RO.getValue(), CostDimensionConstant.RO_ID, this.getView().getFormShowParameter().getAppId());
            }

            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
            if (StringUtils.isNotBlank(presetSourceFilter)) {
                FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(presetSourceFilter, FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            } else {
                // When the service has no preset, a default condition is built from filter rows
                // that use the platform's compare-type and logic codes as given. The condition is
                // empty for bills that are neither vouchers nor payable bills.
                FilterCondition filterCondition = new FilterCondition();
                // For voucher sources, two rows are added: one on ispost with value "1", and one
                // on the source system number with values cad, sca, aca and eca.
                if (this.isVouCherBill()) {
                    SimpleFilterRow fRow = new SimpleFilterRow();
                    fRow.setFieldName("ispost");
                    fRow.setCompareType("105");
                    fRow.setLogic("0");
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue("1");
                    fRow.setValue(Collections.singletonList(filterValue));
                    filterCondition.addFilterRow(fRow);

                    SimpleFilterRow sRow = new SimpleFilterRow();
                    sRow.setFieldName("sourcesys.number");
                    sRow.setCompareType("34");
                    sRow.setLogic("0");
                    List<FilterValue> value = new ArrayList<>();
                    FilterValue cadFilterValue = new FilterValue();
                    cadFilterValue.setValue("cad");
                    value.add(cadFilterValue);
                    FilterValue scaFilterValue = new FilterValue();
                    scaFilterValue.setValue("sca");
                    value.add(scaFilterValue);
                    FilterValue acaFilterValue = new FilterValue();
                    acaFilterValue.setValue("aca");
                    value.add(acaFilterValue);
                    FilterValue ecaFilterValue = new FilterValue();
                    ecaFilterValue.setValue("eca");
                    value.add(ecaFilterValue);
                    sRow.setValue(value);
                    filterCondition.addFilterRow(sRow);
                    // 如果是应付单据，需设置默认条件
                } else if (this.isPayableBill()) {
                    // Two rows are added: billstatus "C" and business-type domain "5".
                    SimpleFilterRow fRow = new SimpleFilterRow();
                    fRow.setFieldName("billstatus");
                    fRow.setCompareType("105");
                    fRow.setLogic("0");
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue("C");
                    fRow.setValue(Collections.singletonList(filterValue));
                    filterCondition.addFilterRow(fRow);

                    SimpleFilterRow dRow = new SimpleFilterRow();
                    dRow.setFieldName("biztype.domain");
                    dRow.setCompareType("105");
                    dRow.setLogic("0");
                    FilterValue doFilterValue = new FilterValue();
                    doFilterValue.setValue("5");
                    dRow.setValue(Collections.singletonList(doFilterValue));
                    filterCondition.addFilterRow(dRow);
                }
                filterGrid.SetValue(filterCondition);
            }

            // The app id the form was opened under is recorded on new records.
            this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());
        }

        // When another document references this configuration (as checked by the service for this
        // cost bill and record id), its number is locked so the reference stays valid.
        if (this.getModel().getDataEntity().getString("costbill") != null &&
                CostConfigService.configBillIsRef(this.getModel().getDataEntity().getString("costbill.id"),
                        Collections.singleton(this.getModel().getDataEntity().getLong("id")))) {
            this.getView().setEnable(false, new String[]{"number"});
        }
        // Rebuilt last so the caption reflects the stored auxiliary-accounting values.
        this.fillAssgrp();
    }

    /**
     * Applies only when the caller passes "preset". The use status is then taken from the
     * "usestatus" parameter, which must then be present as an Integer for the cast. The dirty flag
     * is cleared so this does not count as an edit.
     */
    private void setStatus() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("preset")) {
            int enable = (int)customParams.get("usestatus");
            this.getModel().setValue("usestatus", enable);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * With a "preset" parameter, the disable button is greyed out when preset is true. Without it,
     * the button is hidden.
     */
    private void setDisableEnable() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("preset")) {
            boolean enable = (boolean)customParams.get("preset");
            this.getView().setEnable(!enable, new String[]{"bar_disable_custom"});
        } else {
            this.getView().setVisible(false, new String[]{"bar_disable_custom"});
        }
        // Except for the two manufacturing-fee bills, field mapping and cost-object rules are
        // locked when elimination pricing is in force. This is checked on the cost account, or on
        // the organization's group when no cost account is set (0 when there is also no
        // organization). The lock also requires the background parameter configPlanLockForGroupOrg
        // to be "1", which is its default.
        String costBill = this.getModel().getDataEntity().getString("costbill.id");
        if(!"cad_mfgfeebill".equals(costBill) && !"pct_mfgfee".equals(costBill)){
           DynamicObject  org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
            DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costaccount");
            boolean groupOrgEliminPrice;
            if(costAccount != null){
                groupOrgEliminPrice = GroupCostHelper.isEliminPrice(costAccount.getLong("id"));
            }else {
                groupOrgEliminPrice = GroupCostHelper.existEliminPriceByGroup(org == null ? 0 : org.getLong("id"));
            }
            if(groupOrgEliminPrice  && "1".equals(CadBgParamUtils.getCadBgParamForString("configPlanLockForGroupOrg", "1"))){
                this.getView().setEnable(false, new String[]{"fieldmap","costobjectruleinfo"});
            }
        }
    }

    /**
     * Rebuilds the readable showassgrp text from the stored JSON. assgrp maps each flexfield to a
     * list of id strings, and assgrpcondition maps each flexfield to its condition text; these are
     * the shapes closedCallBack writes. Each flexfield contributes "caption condition
     * name1,name2;" with ":" when no condition is stored. For a flexfield captioned Customer, ids
     * ["1","2"] named A and B and no condition, the result is "Customer : A,B;". The dirty flag is
     * cleared afterwards because the text is derived.
     */
    private void fillAssgrp() {
        String assgrp = (String)this.getModel().getValue("assgrp");
        if(StringUtils.isEmpty(assgrp)){
            return;
        }
        Map<String,List<String>>  assgrpMap  = (Map<String,List<String>>)SerializationUtils.fromJsonString(assgrp, Map.class);
        if(CadEmptyUtils.isEmpty(assgrpMap)){
            return;
        }
        String assgrpCondition = (String)this.getModel().getValue("assgrpcondition");
        Map<String,String> assgrpConditionMap = null;
        if(!CadEmptyUtils.isEmpty(assgrpCondition)){
            assgrpConditionMap  = (Map<String,String> )SerializationUtils.fromJsonString(assgrpCondition, Map.class);
        }else{
            assgrpConditionMap = new HashMap<>(8);
        }
        StringBuilder sb = new StringBuilder();
        Map<String, String> asstactTypeMap = getAsstactTypeMap(assgrpMap);
        for (Map.Entry<String, List<String>> entrySet :
                assgrpMap.entrySet()) {
            // Ids are stored as strings and parsed back to longs for the query, so each stored
            // value must be numeric.
            List<Long> ids = new ArrayList(16);
            for (String value :
                    entrySet.getValue()) {
                ids.add(Long.parseLong(value));
            }
            // Flexfields with no usable type mapping, or whose ids no longer match any record, are
            // skipped without output.
            String valuesourceStr = asstactTypeMap.get(entrySet.getKey());
            if(valuesourceStr == null){
                continue;
            }
            // The mapped value is "entity@caption": part 0 is the entity to query for names, part
            // 1 is the caption printed first.
            String[] valuesourceArr = valuesourceStr.split("@");
            DynamicObjectCollection valueCollec = QueryServiceHelper.query(valuesourceArr[0], "name", new QFilter[]{new QFilter("id", "in", ids)});
            if (CadEmptyUtils.isEmpty(valueCollec)) {
                continue;
            }
            String condition = assgrpConditionMap.get(entrySet.getKey());
            if(CadEmptyUtils.isEmpty(condition)){
                condition = ":";
            }
            sb.append(valuesourceArr[1]).append(" ").append(condition).append(" ");
            // Names are separated by commas and the last one ends with a semicolon, which closes
            // that flexfield's segment.
            for(int i = 0; i < valueCollec.size(); ++i) {
                if (i + 1 < valueCollec.size()) {
                    sb.append(((DynamicObject)valueCollec.get(i)).getString("name")).append(',');
                } else {
                    sb.append(((DynamicObject)valueCollec.get(i)).getString("name")).append(';');
                }
            }
        }
        this.getModel().setValue("showassgrp",sb.toString());
        this.getModel().setDataChanged(false);
    }

    /**
     * Looks up the auxiliary accounting types of the given flexfields and maps each flexfield to
     * "entity@caption". Value type "1" uses the type's value source number and name. Value type
     * "2" uses the assistant-data detail entity with the type's own name. Other value types are
     * left out, so fillAssgrp skips them. If two rows share a flexfield, the later one wins.
     */
    private Map<String, String> getAsstactTypeMap(Map<String, List<String>> assgrpMap) {
        Set<String> srcAssgrpNumSet = assgrpMap.keySet();
        DynamicObjectCollection asstactTypes = QueryServiceHelper.query("bd_asstacttype",
                "id, flexfield,valuetype,name, valuesource.number AS valuesourceNum, valuesource.name AS valuesourceName",
                new QFilter[]{new QFilter("flexfield", "in", srcAssgrpNumSet)});
        Map<String, String> asstactTypeMap = new HashMap<>();
        for (DynamicObject asstactType : asstactTypes) {
            String valueType = asstactType.getString("valuetype");
            String valueSourceNum = asstactType.getString("valuesourceNum");
            String valueSourceName = asstactType.getString("valuesourceName");
            if("1".equals(valueType)){
                asstactTypeMap.put(asstactType.getString("flexfield"),valueSourceNum + "@" + valueSourceName);
            }
            if("2".equals(valueType)){
                asstactTypeMap.put(asstactType.getString("flexfield"),"bos_assistantdata_detail@" +  asstactType.getString("name"));
            }
        }
        return asstactTypeMap;
    }

    /**
     * Voucher sources show account views, the auxiliary-accounting text and the expense item
     * amount, and require account views and the expense item amount. The account book and its book
     * type are shown, and the book required, only when a cost account is also chosen, matching the
     * account-view picker rule in beforeF7Select.
     */
    private void setVouCherFieldVisible() {
        boolean isVouCherBill = this.isVouCherBill();
        this.getView().setVisible(isVouCherBill, new String[]{"accountviews", "showassgrp","expenseitemamt"});
        BasedataEdit bookEdit = (BasedataEdit)this.getControl("accountbook");
        DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costaccount");
        boolean mustInput = isVouCherBill && !CadEmptyUtils.isEmpty(costAccount);
        bookEdit.setMustInput(mustInput);
        this.getView().setVisible(mustInput, new String[]{"accountbook","bookstype"});
        BasedataEdit accountEdit = (BasedataEdit)this.getControl("accountviews");
        accountEdit.setMustInput(isVouCherBill);
        MulComboEdit expenseItemAmtEdit = (MulComboEdit)this.getControl("expenseitemamt");
        expenseItemAmtEdit.setMustInput(isVouCherBill);
    }

    /**
     * The source data type is shown and required only for payable-bill sources.
     */
    private void setPayableBillFieldVisible() {
        boolean payableBill = this.isPayableBill();
        this.getView().setVisible(payableBill, new String[]{"srcdatatype"});
        ComboEdit srcDataType = (ComboEdit)this.getControl("srcdatatype");
        srcDataType.setMustInput(payableBill);

    }

    /**
     * True only when the cost bill is one of the two manufacturing-fee bills and the source bill
     * is the general-ledger voucher.
     */
    private boolean isVouCherBill() {
        String costBill = this.getModel().getDataEntity().getString("costbill.id");
        String sourceBill = this.getModel().getDataEntity().getString("sourcebill.id");
        return ("cad_mfgfeebill".equals(costBill) || "pct_mfgfee".equals(costBill)) && "gl_voucher".equals(sourceBill);
    }

    /**
     * True only when the cost bill is one of the two manufacturing-fee bills and the source is one
     * of the two payable bills.
     */
    private boolean isPayableBill() {
        String costBill = this.getModel().getDataEntity().getString("costbill.id");
        String sourceBill = this.getModel().getDataEntity().getString("sourcebill.id");
        return ("cad_mfgfeebill".equals(costBill) || "pct_mfgfee".equals(costBill)) && ("ap_finapbill".equals(sourceBill) || "ap_busbill".equals(sourceBill));
    }

    /**
     * Writes back the results of the dialogs opened by this form. All writes sit between beginInit
     * and endInit. Each early return calls endInit first, so the model is never left in init mode.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        model.beginInit();
        String closeKey = e.getActionId();
        // Row indexes are read once: the field-map row receives formula and field picks, and the
        // cost-object rule row receives cost-object field picks.
        int fieldMapIndex = model.getEntryCurrentRowIndex("fieldmapentity");
        int costInfoIndex = model.getEntryCurrentRowIndex("costruleinfoentity");
        if ("formulaCB".equals(closeKey)) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                // The returned text is a serialized CRCondition. The raw JSON is stored as the
                // formula, and its expression description is shown in formuladesc on the same row.
                CRCondition formula = (CRCondition)SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
                if (formula != null) {
                    this.getModel().setValue("formula", returnData.toString(), fieldMapIndex);
                    this.getModel().setValue("formuladesc", formula.getExprDesc(), fieldMapIndex);
                    this.getView().updateView("formula", fieldMapIndex);
                    this.getView().updateView("formuladesc", fieldMapIndex);
                }
            }
        }else if("sca_amortassgrp".equals(closeKey)){
            // A null result means the dialog was closed without confirming, so nothing changes.
            if(e.getReturnData() == null){
                model.endInit();
                return;
            }
            // The result map carries "express", the readable text, and "value", a serialized
            // sca_amortassgrp object. Without "value", nothing is written.
            Map<String,Object> resultMap = (Map<String,Object> )e.getReturnData();
            if(resultMap.get("value") != null){
                String expression = (String)resultMap.get("express");
                String strObj = (String)resultMap.get("value");
                // The display is capped: a 130-character expression becomes its first 100
                // characters followed by "...".
                if(expression.length() > 100){
                    expression = expression.substring(0, 100) + "...";
                }
                this.getModel().setValue("showassgrp",expression);
                this.getView().updateView("showassgrp");
                // Each entry row names a flexfield, a condition and selected values. Rows without
                // values are skipped. A row's condition is stored under its flexfield, and its
                // value ids are appended to that flexfield's list. Rows sharing a flexfield
                // therefore merge their ids, while the later condition wins. The two maps are
                // saved as the JSON that fillAssgrp reads.
                DynamicObject assgrpCollec = (DynamicObject) DynamicObjectHelper.fromDynamicString(strObj,
                        EntityMetadataCache.getDataEntityType("sca_amortassgrp"));
                if(assgrpCollec != null){
                    Map<String, List<String>> srcAssgrpMap = new HashMap<>(16);
                    Map<String,String> assgrpConditionMap = new HashMap<>(16);
                    DynamicObjectCollection assgrpRows = assgrpCollec.getDynamicObjectCollection("entryentity");
                    for(DynamicObject assgrpRow : assgrpRows){
                        DynamicObject assgrp = (DynamicObject)assgrpRow.getDynamicObject("fieldname");
                        DynamicObjectCollection assgrpValues = (DynamicObjectCollection) assgrpRow.getDynamicObjectCollection("value");
                        if(CadEmptyUtils.isEmpty(assgrpValues)){
                            continue;
                        }
                        String condition = (String)assgrpRow.getString("condition");
                        String assgrpFlexField = (String) assgrp.getString("flexfield");
                        assgrpConditionMap.put(assgrpFlexField,condition);
                        for(int i = 0; i < assgrpValues.size(); ++i){
                            srcAssgrpMap.computeIfAbsent(assgrpFlexField,s->new ArrayList<>()).add(((DynamicObject) assgrpValues.get(i)).getString("fbasedataid_id"));
                        }
                    }
                    String jsonString = SerializationUtils.toJsonString(srcAssgrpMap);
                    this.getModel().setValue("assgrpcondition", SerializationUtils.toJsonString(assgrpConditionMap));
                    this.getModel().setValue("assgrp",jsonString);
                }
            }

        }
        else {
            // The remaining keys come from the field-picker dialogs. Only the first selected item
            // is used, with "id" as the field key and "text" as its caption.
            JSONArray data = this.parseReturnData(e);
            if (data != null && data.size() > 0) {
                JSONObject info = data.getJSONObject(0);
                if (!data.isEmpty()) {
                    // A new target field invalidates the old source mapping, so the source field
                    // and caption are cleared and the value mode is reset to "0" through
                    // initFieldBySelValue before the row is redrawn.
                    if ("costFieldNameCol".equals(closeKey)) {
                        String costField = info.getString("id");
                        model.setValue("costfieldname", info.getString("text"), fieldMapIndex);
                        model.setValue("costfield", costField, fieldMapIndex);
                        model.setValue("sourcefieldname",null,fieldMapIndex);
                        model.setValue("sourcefield",null,fieldMapIndex);
                        this.initFieldBySelValue("0", fieldMapIndex);
                        this.getView().updateView("costfieldname", fieldMapIndex);
                        this.getView().updateView("costfield", fieldMapIndex);
                        this.getView().updateView("selectvalue", fieldMapIndex);
                        this.getView().updateView("sourcefieldname", fieldMapIndex);
                        this.getView().updateView("sourcefield", fieldMapIndex);
                    }

                    // The cost bill's number is read for every picker key in this branch, so a
                    // cost bill is expected to be set.
                    DynamicObject costBillObj = (DynamicObject)model.getValue("costbill");
                    String costBillObjType = costBillObj.getString("number");
                    // A cost-center target accumulates source fields as comma-separated lists, up
                    // to 4. For example, sourcefield "a,b,c" splits into 3 and becomes "a,b,c,d",
                    // and the next pick is refused with a tip. On the material-use collection
                    // bills, a profit-center target allows 2 in the same way. Any other target
                    // replaces the previous source field.
                    if ("billFieldNameCol".equals(closeKey)) {
                        // 目标字段为成本中心时，可依次追加最多4个来源字段
                        String costField = (String) this.getModel().getValue("costfield");
                        if("costcenter".equals(costField)){
                            String sourceFieldName = (String) this.getModel().getValue("sourcefieldname");
                            String sourceField = (String) this.getModel().getValue("sourcefield");
                            if(sourceField.split(",").length >= 4){
                                String tips = ResManager.loadKDString("成本中心的取值来源为源单字段，最多只能匹配4个来源。",
                                         "CostCollectConfigEditPlugin_1", "macc-cad-formplugin", new Object[0]);
                                this.getView().showTipNotification(tips);
                                model.endInit();
                                return;
                            }
                            if(!CadEmptyUtils.isEmpty(sourceFieldName)){
                                model.setValue("sourcefieldname", sourceFieldName + "," + info.getString("text"), fieldMapIndex);
                            } else {
                                model.setValue("sourcefieldname", info.getString("text"), fieldMapIndex);
                            }
                            if(!CadEmptyUtils.isEmpty(sourceField)){
                                model.setValue("sourcefield", sourceField + "," + info.getString("id"), fieldMapIndex);
                            } else {
                                model.setValue("sourcefield", info.getString("id"), fieldMapIndex);
                            }
                        } else if(("sca_matusecollect".equals(costBillObjType) || "aca_matusecollect".equals(costBillObjType)) && "entryentity.profitcenter".equals(costField)){
                                String sourceFieldName = (String) this.getModel().getValue("sourcefieldname");
                                String sourceField = (String) this.getModel().getValue("sourcefield");
                                if(sourceField.split(",").length >= 2){
                                    String tips = ResManager.loadKDString("对方利润中心的取值来源为源单字段，最多只能匹配2个来源。",
                                            "CostCollectConfigEditPlugin_2", "macc-cad-formplugin", new Object[0]);
                                    this.getView().showTipNotification(tips);
                                    model.endInit();
                                    return;
                                }
                                if(!CadEmptyUtils.isEmpty(sourceFieldName)){
                                    model.setValue("sourcefieldname", sourceFieldName + "," + info.getString("text"), fieldMapIndex);
                                } else {
                                    model.setValue("sourcefieldname", info.getString("text"), fieldMapIndex);
                                }
                                if(!CadEmptyUtils.isEmpty(sourceField)){
                                    model.setValue("sourcefield", sourceField + "," + info.getString("id"), fieldMapIndex);
                                } else {
                                    model.setValue("sourcefield", info.getString("id"), fieldMapIndex);
                                }
                        }else {
                            model.setValue("sourcefieldname", info.getString("text"), fieldMapIndex);
                            model.setValue("sourcefield", info.getString("id"), fieldMapIndex);
                        }

                        this.getView().updateView("sourcefieldname", fieldMapIndex);
                        this.getView().updateView("sourcefield", fieldMapIndex);
                    }

                    // Cost-object picks go to the current cost-object rule row.
                    if ("costObjFieldNameCol".equals(closeKey)) {
                        model.setValue("costobjname", info.getString("text"), costInfoIndex);
                        model.setValue("costobjfield", info.getString("id"), costInfoIndex);
                        this.getView().updateView("costobjname", costInfoIndex);
                        this.getView().updateView("costobjfield", costInfoIndex);
                    }

                    if ("srcFieldNameCol".equals(closeKey)) {
                        model.setValue("srcbillname", info.getString("text"), costInfoIndex);
                        model.setValue("srcbillfield", info.getString("id"), costInfoIndex);
                        this.getView().updateView("srcbillname", costInfoIndex);
                        this.getView().updateView("srcbillfield", costInfoIndex);
                    }

                    // The source field id is a header field, so it is written without a row index.
                    if ("srcFieldIdNameCol".equals(closeKey)) {
                        model.setValue("srcfieldid", info.getString("id"));
                        this.getView().updateView("srcfieldid");
                    }
                }
            }

        }
        model.endInit();
    }

    /**
     * For any language other than zh_CN, the stored captions of each field-map row are replaced by
     * captions looked up in the source and cost bill metadata for the current language. The dirty
     * flag is then cleared, because only display text changed. If either bill is not set, its
     * metadata is null and its captions are kept.
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        Object costBill = model.getValue("costbill");
        Object sourceBill = model.getValue("sourcebill");
        String langName = RequestContext.get().getLang().name();
        String sourceBillNumber = (sourceBill instanceof DynamicObject) ? ((DynamicObject)sourceBill).getString("number")
                : "";
        String costBillNumber =
                (costBill instanceof DynamicObject) ? ((DynamicObject)costBill).getString("number") : "";
        MainEntityType sourceBillDt =
                "".equals(sourceBillNumber) ? null : EntityMetadataCache.getDataEntityType(sourceBillNumber);
        MainEntityType targetObjDt =
                "".equals(costBillNumber) ? null : EntityMetadataCache.getDataEntityType(costBillNumber);
        int count = model.getEntryRowCount("fieldmapentity");
        for (int i = 0; i < count; i++) {
            this.bindColNames(i, langName, sourceBillDt, targetObjDt);
        }
        model.setDataChanged(false);
    }

    /**
     * Each caption is resolved only when its bill metadata exists, the language is not zh_CN and
     * the stored field key is not blank.
     */
    private void bindColNames(int index, String langName, MainEntityType sourceBillDt, MainEntityType targetObjDt) {
        IDataModel model = this.getModel();
        String targetValue = String.valueOf(model.getValue("costfield", index));
        String sourceValue = String.valueOf(model.getValue("sourcefield", index));
        if (sourceBillDt != null && !"zh_CN".equals(langName) && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = MultiLangUtils.getEntityKeyWithLang(langName, sourceBillDt, sourceValue);
            model.setValue("sourcefieldname", sourceColName, index);
        }

        if (targetObjDt != null && !"zh_CN".equals(langName) && StringUtils.isNotBlank(targetValue)) {
            String targetColName = MultiLangUtils.getEntityKeyWithLang(langName, targetObjDt, targetValue);
            model.setValue("costfieldname", targetColName, index);
        }

    }

    /**
     * Validates a change of the value mode in the current field-map row. Mode "1" (formula) is
     * allowed only for the outsource or rework flags, or for decimal or long fields of the cost
     * bill. Mode "2" (fixed value) is allowed only for base-data fields. A rejected change writes
     * the old mode back. The tip is guarded by the "selValueChange" page-cache flag: a rejection
     * while the flag is unset shows the tip and sets it, and a rejection while it is set only
     * clears it.
     */
    private void sourceTypeChange(PropertyChangedArgs e) {
        this.getModel().beginInit();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, and its old and new values are expected to be
        // non-null.
        ChangeData changeData = changeSet[0];
        String oldVal = changeData.getOldValue().toString();
        String newVal = changeData.getNewValue().toString();
        int index = this.getModel().getEntryCurrentRowIndex("fieldmapentity");
        String costBillNum = this.getModel().getDataEntity().getString("costbill.id");
        String costField = (String)this.getModel().getValue("costfield", index);
        IDataEntityProperty property = getFieldType(costBillNum, costField);

        if("1".equals(newVal) && !"isoutsource".equals(costField) && !"isrework".equals(costField) && !(property instanceof  DecimalProp) && !(property instanceof LongProp)) {
            this.getModel().setValue("selectvalue", oldVal, index);
            this.getView().updateView("selectvalue", index);
            if (getPageCache().get("selValueChange") == null) {
                String tips = ResManager.loadKDString("取值为计算公式时仅支持成本单据字段为委外或返工或数值类型的配置。",
                        "CostCollectConfigEditPlugin_5", "macc-cad-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                getPageCache().put("selValueChange", "true");
            } else {
                getPageCache().remove("selValueChange");
            }
        }
        if ("2".equals(newVal)) {
            // For a base-data field, the sourcetype combo gets a single item, that field's base
            // entity, and the item-class property is pointed at the same entity. This lets the
            // source data picker list records of that entity.
            if(property instanceof BasedataProp) {
                ItemClassTypeEdit selectDimTypeFields = (ItemClassTypeEdit)this.getControl("sourcetype");
                List<String> entityIds = new ArrayList(5);
                List<ComboItem> list = new ArrayList(5);
                BasedataProp basedataProp = (BasedataProp) property;
                String baseEntityId = basedataProp.getBaseEntityId();
                this.getModel().setValue("sourcetype", baseEntityId, index);
                ComboItem comboItem = new ComboItem();
                comboItem.setId(baseEntityId);
                comboItem.setValue(baseEntityId);
                comboItem.setCaption(basedataProp.getDisplayName());
                list.add(comboItem);
                entityIds.add(baseEntityId);
                selectDimTypeFields.setComboItems(list);
                ItemClassTypeProp prop = (ItemClassTypeProp)selectDimTypeFields.getProperty();
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(baseEntityId);
                prop.setItemType(mainType);
                prop.setBaseEntityIds(entityIds);
            }else{
                // 校验是否支持
                this.getModel().setValue("selectvalue", oldVal, index);
                this.getView().updateView("selectvalue", index);
                if (getPageCache().get("selValueChange") == null) {
                    String tips = ResManager.loadKDString("当前成本单据字段不支持取值=固定值类型的配置。",
                            "CostCollectConfigEditPlugin_3", "macc-cad-formplugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    getPageCache().put("selValueChange", "true");
                } else {
                    getPageCache().remove("selValueChange");
                }
            }
        }

        // The mode is read back after any revert, so the row fields are reset for the mode
        // actually in effect, and the five dependent columns are redrawn.
        String selectVal = (String)this.getModel().getValue("selectvalue", index);
        initFieldBySelValue(selectVal, index);

        IFormView view = this.getView();
        view.updateView("sourcefieldname", index);
        view.updateView("sourcefield", index);
        view.updateView("formuladesc", index);
        view.updateView("formula", index);
        view.updateView("sourcedata", index);
        this.getModel().endInit();
    }

    /**
     * Uses the last dot-separated segment of the field key, so "entryentity.profitcenter" is
     * looked up as "profitcenter" in the cost bill's metadata. An unknown key gives whatever
     * findProperty returns for a missing name, which matches neither property type checked by the
     * caller.
     */
    private IDataEntityProperty getFieldType(String costBillNum,String costField) {
        String[] split = costField.split("\\.");
        costField = split.length == 1 ? split[0] : split[split.length-1];
        MainEntityType mainEntityType =
                EntityMetadataCache.getDataEntityType(costBillNum);
        return mainEntityType.findProperty(costField);
    }

    /**
     * Auto-generating cost objects and matching existing ones exclude each other. Turning this on
     * clears the match flag and its source field; srcFiledVisible enforces the reverse.
     */
    private void autoGenCosObjChange() {
        boolean autoGenerateObj = this.getModel().getDataEntity().getBoolean("autogenerateobj");
        if (autoGenerateObj) {
            this.getModel().setValue("matchcostobj", false);
            this.getModel().setValue("srcfieldid", null);
        }
    }

    /**
     * Registers this plugin as the F7 listener of eight base-data editors; the case labels in
     * beforeF7Select must use the same keys.
     */
    protected void initF7Filter() {
        BasedataEdit costAccountInput = (BasedataEdit)this.getControl("costaccount");
        costAccountInput.addBeforeF7SelectListener(this);
        BasedataEdit costBill = (BasedataEdit)this.getControl("costbill");
        costBill.addBeforeF7SelectListener(this);
        BasedataEdit costCalcDimension = (BasedataEdit)this.getControl("costcalcdimension");
        costCalcDimension.addBeforeF7SelectListener(this);
        BasedataEdit sourcedata = (BasedataEdit) this.getControl("sourcedata");
        sourcedata.addBeforeF7SelectListener(this);
        BasedataEdit costDriverInput =  (BasedataEdit) this.getControl("costdriver");
        costDriverInput.addBeforeF7SelectListener(this);
        BasedataEdit workActivityInput =  (BasedataEdit) this.getControl("workactivity");
        workActivityInput.addBeforeF7SelectListener(this);
        BasedataEdit accountBook = (BasedataEdit) this.getControl("accountbook");
        accountBook.addBeforeF7SelectListener(this);
        BasedataEdit accountsTableInput =  (BasedataEdit) this.getControl("accountviews");
        accountsTableInput.addBeforeF7SelectListener(this);

    }

    /**
     * Loads the calculation-method options for the current app and always locks the header fields.
     * On a new record, those fields are filled from the caller's parameters orgId, costAccountId,
     * costBillId, calMethod and dimensionId. On an existing record, the source bill is locked as
     * well.
     */
    protected void initOrgAndHideObjRule() {
        String appId = AppIdHelper.getCurAppNum(this.getView());
        List<ComboItem> comboItem = CostObjectHelper.getCalMthodComboItem(appId);
        ComboEdit ruleEdit = (ComboEdit)this.getControl("calmethod");
        ruleEdit.setComboItems(comboItem);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getView().setEnable(false, new String[]{"number", "org", "costaccount", "costbill", "calmethod", "costcalcdimension"});
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue("org", customParams.get("orgId"));
            this.getModel().setValue("costaccount", customParams.get("costAccountId"));
            this.getModel().setValue("costbill", customParams.get("costBillId"));
            this.getModel().setValue("calmethod", customParams.get("calMethod"));
            this.getModel().setValue("costcalcdimension", customParams.get("dimensionId"));
        } else {
            this.getView().setEnable(false, new String[]{"sourcebill"});
        }

        // Cost-object configurations have no cost-object rule, so both rule panels are hidden.
        if (this.isCosObjConfig()) {
            this.getView().setVisible(false, new String[]{"costobjectrule"});
            this.getView().setVisible(false, new String[]{"costobjectruleinfo"});
        }
        //服务分配费用单增加过账类型字段
        String costBillId = this.getModel().getDataEntity().getString("costbill.id");
        // Only these two bills use a post type: it is shown and required, and defaults to "REAL"
        // on new records. For every other bill it is hidden and optional.
        if("pct_matalloc".equals(costBillId) || "pct_mfgfee".equals(costBillId)){
            ComboEdit posttypeEdit = (ComboEdit)this.getControl("posttype");
            posttypeEdit.setMustInput(true);
            this.getView().setVisible(true, new String[]{"posttype"});
            if (OperationStatus.ADDNEW.equals(status)) {
                this.getModel().setValue("posttype", "REAL");
            }
        }else{
            ComboEdit posttypeEdit = (ComboEdit)this.getControl("posttype");
            posttypeEdit.setMustInput(false);
            this.getView().setVisible(false, new String[]{"posttype"});
        }

    }

    /**
     * Cancels deleting the current cost-object rule row when its field is in the set from
     * getObjInfoMustInu. The tip names the field by its caption. In the "eca" app the deletion is
     * allowed.
     */
    private void ruleDeleteEntryCheck(BeforeDoOperationEventArgs e) {
        Set<String> objFieldSet = this.getObjInfoMustInu();
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("costruleinfoentity");
        String fieldName = (String)model.getValue("costobjname", index);
        String prop = (String)model.getValue("costobjfield", index);
        boolean isEca = "eca".equals(AppIdHelper.getCurAppNum(this.getView()));
        if (objFieldSet.contains(prop) && !isEca) {
            String tips = String.format(ResManager.loadKDString("%s为必录字段，不允许删除。",
                    "CostCollectConfigEditPlugin_6", "macc-cad-formplugin", new Object[0]), fieldName);
            this.getView().showTipNotification(tips);
            e.setCancel(true);
        }
    }

    /**
     * The source field id is shown only while matching to existing cost objects. Matching turns
     * auto-generation off, and no matching clears the source field id.
     */
    private void srcFiledVisible() {
        boolean matchCostObj = this.getModel().getDataEntity().getBoolean("matchcostobj");
        this.getView().setVisible(matchCostObj, new String[]{"srcfieldid"});
        if (matchCostObj) {
            this.getModel().setValue("autogenerateobj", false);
        } else {
            this.getModel().setValue("srcfieldid", null);
        }

        // The log button is hidden for preset records and for new ones. preset is unboxed, so it
        // must not be null.
        Boolean preset = (Boolean)this.getModel().getValue("preset");
        if (preset) {
            this.getView().setVisible(false, new String[]{"querylog"});
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(false, new String[]{"querylog"});
        }

    }

    /**
     * With method CU, the dimension is cleared and left for the user to pick. Any other method
     * locks the field and sets the dimension its method implies: RO, SO, SW and SP each map to
     * their own constant, and PZ and FL share one. Any other method leaves the current value in
     * place.
     */
    private void dimensionEnable() {
        String calMethod = this.getModel().getDataEntity().getString("calmethod");
        if (CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) {
            this.getModel().setValue("costcalcdimension", null);
            this.getView().setEnable(true, new String[]{"costcalcdimension"});
        } else {
            this.getView().setEnable(false, new String[]{"costcalcdimension"});
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.RO_ID);
            } else if (CostObjectEnum.BIZTYPE_SO.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SO_ID);
            } else if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(calMethod) && !CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod)) {
                if (CostObjectEnum.BIZTYPE_SW.getValue().equals(calMethod)) {
                    this.getModel().setValue("costcalcdimension", CostDimensionConstant.SW_ID);
                } else if (CostObjectEnum.BIZTYPE_SP.getValue().equals(calMethod)) {
                    this.getModel().setValue("costcalcdimension", CostDimensionConstant.SP_ID);
                }
            } else {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.PZ_FL_ID);
            }
        }

        this.getView().updateView("costcalcdimension");
    }

}
