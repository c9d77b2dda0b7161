package kd.macc.cad.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 上查来源单据：在新页签打开来源单据（查看态）或来源单据列表。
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
        param.getListFilterParameter().setFilter(new QFilter("id", "in", billIds));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParams != null) {
            param.getCustomParams().putAll(customParams);
        }
        view.showForm(param);
    }
}
