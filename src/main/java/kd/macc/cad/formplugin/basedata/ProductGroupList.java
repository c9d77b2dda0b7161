/*
 * Drives the list of product groups, adapting it to the custom parameter "use" passed to the list
 * form. The parameter picks which group type values appear in the filter combo, in the list query
 * and in the bill form, and which toolbar items and columns are affected. A filter search stores
 * the chosen org, a multi-org flag and the group type in the page cache, and beforeShowBill
 * forwards them to the bill form it opens. setFilter swaps any "enable" condition for date-range
 * conditions on effectdate and expdate. Force delete stores the selected ids in the page cache,
 * asks for confirmation, then writes an operation log and deletes the rows.
 */
package kd.macc.cad.formplugin.basedata;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @Description 产品分组列表插件
 */
public class ProductGroupList extends BaseOrgAndCostAccountListPlugin {

    /**
     * Serves as the filter field name, the page cache key and the custom parameter name passed to
     * the bill form.
     */
    private static final String GROUP_TYPE = "grouptype";
    /**
     * Page cache keys written by filterContainerAfterSearchClick and read back by beforeShowBill.
     */
    private static final String CURRENT_ORG = "currentOrg";
    private static final String IS_MUL_ORG = "isMulOrg";

    private static final Log logger = LogFactory.getLog(ProductGroupList.class);
    /**
     * Service handed to WriteLogUtils when a force delete is logged.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    @Override
    protected void setCommonFelds() {
        super.setCommonFelds();

        // Assigned after the base setup so "calorg" is the org field;
        // filterContainerAfterSearchClick builds "calorg.id" from it to spot the org filter entry.
        ORG_FIELD = "calorg";
    }

    @Override
    public void filterContainerBeforeF7Select( BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        // For an F7 opened on any sub-field of the org, an empty account org list adds "1=0", so
        // the selector offers no rows.
        if (fieldName.startsWith("calorg.")) {
            List<ComboItem> acctOrgs =  OrgHelper.getAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String use = (String)listShowParameter.getCustomParam("use");
        // 非查找界面按use参数过滤分组类型下拉项
        if (listShowParameter.isLookUp()) {
            return;
        }

        // Only the group type combo is trimmed: simulstdcalc keeps values other than 1, 2 and 3;
        // stdcalc drops 3 and 4; any other use drops only 4. This mirrors the query restriction in
        // setFilter.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {

            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals(GROUP_TYPE, fieldName)) {
                List<ComboItem> listComItem = commonFilterColumn.getComboItems();
                if ("simulstdcalc".equals(use)) {
                    listComItem.removeIf(s-> s.getValue().equals("3") ||
                            s.getValue().equals("2") ||
                            s.getValue().equals("1"));
                } else if("stdcalc".equals(use)) {
                    listComItem.removeIf(s-> s.getValue().equals("3") ||
                            s.getValue().equals("4"));
                } else {
                    listComItem.removeIf(s-> s.getValue().equals("4"));
                }

            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);

        // 过滤栏查询事件
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Each entry maps "FieldName" and "Value" to lists, and the first field name identifies
        // the column.
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }

        String pageCacheOrg = null;
        String pageCacheMulOrg = null;
        String pageCacheGroupType = null;
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");

            // Only the first selected org is kept, and more than one value sets the multi-org
            // flag; for example, values [100, 200] give currentOrg "100" and isMulOrg "true".
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (!CadEmptyUtils.isEmpty(vals)) {
                    pageCacheOrg = vals.get(0).toString();
                    pageCacheMulOrg = vals.size() > 1 ? "true" : "false";
                }
            } else if (GROUP_TYPE.equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (!CadEmptyUtils.isEmpty(vals)) {
                    pageCacheGroupType = vals.get(0).toString();
                }
            }
        }

        // Each cache key is written only when its field was found, so a search without that field
        // leaves the value from an earlier search in place.
        if (pageCacheOrg != null) {
            this.getPageCache().put(CURRENT_ORG, pageCacheOrg);
        }

        if (pageCacheMulOrg != null) {
            this.getPageCache().put(IS_MUL_ORG, pageCacheMulOrg);
        }

        if (pageCacheGroupType != null) {
            this.getPageCache().put(GROUP_TYPE, pageCacheGroupType);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String use = (String)formShowParameter.getCustomParam("use");
        if ("simulstdcalc".equals(use)) {
            // Simulation mode also hides importgrade; in every mode importentry is hidden.
            this.getView().setVisible(false, "importentry", "importgrade");
        } else {
            this.getView().setVisible(false, "importentry");
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        BillShowParameter parameter = e.getParameter();

        List<Object> orgCache = getOrgCache();
        // An absent or empty org cache falls back to "0".
        String acctOrgId  = orgCache != null &&  !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        // The org from the last filter search wins over the first org in the org cache.
        String currentOrg = StringUtils.isBlank(this.getPageCache().get(CURRENT_ORG)) ?
                acctOrgId : this.getPageCache().get(CURRENT_ORG);
        parameter.setCustomParam(CURRENT_ORG, currentOrg);
        // Stays null when no search has stored the multi-org flag yet.
        parameter.setCustomParam(IS_MUL_ORG, this.getPageCache().get(IS_MUL_ORG));
        parameter.setCustomParam("useorgId",currentOrg);

        List<Object> manuOrgCache = getManuOrgCache();
        // The first manufacturing org, or "0" when none is cached, is passed under the base class
        // key MANUORG_FIELD.
        String manuOrg  = manuOrgCache != null &&  !CadEmptyUtils.isEmpty(manuOrgCache) ? String.valueOf(manuOrgCache.get(0)) : "0";
        parameter.setCustomParam(MANUORG_FIELD, manuOrg);

        // 过滤栏选择的分组类型传给单据
        String groupType = this.getPageCache().get(GROUP_TYPE);
        if (StringUtils.isNotBlank(groupType)) {
            parameter.setCustomParam(GROUP_TYPE, groupType);
        }

        // Forwarding use lets the bill form apply the same mode as the list.
        String use = (String)this.getView().getFormShowParameter().getCustomParam("use");
        parameter.setCustomParam("use", use);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();

        for (QFilter filter : filters) {
            // The existing org condition is widened in place, so the org 0 rows are reachable only
            // where the group type restriction below still allows 3.
            if ("calorg.id".equals(filter.getProperty())) {
                // 核算组织条件同时包含组织为0且分组类型为3的数据
                filter.or(new QFilter("calorg.id", "=", 0L).and(GROUP_TYPE, "=", "3"));
            }
        }

        // Group types allowed per mode: simulstdcalc gives 4, stdcalc gives 1 and 2, and anything
        // else gives 1, 2 and 3.
        String use = (String)this.getView().getFormShowParameter().getCustomParam("use");
        if("simulstdcalc".equals(use)) {
            filters.add(new QFilter(GROUP_TYPE, "=", "4"));
        } else if ("stdcalc".equals(use)) {
            filters.add(new QFilter(GROUP_TYPE, "in", new String[]{"1", "2"}));
        } else {
            filters.add(new QFilter(GROUP_TYPE, "in", new String[]{"1", "2", "3"}));
        }

        // The enable condition has to be removed before the date conditions are added, or both
        // would apply to the query.
        Map<String, String> dateMap = removeDateFilter(filters);
        setEffectDateFilter(filters, dateMap);
    }

    /**
     * Removes every filter on "enable" and records its value. A plain String or a one-element list
     * is read; a list with several values, such as both states chosen, records nothing, so no date
     * condition replaces it. With several enable filters, the last one recognised wins.
     */
    protected Map<String, String> removeDateFilter(List<QFilter> filters) {
        Map<String, String> result = new HashMap<>(1);

        Iterator<QFilter> iter = filters.iterator();
        while (iter.hasNext()) {
            QFilter filter = iter.next();
            if ("enable".equals(filter.getProperty())) {
                Object filterValue = filter.getValue();
                String enable = "";
                if (filterValue instanceof String) {
                    enable = (String)filter.getValue();
                } else if (filterValue instanceof List) {
                    List<String> enableList = (List<String>) filter.getValue();
                    if (enableList != null && enableList.size() == 1) {
                        enable = enableList.get(0);
                    }
                }

                if ("0".equals(enable)) {
                    // 无效数据
                    result.put("enable", "0");
                } else if ("1".equals(enable)) {
                    // 有效数据
                    result.put("enable", "1");
                }

                iter.remove();
            }
        }

        return result;
    }

