/*
 * Drives the list of "cad_planwork" bills. It blocks the new-bill action when no accounting org is
 * selected and runs an import from internal systems as a background progress task. It also passes
 * the list's org, cost center and page-cache values to the bill form when one opens, and filters
 * and sorts the list. The import stores its result in the page cache under "responseInfo", and
 * closedCallBack reads it back when the progress dialog closes with action id "importResult".
 * After data binds, each entry quantity shown in the list is reformatted to its base unit's
 * precision and rounding mode.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;
import kd.macc.cad.servicehelper.WorkQtyCollectServiceHelper;

public class PlanWorkBillListPlugin extends PlanOrgAndCostAccountListPlugin {
    private static final Log logger = LogFactory.getLog(PlanWorkBillListPlugin.class);
    private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Action id registered on the import's CloseCallBack and matched in closedCallBack; both
     * places must use the same value or the import result is never shown.
     */
    private static final String closeBack_importResult = "importResult";
    @Override
    protected String getBillEntityId() {
        // Entity name of the list's data type, used as the bill entity id in the cost center,
        // permission and collection lookups below.
        return ((IListView)this.getView()).getListModel().getDataEntityType().getName();
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The "searchconfig" toolbar item opens a configuration query for the selected rows.
        if ("searchconfig".equals(itemKey)) {
            searchConfig();
        }
    }

    /**
     * 配置查询
     */
    private void searchConfig() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With no selected rows nothing opens and no message is shown.
        if (rows.size() == 0) {
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "cad_planwork", this.getView());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Read once before the key checks so both toolbar branches see the same accounting org.
        Long orgId = getSelectOrgId(ORG_FIELD);
        if ("tblnew".equals(key)) {
            if (CadEmptyUtils.isEmpty(orgId)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("不能新增，核算组织为空。","PlanWorkBillListPlugin_0","macc-cad-formplugin")));
                // Cancelling the event stops the new bill form from opening while no accounting
                // org is selected.
                evt.setCancel(true);
                return;
            }
        }
        // "sysimport" is not cancelled; the import starts here, during beforeItemClick.
        if ("sysimport".equals(key)) {
            inSysImport();
        }
    }
    /**
     * 从内部系统引入
     */
    private void inSysImport() {
        try {
            Long orgId = getSelectOrgId(ORG_FIELD);
            // Without an accounting org the import returns silently.
            if (CadEmptyUtils.isEmpty(orgId)) {
                return;
            }
            long accountOrgId = orgId;
            // The page cache holds the chosen cost centers as a JSON list of ids, e.g. "[101,102]"
            // gives costCenters [101, 102] and "[101]" gives [101].
            String costCenter = getPageCache().get("costcenter");
            List<Long> costCenters = new ArrayList<>(10);
            if (!CadEmptyUtils.isEmpty(costCenter)) {
                List<Object> costCenterMultiSelect = SerializationUtils.fromJsonString(costCenter, List.class);
                if(!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size()>1){
                    costCenterMultiSelect.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
                }else if(costCenterMultiSelect.size() == 1 && !CadEmptyUtils.isEmpty(String.valueOf(costCenterMultiSelect.get(0)))) {
                    costCenters.add(Long.parseLong(String.valueOf(costCenterMultiSelect.get(0))));
                }
            }
            // With no cost center chosen, the import covers every cost center of the accounting
            // org within this app and entity scope that has status "C", is enabled and has org
            // duty number "5".
            if (CadEmptyUtils.isEmpty(costCenters)) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(CostCenterHelper.getCostCenterFilter(accountOrgId,null,getView().getFormShowParameter().getAppId(),getBillEntityId()));
                filters.add(new QFilter("status", "=","C"));
                filters.add(new QFilter("enable", "=",true));
                filters.add(new QFilter("orgduty.number", "=", "5"));
                List<Object> costCentersByOrg = QueryServiceHelper
                        .queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[0]), null, -1);
                costCentersByOrg.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
            }

            // Rules are fetched first because getCalDimensionIds needs them; an empty rule map
            // ends the import with a tip before any dimension or config lookup.
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(accountOrgId, 0L, costCenters);
            if (CadEmptyUtils.isEmpty(objRules)) {
                this.getView().showTipNotification(ResManager.LoadKDString(
                        ResManager.loadKDString("没有可用的成本核算对象规则。", "PlanWorkBillListPlugin_1", "macc-cad-formplugin"),
                        "CostObjectListPlugin_6"));
                return;
            }
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(accountOrgId, costCenters, objRules);

            // Collection configurations are matched by accounting org, calculation dimensions, the
            // "cad_planwork" entity and the app id; none found ends the import with a tip.
            List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(orgId, null, calDimensionIds,
                    "cad_planwork",getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(ResManager.LoadKDString(
                        ResManager.loadKDString("没有可用的作业数量归集方案。", "PlanWorkBillListPlugin_2", "macc-cad-formplugin"),
                        "WorkQtyCollecListPlugin_18"));
                return;
            }
            Long manuOrgId = getSelectOrgId("manuorg");
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
            List<Long> manuOrgs = new ArrayList<>(10);
            // With multiple factories enabled and no manufacturing org selected, every production
            // org the user has permission for under the accounting org is imported. With one
            // selected, only that org is imported. Without multiple factories the list stays
            // empty.
            if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(manuOrgId)) {
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId,getBillEntityId(),getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgs.add(manuOrgId);
            }
            String appNum = AppIdHelper.getCurAppNum(getView());
            // A fresh id per import links the progress dialog with the service call that reports
            // progress and errors under it.
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId,
                    ResManager.loadKDString("引入数据",
                            "PlanWorkBillListPlugin_3", "macc-cad-formplugin"),
                    () -> {
                        Map<String, String> responseInfo = new HashMap<>(2);
                        try {
                            responseInfo = WorkQtyCollectServiceHelper.importWorkQtyCollect(accountOrgId, 0L, costCenters, manuOrgs,appNum,progressId);
                        } catch (Exception e) {
                           MsgUtils.putMsg2Map("error",e.toString(),responseInfo);
                           MsgUtils.putMsg2Map("error",String.format(ResManager.loadKDString("引入失败：%s","PlanWorkBillListPlugin_4", "macc-cad-formplugin"),e.toString()),responseInfo);
                           ProgressHelper.showError(progressId,e.getMessage());
                        }
                        String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                    }, new CloseCallBack(this.getClass().getName(),
                            closeBack_importResult));
        } catch (Exception ex) {
            // Failures before the progress task starts are logged and rethrown to the caller.
            logger.error("从内部系统引入报错：", ex);
            throw ex;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The parent's callback handling runs first; only the import action id is handled here.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case closeBack_importResult:
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // An empty cached result leaves the list as it is, with no message and no refresh.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                // The cached JSON is read back as a message map, shown, and then the list is
                // refreshed.
                Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        //核算组织
        Long orgId = this.getSelectOrgId(ORG_FIELD);
        Long manuorgId = null;
        // The manufacturing org is passed on only when the accounting org has multiple factories
        // enabled; otherwise it stays null and is sent as "".
        if(OrgHelper.isOrgEnableMultiFactory(orgId)){
            // 当前核算组织是否启用多工厂，启用了，就获取实际作用组织
            manuorgId = this.getSelectOrgId("manuorg");
        }
        //核算组织传递到卡片
        e.getParameter().setCustomParam("org", orgId == null ? "" : String.valueOf(orgId));
        //核算成本中心传递到卡片
        Long costcenter = this.getSelectOrgId("costcenter");

        //成本要素
        e.getParameter().setCustomParam("costaccount", getPageCache().get("costaccount"));

        // Null ids are passed to the bill form as "". Cost account, period and plan scheme are
        // copied as-is from the page cache.
        e.getParameter().setCustomParam("costcenter", costcenter == null ? "" : String.valueOf(costcenter));
        //实际作用组织（带出默认值）
        e.getParameter().setCustomParam("manuorg", manuorgId == null ? "" : String.valueOf(manuorgId));
        //核算期间传递到卡片
        e.getParameter().setCustomParam("period",getPageCache().get("period"));

        //设置核算方案到卡片中
        e.getParameter().setCustomParam("planscheme",getPageCache().get("planscheme"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The manufacturing org filter is added only when the parent returns one.
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        // Newest business date first, with ties ordered by bill number descending.
        e.setOrderBy("bizdate desc,billno desc");
        // The app id filter is always added, so the list only shows bills of the current app.
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rescaling runs after every bind, so each refresh reformats the shown quantities again.
        updateQtyScale();
    }

    /**
     * 按计量单位的精度和舍入方式设置列表中作业数量的显示值
     */
    private void updateQtyScale(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if(rows.size() < 1){
            return;
        }
        // Selecting entry fields returns one row per bill entry, which is why the results are
        // indexed by entry id rather than by bill id.
        String fields = "id, "
                + "baseunit, "
                + "baseunit.precision AS precision, "
                + "baseunit.precisionaccount AS precisionaccount, "
                + "entryentity.id AS entryid, "
                + "entryentity.entryqty AS entryqty";
        QFilter idQF = new QFilter("id", "in", rows.getPrimaryKeyValues());
        DynamicObjectCollection cols = QueryServiceHelper.query("cad_planwork", fields, new QFilter[]{idQF});
        //按分录ID索引查询结果
        Map<Long,DynamicObject> map = new HashMap<>();
        for(DynamicObject col : cols){
            Long entryid = col.getLong("entryid");
            // Rows without an entry id cannot be matched to a list row and are skipped.
            if(null == entryid || 0L == entryid){
                continue;
            }
            map.put(entryid, col);
        }

        for(int i =0; i<rows.size(); i++){
            // Each list row is matched to its query row through the entry primary key, and the row
            // index i is used to write the cell back.
            Long entryid = (Long) rows.get(i).getEntryPrimaryKeyValue();
            if(null == entryid || 0L == entryid){
                continue;
            }
            DynamicObject col = map.get(entryid);
            int precision = col.getInt("precision");
            String precisionaccount = col.getString("precisionaccount");
            //四舍五入
            int roundType = BigDecimal.ROUND_HALF_UP;
            // Rounding mode comes from the unit's precisionaccount: "2" rounds down, "3" rounds
            // up, and anything else rounds half up. E.g. 2.341 at precision 2 gives 2.34, 2.35 and
            // 2.34 respectively.
            if("2".equals(precisionaccount)) {
                roundType = BigDecimal.ROUND_DOWN;
            }else if("3".equals(precisionaccount)) { //向上入
                roundType = BigDecimal.ROUND_UP;
            }
            BigDecimal value = col.getBigDecimal("entryqty")
                    .setScale(precision, roundType);
            if(value.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            String allocvalueStr = value.toString();
            // Only the displayed cell text is set; the stored bill is not changed.
            billList.setCellFieldValue("entryqty", i, allocvalueStr);
        }
    }

    /**
     * Builds combo items of cost centers for an accounting org id passed as a string; an empty
     * string becomes org 0.
     */
    public List<ComboItem> getCostCenterByAccoutOrg(String orgId) {
        List<QFilter> filters = new ArrayList<>();
        long org = StringUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId);

        // 实际作用组织
        String manuOrgId = getPageCache().get("manuorgId");
        List<Long> manuOrgList = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            manuOrgList.add(Long.parseLong(manuOrgId));
        }
        // 多工厂过滤成本中心
        QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(org,manuOrgList,getView().getFormShowParameter().getAppId(),getBillEntityId());
        filters.add(costCenterIdFilter);
        filters.add(new QFilter("status", "=","C"));
        filters.add(new QFilter("enable", "=","1"));
        filters.add(new QFilter("orgduty.number", "=", "5"));
        // Only id and name are queried, which is all the combo items need.
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id,name",
                filters.toArray(new QFilter[0]));
        List<ComboItem> centerItems = DynamicObjectHelper.toComboItem(costCenters);
        return centerItems;
    }

}
