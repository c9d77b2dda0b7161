/*
 * Base for list plugins that fill org, cost center, cost account and period selectors as combo
 * items. Cost centers come from bos_costcenter, narrowed either by a given org through
 * CostCenterHelper or, with no org, by the user's or current accounting orgs; cost accounts come
 * from the enabled entries of sca_startstdcost for the app; periods come from cal_sysctrlentity or
 * PeriodHelper. The protected field-name members double as cache keys, and subclasses can change
 * them in setCommonFelds, which the constructor calls. Empty results are returned as null by some
 * builders and as an empty list by others, so callers must handle both.
 */
package kd.macc.cad.formplugin.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class BaseListPlugin extends BaseManuorgListPlugin {

    private static final Log logger = LogFactory.getLog(BaseListPlugin.class);

    /**
     * These names are instance fields rather than constants so that setCommonFelds can change
     * them; getCostAccountCacheKey returns COSTACCOUNT_FIELD, so renaming it also changes that
     * cache key.
     */
    protected String COSTCENTER_FIELD = "costcenter";
    protected String COSTACCOUNT_FIELD = "costaccount";
    protected String BIZDATE_FIELD = "bizdate";

    public BaseListPlugin() {
        // Called from the constructor, an override of setCommonFelds runs before the subclass's
        // own field initializers, so it can't rely on fields the subclass declares.
        doSetCommonFelds();
    }

    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems(getBillEntityId(), getAppId());
    }

    @Override
    protected String getBillEntityId() {
        // Uses the list model's entity name, so it only works when the view is a list view; the
        // cast fails otherwise.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        QFilter filter = null;
        // An org id of "0" is treated like an empty one.
        if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
            filter = CostCenterHelper.getCostCenterFilter(Long.parseLong(orgId), null, getAppId(), getBillEntityId());
        } else {
            //组织为空时，默认获取当前用户拥有财务组织权限的所有成本中心
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            //取出财务组织
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Only cost centers whose orgduty is 4 are listed here; the overload below takes the duty
        // values as an argument instead.
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4l);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter, orgdutyFilter});
        if (CollectionUtils.isEmpty(ccs)) {
            // Returns null, not an empty list, when no cost center matches.
            return null;
        }
        final List<ComboItem> acctItems = new ArrayList();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // The contains check skips any item equal to one already added, so a repeated row
            // appears once.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * Same as the single-argument version, except the cost centers' duty is matched against
     * orgdutys.
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId, List<Long> orgdutys) {
        QFilter filter = null;
        if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
            filter = CostCenterHelper.getCostCenterFilter(Long.parseLong(orgId), null, getAppId(), getBillEntityId());
        } else {
            // 组织为空时，默认获取当前用户拥有财务组织权限的所有成本中心
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            // 取出财务组织
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // With orgdutys empty, null is passed in place of the duty condition.
        QFilter orgdutyFilter = CadEmptyUtils.isEmpty(orgdutys) ? null : new QFilter("orgduty", "in", orgdutys);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter, orgdutyFilter});
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        final List<ComboItem> acctItems = new ArrayList();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * Returns the ids of enabled cost accounts started for the given orgs under the current app,
     * taken from sca_startstdcost entries; the list is not deduplicated.
     */
    protected List<Long> getCostAccounts(List<Object> orgId) {
        List<Long> result = new ArrayList<>();
        if (orgId == null) {
            return result;
        }
        List<Long> orgIds = new ArrayList(16);
        for (Object org : orgId) {
            // Every element must print as a number; one that doesn't makes Long.valueOf throw.
            orgIds.add(Long.valueOf(org.toString()));
        }

        final String fields = "entryentity.costaccount.id id";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        String appId = getView().getFormShowParameter().getAppId();
        // An empty app id falls back to "sca", so lists opened outside an app query that app's
        // start records.
        if (StringUtils.isEmpty(getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, enable, appNumQF};
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        for (DynamicObject startStdCost : startStdCosts) {
            result.add(startStdCost.getLong("id"));
        }
        return result;

    }

    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        final List<ComboItem> acctItems = new ArrayList(16);
        if (orgId == null) {
            return acctItems;
        }
        List<Long> orgIds = new ArrayList(16);
        for (Object org : orgId) {
            // Elements that print as empty are skipped rather than failing the conversion.
            if (!CadEmptyUtils.isEmpty(String.valueOf(org))) {
                orgIds.add(Long.valueOf(org.toString()));
            }
        }

        final String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount,entryentity.costaccount.number number";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        String appId = getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, enable, appNumQF};
        DataSet dataSet = null;
        DataSet resultDataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet("BaseListPlugin_getCostAccountComboItemListBy", "sca_startstdcost", fields, filters, null);
            // No started accounts gives the empty list without an error.
            if (dataSet.isEmpty()) {
                return acctItems;
            }
            // 主账簿保持在最上面
            ComboItem defaultItem = null;

            // 按照账簿编码排序
            resultDataSet = dataSet.orderBy(new String[]{"number asc"});
            // Rows arrive in number order; the main account is held aside and inserted at index 0,
            // e.g. numbers 001 A, 002 B (main), 003 C give B, A, C. If several rows are flagged
            // main, the last one in number order is the one placed first.
            for (Row row : resultDataSet) {
                Boolean isMainAccount = row.getBoolean("ismainaccount");
                if (isMainAccount) {
                    defaultItem = new ComboItem();
                    defaultItem.setCaption(new LocaleString(row.getString("name")));
                    defaultItem.setValue(row.getString("id"));
                } else {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(row.getString("name")));
                    item.setValue(row.getString("id"));
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            }
            if (defaultItem != null) {
                acctItems.add(0, defaultItem);
            }
        } catch (Exception e) {
            logger.error("获取成本账簿异常：", e);
        } finally {
            // Both data sets are closed in every path, including the early empty return.
            if (resultDataSet != null) {
                resultDataSet.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return acctItems;
    }

    /**
     * Returns the current period id of the first enabled system-control entry for the account, or
     * null when there is none.
     */
    protected Long getPeriodBy(String costAccountId) {
        QFilter filter = null;
        if (!StringUtils.isEmpty(costAccountId)) {
            filter = new QFilter("entry.costaccount", "=", Long.valueOf(costAccountId));
        } else {
            // A blank account id queries with -1 instead of leaving the account condition off, so
            // it can't return another account's period.
            filter = new QFilter("entry.costaccount", "=", -1L);
        }
        QFilter enableFilter = new QFilter("entry.isenabled", "=", Boolean.TRUE);
        DynamicObject period = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.id pid", new QFilter[]{filter, enableFilter});
        return period == null ? null : period.getLong("pid");
    }

    protected List<ComboItem> getPeriodComboItemListBy(Long costAccountId) {
        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filter = new QFilter("entry.costaccount", "=", costAccountId);
        } else {
            filter = new QFilter("entry.costaccount", "=", -1l);
        }
        QFilter enableFilter = new QFilter("entry.isenabled", "=", Boolean.TRUE);
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod.id pid,entry.currentperiod.name pname", new QFilter[]{filter, enableFilter});
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        final List<ComboItem> acctItems = new ArrayList();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            String name = cc.getString("pname");
            // Periods with a blank name are left out; null is returned only when the query itself
            // finds nothing.
            if (StringUtils.isNotEmpty(name)) {
                item.setCaption(new LocaleString(name));
                item.setValue(cc.getString("pid"));
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        });
        return acctItems;
    }

    /**
     * Returns up to three periods, newest first: current, previous and the one before. The walk
     * stops early at the account's start period or when no previous period exists; e.g. start P1
     * and current P2 gives P2, P1. With no start period the id is 0, so only a missing previous
     * period or the count of three ends it.
     */
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        //根据成本账簿，获取最近3个期间：当前期间，上一期间，上上期间
        List<ComboItem> periodComboItems = new ArrayList<>();
        //获取当前会计期间
        DynamicObject curPeriodAndEnAblePeriod = PeriodHelper.getCurrentPeriodAndEnAblePeriod(costAccountId);
        if (curPeriodAndEnAblePeriod == null) {
            return periodComboItems;
        }
        DynamicObject currentperiod = curPeriodAndEnAblePeriod.getDynamicObject("currentperiod");
        if (currentperiod == null) {
            return periodComboItems;
        }
        Long startperiodId = 0l;
        DynamicObject startperiod = curPeriodAndEnAblePeriod.getDynamicObject("startperiod");
        if (startperiod != null) {
            startperiodId = startperiod.getLong("id");
        }
        //添加当前期间
        this.addCombItem(periodComboItems, null, currentperiod);
        if (Long.compare(startperiodId, currentperiod.getLong("id")) == 0) {
            return periodComboItems;
        } else {
            //往前推一期
            DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(currentperiod.getPkValue());
            if (prePeriod == null) {
                return periodComboItems;
            }
            //添加上一期间
            this.addCombItem(periodComboItems, null, prePeriod);
            if (Long.compare(startperiodId, prePeriod.getLong("id")) == 0) {
                return periodComboItems;
            } else {
                //往前推一期
                DynamicObject prePrePeriod = PeriodHelper.getPreviousPeriod(prePeriod.getPkValue());
                if (prePrePeriod == null) {
                    return periodComboItems;
                }
                //添加上上期间
                this.addCombItem(periodComboItems, null, prePrePeriod);
            }
        }
        return periodComboItems;
    }

    /**
     * 增加下拉数据
     */
    private void addCombItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        // A null period adds nothing; a blank caption falls back to the period's name, and the
        // value is always the period id.
        if (null == period) return;
        ComboItem item = new ComboItem();
        String periodId = period.getString("id");
        if (StringUtils.isEmpty(caption)) {
            item.setCaption(new LocaleString(period.getString("name")));
        } else {
            item.setCaption(new LocaleString(caption));
        }
        item.setValue(periodId);
        periodComboItems.add(item);
    }

    protected List<ComboItem> getCostCenterComboItemListByManuOrg(String orgId, String manuOrgId) {
        QFilter filter;
        if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
            List<Long> manuOrgList = new ArrayList<>();
            // A blank manufacturing org gives an empty list to the helper rather than a list
            // holding one id.
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgList.add(Long.parseLong(manuOrgId));
            }
            filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList, getAppId(), getBillEntityId());
        } else {
            // Without an org, cost centers of the accounting orgs current for this bill entity and
            // app are listed.
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), getAppId());
            filter = new QFilter("accountorg", "in", orgIds);
        }
        String entityId = getBillEntityId();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //排除分摊标准列表显示所有状态的成本中心
        if (!("sca_mfgfeeallocstdnew".equals(entityId) || "sca_diycostdriver".equals(entityId) || "cad_mfgfeebill".equals(entityId))) {
            filter.and("orgduty", "=", 4L);
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter});
        final List<ComboItem> acctItems = new ArrayList();
        // Unlike the other cost center builders, no match gives an empty list, not null.
        if (CollectionUtils.isEmpty(ccs)) {
            return acctItems;
        }
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * Returns whatever app id the form was opened with, which may be empty; the cost account
     * builders apply their own "sca" fallback.
     */
    protected String getAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public String getOrgCacheKey() {
        return ORG_FIELD;
    }

    @Override
    public String getManuOrgCacheKey() {
        return MANUORG_FIELD;
    }

    @Override
    public String getCostAccountCacheKey() {
        return COSTACCOUNT_FIELD;
    }

    private void doSetCommonFelds() {
        setCommonFelds();
    }

    /**
     * Empty hook; subclasses override it to assign their own field names before the names are
     * used.
     */
    protected void setCommonFelds() {
    }
}
