/*
 * Configures the fee collection report list. It filters by the opener's appnum custom parameter
 * and appends a newest-first createtime ordering. It fills the org.name filter column with
 * OrgHelper's combo items, with an optional default org. Unlike the collection report list, it has
 * no colobj filter and hides no columns. A bill opened from the pct app gets a fixed localized
 * caption.
 */
package kd.macc.cad.formplugin.colreport;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * @description: 费用归集报告列表
 */
public class MfgFeeReportList extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Outside the pct app, the bill keeps its own caption.
        String appId = this.getView().getFormShowParameter().getAppId();
        if("pct".equals(appId)){
            BillShowParameter parameter = e.getParameter();
            parameter.setCaption(ResManager.loadKDString("项目费用归集报告", "MfgFeeReportList_0",
                    "macc-cad-formplugin", new Object[0]));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // appnum is the only parameter that narrows rows. A missing or empty value adds no filter.
        Object appNum = this.getView().getFormShowParameter().getCustomParam("appnum");

        if(appNum != null){
            String appNumStr = appNum.toString();
            if (!StringUtils.isEmpty(appNumStr)) {
                qFilters.add(new QFilter("appnum", "=", appNumStr));
            }
        }

        // createtime desc always goes last. For example, "billno asc" becomes "billno
        // asc,createtime desc".
        String orderBy = e.getOrderBy();
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "createtime desc";
        } else {
            orderBy = orderBy.concat(",createtime desc");
        }
        e.setOrderBy(orderBy);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // This list looks up the org.name column rather than org.id. If that column is absent, the
        // method does nothing.
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("org.name");
        if (filterColumn == null) {
            return;
        }
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        if (oldComboItems != null) {
            oldComboItems.clear();
        }
        List<ComboItem> orgComboItems = OrgHelper.getOrgComboItems(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
        // A null or empty result leaves the column with no items and skips the default
        // organization.
        if (orgComboItems == null || (orgComboItems != null && orgComboItems.isEmpty())) {
            filterColumn.setComboItems(Lists.newArrayListWithExpectedSize(0));
            return;
        }
        filterColumn.setComboItems(orgComboItems);

        // The default org is applied only after non-empty items have been set.
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        if(org != null){
            filterColumn.setDefaultValue(org.toString());
        }
    }

    /**
     * 通过metadata获取实体Id filterContainerInit方法用
     */
    protected String getBillEntityId() {
        // Returns the list model's entity name, which filterContainerInit passes to OrgHelper.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }
}
