/*
 * Opens source bills in a new main tab. getBillIds first maps each given id, whether a header id
 * or an entry id, to its bill id. showSearchUpBillOrList then opens that bill in view mode when
 * exactly one is found, or otherwise a list filtered to all the found bills. customParams are
 * copied into the page's custom params either way.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 上查来源单据：在新页签打开来源单据（查看态）或来源单据列表。给的 id 可以是来源单据的 id，也可以是其分录的 id。
 */
public class SrcBillShowerUtils {

    /**
     * 打开来源单据；有多张时打开只含这些单据的列表。
     */
    public static void showSearchUpBill(IFormView view, String entity, List<?> billIds) {
        showSearchUpBillOrList(view, entity, billIds, null);
    }

    /**
     * 只有一张时打开单据，否则打开只含这些单据的列表；customParams 作为页面参数。
     */
    public static void showSearchUpBillOrList(IFormView view, String entity, List<?> billIds,
                                              Map<String, Object> customParams) {
        billIds = getBillIds(entity, billIds);
        // Zero or several resolved bills both take the list branch.
        if (billIds.size() != 1) {
            showSearchUpBillList(view, entity, billIds, customParams);
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(billIds.get(0));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParams != null) {
            param.getCustomParams().putAll(customParams);
        }
        view.showForm(param);
    }

    /**
     * 打开只含这些单据的列表；customParams 作为页面参数。
     */
    public static void showSearchUpBillList(IFormView view, String entity, List<?> billIds,
                                            Map<String, Object> customParams) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        // The ids are resolved here as well, so callers may pass entry ids to this method
        // directly.
        param.getListFilterParameter().setFilter(new QFilter("id", "in", getBillIds(entity, billIds)));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParams != null) {
            param.getCustomParams().putAll(customParams);
        }
        view.showForm(param);
    }

    /**
     * 来源单据的 id：是单据 id 的保留，是分录 id 的取其所在单据，按给的顺序，各一次。
     */
    static List<Object> getBillIds(String entity, List<?> ids) {
        // The LinkedHashSet keeps first-seen order and drops repeats, e.g. two entry ids of the
        // same bill yield that bill once.
        Set<Object> billIds = new LinkedHashSet<>();
        for (Object id : ids) {
            // Every entity of the bill, the header and each entry, is queried for every id, so one
            // id costs one query per entity.
            for (String key : EntityMetadataCache.getDataEntityType(entity).getAllEntities().keySet()) {
                // The header matches on its own id, while an entry matches on "entryKey.id". An id
                // that matches nothing in any entity is simply left out.
                String field = key.equals(entity) ? "id" : key + ".id";
                for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(field, "=", id)})) {
                    billIds.add(row.get("id"));
                }
            }
        }
        return new ArrayList<>(billIds);
    }
}
