/*
 * Drives a bill form that sets up group costing in one of two modes held in grpcostmode: "group",
 * or any other value such as "crop". Before-F7 listeners narrow each base-data picker by what the
 * form already holds: header org, group cost account, scenario and entry rows. When a needed field
 * is blank, the listener shows a tip and cancels the picker. Field changes cascade: org clears its
 * dependants, mode resets defaults and re-applies visibility, required flags and enable states,
 * and scenario or cost account re-derives the account book. The pullorg item fills grpcostentry
 * with the accounting system's orgs and each org's main cost account.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description : 集团成本设置插件
 */
public class GrpCostSettingEdit extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * Attaches one before-F7-select listener to each of six base-data fields. Each listener
     * appends QFilters to the picker's existing filter list, so its conditions are added to any
     * filters already there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 组织
        BasedataEdit org = this.getControl("org");
        // Limits the org picker to accounting orgs the user has permission on. The lookup is keyed
        // by this bill's entity name and the app id of the form.
        org.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            // 有权限的核算组织
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(
                    this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            filters.add(orgIdsFilter);
        });

        BasedataEdit costAccount = this.getControl("costaccount");
        // The costaccount picker checks mode first and then org. Either one blank shows a tip and
        // cancels, so the list never opens. It then keeps accounts of that org with type B in
        // "group" mode and type D otherwise. Example: mode "group" and org 1 give calorg = 1 and
        // accountcosttype = B.
        costAccount.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            String grpCostMode = (String) getModel().getValue("grpcostmode");
            if (CadEmptyUtils.isEmpty(grpCostMode)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择集团账模式。", "GrpCostSettingEdit_1", "macc-cad-formplugin", new Object[0]));

                evt.setCancel(true);
                return;
            }

            DynamicObject orgDyo = (DynamicObject) this.getModel().getValue("org");
            if (orgDyo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "GrpCostSettingEdit_2", "macc-cad-formplugin", new Object[0]));

                evt.setCancel(true);
                return;
            }

            QFilter orgFilter = new QFilter("calorg", "=", orgDyo.getLong("id"));
            if ("group".equals(grpCostMode))
                orgFilter.and(new QFilter("accountcosttype", "=", "B"));
            else
                orgFilter.and(new QFilter("accountcosttype", "=", "D"));

            filters.add(orgFilter);
        });

        BasedataEdit corpOrg = this.getControl("corporg");
        // The corporg picker needs costaccount to be set, because the candidate orgs come from
        // that account's accounting system.
        corpOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            DynamicObject costAccountDyo = (DynamicObject) this.getModel().getValue("costaccount");
            if (costAccountDyo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择集团成本账。", "GrpCostSettingEdit_3", "macc-cad-formplugin", new Object[0]));

                evt.setCancel(true);
                return;
            }

            // 核算体系
            long calsystem = costAccountDyo.getLong("calsystem.id");
            // With no accounting system on the account, the list is restricted to id -1 and the
            // query below is skipped.
            if (CadEmptyUtils.isEmpty(calsystem)) {
                filters.add(new QFilter("id", "=", -1L));
                return;
            }

            // 过滤已选择的核算组织
            List<Long> existBizOrgs = new ArrayList<>(10);
            DynamicObjectCollection grpcostEntrys = (DynamicObjectCollection) this.getModel().getEntryEntity("grpcostentry");
            for (DynamicObject grpcostEntry : grpcostEntrys) {
                DynamicObject corpOrgDyo = grpcostEntry.getDynamicObject("corporg");
                if (corpOrgDyo != null) {
                    existBizOrgs.add(corpOrgDyo.getLong("id"));
                }
            }

            // 核算体系所包含的核算组织
            QFilter filter = new QFilter("id", "=", calsystem);
            filter.and(new QFilter("bizorgentry.bizorg.fisaccounting", "=", Boolean.TRUE));
            // Same bd_accountingsys query as pullCalOrgToGrpCostEntry: the system's bizorg entries
            // flagged fisaccounting. Example: the system holds orgs [1, 2, 3] and a row already
            // has 2, so the filter becomes id in [1, 3].
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_accountingsys",
                    "bizorgentry.bizorg bizorg",
                    new QFilter[]{filter});
            List<Long> bizOrgs = DynamicObjectHelper.getIdList(dynamicObjects, "bizorg");
            bizOrgs.removeAll(existBizOrgs);

            filters.add(new QFilter("id", "in", bizOrgs));
        });

        BasedataEdit corpCostAccount = this.getControl("corpcostaccount");
        // Works per row. evt.getRow() picks the corporg of the row whose cell opened the picker,
        // not the header org.
        corpCostAccount.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            int row = evt.getRow();
            DynamicObject orgDyo = (DynamicObject) this.getModel().getValue("corporg", row);
            if (orgDyo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "GrpCostSettingEdit_2", "macc-cad-formplugin", new Object[0]));

                evt.setCancel(true);
                return;
            }

            // 不包括当前已选择的账薄
            List<Long> bizCostAccounts = new ArrayList<>(10);
            DynamicObjectCollection grpcostEntrys = (DynamicObjectCollection) this.getModel().getEntryEntity("grpcostentry");
            for (DynamicObject grpcostEntry : grpcostEntrys) {
                DynamicObject corpCostAccountDyo = grpcostEntry.getDynamicObject("corpcostaccount");
                if (corpCostAccountDyo != null) {
                    bizCostAccounts.add(corpCostAccountDyo.getLong("id"));
                }
            }
            QFilter idFilter = new QFilter("id", "not in", bizCostAccounts);
            filters.add(idFilter);

            // 核算组织为选择的核算组织，成本账簿类型为：成本账薄
            QFilter orgFilter = new QFilter("calorg", "=", orgDyo.getLong("id"));
            orgFilter.and(new QFilter("accountcosttype", "=", "A"));
            filters.add(orgFilter);
        });

        BasedataEdit gcorpCostAccount = this.getControl("gcorpcostaccount");
        // Unlike corpcostaccount, this picker filters by the header org and does not exclude
        // accounts used elsewhere.
        gcorpCostAccount.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            DynamicObject orgDyo = (DynamicObject) this.getModel().getValue("org");
            if (orgDyo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "GrpCostSettingEdit_2", "macc-cad-formplugin", new Object[0]));

                evt.setCancel(true);
                return;
            }

            // 核算组织为选择的核算组织，成本账簿类型为：成本账薄
            QFilter orgFilter = new QFilter("calorg", "=", orgDyo.getLong("id"));
            orgFilter.and(new QFilter("accountcosttype", "=", "A"));
            filters.add(orgFilter);
        });

        // 集团账薄
        BasedataEdit accountBook = this.getControl("accountbook");
        // The account book source depends on mode. "group" uses costaccount and lists all books of
        // its accounting system. Other modes use gcorpcostaccount and also require the book to be
        // related to that account. An empty id list becomes the id -1 filter.
        accountBook.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            String grpCostMode = (String) this.getModel().getValue("grpcostmode");

            if ("group".equals(grpCostMode)) {
                DynamicObject gcorpCostAccountDyo = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(gcorpCostAccountDyo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择集团成本账。", "GrpCostSettingEdit_3", "macc-cad-formplugin", new Object[0]));

                    evt.setCancel(true);
                    return;
                }
                List<Long> ids = this.getAccountBooksByGroup(gcorpCostAccountDyo);
                if (CadEmptyUtils.isEmpty(ids)) {
                    filters.add(new QFilter("id", "=", -1L));
                    return;
                }
                QFilter filter = new QFilter("id", "in", ids);
                filters.add(filter);
            } else {
                DynamicObject gcorpCostAccountDyo = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("gcorpcostaccount");
                if (CadEmptyUtils.isEmpty(gcorpCostAccountDyo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账薄。", "GrpCostSettingEdit_9", "macc-cad-formplugin", new Object[0]));

                    evt.setCancel(true);
                    return;
                }
                List<Long> ids = this.getAccountBooks(gcorpCostAccountDyo);
                if (CadEmptyUtils.isEmpty(ids)) {
                    filters.add(new QFilter("id", "=", -1L));
                    return;
                }
                QFilter filter = new QFilter("id", "in", ids);
                filters.add(filter);
            }

        });

    }

    /**
     * The entity name doubles as the bill entity id for the permission lookup in the org picker.
     */
    private String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Visibility and required flags go first, since setVisibleByMode ends with the app-specific
     * overrides. Enable-by-mode follows, then the scenario rule for accountbook.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        setVisibleByMode();

        setEnableByMode();

        this.setEnableByGrpScen();
    }

    /**
     * 根据单据应用过滤控件
     */
    private void setPrdCostByAppNum() {
        // Runs last inside setVisibleByMode, so it overrides that method's required flags.
        // Example: in the "cal" app with a non-group mode, gcorpcostaccount is first made
        // required, then made optional here.
        String appnum = this.getView().getFormShowParameter().getAppId();
        if ("cal".equals(appnum)) {
            ComboEdit grpCostScen = this.getControl("grpcostscen");
            grpCostScen.setMustInput(false);
            BasedataEdit gcorpCostAccount = this.getControl("gcorpcostaccount");
            gcorpCostAccount.setMustInput(false);
            BasedataEdit accountBook = this.getControl("accountbook");
            accountBook.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap1"});
        } else {
            ComboEdit grpCostScen = this.getControl("grpcostscen");
            grpCostScen.setMustInput(true);
        }
    }

    /**
     * Only the "pullorg" key is handled. Other operation keys get just the base handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String operationKey = evt.getOperationKey();
        switch (operationKey) {
            case "pullorg": // 获取核算组织
                this.pullCalOrgToGrpCostEntry();
                break;
        }
    }

    /**
     * 获取集团组织的核算组织
     */
    private void pullCalOrgToGrpCostEntry() {
        // 按法人设置的集团账模式下不能操作
        String grpCostMode = (String) this.getModel().getValue("grpcostmode");
        // Guards run in order (mode, costaccount, its accounting system). Each failure shows an
        // error and returns before anything in the entry is touched.
        if (!"group".equals(grpCostMode)) {
            this.getView().showErrorNotification(ResManager.loadKDString("按法人设置的集团账模式下不能操作。", "GrpCostSettingEdit_4", "macc-cad-formplugin", new Object[0]));

            return;
        }

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取核算组织失败，集团组织成本账簿未设置。", "GrpCostSettingEdit_5", "macc-cad-formplugin", new Object[0]));

            return;
        }

        // 核算体系
        long calsystem = costAccount.getLong("calsystem.id");
        if (CadEmptyUtils.isEmpty(calsystem)) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取核算组织失败，集团组织成本账簿对应的核算体系为空。", "GrpCostSettingEdit_6", "macc-cad-formplugin", new Object[0]));

            return;
        }

        // 核算体系所包含的核算组织
        QFilter filter = new QFilter("id", "=", calsystem);
        filter.and(new QFilter("bizorgentry.bizorg.fisaccounting", "=", Boolean.TRUE));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_accountingsys",
                "bizorgentry.bizorg bizorg",
                new QFilter[]{filter});
        // A system with no accounting orgs counts as a finished pull and changes no rows.
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("获取核算组织完成。", "GrpCostSettingEdit_7", "macc-cad-formplugin", new Object[0]));

            return;
        }

        // 过滤已有的组织
        DynamicObjectCollection grpCostEntry = this.getModel().getDataEntity().getDynamicObjectCollection("grpcostentry");
        Set<Long> existOrgIds = new HashSet<>(10);
        for (Iterator<DynamicObject> iterator = grpCostEntry.iterator(); iterator.hasNext(); ) {
            DynamicObject entry = iterator.next();

            // 删除空行
            DynamicObject corpOrg = entry.getDynamicObject("corporg");
            if (corpOrg == null) {
                iterator.remove();
                continue;
            }

            existOrgIds.add(corpOrg.getLong("id"));
        }

        // Keeps system orgs not yet in any row, skipping empty ids. If none are left, every org is
        // already present and the method stops.
        List<Long> addNewOrgIds = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long bizAcctOrg = dynamicObject.getLong("bizorg");
            if (CadEmptyUtils.isEmpty(bizAcctOrg))
                continue;

            if (!existOrgIds.contains(bizAcctOrg)) {
                addNewOrgIds.add(bizAcctOrg);
            }
        }

        if (CadEmptyUtils.isEmpty(addNewOrgIds)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("核算组织已全部获取。", "GrpCostSettingEdit_8", "macc-cad-formplugin", new Object[0]));

            return;
        }

        // Only enabled type A accounts of the new orgs are loaded. ismainaccount decides which one
        // becomes the row's corpcostaccount.
        QFilter orgFilter = new QFilter("calorg", "in", addNewOrgIds);
        orgFilter.and(new QFilter("accountcosttype", "=", "A"));
        orgFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject[] orgCostAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount",
                "id,calorg,ismainaccount",
                new QFilter[]{orgFilter});
        // The first account seen for an org stores itself if it is main, else null. A later main
        // account replaces a stored null. Example: org 5 loads [X not main, Y main]. X stores
        // null, then Y replaces it, so org 5 maps to Y. An org whose accounts are all non-main
        // maps to null. An org with no loaded account gets no entry.
        Map<DynamicObject, DynamicObject> orgCostAccountMap = new HashMap<>(16);
        for (DynamicObject orgCostAccount : orgCostAccounts) {
            DynamicObject calOrg = orgCostAccount.getDynamicObject("calorg");
            boolean isMainAccount = orgCostAccount.getBoolean("ismainaccount");

            if (!orgCostAccountMap.containsKey(calOrg)) {
                if (isMainAccount)
                    orgCostAccountMap.put(calOrg, orgCostAccount);
                else
                    orgCostAccountMap.put(calOrg, null);
            } else {
                if (isMainAccount && CadEmptyUtils.isEmpty(orgCostAccountMap.get(calOrg)))
                    orgCostAccountMap.put(calOrg, orgCostAccount);
            }
        }
        if (CadEmptyUtils.isEmpty(orgCostAccountMap)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("获取核算组织完成。", "GrpCostSettingEdit_7", "macc-cad-formplugin", new Object[0]));

            return;
        }

        // One new row per org in the map; the row order follows HashMap iteration. Rows whose
        // value is null get the org with a blank cost account.
        for (Map.Entry<DynamicObject, DynamicObject> orgCostAccountEntry : orgCostAccountMap.entrySet()) {
            DynamicObject row = grpCostEntry.addNew();
            row.set("corporg", orgCostAccountEntry.getKey());
            row.set("corpcostaccount", orgCostAccountEntry.getValue());
        }

        // The rows were added straight to the data entity's collection, so the grid is refreshed
        // explicitly.
        this.getView().updateView("grpcostentry");
        this.getView().showSuccessNotification(ResManager.loadKDString("获取核算组织完成。", "GrpCostSettingEdit_7", "macc-cad-formplugin", new Object[0]));

        return;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The mode comes from the group-cost setting tuple. A null tuple, a false flag or an empty
        // code falls back to "group". Otherwise "C" maps to "group" and any other code to "crop".
        // Example: (true, "C") gives "group", (true, "X") gives "crop", and (false, "C") gives
        // "group".
        Tuple2<Boolean, String> grpCostCalSetInfo = GroupCostHelper.getGrpCostCalSetInfo();
        if (grpCostCalSetInfo == null || !grpCostCalSetInfo.t1 || CadEmptyUtils.isEmpty(grpCostCalSetInfo.t2)) {
            // 默认按集团组织设置的集团账
            this.getModel().setValue("grpcostmode", "group");
        } else {
            this.getModel().setValue("grpcostmode", "C".equals(grpCostCalSetInfo.t2) ? "group" : "crop");
        }

        // Defaults are applied only in "group" mode. A "crop" form starts with no org, account or
        // entry defaults.
        String grpCostMode = (String) this.getModel().getValue("grpcostmode");
        if ("group".equals(grpCostMode)) {
            // 设置默认值
            this.setDefaultValue();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        switch (name) {
            // Cost account, group cost account, account book and entry rows all depend on the
            // header org through the pickers above. They are cleared so no stale choice survives a
            // new org.
            case "org": // 组织
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("gcorpcostaccount", null);
                this.getModel().setValue("accountbook", null);
                this.getModel().deleteEntryData("grpcostentry");
                break;
            // setDefaultValue runs before the layout refresh so the visibility and enable rules
            // see the reset values.
            case "grpcostmode": // 集团账模式
                // 设置默认值
                this.setDefaultValue();

                // 根据集团账模式，动态显隐必录
                this.setVisibleByMode();

                // 根据集团账模式，动态启用页面
                this.setEnableByMode();
                break;
            // Values are set before enabling, so accountbook is already cleared when it is locked
            // for scenarios other than eliminPrice.
            case "grpcostscen":  //集团成本核算场景
                this.setValueByGrpScen();
                this.setEnableByGrpScen();
                break;
            //集团成本账
            case "gcorpcostaccount":
                this.setDefaultAccountBook();
                break;
            // Reads only the first change-set item and uses its row index to auto-fill that row's
            // cost account.
            case "corporg":  //核算组织变化
                Object newValue = e.getChangeSet()[0].getNewValue();
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                setCorpCostAccount((DynamicObject) newValue, rowIndex);
                break;
        }

    }

    private void setCorpCostAccount(DynamicObject newValue, int rowIndex) {
        // 不包括当前已选择的账薄
        List<Long> bizCostAccounts = new ArrayList<>(10);
        DynamicObjectCollection grpcostEntrys = (DynamicObjectCollection) this.getModel().getEntryEntity("grpcostentry");
        for (DynamicObject grpcostEntry : grpcostEntrys) {
            DynamicObject corpCostAccountDyo = grpcostEntry.getDynamicObject("corpcostaccount");
            if (corpCostAccountDyo != null) {
                bizCostAccounts.add(corpCostAccountDyo.getLong("id"));
            }
        }
        QFilter idFilter = new QFilter("id", "not in", bizCostAccounts);

        // 核算组织为选择的核算组织，成本账簿类型为：成本账薄，状态为启用，是主账薄
        QFilter orgFilter = new QFilter("calorg", "=", newValue == null ? 0L : newValue.getLong("id"));
        orgFilter.and(new QFilter("accountcosttype", "=", "A"));
        orgFilter.and(new QFilter("ismainaccount", "=", Boolean.TRUE));
        orgFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject orgCostAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id",
                new QFilter[]{idFilter, orgFilter});

        if (orgCostAccount == null)
            this.getModel().setValue("corpcostaccount", null, rowIndex);
        else
            this.getModel().setValue("corpcostaccount", orgCostAccount.getLong("id"), rowIndex);
        // Refreshes only the changed row, not the whole entry.
        this.getView().updateView("grpcostentry", rowIndex);
    }

    /**
     * 设置默认组织、成本账
     */
    private void setDefaultValue() {
        // Runs in every mode. It first clears org, costaccount, scenario and gcorpcostaccount, so
        // the other mode's values never linger.
        this.getModel().setValue("org", null);
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("grpcostscen", null);
        this.getModel().setValue("gcorpcostaccount", null);
        String grpCostMode = (String) this.getModel().getValue("grpcostmode");
        if ("group".equals(grpCostMode)) {
            // 默认集团组织和对应的成本账
            this.getModel().setValue("org", 100000L);
            QFilter orgFilter = new QFilter("calorg", "=", 100000L);
            orgFilter.and(new QFilter("accountcosttype", "=", "B"));
            orgFilter.and(new QFilter("enable", "=", Boolean.TRUE));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_costaccount", "id",
                    new QFilter[]{orgFilter});
            this.getModel().setValue("costaccount", dynamicObject == null ? 0L : dynamicObject.getLong("id"));
        }

        // 新增一行数据
        DynamicObjectCollection grpCostEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("grpcostentry");
        grpCostEntry.clear();
        grpCostEntry.addNew();
        this.getView().updateView("grpcostentry");

    }

    /**
     * 根据集团账模式，动态显隐必录
     */
    private void setVisibleByMode() {
        // "group" hides gcorpcostaccount and shows advconap with required corporg and
        // corpcostaccount. Other modes do the reverse. A field is made optional whenever it is
        // hidden, so a hidden field is never left required.
        String grpCostMode = (String) this.getModel().getValue("grpcostmode");
        if ("group".equals(grpCostMode)) {
            BasedataEdit gcorpCostAccount = this.getControl("gcorpcostaccount");
            gcorpCostAccount.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"gcorpcostaccount"});

            BasedataEdit grpOrg = this.getControl("corporg");
            grpOrg.setMustInput(true);
            BasedataEdit grpCostAcccount = this.getControl("corpcostaccount");
            grpCostAcccount.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"advconap"});

        } else {
            BasedataEdit grpOrg = this.getControl("corporg");
            grpOrg.setMustInput(false);
            BasedataEdit grpCostAcccount = this.getControl("corpcostaccount");
            grpCostAcccount.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap"});

            BasedataEdit gcorpCostAccount = this.getControl("gcorpcostaccount");
            gcorpCostAccount.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"gcorpcostaccount"});
        }

        this.getView().updateView("gcorpcostaccount");
        this.getView().updateView("grpcostentry");

        setPrdCostByAppNum();
    }

    /**
     * 根据集团账模式，动态启用页面
     */
    private void setEnableByMode() {
        // 是否启用自定义集团账模式
        String groupSettingDiy = CadBgParamUtils.getCadBgParamForString("groupSettingDiy", "0");
        if ("1".equals(groupSettingDiy))
            return;

        String grpCostMode = (String) this.getModel().getValue("grpcostmode");
        // In "group" mode org and costaccount are locked, since setDefaultValue filled them. Other
        // modes unlock both.
        if ("group".equals(grpCostMode)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"org", "costaccount"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"org", "costaccount"});
        }

        this.getView().updateView("org");
        this.getView().updateView("costaccount");
    }

    /**
     * 设置集团账薄的启用
     */
    private void setEnableByGrpScen(){
        // The local variable holds the scenario, not the mode. accountbook is editable only under
        // the scenario "eliminPrice".
        String grpCostMode = (String) this.getModel().getValue("grpcostscen");
        if("eliminPrice".equals(grpCostMode)){
            this.getView().setEnable(Boolean.TRUE, new String[]{"accountbook"});
        }else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"accountbook"});
        }
        this.getView().updateView("accountbook");
    }

    /**
     * 根据场景给字段赋值
     */
    private void setValueByGrpScen(){
        //清空值
        this.getModel().setValue("accountbook",null);
        //根据核算组织，带出成本账
        Object org = this.getModel().getValue("org");
        Object gcorpCostAccount = this.getModel().getValue("gcorpcostaccount");
        // Only a non-group form with an org but no group cost account is filled in. In that case
        // it gets the org's main cost account for this app.
        if(org!=null && gcorpCostAccount==null && !"group".equals(this.getModel().getValue("grpcostmode"))){
            Long mainCostAccount = CostAccountHelper.getMainCostAccount((((DynamicObject)org).getLong("id")), this.getView().getFormShowParameter().getAppId());
            this.getModel().setValue("gcorpcostaccount",mainCostAccount);
        }

        String grpCostMode = (String) this.getModel().getValue("grpcostscen");
        if(!"eliminPrice".equals(grpCostMode)){
            this.getModel().setValue("accountbook",null);
        }
        this.getView().updateView("accountbook");
        this.getView().updateView("gcorpcostaccount");
    }

    /**
     * 设置默认的账薄
     */
    private void setDefaultAccountBook() {
        // A default book is picked only under "eliminPrice" and only when gcorpcostaccount is set;
        // otherwise accountbook keeps its value.
        String grpCostMode = (String) this.getModel().getValue("grpcostscen");
        if (!"eliminPrice".equals(grpCostMode)) {
            return;
        }
        DynamicObject gcorpCostAccountDyo = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("gcorpcostaccount");
        if (gcorpCostAccountDyo == null) {
            return;
        }
        List<Long> accountBooks = this.getAccountBooks(gcorpCostAccountDyo);
        // getAccountBooks sorts by number ascending, so the lowest-numbered book wins, or null
        // when none match. Example: books 002 and 001 give the id of 001.
        this.getModel().setValue("accountbook", CadEmptyUtils.isEmpty(accountBooks) ? null : accountBooks.get(0));
        this.getView().updateView("accountbook");
    }

    /**
     * 过滤条件:
     * 会计主体=核算体系,关联成本账簿=选择的成本账簿
     */
    private List<Long> getAccountBooks(DynamicObject costAccount) {
        // A null account yields an empty list instead of a query. The filters are accountingsys =
        // the account's calsystem id and a related-book entry containing the account id. The
        // number and accounttype fields are fetched, but only ids are returned, in number order.
        List<Long> accountBookIds = new ArrayList<>(10);
        if (costAccount == null) return accountBookIds;
        QFilter orgQF = new QFilter("accountingsys", "=", costAccount.getLong("calsystem.id"));
        QFilter costaccountQF = new QFilter("b_entry.b_relatebook.fbasedataid", "in", costAccount.getLong("id"));
        QFilter[] qf = {orgQF, costaccountQF};
        String fields = "id,number,bookstype.accounttype as accounttype";
        DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf, "number asc");

        return DynamicObjectHelper.getIdList(accountBooks, "id");
    }

    /**
     * 过滤条件:
     * 会计主体=核算体系
     */
    private List<Long> getAccountBooksByGroup(DynamicObject costAccount) {
        // Same query as getAccountBooks without the related-book condition, so every book of the
        // accounting system qualifies.
        List<Long> accountBookIds = new ArrayList<>(10);
        if (costAccount == null) return accountBookIds;
        QFilter orgQF = new QFilter("accountingsys", "=", costAccount.getLong("calsystem.id"));
        QFilter[] qf = {orgQF};
        String fields = "id,number,bookstype.accounttype as accounttype";
        DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf, "number asc");

        return DynamicObjectHelper.getIdList(accountBooks, "id");
    }
}
