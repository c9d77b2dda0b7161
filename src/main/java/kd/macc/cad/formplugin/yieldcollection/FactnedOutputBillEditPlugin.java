/*
 * Drives the edit form of an output bill. It narrows each base-data picker by the header fields
 * already filled in, cascades header edits into dependent fields, and checks imported data before
 * it is accepted. Header changes arrive through propertyChanged, which clears or refills the
 * production entry (entryentity) and rebuilds the cost entry (entrycost) from standard-cost
 * results for the material and book date. The form model is the only shared state, so order
 * matters: afterCreateNewData seeds org, cost center and manuorg from show parameters, and
 * afterBindData then sets enablement, visibility and the unchanged flag. Save and submit refresh
 * the accounting org only when entry quantities add up exactly to the completed quantity.
 */
package kd.macc.cad.formplugin.yieldcollection;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.formplugin.common.Util;

/**
 * Acts both as the bill plugin and as the before-F7 listener for its own pickers. registerListener
 * attaches this instance to six basedata fields, and beforeF7Select routes each event by field
 * name.
 */
public class FactnedOutputBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Key of the bill's production entry. It is also reused as the entry key on the standard-cost
     * start records and on effective-result records, which the cost-entry builders read.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Cost entry grid. initEntryCost rebuilds it from scratch and updateEntryCost reprices its
     * rows when the completed quantity changes.
     */
    private static final String ENTITY_COST = "entrycost";
    /**
     * Per-row standard price in both the effective-result entries and the cost entry; the amount
     * is always derived from it.
     */
    private static final String STD_PRICE = "stdprice";
    private static final String AMOUNT = "amount";
    private static final String COMPLETE_QTY = "completeqty";
    private static final String BIZ_DATE = "bizdate";
    /**
     * Entity read by org and by app number sca; its entry rows name cost accounts and carry an
     * isenabled flag that decides which accounts produce cost rows.
     */
    private static final String SCA_START_STD_COST = "sca_startstdcost";
    /**
     * Header date used to select effective results and the period. On import it falls back to the
     * value given for BIZ_DATE.
     */
    private static final String BOOK_DATE = "bookdate";

    /**
     * 绑定F7
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All six controls are cast to BasedataEdit and share this instance as listener, so adding
        // a picker here also needs a case in beforeF7Select.
        BasedataEdit location = (BasedataEdit) this.getControl("location");
        location.addBeforeF7SelectListener(this);
        BasedataEdit version = (BasedataEdit) this.getControl("version");
        version.addBeforeF7SelectListener(this);
        BasedataEdit costcent = (BasedataEdit) this.getControl("costcenter");
        costcent.addBeforeF7SelectListener(this);
        BasedataEdit material = (BasedataEdit) this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit plannedoutput = (BasedataEdit) this.getControl("plannedoutput");
        plannedoutput.addBeforeF7SelectListener(this);

        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name is the switch key; fields without a case open their picker with no
        // extra filter.
        String fieldName = evt.getProperty().getName();
        switch (fieldName) {
            case "location":
                filterLocation(evt);
                break;
            case "version":
                filterVersion(evt);
                break;
            case "costcenter":
                filterCostcenter(evt);
                break;
            case "material":
                filterMaterial(evt);
                break;
            case "plannedoutput":
                filterPlannedoutput(evt);
                break;
            case "manuorg":
                // 根据核算组织过滤有权限的生产组织
                filterManuOrg(evt);
                break;
            default:
                break;
        }

    }

    /**
     * Limits locations to those listed on the chosen warehouse's entry rows. With no warehouse the
     * picker is cancelled and a tip is shown instead.
     */
    private void filterLocation(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        // This is the picker's own filter list, so anything added to it changes what the list form
        // shows.
        List<QFilter> qList = filterParameter.getQFilters();
        // 仓库
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse");
        if (warehouse == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("先确认仓库后再选择仓位。", "FactnedOutputBillEditPlugin_0",
                    "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            long warehouseid = warehouse.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", warehouseid);
            // Returns one row per warehouse entry row; column 0 holds the location id, which is
            // why getLong(0) is used below.
            List<DynamicObject> isopenloca = QueryServiceHelper.query("bd_warehouse", "entryentity.location.id",
                new QFilter[]{costcenterFilter});
            List<Long> locaids = new ArrayList<>(16);

            for (DynamicObject loca : isopenloca) {
                locaids.add(loca.getLong(0));
            }
            // When the warehouse has no location rows no id filter is added, so the picker shows
            // its unfiltered list rather than an empty one.
            if (!CadEmptyUtils.isEmpty(locaids)) {
                qList.add(new QFilter("id", "in", locaids));
            }

        }
    }

    private void filterVersion(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        // 过滤条件为已审核
        qList.add(new QFilter("status", "=", "C"));
        // 物料为前面填的物料
        DynamicObject materialver = (DynamicObject) this.getModel().getValue("material");
        // With no material on the header only the status filter applies, so versions of every
        // material with status C are listed.
        if (!CadEmptyUtils.isEmpty(materialver)) {
            qList.add(new QFilter("material", "=", materialver.getLong("id")));
        }
    }

    /**
     * Builds the cost-center filter along one of two paths: without an org it uses the cost
     * centers from getCostCenterByUser; with an org it asks CostCenterHelper for a filter built
     * from the org, the manuorg, the app id and the entity id.
     */
    private void filterCostcenter(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        // 根据组织过滤成本中心
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        List<Long> ids = new ArrayList<>();
        String newType = "completetype";
        // This orgduty filter is added on both paths, before the org check.
        qList.add(new QFilter("orgduty", "=", Integer.valueOf(4)));

        if (accountorg == null) {
            // getCostCenterByUser returns an empty list when no cost center matches, and that list
            // goes straight into the in filter.
            ids = getCostCenterByUser();
            QFilter costcenterFilter = new QFilter("id", "in", ids);
            qList.add(costcenterFilter);
        } else {

            // Read by dotted path from the data entity, so a blank manuorg does not go through a
            // DynamicObject null check here.
            Long manuorgId = getModel().getDataEntity().getLong("manuorg.id");

            List<Long> manuOrgList = new ArrayList<>();
            manuOrgList.add(manuorgId);
            // The single manuorg id is passed as a one-element list; the helper returns a
            // ready-made QFilter that is appended as is.
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), manuOrgList,
                this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());

            qList.add(costCenterIdFilter);// 增加成本中心过滤
        }
    }

    /**
     * Limits products to materials that have a cost object under the chosen cost center and that
     * also pass the enable, status and production or outsourcing flags. Without a cost center the
     * picker is cancelled with a tip.
     */
    private void filterMaterial(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Passed to the list form as the string "true" before any filter is built, so it applies
        // even when the picker is later cancelled.
        formShowParameter.setCustomParam("isShowAllNoOrg", "true");
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        // 根据成本中心过滤物料
        // 如果成本中心为空，弹窗提示“先确认成本中心后再选择产品。”
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        if (costcenter == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("先确认成本中心后再选择产品。", "FactnedOutputBillEditPlugin_1",
                    "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            long costcenterid = costcenter.getLong("id");
            QFilter costcenterFilter = new QFilter("costcenter.id", "=", costcenterid);
            // Several cost objects may share a material, so the id list can hold duplicates; the
            // in filter only tests membership.
            List<DynamicObject> materialIds = QueryServiceHelper.query("cad_costobject", "material.id",
                new QFilter[]{costcenterFilter});
            List<Long> locaids = new ArrayList<>(16);

            for (DynamicObject materialId : materialIds) {
                locaids.add(materialId.getLong(0));
            }
            // If the cost center has no cost objects, no id filter is added and the three flag
            // filters below are the only limits.
            if (!CadEmptyUtils.isEmpty(locaids)) {
                qList.add(new QFilter("id", "in", locaids));
            }
            qList.add(new QFilter("enable", "=", true));
            qList.add(new QFilter("status", "=", "C"));
            // 可给生产，可给委外
            qList.add(QFilter.of("enableproduct =? or enableoutsource =?", true, true));
        }
    }

    /**
     * Lists plans that fit the header: same cost center and material, status C, a positive wipqty,
     * closestatu 0, matching auxpty, and a cost object whose bomversion equals the header version.
     * Plans already used on any entry row are excluded. Cost center and material are both
     * required; either one missing cancels the picker with its own tip.
     */
    private void filterPlannedoutput(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        DynamicObject auxpty = (DynamicObject) this.getModel().getValue("auxpty");
        DynamicObject matversion = (DynamicObject) this.getModel().getValue("version");
        // 如果成本中心为空，弹窗提示“先确认成本中心后再选择计划生产数量归集。”
        if (CadEmptyUtils.isEmpty(costcenter)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("先确认成本中心后再选择计划生产数量归集。", "FactnedOutputBillEditPlugin_2",
                    "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 如果产品为空，弹窗提示“先确认产品后再选择计划生产数量归集。”
        if (CadEmptyUtils.isEmpty(material)) {
            this.getView().showTipNotification(ResManager.loadKDString("先确认产品后再选择计划生产数量归集。",
                "FactnedOutputBillEditPlugin_3", "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 表体已选定的“计划生产”不再显示
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        Set<Long> plannedId = new HashSet<>();
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject costObject = dynamicObject.getDynamicObject("plannedoutput");
                if (!CadEmptyUtils.isEmpty(costObject)) {
                    plannedId.add(costObject.getLong("id"));
                }
            }
        }
        qList.add(new QFilter("id", "not in", plannedId));
        qList.add(new QFilter("costcenter.id", "=", Long.valueOf(costcenter.getLong("id"))));
        qList.add(new QFilter("billstatus", "=", "C"));
        qList.add(new QFilter("material.id", "=", Long.valueOf(material.getLong("id"))));
        qList.add(new QFilter("wipqty", ">", 0));
        // 关闭状态为未关闭
        qList.add(new QFilter("closestatu", "=", "0"));

        // A blank auxpty is matched as 0, so plans carrying an aux property are hidden when the
        // header has none.
        if (auxpty != null) {
            qList.add(new QFilter("auxpty", "=", Long.valueOf(auxpty.getLong("id"))));
        } else {
            qList.add(new QFilter("auxpty", "=", Long.valueOf(0L)));
        }

        Set<Long> coIds = new HashSet<>(16);
        QFilter qversion = null;

        // As with auxpty, a blank version is matched as 0.
        if (matversion != null) {
            qversion = new QFilter("bomversion", "=", matversion.getLong("id"));

        } else {
            qversion = new QFilter("bomversion", "=", 0L);
        }
        // Cost objects are picked by bomversion alone; the cost center and material filters on the
        // plan itself narrow the result further.
        List<DynamicObject> querycost =
            QueryServiceHelper.query("cad_costobject", "id", new QFilter[]{qversion});
        for (DynamicObject co : querycost) {
            coIds.add(co.getLong("id"));
        }
        qList.add(new QFilter("costobject", "in", coIds));
        // Earliest planned date first.
        filterParameter.setOrderBy("planneddate asc");
    }

    /**
     * 根据核算组织过滤当前用户有权限的生产组织
     *
     * @param evt
     */
    private void filterManuOrg(BeforeF7SelectEvent evt) {
        // Lists only production orgs that the current user may use under the header's accounting
        // org for this bill. Without an org the picker is cancelled with a tip.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FactnedOutputBillEditPlugin_4",
                "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // The permitted ids come from ImportServiceHelper, keyed by org id, the bill entity name
        // and the app number that AppIdHelper resolves from the view; beforeImportData runs the
        // same check with the raw app id.
        List<Long> hasPermOrgIdsByOrgViewType =
            ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(),
                AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));

    }

    /**
     * Name of the model's entity type, used as the entity key in the permission checks for
     * manuorg.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only ADDNEW changes anything; values are seeded here, and afterBindData later locks the
        // same fields from the same custom params.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        this.initOrgAndCostCenterValue(os);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // A bill with a source bill id has its base-info fieldsets disabled; a bill without one
        // requires a warehouse.
        Long sourceBill = (Long) this.getModel().getValue("sourcebill");
        if (!CadEmptyUtils.isEmpty(sourceBill)) {
            this.getView().setEnable(Boolean.FALSE, "fs_baseinfo", "fieldsetpanelap");
        } else {
            BasedataEdit wareHouse = (BasedataEdit) this.getControl("warehouse");
            wareHouse.setMustInput(true);
        }

        // Order matters: status locks come first, then wareinorg derived from the cost center,
        // then material and warehouse enablement, so the later calls see the values the earlier
        // ones set.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        this.initOrgAndCostCenterStatus(os);
        this.updateWareinorg();
        this.initdata();
        initEnable();
        initProcessVisible();
        // 设置应用ID
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = formShowParameter.getAppId();
        // In the aca app the advconap1 panel and srcauditdate are hidden, and initdata has already
        // disabled the add and remove buttons.
        if ("aca".equals(appId)) {
            this.getView().setVisible(false, new String[]{"advconap1"});
            this.getView().setVisible(false, new String[]{"srcauditdate"});
        }
        // The header plannedoutput control is always hidden; plans are picked on entry rows.
        this.getView().setVisible(false, new String[]{"plannedoutput"});
        changManuorgStatus();
        // Clears the changed flag after the setValue calls made during binding, so opening a bill
        // does not count as an edit.
        getModel().setDataChanged(false);

        PermissionHelper.setBillPermission(getView(), "collcostaccount", getModel().getDataEntity().getString("collcostaccount.id"));

    }

    /**
     * processentryid is always hidden; processseq and oprno are shown only when process costing is
     * enabled for the bill's collection cost account.
     */
    private void initProcessVisible() {
        this.getView().setVisible(false, new String[]{"processentryid"});
        Long costAccount = this.getModel().getDataEntity().getLong("collcostaccount.id");
        if (!ProcessCostHelper.isEnableProcessCost(costAccount)) {
            this.getView().setVisible(false, new String[]{"processseq", "oprno"});
        }
    }

    /**
     * Only new bills are affected. A non-empty org param locks org. A cost center param locks
     * costcenter and, through updateAccountOrgStatus, also locks org when no org param came in. A
     * manuorg param locks manuorg. auxpty always starts disabled.
     */
    private void initOrgAndCostCenterStatus(OperationStatus os) {
        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            if (accountorg != null && !"".equals(accountorg.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"org"});
            }
            Object costcenter = fsp.getCustomParam("costcenter");
            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"costcenter"});
                this.updateAccountOrgStatus();
            }
            Object manuorg = fsp.getCustomParam("manuorg");
            if (manuorg != null && !"".equals(manuorg.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"manuorg"});
            }
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
        }

    }

    /**
     * Mirrors initOrgAndCostCenterStatus for values. org is set from its param or cleared; a cost
     * center param is set and the org is then derived from it (only when no org param was given);
     * a manuorg param is copied.
     */
    private void initOrgAndCostCenterValue(OperationStatus os) {
        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            if (accountorg != null && !"".equals(accountorg.toString())) {
                this.getModel().setValue("org", accountorg);
            } else {
                // org is cleared before the cost center step so that updateAccountOrgValue can
                // fill it from the cost center.
                this.getModel().setValue("org", (Object) null);
            }
            Object costcenter = fsp.getCustomParam("costcenter");
            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getModel().setValue("costcenter", costcenter);
                this.updateAccountOrgValue();
            }
            Object manuorg = fsp.getCustomParam("manuorg");
            if (manuorg != null && !"".equals(manuorg.toString())) {
                this.getModel().setValue("manuorg", manuorg);
            }
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
        }

    }

    /**
     * Without a material it clears version, auxpty, batch, baseunit and completeqty and disables
     * the first three. On a new bill with a material it re-enables each of the three whose
     * bd_material flag is set. It also enables location when the warehouse uses locations and
     * disables it when no warehouse is chosen.
     */
    private void initdata() {

        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse");
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (material == null) {
            this.getModel().setValue("version", null);
            this.getModel().setValue("auxpty", null);
            this.getModel().setValue("batch", null);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"batch"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"auxpty"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"version"});

            this.getModel().setValue("baseunit", null);
            this.getModel().setValue("completeqty", null);
        } else {

            if (OperationStatus.ADDNEW.equals(os)) {
                long materialid = material.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", materialid);
                // Each flag is read by a separate queryOne on the same material id; get(0) is the
                // single selected column, cast to Boolean.
                DynamicObject isenablematerialversion = QueryServiceHelper.queryOne("bd_material",
                    "isenablematerialversion", new QFilter[] {costcenterFilter });
                Boolean isenableversion = (Boolean) isenablematerialversion.get(0);
                DynamicObject isuseauxpty =
                    QueryServiceHelper.queryOne("bd_material", "isuseauxpty", new QFilter[] {costcenterFilter });
                Boolean isuseauxpt = (Boolean) isuseauxpty.get(0);
                DynamicObject enablelo =
                    QueryServiceHelper.queryOne("bd_material", "enablelot", new QFilter[] {costcenterFilter });
                Boolean enablelot = (Boolean) enablelo.get(0);
                if (isenableversion) {
                    this.getView().setEnable(Boolean.valueOf(true), new String[] {"version"});
                }
                if (isuseauxpt) {
                    this.getView().setEnable(Boolean.valueOf(true), new String[] {"auxpty"});
                }
                if (enablelot) {
                    this.getView().setEnable(Boolean.valueOf(true), new String[] {"batch"});
                }
            }
        }

        if (warehouse != null) {
            long warehouseid = warehouse.getLong("id");
            QFilter warehouseFilter = new QFilter("id", "=", warehouseid);
            DynamicObject isopenlocationo =
                QueryServiceHelper.queryOne("bd_warehouse", "isopenlocation", new QFilter[] {warehouseFilter });
            Boolean isopenlocation = (Boolean) isopenlocationo.get(0);
            // Only enables here; disabling location for a warehouse without locations is left to
            // initEnable, which afterBindData runs next.
            if (isopenlocation) {
                this.getView().setEnable(true, "location");
            }
        } else {

            this.getView().setEnable(Boolean.valueOf(false), new String[] {"location"});

        }
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"addbtn"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"removebtn"});
        }
    }

    /**
     * Copies the cost center's accountorg into wareinorg; get(0) is the accountorg id from
     * bos_costcenter. Nothing changes when the cost center is blank.
     */
    private void updateWareinorg() {
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        if (costcenter != null) {
            long accountorgid = costcenter.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
            DynamicObject query =
                QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[] {costcenterFilter });
            this.getModel().setValue("wareinorg", query.get(0));
        }

    }

    /**
     * 字段值变更后的联动处理
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // costcenter re-derives and locks org, refreshes wareinorg, clears material and resets the
        // production entry. material resets baseunit, completeqty and the version, auxpty and
        // batch fields, rebuilds the cost entry and resets the production entry. plannedoutput,
        // version and auxpty refill entry rows; completeqty reprices cost rows; org toggles
        // manuorg.
        String name = e.getProperty().getName();
        switch (name) {
            case "costcenter":
                this.updateAccountOrgValue();
                this.updateAccountOrgStatus();
                this.updateWareinorg();
                this.getModel().setValue("material", (Object) null);
                this.clearEntity();
                break;
            case "material":
                getModel().getDataEntity(true);
                // 单据头变更事件
                this.updateBaseunit();// 更新基本单位字段
                this.initEntryCost();
                this.clearEntity();
                break;
            case "warehouse":
                this.changeEnablelocation();
                break;
            case "plannedoutput":
                this.updateEntryentity();
                break;
            case "version":
                this.updateEntryentity();
                break;
            case "auxpty":
                this.updateEntryentity();
                break;
            case "completeqty":
                this.updateEntryCost();
                break;
            case "org":
                this.changManuorgStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();

        sourceData.put("completetype", "EXCEL");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));

        // bookdate为空时取bizdate
        Object bizdate = sourceData.get(BIZ_DATE);
        Object bookdate = sourceData.get(BOOK_DATE);
        // Example: bizdate given and bookdate absent sets bookdate to bizdate; when both are
        // given, bookdate is kept.
        if((bizdate != null) && (bookdate == null)){
            sourceData.put(BOOK_DATE,bizdate);
        }

        String msg = "";
        Object orgObj = sourceData.get("org");
        if (orgObj == null) {
            msg = ResManager.loadKDString("导入失败，核算组织不能为空。", "FactnedOutputBillEditPlugin_5",
                "macc-cad-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }

        Object costcenterObj = sourceData.get("costcenter");
        if (costcenterObj == null) {
            msg = ResManager.loadKDString("导入失败，成本中心不能为空。", "FactnedOutputBillEditPlugin_6",
                "macc-cad-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }
        // Basedata values arrive as JSON objects with a number key; the org is resolved by number
        // to its id, and an unknown number gives 0.
        String acctOrgNumber = ((JSONObject) sourceData.get("org")).getString("number");
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
            new QFilter[] {new QFilter("number", "in", new String[] {acctOrgNumber}) });
        Long accountorg = org == null ? 0L : org.getLong("id");
        Long manuorg = 0L;
        // manuorg stays 0 when it is absent or its number does not resolve, and later checks treat
        // 0 as empty.
        if (sourceData.get("manuorg") != null) {
            String manuOrgNumber = ((JSONObject) sourceData.get("manuorg")).getString("number");
            DynamicObject manuOrgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                new QFilter[] {new QFilter("number", "in", new String[] {manuOrgNumber}) });
            if (manuOrgObj != null) {
                manuorg = manuOrgObj.getLong("id");
            }
        }
        if (OrgHelper.isOrgEnableMultiFactory(accountorg)) {
            if (CadEmptyUtils.isEmpty(manuorg)) {
                msg = ResManager.loadKDString("导入失败，当前核算组织开启了多工厂，生产组织不能为空。",
                    "FactnedOutputBillEditPlugin_7", "macc-cad-formplugin", new Object[0]);
                e.setCancel(true);
                e.setCancelMessage(msg);
                return;
            }
        }

        // The permission check runs only for a resolved manuorg; a null list from the helper is
        // treated as no permission.
        if (!CadEmptyUtils.isEmpty(manuorg)) {
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg, getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
            if (manuorgList == null || !manuorgList.contains(manuorg)) {
                msg = ResManager.loadKDString("导入失败，生产组织与核算组织没有委托关系，不能导入。",
                    "FactnedOutputBillEditPlugin_8", "macc-cad-formplugin", new Object[0]);
                e.setCancel(true);
                e.setCancelMessage(msg);
                return;
            }
        }

    }
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Rebuilds the cost entry from the imported header so that imported bills carry cost rows
        // like bills entered by hand.
        this.initEntryCost();
    }

    /**
     * Rebuilds the cost entry. It deletes every row by index 0..n-1 inside beginInit/endInit, then
     * for each enabled cost-account row of the org's sca start records it loads the cost account
     * and adds priced rows through the overloads below. The view is refreshed once at the end.
     */
    private void initEntryCost() {
        this.getModel().beginInit();
        int entryRowCount = this.getModel().getEntryRowCount(ENTITY_COST);
        int[] entryRows = new int[entryRowCount];
        for (int i = 0; i < entryRowCount; i++) {
            entryRows[i] = i;
        }
        this.getModel().deleteEntryRows(ENTITY_COST, entryRows);
        Date bookDate = (Date) this.getModel().getValue(BOOK_DATE);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        // With no material the old rows are still deleted and no new rows are added.
        if (material == null) {
            this.getModel().endInit();
            return;
        }
        // org.getPkValue() is cast to Long with no null check, so an org is expected on the header
        // by this point.
        QFilter qFilter = new QFilter("org", "=", (Long) org.getPkValue());
        qFilter.and(new QFilter("appnum", "=", "sca"));
        Map<Object, DynamicObject> startStdCostMap =
            BusinessDataServiceHelper.loadFromCache(SCA_START_STD_COST, qFilter.toArray());
        Iterator<DynamicObject> startStdCostIterator = startStdCostMap.values().iterator();
        while (startStdCostIterator.hasNext()) {
            DynamicObject startStdCost = startStdCostIterator.next();
            DynamicObjectCollection costAccountEntries = startStdCost.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject costAccountEntry : costAccountEntries) {
                Boolean isEnabled = costAccountEntry.getBoolean("isenabled");
                if (isEnabled) {
                    Object costAccountId = costAccountEntry.getDynamicObject("costaccount").getPkValue();
                    QFilter costAccountFilter = new QFilter("id", "=", (Long) costAccountId);
                    DynamicObject costAccountObject = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                        costAccountFilter.toArray());
                    this.initEntryCost(costAccountObject, bookDate, material);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTITY_COST);
    }

    /**
     * Finds the cost type for the cost account, accounting org and manuorg (0 when blank) and
     * stops when none exists. It then loads one effective result for that cost type, material and
     * book date, flagged ismaindata 1, and groups its datatype 2 and 3 entries by subelement.
     */
    private void initEntryCost(DynamicObject costAccountObject, Date bookDate, DynamicObject material) {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg");
        Long manuorgId = 0L;
        if (manuorg != null) {
            manuorgId = manuorg.getLong("id");
        }
        Long costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountObject.getLong("id"),
            accountorg.getLong("id"), manuorgId);
        if (costTypeId == null) {
            return;
        }
        QFilter qFilter = new QFilter("costtype", "=", costTypeId);
        qFilter.and(new QFilter("effectdate", "<=", bookDate));
        qFilter.and(new QFilter("expdate", ">=", bookDate));
        qFilter.and(new QFilter("material", "=", (Long) material.getPkValue()));
        qFilter.and(new QFilter("ismaindata", "=", 1));
        DynamicObject effectiveResult = BusinessDataServiceHelper.loadSingleFromCache("cad_calceffectiveresult",
            qFilter.toArray());
        if (effectiveResult != null) {
            DynamicObjectCollection dynamicObjectCollection = effectiveResult.getDynamicObjectCollection(ENTRYENTITY);
            Map<Object, Object[]> entryEntityGroup = new LinkedHashMap<>();
            for (DynamicObject entryEntity : dynamicObjectCollection) {
                String datatype = (String) entryEntity.get("datatype");
                DynamicObject subElement = entryEntity.getDynamicObject("subelement");
                // Only entries with datatype 2 or 3 take part in the grouping; all others are
                // skipped.
                if (!"2".equals(datatype) && !"3".equals(datatype)) {
                    continue;
                }
                BigDecimal stdPrice = entryEntity.getBigDecimal(STD_PRICE);
                // Entries without a subelement are dropped. For each subelement the first entry is
                // kept as the template and stdprice values are summed. Example: A 1.50, A 0.25, B
                // 2.00 gives A 1.75 and B 2.00. LinkedHashMap keeps first-seen order, so rows
                // appear as A then B.
                if (subElement != null) {
                    Object[] costInfoArray = entryEntityGroup.get(subElement.getPkValue());
                    if (costInfoArray == null) {
                        costInfoArray = new Object[] {entryEntity, stdPrice };
                    } else {
                        stdPrice = stdPrice.add((BigDecimal) costInfoArray[1]);
                        costInfoArray[1] = stdPrice;
                    }
                    entryEntityGroup.put(subElement.getPkValue(), costInfoArray);
                }
            }
            if (entryEntityGroup.size() > 0) {
                this.initEntryCost(costAccountObject, bookDate, costTypeId, entryEntityGroup);
            }
        }
    }

    /**
     * Adds one cost row per subelement group, carrying the cost account, the period, the cost
     * type, element and subelement from the template entry, the summed price, and bookDate as
     * srcsyncdate.
     */
    private void initEntryCost(DynamicObject costAccountObject, Date bookDate, Long costTypeId,
        Map<Object, Object[]> entryEntityGroup) {
        BigDecimal completeQty = (BigDecimal) this.getModel().getValue(COMPLETE_QTY);
        DynamicObject calPolicyObject = costAccountObject.getDynamicObject("calpolicy");
        calPolicyObject =
            BusinessDataServiceHelper.loadSingleFromCache(calPolicyObject.getPkValue(), "cal_bd_calpolicy");
        DynamicObject costTypeIdObject =
            BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype");
        // The period comes from bd_period, matched on the cost account's calpolicy period type and
        // a range that covers bookDate.
        DynamicObject periodTypeObject = calPolicyObject.getDynamicObject("periodtype");
        QFilter periodFilter = new QFilter("periodtype", "=", periodTypeObject.getPkValue());
        periodFilter.and(new QFilter("begindate", "<=", bookDate));
        periodFilter.and(new QFilter("enddate", ">=", bookDate));
        periodTypeObject =
            BusinessDataServiceHelper.loadSingleFromCache("bd_period", periodFilter.toArray());
        Iterator<Object[]> iterator = entryEntityGroup.values().iterator();
        while (iterator.hasNext()) {
            Object[] costInfoArray = iterator.next();
            DynamicObject entryEntity = (DynamicObject) costInfoArray[0];
            BigDecimal stdPrice = (BigDecimal) costInfoArray[1];
            int newEntryRow = this.getModel().createNewEntryRow(ENTITY_COST);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTITY_COST, newEntryRow);
            entryRowEntity.set("costaccount", costAccountObject);
            entryRowEntity.set("period", periodTypeObject);
            entryRowEntity.set("costtype", costTypeIdObject);
            entryRowEntity.set("element", entryEntity.get("element"));
            entryRowEntity.set("subelement", entryEntity.get("subelement"));
            entryRowEntity.set(STD_PRICE, stdPrice);
            // Amount is price times completed quantity, kept at the price's scale. Example: 1.75
            // (scale 2) times 3 gives 5.25. With no completed quantity the amount is left unset.
            if (completeQty != null) {

                entryRowEntity.set(AMOUNT, stdPrice.multiply(completeQty).setScale(stdPrice.scale(), RoundingMode.HALF_UP));
            }
            entryRowEntity.set("srcsyncdate", bookDate);
        }
    }

    /**
     * Reprices every existing cost row with the same formula as initEntryCost, using the current
     * completed quantity; the rows themselves are not rebuilt.
     */
    private void updateEntryCost() {
        BigDecimal completeQty = (BigDecimal) this.getModel().getValue(COMPLETE_QTY);
        int entryRowCount = this.getModel().getEntryRowCount(ENTITY_COST);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTITY_COST, i);
            BigDecimal stdPrice = (BigDecimal) entryRowEntity.get(STD_PRICE);
            BigDecimal amount = completeQty == null ? null
                : stdPrice.multiply(completeQty).setScale(stdPrice.scale(), RoundingMode.HALF_UP);
            entryRowEntity.set(AMOUNT, amount);
        }
        this.getView().updateView(ENTITY_COST);
    }

    /**
     * Deletes every production entry row and then adds one blank row, so the grid never ends up
     * empty.
     */
    private void clearEntity() {
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        int[] entryRows = new int[entryRowCount];
        for (int i = 0; i < entryRowCount; i++) {
            entryRows[i] = i;
        }
        this.getModel().deleteEntryRows(ENTRYENTITY, entryRows);
        this.getModel().createNewEntryRow(ENTRYENTITY);
    }

    /**
     * 提交、保存、上查
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // On save or submit it sums qty over the entry rows and, when the sum equals completeqty,
        // re-derives and locks the org from the cost center. compareTo is used, so 5 and 5.00 are
        // equal. Example: rows 3 and 2 with completeqty 5.00 refresh the org. searchup opens the
        // source bill.
        String key = evt.getItemKey();
        switch (key) {
            case "bar_save":
            case "bar_submit":
                // 实际数量合计等于完工数量时更新核算组织
                List<DynamicObject> lastQtys = this.getModel().getEntryEntity(ENTRYENTITY);
                BigDecimal qts = new BigDecimal(0);
                if ((lastQtys != null) && (lastQtys.size() != 0)) {
                    for (DynamicObject dynamicObject : lastQtys) {
                        BigDecimal qt = dynamicObject.getBigDecimal("qty");
                        qts = qts.add(qt);
                    }
                }

                BigDecimal completeqty = (BigDecimal) this.getModel().getValue(COMPLETE_QTY);
                if (completeqty != null && qts.compareTo(completeqty) == 0) {
                    this.updateAccountOrgValue();
                    this.updateAccountOrgStatus();
                }
                break;
            case "searchup":
                this.showManuBill();
                break;
            default:
                break;
        }

    }

    private void showManuBill() {
        // sourcebill is read through String.valueOf and parsed to Long.
        Long sourcebill = Long.parseLong((String.valueOf((Object) this.getModel().getValue("sourcebill"))));
        DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
        String source = srcBillType == null ? null : srcBillType.getString("id");
        if (CadEmptyUtils.isEmpty(sourcebill) || CadEmptyUtils.isEmpty(source)) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是来源内部系统引入，不能上查。",
                "FactnedOutputBillEditPlugin_9", "macc-cad-formplugin", new Object[0]));
            return;
        }
        // The source bill is opened through the utility, with a one-element id list and the source
        // bill type id.
        SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(sourcebill));
    }

    /**
     * 根据表体计划生产带出成本对象、数量及成本对象信息
     */
    private void updateEntryentity() {

        // 表体行数
        int max = this.getModel().getEntryEntity(ENTRYENTITY).size();
        // 当前行
        int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        // Resets lastqty on the current row first. For each row with a plan, cost object and
        // quantity are then filled, and the header lot and tracking fields are taken from the last
        // matched row's cost object.
        this.getModel().setValue("lastqty", BigDecimal.ZERO, index);
        // Ends up holding the cost object of the last row whose plan passed the existence check,
        // and stays 0 when no row matched.
        Long costObjectId = 0L;
        for (int i = 0; i < max; i++) {
            BigDecimal qtyb = (BigDecimal) this.getModel().getValue("qty", i);
            DynamicObject plannedoutput = (DynamicObject) this.getModel().getValue("plannedoutput", i);
            if (plannedoutput != null) {
                long id = plannedoutput.getLong("id");
                QFilter filter = new QFilter("id", "=", id);
                // Existence is tested on the F7 entity, but the cost object is read from
                // cad_plannedoutputbill using the same id.
                if (QueryServiceHelper.exists("cad_plannedoutputbillf7", new QFilter[]{filter})) {
                    // 赋值成本对象=》成本核算
                    DynamicObject query =
                        QueryServiceHelper.queryOne("cad_plannedoutputbill", "costobject", new QFilter[]{filter});
                    costObjectId = query.getLong("costobject");
                    this.getModel().setValue("costobject", query.getLong("costobject"), i);
                }
                // Only rows without a positive qty are filled, so quantities typed by the user are
                // kept.
                if ((qtyb == null) || (qtyb.compareTo(BigDecimal.ZERO) <= 0)) {
                    // 赋予剩余数量
                    if (plannedoutput != null) {
                        DynamicObject costobjectty = QueryServiceHelper.queryOne("cad_plannedoutputbill",
                            "costobject,wipqty", new QFilter[] {filter });
                        this.getModel().setValue("lastqty", 0, i);
                        BigDecimal completeqty = (BigDecimal) this.getModel().getValue(COMPLETE_QTY);
                        BigDecimal wipqty = costobjectty.getBigDecimal("wipqty");
                        // The plan's wipqty is proposed as the row quantity; updateQty trims it on
                        // the last row.
                        updateQty(max, i, completeqty, wipqty);
                    }
                }
            }

        }
        // When no row matched, the lookup uses id 0; a missing record ends the method without
        // touching the header fields.
        QFilter costObjectFilter = new QFilter("id", "=", costObjectId);
        DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache("cad_costobject",
            "material,auxpty,configuredcode,tracknumber,projectnumber,lot", costObjectFilter.toArray());
        if (costObject == null) {
            return;
        }
        this.getModel().setValue("configuredcode", Long.valueOf(costObject.getLong("configuredcode.id")));
        this.getModel().setValue("tracknumber", Long.valueOf(costObject.getLong("tracknumber.id")));
        this.getModel().setValue("project", Long.valueOf(costObject.getLong("projectnumber.id")));
        this.getModel().setValue("lot", costObject.getString("lot"));
    }

    /**
     * On the last row with a non-zero completed quantity it caps the proposed quantity at what
     * remains. Example: completeqty 10 and rows 6 and 0 leave 4, so wipqty 7 gives 4, while 3
     * gives 3. On any other row, or when completeqty is zero, qty is simply the proposed value.
     */
    private void updateQty(int max, int index, BigDecimal completeqty, BigDecimal result) {
        // 最后一行且完工数量不为零，才判断
        if ((index + 1 == max) && (completeqty.compareTo(BigDecimal.ZERO) != 0)) {
            // 累加实际生产
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            BigDecimal sum = new BigDecimal(0);
            for (DynamicObject entry : entryEntity) {
                sum = sum.add(entry.getBigDecimal("qty"));
            }

            sum = completeqty.subtract(sum);

            // 如果输入了完工数量，实际数量已经大于完工数量，提示且删除该行
            if ((sum.compareTo(BigDecimal.ZERO) <= 0) && (completeqty.compareTo(BigDecimal.ZERO) != 0)) {
                this.getView()
                    .showMessage(ResManager.loadKDString("合计已经等于完工数量了。",
                        "FactnedOutputBillEditPlugin_10", "macc-cad-formplugin", new Object[0]));
                this.getModel().deleteEntryRow(ENTRYENTITY, index);
                if (max == 1) {
                    this.getModel().createNewEntryRow(ENTRYENTITY);
                }
            } else {
                if (sum.compareTo(BigDecimal.ZERO) <= 0) {
                    this.getModel().setValue("qty", result, index);
                } else {
                    // Sets qty to the smaller of the proposed quantity and the remainder; when
                    // they are equal, the proposed value is used.
                    this.getModel().setValue("qty",
                        (result.compareTo(sum) != 0) && (result.compareTo(sum) >= 0) ? sum : result, index);
                }
            }
        } else {
            this.getModel().setValue("qty", result, index);
        }

    }

    /**
     * Clears and disables location when the chosen warehouse does not use locations, and enables
     * it when it does. Clearing the warehouse leaves location untouched.
     */
    private void changeEnablelocation() {
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse");
        if (warehouse != null) {
            long warehouseid = warehouse.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", warehouseid);
            DynamicObject isopenloca =
                QueryServiceHelper.queryOne("bd_warehouse", "isopenlocation", new QFilter[] {costcenterFilter });
            boolean isopenlocation = isopenloca.getBoolean(0);
            // 联动仓位
            if (!isopenlocation) {
                this.getModel().setValue("location", null);
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"location"});
            } else {
                this.getView().setEnable(true, "location");
            }
        }

    }

    /**
     * completeqty is reset to 0 here rather than null, unlike initdata, so later arithmetic on it
     * gets a value.
     */
    private void updateBaseunit() {
        // 先清空基本单位和完工数量
        this.getModel().setValue("baseunit", null);
        this.getModel().setValue("completeqty", 0);

        DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
        if (mat != null) {
            long accountorgid = mat.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
            DynamicObject query =
                QueryServiceHelper.queryOne("bd_material", "baseunit", new QFilter[] {costcenterFilter });
            DynamicObject isenablematerialversion = QueryServiceHelper.queryOne("bd_material",
                "isenablematerialversion", new QFilter[] {costcenterFilter });
            Boolean isenableversion = (Boolean) isenablematerialversion.get(0);
            DynamicObject isuseauxpty =
                QueryServiceHelper.queryOne("bd_material", "isuseauxpty", new QFilter[] {costcenterFilter });
            Boolean isuseauxpt = (Boolean) isuseauxpty.get(0);
            DynamicObject enablelo =
                QueryServiceHelper.queryOne("bd_material", "enablelot", new QFilter[] {costcenterFilter });
            Boolean enablelot = (Boolean) enablelo.get(0);

            // Values are cleared and all three fields disabled before the material's flags
            // re-enable only the ones that apply.
            this.getModel().setValue("version", null);
            this.getModel().setValue("auxpty", null);
            this.getModel().setValue("batch", null);
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"batch"});
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"auxpty"});
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"version"});
            if (isenableversion) {
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"version"});
            }
            if (isuseauxpt) {
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"auxpty"});
            }
            if (enablelot) {
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"batch"});
            }

            this.getModel().setValue("baseunit", query.get(0));
        }

    }

    /**
     * Same flag-driven enablement as updateBaseunit but without clearing any values, so that bills
     * being opened keep their version, auxpty and batch. The warehouse branch also disables
     * location when the warehouse does not use locations.
     */
    private void initEnable() {

        DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
        if (mat != null) {
            long accountorgid = mat.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
            DynamicObject isenablematerialversion = QueryServiceHelper.queryOne("bd_material",
                "isenablematerialversion", new QFilter[] {costcenterFilter });
            Boolean isenableversion = (Boolean) isenablematerialversion.get(0);
            DynamicObject isuseauxpty =
                QueryServiceHelper.queryOne("bd_material", "isuseauxpty", new QFilter[] {costcenterFilter });
            Boolean isuseauxpt = (Boolean) isuseauxpty.get(0);
            DynamicObject enablelo =
                QueryServiceHelper.queryOne("bd_material", "enablelot", new QFilter[] {costcenterFilter });
            Boolean enablelot = (Boolean) enablelo.get(0);

            this.getView().setEnable(Boolean.valueOf(false), new String[] {"batch"});
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"auxpty"});
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"version"});
            if (isenableversion) {
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"version"});
            }
            if (isuseauxpt) {
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"auxpty"});
            }
            if (enablelot) {
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"batch"});
            }
        }

        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse");
        if (warehouse != null) {
            long warehouseid = warehouse.getLong("id");
            QFilter costcenterFilter = new QFilter("id", "=", warehouseid);
            DynamicObject isopenloca =
                QueryServiceHelper.queryOne("bd_warehouse", "isopenlocation", new QFilter[] {costcenterFilter });
            boolean isopenlocation = isopenloca.getBoolean(0);
            // 联动仓位
            if (!isopenlocation) {
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"location"});
            } else {
                this.getView().setEnable(true, "location");
            }
        }

    }

    /**
     * Locks org once a cost center is set, but only when no org param came in, because org is then
     * derived from the cost center.
     */
    private void updateAccountOrgStatus() {
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            if (accountorg == null || "".equals(accountorg.toString())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"org"});
            }

        }
    }

    /**
     * Sets org to the cost center's accountorg; get(0) is that id. An org passed as a show
     * parameter is kept instead.
     */
    private void updateAccountOrgValue() {
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org");
            if (accountorg == null || "".equals(accountorg.toString())) {
                long accountorgid = costcenter.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", accountorgid);
                DynamicObject query =
                    QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[] {costcenterFilter });
                this.getModel().setValue("org", query.get(0));
            }

        }
    }

    /**
     * Collects the ids of cost centers with status C and enabled, under the account orgs from
     * Util.getAccountOrg; combo values are parsed as Long. With no account orgs the org filter is
     * left out. It returns an empty list when nothing matches, and otherwise ids without duplicates
     * in load order.
     */
    private List<Long> getCostCenterByUser() {
        // 核算组织
        List<ComboItem> accountOrgs = Util.getAccountOrg();
        List<Long> ids = new ArrayList<>(10);
        for (ComboItem accountOrg : accountOrgs) {
            ids.add(Long.valueOf(accountOrg.getValue()));
        }
        List<QFilter> filters = new ArrayList<>();
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));

        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
            filters.toArray(new QFilter[0]));

        if (CadEmptyUtils.isEmpty(costCenter)) {
            return new ArrayList<>();
        }
        List<Long> centerIds = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            Long id = center.getLong("id");
            if (!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }
        return centerIds;
    }

    /**
     * Returns the enum name of the first non-empty completetype in the collection, or "" when the
     * collection is null or empty, or when every value is "".
     */
    private String showCompletetype(DynamicObjectCollection result) {
        if ((result != null) && !result.isEmpty()) {
            String realCompletetype = "";
            for (DynamicObject costparam : result) {
                realCompletetype = costparam.getString("completetype");
                if (!"".equals(realCompletetype)) {
                    SysParamEnum enumByValue = SysParamEnum.getEnumByValue(realCompletetype);
                    return enumByValue.getName();
                }
            }
        }
        return "";
    }

    /**
     * manuorg is visible and required only when an org is set and that org has multi-factory
     * enabled; otherwise it is hidden and optional. This matches the import rule that
     * multi-factory orgs need a manuorg.
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("manuorg");
        if ((accountorg != null) && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            basedataEdit.setMustInput(true);
            this.getView().setVisible(true, new String[] {"manuorg"});
        } else {
            basedataEdit.setMustInput(false);
            this.getView().setVisible(false, new String[] {"manuorg"});

        }

    }

}
