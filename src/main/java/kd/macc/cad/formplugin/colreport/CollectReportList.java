/*
 * Configures the collection report list. It narrows the rows to the collection object and app
 * number passed in by the opener, and appends a newest-first ordering on coldate. It fills the
 * organization filter with OrgHelper's combo items for this entity and app, and limits org F7
 * selection to OrgHelper's current account orgs. In the pct app, when the collection object is
 * costobj, it hides several source and range columns. A detail bill opened from a row takes the
 * list form's name as its caption.
 */
package kd.macc.cad.formplugin.colreport;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.ListViewUtils;

/**
 * @description: 归集报告列表
 */
public class CollectReportList extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String formName = this.getView().getFormShowParameter().getFormName();
        BillShowParameter parameter = e.getParameter();
        parameter.setCaption(formName);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        Object colObj = this.getView().getFormShowParameter().getCustomParam("colobj");
        Object appNum = this.getView().getFormShowParameter().getCustomParam("appnum");

        // Each custom parameter adds an equality filter only when it is present and its string
        // form is non-empty. Without either parameter, the query is left as the framework built
        // it.
        if(colObj != null){
            String colObjStr = colObj.toString();
            if (!StringUtils.isEmpty(colObjStr)) {
                qFilters.add(new QFilter("colobj", "=", colObjStr));
            }
        }

        if(appNum != null){
            String appNumStr = appNum.toString();
            if (!StringUtils.isEmpty(appNumStr)) {
                qFilters.add(new QFilter("appnum", "=", appNumStr));
            }
        }

        // coldate desc always goes last. For example, "billno asc" becomes "billno asc,coldate
        // desc", and with no sort at all the rows are ordered newest first by coldate.
        String orderBy = e.getOrderBy();
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "coldate desc";
        } else {
            orderBy = orderBy.concat(",coldate desc");
        }
        e.setOrderBy(orderBy);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // If the list has no org.id filter column, nothing here changes.
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("org.id");
        if (filterColumn == null) {
            return;
        }
        // Existing items are cleared in place before the new list is set.
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        if (oldComboItems != null) {
            oldComboItems.clear();
        }
        List<ComboItem> orgComboItems = OrgHelper.getOrgComboItems(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
        // A null or empty result gives the column an empty item list and returns early, so no
        // default organization is set either.
        if (orgComboItems == null || (orgComboItems != null && orgComboItems.isEmpty())) {
            filterColumn.setComboItems(Lists.newArrayListWithExpectedSize(0));
            return;
        }
        filterColumn.setComboItems(orgComboItems);

        // The org custom parameter is used as the default only once combo items exist.
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        if(org != null){
            filterColumn.setDefaultValue(org.toString());
        }
    }

    /**
     * 过滤容器f7字段的过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The restriction applies to any filter field whose name starts with "org".
        if (fieldName.startsWith("org")) {
            // The entity name passed here is the same value that getBillEntityId returns.
            List<Long> accountOrgs = OrgHelper.getCurrAccountOrg(((IListView)this.getView()).getListModel().getDataEntityType().getName(),this.getView().getFormShowParameter().getAppId());
            args.getQfilters().add(new QFilter("id", "in", accountOrgs));
        }
    }

    /**
     * 通过metadata获取实体Id filterContainerInit方法用
     */
    protected String getBillEntityId() {
        // Returns the name of the list model's data entity type. filterContainerInit passes it to
        // OrgHelper as the entity key.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        Object colObj = this.getView().getFormShowParameter().getCustomParam("colobj");
        // Stays empty except in the pct/costobj case. The capacity of 1 is only an initial size,
        // and the set grows as keys are added.
        Set<String> hiddenKeys = new HashSet<>(1);
        // The app number comes from AppIdHelper here, not from the form's app id. colObj is
        // compared as an object, so a missing parameter simply fails the check.
        if("pct".equals(AppIdHelper.getCurAppNum(this.getView())) && "costobj".equals(colObj)){
            hiddenKeys.add("costcenter.name");
            hiddenKeys.add("srcworkcenter.name");
            hiddenKeys.add("srcorg.name");
            hiddenKeys.add("srcadminorg.name");
            hiddenKeys.add("colrange");
            hiddenKeys.add("caltype");
            ListViewUtils.hiddenListColumn(o, hiddenKeys);
        }

    }
}
