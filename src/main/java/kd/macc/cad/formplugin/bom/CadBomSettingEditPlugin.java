/*
 * Drives the BOM setting bill form. It narrows the lookup lists of several basedata fields,
 * cascades edits between material, BOM type, BOM, version, auxiliary property and configuration
 * fields, and builds a key column before save or submit. The F7 listeners read the form's current
 * values when a lookup opens, so their filters follow what has been entered so far.
 * propertyChanged dispatches each field change; changeBom writes fields back into the model after
 * clearing isKeepAutoFill, so the change raised by that write skips one cascade round.
 * getBomMatIds and getSettingIdByCostType are shared by the BOM lookup and the automatic pick in
 * setBom, so both build largely the same filters.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description: BOM设置编辑插件
 *
 */
public class CadBomSettingEditPlugin extends AbstractBillPlugIn {


    /**
     * 是否保持自动填充
     */
    private boolean isKeepAutoFill = true;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are attached here, after the base registration, each time the framework calls
        // registerListener.
        addListener();
    }

    /**
     * 添加监听
     */
    protected void addListener() {

        // The cost type lookup offers only the ids returned for the cost types from
        // ElementRelationHelper.getModeCostTypes.
        BasedataEdit costType = this.getControl("costtype");
        costType.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject[] costTypes = ElementRelationHelper.getModeCostTypes();
            Set<Object> costs = ElementRelationHelper.getCostTypeIds(costTypes);
            if (!CadEmptyUtils.isEmpty(costs)) {
                filters.add(new QFilter("id", "in", costs));
            } else {
                // When that id set is empty, a filter on id -1 is used in place of the in-filter,
                // so an empty set does not leave the list without any id condition.
                filters.add(new QFilter("id", "=", -1L));
            }
            // setQFilters replaces whatever filters the parameter already held; the config code,
            // sub-element and BOM type listeners append to getQFilters instead.
            filterParameter.setQFilters(filters);
        });

        // 物料字段 F7 加过滤
        BasedataEdit mat = this.getControl("material");
        mat.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();

            DynamicObject ct = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
            DynamicObject version = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bomversion");
            // The candidate materials are those referenced by qualifying cost BOMs; a null cost
            // type only drops the organisation filter inside getBomMatIds.
            Set<Long> matIds = getBomMatIds(ct);
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("id", "in", matIds));
            filters.add(new QFilter("enableproduct", "=", true));
            filters.add(new QFilter("configproperties", "!=", "2"));

            DynamicObject configuredCodeDy = (DynamicObject) getModel().getValue("configuredcode");
            DynamicObject tracknumber = (DynamicObject) getModel().getValue("tracknumber");
            // Either value alone is enough to narrow further; the missing one is passed as 0.
            if (configuredCodeDy != null || tracknumber != null) {
                Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredCodeDy == null ? 0 : configuredCodeDy.getLong("id")
                        , tracknumber == null ? 0 : tracknumber.getLong("id"));
                // 根据配置、追踪号过滤的物料不为空时才追加过滤条件
                if (!CadEmptyUtils.isEmpty(materialBySalOrder)) {
                    // This second id in-filter is combined with the BOM material filter above, so
                    // a material must satisfy both sets.
                    filters.add(new QFilter("id", "in", materialBySalOrder));
                }
            }

            filterParameter.setQFilters(filters);
        });

        // 配置代码字段 F7 加过滤
        BasedataEdit configuredcode = this.getControl("configuredcode");
        // The filter is added only when a material is chosen and it yields config code ids;
        // otherwise the lookup keeps its existing filters unchanged.
        configuredcode.addBeforeF7SelectListener(evt -> {
            DynamicObject materialDy = (DynamicObject) getModel().getValue("material");
            if (materialDy != null) {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParameter = param.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(materialDy.getLong("id")));
                if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                    qFilters.add(new QFilter("id", "in", configCodeIds));
                }
            }
        });

        // 加过滤
        BasedataEdit bom = this.getControl("bom");
        // Builds the same conditions that setBom uses for its automatic pick. When no BOM type is
        // chosen, it also excludes types whose purpose is "B" or "C".
        bom.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject bomTypeDy = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bomtype");
            if (bomTypeDy != null) {
                filters.add(new QFilter("type", "=", bomTypeDy.getPkValue()));
            } else {
                filters.add(new QFilter("type.purpose", "not in", new String[]{"B", "C"}));
            }
            DynamicObject material = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("material");
            if (material != null) {
                // Materials are matched on masterid, so any BOM whose material shares the chosen
                // material's masterid qualifies.
                filters.add(new QFilter("material.masterid", "=", material.getLong("masterid")));
            } else {
                DynamicObject ct = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
                Set<Long> matIds = getBomMatIds(ct);
                if (!CadEmptyUtils.isEmpty(matIds)) {
                    filters.add(new QFilter("material.masterid", "in", matIds));
                }
            }
            DynamicObject version = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bomversion");
            if (this.getModel().getDataEntity().getBoolean("isbomversion")) {
                // A null version maps to -1, so the vid > 0 test skips the filter both when no
                // version is set and when the id is not positive.
                Long vid = Optional.ofNullable(version).map(s -> s.getLong("id")).orElse(-1L);
                if (vid > 0) {
                    filters.add(new QFilter("version", "=", vid));
                }
            }

            DynamicObject auxprop = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("auxprop");
            if (this.getModel().getDataEntity().getBoolean("isauxprop")) {
                Long aid = Optional.ofNullable(auxprop).map(s -> s.getLong("id")).orElse(-1L);
                if (aid > 0) {
                    filters.add(new QFilter("auxproperty", "=", aid));
                }
            }

            // BOMs already bound by other settings of the same cost type are hidden, so one BOM is
            // not offered to two settings.
            List<Long> settingIds = getSettingIdByCostType();
            if (!settingIds.isEmpty()) {
                filters.add(new QFilter("id", "not in", settingIds));
            }

            filterParameter.setQFilters(filters);
        });

        // With no material chosen, an empty list is set, which still replaces any filters the
        // parameter carried.
        BasedataEdit matVer = this.getControl("bomversion");
        matVer.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject material = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("material");
            if (material != null) {
                filters.add(new QFilter("material", "=", material.getPkValue()));
            }
            filterParameter.setQFilters(filters);
        });

        // 标准收费子要素
        BasedataEdit subElement = this.getControl("chargedefsubelement");
        subElement.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            // Only sub-elements whose type is "002" are listed.
            filterParameter.getQFilters().add(new QFilter("type", "=", "002"));
        });

        // BOM类型
        BasedataEdit bomType = this.getControl("bomtype");
        bomType.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            filterParameter.getQFilters().add(new QFilter("purpose", "not in", new String[]{"B", "C"}));
        });
    }

    /**
     * 获取同一成本类型下其他BOM设置已使用的BOM
     *
     * @return
     */
    public List<Long> getSettingIdByCostType() {
        // Without a cost type there is nothing to exclude, so an empty list is returned and
        // callers add no not-in filter.
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return new ArrayList<>();
        }
        Long id = (Long) this.getModel().getValue("id");
        QFilter costTypeQF = new QFilter("costtype", "=", costType.getLong("id"));
        // The current record is excluded by its own id, so re-saving a setting does not hide the
        // BOM it already uses.
        QFilter idQF = new QFilter("id", "!=", id);
        DynamicObjectCollection routerSettingIds = QueryServiceHelper.query("cad_bomsetting", "bom", new QFilter[]{costTypeQF, idQF});
        // Collects the "bom" column of each matching cad_bomsetting row.
        List<Long> idList = DynamicObjectHelper.getIdList(routerSettingIds, "bom");
        return idList;
    }

    /**
     * Collects the material ids of cost BOMs with status "C" and enable true. When a cost type is
     * given, it adds the base-data filter for that cost type's create org. The result is shared by
     * the material lookup, the BOM lookup and setBom.
     */
    private static Set<Long> getBomMatIds(DynamicObject ct) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        if (ct != null) {
            // When a cost type is passed, it must carry a createorg, because its id is read
            // without a null check.
            Long orgId = ct.getDynamicObject("createorg").getLong("id");
            QFilter matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("cad_costbom", orgId);
            if (matOrgFilter != null) {
                filters.add(matOrgFilter);
            }
        }
        // A set removes duplicates: three BOMs on the same material add one id.
        Set<Long> matIds = new HashSet<>(200);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getBomMatIds", "cad_costbom", "material", filters.toArray(new QFilter[0]), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (row == null) {
                    continue;
                }
                matIds.add(row.getLong("material"));
            }
        }
        return matIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so a batch change is handled by its
        // first row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // A cleared flag consumes exactly one change event. The flag is reset and the event
        // returns without cascading. For example, changeBom clears it before setting bomtype, so
        // bom is not cleared and setBom does not run against the BOM that was just picked.
        if (!isKeepAutoFill) {
            isKeepAutoFill = true;
            return;
        }
        switch (e.getProperty().getName()) {
            case "material":
                changeMaterial();
                // Fields derived from the previous material are cleared after changeMaterial
                // refreshes bizctrl and the version/auxprop visibility flags.
                clearFieldValue("bomtype", "bomversion", "auxprop", "configuredcode");
                break;
            // BOM类型变化后自动填充BOM
            case "bomtype":
                clearFieldValue("bom");
                // After the old BOM is cleared, setBom fills one in only if the new type leaves
                // exactly one candidate.
                setBom();
                break;
            case "bom":
                // changeBom runs first and may fill bomtype and material;
                // updateBomVersionAndAuxpty then reads that material when deciding on version and
                // auxiliary property.
                changeBom((DynamicObject) newValue);
                updateBomVersionAndAuxpty((DynamicObject) newValue);
                break;
            case "considersubmaterialloss":
                this.getView().setEnable((Boolean) newValue, "lossrateformula");
                break;
            case "chargedefsubelement":
                if (newValue != null) {
                    this.getView().setEnable(Boolean.TRUE, "chargestdrate");
                } else {
                    this.getView().setEnable(Boolean.FALSE, "chargestdrate");
                }
                break;
            case "matcalcprop":
                // isdowncalc is true for every value except "B", including a null value.
                this.getModel().setValue("isdowncalc", !"B".equals(newValue));
                setPurPricesEnable();
                break;
            case "configuredcode":
                // A config code change is pushed to material first and then to the track number.
                ConfigTrackHelper.setMaterialValueByConfig(getView(), getModel(), null);
                ConfigTrackHelper.setTrackValueByConfig(getView(), getModel(), null);
                break;
            case "tracknumber":
                ConfigTrackHelper.setConfigValueByTrack(getView(), getModel(), null);
                break;
            case "costtype":
                break;
            default:
                break;
        }

    }

    /**
     * The field is enabled only for "A". For any other value, including null, it is disabled and
     * forced to false, so a stale true cannot remain on a disabled field.
     */
    private void setPurPricesEnable() {
        String calcProp = this.getModel().getDataEntity().getString("matcalcprop");
        if ("A".equals(calcProp)) {
            this.getView().setEnable(Boolean.TRUE, "ispurprices");
        } else {
            this.getView().setEnable(Boolean.FALSE, "ispurprices");
            this.getModel().setValue("ispurprices", Boolean.FALSE);
        }
    }

    private void changeBom(DynamicObject bom) {
        if (bom == null) {
            return;
        }
        DynamicObject bomType = bom.getDynamicObject("type");
        DynamicObject formBomType = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bomtype");
        // The BOM's type is copied only into an empty form field, and the flag keeps that write
        // from clearing the chosen BOM.
        if (bomType != null && formBomType == null) {
            this.isKeepAutoFill = false;
            this.getModel().setValue("bomtype", bomType);
        }
        DynamicObject formMat = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("material");
        // The BOM is reloaded from cad_costbom by primary key to read its material's masterid; a
        // null material yields null and no fill.
        DynamicObject bomDb = BusinessDataServiceHelper.loadSingle(bom.getPkValue(), "cad_costbom");
        Long bomMatId = Optional.ofNullable(bomDb.getDynamicObject("material")).map(s -> s.getLong("masterid")).orElse(null);
        if (formMat == null && bomMatId != null) {
            this.isKeepAutoFill = false;
            // The material is set from the masterid with the flag cleared, so the material cascade
            // does not clear bomtype, bomversion, auxprop and configuredcode. changeMaterial is
            // then called directly to still refresh bizctrl and visibility.
            this.getModel().setValue("material", bomMatId);
            this.changeMaterial();
        }
    }

    /**
     * A null material clears bizctrl. An empty name from the helper leaves the previous value
     * untouched.
     */
    private void changeBizCtrl(DynamicObject mat) {
        if (mat == null) {
            this.getModel().setValue("bizctrl", null);
        } else {
            String bizCtrlName = BomRouterHelper.getMatBizCtrl(mat);
            if (StringUtils.isNotEmpty(bizCtrlName)) {
                this.getModel().setValue("bizctrl", bizCtrlName);
            }
        }
    }

    /**
     * Reads the material from the data entity, so it reflects values just written by setValue.
     */
    private void changeMaterial() {
        DynamicObject mat = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("material");
        changeBizCtrl(mat);
        showOrHideVersionAndAssistPropBy(mat);
    }

    private void clearFieldValue(String... fields) {
        for (String field : fields) {
            this.getModel().setValue(field, null);
        }
    }

    /**
     * Picks a BOM automatically only when the filters match exactly one cost BOM. With zero or two
     * matches, bom stays as it was (empty after the bomtype change clears it).
     */
    private void setBom() {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject bomType = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bomtype");
        if (bomType != null) {
            filters.add(new QFilter("type", "=", bomType.getPkValue()));
        }
        DynamicObject material = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("material");
        if (material != null) {
            filters.add(new QFilter("material.masterid", "=", material.getLong("masterid")));
        } else {
            DynamicObject ct = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costtype");
            Set<Long> matIds = getBomMatIds(ct);
            if (!CadEmptyUtils.isEmpty(matIds)) {
                filters.add(new QFilter("material.masterid", "in", matIds));
            }
        }
        DynamicObject version = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bomversion");
        if (this.getModel().getDataEntity().getBoolean("isbomversion")) {
            Long vid = Optional.ofNullable(version).map(s -> s.getLong("id")).orElse(-1L);
            if (vid > 0) {
                filters.add(new QFilter("version", "=", vid));
            }
        }

        DynamicObject auxprop = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("auxprop");
        if (this.getModel().getDataEntity().getBoolean("isauxprop")) {
            Long aid = Optional.ofNullable(auxprop).map(s -> s.getLong("id")).orElse(-1L);
            if (aid > 0) {
                filters.add(new QFilter("auxproperty", "=", aid));
            }
        }

        // 过滤已经使用的BOM
        List<Long> settingIds = getSettingIdByCostType();
        if (!settingIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", settingIds));
        }

        DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom", "id", filters.toArray(new QFilter[0]));
        // Example: two BOMs left after filtering means size 2, so nothing is set and the user must
        // choose.
        if (!CadEmptyUtils.isEmpty(boms) && boms.size() == 1) {
            this.getModel().setValue("bom", boms.get(0).getLong("id"));
        }
    }

    private void showOrHideVersionAndAssistPropBy(DynamicObject mat) {
        // A null material yields false for auxprop visibility, and that result is passed straight
        // to the helper for the version check.
        boolean showMatversion = BomRouterHelper.isEnableMatversion(mat);
        boolean showAssistProp = mat != null && mat.getBoolean("isuseauxpty");
        this.getView().setVisible(showMatversion, "bomversion");
        this.getView().setVisible(showAssistProp, "auxprop");
        // These model flags, not just visibility, decide whether setBom and the BOM lookup filter
        // on version and auxiliary property.
        this.getModel().setValue("isauxprop", showAssistProp);
        this.getModel().setValue("isbomversion", showMatversion);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = (FormShowParameter) this.getView().getFormShowParameter();
        // The cost type is overwritten from the "costtype" custom show parameter on every bind.
        this.getModel().setValue("costtype", fsp.getCustomParam("costtype"));
        // Restores the material-dependent state for a loaded record without clearing any fields,
        // unlike the material change event.
        changeMaterial();
        dealFormulaHide();

        DynamicObject defSunElement = (DynamicObject) this.getModel().getValue("chargedefsubelement");
        if (defSunElement == null) {
            this.getView().setEnable(false, "chargestdrate");
        }

        // 物料版本
        DynamicObject costTypeDy = (DynamicObject) this.getModel().getValue("costtype");
        // Disables matversion when the cost type's id does not pass isUseMatVersion.
        if (!CadEmptyUtils.isEmpty(costTypeDy)) {
            if (!CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))) {
                this.getView().setEnable(Boolean.FALSE, "matversion");
            }
        }

        // Clears the dirty flag after the initialisation writes above, so opening the form alone
        // does not count as an edit.
        getModel().setDataChanged(false);
        this.getView().setVisible(false, "wbs");
        //是否应用标准加工价格
        this.setPurPricesEnable();

        this.setFieldVisiable();
    }

    /**
     * 根据设置的单据参数，隐藏字段
     */
    private void setFieldVisiable(){
        // Without a cost type, ispurprices keeps its current visibility.
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if(costType == null)return;
        Map<Long, Map<String, Boolean>> stdCalcParamMap = ProcessCostHelper.getStdCalcParamMap(costType.getLong("id"), this.getView().getFormShowParameter().getAppId());
        Boolean stdCalcByRoute = Boolean.FALSE;
        for (Map.Entry<Long, Map<String, Boolean>> mapEntry : stdCalcParamMap.entrySet()) {
            Map<String, Boolean> value = mapEntry.getValue();
            // The check runs before each assignment, so the loop stops right after the first entry
            // whose "relatmatbygroup" is true. A missing value counts as false. Example: values
            // false, true, false give true after two entries, and ispurprices is hidden.
            if (stdCalcByRoute){
                break;
            }
            stdCalcByRoute = value.get("relatmatbygroup")  == null ? Boolean.FALSE :
                    value.get("relatmatbygroup");
        }
        this.getView().setVisible(!stdCalcByRoute, "ispurprices");

    }

    /**
     * 处理公式字段的可用性
     */
    private void dealFormulaHide() {
        // The value is cast to a primitive boolean, so the field must hold a non-null Boolean.
        // Only the disabling side is applied here; the change event re-enables it.
        boolean considerSubMaterialLoss = (boolean) this.getModel().getValue("considersubmaterialloss");
        if (!considerSubMaterialLoss) {
            // 禁用公式字段
            this.getView().setEnable(Boolean.FALSE, "lossrateformula");
        }
    }

    /**
     * 同步bom设置上得字段
     *
     * @param bom
     */
    private void updateBomVersionAndAuxpty(DynamicObject bom) {
        // Copies version, config code, keycol and auxiliary property from the chosen BOM into the
        // setting. It relies on changeBom having already filled material where it was empty.
        if (bom == null) {
            return;
        }
        DynamicObject version = bom.getDynamicObject("version");
        DynamicObject auxproperty = bom.getDynamicObject("auxproperty");
        DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
        DynamicObject mat = this.getModel().getDataEntity().getDynamicObject("material");
        //成本方案
        DynamicObject costTypeDy = (DynamicObject) this.getModel().getValue("costtype");

        // 自动填充版本
        if (BomRouterHelper.isEnableMatversion(mat) && version != null) {
            // The version is copied only when the material has material version enabled and the
            // BOM carries one.
            this.getModel().setValue("bomversion", version.getPkValue());
        }
        // 同步配置代码
        if (configuredcode != null) {
            this.getModel().setValue("configuredcode", configuredcode.getPkValue());
        }

        // 关键字
        this.getModel().setValue("keycol", bom.getString("keycol"));

        // 根据成本方案设置物料版本
        if (!CadEmptyUtils.isEmpty(costTypeDy)) {
            // This runs after the version copy, so a cost type that does not use material versions
            // always ends with bomversion cleared.
            if (!CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))) {
                // 清空物料版本
                this.getModel().setValue("bomversion", null);
            }
        }

        // 物料启用辅助属性时自动填充BOM的辅助属性
        if (mat != null && mat.getBoolean("isuseauxpty") && auxproperty != null) {
            // The BOM's auxiliary property is copied only when the current material uses auxiliary
            // properties.
            this.getModel().setValue("auxprop", auxproperty.getPkValue());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "audit":
                // After audit, the form is refreshed so it shows the record as stored.
                this.getView().invokeOperation("refresh");
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        // 处理关键字辅助属性
        Long affectAuxpty = CalcDimenHelper.getAffectAuxpty(this.getModel().getValue("material"), this.getModel().getValue("auxprop"));
        this.getModel().setValue("auxprop", affectAuxpty);

        // Only save and submit rebuild the key column, from material masterid, the adjusted
        // auxiliary property, config code, track number, project ids and lot.
        if ("save".equals(key) || "submit".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", dataEntity.get("material.masterid"));
            keycolMap.put("auxproperty", affectAuxpty);
            keycolMap.put("configuredcode", dataEntity.getLong("configuredcode.id"));
            keycolMap.put("tracknumber", dataEntity.getLong("tracknumber.id"));
            keycolMap.put("project", dataEntity.getLong("project.id"));
            keycolMap.put("lot", dataEntity.getString("lot"));
            // The resulting Keycol supplies both the key text and its id, which are written to
            // keycol and keycolid together.
            Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true);
            this.getModel().setValue("keycol", calcKey.getKeycol());
            this.getModel().setValue("keycolid", calcKey.getId());
        }

    }

}