    /**
     * One timestamp is shared by all appended conditions. "1" keeps rows already effective whose
     * expdate is today or later or unset; "0" keeps rows whose expdate has passed. For example, an
     * expdate of yesterday falls under "0", and an unset expdate falls under "1" once effectdate
     * is reached.
     */
    protected void setEffectDateFilter(List<QFilter> filters, Map<String, String> dateMap) {
        if (dateMap.isEmpty()) {
            return;
        }

        String enable = dateMap.get("enable");
        if (enable != null) {
            Date date = new Date();
            if ("1".equals(enable)) {
                // 追加有效数据过滤条件
                filters.add(new QFilter("effectdate", "<=", date)
                        .and(new QFilter("expdate", ">=", date)
                        .or(new QFilter("expdate", "is null", null))));
            } else if ("0".equals(enable)) {
                // 追加无效数据过滤条件
                filters.add(new QFilter("expdate", "<=", date));
                // Rows with no expdate are left out, because the "<=" comparison alone says
                // nothing about null values.
                filters.add(new QFilter("expdate", "is not null", null));
            }
        }
    }

    /**
     *
     * 强制删除确认及新增前的核算组织校验
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        // Only the force delete and new toolbar items are handled here; other items pass through
        // untouched.
        if("forcedelete".equals(itemkey)) {
            BillList list = (BillList)this.getView().getControl("billlistap");
            if (list == null) {
                return;
            }

            Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
            if (primaryKeyValues == null || primaryKeyValues.length == 0){
                getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
                        "ProductGroupList_0",
                        "macc-cad-formplugin",
                        new Object[0]));
                return;
            }

            // The ids go into the page cache because the confirm answer arrives in a later
            // callback, and confirmCallBack reads them back under this same key.
            getView().getPageCache().put("forcedelete", SerializationUtils.toJsonString(primaryKeyValues));

            // The callback id "forcedelete" ties the user's answer to the branch in
            // confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("此次删除可能会导致有效期间不连续，是否继续？",
                    "ProductGroupList_1",
                    "macc-cad-formplugin",
                    new Object[0]),
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Delete,
                    new ConfirmCallBackListener("forcedelete", this));
        } else if ("tblnew".equals(itemkey)) {
            List<Object> orgCache = getOrgCache();
            String orgId  = orgCache != null &&  !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
            // Adding is cancelled when no accounting org resolves, including the "0" fallback for
            // an empty cache.
            if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
                getView().showErrorNotification(ResManager.loadKDString("核算组织为空，不能新增。",
                        "ProductGroupList_4",
                        "macc-cad-formplugin",
                        new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // For delete operations the createOrg variable is dropped from the operation option before
        // the operation runs.
        if ("delete".equalsIgnoreCase(operate.getType()))
            operate.getOption().removeVariable("createOrg");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        // Any other callback id, or any answer other than Yes, leaves the data unchanged.
        if ("forcedelete".equals(e.getCallBackId())
                && MessageBoxResult.Yes == e.getResult()
                ){
            String forcedelete = getView().getPageCache().get("forcedelete");
            // Restores the ids cached by beforeItemClick; an empty result is logged and nothing is
            // deleted.
            List<Object> deleteIds = (List<Object>)SerializationUtils.fromJsonString(forcedelete,List.class);
            if (CadEmptyUtils.isEmpty(deleteIds)){
                logger.error("cad_productintogroup强制删除异常,未获取到选中id");
                return;
            }

            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in",deleteIds )};
            // 写操作日志
            DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery",
                    "cad_productintogroup",
                    "number", qFilters, null);
            String opType = ResManager.loadKDString("强制删除操作", "ProductGroupList_2", "macc-cad-formplugin");
            StringBuilder stringBuilder = new StringBuilder();
            while (rows.hasNext()) {
                stringBuilder.append(rows.next().getString("number")).append("，");
            }
            // The DataSet is closed once the numbers have been collected.
            rows.close();
            // The collected numbers fill the %s placeholder of the localized message.
            String checkType = String.format(ResManager.loadKDString("已强制删除编码为%s的产品组数据。", "ProductGroupList_3", "macc-cad-formplugin"), stringBuilder.toString());
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_productintogroup", getView().getFormShowParameter().getAppId());
            // Deletion runs only after the log entry is written, using the same id filter as the
            // query; the list is then refreshed to drop the removed rows.
            DeleteServiceHelper.delete("cad_productintogroup", qFilters);
            BillList list = (BillList)this.getView().getControl("billlistap");
            if (list != null) {
                list.refresh();
            }
        }
    }

    /**
     * use参数为simulstdcalc时处理[来源单据号][来源单据行号]列
     *
     * @param args beforeCreateListColumns
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        String use = (String)this.getView().getFormShowParameter().getCustomParam("use");
        // Without a use value the columns are left as the base class created them.
        if (use == null || CadEmptyUtils.isEmpty(use)) {
            return;
        }

        if ("simulstdcalc".equals(use)) {
            // In simulation mode the two source-bill columns are passed to
            // ListViewUtils.hiddenListColumn as a set.
            List<String> toVisibleColList = Lists.newArrayList("srcbillnumber", "srcbillrow");
            HashSet<String> visibleSet = new HashSet<>(toVisibleColList);
            ListViewUtils.hiddenListColumn(args, visibleSet);
        }
    }
}
