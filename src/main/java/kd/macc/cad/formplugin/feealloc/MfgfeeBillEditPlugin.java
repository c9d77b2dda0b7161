/*
 * Runs the edit form of a manufacturing-fee bill. It narrows each lookup (F7) list by the
 * organisation, cost account, allocation type and other fields already chosen. It fills in, shows,
 * hides and locks fields when data is bound or changed, and it cancels save when the
 * multi-factory, outsourcing or book-date rules fail. afterBindData picks one of three paths: lock
 * a saved bill (setBillEnable), seed a new bill from the list's parameters (initByListData), or
 * refresh a copied one. propertyChanged passes edits down the dependent fields. The custom form
 * parameter "operate" is set in beforeDoOperation and read back by afterBindData and
 * setBillEnable.
 */
package kd.macc.cad.formplugin.feealloc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The plugin also acts as the F7 listener for its own lookup controls, so every lookup registered
 * in initFilter goes through beforeF7Select before its list opens.
 */
public class MfgfeeBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Records the bill id when data is bound and the cost account id passed in from the list when
     * a new bill is seeded.
     */
    private Log logger = LogFactory.getLog(MfgfeeBillEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners have to be attached while controls are being registered; a lookup added after
        // this point would open without the filters built in beforeF7Select.
        initFilter();
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A copied bill must not keep the link to its source document, so the source id and type
        // are cleared; without this, searchup on the copy would open the original's source bills.
        if ("copy".equals(operateKey)) {
            getModel().setValue("srcbillid", null);
            getModel().setValue("srcbilltype", null);
        }
    }

    /**
     * Product group and cost object are null-checked because the form may not hold those controls;
     * every other control is cast and used directly, so each must exist on the form.
     */
    private void initFilter() {
        BasedataEdit costCenterInput = (BasedataEdit)this.getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener(this);
        BasedataEdit costaccountInput = (BasedataEdit)this.getControl("costaccount");
        costaccountInput.addBeforeF7SelectListener(this);
        BasedataEdit expenseItem = (BasedataEdit)this.getControl("expenseitem");
        expenseItem.addBeforeF7SelectListener(this);
        BasedataEdit productGroupInput = (BasedataEdit)this.getControl("productgroup");
        if (productGroupInput != null) {
            productGroupInput.addBeforeF7SelectListener(this);
        }
        BasedataEdit costObjectInput = (BasedataEdit)this.getControl("costobject");
        if (costObjectInput != null) {
            costObjectInput.addBeforeF7SelectListener(this);
        }
        BasedataEdit manuOrg = (BasedataEdit)this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
        BasedataEdit planScheme = (BasedataEdit)this.getControl("planscheme");
        planScheme.addBeforeF7SelectListener(this);
        BasedataEdit project = (BasedataEdit)this.getControl("projectnumber");
        project.addBeforeF7SelectListener(this);
        BasedataEdit wbs = (BasedataEdit)this.getControl("wbs");
        wbs.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name picks the branch. The filters list is the lookup's own QFilter list,
        // so adding to it narrows the list that opens, and setCancel keeps the list from opening
        // at all.
        String name = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> filters = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();

        switch (name) {
            case "costcenter":
                DynamicObject org = (DynamicObject)getModel().getDataEntity().getDynamicObject("org");
                if (CadEmptyUtils.isEmpty(org)) {
                    // With no accounting org, the filter id = -1 matches no record, so the list
                    // opens empty instead of showing every cost center.
                    filters.add(new QFilter("id", "=", -1L));
                    return;
                }else {
                    Long orgId = org.getLong("id");
                    // When the org runs several factories, cost centers are limited to the chosen
                    // production org. If that field is empty, the lookup is cancelled with a tip
                    // instead of being shown unfiltered by factory.
                    if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                        Long manuorg = getModel().getDataEntity().getLong("manuorg.id");
                        if (CadEmptyUtils.isEmpty(manuorg)) {
                            getView().showTipNotification(ResManager.loadKDString("请填写生产组织。","MfgfeeBillEditPlugin_0", "macc-cad-formplugin"));
                            beforeF7SelectEvent.setCancel(true);
                            return;
                        }else {
                            List<Long> manuOrgs = new ArrayList<Long>();
                            manuOrgs.add(manuorg);
                            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(orgId,manuOrgs, this.getView().getFormShowParameter().getAppId(),this.getView().getEntityId());
                            filters.add(costCenterFilter);
                        }
                    }else {
                        QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(orgId, null, this.getView().getFormShowParameter().getAppId(),this.getView().getEntityId());
                        filters.add(costCenterFilter);
                    }

                    // The allocation-type filter is added on top of the org filter, so a cost
                    // center must also have the orgduty number that matches allocmold (see
                    // getAllocMoldQF).
                    QFilter allocMoldQF = getAllocMoldQF();
                    filters.add(allocMoldQF);
                }
                break;
            case "costaccount":
                org = (DynamicObject)getModel().getDataEntity().getDynamicObject("org");
                if (CadEmptyUtils.isEmpty(org)) {
                    filters.add(new QFilter("id", "=", -1L));
                    return;
                }else {
                    // Only cost accounts that the helper reports as enabled for this org in the
                    // current app are offered.
                    QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"), this.getView().getFormShowParameter().getAppId());
                    filters.add(enabledCostAccountIdsFilter);
                }
                break;
            case "productgroup":
                org = (DynamicObject)getModel().getDataEntity().getDynamicObject("org");
                // Product groups with calorg 0 and grouptype 3 are always offered. When an org is
                // chosen, a second condition (org equal to that org's id and grouptype 3) is
                // joined to it with OR, so groups of that org are listed as well.
                QFilter orgFilter = new QFilter("calorg", "=", 0L);
                orgFilter.and("grouptype", "=", "3");
                if (CadEmptyUtils.isEmpty(org)) {
                    filters.add(orgFilter);
                    return;
                }else {
                    orgFilter.or(new QFilter("org", "=", org.get("id")).and("grouptype", "=", "3"));
                    filters.add(orgFilter);
                }
                break;
            case "costobject":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject manuorg = dataEntity.getDynamicObject("manuorg");
                // Cost objects must belong to the bill's org and to either cost account 0 or the
                // bill's own cost account.
                Long orgId = this.getModel().getDataEntity().getLong("org.id");
                filters.add(new QFilter("org", "=", orgId));
                Long costAccountId = this.getModel().getDataEntity().getLong("costaccount.id");
                filters.add(new QFilter("costaccount", "in", new long[]{0L, costAccountId.longValue()}));
                // When the cost account uses multiple factories, the production org must be filled
                // before cost objects can be listed.
                boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costAccountId);
                if (enableMulFactory && CadEmptyUtils.isEmpty(manuorg)) {
                    getView().showTipNotification(ResManager.loadKDString("请填写生产组织。","MfgfeeBillEditPlugin_0", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                if (CadEmptyUtils.isEmpty(costCenter)) {
                    getView().showTipNotification(ResManager.loadKDString("请填写成本中心。","MfgfeeBillEditPlugin_1", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Cost objects are further limited to the chosen cost center, which is why
                // changing the cost center clears the cost object in propertyChanged.
                filters.add(new QFilter("costcenter", "=", costCenter.get("id")));

                /**
                 * 根据产品组过滤成本对象
                 */
                DynamicObject productGroup = dataEntity.getDynamicObject("productgroup");
                // When a product group is set, only cost objects whose material is in that group's
                // entry rows are listed.
                if (productGroup != null) {
                    //获取产品组下所有产品
                    DynamicObjectCollection productGroupRes = QueryServiceHelper.query("cad_productintogroup",
                        "entryentity.material AS material", new QFilter[] {
                            new QFilter("id", "=", productGroup.getPkValue())
                        });
                    List<Object> fieldList = DynamicObjectHelper.getFieldList(productGroupRes, "material");
                    if (CadEmptyUtils.isEmpty(fieldList)) {
                        // An empty product group returns with the filters added so far, before the
                        // app check below.
                        return;
                    }
                    filters.add(new QFilter("material", "in", fieldList));
                }

                String appNum = this.getView().getFormShowParameter().getAppId();
                // In the "aca" app only cost objects with producttype C are listed.
                if ("aca".equals(appNum)) {
                    filters.add(new QFilter("producttype", "=", "C"));
                }
                break;
            case "manuorg":
                Long accOrgId = getModel().getDataEntity().getLong("org.id");
                // Production orgs are listed only once an accounting org is set, because the
                // permission lookup below is keyed on it.
                if (CadEmptyUtils.isEmpty(accOrgId)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","MfgfeeBillEditPlugin_2", "macc-cad-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }else {
                    // Limits production orgs to those the current user has permission for under
                    // the accounting org, for this bill entity and the app number that AppIdHelper
                    // returns for the view.
                    List<Long> hasPermOrgIdsByOrgViewType =
                        ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accOrgId,getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                    filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
                }
                break;
            case "planscheme":
                // Plan schemes are limited to those of the bill's cost account.
                Long costaccount = getModel().getDataEntity().getLong("costaccount.id");
                filters.add(new QFilter("costaccount", "=", costaccount));
                break;
            case "projectnumber":
                org = (DynamicObject)getModel().getDataEntity().getDynamicObject("org");
                // The project filter is applied only when an org is set; otherwise the project
                // list opens without this filter.
                if(org!=null){
                    orgId = org.getLong("id");
                    if (CadEmptyUtils.isEmpty(orgId)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","MfgfeeBillEditPlugin_2", "macc-cad-formplugin"));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }else {
                        // Projects must be visible to the org under base-data control and have
                        // status C.
                        final QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_project", orgId);
                        qfWbs.and(new QFilter("status", "=", Character.valueOf('C')));
                        filters.add(qfWbs);
                    }
                }
                break;
            case "wbs":
                org = (DynamicObject)getModel().getDataEntity().getDynamicObject("org");
                if(org!=null){
                    orgId = org.getLong("id");
                    if (CadEmptyUtils.isEmpty(orgId)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","MfgfeeBillEditPlugin_2", "macc-cad-formplugin"));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }else {
                        // WBS elements follow the same org and status rules as projects, and are
                        // also limited to the chosen project when one is set.
                        Long projectId = getModel().getDataEntity().getLong("projectnumber.id");
                        final QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_wbs", orgId);
                        if(!CadEmptyUtils.isEmpty(projectId)){
                            qfWbs.and(new QFilter("project", "=",projectId));
                        }
                        qfWbs.and(new QFilter("status", "=", Character.valueOf('C')));
                        filters.add(qfWbs);
                    }
                }
                break;
        }
    }

    /**
     * Supplies the model's entity name as the bill entity for the production-org permission check.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * 判断applist是否是eca
     */
    private boolean isEca(){
        // 判断appid是不是eca
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        // Compares the app number that AppIdHelper returns for this view with "eca".
        boolean isEca = "eca".equals(appNum);
        return isEca;
    }

    /**
     * Pulls the lookup's live QFilter list out of the event, the same way beforeF7Select does
     * inline.
     */
    private List<QFilter> getInputQFilters(final BeforeF7SelectEvent evt) {
        final ListShowParameter fsp = (ListShowParameter)evt.getFormShowParameter();
        final ListFilterParameter filterParameter = fsp.getListFilterParameter();
        return (List<QFilter>)filterParameter.getQFilters();
    }

    /**
     * Order matters here. Must-input and allocation items are set first, the editing path is
     * chosen next, org and cost account are locked after that, and visibility rules that read the
     * bound values run last.
     */
    @Override
    public void afterBindData(EventObject e) {
        //根据分配类型设置成本中心是否必录
        setMustInputCostCenter();
        //增加app判断，如果为eca,隐藏辅助生产分配
        initEcaApp();

        // The id is null or 0 for a bill that was never saved. A non-zero id counts as saved only
        // if a cad_mfgfeebill record with that id exists.
        Long id = (Long)this.getModel().getValue("id");
        setManuOrg();
        logger.info("MfgfeeBillEditPlugin afterBindData id=>{}", id);
        boolean flag = false;
        if (id != null && !(id == 0L)) {
            QFilter filter = new QFilter("id", "=", id);
            flag = QueryServiceHelper.exists("cad_mfgfeebill", filter.toArray());
        }
        // sca应用不显示项目号和批号、批次
        getView().setVisible(!AppIdHelper.isSCA(getView()),
                new String[]{"projectnumber","tracknumber","lot"});
        // For a saved bill, whether it can be edited depends on what references it downstream
        // (setBillEnable).
        if (id != null && !(id == 0L) && flag) {
            // 已经存在且已保存
            setBillEnable();
        }else {
            // If the "operate" parameter is anything other than "copy", the bill is treated as new
            // and seeded from the list's parameters.
            if (!"copy".equals(this.getView().getFormShowParameter().getCustomParam("operate"))) {
                // 新增行为，赋予参数
                initByListData();
            } else {
                // For a copy, the book date is reset to the end of the cost account's current
                // period and the period is looked up again, so the copy does not keep the source
                // bill's dates.
                long costAccount = this.getModel().getDataEntity().getLong("costaccount.id");
                if (!CadEmptyUtils.isEmpty(Long.valueOf(costAccount))) {
                    this.getModel().setValue("bookdate", PeriodHelper.getCurrentPeriodenddate(Long.valueOf(costAccount)));
                }
                setPeriod();
            }
            // NEW marks a bill entered on the form, in contrast to IMP set in beforeImportData.
            // Resetting the dirty flag keeps these automatic values from counting as user edits.
            this.getModel().setValue("sourcetype", "NEW");
            this.getModel().setDataChanged(false);
        }
        // This runs after setBillEnable, so org and cost account end up locked even when
        // setBillEnable enabled the cost account.
        this.getView().setEnable(Boolean.valueOf(false), new String[] {"org", "costaccount"});
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The bill number can be edited only while the form is in add-new status.
        if (!OperationStatus.ADDNEW.equals(status)) {
            getView().setEnable(Boolean.valueOf(false), new String[] {"billno"});
        }
        setOutSourceType();
        setCostObjectIsShow();
        setVisibleGroupEliminPrice();

        initProcessVisible();
    }

    /**
     * 未启用工序成本的成本核算体系不可填写工序信息
     */
    private void initProcessVisible() {
        // Process entry, operation, workstation and description are hidden when the bill's cost
        // account does not use process costing.
        Long costAccount = this.getModel().getDataEntity().getLong("costaccount.id");
        if (!ProcessCostHelper.isEnableProcessCost(costAccount)) {
            this.getView().setVisible(false, new String[]{"processentryid", "oproperation", "workstation", "oprdescription"});
        }
    }

    private void setVisibleGroupEliminPrice() {
        // Uses the cost account passed in by the caller. For a group cost account with elimination
        // pricing, the new button is hidden. If the bill's own cost account differs from the
        // passed one (for example 20 against 10), save is hidden as well.
        Object costAccount = getView().getFormShowParameter().getCustomParam("costaccount");
        if(costAccount != null && GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccount.toString())) && GroupCostHelper.isEliminPrice(Long.parseLong(costAccount.toString()))) {
            getView().setVisible(false, new String[]{"bar_new"});
            if(this.getModel().getDataEntity().getLong("costaccount.id") != Long.parseLong(costAccount.toString())){
                getView().setVisible(false, new String[]{"bar_new","bar_save"});
            }
        }
    }

    private void initEcaApp(){
        Boolean isEca= isEca();
        ComboEdit allocMoldCom = (ComboEdit)this.getControl("allocmold");
        // Builds the three allocation types A, B and C with their captions and replaces the
        // combo's items with them.
        Map<String, LocaleString> allocMoldMap = new HashMap<>(4);
        allocMoldMap.put("A",
                new LocaleString(ResManager.loadKDString("非生产分配", "MfgfeeBillEditPlugin_15", "macc-cad-formplugin")));
        allocMoldMap.put("B",
                new LocaleString(ResManager.loadKDString("辅助生产分配", "MfgfeeBillEditPlugin_16", "macc-cad-formplugin")));
        allocMoldMap.put("C",
                new LocaleString(ResManager.loadKDString("基本生产分配", "MfgfeeBillEditPlugin_17", "macc-cad-formplugin")));
        List<ComboItem> comboItems = new ArrayList<>(allocMoldMap.size());
        for (Map.Entry<String, LocaleString> entry : allocMoldMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            // In eca, type B stays in the item list but is hidden, so it cannot be picked there.
            if("B".equals(entry.getKey())){
                item.setItemVisible(!isEca);
            }
            comboItems.add(item);
        }
        // The eca app also hides product group.
        if(isEca){
            this.getView().setVisible(false, new String[]{"productgroup"});
        }
        allocMoldCom.setComboItems(comboItems);
    }

    private void setOutSourceType() {
        //sca应用隐藏委外类型，其他应用根据成本对象是否委外决定委外类型的显示
        String appId = this.getView().getFormShowParameter().getAppId();
        // In the sca app the outsource type is only hidden. Its value and the dirty flag are left
        // as they are.
        if ("sca".equals(appId)) {
            this.getView().setVisible(false, new String[] {"outsourcetype"});
        } else {
            // The outsource type is shown only for allocation C with a cost object flagged
            // isoutsource. Every other case hides it and sets it to a single space, which blanks
            // the combo.
            if ("C".equals(this.getModel().getDataEntity().getString("allocmold"))) {
                long costObject = this.getModel().getDataEntity().getLong("costobject.id");
                QFilter filter = new QFilter("id", "=", Long.valueOf(costObject));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costobject", "isoutsource", filter.toArray());
                if (dynamicObject != null && dynamicObject.getBoolean("isoutsource")) {
                    this.getView().setVisible(Boolean.valueOf(true), new String[] {"outsourcetype"});
                    // A zero cost object id leaves the field shown but disabled and blank.
                    if (CadEmptyUtils.isEmpty(Long.valueOf(costObject))) {
                        getView().setEnable(Boolean.valueOf(false), new String[] {"outsourcetype"});
                        this.getModel().setValue("outsourcetype", " ");
                    } else {
                        String srcSys = this.getModel().getDataEntity().getString("srcbillnum");
                        // A bill that came from another system (it has a source bill number) keeps
                        // its outsource type read-only.
                        if (StringUtils.isNotBlank(srcSys)) {
                            getView().setEnable(Boolean.valueOf(false), new String[] {"outsourcetype"});
                        } else {
                            getView().setEnable(Boolean.valueOf(true), new String[] {"outsourcetype"});
                        }
                        // Only in add-new status is the outsource type defaulted to A.
                        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                            this.getModel().setValue("outsourcetype", "A");
                        }
                        setOutSourceItem();
                    }
                } else {
                    this.getView().setVisible(Boolean.valueOf(false), new String[] {"outsourcetype"});
                    this.getModel().setValue("outsourcetype", " ");
                }
            } else {
                this.getView().setVisible(Boolean.valueOf(false), new String[] {"outsourcetype"});
                this.getModel().setValue("outsourcetype", " ");
            }
            // Clears the dirty flag so that the outsource values set here, including those set on
            // cost-object change, are not counted as edits.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Replaces the outsource combo's items with exactly A and B, the same two captions that
     * checkOutSourceValue requires one of.
     */
    private void setOutSourceItem() {
        List<ComboItem> items = new ArrayList();
        ComboItem itemA = new ComboItem();
        itemA.setCaption(new LocaleString(ResManager.loadKDString("委外加工费", "MfgfeeBillEditPlugin_3", "macc-cad-formplugin")));
        itemA.setValue("A");
        items.add(itemA);
        ComboItem itemB = new ComboItem();
        itemB.setCaption(new LocaleString(ResManager.loadKDString("委外费用", "MfgfeeBillEditPlugin_4", "macc-cad-formplugin")));
        itemB.setValue("B");
        items.add(itemB);
        ComboEdit amountEditor = (ComboEdit)this.getView().getControl("outsourcetype");
        amountEditor.setComboItems(items);
    }

    private void setBillEnable() {
        //新增或复制行为
        Object operate = this.getView().getFormShowParameter().getCustomParam("operate");
        // While the form is in a new or copy operation, every business field is editable, whatever
        // references exist.
        if (StringUtils.isNotBlank(operate) && (StringUtils.equals("new", operate.toString()) || StringUtils.equals("copy", operate.toString()))) {
            setEnable(true);
            return;
        }
        String srcSys = this.getModel().getDataEntity().getString("srcbillnum");
        // A bill carrying a source bill number is locked, since its values came from the source.
        if (StringUtils.isNotBlank(srcSys)) {
            setEnable(false);
        } else {
            // 非生产分配
            QFilter filter = new QFilter("srcbillentry.srcbill", "=", this.getModel().getDataEntity().getLong("id"));
            // The same source filter (this bill's id, source type A) is checked against the
            // non-production, auxiliary and basic allocation bills.
            filter.and("srcbillentry.type", "=", "A");
            boolean nonExists = QueryServiceHelper.exists("cad_nonprodalloc", filter.toArray());
            // 辅助生产分配
            boolean auxExists = QueryServiceHelper.exists("cad_auxprodalloc", filter.toArray());
            // 基本生产分配
            boolean basicExists = QueryServiceHelper.exists("cad_basicalloc", filter.toArray());
            // 成本中心核算
            QFilter centerFilter = new QFilter("srcexpentry.expbillid", "=", this.getModel().getDataEntity().getLong("id"));
            // The cost-center allocation bill links through different entry fields, so it needs
            // its own filter. A reference from any of the four bills locks the form.
            centerFilter.and("srcexpentry.srctype", "=", "A");
            boolean cooExists = QueryServiceHelper.exists("cad_mfgfeeallocco", centerFilter.toArray());
            // 已被分配或核算引用时不可编辑
            boolean flag = true;
            if(nonExists || auxExists || basicExists || cooExists){
                flag = false;
            }
            setEnable(flag);
        }
    }

    /**
     * Both branches set costaccount to the flag, and the same flag then governs every other
     * business field.
     */
    private void setEnable(boolean flag) {
        if (flag) {
            this.getView().setEnable(Boolean.valueOf(true), new String[] {"costaccount"});
        } else {
            getView().setEnable(Boolean.valueOf(flag), new String[] {"costaccount"});
        }
        getView().setEnable(Boolean.valueOf(flag), new String[] {"manuorg"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"period"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"allocmold"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"costcenter"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"costcentertype"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"expenseitem"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"totalamount"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"currency"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"costobject"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"bookdate"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"outsourcetype"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"productgroup"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"projectnumber","wbs","tracknumber","lot"});
        // The cost object and its name follow the flag only while no cost object is set. With flag
        // false and cost object id 0 both are hidden; a bill with a cost object keeps them visible
        // but disabled.
        long costObjectId = this.getModel().getDataEntity().getLong("costobject.id");
        if (CadEmptyUtils.isEmpty(Long.valueOf(costObjectId))) {
            getView().setVisible(flag, new String[] {"costobject"});
            getView().setVisible(flag, new String[] {"costobjectname"});
        }
    }

    /**
     * The list passes its current selections as string custom parameters; each one is applied only
     * when present.
     */
    private void initByListData() {
        IDataModel model = getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String orgId = (String)fsp.getCustomParam("org");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            model.setValue("org", orgId);
        }
        String costCenterId = (String)fsp.getCustomParam("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            model.setValue("costcenter", costCenterId);
            // initAllocMold derives the allocation type from the cost center that was just set.
            initAllocMold(costCenterId);
        }
        String costAccountId = (String)fsp.getCustomParam("costaccount");
        logger.info("initByListData costAccountId ==>{}", costAccountId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            model.setValue("costaccount", costAccountId);
            // The book date defaults to the end of the cost account's current period, which also
            // satisfies checkBookDate on save.
            model.setValue("bookdate", PeriodHelper.getCurrentPeriodenddate(Long.valueOf(Long.parseLong(costAccountId))));
        }
        model.setValue("appnum", this.getView().getFormShowParameter().getAppId());
        // Without a cost account, multi-factory counts as off.
        boolean enableMulFactory = CadEmptyUtils.isEmpty(costAccountId) ? false : CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccountId));
        String manuOrg = (String)fsp.getCustomParam("manuorg");
        // A production org from the list is kept only when multi-factory is on. Otherwise it is
        // cleared and the field is shown only if multi-factory is on.
        if (!CadEmptyUtils.isEmpty(manuOrg) && enableMulFactory) {
            model.setValue("manuorg", manuOrg);
        } else {
            model.setValue("manuorg", null);
            getView().setVisible(Boolean.valueOf(enableMulFactory), new String[] {"manuorg"});
        }
    }

    /**
     * Maps the cost center's orgduty number to an allocation type: 4 gives C, 5 gives B, anything
     * else gives A. This is the reverse of getAllocMoldQF, so the chosen cost center passes the
     * lookup filter for that type.
     */
    private void initAllocMold(String costCenterId) {
        DynamicObject costCenter = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costcenter");
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            return;
        }
        String orgduty = costCenter.getString("orgduty.number");
        String allocMold = "";
        if ("4".equals(orgduty)) {
            allocMold = "C";
        } else if ("5".equals(orgduty)) {
            allocMold = "B";
        } else {
            allocMold = "A";
        }
        // The allocmold branch of propertyChanged clears costcenter, so the cost center is written
        // again after the type is set.
        this.getModel().setValue("allocmold", allocMold);
        this.getModel().setValue("costcenter", costCenterId);
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first row of the change set is read, and its new value is used only by the wbs
        // branch.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (proName) {
            case "org":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject org = (DynamicObject)dataEntity.getDynamicObject("org");
                if (org != null) {
                    // A new org fills the cost account only when exactly one account qualifies,
                    // and then looks up the period for the org and account.
                    setCostAccount(org.getLong("id"));
                }
                setPeriod();
                break;
            case "costaccount":
                // The currency comes from the cost account's calculation policy. The production
                // org's must-input, enabled and visible state follows the account's multi-factory
                // setting.
                setCurrency();
                setPeriod();
                setManuOrg();
                break;
            case "allocmold":
                // The cost center is cleared first because its orgduty must match the new type.
                // The remaining steps then set must-input, clear or keep product group, and adjust
                // cost-object visibility and the project, track number and lot fields.
                this.getModel().setValue("costcenter", null);
                setMustInputCostCenter();
                cleanInputByAllocMold();
                setCostObjectIsShow();
                setProductGroupEnable();
                setAllocDimEnable();
                break;
            case "costcenter":
                // The cost object lookup is filtered by cost center, so a new cost center
                // invalidates the current cost object.
                setCostObjectValueIsNull();
                break;
            case "manuorg":
                // Both cost center and cost object depend on the production org in their lookups,
                // so both are cleared.
                setCostObjAndCosCenterIsNull();
                break;
            case "costobject":
                setOutSourceType();
                break;
            case "bookdate":
                // A book date outside the period's begin and end dates is rejected. For example,
                // with a period running from day 1 to day 31 of a month, a date in the next month
                // is cleared and a tip is shown.
                Object bookDateObj = this.getModel().getValue("bookdate");
                if (bookDateObj != null) {
                    Date bookDate = (Date) bookDateObj;
                    DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                    if (period != null) {
                        Date beginDate = period.getDate("begindate");
                        Date endDate = period.getDate("enddate");
                        if (bookDate.before(beginDate) || bookDate.after(endDate)) {
                            boolean dataChanged = this.getModel().getDataChanged();
                            this.getModel().setValue("bookdate", null);
                            // Restores the dirty flag it had before the rejected book date was cleared.
                            this.getModel().setDataChanged(dataChanged);
                            getView().showTipNotification(ResManager.loadKDString("记账日期范围需在当前期间之内。","MfgfeeBillEditPlugin_6", "macc-cad-formplugin"));
                        }
                    }
                }
                break;
            case "projectnumber":
                // Values are set inside beginInit/endInit so that clearing wbs does not raise the
                // wbs branch again. updateView pushes the cleared value to the screen.
                this.getModel().beginInit();
                this.getModel().setValue("wbs", null);
                this.getView().updateView();
                this.getModel().endInit();
                break;
            case "wbs":
                // Choosing a WBS fills in its project inside init, so the projectnumber branch
                // does not clear the WBS that was just chosen.
                if(newValue != null){
                    this.getModel().beginInit();
                    //查找wbs对应的项目
                    Long wbsId = ((DynamicObject) newValue).getLong("id");
                    QFilter qFilter = new QFilter("id", "=", wbsId);
                    DynamicObject wbs = QueryServiceHelper.queryOne("bd_wbs", "id,project", qFilter.toArray());
                    this.getModel().setValue("projectnumber", wbs.getLong("project"));
                    this.getView().updateView();
                    this.getModel().endInit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Product group applies only to allocation C. For every other type it is cleared and locked.
     */
    private void setProductGroupEnable() {
        String allocMold = getModel().getDataEntity().getString("allocmold");
        if ("C".equals(allocMold)) {
            getView().setEnable(Boolean.valueOf(true), new String[] {"productgroup"});
        } else {
            getModel().setValue("productgroup", null);
            getView().setEnable(Boolean.valueOf(false), new String[] {"productgroup"});
        }
    }


    private void setAllocDimEnable() {
        //辅助生产分配类型,批号、批次、项目不可填写。
        String allocMold = getModel().getDataEntity().getString("allocmold");
        // For allocation B, project number, track number and lot are locked; for every other type,
        // including an empty one, they are editable.
        getView().setEnable(Boolean.valueOf(!"B".equals(allocMold)), new String[] {"projectnumber","tracknumber","lot"});
    }

    /**
     * Runs when the production org changes; both lookups depend on it.
     */
    private void setCostObjAndCosCenterIsNull() {
        this.getModel().setValue("costcenter", null);
        this.getModel().setValue("costobject", null);
    }

    public void setCostObjectValueIsNull() {
        this.getModel().setValue("costobject", null);
    }

    /**
     * Must-input, enabled and visible all follow the cost account's multi-factory flag. A missing
     * cost account reads as id 0, and the flag for that id is what CostAccountHelper returns.
     */
    public void setManuOrg() {
        long costId = this.getModel().getDataEntity().getLong("costaccount.id");
        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costId);
        BasedataEdit basedataEdit = (BasedataEdit)getControl("manuorg");
        basedataEdit.setMustInput(enableMulFactory);
        getView().setEnable(Boolean.valueOf(enableMulFactory), new String[] {"manuorg"});
        getView().setVisible(Boolean.valueOf(enableMulFactory), new String[] {"manuorg"});
    }

    /**
     * Only allocation C shows the cost object and its name; A and B hide both. An empty or unknown
     * type leaves visibility as it was.
     */
    private void setCostObjectIsShow() {
        String allocMold = (String)this.getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            return;
        }
        switch (allocMold) {
            case "A":
                getView().setVisible(Boolean.valueOf(false), new String[] {"costobject"});
                getView().setVisible(Boolean.valueOf(false), new String[] {"costobjectname"});
                break;
            case "B":
                getView().setVisible(Boolean.valueOf(false), new String[] {"costobject"});
                getView().setVisible(Boolean.valueOf(false), new String[] {"costobjectname"});
                break;
            case "C":
                getView().setVisible(Boolean.valueOf(true), new String[] {"costobject"});
                getView().setVisible(Boolean.valueOf(true), new String[] {"costobjectname"});
                break;
        }
    }

    /**
     * Reads the current period from the system control records for the org and cost account and
     * uses the first row. With no match, the period stays unchanged; if either field is empty,
     * nothing is queried.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = (DynamicObject)dataEntity.getDynamicObject("org");
        DynamicObject costaccount = (DynamicObject)dataEntity.getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            return;
        }
        Long orgId = Long.valueOf(org.getLong("id"));
        Long costaccountId = Long.valueOf(costaccount.getLong("id"));
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity",
            "id, entry.currentperiod AS currentperiod", new QFilter[] {orgQF, costaccountQF});
        if (res != null && res.size() > 0) {
            Long currentPeriod = ((DynamicObject)res.get(0)).getLong("currentperiod");
            this.getModel().setValue("period", currentPeriod);
        }
    }

    /**
     * The cost account is filled in only when exactly one account qualifies. Zero or several leave
     * the choice to the user.
     */
    private void setCostAccount(long orgId) {
        DynamicObjectCollection costaccounts = getCostaccount(Long.valueOf(orgId));
        if (costaccounts == null || costaccounts.size() == 0 || costaccounts.size() > 1) {
            return;
        }
        DynamicObject costaccount = (DynamicObject)costaccounts.get(0);
        this.getModel().setValue("costaccount", Long.valueOf(costaccount.getLong("id")));
    }

    /**
     * Only cost accounts whose calorg is the given org and that have standard cost enabled are
     * returned, ordered by that flag and then by number.
     */
    private DynamicObjectCollection getCostaccount(Long orgId) {
        QFilter accountOrgQF = new QFilter("calorg", "=", orgId);
        QFilter enableStdtQF = new QFilter("enablestandardcost", "=", Boolean.valueOf(true));
        String orderby = "enablestandardcost DESC, number ASC";
        return QueryServiceHelper.query("cal_bd_costaccount", "id, name",
            new QFilter[] {accountOrgQF, enableStdtQF}, orderby);
    }

    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = (DynamicObject)dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }
        // The currency is read from the cost account's calculation policy and written as an id.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount",
            "calpolicy.currency AS currency",
            new QFilter[] {new QFilter("id", "=", costAccount.get("id"))});
        Long currency = Long.valueOf(result.getLong("currency"));
        this.getModel().setValue("currency", currency);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Only searchup, new, copy and save are handled; every other operation passes through
        // unchanged.
        switch (operateKey) {
            case "searchup":
                searchUpOriginalBill();
                break;
            case "new":
                // Recording the operation in the custom parameter lets setBillEnable, and later
                // afterBindData, treat the form as new or copied.
                fsp.setCustomParam("operate", "new");
                setBillEnable();
                break;
            case "copy":
                fsp.setCustomParam("operate", "copy");
                setBillEnable();
                break;
            case "save":
                if (CostAccountHelper.isEnableMulFactory(this.getModel().getDataEntity().getLong("costaccount.id"))) {
                    long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
                    // A zero production-org id counts as missing, so save is cancelled when
                    // multi-factory is on.
                    if (StringUtils.isBlank(Long.valueOf(manuorgId)) || manuorgId == 0L) {
                        e.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("多工厂已启用，请录入生产组织。","MfgfeeBillEditPlugin_5", "macc-cad-formplugin"));
                    }
                }
                // Both checks still run after a cancel above, so one save can show several tips.
                checkOutSourceValue(e);
                checkBookDate(e);
                break;
            default:
                break;
        }
    }

    /**
     * Save is cancelled when the book date's year and month differ from those of the cost
     * account's current period end date. The check is skipped when the cost account, end date or
     * book date is missing.
     */
    private void checkBookDate(BeforeDoOperationEventArgs e) {
        long costAccount = this.getModel().getDataEntity().getLong("costaccount.id");
        if (!CadEmptyUtils.isEmpty(Long.valueOf(costAccount))) {
            // 当前期间截止日期
            Date periodEndDate = PeriodHelper.getCurrentPeriodenddate(costAccount);
            // 记账日期
            Date bookDate = this.getModel().getDataEntity().getDate("bookdate");
            if (periodEndDate != null && bookDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                String currentDataString = sdf.format(periodEndDate);
                String bookDataString = sdf.format(bookDate);
                // Comparing yyyy-MM strings accepts any day in the same calendar month as the
                // period end and rejects dates in other months.
                if (!currentDataString.equals(bookDataString)) {
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("记账日期范围需在当前期间之内。","MfgfeeBillEditPlugin_6", "macc-cad-formplugin"));
                }
            }
        }
    }

    /**
     * Only in the aca app must an outsourced cost object carry an outsource type before save.
     */
    private void checkOutSourceValue(BeforeDoOperationEventArgs e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        //aca应用中成本对象为委外时，委外类型为必录项。
        if ("aca".equals(appId)) {
            long costObject = this.getModel().getDataEntity().getLong("costobject.id");
            if (!CadEmptyUtils.isEmpty(Long.valueOf(costObject))) {
                QFilter filter = new QFilter("id", "=", Long.valueOf(costObject));
                DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne("cad_costobject", "isoutsource", filter.toArray());
                if (dynamicObject != null && dynamicObject.getBoolean("isoutsource")) {
                    String outSourceType = (String)this.getModel().getDataEntity().getString("outsourcetype");
                    if (CadEmptyUtils.isEmpty(outSourceType)) {
                        e.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("委外成本类型不能为空。","MfgfeeBillEditPlugin_7", "macc-cad-formplugin"));
                    }
                }
            }
        }
    }

    private void searchUpOriginalBill() {
        String srcBill = (String)this.getModel().getDataEntity().getString("srcbillid");
        // The in-memory source id is checked first, so a bill without one gets a tip without any
        // query.
        if (CadEmptyUtils.isEmpty(srcBill)) {
            getView().showTipNotification(ResManager.loadKDString("该制造费用归集没有来源单据。","MfgfeeBillEditPlugin_11", "macc-cad-formplugin"));
            return;
        }
        QFilter idFilter = new QFilter("id", "=", getModel().getDataEntity().getLong("id"));
        // The source type and ids are read back from the saved record, so this lookup uses the
        // stored links rather than unsaved edits.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_mfgfeebill", "srcbilltype,srcbillid", new QFilter[] {idFilter});

        Set<String> voucherIds = new HashSet<>();
        Set<String> apFiIds = new HashSet<>();
        Set<String> apBusIds = new HashSet<>();
        Map<String,Set<String>> billTypeIdsMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String billId = dynamicObject.getString("srcbillid");
            String billType = dynamicObject.getString("srcbilltype");
            // Rows without a source id are skipped. An empty source type is grouped with VOUCHER.
            if (billId == null || "".equals(billId)) {
                continue;
            }
            if (billType == null || "".equals(billType) || billType.equals("VOUCHER")) {
                voucherIds.add(billId);
                continue;
            }
            if (billType.equals("AP_FI")) {
                apFiIds.add(billId);
                continue;
            }
            if (billType.equals("AP_BUS")) {
                apBusIds.add(billId);
                continue;
            }
            // Any other source type is grouped by its type string, which is later used directly as
            // the form id of the list to open.
            billTypeIdsMap.computeIfAbsent(billType, s -> new HashSet<>(16)).add(billId);
        }
        // This second tip appears when the stored record has no usable source id, even though the
        // form field is filled.
        if (voucherIds.isEmpty() && apFiIds.isEmpty() && apBusIds.isEmpty() && CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            getView().showTipNotification(ResManager.loadKDString("所选择的记录没有来源单据号。","MfgfeeBillEditPlugin_12", "macc-cad-formplugin"));
            return;
        }

        if (!voucherIds.isEmpty()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            for (String srcBillId : voucherIds) {
                // A source id may hold several ids joined by "@". For example, "11@12" adds 11 and
                // 12 to the linked ids, and each part must parse as a long.
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    showParameter.addLinkQueryPkId(Long.parseLong(pkid));
                }
            }
            // The org and book type parameters are passed as empty strings to the voucher list.
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            getView().showForm(showParameter);
        }

        if (!apFiIds.isEmpty()) {
            ListShowParameter apFiShowParameter = new ListShowParameter();
            apFiShowParameter.setBillFormId("ap_finapbill");
            apFiShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            apFiShowParameter.setShowFilter(false);
            apFiShowParameter.setShowQuickFilter(false);
            for (String srcBillId : apFiIds) {
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    apFiShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
                }
            }
            // Each source group opens in its own new main tab, so mixed sources open several
            // lists.
            this.getView().showForm(apFiShowParameter);
        }

        if (!apBusIds.isEmpty()) {
            ListShowParameter apBusShowParameter = new ListShowParameter();
            apBusShowParameter.setBillFormId("ap_busbill");
            apBusShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            apBusShowParameter.setShowFilter(false);
            apBusShowParameter.setShowQuickFilter(false);
            for (String srcBillId : apBusIds) {
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    apBusShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
                }
            }
            this.getView().showForm(apBusShowParameter);
        }

        // Opens one list tab for each remaining source type, showing only the ids collected for
        // it.
        if (!CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            for (Map.Entry<String, Set<String>> billTypeEntry : billTypeIdsMap.entrySet()) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(billTypeEntry.getKey());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                for (String srcBillId : billTypeEntry.getValue()) {
                    String[] pkIdArr = srcBillId.split("@");
                    for (String pkId : pkIdArr) {
                        showParameter.addLinkQueryPkId(Long.parseLong(pkId));
                    }
                }
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the "delete" callback is acted on, and only when the user answers Yes.
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "delete":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    unaudit();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                }
                break;
        }
    }

    /**
     * 反审核操作
     */
    private void unaudit() {
        // Runs the unaudit operation on the sca_mfgfeebill entity for this bill's id. On success
        // the local status is set to A and the view refreshed; otherwise the operation result is
        // shown.
        Long billId = (Long)getModel().getValue("id");
        OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit",
            "sca_mfgfeebill", new Object[] {billId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getModel().setValue("billstatus", "A");
            this.getView().updateView();
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("反审核成功。","MfgfeeBillEditPlugin_13", "macc-cad-formplugin"));
        } else {
            getView().showOperationResult(operationResult);
        }
    }

    /**
     * Maps the allocation type to the cost centers' orgduty number: A excludes 4 and 5, B needs 5,
     * C needs 4. With no type, a tip is shown and a filter on "-1" is returned, so the list opens
     * narrowed instead of unfiltered.
     */
    private QFilter getAllocMoldQF() {
        String allocMold = (String)getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            getView().showTipNotification(ResManager.loadKDString("请选择分配类型。","MfgfeeBillEditPlugin_14", "macc-cad-formplugin"));
            return new QFilter("orgduty.number", "=", "-1");
        }
        switch (allocMold) {
            case "A":
                return new QFilter("orgduty.number", "not in", new String[] {"4", "5"});
            case "B":
                return new QFilter("orgduty.number", "=", "5");
            case "C":
                return new QFilter("orgduty.number", "=", "4");
        }
        return new QFilter("orgduty.number", "=", "-1");
    }

    /**
     * 根据分配类型判断是否为必要字段
     */
    private void setMustInputCostCenter() {
        // The cost center is optional for A and required for B and C. An empty or unknown type
        // leaves the current setting.
        String allocMold = (String)getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            return;
        }
        BasedataEdit costCenterBD = (BasedataEdit)getControl("costcenter");
        switch (allocMold) {
            case "A":
                costCenterBD.setMustInput(false);
                break;
            case "B":
            case "C":
                costCenterBD.setMustInput(true);
                break;
            default:
                break;
        }
    }

    /**
     * 根据分配类型清除不需要的字段
     */
    private void cleanInputByAllocMold() {
        // Product group is kept only for allocation C, the same rule setProductGroupEnable applies
        // when it also locks the field.
        String allocMold = (String)getModel().getValue("allocmold");
        if(!"C".equals(allocMold)){
            getModel().setValue("productgroup", null);
        }
    }

    /**
     * 导入前设置sourcetype和appnum
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Each imported row is marked IMP and tagged with the current app number before import,
        // matching what a bill entered on the form gets.
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("sourcetype", "IMP");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(getView()));
    }

    /**
     * In sca, product group is hidden before data is bound. afterBindData later hides project
     * number, track number and lot there as well.
     */
    @Override
    public void beforeBindData(EventObject e) {
        //SCA应用中隐藏产品组
        String appId = getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            getView().setVisible(false, new String[]{"productgroup"});
        }
    }
}
