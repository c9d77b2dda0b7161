/*
 * Drives the edit form of a cost update request bill. It narrows every lookup field through one F7
 * handler, and keeps the header flags, cost types, period and material entry rows consistent as
 * fields change. It also guards and launches the cost update. Clicks on the update button pass
 * through beforeItemClick, which can cancel them. A click that is not cancelled reaches itemClick
 * and doUpdate. A full-update click is cancelled and only resumes through confirmCallBack once the
 * user confirms. The methods share no fields beyond the form's model and view, so every rule is
 * kept by reading and writing field values on the bill.
 */
package kd.macc.cad.formplugin.costupdatebill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 描述：<br>
 *     成本更新申请单-编辑
 *
 */
public class CostUpdateNewEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{
    /**
     * Used only to write an operation log when the update permission check fails.
     */
    private ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
    private static final Log logger = LogFactory.getLog(CostUpdateNewEditPlugin.class);
    //工具栏更新按钮
    private static final String TBLUPDATE = "tblupdate";

    /**
     * Wires the form's controls to this plug-in before the view is shown. Both toolbars report
     * clicks here, including the entry toolbar's "addentry" handled in itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"entrytoolbarap",TBLUPDATE});
        // Each lookup field below is registered with this same object, so beforeF7Select must
        // switch on the property name; every field registered here has a matching case there.
        BasedataEdit srcCostType = (BasedataEdit) this.getControl("srccosttype");
        srcCostType.addBeforeF7SelectListener(this);

        BasedataEdit targetCostType = (BasedataEdit) this.getControl("targetcosttype");
        targetCostType.addBeforeF7SelectListener(this);

        MulBasedataEdit attachTargetCostType = (MulBasedataEdit) this.getControl("attachtargetcosttype");
        attachTargetCostType.addBeforeF7SelectListener(this);

        BasedataEdit material = (BasedataEdit) this.getControl("material");
        material.addBeforeF7SelectListener(this);

        BasedataEdit matVersion = (BasedataEdit) this.getControl("matversion");
        matVersion.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(this);

        BasedataEdit matGrp = (BasedataEdit) this.getControl("matgrp");
        matGrp.addBeforeF7SelectListener(this);

        BasedataEdit matGrpStd = (BasedataEdit) this.getControl("matgrpstd");
        matGrpStd.addBeforeF7SelectListener(this);

        BasedataEdit configuredcode = (BasedataEdit) this.getControl("configuredcode");
        configuredcode.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only the update button is guarded; any other toolbar item passes through untouched.
        if(!TBLUPDATE.equals(evt.getItemKey())){
            return;
        }
        boolean flag = CostUpdateHelper.hasUpdatePerm("cad_costupdatenew");
        if(!flag){
            this.getView().showErrorNotification(ResManager.loadKDString("无“更新申请单”的“更新”权限，请联系管理员。",
                    "CostUpdateNewEditPlugin_7", "macc-cad-formplugin"));
            // Cancelling here keeps itemClick from calling doUpdate for this click.
            evt.setCancel(Boolean.TRUE);
            //写入操作日志
            String opType = ResManager.loadKDString("更新","CostUpdateNewEditPlugin_10",
                    "macc-cad-formplugin");
            String checkType = ResManager.loadKDString("无申请单的“更新”权限，请联系管理员。",
                    "CostUpdateNewEditPlugin_12", "macc-cad-formplugin" );
            // The log entry records the operation name and the refusal message against the current
            // app, so denied attempts stay traceable.
            WriteLogUtils.writeLog(this.logService, RequestContext.get(),opType,checkType,
                    "cad_costupdatenew",AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            return;
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // The check reads the stored bill row, not the form model, so a bill already marked
        // updated in the database is stopped even if the open form still shows it as not updated.
        QFilter[] filters = new QFilter[] { new QFilter("id", "=", pkValue), new QFilter("updatestatus", "=", 'Y') };
        if(QueryServiceHelper.exists("cad_costupdatenew",filters)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前确认单对应的申请单已经更新成本完成，请检查。",
                    "CostUpdateNewEditPlugin_13", "macc-cad-formplugin"));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        // Loads the full entity so the two cost type references can be read for the message.
        DynamicObject updateBill = this.getModel().getDataEntity(true);
        if(updateBill.getBoolean("isallupdate")) {
            DynamicObject srcCostType = updateBill.getDynamicObject("srccosttype");
            DynamicObject tarCostType = updateBill.getDynamicObject("targetcosttype");
            // The message names the target cost type first and the source second, because the
            // target's current material cost data is what gets invalidated and refilled from the
            // source.
            String tip = String.format(ResManager.loadKDString(
                    "当前更新选择了全量更新，全量更新会导致 %1$s/%2$s的现有物料成本信息全部失效，从%3$s/%4$s重新获取物料成本信息，请确认是否继续。" +
                            "点击确认，则继续进行更新的其他判断；点击取消，则不进行更新。",
                    "CostUpdateNewEditPlugin_14", "macc-cad-formplugin"), tarCostType.getString("number"),
                    tarCostType.getString("name"), srcCostType.getString("number"), srcCostType.getString("name"));
            this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allUpdate"));
            // The click is always cancelled on this path. The update only runs later from
            // confirmCallBack, so answering Cancel leaves nothing done.
            evt.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the "allUpdate" confirmation answered with Yes continues to doUpdate; any other
        // callback id or answer is ignored.
        if("allUpdate".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())){
            this.doUpdate();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every case below adds to or replaces the filters of the list that is about to open, or
        // cancels the lookup so it does not open at all.
        String keyname = beforeF7SelectEvent.getProperty().getName();//当前字段名
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        switch (keyname) {
            case "srccosttype": {
                // Source cost types are limited to type "1" and to those the current user may use.
                listFilterParameter.getQFilters().add(new QFilter("type", "=", "1"));
                listFilterParameter.getQFilters().add(CostTypeHelper.getCurrUserUsableCostTypeFilter());
                break;
            }
            // A target needs the source first, because it must share the source's currency and
            // cannot be the source itself. Example: source id 100 in currency 7 gives a list of
            // usable cost types with currency 7 and id other than 100.
            case "targetcosttype": {
                DynamicObject srcCostType = (DynamicObject) this.getModel().getValue("srccosttype");
                if (srcCostType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择源成本类型。",
                            "CostUpdateNewEditPlugin_0", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                QFilter currencyFilter = new QFilter("currency", "=", srcCostType.get("currency.id"));
                QFilter idFilter = new QFilter("id", "!=", srcCostType.get("id"));
                listFilterParameter.getQFilters().add(CostTypeHelper.getCurrUserUsableCostTypeFilter());
                listFilterParameter.getQFilters().add(currencyFilter);
                listFilterParameter.getQFilters().add(idFilter);
                break;
            }
            // Attached targets share the source's currency and leave out every cost type listed in
            // the source's cost type entries with the CALCULATING attribute.
            case "attachtargetcosttype": {
                DynamicObject srcCostType = (DynamicObject) this.getModel().getValue("srccosttype");
                if (srcCostType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择源成本类型。",
                            "CostUpdateNewEditPlugin_0", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                QFilter currencyFilter = new QFilter("currency", "=", srcCostType.get("currency.id"));
                listFilterParameter.getQFilters().add(CostTypeHelper.getCurrUserUsableCostTypeFilter());
                listFilterParameter.getQFilters().add(currencyFilter);
                DynamicObjectCollection costTypeEntrys = srcCostType.getDynamicObjectCollection("costtypeentry");
                List<Long> ids = new ArrayList<>(1);
                for (DynamicObject costTypeEntry : costTypeEntrys) {
                    if (CostTypePtyEnum.CALCULATING.getValue().equals(costTypeEntry.getString("costtypeattr"))) {
                        ids.add(costTypeEntry.getLong("costtype.id"));
                    }
                }
                // The "not in" filter is added only when at least one such cost type was found.
                if (!CadEmptyUtils.isEmpty(ids)) {
                    listFilterParameter.getQFilters().add(new QFilter("id", "not in", ids));
                }
                break;
            }
            // Without a target cost type the period list would have nothing to restrict it, so the
            // lookup is cancelled silently, with no tip.
            case "period": {
                DynamicObject targgetCostType = (DynamicObject) this.getModel().getValue("targetcosttype");
                if (targgetCostType == null) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                listFilterParameter.getQFilters().add(getPeriodQFilter(targgetCostType.getLong("id")));
                break;
            }
            // The standard can only be changed while no entry row holds a material group. The loop
            // stops at the first non-empty group, because one is enough to block.
            case "matgrpstd": {
                DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                List<Long> matGrpIds = new ArrayList<>(entrys.size());
                for (DynamicObject entry : entrys) {
                    Long matGrpId = entry.getLong("matgrp.id");
                    if (!CadEmptyUtils.isEmpty(matGrpId)) {
                        matGrpIds.add(matGrpId);
                        break;
                    }
                }
                if (!CadEmptyUtils.isEmpty(matGrpIds)) {
                    this.getView().showMessage(ResManager.loadKDString("请清空“物料分类编码”后再选择“物料分类标准”。",
                            "CostUpdateNewEditPlugin_11", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            }
            // Material and material group are exclusive on a row, so an existing group blocks the
            // material lookup.
            case "material": {
                DynamicObject matGrp = (DynamicObject) this.getModel().getValue("matgrp");
                if (matGrp != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在物料分类，请勿重复选择。",
                            "CostUpdateNewEditPlugin_8", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject srccosttype = (DynamicObject) this.getModel().getValue("srccosttype");
                Boolean isspecifymaterial = (Boolean) this.getModel().getValue("isspecifymaterial");
                // Materials can only be picked while a source cost type exists and "specify
                // material" is checked; otherwise the lookup silently does not open.
                if (srccosttype == null || !isspecifymaterial) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                List<QFilter> filters = new ArrayList<>(10);
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", Boolean.TRUE));
                ListShowParameter listShowParameterMat = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameterMat.setCustomParam("isShowAllNoOrg", "true"); // 显示所有未分配业务组织的数据
                // Replaces the list's filters outright, so only audited, enabled materials are
                // offered.
                listShowParameterMat.getListFilterParameter().setQFilters(filters);
                break;
            }
            case "matversion": {
                DynamicObject srccosttype = (DynamicObject) this.getModel().getValue("srccosttype");
                Boolean isspecifymaterial = (Boolean) this.getModel().getValue("isspecifymaterial");
                if (srccosttype == null || !isspecifymaterial) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                //当前行
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", beforeF7SelectEvent.getRow());
                if (material != null) {
                    listFilterParameter.getQFilters().add(new QFilter("material", "=", material.get("id")));
                } else {
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            }
            // Material group lookup needs, in order, no material on the row, a group standard and
            // a source cost type.
            case "matgrp": {
                DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
                if (mat != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在物料，请勿重复选择。",
                            "CostUpdateNewEditPlugin_9", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject matGrpStd = (DynamicObject) this.getModel().getValue("matgrpstd");
                if (matGrpStd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
                            "CostUpdateNewEditPlugin_6", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                DynamicObject costType = this.getModel().getDataEntity().getDynamicObject("srccosttype");
                if (costType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择源成本类型。",
                            "CostUpdateNewEditPlugin_0", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Long> createOrgIds = new ArrayList<>(1);
                createOrgIds.add(costType.getLong("createorg.id"));
                // The material group filter comes from the master data service. It gets the
                // material entity, the source cost type's creating org as the only use org, and
                // the chosen standard.
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "IMasterDataStandardService",
                        "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, matGrpStd.getPkValue(), true});
                ListShowParameter matGrpShowPage = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = matGrpShowPage.getListFilterParameter().getQFilters();
                qFilters.add(serviceResponse);
                Map<String, Object> params = new HashMap<>(2);
                // The same org list and standard are also handed to the list page as custom
                // parameters.
                params.put("useOrgs", createOrgIds);
                matGrpShowPage.setCustomParams(params);
                matGrpShowPage.setCustomParam("groupStandard", matGrpStd.getPkValue());
                matGrpShowPage.setF7ClickByFilter(false);
                break;
            }
            case "configuredcode": {
                // 设置配置品号
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject matObj = (DynamicObject)this.getModel().getValue("material", index);
                if (null != matObj) {
                    List<QFilter> qList = listFilterParameter.getQFilters();
                    List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));
                    // Codes are limited to those linked to that material. With no material, or no
                    // linked codes, no filter is added and the full code list opens.
                    if(!CadEmptyUtils.isEmpty(configCodeIds)){
                        qList.add(new QFilter("id", "in", configCodeIds));
                    }
                }
                break;
            }
            default:{

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The row of the first change is used only by the configured code case.
        int rowIndex = changeSet[0].getRowIndex();
        switch (property){
            case "material":   //物料
                DynamicObject material = (DynamicObject)e.getChangeSet()[0].getNewValue();
                int index = e.getChangeSet()[0].getRowIndex();
                // Material versions and the auxiliary property can be edited only when the chosen
                // material allows them.
                if (material != null) {
                    this.getView().setEnable(material.getBoolean("isenablematerialversion"),index, "matversion");
                    // 设置“带属性辅助属性”
                    boolean enableAuxprop = BomRouterHelper.enableAuxNotEffCost(material);
                    this.getView().setEnable(enableAuxprop,index, "auxprop");

                }else {
                    // 配置品号、追踪号 置空
                    this.getModel().setValue("configuredcode", null, index);
                    this.getModel().setValue("tracknumber", null, index);

                }
                // Material group stays editable only while the row has no material, the mirror of
                // the matgrp case below.
                this.getView().setEnable(material == null, index, "matgrp");
                break;
            case "srccosttype":  //源成本类型
                // Existing rows were chosen against the old source cost type, so they are dropped
                // and one blank row is added back.
                if (!this.getModel().getEntryEntity("entryentity").isEmpty()){
                    //存在明细时，清空明细数据并重新新增一行明细
                    this.getModel().deleteEntryData("entryentity");
                    this.getView().invokeOperation("newentry");
                }
                //清空目标成本类型
                this.getModel().setValue("targetcosttype", null);
                break;
            case "targetcosttype":  //目标成本类型
                // Both period visibility and full-update availability are read from the target
                // cost type's settings.
                initPeriod();
                visibleAllUpdate();
                break;
            case "isspecifymaterial": //指定物料更新
                boolean isspecifymaterial = (boolean)this.getModel().getValue("isspecifymaterial");
                // "Specify material" and full update are kept opposite. Unchecking also drops the
                // rows and the current-level flag, because both need named materials.
                if(!isspecifymaterial) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().setValue("iscalccurlevel", Boolean.FALSE);
                    this.getModel().setValue("isallupdate", Boolean.TRUE);
                }else{
                    this.getModel().setValue("isallupdate", Boolean.FALSE);
                }
                // The group standard is shown and required only while materials are specified.
                this.getView().setVisible(isspecifymaterial,"matgrpstd");
                //控制输入项是否必填，用于校验
                BasedataEdit matGrpStd = (BasedataEdit) this.getControl("matgrpstd");
                matGrpStd.setMustInput(isspecifymaterial);
                DynamicObject srccosttype = (DynamicObject) this.getModel().getValue("srccosttype");
                if (null == srccosttype) {
                    this.getModel().setValue("iscalccurlevel", Boolean.valueOf(false));
                } else {
                    long costtypeid = srccosttype.getLong("id");
                    // With a source present the entry is refilled in "full" mode; autoFillEntry
                    // itself returns at once when materials are not specified.
                    this.autoFillEntry(costtypeid, "full");
                }
                break;
            case "iscalccurlevel"://仅更新本层
                boolean iscalccurlevel = (boolean)this.getModel().getValue("iscalccurlevel");
                boolean isspecifymaterial1 = (boolean)this.getModel().getValue("isspecifymaterial");
                // Current-level update is refused unless materials are specified, and the flag is
                // switched back off.
                if(iscalccurlevel && !isspecifymaterial1){
                    this.getView().showTipNotification(ResManager.loadKDString("仅当勾选指定物料更新时，才能勾选仅更新本层。",
                            "CostUpdateNewEditPlugin_2",
                            "macc-cad-formplugin"));
                    this.getModel().setValue("iscalccurlevel", Boolean.valueOf(false));
                }else {
                    if (iscalccurlevel) {
                        // Turning it on rebuilds the rows from the source cost type in "part"
                        // mode, one row per material. Without a source the flag is reverted
                        // instead.
                        this.getModel().deleteEntryData("entryentity");
                        DynamicObject srccosttype1 = (DynamicObject) this.getModel().getValue("srccosttype");
                        if (null == srccosttype1) {
                            this.getView().showTipNotification(ResManager.loadKDString("请填写源成本类型。",
                                    "CostUpdateNewEditPlugin_1", "macc-cad-formplugin"));
                            this.getModel().setValue("iscalccurlevel", Boolean.valueOf(false));
                            return;
                        }
                        long costtypeid = srccosttype1.getLong("id");
                        this.autoFillEntry(costtypeid, "part");
                    }
                }
                break;
            case "isallupdate": // 全量更新
                boolean isAllUpdate = (boolean)this.getModel().getValue("isallupdate");
                // Full update excludes specified materials, so rows and the current-level flag are
                // cleared. Turning it off switches material specification back on.
                if(Boolean.TRUE.equals(isAllUpdate)){
                    this.getModel().setValue("isspecifymaterial", Boolean.FALSE);
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().setValue("iscalccurlevel", Boolean.FALSE);
                }else{
                    this.getModel().setValue("isspecifymaterial", Boolean.TRUE);
                }
                break;
            case "matgrp":
                DynamicObject matgrp = (DynamicObject)e.getChangeSet()[0].getNewValue();
                int index1 = e.getChangeSet()[0].getRowIndex();
                // Once a row has a group its material is locked, and cleared groups unlock it
                // again.
                this.getView().setEnable(matgrp == null, index1, new String[]{"material"});
                break;
            case "configuredcode":
                //根据配置品号获取物料和配置品号
                setMaterialByConfigCode(rowIndex);
                break;
        }
    }

    /**
     * 根据配置品号获取物料
     */
    private void setMaterialByConfigCode(int rowIndex) {
        // Nothing happens when the code was cleared or when the row already has a material.
        DynamicObject configuRedcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
        if(configuRedcode == null){
            return;
        }

        DynamicObject mat = (DynamicObject)this.getModel().getValue("material", rowIndex);
        if(mat != null){
            // 物料已经存在不需要重复赋值
            return;
        }

        // The material comes from the code's own material reference, so the filled material always
        // matches the chosen code.
        Long material = configuRedcode.getLong("material.id");
        // 赋值物料、配置品号
        this.getModel().setValue("material", material, rowIndex);
        this.getModel().setValue("configuredcode", configuRedcode.getLong("id"), rowIndex);
    }

