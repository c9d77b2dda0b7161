/*
 * Drives the purchase price bill form by narrowing lookup lists, reacting to field edits and
 * keeping the entry grid and header totals consistent. Changing the material clears the entry grid
 * and refills it with default element/sub-element rows, using the cost type's first organization.
 * ctrlPriceRate then recalculates the grid. It sums the prices of rows whose sub-element type is
 * MATTYPE. For rate-driven rows it sets price = sum × rate / 100, locks that price and finally
 * re-totals the header amount. Lifecycle hooks preset cost type, currency, data source and price
 * rule on new bills, and toggle supplier info and version controls when data is bound.
 */
package kd.macc.cad.formplugin.price;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

/**
 * 采购价格维护
 */
public class PurPriceEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Kept upper case so it matches the upper-cased property name switched on in propertyChanged;
     * it also serves as the control and field key for the cost type.
     */
    private static final String COSTTYPE = "COSTTYPE";
    /**
     * Compared with the sub-element type: rows of this type feed the price sum in ctrlPriceRate.
     */
    private static final String MATTYPE="001";//材料
    /**
     * Rows whose sub-element has this type keep the rate column editable in enableRate; all other
     * typed rows get their rate cleared and locked.
     */
    private static final String MATCOST="002";//加工费

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Without this registration itemClick would not receive the advconbaritemap1 toolbar
        // click.
        addItemClickListeners("advcontoolbarap");
        //基础资料F7选择监听
        BasedataEdit costTypeCtrl=this.getControl(COSTTYPE);
        // One plugin instance serves all six lookups; beforeF7Select tells them apart by property
        // name.
        costTypeCtrl.addBeforeF7SelectListener(this);
        BasedataEdit materialCtrl=this.getControl("material");
        materialCtrl.addBeforeF7SelectListener(this);
        BasedataEdit matVersion=(BasedataEdit)this.getControl("matversion");
        matVersion.addBeforeF7SelectListener(this);
        BasedataEdit configuredCode=(BasedataEdit)this.getControl("configuredcode");
        configuredCode.addBeforeF7SelectListener(this);
        BasedataEdit elementCtrl=(BasedataEdit)this.getControl("element");
        elementCtrl.addBeforeF7SelectListener(this);
        BasedataEdit subElementCtrl=(BasedataEdit)this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name picks the filter branch; names with no case open the lookup with no
        // extra filter.
        String name=beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter=showParameter.getListFilterParameter();
        // Filters added to qList are appended to the lookup's list, while the org and element
        // branches call setFilter on the list parameter instead of appending.
        List<QFilter> qList=filterParameter.getQFilters();
        DynamicObject mat = null;
        switch (name) {
            case "org":
                showParameter.getListFilterParameter().setFilter(new QFilter("type", "not in", "1"));
                break;
            case "material":
                showParameter.setCustomParam("isShowAllNoOrg", "true");
                qList.add(new QFilter("enablepur","=",true));//可采购物料
                DynamicObject configuredcode = (DynamicObject)this.getModel().getValue("configuredcode");
                DynamicObject tracknumber = (DynamicObject)this.getModel().getValue("tracknumber");
                // With neither a configuration code nor a track number chosen, the list shows only
                // purchasable materials.
                if (configuredcode == null && tracknumber == null) {
                    break;
                }
                //根据销售订单获取配置或跟踪号对应的物料
                Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredcode == null ? 0L : configuredcode.getLong("id"), tracknumber == null ? 0L : tracknumber.getLong("id"));
                // An empty result adds no id filter, so the lookup falls back to all purchasable
                // materials rather than showing nothing.
                if (!CadEmptyUtils.isEmpty(materialBySalOrder)) {
                    qList.add(new QFilter("id", "in", materialBySalOrder));
                }
                break;
            case "matversion":
                mat=(DynamicObject)this.getModel().getValue("material");
                if(mat!=null){
                    // Versions are limited to the header material; with no material chosen every
                    // version is offered.
                    qList.add(new QFilter("material","=", mat.getPkValue()));
                }
                break;
            case "configuredcode":
                mat=(DynamicObject)this.getModel().getValue("material");
                if(mat!=null){
                    // Only configuration codes related to the chosen material are offered; an
                    // empty result leaves the list unrestricted.
                    List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(mat.getLong("id")));//物料相关配置码列表
                    if(!CadEmptyUtils.isEmpty(configCodeIds)){
                        qList.add(new QFilter("id","in",configCodeIds));
                    }
                }
                break;
            case "element":
                // Reads the sub-element of the row whose lookup is opening, not a header field.
                DynamicObject subElement=(DynamicObject) getModel().getValue("subelement",beforeF7SelectEvent.getRow());
                // If the sub-element has no element detail record, getElement returns 0 and the
                // list is filtered to id = 0.
                if (subElement != null) {
                    // 通过子要素找到所属要素设置过滤条件
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", getElement(subElement.getLong("id"))));
                }
                break;
            case "subelement":
                DynamicObject element=(DynamicObject) getModel().getValue("element",beforeF7SelectEvent.getRow());
                if(element!=null){
                    // getSubElement limits the list to the element's sub-elements under the cost
                    // type's element type, and returns an empty set when no cost type is chosen.
                    qList.add(new QFilter("id","in",getSubElement(element.getLong("id"))));
                }
                DynamicObject costType=(DynamicObject)this.getModel().getValue("costtype");
                // This check runs after the element filter is added; cancelling the event stops
                // the lookup from opening and the message tells the user why.
                if(costType==null){
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择成本类型。", "PurPriceEditPlugin_2", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //取适用于当前成本类型的组织范围
                List<Long> ids=CostTypeHelper.getOrgByCostType(costType.getLong("id"));
                if (!CadEmptyUtils.isEmpty(ids)) {
                    // Only the first organization tied to the cost type is used as the lookup's
                    // organization.
                    showParameter.setUseOrgId(ids.get(0));
                }
                // Sub-elements already used on any row are excluded. For example, rows holding
                // sub-elements 5 and 7 hide both, including the current row's own value.
                Set<Long> subElementIds=this.getNotSubElement();
                if(subElementIds.size()>0){
                    qList.add(new QFilter("id","not in",subElementIds));
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey=evt.getItemKey();//获取菜单项标识
        // Other toolbar items are ignored by this handler.
        if (itemKey.equals("advconbaritemap1")){
            this.ctrlPriceRate();//按照行修改价格
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Upper-casing lets the switch match the upper-case labels such as COSTTYPE.
        String name=e.getProperty().getName().toUpperCase();
        ChangeData[] changeDatas =e.getChangeSet();
        // Only the first change is read; it is used below to detect that the material was cleared.
        Object newValue=changeDatas[0].getNewValue();
        switch(name){
            case COSTTYPE:
                //币别自动带出
                this.bindCurrency();
                break;
            case "MATERIAL":
                Util.ctrlVerAndAuxpty(getView());//控制表头辅助属性，组合属性
                this.setEablePur();// 是否采购控制
                DynamicObject costtype=(DynamicObject) this.getModel().getValue("costtype");
                //物料版本启用控制
                long costTypeId = CadEmptyUtils.isEmpty(costtype) ? 0 : costtype.getLong("id");
                // This branch only hides the version field; it never makes it visible again.
                if(!CostTypeHelper.isUseMatVersion(costTypeId)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"matversion"});
                }
                effectDateEnable();
                // When the material is cleared, configuration code and track number are cleared
                // inside an init block and their views refreshed by hand.
                if (newValue == null) {
                    this.getModel().beginInit();
                    this.getModel().setValue("configuredcode",null);
                    this.getView().updateView("configuredcode");
                    this.getModel().setValue("tracknumber", null);
                    this.getView().updateView("tracknumber");
                    this.getModel().endInit();
                }
                // Order matters: the entry grid is rebuilt for the new material first, so
                // ctrlPriceRate then works on the fresh rows.
                this.initEntryInfo();
                this.ctrlPriceRate();//按照行修改价格
                break;
            case "ELEMENT": //根据要素，带出默认子要素
                // Fills in the default sub-element for the edited row, then enableRate re-applies
                // the rate lock on every row.
                this.setDefaultSubElement(e);
                this.enableRate();//是否启用合计率
                break;
            case "SUBELEMENT": //根据子要素，带出所属要素
                // Sets the row's owning element from the chosen sub-element. Prices and rate locks
                // are then recalculated because the row may have changed between rate-driven and
                // manual.
                this.setElement(e);
                this.ctrlPriceRate();//按照行修改价格
                this.enableRate();//是否启用合计率
                break;
            // Editing any price or rate recomputes every rate-driven row and the header amount,
            // since they depend on the summed MATTYPE prices.
            case "PRICE":
            case "RATE":
                this.ctrlPriceRate();//按照行修改价格
                break;
            case "CONFIGUREDCODE":
                // A new configuration code fills in the material and track number derived from it.
                ConfigTrackHelper.setMaterialValueByConfig(getView(), getModel(), null);
                ConfigTrackHelper.setTrackValueByConfig(getView(), getModel(), null);
                effectDateEnable();
                break;
            case "TRACKNUMBER":
                // A new track number fills in the matching configuration code.
                ConfigTrackHelper.setConfigValueByTrack(getView(), getModel(), null);
                effectDateEnable();
                break;
            case "LOT":
            case "PROJECT":
            case "AUXPTY":
                effectDateEnable();
                break;
            case "PRICEEFFECTDATE":
                // Copies the edited price effective date into effectdate so both fields hold the
                // same date.
                this.getModel().setValue("effectdate", getModel().getDataEntity().getDate("priceeffectdate"));
                break;
            default:

        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        //实体对象创建完成监听
        OperationStatus status=this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW.equals(status)){
            FormShowParameter fsp=this.getView().getFormShowParameter();
            Object costType =fsp.getCustomParam("CostType");
            if(costType!=null){
                this.getModel().setValue(COSTTYPE,costType);
                // When the cost type is preset it is locked, and currency and business-control
                // text are derived here by direct calls.
                this.getView().setEnable(false, new String[]{COSTTYPE});//成本类型不可用
                //币别自动带出
                this.bindCurrency();
                this.setEablePur();
            }
        }
        // Runs for every created bill, whether or not a cost type was passed in.
        initDataSrc();
        // New bills always start with the manual purchase price rule; beforeBindData keeps that
        // field disabled in add-new mode.
        this.getModel().setValue("pricerule", PriceRuleConstants.PUR_MANUALLY_ID);
    }
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        OperationStatus status=this.getView().getFormShowParameter().getStatus();
        // For existing bills, supplier info is hidden only when the price rule is the manual or
        // the calculated-balance rule ID, and shown for any other rule.
        if(!OperationStatus.ADDNEW.equals(status)) {
            //按价格规则控制供货信息的显示
            long id = this.getModel().getDataEntity().getLong("pricerule.id");
            if (id == PriceRuleConstants.PUR_MANUALLY_ID || id == PriceRuleConstants.PUR_CALBAL_ID) {
                this.getView().setVisible(false, new String[]{"supplierinfo"});
            } else {
                this.getView().setVisible(true, new String[]{"supplierinfo"});
            }
        } else {
            // In add-new mode the rule is fixed at the manual value set in afterCreateNewData, so
            // the field is locked and supplier info hidden.
            this.getView().setEnable(false, new String[]{"pricerule"});
            this.getView().setVisible(false, new String[]{"supplierinfo"});
        }
        effectDateEnable();
    }

    private void effectDateEnable() {
        // Passes the entity key cad_purprices so PriceHelper can decide whether the effective-date
        // field may be edited for the current bill.
        PriceHelper.effectDateEnable(getView(), getModel(), "cad_purprices");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Switches on the operation key, not the item key used by itemClick.
        String key = evt.getOperationKey().toUpperCase();
        switch (key) {
            case "COPY":
                // The copy check runs only when a price rule is set; with no rule it is skipped.
                DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
                if (priceRule == null)
                    break;
                long ruleId = priceRule.getLong("id");
                // Hands the view, the event and the rule ID to PriceCommon.copyCheck.
                PriceCommon.copyCheck(getView(), evt, ruleId);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey=e.getOperateKey();//获取操作按钮标识
        // After a save or submit, keycol is redrawn from the model.
        if ("save".equals(operateKey)||"submit".equals(operateKey)){
            this.getView().updateView("keycol");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Util.ctrlVerAndAuxpty(this.getView());//控制表头辅助属性，组合属性
        DynamicObject costTypeDy=(DynamicObject) this.getModel().getValue("costtype");
        //根据成本类型设置价格表是否启用物料版本
        if (!CadEmptyUtils.isEmpty(costTypeDy)) {
            if (!CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"matversion"});
                //设为非必录
                BasedataEdit matversion = (BasedataEdit)this.getView().getControl("matversion");
                // Making the field optional as well as disabled keeps an empty version from being
                // required.
                matversion.setMustInput(false);
            }

        }
        this.enableRate();//是否启用合计率
        PriceHelper.setVisibleField(getModel().getDataEntity().getLong("costtype.id"), this.getView());
        // Clears the dirty flag after the writes above (enableRate may clear rates), so simply
        // opening a bill does not mark it as changed.
        this.getModel().setDataChanged(false); // 重置数据改变标识
    }

    private void bindElementInfo() {
        // 查看态下处理数据(去除单价为0的行)
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        // Zero-price rows are removed only when viewing an existing bill; new bills keep all rows.
        if (OperationStatus.ADDNEW.equals(os)) return;

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        // Walks backwards so removing a row does not shift rows not yet visited. For example,
        // prices [0, 5, 0] remove row 2 then row 0, leaving [5].
        for (int index = entrys.size() - 1; index >= 0; index--) {
            BigDecimal standardcost = entrys.get(index).getBigDecimal("price");//单价为零时不显示
            // Rows with a null price are kept; compareTo treats 0.00 as zero as well.
            if (standardcost != null && BigDecimal.ZERO.compareTo(standardcost) == 0) {
                entrys.remove(index);
            }
        }

        this.getView().updateView("entryentity");
    }
    private void enableRate(){
        DynamicObjectCollection entryentity=this.getModel().getEntryEntity("entryentity");
        if(CadEmptyUtils.isEmpty(entryentity)){
            return;
        }
        // Each row with a sub-element gets an editable rate only if its type is MATCOST. Other
        // typed rows have their rate cleared and locked, and rows without a sub-element are left
        // untouched.
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject entry=(DynamicObject) entryentity.get(i);
            DynamicObject subelement=(DynamicObject) entry.getDynamicObject("subelement");
            if(subelement!=null){
                if(MATCOST.equals(subelement.getString("type"))) {
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"rate"});
                }else{
                    this.getModel().setValue("rate", null, i);
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"rate"});
                }
            }

        }
    }
    private void initDataSrc() {
        this.getModel().setValue("datasrc", "manual");//数据来源:手工录入
    }
    private void setDefaultSubElement(PropertyChangedArgs e){
        // Uses the row index of the change so the default goes onto the edited row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject ele=(DynamicObject) this.getView().getModel().getValue("element", rowIndex);
        if(ele==null){
            return;
        }
        DynamicObject costtype= (DynamicObject)this.getModel().getValue("costtype");

        if (costtype == null) {
            return;
        }
        long elementId = ele.getLong("id");
        QFilter qfElement = new QFilter("id", "=", elementId);
        // Reads the element's type, which picks the default sub-element for the cost type.
        DynamicObject dyElement = QueryServiceHelper.queryOne(
                "cad_element",
                "id,type",
                new QFilter[]{qfElement});
        if (dyElement == null) {
            return;
        }

        // 设置子要素
        Long[] defIds = SubElementHelper.getDefSubEleAndEleIdByCosttype(costtype.getLong("id"),dyElement.getString("type"));
        // The default is applied only when its element equals the row's element. For example, with
        // element 10 and defaults {10, 25} the sub-element becomes 25, while defaults {11, 25}
        // leave the row alone.
        if(defIds==null||CadEmptyUtils.isEmpty(defIds[1])||defIds[0]!=elementId){
            return;//若无默认子要素，则不赋值
        }
        this.getView().getModel().setValue("subelement", defIds[1], rowIndex);

    }
    private void setElement(PropertyChangedArgs e){
        // Writes happen inside an init block. endInit is also called on the early return so the
        // model is never left in init mode.
        this.getModel().beginInit();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject subEle=(DynamicObject) this.getView().getModel().getValue("subelement", rowIndex);
        if(subEle==null){
            this.getModel().endInit();
            return;
        }
        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        // queryOne yields a single detail record, so only one owning element is used even if the
        // sub-element appears under several.
        DynamicObject dySubElement = QueryServiceHelper.queryOne(
                "cad_elementdetail",
                "element",
                new QFilter[]{qfSubElement});
        if (dySubElement != null){
            this.getView().getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
            this.getView().updateView("element", rowIndex);
        }
        this.getModel().endInit();
    }
    /**
     * 更新合计金额
     */
    private void updateAmount() {
        // Totals the price of every row regardless of sub-element type, skipping null prices. For
        // example, 100, null and 15 give 115.
        BigDecimal amount=BigDecimal.ZERO;
        DynamicObjectCollection entry=(DynamicObjectCollection) this.getView().getModel().getEntryEntity("entryentity");
        // With no rows the amount is set to zero.
        if(entry.size()<=0){
            this.getModel().setValue("amount", amount);
            return;
        }
        for (DynamicObject en : entry) {
            if(en.getBigDecimal("price")==null){
                continue;
            }
            amount=amount.add(en.getBigDecimal("price"));
        }
        this.getModel().setValue("amount", amount);
    }

    private void bindCurrency(){
        DynamicObject costType=(DynamicObject)this.getModel().getValue(COSTTYPE);
        if(costType==null){
            return;
        }
        // Currency follows the cost type's currency; nothing changes when no cost type is chosen.
        this.getModel().setValue("currency", costType.getLong("currency.id"));
    }
    private void setEablePur(){
        // The dirty flag is saved and restored so filling this derived text does not count as a
        // user edit.
        Boolean isDataChanged =this.getModel().getDataChanged();
        Boolean enablePur=false;
        //物料是否可采购，赋值到‘业务控制’fields中
        DynamicObject material=(DynamicObject)this.getModel().getValue("material");
        if(material!=null){
            enablePur=material.getBoolean("enablepur");
        }
        // Business control becomes null when no material is chosen or the material is not
        // purchasable.
        this.getModel().setValue("businessctrl",enablePur?ResManager.loadKDString("可采购", "PurPriceEditPlugin_1", "macc-cad-formplugin", new Object[0]):null);
        this.getModel().setDataChanged(isDataChanged);
    }
    //通过子要素Id计算所属要素Id
    private long getElement(long subElementId) {
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne(
            "cad_elementdetail", "element", new QFilter[] {qfSubElement});
        // Returns 0 when the sub-element has no element detail record, which the element lookup
        // then uses as its id filter.
        return dySubElement != null ? dySubElement.getLong("element") : 0L;
    }
    /**
     * 根据要素获取全部子要素
     *
     * @param elementId 要素ID
     * @return 子要素列表
     */
    public Set<Long> getSubElement(long elementId){
        // Returns an empty set when no cost type is chosen or no detail rows match the element and
        // the cost type's element type.
        Set<Long> subElementIds = new HashSet<>();
        DynamicObject costType = (DynamicObject)this.getModel().getValue("costtype");
        if(costType==null){
            return subElementIds;
        }
        long elementTypeId = costType.getLong("elementtype.id");
        QFilter qfElement = new QFilter("element", "=", elementId);
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
        DynamicObjectCollection elementDetail =
            QueryServiceHelper.query("cad_elementdetail", "subelement.id",
                new QFilter[] {qfElement, qfElementType});
        if(elementDetail.size()==0){
            return subElementIds;
        }
        for (DynamicObject ele : elementDetail) {
            subElementIds.add(ele.getLong("subelement.id"));
        }
        return subElementIds;
    }
    /**
     * 获取所选子要素
     *
     *
     * @return 子要素ID
     */
    private Set<Long> getNotSubElement() {
        // Collects the sub-element IDs of all rows; repeated sub-elements collapse into one entry
        // of the set.
        Set<Long> subElement = new HashSet<>();
        DynamicObjectCollection entry = (DynamicObjectCollection) this.getView().getModel().getEntryEntity("entryentity");
        if(entry.size()==0){
            return subElement;
        }
        for (DynamicObject en : entry) {
            if(en.get("subelement")!=null){
                subElement.add(en.getLong("subelement.id"));
            }
        }
        return subElement;
    }
    /**
     * 根据物料和成本类型初始化分录的要素及子要素
     */
    private  void initEntryInfo( ){
        // Rows are deleted first, so the grid ends up empty even when material, cost type or
        // organization is missing.
        this.getModel().deleteEntryData("entryentity");
        Long materialId = this.getModel().getDataEntity().getLong("material.id");
        Long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
        if (CadEmptyUtils.isEmpty(materialId) || CadEmptyUtils.isEmpty(costTypeId)) {
            return;
        }
        // Default sub-elements are looked up for the first organization of the cost type only.
        List<Long> orgIds=CostTypeHelper.getOrgByCostType(costTypeId);
        if (CadEmptyUtils.isEmpty(orgIds)) {
            return;
        }
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(1);
        materialIds.add(materialId);

        // Each material maps to a pair; the map built below is keyed by sub-element with the
        // element as value, matching getDefaulSupCalInfo.
        Map<Long, Long[]> materialToEleMap = ElementHelper.getDefSubEles(
                orgIds.get(0), materialIds, true);//[0]要素ID，[1]子要素ID
        Long[] eleArr = materialToEleMap.get(materialId);
        Map<Long, Long> info;
        if (eleArr != null) {
            info = new HashMap<>(16);
            info.put(eleArr[1], eleArr[0]);
        }else{
            // Without a material-specific default, one row is created for every enabled
            // sub-element that uses the total-rate algorithm.
            info = getDefaulSupCalInfo();
        }
        // Rows are created and filled inside an init block, and the grid view is refreshed by hand
        // afterwards.
        this.getModel().beginInit();
        // 设置要素及子要素
        for (Map.Entry<Long, Long> entry : info.entrySet()) {
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("element", entry.getValue(), index);
            this.getModel().setValue("subelement", entry.getKey(), index);

        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    private Map<Long, Long> getDefaulSupCalInfo() {
        Map<Long, Long> result = new HashMap<>();
        // Only enabled sub-elements flagged for the total-rate algorithm are included.
        QFilter qfEnable = new QFilter("enable", "=", Boolean.TRUE);
        QFilter qfSupCal = new QFilter("supmaterielcount", "=", Boolean.TRUE);
        DynamicObjectCollection dycSubElement = QueryServiceHelper.query(
            "cad_subelement", "id", new QFilter[] {qfSupCal, qfEnable});
        Set<Long> subElement = new HashSet<>();
        dycSubElement.forEach(p -> {subElement.add(p.getLong("id"));});
        QFilter qfSubElement = new QFilter("subelement", "in", subElement.toArray());
        DynamicObjectCollection detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[] {qfSubElement});
        for(DynamicObject de : detail){
            // When a sub-element appears in several detail records, the later record's element
            // overwrites the earlier one.
            result.put(de.getLong("subelement"), de.getLong("element"));
        }
        return result;
    }

    /**
     * 控制标准价格，标准合计率,标准单价的启用
     */
    private void ctrlPriceRate(){
        // Without a cost type nothing is recalculated, including the header amount.
        DynamicObject costType=(DynamicObject) this.getModel().getValue("costtype");
        if(costType==null){
            return;
        }
        // Standard rates are keyed by sub-element ID for this cost type.
        Map<Long, BigDecimal> stdRate = Util.getRateInfo(Long.valueOf(costType.getPkValue().toString()));
        // Computed prices are rounded half-up to the price precision of the cost type's currency.
        int priceprecision=costType.getInt("currency.priceprecision");
        DynamicObjectCollection entry=(DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");

        Set<Long> subElement = new HashSet<>();
        BigDecimal sum = BigDecimal.ZERO;
        // The sum holds only non-null prices of MATTYPE rows, while sub-element IDs are collected
        // from every row for the algorithm lookup.
        for (DynamicObject en : entry) {
            if(MATTYPE.equals(en.getString("subelement.type"))
                    && en.getBigDecimal("price") != null) {
                sum = sum.add(en.getBigDecimal("price"));
            }
            subElement.add(en.getLong("subelement.id"));
        }
        //取合计率算法子要素
        Set<Long> supCal = Util.getSubElemnetSupCal(subElement.toArray(new Long[]{}));

        // Rows without a sub-element keep their current price and rate state.
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject subElementDyo=((DynamicObject)entry.get(i)).getDynamicObject("subelement");
            if(subElementDyo!=null){
                //子要素，是否原材料合计算法
                boolean supmaterielCount= subElementDyo.getBoolean("supmaterielcount");
                // Sub-elements not flagged for the total-rate algorithm always get a locked rate.
                if(!supmaterielCount){
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"rate"});
                }else{
                    Long subEle = ((DynamicObject)entry.get(i)).getLong("subelement.id");
                    // Flagged sub-elements outside supCal keep an editable price, and their rate
                    // lock is not changed.
                    if (supCal.contains(subEle)) {
                        //单价只读
                        this.getView().setEnable(false, i, new String[]{"price"});
                        // 初始化默认标准率
                        BigDecimal rate = stdRate.get(subEle) == null ? new BigDecimal(0) : stdRate.get(subEle);
                        Object objRate = this.getModel().getValue("rate", i);
                        // An empty or zero rate is replaced by the standard rate and the price is
                        // computed from it. If the standard rate is also zero, neither field
                        // changes. For example, sum 200, standard rate 15 and precision 2 give
                        // rate 15 and price 30.00.
                        if (objRate == null || BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(objRate))) == 0) {
                            // 价格=合计率*合计率对应子要素单价之和
                            if ((objRate == null || BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(objRate))) == 0) && BigDecimal.ZERO.compareTo(rate) != 0) {
                                this.getModel().setValue("rate", rate, i);
                            }
                            if (BigDecimal.ZERO.compareTo(rate) != 0) {
                                this.getModel().setValue("price", sum.multiply(rate).divide(new BigDecimal(100), priceprecision, BigDecimal.ROUND_HALF_UP), i);
                            }
                        } else {
                            // A non-zero rate already entered is kept and treated as a percent.
                            // For example, rate 12.5 with sum 80 gives price 10.00.
                            BigDecimal curRate = new BigDecimal(String.valueOf(objRate));
                            this.getModel().setValue("price", sum.multiply(curRate).divide(new BigDecimal(100), priceprecision, BigDecimal.ROUND_HALF_UP), i);
                        }
                    } else {
                        //单价可编辑
                        this.getView().setEnable(true, i, new String[]{"price"});
                    }
                }
            }

        }

        // The grid is redrawn first, then the header amount is re-totalled from the updated
        // prices.
        this.getView().updateView("entryentity");
        this.updateAmount();
    }
}
