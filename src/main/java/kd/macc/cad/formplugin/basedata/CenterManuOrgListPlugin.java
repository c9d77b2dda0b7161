/*
 * Drives the list of the cad_centermanuorg bills that map cost centers to a factory under an org.
 * setFilter adds the base class's factory condition and swaps the panel's expdate range for a test
 * on effectdate and expdate, sorted by billno and then newest effectdate. Before unaudit and
 * delete it re-reads the selected bills from the database and cancels on stored dates.
 * "updatestand" copies each active bill's factory onto rows of several allocation entities with
 * the same org and cost center, using direct SQL batch updates. The org filter picker is limited
 * to orgs with multiple factories enabled.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @Description： 成本中心工厂关系列表插件
 */
public class CenterManuOrgListPlugin extends BaseOrgAndCostAccountListPlugin {
    /**
     * 设置列表过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // A null result means the base class adds no factory restriction.
        QFilter manuOrgQFilter = this.getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            filters.add(manuOrgQFilter);
        }
        // The expdate condition must be removed before the replacement is added, or the panel's
        // own condition would still narrow the result.
        Map<String, Date> dateMap = this.removeDateFilter(filters);
        this.setEffectDateFilter(filters, dateMap);
        e.setOrderBy("billno asc,effectdate desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "updatestand":
                // Selected primary keys are read through String.valueOf and Long.parseLong, so any
                // key type whose text is a long is accepted.
                Set<Long> ids = new HashSet<>();
                ListSelectedRowCollection listSelectedData = e.getListSelectedData();
                for (ListSelectedRow listSelectedDatum : listSelectedData) {
                    ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
                }
                // The update runs here, before the operation itself, and this branch never cancels
                // it.
                this.updateAllocStandData(ids);
                break;
            case "unaudit":
                this.checkUnAudit(e);
                break;
            case "delete":
                this.checkDelete(e);
                break;
            default:
                break;
        }
    }

    /**
     * 删除操作(生效时间/失效时间存在时，不可删除)
     */
    private void checkDelete(BeforeDoOperationEventArgs e) {
        Set<Long> ids = new HashSet<>();
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        // Only bills with billstatus "A" are checked; selected bills in any other status pass this
        // check.
        qFilter.and("billstatus", "=", "A");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "cad_centermanuorg", "effectdate,billno", qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date effectdate = dynamicObject.getDate("effectdate");
            // Each offending bill shows its own tip, and a single one is enough to cancel the
            // delete for the whole selection.
            if (effectdate != null) {
                String tips = String.format(ResManager.loadKDString("删除失败。%s单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。", "CenterManuOrgListPlugin_0", "macc-cad-formplugin", new Object[0]), dynamicObject.getString("billno"));
                this.getView().showTipNotification(tips);
                e.setCancel(true);
            }
        }
    }

    /**
     * 反审核操作
     */
    private void checkUnAudit(BeforeDoOperationEventArgs e) {
        Set<Long> ids = new HashSet<>();
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "id,billno,expdate", qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Same rule as the edit form: a stored expdate strictly before now cancels, and a null
            // expdate passes.
            if (dynamicObject.getDate("expdate") != null && dynamicObject.getDate("expdate").before(new Date())) {
                String tips = String.format(ResManager.loadKDString("%s：反审核失败，数据已经失效，无法进行反审核。", "CenterManuOrgListPlugin_2", "macc-cad-formplugin", new Object[0]), dynamicObject.getString("billno"));
                this.getView().showTipNotification(tips);
                e.setCancel(true);
            }
        }
    }

    /**
     * 更新参数
     */
    private void updateAllocStandData(Set<Long> ids) {
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("id", "in", ids);
        // Only bills with billstatus "C" that are in force now (effectdate <= now <= expdate) take
        // part; other selected ids are ignored.
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">=", nowTime);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "cad_centermanuorg", "id,manuorg,entryentity.costcenter costcenterid", qFilter.toArray());
        Map<Long, Long> centerAndManuMap = new HashMap<>(20);
        Set<Long> centerIds = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long costCenterId = dynamicObject.getLong("costcenterid");
            Long manuorgId = dynamicObject.getLong("manuorg");
            centerIds.add(costCenterId);
            // If two bills list the same cost center, the later row overwrites the earlier one.
            // For example, center 7 mapped to factory 1 and then to factory 2 ends up as 2.
            centerAndManuMap.put(costCenterId, manuorgId);
        }
        // 直接更新参数数据
        Set<String> entitySet = new HashSet<>();
        // Each of these entities carries org, costcenter and manuorg and gets the same update.
        entitySet.add("sca_workqtycollec");
        entitySet.add("sca_diycostdriver");
        entitySet.add("cad_mfgfeebill");
        entitySet.add("cad_nonprodalloc");
        entitySet.add("cad_basicalloc");
        entitySet.add("cad_auxprodalloc");
        entitySet.add("sca_mfgfeeallocstdnew");
        entitySet.add("sca_overheadallotcost");
        List<Object> orgCache = this.getOrgCache();
        // The org comes from the first cached org; with no cache the id is 0 and only rows with
        // org 0 match.
        Long orgId = Long.parseLong(orgCache == null || orgCache.isEmpty() ? "0" : String.valueOf(orgCache.get(0)));
        QFilter orgCenterFilter = new QFilter("org", "=", orgId);
        orgCenterFilter.and("costcenter", "in", centerIds);
        for (String entityNumber : entitySet) {
            DynamicObjectCollection resultObjs = QueryServiceHelper.query(
                    entityNumber, "id,manuorg,costcenter", orgCenterFilter.toArray());
            List<Object[]> paramsList = new ArrayList<>(20);
            for (DynamicObject resultObj : resultObjs) {
                Long manuId = centerAndManuMap.get(resultObj.getLong("costcenter"));
                // Rows whose cost center has no mapping are skipped, so their factory is kept.
                if (manuId != null) {
                    SqlParameter[] params = new SqlParameter[2];
                    // Parameters follow the placeholder order of the UPDATE: the new factory
                    // first, then the row id.
                    params[0] = new SqlParameter("fmanuorgid", -5, manuId);
                    params[1] = new SqlParameter("fid", -5, resultObj.getLong("id"));
                    paramsList.add(params);
                }
            }
            if (!paramsList.isEmpty()) {
                // The metadata alias gives the table name used in the SQL.
                final MainEntityType mt = EntityMetadataCache.getDataEntityType(entityNumber);
                doExecuteBatch(paramsList, mt);
            }
        }
        // This entity keeps its cost center in benefcostcenter, so it is filtered and mapped
        // separately with the same statement.
        QFilter mfgFeeFilter = new QFilter("org", "=", orgId);
        mfgFeeFilter.and("benefcostcenter", "in", centerIds);
        DynamicObjectCollection mfgFeeObjects = QueryServiceHelper.query(
                "cad_mfgfeeallocco", "id,manuorg,benefcostcenter", mfgFeeFilter.toArray());
        List<Object[]> mfgFeeParams = new ArrayList<>(20);
        for (DynamicObject dynamicObject : mfgFeeObjects) {
            Long manuId = centerAndManuMap.get(dynamicObject.getLong("benefcostcenter"));
            if (manuId != null) {
                SqlParameter[] params = new SqlParameter[2];
                params[0] = new SqlParameter("fmanuorgid", -5, manuId);
                params[1] = new SqlParameter("fid", -5, dynamicObject.getLong("id"));
                mfgFeeParams.add(params);
            }
        }
        if (!mfgFeeParams.isEmpty()) {
            final MainEntityType mt = EntityMetadataCache.getDataEntityType("cad_mfgfeeallocco");
            DB.executeBatch(new DBRoute("cal"), String.format("update %s set fmanuorgid= ? where fid= ?", mt.getAlias()), mfgFeeParams);
        }
    }

    /**
     * 批量更新
     */
    private void doExecuteBatch(List<Object[]> paramsList, MainEntityType mt) {
        // Each Object[] holds the factory id and row id for one UPDATE run on the "cal" route,
        // writing the table directly.
        DB.executeBatch(new DBRoute("cal"), String.format("update %s set fmanuorgid= ? where fid= ?", mt.getAlias()), paramsList);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String fieldName = e.getFieldName();
        // Applies to any filter field whose name starts with "org".
        if (fieldName.startsWith("org")) {
            // Starts from the orgs the helper returns for this bill and app, then keeps only those
            // with multiple factories enabled.
            List<Long> orgEnableMultiFactoryIds =
                    OrgHelper.getOrgEnableMultiFactory(
                            OrgHelper.getCurrStartCalcAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId()));
            e.getQfilters().add(new QFilter("id", "in", orgEnableMultiFactoryIds));
        }
    }

    /**
     * 生效日期过滤处理
     */
    private Map<String, Date> removeDateFilter(List<QFilter> filters) {
        Map<String, Date> result = new HashMap<>(8);
        Iterator<QFilter> iter = filters.iterator();
        while (iter.hasNext()) {
            QFilter filter = iter.next();

            // For the panel's expdate condition, its value is taken as the range start and the
            // first nested condition's value as the range end. If more than one such condition
            // exists, the last one wins.
            if ("expdate".equals(filter.getProperty())) {
                Date startDate = (Date) filter.getValue();
                Date endDate = (Date) filter.getNests(true)
                        .get(0).getFilter().getValue();

                result.put("startDate", startDate);
                result.put("endDate", endDate);

                // Removing through the iterator avoids ConcurrentModificationException while
                // looping.
                iter.remove();
            }
        }

        return result;
    }

    /**
     * 封装生效日期过滤
     */
    protected void setEffectDateFilter(List<QFilter> filters, Map<String, Date> dateMap) {
        // With no expdate condition removed, no date filter is added.
        if (dateMap.isEmpty()) {
            return;
        }

        Date startDate = dateMap.get("startDate");
        // The end bound is passed through DateUtils.getLastSecond with 1 before it is compared.
        Date endDate = DateUtils.getLastSecond(dateMap.get("endDate"), 1);
        QFilter dateFilter1 = new QFilter("effectdate", "<", startDate).and(new QFilter("expdate", ">=", startDate));
        QFilter dateFilter2 = new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">", startDate));
        QFilter dateFilter3 = new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate", "<", endDate));
        QFilter dateFilter4 = new QFilter("effectdate", ">", startDate).and(new QFilter("effectdate", "<=", endDate));
        // A bill matches if its validity reaches the range start (effective at or before start and
        // not expired before it), or if it becomes effective within the range. With range S..E, a
        // bill effective before S and expiring after S matches, and one effective between S and E
        // matches. One that starts after E, or that expired before S, does not.
        filters.add(dateFilter1.or(dateFilter2).or(dateFilter3).or(dateFilter4));
    }
}
