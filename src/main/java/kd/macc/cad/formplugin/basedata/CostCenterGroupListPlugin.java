/*
 * List plugin for cost center groups. Before new, unaudit and delete run, it checks the selected
 * rows and the accounting org kept as JSON in the page cache under ORG_FIELD. The effect-dating
 * flag comes from the first cached org, or is always true in the SCA app. setFilter swaps the
 * list's expdate range filter for an overlap test on effectdate and expdate, and sorts by number,
 * then by latest effectdate.
 */
package kd.macc.cad.formplugin.basedata;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/** 
 * @Descriptiion 成本中心组合维护列表插件
 */

public class CostCenterGroupListPlugin extends BaseOrgAndCostAccountListPlugin {



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
                checkParamIsSelect(e);
                break;
            case "unaudit":
                checkUnAudit(e);
                break;
            case "delete":
                checkDelete(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    /**
     * The cached org id goes through String.valueOf before Long.parseLong, so whatever numeric
     * type the JSON round trip gave back is accepted; with no org cached the flag is false outside
     * SCA.
     */
    private boolean isEnableEffect() {
        if (AppIdHelper.isSCA(this.getView())) {
            return true;
        }
        List<Object> orgCache = getOrgCache();
        boolean enableEffect = false;
        if (!CadEmptyUtils.isEmpty(orgCache)) {
            enableEffect = SysParamHelper.getEnableEffectByOrg(Long.parseLong(String.valueOf(orgCache.get(0))),AppIdHelper.getCurAppNum(this.getView()),"cad_costcentergroup");
        }
        return enableEffect;
    }

    private void checkDelete(BeforeDoOperationEventArgs e) {
        boolean enableEffect = isEnableEffect();
        if (enableEffect) {
            // Only selected rows in status A are checked. Each row with an effectdate shows its
            // own tip, and any one of them cancels the whole delete.
            Set<Long> ids = new HashSet<>();
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow listSelectedDatum : listSelectedData) {
                ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            qFilter.and("status", "=", "A");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costcentergroup", "effectdate," +
                    "number", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date effectdate = dynamicObject.getDate("effectdate");
                if (effectdate != null) {
                    String tips = String.format(ResManager.loadKDString("删除失败，%s单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。",
                            "CostCenterGroupListPlugin_0", "macc-cad-formplugin", new Object[0]), dynamicObject.getString("number"));
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                }
            }
        }
    }


    /**
     * Works like the edit form's unaudit check, but over every selected row; a single expired row
     * cancels the whole batch.
     */
    private void checkUnAudit(BeforeDoOperationEventArgs e) {
        boolean enableEffect = isEnableEffect();
        ((FormOperate) e.getSource()).getOption().setVariableValue("enableEffect", String.valueOf(enableEffect));
        if (enableEffect) {
            Set<Long> ids = new HashSet<>();
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow listSelectedDatum : listSelectedData) {
                ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costcentergroup", "id,number,expdate", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date expdate = dynamicObject.getDate("expdate");
                if (expdate != null && expdate.before(new Date())) {
                    String tips = String.format(ResManager.loadKDString("%s：反审核失败，数据已经失效，无法进行反审核。",
                            "CostCenterGroupListPlugin_2", "macc-cad-formplugin", new Object[0]), dynamicObject.getString("number"));
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * New is blocked until an accounting org has been chosen and cached.
     */
    private void checkParamIsSelect(BeforeDoOperationEventArgs e) {
        List<Object> orgCache = getOrgCache();
        if (CadEmptyUtils.isEmpty(orgCache)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                    "CostCenterGroupListPlugin_3", "macc-cad-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    protected void putOrgCache(List<Object> vals) {
        // Stored as JSON; getOrgCache parses it back into a list.
        this.getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
    }


    @Override
    protected List<Object> getOrgCache() {
        String orgId = this.getPageCache().get(ORG_FIELD);

        // Returns null when nothing is cached, and callers test the result with
        // CadEmptyUtils.isEmpty.
        if (StringUtils.isNotEmpty(orgId)) {
            return SerializationUtils.fromJsonString(orgId, List.class);
        }
        return null;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // removeDateFilter must run first so the original expdate condition is gone before the
        // overlap filter is added.
        List<QFilter> filters = e.getQFilters();
        Map<String, Date> dateMap = this.removeDateFilter(filters);
        this.setEffectDateFilter(filters, dateMap);
        e.setOrderBy("number asc,effectdate desc");
    }

    /**
     * Each expdate filter is taken as a range: the start is its own value and the end is the value
     * of its first nested filter. Another shape fails on the cast or on get(0). Every matching
     * filter is removed, and the last one's dates win.
     */
    protected Map<String, Date> removeDateFilter(List<QFilter> filters) {
        Map<String, Date> result = new HashMap(8);
        Iterator<QFilter> iter = filters.iterator();

        while (iter.hasNext()) {
            QFilter filter = iter.next();
            if ("expdate".equals(filter.getProperty())) {
                Date startDate = (Date) filter.getValue();
                Date endDate = (Date) ((QFilter.QFilterNest) filter.getNests(true).get(0)).getFilter().getValue();
                result.put("startDate", startDate);
                result.put("endDate", endDate);
                iter.remove();
            }
        }

        return result;
    }

    protected void setEffectDateFilter(List<QFilter> filters, Map<String, Date> dateMap) {
        if (dateMap.isEmpty()) {
            return;
        }
        Date startDate = dateMap.get("startDate");
        // The end date is adjusted by DateUtils.getLastSecond before it is used as the upper
        // bound.
        Date endDate = DateUtils.getLastSecond(dateMap.get("endDate"), 1);
        // Together the four ORed parts keep a record that was effective by the start and expires
        // at or after it, or that takes effect between the start and the adjusted end. Example:
        // start on the 1st, end on the 10th. A record effective on the 5th matches the third part,
        // one effective on the 20th matches none, and one effective last month expiring on the 2nd
        // matches the first.
        QFilter dateFilter1 = (new QFilter("effectdate", "<", startDate)).and(new QFilter("expdate", ">=", startDate));
        QFilter dateFilter2 = (new QFilter("effectdate", "<=", startDate)).and(new QFilter("expdate", ">", startDate));
        QFilter dateFilter3 = (new QFilter("effectdate", ">=", startDate)).and(new QFilter("effectdate", "<", endDate));
        QFilter dateFilter4 = (new QFilter("effectdate", ">", startDate)).and(new QFilter("effectdate", "<=", endDate));
        filters.add(dateFilter1.or(dateFilter2).or(dateFilter3).or(dateFilter4));
    }
}
