/*
 * Drives the edit form of a resource rate bill. It narrows base data lookups and import matches by
 * the header cost type and by the values already chosen. It keeps element, sub-element,
 * calculation basis, resource unit, quantity and amount fields and the entry rows consistent as
 * fields change. It seeds defaults on new records and removes entry rows without a value before
 * save or submit. All methods share state only through the form model and view: field-change
 * handlers rewrite related fields, and lookup filters read what those handlers left in the model.
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Handles form lifecycle events through its overridden hooks, and handles lookups as the
 * BeforeF7SelectListener it attaches in registerListener.
 */
public class ResourceRateEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Key of the entry grid; the attached sub-element lookup filter, setEntryEntityDefValue and
     * cleanBlankRows all address rows through it.
     */
    public static final String ENTITY_ENTRY = "entryentity";
    // 计算依据-活动工时
    private static final String CALCBASIS_RESOURCE = "001";
    // 计算依据-物料
    private static final String CALCBASIS_MATERIAL = "002";
    // 计算依据-批次
    private static final String CALCBASIS_BATCH = "003";
    // 要素类型
    private static final String E003 = "003";
    /**
     * These codes are compared with the type field of elements and sub-elements; E004 and E005
     * allow the activity-hours basis, and E005 elements are hidden from lookups.
     */
    private static final String E004 = "004";
    private static final String E005 = "005";

    /**
     * Attaches this plugin to the lookups of five base data fields; each key here must match a
     * case in beforeF7Select, or that lookup passes through unfiltered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit elementCtrl = this.getControl("element");
        elementCtrl.addBeforeF7SelectListener(this);
        BasedataEdit subElementCtrl = this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(this);
        BasedataEdit attaSubElementCtrl = this.getControl("attasubelement");
        attaSubElementCtrl.addBeforeF7SelectListener(this);
        BasedataEdit workCenterEdit = this.getControl("workcenter");
        workCenterEdit.addBeforeF7SelectListener(this);
        BasedataEdit resourceunitEdit = this.getControl("resourceunit");
        resourceunitEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Adds filters to the lookup's list according to the field key; some branches append to the
     * QFilter list and others replace the main filter with setFilter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter =(ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        List<QFilter> qList=filterParameter.getQFilters();
        // Starts at 0 and is reread from the header cost type in each branch that needs it.
        Long costTypeId=0L;
        switch (name) {
            case "element":
                // Any element of type E005 is left out of the element lookup.
                qList.add(new QFilter("type", QCP.not_equals, E005));
                break;
            case "subelement":
                // Without an element, the list only hides E005 types; with one, it is limited to
                // the ids getSubElement derives from the element and the cost type's element type.
                DynamicObject element = (DynamicObject) this.getModel().getValue("element", beforeF7SelectEvent.getRow());
                if(element==null)
                    showParameter.getListFilterParameter().setFilter(new QFilter("type",QCP.not_equals,E005));
                else
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, this.getSubElement(element.getLong("id"))));

                // The cost type check comes after the filter is set, but cancelling the event
                // still stops the lookup and shows the notice.
                costTypeId=this.getModel().getDataEntity().getLong("costtype.id");
                if(CadEmptyUtils.isEmpty(costTypeId)){
                    ((IFormView)this.getView()).showErrorNotification(ResManager.loadKDString("请先选择成本类型。", "ResourceRateEditPlugin_3", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The first org linked to the cost type becomes the lookup's use org; with none,
                // the default use org is kept.
                List<Long> orgIds = CostTypeHelper.getOrgByCostType(costTypeId);
                if(!CadEmptyUtils.isEmpty(orgIds)){
                    showParameter.setUseOrgId(orgIds.get(0));
                }
                break;
            case "attasubelement":
                // Only E003 sub-elements are offered, minus those already chosen on entry rows;
                // for example, rows holding 5 and 7 add id not_in {5, 7}.
                Set<String> type = new HashSet<>();
                type.add(E003);
                showParameter.getListFilterParameter().setFilter(new QFilter("type",QCP.in,type));
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(this.ENTITY_ENTRY);
                Set<Long> attaSubelemenIds = entryEntity.stream().map(s -> s.getLong("attasubelement.id")).collect(Collectors.toSet());
                if(!attaSubelemenIds.isEmpty()){
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id",QCP.not_in,attaSubelemenIds));
                }

                costTypeId=this.getModel().getDataEntity().getLong("costtype.id");
                if(CadEmptyUtils.isEmpty(costTypeId)){
                    ((IFormView)this.getView()).showErrorNotification(ResManager.loadKDString("请先选择成本类型。", "ResourceRateEditPlugin_3", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Long> ids = CostTypeHelper.getOrgByCostType(costTypeId);
                if(!CadEmptyUtils.isEmpty(ids)){
                    showParameter.setUseOrgId(ids.get(0));
                }
                break;
            case "workcenter":
                // The work center contract is: null means no filter, an empty list adds an id of
                // -1 filter instead of leaving the list open, and anything else restricts to those
                // creating orgs.
                costTypeId=this.getModel().getDataEntity().getLong("costtype.id");
                List<Long> manuOrg = getWorkCenterFilter(costTypeId);
                if (manuOrg == null) {
                    break;
                }
                if (manuOrg.isEmpty()){
                    qList.add(new QFilter("id","=",-1));
                } else {
                    qList.add(new QFilter("createorg","in",manuOrg));
                }
                break;
            case "resourceunit":
                // The activity-hours basis limits units to the Time group; any other basis,
                // including none, limits them to the Quantity group.
                String calcbasis = (String)this.getModel().getValue("calcbasis");
                if(CALCBASIS_RESOURCE.equals(calcbasis))
                    qList.add(new QFilter("group.number","=","Time"));
                else
                    qList.add(new QFilter("group.number","=","Quantity"));
                break;
            default:
                break;
        }
    }

    /**
     * During import, when a work center value matches more than one record, the candidates are cut
     * down to work centers created by orgs derived from the row's cost type. The cost type comes
     * from the imported id, or else is looked up by number. A row without a resolvable cost type
     * or without orgs keeps all its matches. For example, matches [a, b, c] and an org query
     * result [b, x] leave [b].
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        Set<Map.Entry<BasedataItem, List<Object>>> entries = searchResult.entrySet();
        for (Map.Entry<BasedataItem, List<Object>> entry : entries) {
            List<Object> baseData = entry.getValue();
            BasedataItem basedataItem = entry.getKey();
            // Only ambiguous work center matches are narrowed; a single match or no match is left
            // alone.
            if(!CadEmptyUtils.isEmpty(baseData) && baseData.size()>1 && "workcenter".equals(basedataItem.getFieldKey())){
                Object source = e.getSource();
                Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();
                Map<String, Object> costTypeInfo = (Map)sourceObj.get("costtype");
                if(CadEmptyUtils.isEmpty(costTypeInfo)){
                    continue;
                }
                long costTypeId=0L;
                if(costTypeInfo.get("id")!=null){
                    // The imported id is cast straight to Long; the number lookup runs only when
                    // no id was given.
                    costTypeId = (Long)costTypeInfo.get("id");
                }else {
                    String costTypeNumber = String.valueOf(costTypeInfo.get("number"));
                    QFilter numberQFilter = new QFilter("number", "=", costTypeNumber);
                    DynamicObject costType = BusinessDataServiceHelper.loadSingleFromCache("cad_costtype", "id", numberQFilter.toArray());
                    if (costType != null) {
                        costTypeId = costType.getLong("id");
                    }
                }
                if(CadEmptyUtils.isEmpty(costTypeId)){
                    continue;
                }
                // No orgs, or no work center found in the query below, skips the row so the
                // original matches stay.
                List<Long> manuOrg = this.getWorkCenterFilter(costTypeId);
                if(CadEmptyUtils.isEmpty(manuOrg)){
                    continue;
                }
                QFilter qFilter = new QFilter("createorg", "in", manuOrg);
                // When the import searched by number, the query also requires the same number, so
                // only matching work centers under those orgs survive.
                if("number".equals(basedataItem.getSearchKey())){
                    qFilter.and("number","=",basedataItem.getSearchValue());
                }
                List<Object> workCenterIds = QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(), qFilter.toArray(), null, -1);
                if(CadEmptyUtils.isEmpty(workCenterIds)){
                    continue;
                }
                // Keeps only the candidates that are also in the query result, in their original
                // order.
                baseData.retainAll(workCenterIds);
            }
        }
    }

    // 设置计算依据
    private void setCalcBasis() {
        // Reads the header sub-element's type, empty when none, and rebuilds the calculation basis
        // options from it.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        this.setCalcBasis(type);
    }

    // 设置资源单位
    private void setResourceUnitValue() {
        // Each basis maps to a fixed default unit id: activity hours gets one, material and batch
        // share another, and any other basis clears the unit.
        IDataModel model = this.getModel();
        String calcbasis = this.getCalcbasis();
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            // 活动工时的默认资源单位
            model.setValue("resourceunit",10L);
        } else if (CALCBASIS_MATERIAL.equals(calcbasis) || CALCBASIS_BATCH.equals(calcbasis)) {
            // 计算依据为物料和批次时的默认资源单位
            model.setValue("resourceunit",11L);
        } else {
            model.setValue("resourceunit",null);
        }
    }

    // 设置数量金额可见性
    private void setValueVisible() {
        // Shows and clears quantity and amount fields by basis. For example, basis 001 with
        // sub-element type E004 shows qty and attaqty, clears and hides amount, and hides attaamt.
        // Basis 002 shows amount and attaamt, clears qty, and hides attaqty. With no basis nothing
        // is cleared and both qty and amount are hidden.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String calcbasis = dataEntity.getString("calcbasis");
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        boolean showqty = false;
        boolean showamount = false;
        boolean showattaAmount = false;
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            showqty = true;
            model.setValue("amount",null);
            if(E004.equals(type) || E005.equals(type)){
                showattaAmount= true;
            }
        } else if (CALCBASIS_MATERIAL.equals(calcbasis) || CALCBASIS_BATCH.equals(calcbasis)) {
            showamount = true;
            model.setValue("qty",null);
        }
        // The attached quantity and attached amount columns are always shown opposite to each
        // other.
        view.setVisible(showqty, new String[] { "qty" });
        view.setVisible(showamount, new String[] { "amount" });
        view.setVisible(showattaAmount, new String[] { "attaqty" });
        view.setVisible(!showattaAmount,new String[]{"attaamt"});
    }

    // 设置分录可见性
    private void setEntryEntityVisible(){
        String subEleType = this.getSubEleType();
        if(E004.equals(subEleType) || E005.equals(subEleType)){
            this.getView().setVisible(true, new String[] { "attaitem" });
        }else{
            this.getView().setVisible(false, new String[] { "attaitem" });
        }

    }

    // 清空分录
    private void setEntryEntityDefValue() {
        // Removes every entry row; the CALCBASIS branch calls it because the row columns in use
        // (attaqty or attaamt) depend on the basis.
        IDataModel model = this.getModel();
        if (model.getEntryRowCount(ENTITY_ENTRY) > 0) {
            model.deleteEntryData(ENTITY_ENTRY);
        }
    }
    /**
     * Activity hours is offered only for sub-element types E004 and E005; material and batch are
     * always offered. For example, E005 gives three options and defaults to material, while E003
     * gives two options and an empty value.
     */
    private void setCalcBasis(String type) {
        ComboEdit control = this.getControl("calcbasis");
        List<ComboItem> comboItemList = new ArrayList();
        if (E004.equals(type) || E005.equals(type)) {
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("活动工时", "ResourceRateEditPlugin_0", "macc-cad-formplugin", new Object[0])), CALCBASIS_RESOURCE));
        }
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料", "ResourceRateEditPlugin_1", "macc-cad-formplugin", new Object[0])), CALCBASIS_MATERIAL));
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("批次", "ResourceRateEditPlugin_2", "macc-cad-formplugin", new Object[0])), CALCBASIS_BATCH));
        control.setComboItems(comboItemList);
        this.setCalcBasisDefValue(type);
    }
    private void setCalcBasisDefValue(String type) {
        // E004 defaults to activity hours, E005 to material, and any other type (including empty)
        // clears the basis.
        if (E004.equals(type)) {
            this.getModel().setValue("calcbasis", CALCBASIS_RESOURCE);
        } else if (E005.equals(type)) {
            this.getModel().setValue("calcbasis", CALCBASIS_MATERIAL);
        } else {
            this.getModel().setValue("calcbasis", null);
        }
    }

    /**
     * Runs after setDefaultSubElement and clears the sub-element only when the element itself was
     * cleared.
     */
    private void cleanSubele() {
        DynamicObject ele = (DynamicObject) this.getModel().getValue("element");
        if (ele == null) {
            this.getModel().setValue("subelement", null);
        }

    }

    // 根据分录选择的辅助子要素，带出该行对应的要素
    private void setAttaElement(PropertyChangedArgs e) {

        // Only the first change in the set is handled. Its row's attached sub-element is looked up
        // in the element details, and the element found is written to attaelement. The row index
        // comes from the 1-based seq, so seq 3 writes index 2.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {

            ChangeData changeData = changeSet[0];
            DynamicObject row = changeData.getDataEntity();
            DynamicObject attasubelement = row.getDynamicObject("attasubelement");
            if (attasubelement == null) return;
            QFilter subeleIdFilter = new QFilter("subelement", "=", attasubelement.getLong("id"));
            // queryOne returns a single detail row, so if several elements list this sub-element,
            // only one of them is used.
            DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id", new QFilter[]{subeleIdFilter});
            if(elementDetail!=null){
                int seq = row.getInt("seq");
                int rowIndex= seq-1;
                this.getModel().setValue("attaelement",elementDetail.getLong("element.id"),rowIndex);
            }
        }
    }
    /**
     * The key is uppercased so the match ignores case. A copy is checked through
     * PriceCommon.copyCheck with the view, the event and the price rule id. Without a price rule,
     * no check runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getOperationKey().toUpperCase();
        switch (key) {
            case "COPY":
                DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
                if (priceRule == null) return;
                PriceCommon.copyCheck(this.getView(), evt, priceRule.getLong("id"));
                break;
            default:
                break;
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Field keys are uppercased before the switch, so the cases are written in uppercase.
        String name = e.getProperty().getName().toUpperCase();
        switch (name) {
            case "ELEMENT":
                // The default sub-element is set first; cleanSubele then clears the sub-element if
                // the element was emptied, a case where setDefaultSubElement returns early.
                setDefaultSubElement(e);
                cleanSubele();
                break;
            case "SUBELEMENT":
                this.setElement(e);
                setCalcBasis();
                break;
            // The unit value is set before its enablement, which reads the same basis. The
            // visibility step clears qty or amount, and the entry rows are dropped last.
            case "CALCBASIS":
                setResourceUnitValue();
                setResourceUnitEnable();
                setValueVisible();
                setEntryEntityDefValue();
                break;
            case "ATTASUBELEMENT":
                setAttaElement(e);
                break;
            case "WORKCENTER":
            case "RESOURCE":
            case "COSTTYPE":
                // 重新设置生效日期的可编辑性
                effectDateEnable();
                break;
            // Mirrors the price effective date into effectdate.
            case "PRICEEFFECTDATE":
                this.getModel().setValue("effectdate",this.getModel().getDataEntity().getDate("priceeffectdate"));
                break;
            default:
                break;
        }

    }
    
    /**
     * Hides the editing toolbar items when PriceCommon.isCalcCostType accepts the cost type id,
     * passing "0" when no cost type is set. It then applies the quantity and amount visibility.
     * setValueVisible writes to the model, so the changed flag is reset after it, or an untouched
     * record would count as modified. Finally PriceHelper adjusts visible fields for the cost
     * type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject costTypeDy = (DynamicObject) this.getModel().getValue("costtype");
        String costType = (costTypeDy == null) ? "0" : costTypeDy.getString("id");
        if (PriceCommon.isCalcCostType(costType)) {
            this.getView().setVisible(Boolean.valueOf(false), new String[] { "bar_new", "bar_del", "bar_save", "bar_modify", "bar_submit", "bar_audit", "bar_submitandnew", "bar_more" });
        }
        this.setValueVisible();
        // 去除数据变更标识
        getModel().setDataChanged(false);
        PriceHelper.setVisibleField(this.getModel().getDataEntity().getLong("costtype.id"), this.getView());
    }

    /**
     * Every record created on this form starts with data source "manual".
     */
    private void initDataSrc() {
        this.getModel().setValue("datasrc", "manual");
    }

    /**
     * Blank entry rows are dropped before both save and submit, and before the operation itself
     * proceeds.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
        case "save":
        case "submit":
            this.cleanBlankRows();
            break;

        default:
            break;
        }
    }

    /**
     * A new record opened with a CostType parameter gets that cost type locked in and its currency
     * copied. bindCurrency must follow the setValue, because it reads the cost type back from the
     * model. The data source and the manual price rule are set whatever the status.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 新增时，特殊处理
        if (OperationStatus.ADDNEW.equals(status)) {
            FormShowParameter fsp = getView().getFormShowParameter();
            Object costType = fsp.getCustomParam("CostType");
            if (costType != null) {
                this.getModel().setValue("costtype", costType);
                this.getView().setEnable(false, new String[] { "costtype" });
                this.bindCurrency();
            }
        }
        this.initDataSrc();
        //资源费率规则默认为“手工编辑”
        this.getModel().setValue("pricerule", PriceRuleConstants.SELFRES_MANUALLY_ID);
    }

    /**
     * Existing records show supplierinfo only when their price rule equals SELFRES_RATE_ID. New
     * records hide supplierinfo and lock the price rule. Effective date editability is refreshed
     * in both cases.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            long id = this.getModel().getDataEntity().getLong("pricerule.id");
            // 价格规则为自制资源费率时，供应商可见
            if (id == PriceRuleConstants.SELFRES_RATE_ID) {
                getView().setVisible(true, "supplierinfo");
            } else {
                getView().setVisible(false, "supplierinfo");
            }
        } else {
            // 新增时价格规则不可修改
            getView().setEnable(false, "pricerule");
            getView().setVisible(false, "supplierinfo");
        }
        effectDateEnable();
    }

    /**
     * Collects the 0-based indexes (seq - 1) of rows to drop and deletes them in a single call.
     * For example, with basis 002 a row whose attaamt is 0 is removed, while one with 5 is kept.
     * With basis 001 a row whose attaqty is 0 is removed. With any other basis every row stays.
     */
    private void cleanBlankRows() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(this.ENTITY_ENTRY);
        List<Integer> indexList = new ArrayList();
        for (DynamicObject entry : entryEntity) {
            BigDecimal attaQty = entry.getBigDecimal("attaqty");
            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            String calcbasis = (String) this.getModel().getValue("calcbasis");
            // An activity-hours row is kept when it has an attached qty; any other row when the basis
            // is neither material nor batch, or when it has an attached amount.
            if (CALCBASIS_RESOURCE.equals(calcbasis) ? BigDecimal.ZERO.compareTo(attaQty) != 0
                    : !CALCBASIS_MATERIAL.equals(calcbasis) && !CALCBASIS_BATCH.equals(calcbasis)
                    || BigDecimal.ZERO.compareTo(attaAmt) != 0) {
                continue;
            }
            indexList.add(entry.getInt("seq") - 1);
        }
        // Skips the delete call when every row is kept.
        if (indexList.isEmpty()) return;

        // deleteEntryRows takes a primitive int array, so the boxed list is copied into one.
        int[] indexs = new int[indexList.size()];
        for (int i = 0; i < indexs.length; i++) {
            indexs[i] = indexList.get(i);
        }
        this.getModel().deleteEntryRows(this.ENTITY_ENTRY, indexs);
    }

    private void setValueEnable() {
        setCalcbasisEnable();
        setResourceUnitEnable();
    }

    // 依据子要素类型，设置计算依据的可编辑性
    private void setCalcbasisEnable() {
        IFormView view = this.getView();
        String type = this.getSubEleType();
        if (E004.equals(type) || E005.equals(type)) {
            view.setEnable(true, new String[] { "calcbasis" });
        } else {
            view.setEnable(false, new String[] { "calcbasis" });
        }
    }

    // 只有计算依据为活动工时的时候，可以改，其它不可改
    private void setResourceUnitEnable() {
        // Reads the basis from the data entity, so the unit becomes editable only after the new
        // activity-hours value is in the model.
        IFormView view = this.getView();
        String calcbasis = this.getCalcbasis();
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            view.setEnable(true, new String[] { "resourceunit" });
        } else {
            view.setEnable(false, new String[] { "resourceunit" });
        }
    }

    private String getSubEleType() {
        DynamicObject subelement = this.getModel().getDataEntity().getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        return type;
    }

    /**
     * Returns the combo's stored value, or null when none is chosen.
     */
    private String getCalcbasis() {
        return this.getModel().getDataEntity().getString("calcbasis");
    }

    // 绑定本位币，使用成本类型的本位币
    private void bindCurrency() {
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) return;
        this.getModel().setValue("currency", costType.getLong("currency.id"));
    }

    /**
     * Fills the sub-element with the cost type's default for the element's type, unless the
     * current sub-element already has the element's type. The helper returns [element id,
     * sub-element id]. The value is written only when a default sub-element exists and its element
     * id equals the chosen element. For example, defaults [7, 42] with element 7 set sub-element
     * 42, while element 8 leaves it unchanged.
     */
    private void setDefaultSubElement(PropertyChangedArgs e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject ele = dataEntity.getDynamicObject("element");
        if (ele == null) return;
        //子要素与要素类型需要匹配
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        if (subelement != null) {
            String type = ele.getString("type");
            String subtype = subelement.getString("type");
            //若类型一致，则不需要再赋值子要素
            if (type.equalsIgnoreCase(subtype)) {
                return;
            }
        }
        DynamicObject costtype = (DynamicObject)this.getModel().getValue("costtype");
       // A default cannot be looked up without a cost type, so the sub-element is kept.
       if(costtype == null){
           return;
       }
        long elementId = ele.getLong("id");
        Long [] defIds = SubElementHelper.getDefSubEleAndEleIdByCosttype(costtype.getLong("id"), ele.getString("type"));
        //没有默认子要素时不赋值
        if (defIds == null || CadEmptyUtils.isEmpty(defIds[1])) {
            return;
        }
        //默认要素与选择的要素不一致
        if (defIds[0] != elementId) {
            return;
        }
        this.getView().getModel().setValue("subelement", defIds[1]);
    }

    /**
     * Uses two queries: the cost type's element type, then the element detail rows for that
     * element and element type. It returns their sub-element ids, and an empty set when there is
     * no cost type, no stored cost type or no detail row.
     */
    private Set<Long> getSubElement(long elementId){
        Set<Long> subElementIds=new HashSet<>();
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if(costType ==null)
            return subElementIds;
        Long costTypeId=costType.getLong("id");
        QFilter qfCostTypeId=new QFilter("id",QCP.equals,costTypeId);
        DynamicObject dyCostType=QueryServiceHelper.queryOne("cad_costtype","elementtype.id",new QFilter[]{qfCostTypeId});
        if(dyCostType ==null)
            return subElementIds;
        long elementTypeId = dyCostType.getLong("elementtype.id");
        QFilter qfElement=new QFilter("element",QCP.equals,elementId);
        QFilter qfElementType=new QFilter("elementtype",QCP.equals,elementTypeId);
        DynamicObjectCollection elementDetail=QueryServiceHelper.query("cad_elementdetail","subelement.id",new QFilter[]{qfElement,qfElementType});
        if(elementDetail.size() ==0)
            return subElementIds;
        for (DynamicObject ele : elementDetail){
            subElementIds.add(ele.getLong("subelement.id"));
        }
        return subElementIds;
    }

    /**
     * Sets the header element from an element detail row that lists the chosen sub-element. When
     * the sub-element is cleared or unlisted, the element is left alone.
     */
    private void setElement(PropertyChangedArgs e){
        DynamicObject subEle = (DynamicObject)this.getView().getModel().getValue("subelement");
        if (subEle == null) {
            return;
        }
        long subElementId = subEle.getLong("id");
        QFilter qfSubElement=new QFilter("subelement",QCP.equals,subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail","element",new QFilter[]{qfSubElement});
        if(dySubElement!=null){
            this.getView().getModel().setValue("element",dySubElement.getLong("element"));
        }
    }

    /**
     * 根据当前成本类型 适用范围 过滤工厂的生产组织用于 过滤工作中心
     * 工作中心 的 工厂 为制造组织
     *
     * @param costTypeId 成本类型ID
     */
    private List<Long> getWorkCenterFilter(long costTypeId) {
        List<Long> manuOrgs = new ArrayList<>();
        if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
            QFilter filter = new QFilter("id", "=", costTypeId);
            filter.and("type", "=", "1");
            filter.and("costtypeentry.costtypeattr", "=", "0");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype as costtype", new QFilter[]{filter});
            if (dynamicObject != null) {
                QFilter typeFilter = new QFilter("costtype", "=", dynamicObject.getLong("costtype"));
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit", new QFilter[]{typeFilter});
                if (!dynamicObjects.isEmpty()) {

                    for (DynamicObject obj : dynamicObjects) {
                        long calOrg = obj.getLong("calorg");
                        long invOrg = obj.getLong("storageorgunit");
                        if (OrgHelper.isOrgEnableMultiFactory(calOrg)) {
                            List<Long> allToOrg = OrgUnitServiceHelper.getFromOrgs("05", invOrg, "04", true);
                            if (!CadEmptyUtils.isEmpty(allToOrg)) {
                                manuOrgs.addAll(allToOrg);
                            }
                            continue;
                        } else {
                            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", calOrg, true);
                            if (!CadEmptyUtils.isEmpty(productOrgs)) {
                                manuOrgs.addAll(productOrgs);
                            }
                        }
                    }

                }
            }
        } else {
            DynamicObject costtype = BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype");
            if(costtype==null){
                return manuOrgs;
            }
            Long createorgId = costtype.getLong("createorg.id");
            if(CadEmptyUtils.isEmpty(createorgId)){
                return manuOrgs;
            }
            // 直接显示全部
            if(createorgId==100000L){
                return null;
            }
            manuOrgs.add(createorgId);
            List<Long> calOrgIds=OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("10"), manuOrgs, true);
            // The list first serves as the input to the subordinate lookup, then is cleared and
            // refilled with the reached orgs.
            manuOrgs.clear();
            for(Long orgId : calOrgIds){
                manuOrgs.addAll(OrgUnitServiceHelper.getAllToOrg("10","04",orgId, true));
            }
        }
        return manuOrgs;
    }

    /**
     * Delegates to PriceHelper for the cad_resourcerate entity. It runs when the work center,
     * resource or cost type changes, and again before every bind.
     */
    private void effectDateEnable() {
        PriceHelper.effectDateEnable(getView(), this.getModel(), "cad_resourcerate");
    }
}
