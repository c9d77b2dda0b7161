/*
 * A settlement-report list that shows only rows of the app it was opened from. It fills the
 * accounting-org filter with the orgs from OrgHelper and picks a default one, narrows the org and
 * period pickers, and hides the billstatus column. The chosen org is kept in the page cache under
 * "orgId": getCurrOrgId reads it first and computes it only when absent, and
 * filterContainerSearchClick writes the searched org there before re-running filterContainerInit
 * with the args saved on the first init. Aborting a calculation runs in three steps:
 * beforeItemClick cancels the click and asks Yes/No, confirmCallBack invokes "abortcalc", and
 * afterDoOperation notifies on success and refreshes.
 */
package kd.macc.cad.formplugin.settle;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;

import org.apache.commons.lang3.StringUtils;

public class SettleReportListPlugin extends AbstractListPlugin {


    /**
     * Entity name of the list's model, passed to OrgHelper as the entity key when listing
     * accounting orgs.
     */
    protected String getBillEntityId() {
        return ((IListView) getView()).getListModel().getDataEntityType().getName();
    }


    /**
     * 按应用进行过滤
     */
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //根据工作台点击进入后携带数据中的“应用”过来过滤当前列表
        String appId = this.getView().getFormShowParameter().getAppId();
        List<QFilter> qFilters = e.getQFilters();
        // commons-lang3 isEmpty treats null as empty, so with no app id no app condition is added
        // and rows of every app stay.
        if(!StringUtils.isEmpty(appId)){
            qFilters.add(new QFilter("appnum", "=", appId));
        }
    }

	/**
	 * Set only on a non-lookup init, so in lookup mode it stays null when
	 * filterContainerSearchClick reuses it.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;
	/**
	 * Serves as both the confirm callback id and one of the operation keys handled in
	 * afterDoOperation.
	 */
	private static final String CONFIRMBACK_ABORTCALC = "abortcalc";

    @Override
	public void filterContainerInit(FilterContainerInitArgs args) {

        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();  // 得到上个界面参数
        // Lookup lists return here, so the org column keeps its own items and the args are not
        // saved.
        if (listShowParameter.isLookUp()) {
            return;
        }

        this.filterContainerInitArgs = args;
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        String orgId = this.getCurrOrgId(acctOrgs);

        // Any non-empty "islinkin" parameter sets the org column's default to null, while its
        // items are still replaced.
        String islinkin = (String) listShowParameter.getCustomParam("islinkin");
        if (!StringUtils.isEmpty(islinkin)) {
            orgId = null;
        }

        //自定义过滤字段，当前只有核算组织
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            //控制显示的核算组织
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch (fieldName) {
                case "org.id":
                    // The old items are always cleared; when acctOrgs is empty the column is left
                    // with no items and no default.
                    listcomitem.clear();
                    if (!CadEmptyUtils.isEmpty(acctOrgs)) {
                        commonFilterColumn.setComboItems(acctOrgs);
                        commonFilterColumn.setDefaultValue(orgId);
                    }
                    break;
                default: break;
            }
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Prefix match, so every filter field whose name starts with "org" gets the permission
        // filter.
        if (fieldName.startsWith("org")) {
            //核算组织
            args.getQfilters().add(new QFilter("id", "in", ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10")));

        } else if (fieldName.startsWith("period")) {
            //期间
            args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
        }
    }

    /**
     * 核算组织
     */
    private String getCurrOrgId(List<ComboItem> acctOrgs) {
        // A cached value wins, so once an org is stored the login org is not checked again.
        // Example: login org 100 fails the "10" check and acctOrgs starts with value "200", so
        // "200" is returned and cached.
        String orgId = this.getPageCache().get("orgId");
        if (orgId == null || "".equals(orgId)) {        // 获取当前核算组织
            Long currAcctOrg = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10"); // 核算组织
            if (isAccounting) {
                orgId = currAcctOrg + "";
            } else {
                if (!CadEmptyUtils.isEmpty(acctOrgs)) {
                    ComboItem comboItem = acctOrgs.get(0);
                    orgId = comboItem.getValue();
                }
            }
            // When the login org fails the check and acctOrgs is empty, null is returned and
            // nothing is cached, so the next call computes again.
            if (orgId != null) {
                this.getPageCache().put("orgId", orgId);
            }
        }
        return orgId;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        super.filterContainerSearchClick(args);
        // Under "customfilter" each map holds parallel "FieldName" and "Value" lists; the value at
        // index j belongs to field j.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }

        String pageCacheOrg = null;
        for (int i = 0; i < customfilter.size(); i++) {

            Map<String, List<Object>> filter = customfilter.get(i);
            List<Object> listFieldName = filter.get("FieldName");
            List<Object> listValue = filter.get("Value");
            for (int j = 0; j < listFieldName.size(); j++) {

                String fieldName = (String) listFieldName.get(j);
                switch (fieldName) {
                    case "org.id":
                        if (listValue != null && !listValue.isEmpty()) {
                            // The value is read at the field's own index j and cast to String.
                            String accountorgId = (String) listValue.get(j);
                            pageCacheOrg = accountorgId;
                            // The new org is cached before the columns are rebuilt, so
                            // getCurrOrgId returns the searched org here.
                            if (pageCacheOrg != null) {
                                this.getPageCache().put("orgId", pageCacheOrg);
                            }
                            // Rebuilds the org column so its default is the org that was just
                            // cached.
                            this.filterContainerInit(filterContainerInitArgs);       // 刷新过滤条件
                        } else {
                            // An empty value for the org field ends the handling at once and
                            // leaves the cached org unchanged.
                            return;
                        }
                        break;
                }
            }
        }

        // Stores the last org seen again; the loop has already put the same value.
        if (pageCacheOrg != null) {
            this.getPageCache().put("orgId", pageCacheOrg);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {

        super.beforeCreateListColumns(o);
        Set<String> hiddenKeys = new HashSet<>(1);
        // Hides the billstatus column through ListViewUtils before the columns are created.
        hiddenKeys.add("billstatus");
        ListViewUtils.hiddenListColumn(o, hiddenKeys);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "dofailclass":
            case "dofailitem":
            case CONFIRMBACK_ABORTCALC:
                // The notification needs a successful result, but the refresh runs for all three
                // keys either way.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SettleReportListPlugin_0", "macc-cad-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tbl_abortcalc".equals(itemKey) || "bar_abortcalc".equals(itemKey)) {
            BillList billlistap = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            // With nothing selected the click is not cancelled and goes on without a confirmation.
            if (selectedRows.size() == 0) {
                return;
            }

            String confirmTip = ResManager.loadKDString("您确认终止运算？", "SettleReportListPlugin_3", "macc-cad-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRMBACK_ABORTCALC, this));
            // Cancelling the click means the operation runs only from confirmCallBack after the
            // user answers Yes.
            evt.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        super.confirmCallBack(e);
        // A No answer or a different callback id does nothing.
        if (e.getResult() == MessageBoxResult.Yes && CONFIRMBACK_ABORTCALC.equals(e.getCallBackId())) {
            OperateOption operationOption = OperateOption.create();
            // The "abortcalc" variable reaches the operation through its OperateOption.
            operationOption.setVariableValue("abortcalc", "true");
            this.getView().invokeOperation("abortcalc", operationOption);
        }
    }
}
