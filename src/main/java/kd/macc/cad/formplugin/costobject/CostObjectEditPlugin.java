/*
 * Runs the edit form for a cost-object record. It decides which fields are visible, required and
 * editable from biztype, the current app and organisation settings. It adds filters to base-data
 * pickers and rebuilds the billno and name codes whenever an input changes. Platform events drive
 * the flow: registerListener wires the click and F7 listeners, afterCreateNewData seeds a new
 * record from custom parameters and the matching rule, afterBindData sets field states, and
 * propertyChanged sends each edit to a handler that mostly ends in updateNumberAndName. Choosing a
 * source order opens a filtered list. Its close callback copies the order into the model while a
 * "probill" page-cache flag holds propertyChanged back. Confirm dialogs for isoutsource and
 * isrework either clear the source data or restore the old value.
 */
package kd.macc.cad.formplugin.costobject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 核算对象编辑插件
 */
public class CostObjectEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private Log logger = LogFactory.getLog(CostObjectEditPlugin.class);
    /**
     * Callback ids passed to showConfirm in propertyChanged; confirmCallBack compares them to tell
     * which dialog closed, so each must stay distinct.
     */
    private final static String ISOUTSOURCE_CONFIRM = "isoutsourceconfirm";
    private final static String ISREWORK_CONFIRM = "isreworkconfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering clicks on these keys is what makes click() fire for them; addListener then
        // routes every picker this form filters to beforeF7Select.
        String[] fields = {"srcbillnumber","sotype"};
        addClickListeners(fields);
        addListener();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Toolbar and button visibility depends on the current app number: sca hides bar_new, eca
        // hides uplook, and multipartcc is hidden whatever the app.
        String appId= AppIdHelper.getCurAppNum(this.getView());
        if ("sca".equals(appId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});
        }
        if("eca".equals(appId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"uplook"});
        }
        this.getView().setVisible(Boolean.FALSE,new String[]{"multipartcc"});

    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to FormOperate to read its key; save and submit fall
        // through to the same code-regeneration branch.
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()){
            case "save":
            case "submit":
                String costCalMethod = (String)this.getModel().getValue("biztype");
                String originype = (String) this.getModel().getValue("originype");
                // Only CU records with MANUAL origin get their billno and name regenerated here,
                // from the rule's rulenumberext. The returns below do not cancel args, so a
                // missing rule, org or cost center only skips regeneration and the save or submit
                // still goes ahead with the current codes.
                if (CostObjectEnum.BIZTYPE_CU.getValue().equals(costCalMethod) && "MANUAL".equals(originype)){
                    DynamicObject costCenter = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costcenter");
                    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                    DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                    if(costCenter != null && org != null){
                        // A missing cost account is sent to the rule lookup as 0L instead of null,
                        // so the helper always receives a key for each dimension.
                        DynamicObject objectRule = CostObjectHelper.getRuleBy(org.getPkValue(),costAccount == null ? 0L : costAccount.getPkValue(),
                                costCenter.getPkValue(), this.getView().getFormShowParameter().getAppId());
                        if(objectRule == null){
                            logger.info("成本核算没有获取到对应规则");
                            return;
                        }
                        // The helper returns a two-element array, used here as index 0 for billno
                        // and index 1 for name.
                        String[] names = CostObjectHelper.getCostObjectName(this.getModel().getDataEntity(), objectRule.getString("rulenumberext"));
                        this.getModel().setValue("billno", names[0]);
                        this.getModel().setValue("name", names[1]);
                    }else{
                        logger.info("成本核算成本中心和核算组织不能为空");
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
    * @Description 添加监听
    */
    protected void addListener(){
        // Each of the six basedata controls (material, bomversion, manuorg, projectnumber, wbs,
        // productgroup) is given this plugin as its BeforeF7SelectListener, so any picker opened
        // on them passes through beforeF7Select first.
        BasedataEdit mat = this.getControl("material");
        mat.addBeforeF7SelectListener(this);
        BasedataEdit matVer = this.getControl("bomversion");
        matVer.addBeforeF7SelectListener(this);
        BasedataEdit manuOrg = this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);

        BasedataEdit project=this.getControl("projectnumber");
        project.addBeforeF7SelectListener(this);

        BasedataEdit wbs =this.getControl("wbs");
        wbs.addBeforeF7SelectListener(this);
        //聚合组
        BasedataEdit productGroup =this.getControl("productgroup");
        productGroup.addBeforeF7SelectListener(this);
}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name picks the case below, and each case appends conditions to the filter
        // list taken from the picker's list parameters. Fields without a case open their picker
        // unfiltered.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        switch (name){
            case "material":
                //根据启用字段，物料过滤
                filters.add(QFilter.of("enableproduct =? or enableoutsource =?",true,true));
                break;
            case "bomversion":
                // Versions are limited to the chosen material. With no material yet, no condition
                // is added and every version is offered.
                DynamicObject material = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("material");
                if(material != null){
                    filters.add(new QFilter("material", "=", material.getPkValue()));
                }
                break;
            case "manuorg":
                // With no org selected nothing is added and the picker opens unrestricted. An org
                // whose id is empty shows a tip and cancels the picker instead.
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
                if(dynamicObject != null){
                    Long org = dynamicObject.getLong("id");
                    if (CadEmptyUtils.isEmpty(org)){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","CostObjectEditPlugin_0",
                                "macc-cad-formplugin",new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    // Builds an id list of production organisations the user may use under this
                    // accounting org, for this form's entity name and app. The filter then keeps
                    // only those ids.
                    List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org
                            ,this.getBillEntityId() ,this.getView().getFormShowParameter().getAppId());
                    filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
                }
                break;
            case "projectnumber":
                // Projects are limited to those the org can use through base-data sharing
                // (getBaseDataFilter on bd_project) and to status C. The same empty-org tip and
                // cancel applies.
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                if(org != null){
                    Long orgId = org.getLong("id");
                    if (CadEmptyUtils.isEmpty(orgId)){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","CostObjectEditPlugin_0",
                                "macc-cad-formplugin",new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }

                    QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_project", orgId);
                    qfWbs.and(new QFilter("status", "=", Character.valueOf('C')));

                    filters.add(qfWbs);
                }
                break;
            case "wbs":
                // Built like the project case but on bd_wbs. When a project is already chosen, the
                // WBS list is also narrowed to that project.
                DynamicObject org1 = this.getModel().getDataEntity().getDynamicObject("org");
                if(org1 != null){
                    Long orgId = org1.getLong("id");
                    if (CadEmptyUtils.isEmpty(orgId)){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","CostObjectEditPlugin_0",
                                "macc-cad-formplugin",new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }

                    //将wbs过滤到对应项目
                    Long projectId = this.getModel().getDataEntity().getLong("projectnumber.id");

                    QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_wbs",orgId);
                    if (!CadEmptyUtils.isEmpty(projectId)){
                        qfWbs.and(new QFilter("project", "=", projectId));
                    }
                    qfWbs.and(new QFilter("status", "=", Character.valueOf('C')));

                    filters.add(qfWbs);
                }
                break;
            case "productgroup":
                //产品归属
                Long orgId=this.getModel().getDataEntity().getLong("org.id");
                Long materialId =this.getModel().getDataEntity().getLong("material.id");
                Long bomversion=this.getModel().getDataEntity().getLong("bomversion.id");
                Long auxpty=this.getModel().getDataEntity().getLong("auxpty.id");
                if(!CadEmptyUtils.isEmpty(orgId)){
                    filters.add(new QFilter("calorg","=",orgId));
                }
                if(!CadEmptyUtils.isEmpty(materialId)){
                    filters.add(new QFilter("entryentity.material","=",materialId));
                }
                if(!CadEmptyUtils.isEmpty(bomversion)){
                    filters.add(new QFilter("entryentity.matversion","=",bomversion));
                }
                if(!CadEmptyUtils.isEmpty(auxpty)){
                    DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                    String biztype = this.getModel().getDataEntity().getString("biztype");
                    // The auxpty condition is added only when the helper reports that this
                    // material carries an auxiliary-property dimension. The last argument is true
                    // only for RO records, and a missing cost account is passed as 0L.
                    Set<Long> hasAuxptyDimMat = CostObjectHelper.getHasAuxptyDimMat(orgId, costAccount == null ? 0L : costAccount.getLong("id"),
                            Collections.singleton(materialId), "RO".equals(biztype));
                    if(hasAuxptyDimMat.contains(materialId)){
                        filters.add(new QFilter("entryentity.auxpty","=",auxpty));
                    }
                }
                filters.add(new QFilter("grouptype","=","1"));//普通类型聚合组
                //生效日期不晚于当前日期且失效日期不早于当前日期，或未设置失效日期
                Date date = new Date();
                // The or is built inside the argument of and, so the grouping is effectdate <= now
                // AND (expdate >= now OR expdate is null), not an or over the whole expression.
                filters.add(new QFilter("effectdate", "<=", date).and(new QFilter("expdate", ">=", date).or(new QFilter("expdate", "is null",null))));
                break;
            default:
                break;
        }
    }

    /**
    * @Description 获取实体Id
    */
    protected String getBillEntityId(){
        // Returns the model's entity type name. beforeF7Select passes it as the entity id for the
        // permission lookup on production organisations.
        return getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //获取类型
        String bizTypeStr = (String)this.getModel().getValue("biztype");
        // An empty biztype is treated as RO only for the field-state calls below; the model value
        // itself is left unchanged.
        bizTypeStr = StringUtils.isEmpty(bizTypeStr)?CostObjectEnum.BIZTYPE_RO.getValue():bizTypeStr;
        CostObjectEnum objectEnum = CostObjectEnum.getEnumByValue(bizTypeStr);
        // Order matters: changeViewFieldBy and changeEnableFieldBy may write model values (rule,
        // weight), and hideFields then applies app-specific visibility over the result.
        changeViewFieldBy(objectEnum);
        changeEnableFieldBy(objectEnum);//可编辑
        hideFields();
        DynamicObject org =(DynamicObject) this.getModel().getValue("org");
        // Reads the raw biztype again, so an empty value takes the else branches below even though
        // the calls above treated it as RO.
        String costCalMethod = (String)this.getModel().getValue("biztype");
        //设置制造组织可见性
        if (CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod) && OrgHelper.isOrgEnableMultiFactory(Long.parseLong(org.getPkValue().toString()))) {
            BasedataEdit basedataEdit = this.getControl("manuorg");
            basedataEdit.setMustInput(true);
            basedataEdit.setVisible("manuorg",true);
        } else {
            BasedataEdit basedataEdit = this.getControl("manuorg");
            basedataEdit.setMustInput(false);
            basedataEdit.setVisible("manuorg",false);
        }
        //源单编号是否必填
        if (CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod)) {
            TextEdit basedataEdit = this.getControl("srcbillnumber");
            basedataEdit.setMustInput(true);
            //是否可编辑
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"srcbillnumber"});
        } else {
            TextEdit basedataEdit = this.getControl("srcbillnumber");
            basedataEdit.setMustInput(false);
            //是否可编辑
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"srcbillnumber"});
        }
        if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)) {
            TextEdit basedataEdit = this.getControl("producenum");
            basedataEdit.setMustInput(true);
            //是否可编辑
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"producenum"});
        } else {
            TextEdit basedataEdit = this.getControl("producenum");
            basedataEdit.setMustInput(false);
            //是否可编辑
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"producenum"});
        }
        // Clears the dirty flag after the writes made during binding (for example weight forced to
        // 1 for SO). Opening an existing record then does not count as an unsaved edit.
        this.getModel().setDataChanged(Boolean.FALSE);

        // The outsource and rework switches apply only to RO records, whose source is a work
        // order, so other types hide them.
        if(CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod)){
            this.getView().setVisible(true, new String[]{"isoutsource"});
            this.getView().setVisible(true, new String[]{"isrework"});
        }else{
            this.getView().setVisible(false, new String[]{"isoutsource"});
            this.getView().setVisible(false, new String[]{"isrework"});
        }
        //是否可修改核算类型
        setBiztypeEnable(this.getView().getFormShowParameter().getAppId(), (String) getModel().getValue("originype"));
        // Applies bill-level permissions from the record's cost account id, after all other field
        // states are set.
        PermissionHelper.setBillPermission(this.getView(), "costaccount", this.getModel().getDataEntity().getString("costaccount.id"));
    }

    /**
    * @Description 设置成本核算类型是否可编辑
    * @param appNum 当前应用编码
    */
    private void setBiztypeEnable(String appNum, String originype){
        // Only manually created records in the eca or pct apps can change biztype, and each app's
        // combo is cut down to its own types: SP, SW and CU for eca, WBS and XM for pct. Every
        // other case locks the field.
        if ("eca".equals(appNum) && "MANUAL".equals(originype)) {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"biztype"});
            resetComBoEditVal("biztype", new CostObjectEnum[]{CostObjectEnum.BIZTYPE_SP, CostObjectEnum.BIZTYPE_SW, CostObjectEnum.BIZTYPE_CU});
        } else if ("pct".equals(appNum) && "MANUAL".equals(originype)) {
            resetComBoEditVal("biztype", new CostObjectEnum[]{CostObjectEnum.BIZTYPE_WBS, CostObjectEnum.BIZTYPE_XM});
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"biztype"});
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"biztype"});
        }
    }

    /**
     * Replaces the combo's items with one entry per enum, in the order given, using the enum value
     * as the stored value and its name as the caption.
     */
    private void resetComBoEditVal(String field, CostObjectEnum[] costObjectEnums) {
        ComboEdit ruleEdit = this.getControl(field);
        List<ComboItem> propertyItems = new ArrayList<>(10);
        this.getModel().beginInit();
        for (CostObjectEnum costObjectEnum : costObjectEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(costObjectEnum.getValue());
            comboItem.setCaption(new LocaleString(costObjectEnum.getName()));
            propertyItems.add(comboItem);
        }
        ruleEdit.setComboItems(propertyItems);
        this.getModel().endInit();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a form opened in ADDNEW status is seeded from custom parameters and gets its codes
        // built. Any other status skips both.
        String status = getView().getFormShowParameter().getStatus().toString();
        if("ADDNEW".equals(status)){
            //初始化数据
            initFormDataAtNew();
            //更新编码名称
            updateNumberAndName();
        }
        // ispct is true only when the form runs in the pct app; beforeImportData sets the same
        // flag for imported rows.
        this.getModel().setValue("ispct", Boolean.valueOf("pct".equals(this.getView().getFormShowParameter().getAppId())));
        //回写成本中心
        IFormView parentView = this.getView().getParentView();
        // The cost center falls back to the id the parent view keeps in its page cache, but only
        // when the form has a parent and no cost center was set during seeding.
        if (parentView != null && this.getModel().getValue("costcenter") == null) {
            String costCenterId = (String)parentView.getPageCache().get("costcenter");
            this.getModel().setValue("costcenter", costCenterId);
        }
        String costCalMethod = (String)this.getModel().getValue("biztype");
        // The aggregation group is editable only for FL records. For FL, producttype is cleared
        // and locked, because updateByProductGroup fills it from the chosen group.
        if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"productgroup"});
        } else {
            this.getModel().setValue("producttype", null);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"producttype"});
        }
        //设置制造组织可见性
        changManuorgStatus();
    }

    /**
     * Called from afterBindData with the defaulted biztype. Each flag below is true only for its
     * single business type.
     */
    private void changeEnableFieldBy(CostObjectEnum bizTypeEnum) {

        //库存类型时权重系数固定为1且不可编辑
        Boolean isSample = CostObjectEnum.BIZTYPE_SO.getValue().equals(bizTypeEnum.getValue()) ? Boolean.TRUE : Boolean.FALSE;
        // For SO the weight is locked and set to 1, which marks the record changed; afterBindData
        // resets the dirty flag afterwards.
        this.getView().setEnable(!isSample,new String[]{"weight"});
        if(isSample){
            this.getModel().setValue("weight",1);
        }

        //聚合组
        Boolean isFL = CostObjectEnum.BIZTYPE_FL.getValue().equals(bizTypeEnum.getValue()) ? Boolean.TRUE : Boolean.FALSE;
        this.getView().setEnable(isFL,new String[]{"productgroup"});

        //通过源单编制是否可编辑
        Boolean isRO = CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeEnum.getValue()) ? Boolean.TRUE : Boolean.FALSE;
        this.getView().setEnable(isRO,new String[]{"sotype"});
    }

    /**
    * @Description 隐藏字段
    */
    private void hideFields(){
        // aca hides bizstatus. isactfeenocal is shown only when the background parameter equals 1
        // and the current app is sca; every other combination hides it.
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("aca".equals(appId)){
            this.getView().setVisible(Boolean.FALSE,new String[]{"bizstatus"});
        }
        int showCoActfeenocal = CadBgParamUtils.getCadParamForInt("isactfeenocal",0);
        if(showCoActfeenocal == 1 && "sca".equals(AppIdHelper.getCurAppNum(this.getView()))){
            this.getView().setVisible(Boolean.TRUE,new String[]{"isactfeenocal"});
        }else{
            this.getView().setVisible(Boolean.FALSE,new String[]{"isactfeenocal"});
        }
    }
    
    /**
    * @Description 新增初始化数据
    */
    private void initFormDataAtNew(){
        // Custom parameters arrive as strings and are parsed to Long before being set. A
        // non-numeric value throws NumberFormatException from Long.parseLong.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String acctOrgId = (String)fsp.getCustomParam("org");
        if (StringUtils.isNotEmpty(acctOrgId)){
            this.getModel().setValue("org",Long.valueOf(Long.parseLong(acctOrgId)));
        }
        String costAccountId = (String)fsp.getCustomParam("costaccount");
        if (StringUtils.isNotEmpty(costAccountId)){
            this.getModel().setValue("costaccount",Long.valueOf(Long.parseLong(costAccountId)));
        }
        String costCenterId = (String)fsp.getCustomParam("costcenter");
        if (StringUtils.isNotEmpty(costCenterId)){
            this.getModel().setValue("costcenter",Long.valueOf(Long.parseLong(costCenterId)));
        }
        String manuOrgId = (String)fsp.getCustomParam("manuorg");
        if (StringUtils.isNotEmpty(manuOrgId)){
            this.getModel().setValue("manuorg",Long.valueOf(Long.parseLong(manuOrgId)));
            // A manufacturing org passed in by the caller is fixed for this record, so its field
            // is also locked.
            this.getView().setEnable(Boolean.FALSE,new String[]{"manuorg"});
        }

        // Without an accounting org there is no rule lookup, so rule, biztype, sotype and bookdate
        // stay unset.
        if (StringUtils.isEmpty(acctOrgId)){
            return;
        }
        //获取核算对象规则，设置规则、业务类型
        DynamicObject ruleItem = CostObjectHelper.getRuleBy(acctOrgId,costAccountId,
                CadEmptyUtils.isEmpty(costCenterId)?"0":costCenterId,this.getView().getFormShowParameter().getAppId());
        if (ruleItem == null){
            return;
        }
        this.getModel().setValue("costobjectrule",ruleItem.get("id"));
        this.getModel().setValue("biztype",ruleItem.getString("biztype"));
        this.getModel().setValue("rule",ruleItem.getString("rule"));
        String soType = ruleItem.getString("sotype");
        // When the rule's sotype is PB, sotype is not filled in; the combo is narrowed instead so
        // the user chooses. Any other rule sotype is copied directly.
        if(CostObjectEnum.SOTYPE_PB.getValue().equals(soType)){
            boolean oldIsOutSource = this.getModel().getDataEntity().getBoolean("isoutsource");
            setSotypeComboItems(oldIsOutSource);
        }else{
            this.getModel().setValue("sotype",soType);
            if(CostObjectEnum.SOTYPE_SB.getValue().equals(soType)){
                // For SB the production number is filled with a fixed default so the SO code has a
                // production segment from the start.
                this.getModel().setValue("producenum","000001");
            }
        }
        this.getModel().setValue("bookdate",new Date());
   }

    /**
     * PB is offered in every case; PPB is added only when the record is not outsourced. For
     * example, oldIsOutSource false gives two items and true gives only PB.
     */
    private void setSotypeComboItems(Boolean oldIsOutSource){
        ComboEdit sotypeComboEdit = this.getControl("sotype");
        List<ComboItem> items = new ArrayList<ComboItem>();
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("工单/委外工单",
                "CostObjectEditPlugin_20", "macc-cad-formplugin", new Object[0])));
        comboItem.setValue("PB");
        items.add(comboItem);
        if(!oldIsOutSource){
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setCaption(new LocaleString(ResManager.loadKDString("流程工单",
                    "CostObjectEditPlugin_21", "macc-cad-formplugin", new Object[0])));
            comboItem2.setValue("PPB");
            items.add(comboItem2);
        }
        sotypeComboEdit.setComboItems(items);
    }
    
    /**
    * @Description 单击事件
    */
    @Override
    public void click(EventObject e) {
        super.click(e);
        // Only a TextEdit whose key is srcbillnumber (compared ignoring case) opens the work-order
        // picker. Other clicks, including those on controls registered in registerListener, do
        // nothing here.
        if(e.getSource() instanceof  TextEdit){
            TextEdit textEdit = (TextEdit)e.getSource();
            Boolean isoutsource = (Boolean) this.getModel().getValue("isoutsource");
            if("srcbillnumber".equalsIgnoreCase(textEdit.getKey())){
                showProBIllf7(isoutsource);
            }
        }
    }
    
    /**
    * @Description 属性值变化
    */
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read; this handler works on one field at a
        // time.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Boolean isoutsource = (Boolean) this.getModel().getValue("isoutsource");

        //设置工单时不触发更新编码名称
        if(this.getPageCache().get("probill") != null){
            return;
        }
        // Holds the old value of whichever property changed, as text. It is handed to both confirm
        // dialogs, so for isrework it carries the old isrework value despite its name.
        String oldIsOutSource = "";
        if(oldValue != null){
            oldIsOutSource = String.valueOf(oldValue);  
        }
        Object value = this.getModel().getValue("srcbillnumber");

        switch (e.getProperty().getName()){
            case "material":
                updateByMaterial((DynamicObject) newValue);
                break;
            case "bomversion":
                updateNumberAndName();
                break;
            case "biztype":
                // A biztype change only updates field enablement (and rule for XM and WBS). Codes
                // are not rebuilt here.
                changeViewFieldBy(CostObjectEnum.getEnumByValue(String.valueOf(newValue)));
                break;
            // A cleared source bill number (null) stops here. A new one reopens the order picker
            // and rebuilds the codes.
            case "srcbillnumber":
                if(newValue == null){
                    return;
                }
                showProBIllf7(isoutsource);
                updateNumberAndName();
                break;
            case "producenum":
                if(newValue == null){
                    return;
                }
                updateNumberAndName();
                break;
            case "org":
                changManuorgStatus();
                break;
            case "productgroup":
                updateByProductGroup((DynamicObject) newValue);
                break;
            case "auxpty":
                // Nothing happens until a material is chosen. If the material has an
                // auxiliary-property dimension, the group must match the new auxpty, so
                // productgroup is cleared before the codes are rebuilt.
                Long org = this.getModel().getDataEntity().getLong("org.id");
                Long material =this.getModel().getDataEntity().getLong("material.id");
                if(CadEmptyUtils.isEmpty(material)){
                    return;
                }
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                String biztype = this.getModel().getDataEntity().getString("biztype");
                Set<Long> hasAuxptyDimMat = CostObjectHelper.getHasAuxptyDimMat(org, costAccount == null ? 0L : costAccount.getLong("id"),
                        Collections.singleton(material), "RO".equals(biztype));
                if(hasAuxptyDimMat.contains(material)){
                    this.getModel().setValue("productgroup",null);
                }
                updateNumberAndName();
                break;
            case "isoutsource":
                // The model already holds the new value. The dialog only decides whether
                // confirmCallBack follows through by clearing source data or restores the old
                // value.
                this.getView().showConfirm(ResManager.loadKDString("切换委外将清空源单信息，是否确认切换？", "CostObjectEditPlugin_1", "macc-cad-formplugin", new Object[0]), "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(ISOUTSOURCE_CONFIRM), null, oldIsOutSource);
                break;
            case "isrework":
                // Rework is confirmed only when a source bill number exists; with none, the toggle
                // is accepted without a dialog.
                if(value == null || CadEmptyUtils.isEmpty(value.toString())){
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("切换返工将清空源单信息，是否确认切换？", "CostObjectEditPlugin_2", "macc-cad-formplugin", new Object[0]), "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(ISREWORK_CONFIRM), null, oldIsOutSource);
                break;
            case "sotype":
                // Clearing srcbillnumber sends a srcbillnumber change with null newValue, which
                // returns early above, so no picker opens.
                this.getModel().setValue("srcbillnumber",null);
                break;
            case "projectnumber":
                // The WBS belongs to a project, so it is cleared when the project changes; the wbs
                // case then returns on the null value.
                this.getModel().setValue("wbs",null);
                updateNumberAndName();
                break;
            case "wbs":
                //保持wbs及项目选择的值一致，且wbs仅可选择此项目下的
                if (newValue == null){
                    return;
                }
                // Looks up the chosen WBS's project and writes it between beginInit and endInit,
                // then refreshes the view. This is the pattern used here to set a field without
                // running its handler, which for projectnumber would clear wbs again.
                Long wbsId = ((DynamicObject)newValue).getLong("id");
                QFilter qFilter =new QFilter("id", "=", wbsId);
                DynamicObject wbs = QueryServiceHelper.queryOne("bd_wbs", "id,project", qFilter.toArray());
                this.getModel().beginInit();
                this.getModel().setValue("projectnumber", wbs.getLong("project"));
                this.getModel().endInit();
                this.getView().updateView("projectnumber");
                updateNumberAndName();
                break;
        }

    }

    /**
     * @Description 切换委外确认按钮
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id tells which switch was confirmed; the custom value holds the old switch
        // value as text.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(ISOUTSOURCE_CONFIRM.equals(callBackId)){
            // Boolean.valueOf turns "true" into true and anything else, including an empty string,
            // into false. For example, old value false and answer Yes gives
            // setSotypeComboItems(true), so only PB remains for the now outsourced record.
            Boolean oldIsOutSource = Boolean.valueOf(messageBoxClosedEvent.getCustomVaule());
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if(MessageBoxResult.Yes.equals(result)){
                setSotypeComboItems(!oldIsOutSource);
                clearSourceBillsMsg();
            }else{
                //恢复原值并刷新界面
                this.getModel().beginInit();
                this.getModel().setValue("isoutsource", oldIsOutSource);
                this.getModel().endInit();
                this.getView().updateView("isoutsource");
            }
        }else if(ISREWORK_CONFIRM.equals(callBackId)){
            // Yes on the rework switch only clears the source data; the sotype combo items stay as
            // they are.
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if(MessageBoxResult.Yes.equals(result)){
                //核算对象清空源单信息
                clearSourceBillsMsg();
            }else{
                //恢复原值并刷新界面
                Boolean oldIsRework = Boolean.valueOf(messageBoxClosedEvent.getCustomVaule());
                this.getModel().beginInit();
                this.getModel().setValue("isrework", oldIsRework);
                this.getModel().endInit();
                this.getView().updateView("isrework");
            }
        }
    }

    /**
    * @Description 清空源单信息显示
    */
    private void clearSourceBillsMsg(){
        // Each write fires propertyChanged: a null material runs updateByMaterial, which clears
        // bomversion, auxpty and productgroup and rebuilds the codes, while a null srcbillnumber
        // returns early.
        this.getModel().setValue("srcbillnumber", null);
        this.getModel().setValue("srcbillrow", null);
        this.getModel().setValue("material", null);
        this.getModel().setValue("bomversion", null);
        this.getModel().setValue("auxpty", null);
        this.getModel().setValue("productgroup", null);
        this.getModel().setValue("auxpty", null);
        this.getModel().setValue("configuredcode", null);
        this.getModel().setValue("tracknumber", null);
        String currentSotype = this.getModel().getDataEntity().getString("sotype");
        // sotype is cleared only when it is one of the work-order types PB or PPB; other source
        // types keep it.
        if("PB".equals(currentSotype) || "PPB".equals(currentSotype)){
            this.getModel().setValue("sotype", null);
        }
    }

    /**
    * @Description 聚合组变化更新
    * @param productgroup 聚合组
    */
    private void updateByProductGroup(DynamicObject productgroup){
        // Looks up producttype on the group entry that matches the current material. A missing
        // group or material is sent as id 0, so no row matches and producttype keeps its value.
        DynamicObject material =(DynamicObject)this.getModel().getValue("material");
        QFilter groupFilter = new QFilter("id", "=", productgroup == null ? 0L : productgroup.getLong("id"));
        QFilter matFilter = new QFilter("entryentity.material", "=", material == null ? 0L : material.getLong("id"));
        DynamicObject productGroup = QueryServiceHelper.queryOne("cad_productintogroup", "entryentity.producttype producttype", new QFilter[] {groupFilter, matFilter});
        if(productGroup != null){
            this.getModel().setValue("producttype",productGroup.getString("producttype"));
        }
        // The view is refreshed whether or not a row was found.
        this.getView().updateView("producttype");
    }

    /**
    * @Description 根据是否生产工单显示不同的工单界面
    */
    private void showProBIllf7(Boolean isoutsource) {
        // The list form, source entity and permission message are chosen from sotype (and for PB
        // from isoutsource). A sotype other than PB or PPB leaves them empty and nothing is
        // opened.
        String entryEntity = "";
        String sourceBillEntity = "";
        String msg = "";
        String soType = (String)this.getModel().getValue("sotype");
        //生产工单、流程生产工单
        if (CostObjectEnum.SOTYPE_PPB.getValue().equals(soType)) {
            entryEntity = "prop_mftorder_f7";
            sourceBillEntity = "prop_mftorder";
            msg = ResManager.loadKDString("流程生产工单没有权限查看，请联系管理员。","CostObjectEditPlugin_8",
                    "macc-cad-formplugin",new Object[0]);
        } else if (CostObjectEnum.SOTYPE_PB.getValue().equals(soType)){
            if(isoutsource){
                entryEntity = "om_mftorder_f7";
                sourceBillEntity = "om_mftorder";
                msg = ResManager.loadKDString("委外工单没有权限查看，请联系管理员。","CostObjectEditPlugin_3",
                        "macc-cad-formplugin",new Object[0]);
            }else{
                entryEntity = "pom_mftorder_f7";
                sourceBillEntity = "pom_mftorder";
                msg = ResManager.loadKDString("生产工单没有权限查看，请联系管理员。","CostObjectEditPlugin_4",
                        "macc-cad-formplugin",new Object[0]);
            }
        }

        if(CostObjectEnum.SOTYPE_PB.getValue().equals(soType) || CostObjectEnum.SOTYPE_PPB.getValue().equals(soType)){
            try {
                // Only the metadata lookup is tried here. An exception from it is logged and
                // reported with the no-permission message chosen above, and the picker is not
                // opened.
                MetadataServiceHelper.getDataEntityType(entryEntity);
            } catch (Exception e) {
                logger.error("查看失败：", e);
                this.getView().showErrorNotification(msg);
                return;
            }
            ListShowParameter lsp = ShowFormHelper.createShowListForm(entryEntity, false, 2);
            // The close callback id getProBill sends the user's selection to closedCallBack and
            // then to updateByProBill.
            lsp.setCloseCallBack(new CloseCallBack(this, "getProBill"));
            List<QFilter> filters = new ArrayList<>();
            DynamicObject cc = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costcenter");
            // A cost center is required and its absence shows a tip. A missing org or cost account
            // returns without any message.
            if(cc == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。","CostObjectEditPlugin_5",
                        "macc-cad-formplugin",new Object[0]));
                return;
            }

            DynamicObject org = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("org");
            DynamicObject costAccount = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costaccount");
            DynamicObject manuorg = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("manuorg");
            if (org==null || costAccount == null){
                return;
            }
            // manuOrgIds stays null when no manufacturing org is set, so no manufacturing org is
            // passed to the engine.
            Long[] manuOrgIds=null;
            if(manuorg!=null){
                manuOrgIds=new Long[1];
                manuOrgIds[0] =manuorg.getLong("id");
            }
            Long [] costCenterIds={cc.getLong("id")};
            try {
                //查询核算对象规则
                Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(org.getLong("id"), costAccount.getLong("id")
                        , Collections.singletonList(cc.getLong("id")));
                CollConfigEngine configEngine = CollConfigEngine.buildEngine(org.getLong("id"), costAccount.getLong("id"),null,manuOrgIds,
                        costCenterIds,"cad_costobject",objRules,getView().getFormShowParameter().getAppId());
                CollectReport collectReport = new CollectReport();
                TransferResult transferResult = configEngine.getTargetDynamicObject(collectReport, null,null);
                Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = transferResult.getConfigSrcAndTargetBillMap();
                Set<Long> manuEntryIds = new HashSet<>(10);
                // sourceBillEntity is reassigned above, so an effectively final copy is needed for
                // the lambda to capture.
                String finalSourceBillEntity = sourceBillEntity;
                configSrcAndTargetBillMap.forEach((config,srcAndTargetBill) ->{
                    String sourcebill = config.getString("sourcebill.id");
                    // Only configs whose source bill id equals the chosen order entity count; the
                    // entry ids of their source rows are gathered as the allowed list rows.
                    if(!finalSourceBillEntity.equals(sourcebill)) {
                        return;
                    }
                    Set<DynamicObject> srcBills = srcAndTargetBill.keySet();
                    srcBills.forEach( src -> {
                        manuEntryIds.add(src.getLong("entryId"));
                    });
                });
                // With no matching entries the filter id = -1 is used, so the list opens empty
                // instead of unfiltered.
                QFilter idQf =new QFilter("id","=",-1L);
                if(!CadEmptyUtils.isEmpty(manuEntryIds)){
                    idQf =new QFilter("id","in",manuEntryIds);
                }
                filters.add(idQf);
                lsp.getListFilterParameter().setQFilters(filters);
                this.getView().showForm(lsp);
            } catch (Exception exception) {
                logger.error("根据配置方案获取源单数据出现错误:", exception);
                this.getView().showTipNotification(ResManager.loadKDString("根据配置方案获取源单数据出现错误。","CostObjectEditPlugin_7",
                        "macc-cad-formplugin",new Object[0]));
            }
        }
    }

    /**
    * @Description 关闭回调
    * @param e 关闭事件
    */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()){
            case "getProBill":
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
                // An empty or null selection ends here; otherwise only the first selected row is
                // used.
                if (CadEmptyUtils.isEmpty(selectedRows)) {
                    return;
                }
                //获取列表选中的唯一的数据
                ListSelectedRow selectedRow = selectedRows.get(0);
                updateByProBill(selectedRow);
                break;
        }
    }

    /**
    * @Description 从工单获取数据
    * @param selectedRow
    */
    private void updateByProBill(ListSelectedRow selectedRow){
        // Picks the order entity the same way the picker did, except that any sotype other than
        // PPB is handled like PB here.
        if (selectedRow == null) {
            return;
        }
        String proEntity = "";
        String proEntityF7 = "";
        String currentSotype = this.getModel().getDataEntity().getString("sotype");
        Boolean isOutSource = (Boolean) this.getModel().getValue("isoutsource");
        //生产工单、流程生产工单
        if ("PPB".equals(currentSotype)) {
            proEntity = "prop_mftorder";
            proEntityF7 = "prop_mftorder_f7";
        } else if (isOutSource){
            proEntity = "om_mftorder";
            proEntityF7 = "om_mftorder_f7";
        } else {
            proEntity = "pom_mftorder";
            proEntityF7 = "pom_mftorder_f7";
        }
        // The flag makes propertyChanged return early for every setValue below. Each early exit
        // removes it so later edits are handled again.
        this.getPageCache().put("probill","probill");
        QFilter filter = new QFilter("id", "=", Long.valueOf(String.valueOf(selectedRow.getPrimaryKeyValue())));
        // Reads the F7 row: its id, the order's bill number and row seq, the material id as
        // matinfoid and the material's masterid as material.
        DynamicObject billNumF7 = QueryServiceHelper.queryOne(proEntityF7, "id,headbillno,entryseq,material matinfoid,material.masterid material", new QFilter[]{filter});
        if(billNumF7 == null ){
            this.getPageCache().remove("probill");
            return;
        }
        //工单Id
        this.getModel().setValue("probill",Long.valueOf(billNumF7.getLong("id")));
        logger.info("成本核算参数headbillno:" + billNumF7.getString("headbillno"));
        this.getModel().setValue("srcbillnumber",billNumF7.getString("headbillno"));
        this.getModel().setValue("srcbillrow",Integer.valueOf(billNumF7.getInt("entryseq")));
        this.getModel().setValue("material",Long.valueOf(billNumF7.getLong("material")));
        // The order row is found by bill number, row seq and material together; if none matches,
        // the fields already written stay and the flag is cleared.
        QFilter nofilter = new QFilter("billno", "=", billNumF7.getString("headbillno"));
        QFilter rowfilter = new QFilter("treeentryentity.seq", "=", billNumF7.getInt("entryseq"));
        QFilter matfilter = new QFilter("treeentryentity.material", "=", billNumF7.getLong("matinfoid"));

        DynamicObject proBill = QueryServiceHelper.queryOne(proEntity, "billno,treeentryentity.bomid bom,"
                + "treeentryentity.auxproperty auxpty,"
                + "treeentryentity.beginbookdate transmittime", new QFilter[]{nofilter, rowfilter, matfilter});
        if(proBill == null){
            this.getPageCache().remove("probill");
            return;
        }
        logger.info("成本核算参数treeentryentity.material:" + billNumF7.getLong("material") + "，工单：" + proBill);
        this.getModel().setValue("auxpty",Long.valueOf(proBill.getLong("auxpty")));
        DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(billNumF7.get("material"),"bd_material");
        // bomversion is set only when the material uses versions. It takes the version of the
        // row's BOM when its id is positive; otherwise the field is set to null.
        if (BomRouterHelper.isEnableMatversion(mat)) {
            DynamicObject bom = null;
            if(proBill.getLong("bom") > 0){
                bom = BusinessDataServiceHelper.loadSingle(proBill.get("bom"), "pdm_mftbom");
            }
            Object bomVer = Optional.ofNullable(bom).map(s->s.get("version")).orElse(null);
            this.getModel().setValue("bomversion",bomVer);
        }
        this.getModel().setValue("srcbilltype",proEntity);
        // Both the book date and the create time come from the order row's begin book date.
        this.getModel().setValue("bookdate",proBill.getDate("transmittime"));
        this.getModel().setValue("createtime",proBill.getDate("transmittime"));

        /**
         * 更新核算对象的编码和名称
         */
        updateNumberAndName();
        // Removing the flag comes after updateNumberAndName, so the single rebuild above covers
        // all the fields written.
        this.getPageCache().remove("probill");
    }
    
    /**
    * @Description 设置字段是否可编辑
    * @param bizTypeEnum 业务类型
    */
    private void changeViewFieldBy(CostObjectEnum bizTypeEnum) {
        // Only field enablement changes for RO, SO, PZ and FL; XM and WBS set the rule code
        // instead. Other enum values change nothing.
        switch (bizTypeEnum){
            //RO类型时，物料、物料版本、辅助属性不可编辑
            case BIZTYPE_RO:
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"material","bomversion","auxpty"});
                break;
            case BIZTYPE_SO:
                DynamicObject mat = (DynamicObject)this.getModel().getValue("material");
                // For SO, PZ and FL, bomversion is editable only when the material uses versions,
                // and auxpty only when a material is set with isuseauxpty true.
                this.getView().setEnable(Boolean.valueOf(BomRouterHelper.isEnableMatversion(mat)), new String[]{"bomversion"});
                this.getView().setEnable(Boolean.valueOf(mat != null && mat.getBoolean("isuseauxpty")), new String[]{"auxpty"});
                break;
            case BIZTYPE_PZ:
            case BIZTYPE_FL:
                DynamicObject mat2 = (DynamicObject)this.getModel().getValue("material");
                this.getView().setEnable(Boolean.valueOf(BomRouterHelper.isEnableMatversion(mat2)), new String[]{"bomversion"});
                this.getView().setEnable(Boolean.valueOf(mat2 != null && mat2.getBoolean("isuseauxpty")), new String[]{"auxpty"});
                break;
            case BIZTYPE_XM:
                this.getModel().setValue("rule","RULE_SP");
                break;
            case BIZTYPE_WBS:
                this.getModel().setValue("rule","RULE_WBS");
                break;
        }
    }

    /**
    * @Description 物料变化
    * @param mat 物料
    */
    private void updateByMaterial(DynamicObject mat){

        // bomversion and auxpty are cleared in both branches, because values picked for the old
        // material do not fit the new one; only their enablement differs.
        if (!BomRouterHelper.isEnableMatversion(mat)) {
            this.getModel().setValue("bomversion",null);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"bomversion"});
        } else {
            this.getModel().setValue("bomversion",null);
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"bomversion"});
        }
        //辅助属性

        if (mat != null && mat.getBoolean("isuseauxpty")) {
            this.getModel().setValue("auxpty",null);
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"auxpty"});
        } else {
            this.getModel().setValue("auxpty",null);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
        }
        // The aggregation group depends on the material, so it is cleared before the codes are
        // rebuilt.
        this.getModel().setValue("productgroup",null);
        updateNumberAndName();
    }

    /**
    * @Description 根据源单编号、源单分录、编码配置规则、核算维度等设置编码和名称
    */
    private void updateNumberAndName(){
        // Builds a base segment from the rule's objruleass (or objrulenameass for the name) plus
        // the cost center or, for XM and WBS, the project, then adds parts by biztype. For example
        // ass "A", cost center "CC01", RO, srcNum "MO1", srcRow "2" gives "A-CC01-MO1-2", before
        // setBillNo adds any material parts.
        logger.info("成本核算对象更新编号，名称开始");
        DynamicObject mainData = this.getModel().getDataEntity(true);
        String bizType = mainData.getString("biztype");
        String srcNum = mainData.getString("srcbillnumber");
        String srcRow = mainData.getString("srcbillrow");
        logger.info("成本核算对象参数获取：bizType:" + bizType
                + ",srcNum:" + srcNum
                + ",srcRow:" + srcRow);
        DynamicObject costCenter = (DynamicObject)mainData.getDynamicObject("costcenter");
        DynamicObject org = (DynamicObject)mainData.getDynamicObject("org");
        DynamicObject costAccount = (DynamicObject)mainData.getDynamicObject("costaccount");
        // Without an org, or without a matching rule, billno and name stay as they are.
        if (org==null){
            logger.info("核算组织不能为空");
            return;
        }
        DynamicObject objectRule = CostObjectHelper.getRuleBy(org.getPkValue(),costAccount==null ? 0L:costAccount.getPkValue(),
                costCenter==null ? 0L:costCenter.getPkValue(),this.getView().getFormShowParameter().getAppId());
        if (objectRule == null){
            logger.info("成本核算没有获取到对应规则");
            return;
        }
        DynamicObject bomversion = (DynamicObject)this.getModel().getValue("bomversion");
        DynamicObject auxpty = (DynamicObject)this.getModel().getValue("auxpty");
        // rulenumberext and rulenameext are comma-separated code lists; setBillNo and setBillName
        // look for their own codes in them.
        String[] ruleNumberExt = objectRule.getString("rulenumberext").split(",");
        String[] ruleNameExt = objectRule.getString("rulenameext").split(",");
        String ass = objectRule.getString("objruleass");
        String nameAss = objectRule.getString("objrulenameass");
        if(CostObjectEnum.BIZTYPE_XM.getValue().equals(bizType) ||
                CostObjectEnum.BIZTYPE_WBS.getValue().equals(bizType)){
            DynamicObject project = (DynamicObject)mainData.getDynamicObject("projectnumber");
            // XM and WBS records need a project, and all others need a cost center; when it is
            // missing the codes are not rebuilt.
            if(project == null){
                return;
            }
            //项目作为核算编码组成部分
            ass = StringUtils.isNotEmpty(ass)?(ass + "-" + project.getString("number")):project.getString("number");
            nameAss = StringUtils.isNotEmpty(nameAss)?(nameAss + "-" + project.getLocaleString("name").getLocaleValue()):project.getLocaleString("name").getLocaleValue();
        }else{
            if(costCenter == null){
                return;
            }
            //成本中心作为核算编码组成部分
            ass = StringUtils.isNotEmpty(ass)?(ass + "-" + costCenter.getString("number")):costCenter.getString("number");
            nameAss = StringUtils.isNotEmpty(nameAss)?(nameAss + "-" + costCenter.getLocaleString("name").getLocaleValue()):costCenter.getLocaleString("name").getLocaleValue();
        }
        DynamicObject mat = (DynamicObject) mainData.getDynamicObject("material");
        switch (CostObjectEnum.getEnumByValue(bizType)){
            //RO：-源单编号-源单明细行号
            case BIZTYPE_RO:
                String billNo = ass  + "-" + srcNum + "-" + srcRow;
                String billName = nameAss + "-" + srcNum + "-" + srcRow;

                setBillNo(billNo,ruleNumberExt,mat);
                setBillName(billName,ruleNameExt,mat);
                break;
            // SO needs a material. For example "A-CC01" with material M100 and producenum "P1"
            // gives "A-CC01-M100-P1". A null producenum still adds a trailing "-".
            case BIZTYPE_SO:
                if(mat==null){
                    return;
                }
                billNo = ass + "-" + mat.getString("number");
                billName = nameAss +  "-" + mat.getString("name");

                String produceNumber =mainData.getString("producenum");
                produceNumber=produceNumber==null?"":produceNumber;
                billNo += "-" +produceNumber;
                billName += "-" +produceNumber;
                // With auxpty set, setBillByAuxty appends the property segments and then srcNum;
                // without it, srcNum is appended here when present.
                if(auxpty != null){
                    setBillByAuxty(billNo,billName,objectRule,mat,auxpty,srcNum);
                }else{
                    if (!CadEmptyUtils.isEmpty(srcNum)){
                        billNo += "-" +srcNum;
                        billName += "-" +srcNum;
                    }
                    setBillNo(billNo,ruleNumberExt,mat);
                    setBillName(billName,ruleNameExt,mat);
                }
                break;
            case BIZTYPE_PZ:
            case BIZTYPE_FL:
                    if(mat==null){
                        return;
                    }
                    billNo = ass  + "-" + mat.getString("number");
                    billName = nameAss + "-" + mat.getString("name");

                    // PZ and FL add the BOM version number to both the code and the name, for
                    // example "A-CC01-M100-V1".
                    if(bomversion!=null){
                        billNo += "-" + bomversion.getString("number");
                        billName += "-" +  bomversion.getString("number");
                    }

                    if(auxpty!=null){
                        setBillByAuxty(billNo,billName,objectRule,mat,auxpty,srcNum);
                    }else{
                        setBillNo(billNo,ruleNumberExt,mat);
                        setBillName(billName,ruleNameExt,mat);

                    }
                break;
            //项目
            case BIZTYPE_XM:
                // XM codes are only the rule segment plus the project.
                billNo = ass;
                billName = nameAss;

                setBillNo(billNo,ruleNumberExt,mat);
                setBillName(billName,ruleNameExt,mat);
                break;
            //WBS
            case BIZTYPE_WBS:
                DynamicObject wbs = (DynamicObject)mainData.getDynamicObject("wbs");
                // A missing WBS still adds "-", leaving an empty last segment.
                billNo = ass + "-" + (wbs == null ? "" : wbs.getString("number"));
                billName = nameAss + "-" + (wbs == null ? "" : wbs.getString("name"));

                setBillNo(billNo,ruleNumberExt,mat);
                setBillName(billName,ruleNameExt,mat);
                break;
        }

    }

    private void setBillByAuxty(String billNo, String billName, DynamicObject objectRule, DynamicObject mat, DynamicObject auxpty, String srcNum) {
        // Only auxiliary properties flagged isaffectprice on the material's auxptyentry rows are
        // used. If there are none, the method returns without writing billno or name, so the
        // previous codes remain.
        Set<Long> auxptyIdSet = new HashSet<>(16);
        DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
        for(DynamicObject price : auxptyEntries){
            Long auxptyId = price.getLong("auxpty.id");
            if(price.getBoolean("isaffectprice")){
                auxptyIdSet.add(auxptyId);
            }
        }
        if(CadEmptyUtils.isEmpty(auxptyIdSet)){
            return;
        }
        // Reads the value at index 1 of auxpty as a JSON string whose keys are each property's
        // flexfield and whose values are ids of the value records.
        String auxStr =(String)auxpty.get(1);
        JSONObject auxptyJsonObject = (JSONObject) JSON.parse(auxStr);
        DynamicObject[] auxproperty = BusinessDataServiceHelper.load("bd_auxproperty", "number,name,flexfield,valuesource", new QFilter[]{new QFilter("id", "in", auxptyIdSet)});
        StringBuilder auxptyNumberStr = new StringBuilder();
        StringBuilder auxptyNameStr = new StringBuilder();
        for(DynamicObject aux : auxproperty){
            String flexfield = aux.getString("flexfield");
            String auxNumber = aux.getString("number");
            String auxName = aux.getString("name");
            String entity = aux.getString("valuesource.number");
            // Only Long or Integer JSON values are used. Any other type, or a missing key, leaves
            // 0 and that property is skipped.
            Long auxptyValue = 0L;
            if (auxptyJsonObject.get(flexfield) instanceof Long){
                auxptyValue = auxptyJsonObject.getLong(flexfield);
            }else if (auxptyJsonObject.get(flexfield) instanceof Integer){
                auxptyValue = Long.valueOf(auxptyJsonObject.get(flexfield).toString());
            }
            if (!CadEmptyUtils.isEmpty(auxptyValue)){
                setAuxtyNumberAndNameStr(auxptyNumberStr, auxNumber, auxptyNameStr, auxName, auxptyValue, entity);
            }
        }

        if(!CadEmptyUtils.isEmpty(auxptyNumberStr.toString())){
            billNo = billNo.concat("-").concat(auxptyNumberStr.toString());
        }
        if(!CadEmptyUtils.isEmpty(auxptyNameStr.toString())){
            billName = billName.concat("-").concat(auxptyNameStr.toString());
        }
        // The source bill number comes after the property segments, for example
        // "A-CC01-M100-P1-COLOR-RED-MO1".
        if (!CadEmptyUtils.isEmpty(srcNum)){
            billNo += "-" +srcNum;
            billName += "-" +srcNum;
        }
        String[] ruleNumberExt = objectRule.getString("rulenumberext").split(",");
        String[] ruleNameExt = objectRule.getString("rulenameext").split(",");
        setBillNo(billNo,ruleNumberExt,mat);
        setBillName(billName,ruleNameExt,mat);
    }

    /**
     * Loads the value record from the property's valuesource entity. If none is found nothing is
     * appended. Otherwise "number-valueNumber" is added, with a "-" separator when the builder
     * already has content: "" plus COLOR and RED gives "COLOR-RED", then SIZE and L gives
     * "COLOR-RED-SIZE-L".
     */
    private void setAuxtyNumberAndNameStr(StringBuilder auxptyNumberStr, String auxNumber, StringBuilder auxptyNameStr, String auxName, Long auxptyValue, String entity) {
        QFilter filter = new QFilter("id", "=", auxptyValue);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entity, "number,name", new QFilter[] {filter});
        if(dynamicObject == null){
            return;
        }
        if(!CadEmptyUtils.isEmpty(auxptyNumberStr.toString())){
            auxptyNumberStr.append("-");
            auxptyNumberStr.append(auxNumber);
        }else{
            auxptyNumberStr.append(auxNumber);
        }
        if (!CadEmptyUtils.isEmpty(auxptyNameStr.toString())) {
            auxptyNameStr.append("-");
            auxptyNameStr.append(auxName);
        } else {
            auxptyNameStr.append(auxName);
        }
        auxptyNumberStr.append("-");
        auxptyNumberStr.append(dynamicObject.getString("number"));
        auxptyNameStr.append("-");
        auxptyNameStr.append(dynamicObject.getString("name"));
    }

    private void setBillNo(String billNo,String[] ruleNumberExt,DynamicObject mat){
        // Material parts are added only when the rule lists their code and the material has that
        // value, with the number (CR_CPBM) before the model number (CR_GGXH). For example "A-CC01"
        // with both gives "A-CC01-M100-X1".
        if(mat!=null && Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(mat.getString("number"))){
            billNo += "-" + mat.getString("number");
        }
        if(mat!=null && Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(mat.getString("modelnum"))){
            billNo += "-"  + mat.getString("modelnum");
        }
        this.getModel().setValue("billno",billNo);
        // updateView pushes the new code to the client, since the model write alone is not shown
        // right away.
        this.getView().updateView("billno");
    }

    private void setBillName(String billName,String[] ruleNameExt,DynamicObject mat){
        // Works like setBillNo, with the name codes CRN_CPMC (material name) and CRN_GGXH (model
        // number), appended in that order.
        if(mat!=null && Arrays.asList(ruleNameExt).contains("CRN_CPMC") && !CadEmptyUtils.isEmpty(mat.getString("name"))){
            billName += "-" +  mat.getString("name");
        }
        if(mat!=null && Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(mat.getString("modelnum"))){
            billName += "-" +  mat.getString("modelnum");
        }
        this.getModel().setValue("name",billName);
        this.getView().updateView("name");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After save or submit only auxpty is redrawn. ficlose and fiunclose redraw the whole view
        // and run refresh, reloading the record after the operation.
        if("save".equals(e.getOperateKey()) || "submit".equals(e.getOperateKey())){
            this.getView().updateView("auxpty");
        }else if("ficlose".equals(e.getOperateKey()) || "fiunclose".equals(e.getOperateKey())){
            this.getView().updateView();
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        switch (e.getItemKey()) {
            case "uplook":
                // probill holds the F7 row id saved by updateByProBill; the entity is chosen by
                // sotype and isoutsource the same way.
                Object proBillEntryId = this.getModel().getDataEntity().get("probill");
                Boolean isOutSource = (Boolean) getModel().getDataEntity().get("isoutsource");
                String soType = (String)this.getModel().getDataEntity().get("sotype");;
                String proBillEntity ="";
                if (CostObjectEnum.SOTYPE_PPB.getValue().equals(soType)) {
                    proBillEntity = "prop_mftorder";
                } else if (isOutSource) {
                    proBillEntity = "om_mftorder";
                } else {
                    proBillEntity = "pom_mftorder";
                }
                // A record with no linked order shows a tip and does not look anything up.
                if (proBillEntryId == null) {
                    this.getView().showTipNotification(ResManager.LoadKDString(
                            ResManager.loadKDString("没有关联的数据。", "CostObjectEditPlugin_6", "macc-cad-formplugin",new Object[0]),
                            "CostObjectEditPlugin_0"));
                    return;
                }
                Set<Long> proBillEntryIds = new HashSet<>();
                // The stored id is parsed to Long from its text form and passed as a one-element
                // set to the source lookup.
                proBillEntryIds.add(Long.parseLong(proBillEntryId.toString()));
                CostObjectHelper.uplookBySource(this.getView(),proBillEntryIds,proBillEntity);
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否隐藏显示制造组织
     */
    private void changManuorgStatus() {
        // Sets manuorg visibility only, shown when the org runs multiple factories; unlike
        // afterBindData it does not change whether the field is required. The org's primary key is
        // cast straight to Long.
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        //核算组织启用多工厂时，制造组织可见，否则隐藏
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
        return;
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        //根据当前应用设置ispct字段
        String appid = this.getView().getFormShowParameter().getAppId();

        // Every imported row gets ispct set from the current app, matching what afterCreateNewData
        // does for records entered on the form.
        Map<String, Object> sourceData =  e.getSourceData();
        sourceData.put("ispct", Boolean.valueOf("pct".equals(appid)));
    }
}
