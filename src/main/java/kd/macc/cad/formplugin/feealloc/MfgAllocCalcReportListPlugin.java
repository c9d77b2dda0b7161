/*
 * Lists fee-allocation results, keeping only rows whose iscalcdata is false, optionally narrowed
 * to one app number and always sorted newest allocation last-resort first. When the form is opened
 * with an "org" custom parameter, the inherited org and cost-account filter setup is replaced: the
 * first reset defaults to the org and costAccount passed in, and later resets fall back to the
 * first combo item. The two flags carry that first-time state across calls. The org list cached
 * during resetOrg is later read from the page cache to limit cost-account F7 choices to accounts
 * enabled for that org.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @Description：列表模式，费用分配计算结果
 */
public class MfgAllocCalcReportListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * Stays true until resetOrg has applied the passed-in org once; after that, resets default to
     * the first listed org.
     */
    private volatile boolean orgFlag = true;
    /**
     * Same one-shot rule for the cost account: true until resetCostAccount has used the passed-in
     * costAccount.
     */
    private volatile boolean accountFlag = true;

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("iscalcdata","=",false));
        Object appNum = this.getView().getFormShowParameter().getCustomParam("appnum");
        if(appNum!=null){
            String appNumStr = appNum.toString();
            // A null or empty app number adds no app filter, so all apps' rows show.
            if(!StringUtils.isEmpty(appNumStr)){
                qFilters.add(new QFilter("appnum","=",appNumStr));
            }
        }
        // The alloctime sort is appended as a tie-break after any user sort, e.g. "billno" becomes
        // "billno,alloctime desc", and an empty sort becomes just "alloctime desc".
        String orderBy = e.getOrderBy();
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "alloctime desc";
        } else {
            orderBy = orderBy.concat(",alloctime desc");
        }
        e.setOrderBy(orderBy);

    }

    @Override
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // With no "org" custom parameter the base class fills the combo as usual.
        String orgId = (String) getView().getFormShowParameter().getCustomParam("org");
        if (orgId == null) {
            super.resetOrg(commonFilterColumn, orgIdList);
        } else {
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            listcomitem.clear();
            List<ComboItem> acctOrgs = getORGComboItemList();
            // With no org items the combo stays cleared and no org is cached.
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                return;
            }
            // defOrgId starts null, so the next assignment always takes the first combo item's
            // value.
            String defOrgId = null;
            commonFilterColumn.setComboItems(acctOrgs);
            ComboItem item = acctOrgs.get(0);
            defOrgId = kd.bos.util.StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
            // An empty incoming list is filled on the first pass with the passed org, later with
            // the first item; a non-empty list is kept as given.
            if (CadEmptyUtils.isEmpty(orgIdList) && orgFlag) {
                orgIdList = Collections.singletonList(orgId);
            } else if (CadEmptyUtils.isEmpty(orgIdList)) {
                orgIdList = Collections.singletonList(defOrgId);
            }
            if (orgFlag) {
                commonFilterColumn.setDefaultValues(Collections.singletonList(orgId));
                orgFlag = false;
            } else {
                commonFilterColumn.setDefaultValues(Collections.singletonList(defOrgId));
            }
            putOrgCache(orgIdList);
        }

    }

    @Override
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        String orgId = (String) getView().getFormShowParameter().getCustomParam("org");
        if (orgId == null) {
            super.resetCostAccount(commonFilterColumn, orgIdList);
        } else {
            List<ComboItem> listComItem = commonFilterColumn.getComboItems();
            listComItem.clear();
            List<ComboItem> comboItems = null;
            // On the first pass only the passed org's accounts are listed, ignoring orgIdList;
            // later passes use orgIdList.
            if(accountFlag){
                comboItems = getCostAccountComboItemListBy(Collections.singletonList(orgId));
            } else {
                comboItems = getCostAccountComboItemListBy(orgIdList);
            }

            // With no accounts the cached costaccount is removed so a stale value is not reused.
            if (CollectionUtils.isEmpty(comboItems)) {
                getPageCache().remove("costaccount");
                return;
            }
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item = comboItems.get(0);
            String  defVal= isCostAccountDef ? "" : item.getValue();
            if(accountFlag){
                // The first pass shows the passed costAccount as default, yet the cache below
                // still stores defVal, not this id.
                String accountId = (String) this.getView().getFormShowParameter().getCustomParam("costAccount");
                commonFilterColumn.setDefaultValue(accountId);
                accountFlag = false;
            } else {
                commonFilterColumn.setDefaultValue(defVal);
            }
            getPageCache().put("costaccount",defVal);
        }
    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Org fields only offer orgs with multi-factory enabled among the current start-calc
        // account orgs.
        if (fieldName.startsWith("org")) {
            List<Long> orgEnableMultiFactoryIds = OrgHelper.getOrgEnableMultiFactory(OrgHelper.getCurrStartCalcAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId()));
            args.getQfilters().add(new QFilter("id", "in", orgEnableMultiFactoryIds));
        }

        if(fieldName.startsWith("costaccount")){
            String accountOrgId = null;
            String org = this.getPageCache().get(ORG_FIELD);
            if (org != null) {
                // The cached org value is a JSON list; only its first element is used.
                List<String> list = SerializationUtils.fromJsonString(org, List.class);
                accountOrgId = list.get(0);
            }



            // With no cached org, no enabled-account filter is added.
            if (!CadEmptyUtils.isEmpty(accountOrgId)) {
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(Long.parseLong(accountOrgId), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                args.getQfilters().add(enabledCostAccountIdsFilter);
            }

        }


    }

}
