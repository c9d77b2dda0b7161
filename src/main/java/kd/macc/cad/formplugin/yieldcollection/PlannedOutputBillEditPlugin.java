/*
 * Drives the edit form of a planned-output bill: it narrows the lookup lists for cost center, cost
 * object and production organization, fills dependent fields as the user edits, and locks fields
 * for bills from some sources. When a new bill opens, form parameters passed by the caller preset
 * the organization, cost center, production organization and cost account, and then lock those
 * fields. Edits chain through propertyChanged: a cost object sets the material, and the material
 * sets the base unit, resets the quantity and shows or hides the version and auxiliary fields. On
 * import, each row is checked for required organizations and material before it is accepted.
 * Cost-object matches that resolve to several records are cut down to those of the row's cost
 * account.
 */
package kd.macc.cad.formplugin.yieldcollection;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/**
 * Acts both as the form plugin and as the F7 listener for its own lookup fields, so all lookup
 * filtering runs through beforeF7Select.
 */
public class PlannedOutputBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    // 传递时间不取生产日期的单据来源
    private static String[] BILL_SOURCES = new String[]{ "3", "4" };

    @Override
    public void registerListener(EventObject e) {
        // Each of the three lookups registers this plugin, so opening any of them calls
        // beforeF7Select; a lookup not registered here gets no extra filter.
        super.registerListener(e);

        // 成本中心
        BasedataEdit center = (BasedataEdit)this.getControl("costcenter");
        center.addBeforeF7SelectListener(this);

        // 成本核算对象
        BasedataEdit costObject = (BasedataEdit)this.getControl("costobject");
        costObject.addBeforeF7SelectListener(this);

        // 生产组织
        BasedataEdit manuOrg = (BasedataEdit)this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The switch keys on the field name, so a new lookup must be both registered above and
        // given a case here to be filtered.
        String fieldName = evt.getProperty().getName();
        switch (fieldName) {
            case "costcenter":
                // 过滤成本中心
                filterCostcenter(evt);
                break;
            case "costobject":
                // 过滤成本核算对象
                filterCostobject(evt);
                break;
            case "manuorg":
                // 过滤生产组织
                filterManuorg(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 过滤成本中心
     */
    private void filterCostcenter(BeforeF7SelectEvent evt){
        // The filters are added to the list the lookup already holds, so they narrow the base
        // filter rather than replace it.
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("accountorg");

        // This filter and the duty filter apply even with no accounting organization chosen, so
        // the list is never fully open.
        qList.add(new QFilter("accountorg", "!=", 0L));

        // 成本中心的归属类型为：生产成本中心
        qList.add(new QFilter("orgduty", "=", 4L));
        // The organization-scoped filter is added only once an accounting organization is set; the
        // production organization goes in as a one-item list even if it is empty.
        if (accountorg != null) {
            Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
            List<Long> manuOrgList = new ArrayList<>();
            manuOrgList.add(manuorgId);
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), manuOrgList,
                this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());

            qList.add(costCenterIdFilter);
        }
    }

    /**
     * 过滤成本核算对象
     */
    private void filterCostobject(BeforeF7SelectEvent evt) {
        // The cost-center check comes first because the list filter below needs its key; without
        // one, the lookup is cancelled and only a tip is shown.
        DynamicObject costCenter = (DynamicObject)this.getModel().getValue("costcenter");
        if (costCenter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("先确认成本中心后再选择成本核算对象。", "PlannedOutputBillEditPlugin_0", "macc-cad-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 核算对象范围：当前核算组织+成本中心+审核+业务状态为启用
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
        // With no accounting organization, cost objects are limited only by cost center and
        // status, not by organization.
        if (accountOrg != null) {
            qList.add(new QFilter("org", "=", accountOrg.getPkValue()));
        }
        qList.add(new QFilter("costcenter", "=", costCenter.getPkValue()));
        qList.add(new QFilter("billstatus", "=", "C"));
        qList.add(new QFilter("bizstatus", "=", "A"));
    }

    /**
     * 过滤生产组织
     */
    private void filterManuorg(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        // A missing accounting organization cancels the lookup, as the permitted production
        // organizations are computed per accounting organization.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("accountorg");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "PlannedOutputBillEditPlugin_1", "macc-cad-formplugin"));
            evt.setCancel(true);
            return;
        }

        // 生产组织可见范围：当前用户在该核算组织下有权限的生产组织
        List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
            this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());


        // An empty permission list yields an "in" filter with no values, so the lookup shows no
        // organizations at all.
        filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
    }

    protected String getBillEntityId() {
        // Returns the entity name of the bound model, used as the object key in the permission
        // lookups for production organizations.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            // Save, submit and submit-and-new share the same duplicate-number check, and a clash
            // cancels the click before the operation runs.
            case "bar_save":
            case "bar_submit":
            // 提交并新增
            case "bar_submitandnew":
                // 校验单据编号是否已存在
                checkBillNo(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the search-up button is handled; other items fall through to the base class.
        switch (evt.getItemKey()){
            // 上查
            case "searchup":
                showManuBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // Every imported row is stamped with the current app and source "1"; that source is
        // outside both BILL_SOURCES and the 3/4/5 set in initEnable, so imported bills stay
        // editable and later production-date edits copy into the transmit time.
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
        sourceData.put("source", "1");
        /*---------------------------必录字段校验开始---------------------------------*/
        // 核算组织
        JSONObject accountOrgObj = (JSONObject)sourceData.get("accountorg");
        String orgNumber = accountOrgObj == null ? "" : accountOrgObj.getString("number");
        String manuOrgNumber = "";
        // 生产组织
        JSONObject manuorg = (JSONObject)sourceData.get("manuorg");
        if (manuorg != null) {
            manuOrgNumber = manuorg.getString("number");
        }
        // 传递时间，同生产日期
        Object bizdate = sourceData.get("bizdate");
        Object srcTransmitTime = sourceData.get("srctransmittime");
        // An explicit transmit time in the file is kept; only a missing one is filled from the
        // production date.
        if (bizdate != null && srcTransmitTime == null) {
            sourceData.put("srctransmittime", bizdate);
        }

        // 核算组织必填，不传错误，不导入数据
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
            new QFilter[]{new QFilter("number", "=", orgNumber)});
        String msg = null;
        if (org == null) {
            msg = ResManager.loadKDString("导入失败：核算组织未填写，不能导入。", "PlannedOutputBillEditPlugin_6", "macc-cad-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }

        // The production organization is validated only for multi-factory organizations; for
        // others it is not checked at all.
        if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))){
            // 核算组织启用多工厂，生产组织不传，报错，不导入数据
            if (CadEmptyUtils.isEmpty(manuOrgNumber)) {
                msg = ResManager.loadKDString("导入失败，当前核算组织已启用多工厂，请填写生产组织。", "PlannedOutputBillEditPlugin_7", "macc-cad-formplugin");
                e.setCancel(true);
                e.setCancelMessage(msg);
            } else {
                // 生产组织不能分配给当前用户，错误，不导入数据
                DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                    new QFilter[]{new QFilter("number", "=", manuOrgNumber)});

                // 核算组织
                Long orgId = org == null ? 0L : org.getLong("id");
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,
                    this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());

                // The row fails if the permission list is missing, the number matches no
                // organization, or the organization is not among those the user may use under this
                // accounting organization.
                if (manuorgList == null
                    || manuOrg == null
                    || !manuorgList.contains(manuOrg.getLong("id"))) {
                    msg = ResManager.loadKDString("导入失败：生产组织与核算组织没有委托关系，不能导入。", "PlannedOutputBillEditPlugin_8", "macc-cad-formplugin");
                    e.setCancel(true);
                    e.setCancelMessage(msg);
                }
            }
        }

        // 物料不能为空
        if (sourceData.get("material") == null) {
            msg = ResManager.loadKDString("导入失败：产品编码未填写，不能导入。", "PlannedOutputBillEditPlugin_9", "macc-cad-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }

        /*---------------------------必录字段校验结束---------------------------------*/
        // 基本单位
        String matNumber = ((JSONObject)sourceData.get("material")).getString("number");
        // Only the base unit is loaded; an unknown material number rejects the row rather than
        // importing it without a unit.
        DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "baseunit",
            new QFilter[]{new QFilter("number", "=", matNumber)});
        // 产品不存在时报错
        if (mat == null) {
            msg = ResManager.loadKDString("导入失败，产品编码不存在，不能导入。", "PlannedOutputBillEditPlugin_12", "macc-cad-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }
        // The material's base unit is written into the row, so the unit always follows the
        // material rather than the file.
        sourceData.put("baseunit", mat.get("baseunit"));

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // sca应用下隐藏新增按钮
        if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            this.getView().setVisible(Boolean.FALSE, "bar_new");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Values are preset here and enable states are set later in afterBindData, both from the
        // same form parameters, so both steps must read the same keys.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        this.initOrgAndCostCenterValue(os);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        // initEnable runs before initOrgAndCostCenterStatus, so on a new bill the locks from
        // passed parameters are applied last and take effect.
        initEnable();
        this.initOrgAndCostCenterStatus(os);
        // 如果核算组织启用多工厂管控，生产组织必录
        // 如果未启用多工厂管控，生产组织不必录且隐藏
        Object org = this.getModel().getDataEntity().getLong("accountorg.id");
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("manuorg");
        if (org != null && OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(org)))) {
            basedataEdit.setMustInput(true);
        } else {
            basedataEdit.setMustInput(false);
            this.getView().setVisible(false,"manuorg");
        }
        // Resets the changed flag after binding so the form does not count the setup above as
        // unsaved user edits.
        this.getModel().setDataChanged(Boolean.FALSE);
        // 根据核算组织是否启用多工厂控制生产组织显隐
        this.changManuorgStatus();
        PermissionHelper.setBillPermission(this.getView(), "costaccount",
            this.getModel().getDataEntity().getString("costaccount.id"));
    }

    /**
     * 如果核算组织启用多工厂管控，生产组织选项显示
     * 如果未启用多工厂管控，生产组织选项隐藏
     */
    private void changManuorgStatus(){
        // Called after binding and on each accountorg change; the field's required flag is set
        // only in afterBindData, so a later change only shows or hides it.
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("accountorg");
        // 判断核算组织是否启用多工厂
        Boolean orgEnableMultiFactory =
            accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue());
        // A null organization counts as not multi-factory, so the production organization is
        // hidden until an organization with multiple factories is chosen.
        if (orgEnableMultiFactory) {
            this.getView().setVisible(true, "manuorg");
        } else {
            this.getView().setVisible(false, "manuorg");
        }
    }


    /**
     * 字段编辑态：核算组织、成本中心、生产组织，只有在单据新增状态下，根据上游引用来源单据的源层单据传入的参数决定字段的编辑状态。
     */
    private void initOrgAndCostCenterStatus(OperationStatus os){
        // Only new bills are touched; an opened saved bill keeps whatever initEnable set.
        if (OperationStatus.ADDNEW.equals(os)) {
            // 核算组织
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("accountorg");
            // A blank string parameter counts as absent, so the caller must pass a non-empty value
            // to lock a field.
            if (accountorg != null && !"".equals(accountorg.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{ "accountorg" });
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{ "accountorg" });
            }
            // 成本中心
            Object costcenter = fsp.getCustomParam("costcenter");
            // Unlike accountorg, the cost center and production organization are never explicitly
            // enabled here; without a parameter they keep their state from initEnable.
            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"costcenter"});
            }
            // 生产组织
            Object manuorg = fsp.getCustomParam("manuorg");
            if (manuorg != null && !"".equals(manuorg.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{ "manuorg" });
            }
            // 核算对象辅助属性不允许编辑，由产品带出
            this.getView().setEnable(Boolean.valueOf(false), new String[]{ "auxpty" });
        }
    }

    /**
     * 字段值：核算组织、成本中心，只有在单据新增状态下，根据上游引用来源单据的源层单据传入的参数决定字段的设置值。
     */
    private void initOrgAndCostCenterValue(OperationStatus os){
        if (OperationStatus.ADDNEW.equals(os)) {
            // 核算组织
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("accountorg");
            Object costAccount = fsp.getCustomParam("costaccount");
            if (accountorg != null && !"".equals(accountorg.toString())) {
                this.getModel().setValue("accountorg", accountorg);
            } else {
                // The organization is cleared when no parameter is passed, so a new bill opened
                // without one starts with no organization.
                this.getModel().setValue("accountorg", null);
            }
            // 成本中心
            Object costcenter = fsp.getCustomParam("costcenter");
            // Setting the cost center here raises propertyChanged, which sets the accounting
            // organization from the cost center and may overwrite the value set above.
            if (costcenter != null && !"".equals(costcenter.toString())) {this.getModel().setValue("costcenter", costcenter);}
            // 生产组织
            Object manuorg = fsp.getCustomParam("manuorg");
            if (manuorg != null && !"".equals(manuorg.toString())) {this.getModel().setValue("manuorg", manuorg);}
            //设置成本核算类型
            if (costAccount != null && !"".equals(costAccount.toString())) {
                this.getModel().setValue("costaccount", costAccount);
                // The cost account view is refreshed explicitly so the preset value appears on the
                // form.
                this.getView().updateView("costaccount");
            }
            // 核算对象辅助属性不允许编辑，由产品带出
            this.getView().setEnable(Boolean.valueOf(false), new String[]{ "auxpty" });
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // Each case uses the model's current value, and a setValue inside one handler raises
            // this event again, e.g. cost object, then material, then base unit and visibility.
            case "costcenter":// 更新核算组织（成本中心带出）
                updateAccountOrg();
                break;
            case "costobject":// 更新产品（根据成本核算对象所选的 物料、辅助属性带出）
                updateMaterial();
                break;
            case "material":// 更新基本单位，并清零计划产量
                updateBaseUnitQty();
                // 根据物料控制BOM版本、辅助属性字段显隐
                setMatVisible();
                break;
            case "accountorg":
                // 根据核算组织是否启用多工厂控制生产组织显隐
                this.changManuorgStatus();
                break;
            case "bizdate":
                // 来源不在BILL_SOURCES中时，传递时间取生产日期
                this.setSrcTransmitTime();
                break;
            default:
                break;
        }
    }

    /**
     * 来源不在BILL_SOURCES中时，传递时间取“生产日期”。
     */
    private void setSrcTransmitTime() {
        // Example: a bill with source "3" keeps its transmit time when the production date
        // changes; a bill with source "1" gets the new production date copied into it.
        String source = (String)this.getModel().getValue("source");
        if (Arrays.asList(BILL_SOURCES).contains(source)) {
            return;
        }
        this.getView().getModel().setValue("srctransmittime", this.getModel().getValue("bizdate"));
    }

    /**
     * 上查来源单据
     */
    private void showManuBill() {
        // The source bill id gates both branches, even though the log branch opens records by
        // fromlogid instead.
        Object sourceBill = getModel().getValue("sourcebill");
        String source = (String)this.getModel().getDataEntity().get("srcbilltype.id");
        // A missing or zero source bill means the bill was not brought in from an internal bill,
        // and only a tip is shown.
        if (sourceBill == null || (Long)sourceBill == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是来源内部系统引入，不能上查。", "PlannedOutputBillEditPlugin_10", "macc-cad-formplugin"));
            return;
        }
        List<Object> proBillEntryIds = new ArrayList<>();
        proBillEntryIds.add((Long)sourceBill);
        Long fromlogid = (Long)getModel().getValue("fromlogid");
        switch (source){
            case "pom_xmftorderlog":
            case "om_xmftorderlog":
            case "om_mftorder_splitog":
            case "pom_mftorder_splitlog":
            case "prop_xmftorderlog":
                // For these log-type sources the list opens filtered by the log id; an empty log
                // id shows nothing and gives no message.
                if (!CadEmptyUtils.isEmpty(fromlogid)){
                    ArrayList<Object> orgIds = new ArrayList<>();
                    orgIds.add("");
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("useorgIdFilter",orgIds);
                    SrcBillShowerUtils.showSearchUpBillList(this.getView(), source, Collections.singletonList(fromlogid), map);
                }
                break;
            // Other sources open the source bill directly by the stored source bill id.
            default:SrcBillShowerUtils.showSearchUpBill(this.getView(), source, proBillEntryIds);
                break;
        }
    }

    /**
     * 根据成本中心，更新本单的【核算组织】字段
     */
    private void updateAccountOrg() {
        DynamicObject costCenter = (DynamicObject)this.getModel().getValue("costcenter");
        // Clearing the cost center clears the accounting organization; the new value then drives
        // changManuorgStatus through propertyChanged.
        this.getView().getModel().setValue("accountorg", costCenter == null ? null : costCenter.getLong("accountorg.id"));
    }

    /**
     * 根据成本核算对象，更新本单的【产品】字段  和 辅助属性
     */
    private void updateMaterial() {
        DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
        // The material is set before the auxiliary property, and setting the material runs
        // updateBaseUnitQty and setMatVisible.
        this.getModel().setValue("material", costObject == null ? null : costObject.getLong("material.id"));
        // The auxiliary property is cleared when there is no cost object or the cost object has
        // none, so a previous value never lingers.
        this.getModel().setValue("auxpty", costObject == null || costObject.getDynamicObject("auxpty") == null ? null : costObject.getDynamicObject("auxpty").get("id"));
    }

    /**
     * 根据产品，更新本单的【基本单位】和【计划产量】字段
     */
    private void updateBaseUnitQty() {
        // Unit and quantity are reset before reading the material, so clearing the material, or
        // one with no base unit, leaves no unit and zero quantity.
        this.getModel().setValue("baseunit", null);
        this.getModel().setValue("qty", 0);
        DynamicObject mat = (DynamicObject)this.getModel().getValue("material");
        if (mat != null) {
            DynamicObject baseUnit = mat.getDynamicObject("baseunit");
            if (baseUnit != null) {
                this.getModel().setValue("baseunit", baseUnit.getPkValue());
            }
        }
    }

    /**
     * 根据物料控制BOM版本、辅助属性字段显隐
     */
    private void setMatVisible() {
        DynamicObject material = (DynamicObject)this.getModel().getValue("material");
        // With no material the BOM version and auxiliary fields keep their last visibility.
        if (material == null) {
            return;
        }
        //设置bom字段的显隐
        Boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
        // Each field's visibility follows its flag on the material, e.g. a material without
        // version control hides bomversion.
        this.getView().setVisible(isenablematerialversion, new String[]{"bomversion"});
        //设置辅助属性字段的显隐
        Boolean isuseauxpty = material.getBoolean("isuseauxpty");
        this.getView().setVisible(isuseauxpty, new String[]{"auxpty"});
    }

    /**
     * 检查单据编号是否存在
     *
     * @param  evt 单据保存/提交事件
     */
    private void checkBillNo(BeforeItemClickEvent evt){
        // 主键id
        Long id = Long.valueOf(this.getModel().getDataEntity().getPkValue().toString());
        // 单据编号
        String billNo = (String)this.getModel().getValue("billno");

        // A blank number skips the check, so save or submit go ahead without a duplicate test.
        if (CadEmptyUtils.isEmpty(billNo)) {
            return;
        }

        // 查询条件-过滤本单据
        QFilter qfId = new QFilter("id", "!=", id);
        // 查询条件-单据编号
        QFilter qfBillNo = new QFilter("billno", "=", billNo);

        // The current bill's own id is excluded, so resaving a bill under its unchanged number
        // does not clash with itself. Example: bill 100 saved as "PO-1" while bill 200 already
        // holds "PO-1" is cancelled with an error naming "PO-1".
        if (QueryServiceHelper.exists("cad_plannedoutputbill", new QFilter[]{qfId, qfBillNo})) {
            evt.setCancel(true);
            this.getView()
                .showErrorNotification(String.format(ResManager.loadKDString("操作失败，单据“%s”已存在，请修改。", "PlannedOutputBillEditPlugin_11", "macc-cad-formplugin"), billNo));
        }
    }

    /**
     * 控制字段的可修改
     * 来源为3、4、5的已保存单据，单据编号、日期、成本中心、成本核算对象、生产组织、产量等字段不能编辑
     */
    private void initEnable() {
        // 主键id
        Long id = Long.valueOf(this.getModel().getDataEntity().getPkValue().toString());
        // The check reads the stored record, not the model, so a bill whose source is 3, 4 or 5
        // only in memory stays editable until it is saved.
        QFilter qFilter = new QFilter("id", "=", id);
        qFilter.and(new QFilter("source", "in", new String[]{"3", "4", "5"}));
        Boolean isPlanned = QueryServiceHelper.exists("cad_plannedoutputbill", new QFilter[]{qFilter});
        // The same seven fields are locked or unlocked together, so a field added to one list must
        // be added to the other.
        if (isPlanned) {
            this.getView().setEnable(Boolean.valueOf(false),
                new String[]{"billno", "bizdate", "planneddate", "costcenter", "costobject", "manuorg", "qty"});
        } else {
            this.getView().setEnable(Boolean.valueOf(true),
                new String[]{"billno", "bizdate", "planneddate", "costcenter", "costobject", "manuorg", "qty"});
        }
    }

    /**
     * 导入时根据成本核算类型过滤匹配到的成本核算对象
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        // Runs once per import row. A cost account is resolved from the row's id, or else its
        // number, and cached in the page cache. The cache is cleared when no nonzero id comes
        // out, so a row with no usable cost account is not filtered by an earlier row's id.
        super.queryImportBasedata(e);
        // 获取导入数据
        Object source = e.getSource();
        Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();
        Map<String, Object> costAccount = (Map<String, Object>) sourceObj.get("costaccount");
        long costAccountId = 0L;
        // An id already on the row is used as is; otherwise the number is looked up, and an
        // unknown number leaves the id at zero.
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            if (costAccount.get("id") != null) {
                costAccountId = (Long) costAccount.get("id");
            } else {
                String costTypeNumber = String.valueOf(costAccount.get("number"));
                QFilter numberQFilter = new QFilter("number", "=", costTypeNumber);
                DynamicObject costType = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id",
                    numberQFilter.toArray());
                if (costType != null) {
                    costAccountId = costType.getLong("id");
                }
            }
        }
        // A zero id counts as empty and removes the cache entry.
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            getPageCache().put("costaccount", String.valueOf(costAccountId));
        } else {
            getPageCache().remove("costaccount");
        }
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        Iterator<Map.Entry<BasedataItem, List<Object>>> it = searchResult.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BasedataItem, List<Object>> entry = it.next();
            List<Object> baseData = entry.getValue();
            BasedataItem basedataItem = entry.getKey();
            // 匹配结果为多条时且查找的字段为成本核算对象时才进行过滤
            if (CadEmptyUtils.isEmpty(baseData) || baseData.size() <= 1
                || !"costobject".equals(basedataItem.getFieldKey())) {
                continue;
            }
            // 获取成本核算类型缓存
            String costAccountIdStr = getPageCache().get("costaccount");
            // 无成本核算类型时不过滤
            if (costAccountIdStr == null || CadEmptyUtils.isEmpty(costAccountIdStr)) {
                continue;
            }
            costAccountId = Long.parseLong(costAccountIdStr);
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            // When the lookup was by bill number, the narrowing query also matches that number so
            // it returns only candidates for this row.
            if ("billno".equals(basedataItem.getSearchKey())){
                qFilter.and("billno","=",basedataItem.getSearchValue());
            }
            List<Object> costObjectIds =
                QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(), qFilter.toArray(), null, -1);
            // If no cost object has this cost account, objects whose cost account is zero are
            // tried next with the same number condition.
            if (CadEmptyUtils.isEmpty(costObjectIds)){
                qFilter = new QFilter("costaccount", "=", 0L);
                if ("billno".equals(basedataItem.getSearchKey())){
                    qFilter.and("billno","=",basedataItem.getSearchValue());
                }
                costObjectIds =
                    QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(), qFilter.toArray(), null, -1);
            }
            // Matches outside the query result are removed; if both queries find nothing the match
            // list is emptied, so the row gets no cost object.
            if (!CadEmptyUtils.isEmpty(costObjectIds)){
                // 删掉匹配到的但是不属于该成本核算类型中的核算对象
                baseData.retainAll(costObjectIds);
            } else {
                baseData.clear();
            }
        }
    }
}
