/*
 * Drives the edit form for a cost object rule: it fills and narrows dropdowns, defaults and locks
 * fields, and filters lookup lists from the chosen business type, accounting organization and cost
 * center. The business type is the hub. Changing it picks the one allowed calculation rule, then
 * the cost object type, then the number and name code rules, then the simple-mode field visibility
 * and the cost calculation dimension. Each step reads what the step before wrote into the model.
 * On load, afterBindData rebuilds option lists for the saved values and locks key fields once cost
 * objects already use the rule.
 */
package kd.macc.cad.formplugin.costobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CostDimensionConstant;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description 成本对象规则表单插件
 */
public class CostObjectRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     *@description 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Lookup filtering needs this plugin registered on the fields before any selection dialog
        // opens, so addListener runs during listener registration.
        super.registerListener(e);
        addListener();
    }

    /**
     *@description 初始化业务类型下拉框
     */
    @Override
    public void initialize() {
        super.initialize();

        //修改业务类型的下拉框值
        String appId = AppIdHelper.getCurAppNum(this.getView());
        // The business type options depend on the current app number, so the form's list is
        // replaced with the one built for that app.
        List<ComboItem> comboItem = CostObjectHelper.getCalMthodComboItem(appId);
        ComboEdit ruleEdit = this.getControl("biztype");
        ruleEdit.setComboItems(comboItem);
    }

    /**
     *@description 操作之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        FormOperate formOperate = (FormOperate)args.getSource();
        // Only for audit and enable, the current app number is placed in the operation option
        // under "appnum" so the operation receives this form's app context; other operations get
        // nothing extra.
        if ("audit".equals(formOperate.getOperateKey()) || "enable".equals(formOperate.getOperateKey())) {
            operate.getOption().setVariableValue("appnum", AppIdHelper.getCurAppNum(this.getView()));
        }
    }

    /**
     * @description 增加监听
     */
    protected void addListener() {
        // One plugin instance serves all four lookups; beforeF7Select tells them apart by the
        // property name.
        BasedataEdit costCenterEdit = this.getControl("costcenter");
        costCenterEdit.addBeforeF7SelectListener(this);

        BasedataEdit orgEdit = this.getControl("accountorg");
        orgEdit.addBeforeF7SelectListener(this);

        BasedataEdit dimensionEdit = this.getControl("costcalcdimension");
        dimensionEdit.addBeforeF7SelectListener(this);

        BasedataEdit collCostAccount = this.getControl("costaccount");
        collCostAccount.addBeforeF7SelectListener(this);

    }

    /**
     *@description F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key){
            case "costcenter"://成本中心
                filterCostcenter(evt);
                break;
            case "accountorg"://核算组织
                filterAccountorg(evt);
                break;
            case "costcalcdimension"://成本计算维度
                filterCostcalcdimension(evt);
                break;
            case "costaccount"://核算成本项目
                filterCostaccount(evt);
            default:
                break;
        }

    }

    /**
     * @description 成本中心F7过滤
     */
    private void filterCostcenter(BeforeF7SelectEvent evt) {
        // The conditions added below are applied together: the organization-based cost center
        // filter (or an accountorg of 0 when no organization is chosen), an orgduty of 4, and
        // membership in the cost centers the user holds permission for.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList();
        DynamicObject acctOrg = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("accountorg");
        //区分核算模式，根据核算组织过滤成本中心
        if (acctOrg != null) {
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(acctOrg.getLong("id"), null, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
            filters.add(costCenterFilter);
        } else {
            //核算组织为空时不可见
            filters.add(new QFilter("accountorg", "=", 0L));
        }
        //构造成本中心过滤条件
        filters.add(new QFilter("orgduty", "=", 4L));
        // Permission is resolved per bill entity name and app id, so the same user may see a
        // different set of cost centers in another app.
        List<Long> hasPermCostCenterIds = CostCenterHelper.getCostCenterByUser(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        QFilter costCenterIdsFilter = new QFilter("id", "in", hasPermCostCenterIds);
        filters.add(costCenterIdsFilter);
        //对字段进行过滤
        filterParameter.setQFilters(filters);
    }

    /**
     * @description 核算组织F7过滤
     */
    private void filterAccountorg(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // Once a cost center is chosen, only its own accounting organization is offered, and that
        // one must still pass the permission filter below. With no cost center, or a cost center
        // without an organization, only the permission filter applies.
        DynamicObject costCenter = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costcenter");
        if (costCenter != null) {
            DynamicObject costCenterOrg = (DynamicObject) costCenter.getDynamicObject("accountorg");
            Object costCenterOrgId = Optional.ofNullable(costCenterOrg).map(s -> s.getPkValue()).orElse((Object) null);
            if (costCenterOrgId != null) {
                filters.add(new QFilter("id", "=", costCenterOrgId));
            }
        }
        List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
        filters.add(orgIdsFilter);
        filterParameter.setQFilters(filters);

    }

    /**
     * @description  成本计算维度过滤
     */
    private void filterCostcalcdimension(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        // This uses the single-filter slot rather than the QFilter list: only dimensions that are
        // not preset and are enabled are listed.
        QFilter filter = new QFilter("preset", "=", false);
        filter.and("enable", "=", true);
        filterParameter.setFilter(filter);
    }

    /**
     * @description  核算成本项目过滤
     */
    private void filterCostaccount(BeforeF7SelectEvent evt) {
        // Cost accounts are scoped by organization. Without one, the lookup is cancelled with a
        // tip instead of opening.
        DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请先填写核算组织。",
                    "CostObjectRuleEditPlugin_0", "macc-cad-formplugin", new Object[0]));

            evt.setCancel(true);
        } else {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"), null, getView().getFormShowParameter().getAppId());
            // The organization filter is appended to the parameter's existing QFilter list, which
            // keeps conditions already on it, unlike the other lookups here that set a new list.
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(enabledCostAccountIdsFilter);
        }
    }

    /**
     * Entity name of the current model, used as the permission scope when loading the cost centers
     * and organizations the user may pick.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new rule starts with localized sample patterns for the object number and the object
        // name.
        getModel().setValue("rulecase", ResManager.loadKDString("源单编码-源单行号",
                "CostObjectRuleEditPlugin_1", "macc-cad-formplugin", new Object[0]));
        getModel().setValue("rulenamecase", ResManager.loadKDString("成本计算方法-源单编码-源单行号",
                "CostObjectRuleEditPlugin_2", "macc-cad-formplugin", new Object[0]));
        FormShowParameter fsp = this.getView().getFormShowParameter();

        // The opener may pass organization and cost center ids as custom parameters; any value
        // other than the text "null" is written into the model.
        String acctOrgId = (String) fsp.getCustomParam("accountorg");
        if (!"null".equals(acctOrgId)) {
            this.getModel().setValue("accountorg", acctOrgId);
        }

        String ccId = (String) fsp.getCustomParam("costcenter");
        if (!"null".equals(ccId)) {
            this.getModel().setValue("costcenter", ccId);
        }

        // App "eca" only presets the business type, while "pct" also fixes the rule to RULE_WBS
        // and applies the WBS code rules.
        if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            this.getModel().setValue("biztype", CostObjectEnum.BIZTYPE_SW.getValue());
        } else if ("pct".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            this.getModel().setValue("biztype", CostObjectEnum.BIZTYPE_WBS.getValue());
            this.getModel().setValue("rule", CostObjectEnum.RULE_WBS.getValue());
            this.setCodeRule(CostObjectEnum.BIZTYPE_WBS);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().getFormShowParameter().getStatus();
        // Option lists for the extension code fields are rebuilt here from the saved business
        // type, so the stored values have matching options when the form is opened.
        String bizType = this.getModel().getDataEntity().getString("biztype");

        String dimenSion;
        if (CostObjectEnum.BIZTYPE_CU.getValue().equals(bizType)) {
            // For CU the options come from the chosen dimension: its calcrule string and its entry
            // rows. For example, a calcrule of ",A,B," loses its first and last characters to
            // become "A,B". That splits into "A" and "B", and each is mapped to its
            // CostObjectEnum.
            dimenSion = this.getModel().getDataEntity().getString("costcalcdimension.calcrule");
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("costcalcdimension");
            DynamicObjectCollection costCalcDimension = new DynamicObjectCollection();
            if (dimension != null) {
                costCalcDimension = dimension.getDynamicObjectCollection("entryentity");
            }

            List<CostObjectEnum> enumList = new ArrayList(10);
            if (dimenSion != null) {
                String calcRule = dimenSion.substring(1, dimenSion.length() - 1);
                String[] ruleArry = calcRule.split(",");
                List<String> ruleList = Arrays.asList(ruleArry);

                for (String key : ruleList) {
                    CostObjectEnum costObjectRuleEnum = CostObjectEnum.getEnumByValue(key);
                    enumList.add(costObjectRuleEnum);
                }
            }

            this.setDefComBoEditVal("rulenumberext", enumList, costCalcDimension);
            this.setDefComBoEditVal("rulenameext", enumList, costCalcDimension);
        } else if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizType)) {
            this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_CPBM, CostObjectEnum.CODE_RULE_GGXH);
            this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_CPMC, CostObjectEnum.CODE_RULE_NAME_GGXH);
        } else if (CostObjectEnum.BIZTYPE_SW.getValue().equals(bizType)) {
            this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_XMH);
            this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_XMH);
        } else if (!CostObjectEnum.BIZTYPE_SP.getValue().equals(bizType) && !CostObjectEnum.BIZTYPE_XM.getValue().equals(bizType) && !CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizType)) {
            this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_GGXH);
            this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_GGXH);
        }

        // Run after the options are in place: key fields are locked if cost objects already use
        // this rule, simple-mode fields follow the rule, and the dimension is enabled or fixed by
        // type.
        disableAfterUnaudit();
        this.showPnorule();
        this.dimensionEnable();
        String appId = AppIdHelper.getCurAppNum(this.getView());
        // In the "sca" app the business type cannot be changed on this form.
        if ("sca".equals(appId)) {
            this.getView().setEnable(false, new String[]{"biztype"});
        }

        // The writes above, such as the fixed dimension set by dimensionEnable, would otherwise
        // mark a freshly loaded rule as modified.
        this.getModel().setDataChanged(false);
        // XM and WBS rules hide the cost center and both extension code fields; all other types
        // show them.
        if (!CostObjectEnum.BIZTYPE_XM.getValue().equals(bizType) && !CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizType)) {
            this.getView().setVisible(true, new String[]{"costcenter", "rulenumberext", "rulenameext"});
        } else {
            this.getView().setVisible(false, new String[]{"costcenter", "rulenumberext", "rulenameext"});
        }

    }

    /**
     *@description 操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // After a successful audit the auditor value is read as a Long id, replaced with the
        // loaded bos_user object and refreshed so the field shows the user; with no id the method
        // stops.
        if ("audit".equals(operateKey) && e.getOperationResult().isSuccess()) {
            Long auditorId = (Long) getModel().getValue("auditor");
            if (auditorId == null) {
                return;
            }

            getModel().setValue("auditor", BusinessDataServiceHelper.loadSingle(auditorId, "bos_user"));
            getView().updateView("auditor");
        }

    }

    /**
     * 判断业务类型是不是简单模式
     *
     * @return boolean 是否简单类型
     */
    private boolean isSimpleBizType() {
        // Simple mode means the rule equals RULE_PN ignoring case; a null rule compares unequal,
        // so simple mode is off when no rule is chosen.
        String ruleVal = (String) this.getModel().getDataEntity().getString("rule");
        return CostObjectEnum.RULE_PN.getValue().equalsIgnoreCase(ruleVal);
    }

    /**
     *@description 禁用判断
     */
    private void disableAfterUnaudit() {
        // A new rule has an empty id and keeps the key fields enabled. A saved rule with both cost
        // center and organization keeps them enabled only while no cad_costobject references this
        // rule with that cost center and organization. A saved rule missing either returns early
        // and leaves enablement unchanged.
        Long id = this.getModel().getDataEntity().getLong("id");
        boolean existObject = true;
        if (!CadEmptyUtils.isEmpty(id)) {
            DynamicObject costCenter = this.getModel().getDataEntity().getDynamicObject("costcenter");
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
            if (costCenter != null && acctOrg != null) {
                List<QFilter> filters = new ArrayList();
                filters.add(new QFilter("costcenter", "=", costCenter.getPkValue()));
                filters.add(new QFilter("org", "=", acctOrg.getPkValue()));
                filters.add(new QFilter("costobjectrule", "=", id));
                existObject = !QueryServiceHelper.exists("cad_costobject", (QFilter[])filters.toArray(new QFilter[0]));
            } else {
                return;
            }
        }

        this.getView().setEnable(existObject, new String[]{"accountorg", "costcenter", "biztype", "rule", "sotype"});
    }

    /**
     *@description 属性更改事件
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the new value of the first entry in the change set is used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        CostObjectEnum bizType;
        DynamicObject cc;
        switch (((PropertyChangedArgs)e).getProperty().getName()) {
            case "accountorg":
                // The cost account lookup is filtered by organization, so a new organization
                // clears the chosen cost account.
                this.updateCostAccount();
                break;
            case "biztype":
                // Order matters here. changeRule writes the rule first, and updateSOType and
                // showPnorule read that rule back from the model. setCodeRule then resets the code
                // fields, and dimensionEnable sets the dimension last.
                this.changeRule(CostObjectEnum.getEnumByValue(String.valueOf(newValue)));
                bizType = CostObjectEnum.getEnumByValue(String.valueOf(newValue));
                this.updateSOType();
                this.setCodeRule(bizType);
                this.showPnorule();
                this.dimensionEnable();
                break;
            case "costcenter":
                // Picking a cost center copies its organization into the form, which raises the
                // accountorg change and clears the cost account.
                cc = (DynamicObject)newValue;
                if (cc != null) {
                    this.getModel().setValue("accountorg", cc.get("accountorg"));
                }
                break;
            case "rulenumberext":
                String calMethod = this.getModel().getDataEntity().getString("biztype");
                // For CU the name extension mirrors the number extension; the copy is wrapped in
                // beginInit/endInit so it does not raise a further change event.
                if ("CU".equals(calMethod)) {
                    this.getModel().beginInit();
                    this.getModel().setValue("rulenameext", this.getModel().getDataEntity().getString("rulenumberext"));
                    this.getView().updateView("rulenameext");
                    this.getModel().endInit();
                }
                break;
            case "costcalcdimension":
                // Choosing a dimension rebuilds both extension dropdowns and selects all their
                // options.
                this.updateConfigItem();
        }

    }

    private void updateCostAccount(){
        this.getModel().setValue("costaccount", null);
        this.getView().updateView("costaccount");
    }
    /**
     * @Description 更新配置项
     */
    private void updateConfigItem() {
        // Writes inside beginInit/endInit do not reach the rulenumberext handler, so setting both
        // extension values here does not copy one into the other.
        this.getModel().beginInit();
        String dimenSion = this.getModel().getDataEntity().getString("costcalcdimension.calcrule");
        // The joiner puts a comma before, between and after the keys. For example, calcrule
        // ",A,B," plus one entry row with field "f" gives ",A,B,f,". With no keys at all it yields
        // ",," because an empty StringJoiner returns its prefix and suffix.
        StringJoiner value = new StringJoiner(",", ",", ",");
        DynamicObject dimension = (DynamicObject)this.getModel().getValue("costcalcdimension");
        DynamicObjectCollection costCalcDimension = new DynamicObjectCollection();
        if (dimension != null) {
            costCalcDimension = dimension.getDynamicObjectCollection("entryentity");
        }

        List<CostObjectEnum> enumList = new ArrayList(10);
        if (dimenSion != null) {
            String calcRule = dimenSion.substring(1, dimenSion.length() - 1);
            String[] ruleArry = calcRule.split(",");
            List<String> ruleList = Arrays.asList(ruleArry);

            for (String key : ruleList) {
                CostObjectEnum costObjectRuleEnum = CostObjectEnum.getEnumByValue(key);
                enumList.add(costObjectRuleEnum);
                value.add(key);
            }
        }

        // Entry row fields follow the calcrule keys in the value, the same order
        // setDefComBoEditVal uses for the options.
        for (DynamicObject cdimension : costCalcDimension) {
            value.add(cdimension.getString("field"));
        }

        // Options are installed before the values are written, so every key in the value has a
        // matching option.
        this.setDefComBoEditVal("rulenumberext", enumList, costCalcDimension);
        this.setDefComBoEditVal("rulenameext", enumList, costCalcDimension);
        this.getModel().setValue("rulenumberext", value.toString());
        this.getModel().setValue("rulenameext", value.toString());
        this.getView().updateView("rulenumberext");
        this.getView().updateView("rulenameext");
        this.getModel().endInit();
    }


    /**
     * @description 设置下拉框值
     */
    private void setDefComBoEditVal(String field, List<CostObjectEnum> costObjectEnums, DynamicObjectCollection costCalcDimension) {
        // One option is built per enum (its value and name), then one per dimension entry row
        // (field and fieldname). Every option is visible but disabled, so the set selected by
        // updateConfigItem is displayed without per-item changes.
        ComboEdit ruleEdit = this.getControl(field);
        List<ComboItem> propertyItems = new ArrayList(10);

        for (CostObjectEnum costObjectEnum : costObjectEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(costObjectEnum.getValue());
            comboItem.setCaption(new LocaleString(costObjectEnum.getName()));
            comboItem.setItemVisible(true);
            comboItem.setDisable(true);
            propertyItems.add(comboItem);
        }

        for (DynamicObject cdimension : costCalcDimension) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(cdimension.getString("field"));
            comboItem.setCaption(new LocaleString(cdimension.getString("fieldname")));
            comboItem.setItemVisible(true);
            comboItem.setDisable(true);
            propertyItems.add(comboItem);
        }

        ruleEdit.setComboItems(propertyItems);
        this.getView().updateView(field);
    }

    /**
     * @description 成本计算维度可用 必录
     */
    private void dimensionEnable() {
        // CU is the only type where the user picks the dimension, and both extension code fields
        // then become mandatory.
        String bizType = this.getModel().getDataEntity().getString("biztype");
        if (CostObjectEnum.BIZTYPE_CU.getValue().equals(bizType)) {
            this.getView().setEnable(true, new String[]{"costcalcdimension"});
            ComboEdit ruleNumberExtEdit = this.getControl("rulenumberext");
            ComboEdit ruleNameExtEdit = this.getControl("rulenameext");
            ruleNumberExtEdit.setMustInput(true);
            ruleNameExtEdit.setMustInput(true);
        } else {
            // Other types get a fixed dimension inside beginInit/endInit, so the write does not
            // rebuild the extension options through the costcalcdimension handler. RO, SO, SW and
            // WBS each have their own id. SP and XM share SP_ID, PZ and FL share PZ_FL_ID, and any
            // other type keeps its current value.
            this.getModel().beginInit();
            this.getView().setEnable(false, new String[]{"costcalcdimension"});
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizType)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.RO_ID);
            } else if (CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SO_ID);
            } else if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(bizType) && !CostObjectEnum.BIZTYPE_FL.getValue().equals(bizType)) {
                if (CostObjectEnum.BIZTYPE_SW.getValue().equals(bizType)) {
                    this.getModel().setValue("costcalcdimension", CostDimensionConstant.SW_ID);
                } else if (CostObjectEnum.BIZTYPE_SP.getValue().equals(bizType)) {
                    this.getModel().setValue("costcalcdimension", CostDimensionConstant.SP_ID);
                } else if (CostObjectEnum.BIZTYPE_XM.getValue().equals(bizType)) {
                    this.getModel().setValue("costcalcdimension", CostDimensionConstant.SP_ID);
                } else if (CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizType)) {
                    this.getModel().setValue("costcalcdimension", CostDimensionConstant.WBS_ID);
                }
            } else {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.PZ_FL_ID);
            }

            this.getView().updateView("costcalcdimension");
            this.getModel().endInit();
        }
    }

    /**
     * @param bizType 业务类型
     * @description 修改成本计算规则值、初始化下拉框值
     */
    private void changeRule(CostObjectEnum bizType) {
        // Each business type narrows the rule dropdown to exactly one option and selects it. PZ
        // and FL share RULE_CP, and SP and XM share RULE_SP.
        switch (bizType) {
            case BIZTYPE_RO:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_SN);
                this.getModel().setValue("rule", CostObjectEnum.RULE_SN.getValue());
                break;
            case BIZTYPE_SO:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_PN);
                this.getModel().setValue("rule", CostObjectEnum.RULE_PN.getValue());
                break;
            case BIZTYPE_PZ:
            case BIZTYPE_FL:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_CP);
                this.getModel().setValue("rule", CostObjectEnum.RULE_CP.getValue());
                break;
            case BIZTYPE_SW:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_SW);
                this.getModel().setValue("rule", CostObjectEnum.RULE_SW.getValue());
                break;
            case BIZTYPE_SP:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_SP);
                this.getModel().setValue("rule", CostObjectEnum.RULE_SP.getValue());
                break;
            case BIZTYPE_CU:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_CU);
                this.getModel().setValue("rule", CostObjectEnum.RULE_CU.getValue());
                break;
            case BIZTYPE_XM:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_SP);
                this.getModel().setValue("rule", CostObjectEnum.RULE_SP.getValue());
                break;
            case BIZTYPE_WBS:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_WBS);
                this.getModel().setValue("rule", CostObjectEnum.RULE_WBS.getValue());
        }

    }

    /**
     * @description 修改成本对象类型
     */
    private void updateSOType() {
        // Maps the rule chosen by changeRule to a cost object type: SN to PB, SW to SW, SP to SP,
        // PN to SB and WBS to WBS. A null rule or any other rule, such as CP or CU, clears it, and
        // the first match returns.
        String ruleVal = (String) this.getModel().getDataEntity().getString("rule");
        if (ruleVal == null) {
            this.getModel().setValue("sotype", (Object) null);
        } else {
            if (CostObjectEnum.RULE_SN.getValue().equalsIgnoreCase(ruleVal)) {
                this.getModel().setValue("sotype", CostObjectEnum.SOTYPE_PB.getValue());
                return;
            }

            if (CostObjectEnum.RULE_SW.getValue().equalsIgnoreCase(ruleVal)) {
                this.getModel().setValue("sotype", CostObjectEnum.SOTYPE_SW.getValue());
                return;
            }

            if (CostObjectEnum.RULE_SP.getValue().equalsIgnoreCase(ruleVal)) {
                this.getModel().setValue("sotype", CostObjectEnum.SOTYPE_SP.getValue());
                return;
            }

            if (CostObjectEnum.RULE_PN.getValue().equalsIgnoreCase(ruleVal)) {
                this.getModel().setValue("sotype", CostObjectEnum.SOTYPE_SB.getValue());
                return;
            }

            if (CostObjectEnum.RULE_WBS.getValue().equalsIgnoreCase(ruleVal)) {
                this.getModel().setValue("sotype", CostObjectEnum.SOTYPE_WBS.getValue());
                return;
            }

            this.getModel().setValue("sotype", (Object) null);
        }

    }

    /**
     *@description 重置下拉框值
     */
    private void resetComBoEditVal(String field, CostObjectEnum... costObjectEnums) {
        // Unlike setDefComBoEditVal, options here stay enabled and their captions are looked up by
        // value through CostObjectEnum.getName. Each call replaces the field's whole option list.
        ComboEdit ruleEdit = this.getControl(field);
        List<ComboItem> propertyItems = new ArrayList(10);

        for (CostObjectEnum e : costObjectEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(e.getValue());
            comboItem.setCaption(new LocaleString(CostObjectEnum.getName(e.getValue())));
            propertyItems.add(comboItem);
        }

        ruleEdit.setComboItems(propertyItems);
        this.getView().updateView(field);
    }

    /**
     *@description 重置对应业务类型的校验编码
     */
    private void setCodeRule(CostObjectEnum bizType) {
        // Every case starts with clearExt, then narrows objrule and objrulename to one option each
        // and selects it. RO, SO, PZ, FL and SW give the extension fields fixed options, while SP,
        // XM, WBS and CU remove those options entirely.
        switch (bizType) {
            case BIZTYPE_RO:
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_SRC);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_CPBM, CostObjectEnum.CODE_RULE_GGXH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_SRC);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_CPMC, CostObjectEnum.CODE_RULE_NAME_GGXH);
                this.getModel().setValue("pnorule", (Object) null);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_SRC.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_SRC.getValue());
                break;
            case BIZTYPE_SO:
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_PRO);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_GGXH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_PRO);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_GGXH);
                // SO is the only type that sets a pnorule value; the other cases clear it.
                this.getModel().setValue("pnorule", CostObjectEnum.PNO_RULE_NO.getValue());
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_PRO.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_PRO.getValue());
                break;
            case BIZTYPE_PZ:
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_CP);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_GGXH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_CP);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_GGXH);
                this.getModel().setValue("pnorule", (Object) null);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_CP.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_CP.getValue());
                break;
            case BIZTYPE_FL:
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_CP);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_GGXH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_CP);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_GGXH);
                this.getModel().setValue("pnorule", (Object) null);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_CP.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_CP.getValue());
                break;
            case BIZTYPE_SW:
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_SRC);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_XMH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_SRC);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_XMH);
                this.getModel().setValue("pnorule", (Object) null);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_SRC.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_SRC.getValue());
                break;
            case BIZTYPE_SP: {
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_COP);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_COP);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_COP.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_COP.getValue());
                this.getModel().setValue("pnorule", (Object) null);
                ComboEdit ruleNumberExtEdit = this.getControl("rulenumberext");
                ComboEdit ruleNameExtEdit = this.getControl("rulenameext");
                ruleNumberExtEdit.setComboItems((List) null);
                ruleNameExtEdit.setComboItems((List) null);
                break;
            }
            // CU also clears the simple-mode example and the dimension. It restores must-input on
            // both extension fields after clearExt removed it, so they must be rebuilt from a
            // newly chosen dimension.
            case BIZTYPE_CU: {
                this.clearExt();
                this.getModel().setValue("pnorule", (Object) null);
                this.getModel().setValue("pnorulecase", (Object) null);
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_CENTER_NU);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_CENTER_NU.getValue());
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_CEN);
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_CEN.getValue());
                this.getModel().setValue("rulenumberext", (Object) null);
                this.getModel().setValue("rulenameext", (Object) null);
                ComboEdit ruleNumberExtEdit = this.getControl("rulenumberext");
                ComboEdit ruleNameExtEdit = this.getControl("rulenameext");
                ruleNumberExtEdit.setComboItems((List) null);
                ruleNameExtEdit.setComboItems((List) null);
                ruleNumberExtEdit.setMustInput(true);
                ruleNameExtEdit.setMustInput(true);
                this.getModel().setValue("costcalcdimension", null);
                break;
            }
            case BIZTYPE_XM: {
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_XM);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_XM);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_XM.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_XM.getValue());
                this.getModel().setValue("pnorule", (Object) null);
                ComboEdit ruleNumberExtEdit = this.getControl("rulenumberext");
                ComboEdit ruleNameExtEdit = this.getControl("rulenameext");
                ruleNumberExtEdit.setComboItems((List) null);
                ruleNameExtEdit.setComboItems((List) null);
                break;
            }
            case BIZTYPE_WBS: {
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_WBS);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_WBS);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_WBS.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_WBS.getValue());
                this.getModel().setValue("pnorule", (Object) null);
                ComboEdit ruleNumberExtEdit = this.getControl("rulenumberext");
                ComboEdit ruleNameExtEdit = this.getControl("rulenameext");
                ruleNumberExtEdit.setComboItems((List) null);
                ruleNameExtEdit.setComboItems((List) null);
            }
        }

    }

    /**
     *@description 清空组合校验编码
     */
    private void clearExt() {
        // Called first in every setCodeRule case, so each type change starts from empty, optional
        // extension fields.
        this.getModel().setValue("rulenumberext", (Object) null);
        this.getModel().setValue("rulenameext", (Object) null);
        ComboEdit ruleNumberExtEdit = this.getControl("rulenumberext");
        ruleNumberExtEdit.setMustInput(false);
        ComboEdit ruleNameExtEdit = this.getControl("rulenameext");
        ruleNameExtEdit.setMustInput(false);
    }

    /**
     *@description 显示简单模式信息
     */
    private void showPnorule() {
        // The three pnorule fields are shown only when the rule is RULE_PN, which changeRule
        // selects for the SO business type.
        this.getView().setVisible(this.isSimpleBizType(), new String[]{"pnorule", "pnoruleass", "pnorulecase"});
    }

}