    /**
     * 按源成本类型的物料成本信息填写物料分录
     */
    private void autoFillEntry(long costtypeid, String type) {
        // Full update names no materials, so the entry is filled only while materials are specified.
        if (!(boolean) this.getModel().getValue("isspecifymaterial")) {
            // Reads the model value each time, so the return reflects the flag as just set by
            // propertyChanged.
            return;
        }
        // The rows come from the audited cost info of the source cost type: "full" gives one row per
        // cost info with its version, auxiliary property, configured code and track number, "part"
        // one row per material.
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection costInfos = QueryServiceHelper.query("cad_matcostinfo",
                "material,matversion,auxpty,configuredcode,tracknumber",
                new QFilter[]{new QFilter("costtype", "=", costtypeid), new QFilter("status", "=", "C")});
        // In "part" mode the set drops repeated materials. Example: three audited cost infos for
        // material A with different versions and one for B give four rows in "full" and two in
        // "part".
        Set<Long> materials = new HashSet<>(costInfos.size());
        for (DynamicObject costInfo : costInfos) {
            if ("part".equals(type) && !materials.add(costInfo.getLong("material"))) {
                continue;
            }
            // Each row is created first, then its fields are written at the returned row index.
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("material", costInfo.getLong("material"), row);
            if ("full".equals(type)) {
                this.getModel().setValue("matversion", costInfo.getLong("matversion"), row);
                this.getModel().setValue("auxprop", costInfo.getLong("auxpty"), row);
                this.getModel().setValue("configuredcode", costInfo.getLong("configuredcode"), row);
                this.getModel().setValue("tracknumber", costInfo.getLong("tracknumber"), row);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Reached only when beforeItemClick did not cancel the click.
        if(TBLUPDATE.equals(evt.getItemKey())){
            this.doUpdate();
        }else if("addentry".equals(evt.getItemKey())){
            // Rows cannot be added before a source cost type exists; the entry is emptied and an
            // error shown instead.
            if(this.getModel().getValue("srccosttype")==null){
                this.getView().showErrorNotification(ResManager.loadKDString("指定物料前请先选择“源成本类型”。",
                        "CostUpdateNewEditPlugin_3", "macc-cad-formplugin"));
                this.getModel().deleteEntryData("entryentity");
            }
        }

    }

    private void doUpdate(){
        // Re-reads the saved bill so the status checks use stored values, not unsaved edits on the
        // form.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        String selectPro = "billstatus,updatestatus,iscalccurlevel,sourcepage,resbynoref,resmatbyuseauxpt";
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", selectPro,
                new QFilter[]{new QFilter("id", "=", pkValue)});
        // Only a bill in status "C" may be updated; any other status only shows a tip.
        if("C".equals(updateBill.get("billstatus"))){
            //未更新且参数开启时，先自动执行期末计算
            if ("N".equals(updateBill.getString("updatestatus")) && CostUpdateHelper.isAutoEndPeriodCalPage()){
                CostUpdateEstablishedHelper.doWipCalc(Long.valueOf(pkValue.toString()), Boolean.TRUE);
            }
            this.showUpdateWizard(pkValue);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("所选单据未完成审核，不能执行更新。",
                    "CostUpdateNewEditPlugin_15", "macc-cad-formplugin"));
        }
    }
    //点击更新后，弹出更新向导表单
    private void showUpdateWizard(Object costUpdateId) {
        // The wizard opens in a new main tab in edit mode and receives this bill's id. The parent
        // page id links it back to this form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_updatewizard");
        formShowParameter.setCustomParam("costupdateid", costUpdateId);
        // False marks the wizard as opened for a normal update rather than a quick one.
        formShowParameter.setCustomParam("quickUpdateFlag", Boolean.FALSE);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful audit reacts, and only when the audit-to-update parameter is on.
        if ("audit".equals(operateKey)) {
            // 审核成功且参数开启时，直接弹出更新向导
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            if (opResult != null && opResult.isSuccess()){
                boolean is2UpdatePage = CostUpdateHelper.isAuditToUpdateConfirmPage();
                if (is2UpdatePage){
                    Object pkValue = this.getModel().getDataEntity().getPkValue();
                    boolean iscalccurlevel = (boolean)this.getModel().getValue("iscalccurlevel");
                    Map<String, Object> params = new HashMap<>();
                    // The helper receives the bill's key as a one-item list, with quick update off
                    // and the bill's current-level flag.
                    params.put("costUpdatePrimaryKey", Lists.newArrayList(pkValue));
                    params.put("quickUpdateFlag", false);
                    params.put("iscalccurlevel", iscalccurlevel);
                    // 弹出更新成本向导弹框
                    CostUpdateHelper.showUpdateWizard(getView(), params, pkValue);
                    // The period-end calculation runs here after the wizard call, without the
                    // update-status check that doUpdate makes.
                    CostUpdateEstablishedHelper.doWipCalc(Long.valueOf(pkValue.toString()), Boolean.TRUE);
                }
            }
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // Applies to save and both submit operations, and only while current-level update is
        // checked.
        if("save".equals(source.getOperateKey())
                || "submit".equals(source.getOperateKey())
                || "submitandnew".equals(source.getOperateKey())) {
            boolean iscalccurlevel = (boolean) this.getModel().getValue("iscalccurlevel");
            if(iscalccurlevel) {
                DynamicObjectCollection matentry = this.getModel().getEntryEntity("entryentity");
                List<String> matIds = new ArrayList<>(5);
                // One row with a material or a material group is enough, so the loop stops at the
                // first match.
                for (DynamicObject matdetai : matentry) {
                    //统计指定物料或物料分类
                    if (matdetai.getString("material") != null) {
                        matIds.add(matdetai.getString("material"));
                        break;
                    } else if (matdetai.get("matgrp") != null) {
                        matIds.add(matdetai.getString("matgrp.id"));
                        break;
                    }
                }
                // With no such row the flag is switched off and the operation cancelled, so the
                // user must save again, either without the flag or after adding materials.
                if (matIds.size() < 1) {
                    this.getModel().setValue("iscalccurlevel", Boolean.valueOf(false));
                    this.getView().showTipNotification(ResManager.loadKDString("保存失败，仅更新本层，需要指定相应物料。",
                            "CostUpdateNewEditPlugin_5", "macc-cad-formplugin"));
                    args.setCancel(true);
                }
                return;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Restores field visibility for the loaded bill from its stored period and target cost
        // type.
        visiblePeriod();
        visibleAllUpdate();
        // Quick-update bills lock the update flags and the content panel, so they stay as created.
        if( getModel().getValue("isquickupdate") != null && (Boolean)getModel().getValue("isquickupdate")){
            getView().setEnable(Boolean.FALSE, "isspecifymaterial");
            getView().setEnable(Boolean.FALSE, "iscalccurlevel");
            getView().setEnable(Boolean.FALSE, "isallupdate");
            getView().setEnable(Boolean.FALSE, "contentpanelflex");
        }

        //绑定数据后不标记为已修改
        getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * 初始期间数据
     */
    private void initPeriod() {
        // The helper returns "true", "false" or any other string; any other string is treated as a
        // message, shown as a tip, and handled like "false".
        DynamicObject targetCostType = (DynamicObject) this.getModel().getValue("targetcosttype");
        Boolean isUpdateByPeriod = Boolean.FALSE;
        if(targetCostType != null) {
            String status = CostUpdateHelper.getIsUpdateByPeriod(targetCostType.getLong("id"));
            if (Boolean.TRUE.toString().equals(status)) {
                isUpdateByPeriod = Boolean.TRUE;
            } else if (Boolean.FALSE.toString().equals(status)) {
                isUpdateByPeriod = Boolean.FALSE;
            } else {
                isUpdateByPeriod = Boolean.FALSE;
                this.getView().showTipNotification(status);
            }
        }
        // Period is shown and required only for targets that update by period.
        this.getView().setVisible(isUpdateByPeriod,"period");
        //控制输入项是否必填，用于校验
        BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.setMustInput(isUpdateByPeriod);

        this.getView().setVisible(true,"iscalccurlevel");
        // Both flags follow the period setting. Example: a period-based target turns on material
        // specification and current-level update; any other target turns both off.
        this.getModel().setValue("isspecifymaterial", isUpdateByPeriod);
        this.getModel().setValue("iscalccurlevel", isUpdateByPeriod);
    }

    /**
     * 获取期间过滤：按目标成本类型取可选期间
     */
    private QFilter getPeriodQFilter(Long costTypeId) {
        // An empty id list is not passed to "in"; the id = -1 filter is used in its place, so the
        // lookup stays restricted.
        List<Long> ids = CostUpdateHelper.getPeriodIds(costTypeId);
        if (ids.isEmpty()) {
            return new QFilter("id", "=", -1L);
        }
        return new QFilter("id", "in", ids);
    }


    /**
     * Period is shown only when the bill holds a period with an id above zero; unlike initPeriod
     * this sets no values.
     */
    private void visiblePeriod() {
        Object period = this.getModel().getValue("period");
        Boolean isVisible = period!= null && ((DynamicObject)period).getLong("id") > 0L;
        this.getView().setVisible(isVisible,"period");
        //仅控制显示，不赋值
        this.getView().setVisible(true,"iscalccurlevel");

    }

    /**
     * Full update is offered only when the helper allows it for the target cost type; with no
     * target it stays unavailable.
     */
    private void visibleAllUpdate() {
        Boolean isAllUpdate = Boolean.FALSE;
        DynamicObject targetCostType = (DynamicObject) this.getModel().getValue("targetcosttype");
        if(targetCostType != null) {
            isAllUpdate = CostUpdateHelper.getIsAllUpdate(targetCostType.getLong("id"));
        }
        this.getView().setVisible(isAllUpdate, "isallupdate");
        // When unavailable, the bill is forced to specify materials and that checkbox is locked.
        // This branch never unlocks it again.
        if(Boolean.FALSE.equals(isAllUpdate)) {
            this.getModel().setValue("isallupdate", Boolean.FALSE);
            this.getModel().setValue("isspecifymaterial", Boolean.TRUE);
            this.getView().setEnable(Boolean.FALSE, new String[]{"isspecifymaterial"});
        }
    }

}
