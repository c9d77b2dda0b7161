/*
 * Collects the inputs for a standard cost roll-up, checks them, and starts either a legality check
 * or the calculation itself. Header fields (cost type, date, calc way, rule plan, BOM and route
 * rules) and the "matentry" rows (material or material group plus auxiliary property, config code,
 * track number, project, lot and WBS) are kept consistent by propertyChanged and by F7 filters
 * added in registerListener. Choosing a cost type fills default rules and caches production orgs
 * and per-org parameters ("productOrgs", "stdCalcParamMap") in the page cache. Row edits and the
 * validators read those cached values. The "dochecking" and "calculate" operations run the same
 * chain of validators. Each then builds a StandCostCalcParam with buildCalcParam and opens a check
 * or progress form.
 */
package kd.macc.cad.formplugin.calc;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 标准成本卷算表单插件
 */
public class StandCostCalPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Used only by doCalc, to log an exception raised while the run is being prepared.
     */
    protected static final Log logger = LogFactory.getLog(StandCostCalPlugin.class);

    /**
     * Key of the clickable label; click compares the event source against it to open the material
     * filter form.
     */
    private static final String LABELAP = "labelap";
    /**
     * Written to "bomrule" (and the next constant to "routerule") by updateBomRouteRule when the
     * form has no cost type.
     */
    private static final Long DEFAULT_BOMRULESETTINGID = 0L;
    private static final Long DEFAULT_ROUTERULESETTINGID = 0L;

    /**
     * Per-form cache of computed "matcalcprop" values. The BOM-rule path of updateMatInfo keys it
     * by material masterid alone; the other path keys it by the full '@'-joined dimension string.
     * Repeat edits of the same row values therefore skip the database lookup.
     */
    private Map<String, String> matPropertyMap = Maps.newHashMap();

    /**
     * Set only while onCalcWayChanged writes "iscalccurlevel", so that onCalcCurLevelChanged does
     * not push "calcway" back to "cur" during that write.
     */
    private boolean suppressCalcWaySync = false;

    /**
     * Adds toolbar and label listeners, then gives each base-data field a before-F7 hook. Most
     * hooks refuse to open when no cost type is chosen, and they narrow the list using the cost
     * type, the current row or the other rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners("matgrouptbar", "mattbar", "toolbarap");
        this.addClickListeners("labelap");
        //是否仅配置品
        Boolean configMat = (Boolean) this.getModel().getValue("configmat");
        BasedataEdit mat = (BasedataEdit)this.getControl("matnumber");
        // Material picker: lists materials across organisations, restricted by the current row's
        // config code or track number and, in the "sca" app, by the config-material flag.
        mat.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.setCustomParam("isShowAllNoOrg","true");

            ListFilterParameter filterParameter = param.getListFilterParameter();
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if(costtype==null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。", "StandCostCalPlugin_5", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Only the row that has focus in "matentry" is used to look up its config code and
            // track number.
            int index = this.getModel().getEntryCurrentRowIndex("matentry");
            DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode",index);
            DynamicObject tracknumber = (DynamicObject) this.getModel().getValue("tracknumber",index);
            // When either dimension is present, the materials are limited to those
            // ConfigTrackHelper returns, with 0 passed for a missing dimension. An empty result
            // adds no id filter.
            if(configuredcode!=null||tracknumber!=null) {

                Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredcode==null?0l:configuredcode.getLong("id"),
                        tracknumber==null?0l:tracknumber.getLong("id"));
                if (!CadEmptyUtils.isEmpty(materialBySalOrder)) {
                    filterParameter.getQFilters().add(new QFilter("id", "in", materialBySalOrder));
                }
            }

            // sca应用下按是否仅配置品过滤物料的配置属性
            if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
                if(configMat){
                    filterParameter.getQFilters().add(new QFilter("configproperties", "=", "2")); // 配置品
                } else{
                    filterParameter.getQFilters().add(new QFilter("configproperties", "!=", "2"));
                }
            }
        });


        BasedataEdit configCode = (BasedataEdit)this.getControl("configuredcode");
        // Config-code picker: needs a cost type; with no material on the current row it opens with
        // no extra filter rather than cancelling.
        configCode.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if(costtype==null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。", "StandCostCalPlugin_5", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            int index = this.getModel().getEntryCurrentRowIndex("matentry");
            DynamicObject matObj = (DynamicObject)this.getModel().getValue("matnumber",index);
            if(matObj==null){
                return;
            }
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // 按物料查询可选的配置号
            List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));
            if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                qList.add(new QFilter("id", "in", configCodeIds));
            }

        });

        BasedataEdit matgroupStd = (BasedataEdit)this.getControl("matgroupstd");
        matgroupStd.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if(costtype==null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。", "StandCostCalPlugin_5", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Material-group standards are limited to those the "bd" service returns for
            // "bd_material" and the cost type's creating organisation.
            List<Long> createOrgIds = new ArrayList<>(1);
            createOrgIds.add(costtype.getLong("createorg.id"));
            Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                    "getGroupStandardByOrgs",
                    new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
            QFilter idFilter = new QFilter("id", "in", ids);
            ListFilterParameter listFilterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });

        BasedataEdit matgroup = (BasedataEdit)this.getControl("matgroup");
        // Material-group picker needs both a cost type and a group standard, because the service
        // filter is built from the creating org and the standard's primary key.
        matgroup.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if(costtype==null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。", "StandCostCalPlugin_5", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            DynamicObject matgroupstd = (DynamicObject) this.getModel().getValue("matgroupstd");
            if(matgroupstd==null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写物料分类标准。", "StandCostCalPlugin_6", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            List<Long> createOrgIds = new ArrayList<Long>(1);
            createOrgIds.add(costtype.getLong("createorg.id"));

            QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                    "getGroupByOrgs",
                    new Object[]{"bd_material", createOrgIds, matgroupstd.getPkValue(), true});

            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            // Groups already entered on any row, including the current one, are gathered so the
            // "not in" filter below stops the same group being chosen twice.
            List<Long> selectedMatGroups = new ArrayList<>();
            DynamicObjectCollection matinfos = getModel().getEntryEntity("matentry");
            for(int index = 0; index < matinfos.size(); index++){
                DynamicObject rowobject = matinfos.get(index);
                DynamicObject matitem = (DynamicObject) rowobject.get("matgroup");
                if(matitem!=null){
                    selectedMatGroups.add(matitem.getLong("id"));
                }
            }
            qFilters.add(new QFilter("id", "not in", selectedMatGroups));

            // setCustomParams sets the whole custom-parameter map to the "useOrgs" list;
            // "groupStandard" is added to it afterwards.
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs",createOrgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", matgroupstd.getPkValue());

            ((ListShowParameter)evt.getFormShowParameter()).setF7ClickByFilter(false);
        });

        BasedataEdit costTypeEdit = (BasedataEdit)this.getControl("costtype");
        // Cost-type picker: drops the fixed actual-cost type, keeps only simulated types, and adds
        // the function-authorisation filter when CostTypeHelper returns one.
        costTypeEdit.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            //过滤实际成本类型
            QFilter actualCostIdFilter = new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
            filters.add(actualCostIdFilter);
            //过滤模拟成本
            QFilter typeFilter = new QFilter("type", "=", CostTypePtyEnum.SIMULATED.getValue());
            filters.add(typeFilter);
            //存在职能授权，添加职能授权过滤
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if(baseDataFilter != null){
                filters.add(baseDataFilter);
            }
        });

        // Rule-plan picker: the id list always holds DELRULEPLAN_ID, so that plan stays selectable
        // even without a cost type or any enabled plan.
        BasedataEdit rulePlanEdit = (BasedataEdit)this.getControl("ruleplan");
        rulePlanEdit.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<Long> ids = new ArrayList<>(10);
            ids.add(PriceRuleConstants.DELRULEPLAN_ID);

            //所选成本类型所维护规则
            long costTypeId = getModel().getDataEntity().getLong("costtype.id");
            if(!CadEmptyUtils.isEmpty(costTypeId)){
                QFilter filter = new QFilter("costtype", "=", costTypeId);
                filter.and("enable", "=", true);
                DynamicObjectCollection objects = QueryServiceHelper.query("cad_calcruleplan", "id", new QFilter[]{filter});
                for(DynamicObject object : objects){
                    ids.add(object.getLong("id"));
                }
            }
            filterParameter.getQFilters().add(new QFilter("id", "in", ids));
        });


        // BOM-rule picker offers enabled rules of the chosen cost type or of cost type 0. With no
        // cost type the id list stays empty and the "in" filter is built from that empty list.
        BasedataEdit bomRule = (BasedataEdit)this.getControl("bomrule");
        bomRule.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<Long> ids = new ArrayList<>(10);
            long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
            if(!CadEmptyUtils.isEmpty(costTypeId)){
                QFilter filter = new QFilter("costtype", "=", costTypeId);
                filter.or(new QFilter("costtype", "=", 0L));
                QFilter statusFilter = new QFilter("enable", "=", true);

                DynamicObjectCollection objects = QueryServiceHelper.query("cad_bomrulesetting", "id", new QFilter[]{filter, statusFilter});
                for(DynamicObject object : objects){
                    ids.add(object.getLong("id"));
                }
            }
            filterParameter.getQFilters().add(new QFilter("id", "in", ids));
        });

        // Route-rule picker follows the same rule as the BOM-rule picker, against
        // "cad_routerulesetting".
        BasedataEdit routeRule = (BasedataEdit)this.getControl("routerule");
        routeRule.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter  filterParameter = param.getListFilterParameter();
            List<Long> ids = new ArrayList<>(10);
            long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
            if(!CadEmptyUtils.isEmpty(costTypeId)){
                QFilter filter = new QFilter("costtype", "=", costTypeId);
                filter.or(new QFilter("costtype", "=", 0L));
                QFilter statusFilter = new QFilter("enable", "=", true);

                DynamicObjectCollection objects = QueryServiceHelper.query("cad_routerulesetting", "id", new QFilter[]{filter, statusFilter});
                for(DynamicObject object : objects){
                    ids.add(object.getLong("id"));
                }
            }
            filterParameter.getQFilters().add(new QFilter("id", "in", ids));
        });
    }

    /**
     * Shows or hides the record-name fields before data is displayed, from the current
     * "issaverecord" value.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setRecordNameEnable();
    }

    /**
     * In the "aca" app the config-material fields are always hidden. Elsewhere, config-material
     * mode shows config code and track number and hides the archive fields, and normal mode does
     * the reverse.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //aca应用下隐藏配置品相关字段
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, "configmat", "configuredcode","tracknumber");
        } else {
            Boolean configMat = (Boolean) this.getModel().getValue("configmat");
            if (configMat != null && configMat) {
                this.getView().setVisible(true,"configuredcode","tracknumber");
                this.getView().setVisible(false, "issaverecord", "recordname","isautoreplacerecord");
            } else {
                this.getView().setVisible(false,"configuredcode","tracknumber");
                this.getView().setVisible(true, "issaverecord");
            }
        }

        // Defaults an empty calc way to "cur", the same value buildCalcParam falls back to.
        String calcway = (String) getModel().getValue("calcway");
        if (calcway == null){
            getModel().setValue("calcway", "cur");
        }
        
        //是否仅配置品
        Boolean configMat = (Boolean) this.getModel().getValue("configmat");
        // Config-material mode keeps "calcway" locked, in line with the "configmat" branch of
        // propertyChanged, which forces it to "cur".
        if (configMat != null && configMat) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "calcway" });
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[] { "calcway" });
        }

        // Full roll-up needs no material range, so the range-setting panel is disabled, as
        // onCalcWayChanged also does.
        if("full".equals(this.getModel().getValue("calcway"))){
        	this.getView().setEnable(Boolean.valueOf(false), new String[] { "setmatpan" });
        }
        
        // The background parameter is read once per page with a default of "1". updateMatInfo
        // reads it from the page cache and only fills "matcalcprop" when the value is exactly "1".
        String updateMatInfo = CadBgParamUtils.getCadBgParamForString("updateMatInfo", "1");
        this.getPageCache().put("updateMatInfo", updateMatInfo);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // Opens the material filter form as a modal dialog, passing the current user id and the
        // close-callback key "matfilter".
        if(LABELAP.equals(source.getKey())){
        	FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cad_stdcalcmatfilter");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "matfilter"));
            fsp.setCustomParam("user",RequestContext.get().getUserId());
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        // Any calc way other than "full" needs at least one row. The check is only that the entry
        // is not empty; whether the rows actually name a material or group is decided later by
        // setScopeType.
        if("dochecking".equals(operateKey) || "calculate".equals(operateKey)){
        	String calcway = (String) getModel().getValue("calcway");
        	if(!"full".equals(calcway)){
        		DynamicObjectCollection matentry = getModel().getEntryEntity("matentry");
                 if(matentry==null || matentry.isEmpty()){
                	 this.getView().showTipNotification(ResManager.loadKDString("当前卷算模式不是“全量卷算”，请录入卷算范围", "StandCostCalPlugin_21", "macc-cad-formplugin"));
                     args.setCancel(true);
                     return;  
                 }
        	}
        }
        // Validator failures inside doCheck and doCalc show a notification and return; args is
        // cancelled only by the empty-range check above.
        switch (operateKey){
            case "dochecking":
                doCheck();
                break;
            case "calculate":
                doCalc();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is used, with its row index, so every branch works on a
        // single row.
        Object newValue = changeSet[0].getNewValue(); //新值
        int rowIndex = changeSet[0].getRowIndex();
        // Read before the switch, so it reflects the BOM rule as it stood before this change.
        boolean isStartBomRouteRule = isStartBomRule();
        switch (key){
            // A new material clears the row's dependent dimensions and recomputes "matcalcprop".
            // Material and material group are exclusive on a row: the group cell stays locked
            // while a material is set and unlocks when the material is cleared.
            case "matnumber":
                this.clearMatInfo(rowIndex);
                this.updateMatInfo(rowIndex);
                this.setExpandConfigVisible();
                this.getView().setEnable(Boolean.FALSE, rowIndex, "matgroup");
                DynamicObject mat = (DynamicObject)newValue;
                if(mat==null){
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "matgroup");
                }
                break;
            // Choosing a group locks the material and its dimension cells on that row; clearing
            // the group unlocks them together with "wbs".
            case "matgroup":
                this.getView().setEnable(Boolean.FALSE, rowIndex, "matnumber","auxprop", "configuredcode","tracknumber","lot","project");
                DynamicObject matgroup = (DynamicObject)newValue;
                if(matgroup==null){
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "matnumber","auxprop", "configuredcode","tracknumber","lot","project","wbs");
                }
                break;
            // A config code can bring in its material first. The dimension-based lookup runs only
            // without a BOM rule, because with a rule updateMatInfo keys the value on the material
            // alone.
            case "configuredcode":
                this.setMaterialByConfigCode(rowIndex);
                if(!isStartBomRouteRule){
                    this.updateMatInfo(rowIndex);
                }
                break;
            // These dimensions are part of the lookup key in updateMatInfo, so each change repeats
            // the lookup when no BOM rule is chosen. A set value also locks the group cell.
            case "tracknumber":
            case "auxprop":
            case "lot":
            case "project":
                if(!isStartBomRouteRule){
                    this.updateMatInfo(rowIndex);
                }
                this.getView().setEnable(Boolean.FALSE, rowIndex, "matgroup");
                DynamicObject matDim = (DynamicObject)newValue;
                if(matDim==null){
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "matgroup");
                }
                break;
            // A WBS value also changes isWBSCal, which feeds the visibility of "expandconfig".
            case "wbs":
                if(!isStartBomRouteRule){
                    this.updateMatInfo(rowIndex);
                }
                this.getView().setEnable(Boolean.FALSE, rowIndex, "matgroup");
                DynamicObject wbs = (DynamicObject)newValue;
                if(wbs==null){
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "matgroup");
                }
                this.setExpandConfigVisible();
                break;
            // Order matters here. setProduceOrgs tests isStartBomRule, so "bomrule" must already
            // hold the new default. updateProcessInfo then caches "stdCalcParamMap" for the
            // validators and buildCalcParam.
            case "costtype":
                this.updateRulePlan();
                this.updateBomRouteRule();
                this.setProduceOrgs();
                this.updateProcessInfo();
                break;
            case "iscalccurlevel":
                onCalcCurLevelChanged();
                break;
            // "calcway" and "iscalccurlevel" drive each other; suppressCalcWaySync stops the write
            // made in onCalcWayChanged from echoing back.
            case "calcway":
                onCalcWayChanged();
                break;
            case "issaverecord":
                this.setRecordNameEnable();
                break;
            // Turning config-material mode on forces current-level "cur" and no archive, and locks
            // those fields. Turning it off unlocks them. In both cases all rows are deleted and
            // "newentry" adds one blank row.
            case "configmat":
                Boolean configMat = (Boolean) this.getModel().getValue("configmat");
                if (configMat != null && configMat) {
                	this.getModel().setValue("iscalccurlevel", Boolean.TRUE);
                	this.getModel().setValue("calcway", "cur");
                	this.getModel().setValue("issaverecord", Boolean.FALSE);
                	this.getView().setEnable(Boolean.FALSE, new String[] { "iscalccurlevel", "calcway" });
                	this.getView().setVisible(false, "issaverecord", "recordname","isautoreplacerecord");
                	this.getView().setVisible(true,"configuredcode","tracknumber");
                } else {
                	this.getView().setEnable(Boolean.TRUE, new String[] { "iscalccurlevel", "calcway" });
                	this.getView().setVisible(true, "issaverecord");
                	this.getView().setVisible(false,"configuredcode","tracknumber");
                }
                this.getModel().deleteEntryData("matentry");
                this.getView().invokeOperation("newentry",OperateOption.create());
                this.setExpandConfigVisible();
                break;
            default:
                break;
        }
    }

    /**
     * Deleting rows can remove the last WBS row, so the "expandconfig" visibility is recomputed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        if ("deleteentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.setExpandConfigVisible();
        }
    }

    /**
    * @Description: 是否显示展开配置属性
     */
    private void setExpandConfigVisible(){
        // Shows "expandconfig" when any org of the cost type has "stdcalcbyroute" true, or when
        // some row has a WBS and config-material mode is off. The loop stops at the first org
        // whose flag is true.
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");

        Boolean stdCalcByRoute = Boolean.FALSE;
        if(costType != null){
            Map<Long, Map<String, Boolean>> stdCalcParamMap = ProcessCostHelper.getStdCalcParamMap(costType.getLong("id"), getView().getFormShowParameter().getAppId());
            Iterator<Map.Entry<Long, Map<String, Boolean>>> it = stdCalcParamMap.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<Long, Map<String, Boolean>> mapEntry = it.next();
                Map<String, Boolean> value = mapEntry.getValue();
                if(stdCalcByRoute){
                    break;
                }
                stdCalcByRoute = value.get("stdcalcbyroute") == null ? Boolean.FALSE : value.get("stdcalcbyroute");
            }
        }
        // Example: no org with the route flag, one WBS row and "configmat" false, so the second
        // condition holds and the field is shown. The cast unboxes "configmat", which
        // afterBindData does not default.
        if(!stdCalcByRoute && !(this.isWBSCal() && !((boolean) this.getModel().getValue("configmat")))){
            this.getView().setVisible(false, "expandconfig");
        }else{
            this.getView().setVisible(true, "expandconfig");
        }
    }

    /**
     * 根据选择的成本类型初始化标准加工费属性
     */
    private void updateProcessInfo() {
        // Applies the same "expandconfig" rule as setExpandConfigVisible and also stores the
        // per-org parameter map in the page cache. With no cost type it returns and leaves both
        // the old cache entry and the visibility unchanged.
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if(costType == null){
            return;
        }
        Map<Long, Map<String, Boolean>> stdCalcParamMap = ProcessCostHelper.getStdCalcParamMap(costType.getLong("id"), getView().getFormShowParameter().getAppId());
        Boolean stdCalcByRoute = Boolean.FALSE;
        Iterator<Map.Entry<Long, Map<String, Boolean>>> it = stdCalcParamMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<Long, Map<String, Boolean>> mapEntry = it.next();
            Map<String, Boolean> value = mapEntry.getValue();
            if(stdCalcByRoute){
                break;
            }
            stdCalcByRoute = value.get("stdcalcbyroute") == null ? Boolean.FALSE : value.get("stdcalcbyroute");
        }

        this.getView().setVisible(stdCalcByRoute || (this.isWBSCal() && !((boolean) this.getModel().getValue("configmat"))), "expandconfig");
        // JSON keeps map keys as strings, so readers of "stdCalcParamMap" treat the org ids as
        // String keys and parse them when needed.
        this.getPageCache().put("stdCalcParamMap", SerializationUtils.toJsonString(stdCalcParamMap));
    }

    /**
     * 缓存卷算所用的生产组织
     */
    private void setProduceOrgs(){
        // Production orgs are cached only when a BOM rule is chosen or a row uses tracking.
        // Otherwise it returns and keeps any list cached earlier. The list depends on the calc
        // date held at the moment the cost type changes.
        long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
        Date calcdate = (Date) this.getModel().getValue("calcdate");
        boolean isStartBomRouteRule = isStartBomRule();
        if((!isStartBomRouteRule) && !this.isTrackNumCal()){
            return;
        }
        List<Long> productOrgs = new ArrayList<>(10);
		// In "aca" the orgs come from the user's permitted orgs under the cost type's creating
		// org; a missing cost type passes 0. Other apps ask StdCalculateHelper with the cost type
		// and calc date.
		if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
			DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "createorg");
			productOrgs.addAll(ImportServiceHelper.getUserHasPermOrgs(costType == null ? 0L:costType.getLong("createorg.id"), "04"));
		} else {
			productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, calcdate));
		}
        this.getPageCache().put("productOrgs", SerializationUtils.toJsonString(productOrgs));
    }

    /**
     * 设置成本计算方案
     */
    private void updateRulePlan(){
        // Selects the cost type's enabled default plan, falling back to DELRULEPLAN_ID when there
        // is no cost type or no such plan.
        long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
        if(CadEmptyUtils.isEmpty(costTypeId)){
            this.getModel().setValue("ruleplan", PriceRuleConstants.DELRULEPLAN_ID);
        }else{
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and("enable", "=", true);
            filter.and("default", "=", true);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calcruleplan", "id", new QFilter[]{filter});
            if(dynamicObject==null){
                this.getModel().setValue("ruleplan", PriceRuleConstants.DELRULEPLAN_ID);
            }else{
                this.getModel().setValue("ruleplan", dynamicObject.getLong("id"));
            }
        }
    }

    /**
     * 设置BOM规则&&工艺路线规则
     */
    private void updateBomRouteRule() {
        // With no cost type both rules get the default id 0. Otherwise each rule type takes the
        // cost type's enabled default rule, then an enabled default rule with cost type 0, and is
        // left empty when neither exists.
        long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
        if(CadEmptyUtils.isEmpty(costTypeId)){
            this.getModel().setValue("bomrule", DEFAULT_BOMRULESETTINGID);
            this.getModel().setValue("routerule", DEFAULT_ROUTERULESETTINGID);
        }else{
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            QFilter enableFilter = new QFilter("enable", "=", true);
            QFilter defaultFilter = new QFilter("default", "=", true);
            DynamicObject bomRule = QueryServiceHelper.queryOne("cad_bomrulesetting", "id", new QFilter[]{filter, enableFilter, defaultFilter});
            // Example: cost type 42 has no default BOM rule but a shared one under cost type 0
            // exists, so the shared rule is selected.
            if(bomRule == null){
                filter = new QFilter("costtype", "=", 0L);
                bomRule = QueryServiceHelper.queryOne("cad_bomrulesetting", "id", new QFilter[]{filter, enableFilter, defaultFilter});
            }

            if(bomRule == null){
                this.getModel().setValue("bomrule", null);
            }else{
                this.getModel().setValue("bomrule", bomRule.getLong("id"));
            }

            filter = new QFilter("costtype", "=", costTypeId);
            DynamicObject routeRule = QueryServiceHelper.queryOne("cad_routerulesetting", "id", new QFilter[]{filter, enableFilter, defaultFilter});
            if(routeRule == null){
                filter = new QFilter("costtype", "=", 0L);
                routeRule = QueryServiceHelper.queryOne("cad_routerulesetting", "id", new QFilter[]{filter, enableFilter, defaultFilter});
            }

            if(routeRule == null){
                this.getModel().setValue("routerule", null);
            }else{
                this.getModel().setValue("routerule", routeRule.getLong("id"));
            }
        }
    }

    /**
     * Empties every dimension that belongs to the previous material; "wbs" and "matgroup" are left
     * unchanged.
     */
    private void clearMatInfo(int rowIndex) {
        this.getModel().setValue("matvers",null, rowIndex);
        this.getModel().setValue("auxprop",null, rowIndex);
        this.getModel().setValue("matcalcprop",null, rowIndex);
        this.getModel().setValue("configuredcode", null, rowIndex);
        this.getModel().setValue("tracknumber", null, rowIndex);
        this.getModel().setValue("lot",null, rowIndex);
        this.getModel().setValue("project",null, rowIndex);

    }

    /**
     *
     * @Description: 根据配置号带出物料
     */
    private void setMaterialByConfigCode(int rowIndex) {
        // Acts only when a config code is set and the row has no material yet, so a material the
        // user picked is never replaced.
        DynamicObject configuRedcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
        if(configuRedcode==null) {
            return;
        }
        DynamicObject mat = (DynamicObject) this.getModel().getValue("matnumber", rowIndex);
        if(mat!=null) {
            return;
        }
        // The matnumber branch of propertyChanged clears "configuredcode" through clearMatInfo, so
        // the config code id is written back after the material is set.
        Long material = configuRedcode.getLong("material.id");
        this.getModel().setValue("matnumber",material, rowIndex);
        this.getModel().setValue("configuredcode", configuRedcode.getLong("id"), rowIndex);
    }




    /**
     *
     * @Description: 根据物料行带出卷算取值
     */
    private void updateMatInfo(int rowIndex){
        // Fills the row's "matcalcprop", unless the cached background parameter turns this off.
        String updateMatInfo = this.getPageCache().get("updateMatInfo");
        if(!"1".equals(updateMatInfo)){
            return;
        }
        DynamicObject mat = (DynamicObject) this.getModel().getValue("matnumber", rowIndex);
        DynamicObject auxprop = (DynamicObject) this.getModel().getValue("auxprop", rowIndex);
        DynamicObject configuRedcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
        DynamicObject trackNumber = (DynamicObject) this.getModel().getValue("tracknumber", rowIndex);
        DynamicObject project = (DynamicObject) this.getModel().getValue("project", rowIndex);
        String lot = (String) this.getModel().getValue("lot", rowIndex);
        if(mat == null){
            return;
        }
        FlexEdit auxPropFieldEdit = (FlexEdit) this.getControl("auxprop");
        // The auxiliary-property cell is editable only when the material's "isuseauxpty" is true.
        auxPropFieldEdit.setEnable(null, (boolean) mat.getBoolean("isuseauxpty"), rowIndex);
        long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");

        // With a BOM rule the value comes from production data for the material across the cached
        // production orgs. If setProduceOrgs cached nothing, the row is left unchanged.
        boolean isStartBomRouteRule = isStartBomRule();
        if(isStartBomRouteRule){
            String attr = "";
            if(matPropertyMap.containsKey(mat.getString("masterid"))){
                attr = matPropertyMap.get(mat.getString("masterid"));
            }else{
                String productOrgs = this.getPageCache().get("productOrgs");
                if(CadEmptyUtils.isEmpty(productOrgs)){
                    return;
                }
                attr = getMatProduceInfo(SerializationUtils.fromJsonString(productOrgs, List.class), mat.getLong("masterid"));
                matPropertyMap.put(mat.getString("masterid"), attr);
            }
            this.getModel().setValue("matcalcprop", attr, rowIndex);
            return;
        }

        // Cache key is masterid@auxprop@configuredcode@tracknumber@project@lot, with "0" for an
        // empty id dimension. For example, material 1001 with config code 55 gives "1001@0@55@0@0@null".
        String key = mat.getLong("masterid") + "@"
                + (auxprop==null ? "0" : auxprop.getLong("id")) + "@"
                + (configuRedcode==null ? "0" : configuRedcode.getLong("id")) + "@"
                + (trackNumber==null ? "0" : trackNumber.getLong("id")) + "@"
                + (project==null ? "0" : project.getLong("id")) + "@"
                + lot;
        String attr = "";
        if(matPropertyMap.containsKey(key)){
            attr = matPropertyMap.get(key);
        }else{
            // Looks for an enabled bomsetting row with status "C" that matches every dimension
            // exactly, using 0 for an empty id and the raw lot value. When none matches, "B" is
            // used and cached under the key.
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and(new QFilter("material","=",mat.getLong("masterid")));
            filter.and(new QFilter("auxprop","=",auxprop == null ? 0 : auxprop.getLong("id")));
            filter.and(new QFilter("configuredcode","=",configuRedcode == null ? 0l : configuRedcode.getLong("id")));
            filter.and(new QFilter("tracknumber","=",trackNumber == null ? 0l : trackNumber.getLong("id")));

            filter.and(new QFilter("project","=",project == null ? 0l : project.getLong("id")));
            filter.and(new QFilter("lot","=",lot));

            filter.and(new QFilter("enable","=",true));
            filter.and(new QFilter("status", "=", "C"));

            DynamicObject matCalcProp = QueryServiceHelper.queryOne("cad_bomsetting", "matcalcprop", new QFilter[]{filter});
            if(matCalcProp == null){
                attr = "B";
            }else{
                attr  = matCalcProp.getString("matcalcprop");
            }
            matPropertyMap.put(key,attr);
        }
        this.getModel().setValue("matcalcprop", attr, rowIndex);
        // Only this path refreshes the cell explicitly; the BOM-rule path above returns right
        // after setValue.
        this.getView().updateView("matcalcprop", rowIndex);
    }

    /**
     * Maps the first recognised "materialattr" code in the production data to a letter. Rows with
     * other codes are skipped, and a null dataset or no match yields "B".
     */
    private String getMatProduceInfo(List<Long> productOrgs, Long id){
        Set<Long> productOrgSet = new HashSet<>(10);
        // List elements are parsed through toString, so whatever numeric type JSON gave for each
        // org id becomes a Long.
        for(Object productOrg : productOrgs){
            productOrgSet.add(Long.valueOf(productOrg.toString()));
        }

        // The DataSet is closed in the finally block even when a matching row returns early.
        DataSet matProduceInfo = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgSet, Collections.singleton(id));
        if(matProduceInfo == null){
            return "B";
        }

        try {
            while(matProduceInfo.hasNext()){
                Row row = matProduceInfo.next();
                String materialAttr = row.getString("materialattr");
                if("10030".equals(materialAttr)){
                    return "A";
                }

                if("10040".equals(materialAttr)){
                    return "B";
                }

                if("10050".equals(materialAttr)){
                    return "C";
                }

                if("10020".equals(materialAttr)){
                    return "D";
                }

            }
        } finally {
            matProduceInfo.close();
        }

        return "B"; // 未匹配到物料属性时默认取B
    }

    /**
     * @Description 执行卷算
     */
    private void doCalc() {
        // 成本类型判断
        if(!this.costTypeVilidator()){
            return;
        }

        // 核算日期判断
        if(!this.calcDateVilidator()){
            return;
        }

        //根据配置号计算
        if(!this.trackNumVilidator()){
            return;
        }

        //根据配置品计算
        if(!this.configMatQtyVilidator()){
            return;
        }

        //校验BOM规则是否填充
        if(!this.bomRuleVilidator()){
            return;
        }

        //含WBS号时校验BOM规则和工艺路线规则
        if(!this.wbsBomRouteRuleVilidator()){
            return;
        }

        // Reached only after all six validators pass, in the same order doCheck uses. An exception
        // while building the parameters or checking the mutex is logged and not shown to the user.
        DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
        try {
            this.updateProcessInfo();
            // updateProcessInfo refreshes "stdCalcParamMap" for buildCalcParam; the validators
            // above read the copy cached at the last cost-type change.
            StandCostCalcParam standCostCalcParam = buildCalcParam();
            //校验是否可以运行
            if(standCostCalcParam.getScopetype() == 0 || (!standCostCalcParam.isCalcCurLevel() && !standCostCalcParam.isTrackCalc())) {
	        	// A full-scope run, or one that is neither current-level nor tracked, calls
	        	// checkAndRequireXMutex on the "stdcalc" key for this cost type. Other runs call
	        	// only checkXMutex. A non-empty message from either stops the run before the
	        	// progress form opens.
	        	String lockErr = CalcMutexHelper.checkAndRequireXMutex("stdcalc", new HashSet<Long>(){{add(costtype.getLong("id"));}});
	        	if (StringUtils.isNotEmpty(lockErr)){
	        		this.getView().showErrorNotification(lockErr);
	        		return;
	        	}
            } else {
            	String lockErr = CalcMutexHelper.checkXMutex("stdcalc", new HashSet<Long>(){{add(costtype.getLong("id"));}});
            	if (StringUtils.isNotEmpty(lockErr)){
            		this.getView().showErrorNotification(lockErr);
            		return;
            	}
            }
            //直接弹出进度窗口
            FormShowParameter lsp = new FormShowParameter();
            // The built parameter object goes to the progress form as the custom parameter
            // "calcParam".
            lsp.setFormId("cad_taskprogresss");
            lsp.setCustomParam("calcParam",standCostCalcParam);
            lsp.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(lsp);

            // The handler blocks for five seconds after asking the view to show the progress form.
            Thread.sleep(5000);
        } catch (Exception e) {
            logger.error("卷算异常", e);
        }

    }

    /**
     * When a BOM rule is chosen, requires both rules and reports which of them is empty. When no
     * BOM rule is chosen, it passes.
     */
    private boolean bomRouteRuleVilidator(){
        if(!isStartBomRule()){
            return Boolean.TRUE;
        }
        DynamicObject bomRule = (DynamicObject) this.getModel().getValue("bomrule");
        DynamicObject routeRule = (DynamicObject) this.getModel().getValue("routerule");

        if(bomRule == null && routeRule == null){
            this.getView().showErrorNotification(ResManager.loadKDString("开启了启用新BOM设置/新工艺路线设置，“卷算取BOM规则”和“卷算取工艺路线规则”不能为空。", "StandCostCalPlugin_7", "macc-cad-formplugin"));
            return Boolean.FALSE;
        }

        if(bomRule == null){
            this.getView().showErrorNotification(ResManager.loadKDString("开启了启用新BOM设置/新工艺路线设置，“卷算取BOM规则”不能为空。", "StandCostCalPlugin_8", "macc-cad-formplugin"));
            return Boolean.FALSE;
        }

        if(routeRule == null){
            this.getView().showErrorNotification(ResManager.loadKDString("开启了启用新BOM设置/新工艺路线设置，“卷算取工艺路线规则”不能为空。", "StandCostCalPlugin_9", "macc-cad-formplugin"));
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Applies only when some org in the cached map has "stdcalcbyroute" true. Such a run needs a
     * BOM rule whose source is not "cad_costbom", and a range that names a material or group.
     */
    private boolean bomRuleVilidator(){
        String stdCalcParamMapStr = this.getPageCache().get("stdCalcParamMap");
        if(CadEmptyUtils.isEmpty(stdCalcParamMapStr)){
            return Boolean.TRUE;
        }

        // Keys are strings after JSON, hence Long.parseLong on each org id collected below.
        Map<String, Map<String, Boolean>> stdCalcParamMap = SerializationUtils.fromJsonString(stdCalcParamMapStr, Map.class);
        List<Long> orgIds = new ArrayList<>(10);
        Iterator<Map.Entry<String, Map<String, Boolean>>> it = stdCalcParamMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Map<String, Boolean>> mapEntry = it.next();
            Map<String, Boolean> value = mapEntry.getValue();
            Boolean stdCalcByRoute = value.get("stdcalcbyroute") == null ? Boolean.FALSE : value.get("stdcalcbyroute");

            if(stdCalcByRoute){
                orgIds.add(Long.parseLong(mapEntry.getKey()));
            }
        }

        if(CadEmptyUtils.isEmpty(orgIds)){
            return Boolean.TRUE;
        }

        // Org names are joined with "、" into one string that fills the "%s" of each message below.
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "name", new QFilter[]{new QFilter("id", "in", orgIds)});
        for(DynamicObject org : orgs){
            if(CadEmptyUtils.isEmpty(sb.toString())){
                sb.append(org.getString("name"));
            }else{
                sb.append("、").append(org.getString("name"));
            }
        }

        DynamicObject bomRule = (DynamicObject) this.getModel().getValue("bomrule");
        if(bomRule == null){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("核算组织“%s”开启“标准成本卷算存储工序号”，“卷算取BOM规则”不能为空。", "StandCostCalPlugin_12", "macc-cad-formplugin"), sb.toString()));
            return Boolean.FALSE;
        }

        String srcbom = bomRule.getString("srcbom"); // 成本BOM 不能使用
        if("cad_costbom".equals(srcbom)){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("核算组织“%s”开启参数“卷算按工序计算”，则“卷算取BOM规则”中的“BOM来源”必须设置为“制造BOM”。", "StandCostCalPlugin_13", "macc-cad-formplugin"), sb.toString()));
            return Boolean.FALSE;
        }

        // A range counts only if some row has a material masterid or a group id. Rows left blank
        // are the same as a full roll-up and are rejected here.
        Boolean isHasMatScope = Boolean.FALSE;
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for(DynamicObject dynamicObject : matentry){
            long material = dynamicObject.getLong("matnumber.masterid");
            long matgroup = dynamicObject.getLong("matgroup.id");
            if(CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(matgroup)){
                continue;
            }

            isHasMatScope = Boolean.TRUE;
            break;
        }
        if(!isHasMatScope){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("核算组织“%s”开启“标准成本卷算存储工序号”，不能进行全量卷算。", "StandCostCalPlugin_16", "macc-cad-formplugin"), sb.toString()));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Applies only when some row has a WBS. It then needs a BOM rule not sourced from
     * "cad_costbom", and, unless some org computes by route, a route rule whose source is not
     * "cad_router".
     */
    private boolean wbsBomRouteRuleVilidator(){
        Boolean isHasWbs = Boolean.FALSE;
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for(DynamicObject dynamicObject : matentry){
            long wbs = dynamicObject.getLong("wbs.id");
            if(CadEmptyUtils.isEmpty(wbs)){
                continue;
            }

            isHasWbs = Boolean.TRUE;
            break;
        }

        if(!isHasWbs){
            return Boolean.TRUE;
        }

        // BOM规则不能为空
        DynamicObject bomRule = (DynamicObject) this.getModel().getValue("bomrule");
        if(bomRule == null){
            this.getView().showErrorNotification(ResManager.loadKDString("“卷算范围”物料维度包含WBS号，“卷算取BOM规则”不能为空。", "StandCostCalPlugin_17", "macc-cad-formplugin"));
            return Boolean.FALSE;
        }

        String srcbom = bomRule.getString("srcbom"); // 成本BOM 不能使用
        if("cad_costbom".equals(srcbom)){
            this.getView().showErrorNotification(ResManager.loadKDString("“卷算范围”物料维度包含WBS号，则“卷算取BOM规则”中的“BOM来源”必须设置为“制造BOM”。", "StandCostCalPlugin_18", "macc-cad-formplugin"));
            return Boolean.FALSE;
        }

        // The loop stops at the first org whose "stdcalcbyroute" is true; a missing flag counts as
        // false.
        Boolean stdCalcByRoute = Boolean.FALSE;
        String stdCalcParamMapStr = this.getPageCache().get("stdCalcParamMap");
        if(!CadEmptyUtils.isEmpty(stdCalcParamMapStr)){
            Map<String, Map<String, Boolean>> stdCalcParamMap = SerializationUtils.fromJsonString(stdCalcParamMapStr, Map.class);
            Iterator<Map.Entry<String, Map<String, Boolean>>> it = stdCalcParamMap.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, Map<String, Boolean>> mapEntry = it.next();
                Map<String, Boolean> value = mapEntry.getValue();
                stdCalcByRoute = value.get("stdcalcbyroute") == null ? Boolean.FALSE : value.get("stdcalcbyroute");
                if(stdCalcByRoute){
                    break;
                }
            }
        }

        if(!stdCalcByRoute){
            DynamicObject routeRule = (DynamicObject) this.getModel().getValue("routerule");
            if(routeRule == null){
                this.getView().showErrorNotification(ResManager.loadKDString("“卷算范围”物料维度包含WBS号，“卷算取工艺路线规则”不能为空。", "StandCostCalPlugin_19", "macc-cad-formplugin"));
                return Boolean.FALSE;
            }

            String srcroute = routeRule.getString("srcroute"); // 成本工艺路线 不能使用
            if("cad_router".equals(srcroute)){
                this.getView().showErrorNotification(ResManager.loadKDString("“卷算范围”物料维度包含WBS号，则“卷算取工艺路线规则”中的“工艺路线来源”必须设置为“制造工艺路线”。", "StandCostCalPlugin_20", "macc-cad-formplugin"));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * @Description 合法性检查
     */
    private void doCheck(){
        //成本类型判断
        if(!this.costTypeVilidator()){
            return;
        }

        //核算日期判断
        if(!this.calcDateVilidator()){
            return;
        }

        //根据配置号计算
        if(!this.trackNumVilidator()){
            return;
        }

        //根据配置品计算
        if(!this.configMatQtyVilidator()){
            return;
        }
        //校验BOM规则是否填充
        if(!this.bomRuleVilidator()){
            return;
        }
        
        //校验工艺路线还是BOM规则选择是否正确
        if(!this.wbsBomRouteRuleVilidator()){
            return;
        }

        // Refreshes the cached parameters and builds the same parameters as doCalc. It then opens
        // the legality-check list in a new main tab instead of starting the roll-up.
        this.updateProcessInfo();
        StandCostCalcParam standCostCalcParam = buildCalcParam();
        // Overrides the check type 1 that buildCalcParam sets, which marks this run as a check.
        standCostCalcParam.setCheckType(2);

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_checktasksetting");
        fsp.setCaption(ResManager.loadKDString("卷算合法性检查列表", "StandCostCalPlugin_2", "macc-cad-formplugin"));
        fsp.setCustomParam("calcParam",standCostCalcParam);
        fsp.setCustomParam("calType","cad_stdcalcnew");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * 根据是否存档控制档案名称字段
     */
    private void setRecordNameEnable(){
        // When archiving is off, the auto-replace flag is forced to false as well as hidden, so
        // buildCalcParam never sends a stale true.
        Boolean isSave = (Boolean) this.getModel().getValue("issaverecord");
        if(isSave != null && isSave){
            this.getView().setVisible(true, "recordname", "isautoreplacerecord");
            this.getView().setEnable(Boolean.TRUE, "recordname");
        }else{
            this.getModel().setValue("isautoreplacerecord", Boolean.FALSE);
            this.getView().setVisible(false, "recordname", "isautoreplacerecord");
            this.getView().setEnable(Boolean.FALSE, "recordname");
        }
    }

    /**
     * The first gate of doCheck and doCalc; the later steps, including buildCalcParam, read fields
     * of the cost type and would fail without one.
     */
    private boolean costTypeVilidator(){
        // 检查必填字段是否填写完整
        DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
        if(costtype==null) {
            this.getView().showErrorNotification(ResManager.loadKDString("“成本类型”不能为空。", "StandCostCalPlugin_3", "macc-cad-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Besides the date, checks the archive name and the current-level range.
     */
    private boolean calcDateVilidator(){
        // 检查必填字段是否填写完整
        Date calcDate = (Date) this.getModel().getValue("calcdate");
        if(calcDate==null) {
            this.getView().showErrorNotification(ResManager.loadKDString("“卷算日期”不能为空。", "StandCostCalPlugin_4", "macc-cad-formplugin"));
            return false;
        }

        //存档验证
        Boolean isSave = (Boolean) this.getModel().getValue("issaverecord");
        if(isSave!=null&&isSave) {
            // Only runs when archiving is on. The name is trimmed before the empty and punctuation
            // checks.
            String recordName = ((String)this.getModel().getValue("recordname")).trim();
            if(CadEmptyUtils.isEmpty(recordName)) {
                this.getView().showErrorNotification(ResManager.loadKDString("开启了存档，“档案名称”不能为空。", "StandCostCalPlugin_10", "macc-cad-formplugin"));
                return false;
            }
        }

        if(isSave!=null&&isSave) {
            String recordName = ((String)this.getModel().getValue("recordname")).trim();
            // Any Unicode punctuation makes the lengths differ. For example "Q1-2" loses "-" and
            // shrinks from 4 to 3 characters, so it is rejected.
            String recordNameStr = recordName.replaceAll("\\p{P}", "");
            if(recordName.length()!=recordNameStr.length()) {
                this.getView().showErrorNotification(ResManager.loadKDString("“档案名称”存在特殊字符，请修改。", "StandCostCalPlugin_11", "macc-cad-formplugin"));
                return false;
            }
        }

        //卷算范围判断
        boolean iscalccurlevel = (boolean) this.getModel().getValue("iscalccurlevel");
        // Current-level-only calculation needs at least one row with a material or group; the loop
        // stops at the first such row.
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        List<String> matIds = new ArrayList<>(5);
        for(DynamicObject matdetai:matentry) {
            if(matdetai.getString("matnumber")!=null){
                matIds.add(matdetai.getString("matnumber"));
                break;
            }else if(matdetai.getString("matgroup")!=null){
                matIds.add(matdetai.getString("matnumber"));
                break;
            }
        }

        if(iscalccurlevel && matIds.size()<1){
            this.getView().showErrorNotification(ResManager.loadKDString("未指定物料，不能只计算本层物料。", "StandCostCalPlugin_0", "macc-cad-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * In a tracked run every row that names a material or group must carry a track number or
     * config code, or be a variant material.
     */
    private boolean trackNumVilidator(){
        if(!isTrackNumCal()){
            return true;
        }
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");

        Boolean isExistTrackIsNull = false;
        for(DynamicObject matdetai:matentry) {
            DynamicObject mat = (DynamicObject) matdetai.getDynamicObject("matnumber");
            DynamicObject matgroup = (DynamicObject) matdetai.getDynamicObject("matgroup");
            DynamicObject track = matdetai.getDynamicObject("tracknumber");
            DynamicObject configured = matdetai.getDynamicObject("configuredcode");

            boolean isVariant = mat == null ? Boolean.FALSE : (boolean) mat.getBoolean("isvariant");

            // Example: row 1 has config code 55 and row 2 has only a non-variant material. Row 1
            // makes the run tracked, and row 2 fails this test.
            if((mat != null || matgroup != null) && track == null && configured == null && !isVariant){
                isExistTrackIsNull = true;
                break;
            }
        }
        if(isExistTrackIsNull){
            this.getView().showErrorNotification(ResManager.loadKDString("当前“成本类型”按配置号计算，请先移除非配置号维度的物料或物料分类，再进行操作。", "StandCostCalPlugin_14", "macc-cad-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * In a tracked run the distinct config codes are capped by the "calcLimitSizeForConfig"
     * parameter, default 200. Codes repeated across rows count once because they are collected in
     * a Set.
     */
    private boolean configMatQtyVilidator(){
        if(!isTrackNumCal()){
            return true;
        }
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        Set<Long> configIds = new HashSet<>(10);
        for(DynamicObject matdetai:matentry) {
            DynamicObject configured = matdetai.getDynamicObject("configuredcode");
            if(configured == null || CadEmptyUtils.isEmpty(configured.getLong("id"))){
                continue;
            }
            configIds.add(configured.getLong("id"));
        }
        // Example: with the default 200, a range holding 201 distinct codes shows the tip and
        // stops the run.
        int calcLimitSize = CadBgParamUtils.getCadParamForInt("calcLimitSizeForConfig", 200);
        if(configIds.size() > calcLimitSize){ // 默认200
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前指定卷算的配置号超过%s个，请重新选择。", "StandCostCalPlugin_15", "macc-cad-formplugin"), calcLimitSize));
            return false;
        }

        return true;
    }

    /**
     * A run is tracked as soon as any row has a track number, a config code or a variant material.
     */
    private boolean isTrackNumCal() {
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for(DynamicObject matdetai:matentry) {
            DynamicObject track = matdetai.getDynamicObject("tracknumber");
            DynamicObject configured = matdetai.getDynamicObject("configuredcode");
            DynamicObject mat = (DynamicObject) matdetai.getDynamicObject("matnumber");

            boolean isVariant = mat == null ? Boolean.FALSE : (boolean) mat.getBoolean("isvariant");
            if(track != null || configured != null || isVariant){
                return true;
            }
        }

        return false;
    }

    /**
     * True when any row carries a WBS; it feeds "expandconfig" visibility and the WBS flag in
     * buildCalcParam.
     */
    private boolean isWBSCal() {
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for(DynamicObject matdetai : matentry) {
            DynamicObject wbs = matdetai.getDynamicObject("wbs");
            if(wbs != null){
                return true;
            }
        }

        return false;
    }

    /**
     * @Description 设置卷算参数
     */
    private StandCostCalcParam buildCalcParam() {
        // 先设置卷算范围类型
        this.setScopeType();

        // setScopeType must run first, because isOnlyConfigCalc below reads the "scopetype" it
        // writes to the model.
        StandCostCalcParam calcParam = new StandCostCalcParam();

        calcParam.setAppNum(this.getView().getFormShowParameter().getAppId());
        // "scopetype" is 0 when no row names a material or group and 1 otherwise; doCalc uses it
        // to choose the mutex call.
        calcParam.setScopetype(Integer.parseInt(this.getModel().getValue("scopetype").toString()));

        DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
        // The cost type is sent by its masterid, and the price precision is taken from its
        // currency.
        calcParam.setCostTypeId(costtype.getString("masterid"));

        Date calcdate = (Date) this.getModel().getValue("calcdate");
        calcParam.setCalcDate(calcdate);
        calcParam.setPriceprecision(costtype.getInt("currency.priceprecision"));
        calcParam.setCheckType(1);

        calcParam.setSaveRecord((Boolean) this.getModel().getValue("issaverecord"));
        calcParam.setRecordName((String) this.getModel().getValue("recordname"));
        calcParam.setAutoReplaceRecord((Boolean) this.getModel().getValue("isautoreplacerecord"));

        boolean iscalccurlevel = (boolean) this.getModel().getValue("iscalccurlevel");
        calcParam.setCalcCurLevel(iscalccurlevel);
        calcParam.setTrackCalc(isTrackNumCal());

        // 成本计算方案
        DynamicObject rulePlan = (DynamicObject) this.getModel().getValue("ruleplan");
        calcParam.setPriceRuleScheme(rulePlan==null ? 0L : rulePlan.getLong("id"));

        DynamicObject bomRule = (DynamicObject) this.getModel().getValue("bomrule");
        calcParam.setBomRuleSetting(bomRule == null ? 0L : bomRule.getLong("id"));

        DynamicObject routeRule = (DynamicObject) this.getModel().getValue("routerule");
        calcParam.setRouteRuleSetting(routeRule == null ? 0L : routeRule.getLong("id"));

        // The start flags only record whether each rule field is set, while the ids above default
        // to 0 when empty.
        calcParam.setStartBomRuleCalc(bomRule == null ? Boolean.FALSE : Boolean.TRUE);
        calcParam.setStartRouteRuleCalc(routeRule == null ? Boolean.FALSE : Boolean.TRUE);

        // With scope 0 the first flag is false and the second is true, since no row is checked for
        // a config code.
        calcParam.setOnlyConfigCalc(this.isOnlyConfigCalc());
        calcParam.setOnlyNoneConfigCalc(this.isOnlyNoneConfigCalc());

        DynamicObject matgroupstd = (DynamicObject) this.getModel().getValue("matgroupstd");
        calcParam.setMatGroupStd(matgroupstd==null?0L:matgroupstd.getLong("id"));

        //物料范围
        calcParam.setMatEntryInfos(getMatEntryInfos());


        calcParam.setConfigMat((Boolean) this.getModel().getValue("configmat"));
        // Record count comes from a background parameter, defaulting to 10.
        calcParam.setRecordCount(CadBgParamUtils.getCadParamForInt("recordCount", 10));

        //获取标准加工费组织参数
        String stdCalcParamMapStr = this.getPageCache().get("stdCalcParamMap");
        if(!CadEmptyUtils.isEmpty(stdCalcParamMapStr)){
            // Merges the per-org flags by OR. A flag, once true, is never overwritten, and the
            // loop ends early when all three are true. Example: org A has only "stdcalcbyroute"
            // and org B only "relatmatbygroup", so both end up true.
            Map<String, Map<String, Boolean>> stdCalcParamMap = SerializationUtils.fromJsonString(stdCalcParamMapStr, Map.class);

            Iterator<Map.Entry<String, Map<String, Boolean>>> it = stdCalcParamMap.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, Map<String, Boolean>> mapEntry = it.next();
                Map<String, Boolean> value = mapEntry.getValue();

                if(!calcParam.isStdCalcByRoute()){
                    calcParam.setStdCalcByRoute(value.get("stdcalcbyroute")); // 标准加工费按工艺路线计算
                }

                if(!calcParam.isRelatMatByGroup()){
                    calcParam.setRelatMatByGroup(value.get("relatmatbygroup")); // 工艺路线关联物料按分类
                }

                if(!calcParam.isItemBySubElement()){
                    calcParam.setItemBySubElement(value.get("itembysubelement")); // 关联费用按成本要素
                }

                if(calcParam.isStdCalcByRoute() && calcParam.isRelatMatByGroup() && calcParam.isItemBySubElement()){
                    break;
                }
            }
        }

        // 展开配置属性
        if(calcParam.isStdCalcByRoute() || !calcParam.isTrackCalc() && this.isWBSCal()){
            // Parsed as route flag OR (not tracked AND has WBS). When the field is empty, a fixed
            // id is sent in its place; otherwise 0 means no expansion.
            DynamicObject expandConfig = (DynamicObject) this.getModel().getValue("expandconfig");
            calcParam.setExpandconfig(expandConfig == null ? 1637711947497568256l : expandConfig.getLong("id"));
        }else {
            calcParam.setExpandconfig(0l);
        }

        //计算是否存在WBS
        calcParam.setWBSCalc(!calcParam.isTrackCalc() && !calcParam.isStdCalcByRoute() && this.isWBSCal());

        //设置成本计算方式
        calcParam.setCalcWay(getModel().getValue("calcway") ==null ? "cur" : (String) getModel().getValue("calcway"));
        
        // The WBS flag set above is true only for an untracked run without route calculation in
        // which some row has a WBS.
        return calcParam;
    }

    /**
     * Encodes each row as nine '@'-joined parts: material, auxprop, config code, track number,
     * project, lot, calc prop, group, WBS. For example material 1001 with calc prop "A" and
     * nothing else gives "1001@0@0@0@0@null@A@0@0".
     */
    private List<String> getMatEntryInfos(){
        DynamicObjectCollection matEntrys = this.getModel().getEntryEntity("matentry");
        List<String> matEntryInfos = new ArrayList<>(10);

        // No rows gives an empty list, which is what a full roll-up sends.
        if(CadEmptyUtils.isEmpty(matEntrys)){
            return matEntryInfos;
        }

        for(DynamicObject matEntry : matEntrys){
            if(matEntry == null){
                continue;
            }

            DynamicObject matitem = (DynamicObject) matEntry.get("matnumber");
            DynamicObject auxprop = matEntry.getDynamicObject("auxprop");
            DynamicObject configuredCode = matEntry.getDynamicObject("configuredcode");
            DynamicObject trackNumber  = matEntry.getDynamicObject("tracknumber");

            DynamicObject project  = matEntry.getDynamicObject("project");
            DynamicObject wbs  = matEntry.getDynamicObject("wbs");
            String lot  = matEntry.getString("lot");
            String matcalcprop  = matEntry.getString("matcalcprop") == null ? " " : matEntry.getString("matcalcprop");
            DynamicObject matgroup = matEntry.getDynamicObject("matgroup");

            Long matId = matitem == null ? 0l : matitem.getLong("id");
            Long auxpropId = auxprop == null ? 0l : auxprop.getLong("id");
            Long configuredCodeId = configuredCode == null ? 0l : configuredCode.getLong("id");
            Long trackNumberId = trackNumber == null ? 0l : trackNumber.getLong("id");
            Long projectId = project == null ? 0l : project.getLong("id");
            Long wbsId = wbs == null ? 0l : wbs.getLong("id");
            Long matgroupId = matgroup == null ? 0l : matgroup.getLong("id");

            // A null lot is concatenated as the text "null", while an empty calc prop becomes a
            // single space.
            String matInfo = matId + "@" + auxpropId + "@" + configuredCodeId + "@" + trackNumberId + "@"
                    + projectId + "@" + lot + "@" + matcalcprop + "@" + matgroupId + "@" + wbsId;
            matEntryInfos.add(matInfo);
        }
        return matEntryInfos;
    }

    /**
     * Resets "scopetype" to 0 and sets it to 1 at the first row with a material masterid or group
     * id; rows left blank do not count.
     */
    private void setScopeType(){
        this.getModel().setValue("scopetype", Integer.valueOf(0));
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for(DynamicObject dynamicObject : matentry){
            long material = dynamicObject.getLong("matnumber.masterid");
            long matgroup = dynamicObject.getLong("matgroup.id");
            if(CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(matgroup)){
                continue;
            }

            this.getModel().setValue("scopetype", Integer.valueOf(1));
            break;
        }
    }


    /**
     * True only for a scoped run in which every row that names a material or group also has a
     * config code; the first such row without one returns false.
     */
    public Boolean isOnlyConfigCalc(){
        int scopeType = this.getModel().getDataEntity().getInt("scopetype");
        if(scopeType == 0){
            return Boolean.FALSE;
        }

        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for(DynamicObject dynamicObject : matentry){
            long material = dynamicObject.getLong("matnumber.masterid");
            long matgroup = dynamicObject.getLong("matgroup.id");
            if(CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(matgroup)){
                continue;
            }
            long configuredcode = dynamicObject.getLong("configuredcode.id");
            if(CadEmptyUtils.isEmpty(configuredcode)){
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }



    /**
     * True when no scoped row has a config code, including the case of no scoped rows at all.
     */
    public Boolean isOnlyNoneConfigCalc(){
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for(DynamicObject dynamicObject : matentry){
            long material = dynamicObject.getLong("matnumber.masterid");
            long matgroup = dynamicObject.getLong("matgroup.id");
            if(CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(matgroup)){
                continue;
            }
            long configuredcode = dynamicObject.getLong("configuredcode.id");
            if(!CadEmptyUtils.isEmpty(configuredcode)){
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    // 是否已选择卷算取BOM规则
	private Boolean isStartBomRule(){
        // Whether a BOM rule is chosen decides where updateMatInfo gets "matcalcprop" and whether
        // setProduceOrgs caches orgs.
        DynamicObject bomRule = (DynamicObject) this.getModel().getValue("bomrule");
        return bomRule == null ? Boolean.FALSE : Boolean.TRUE;
    }
    
    /**
     * Maps the calc way onto "iscalccurlevel": "cur" and "cur_sub" set it true, "full" and
     * "up_cur_sub" set it false, and other values leave it unchanged.
     */
    private void onCalcWayChanged() {
		String calcway = (String) getModel().getValue("calcway");
		if (calcway == null) {
			return;
		}

		// Raised around the write so onCalcCurLevelChanged returns at once; otherwise "cur_sub"
		// would be turned back into "cur". The finally block clears it even if the write throws.
		this.suppressCalcWaySync = true;
		try {
			if ("cur".equals(calcway) || "cur_sub".equals(calcway)) {
			    getModel().setValue("iscalccurlevel", Boolean.TRUE);
			} else if ("full".equals(calcway) || "up_cur_sub".equals(calcway)) {
			    getModel().setValue("iscalccurlevel", Boolean.FALSE);
			}
		} finally {
			this.suppressCalcWaySync = false;
		}

		// "full" also deletes every row and disables the range panel, matching what afterBindData
		// does for a loaded "full" form.
		if ("full".equals(calcway)) {
			// 全量卷算时清空卷算范围分录
			getModel().deleteEntryData("matentry");
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "setmatpan" });
		} else {
			this.getView().setEnable(Boolean.valueOf(true), new String[] { "setmatpan" });
		}
	}

	/**
	 * Only a user turning current-level on, outside the guarded write in onCalcWayChanged, changes
	 * the calc way; turning it off leaves the calc way unchanged.
	 */
	private void onCalcCurLevelChanged() {
		if (this.suppressCalcWaySync) {
			return;
		}

		Boolean isCalcCurLevel = (Boolean) this.getModel().getValue("iscalccurlevel");
		if (isCalcCurLevel == null || !isCalcCurLevel.booleanValue()) {
			return;
		}

		getModel().setValue("calcway", "cur");
	}

}
