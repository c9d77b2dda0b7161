/*
 * Opens one collection report record read-only and hides the fields that do not apply to its
 * collection object. initialize points the bill at the record id passed in the custom parameters,
 * before the base class runs. afterBindData reads the bound colobj value and uses it to decide
 * which fields to hide.
 */
package kd.macc.cad.formplugin.colreport;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @description: 归集报告-详情
 */
public class CollectReportForm extends AbstractBillPlugIn {


    @Override
    public void initialize() {
        // The cast assumes the form was opened with a BillShowParameter.
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        // A blank or absent id leaves the primary key as the caller set it, and the status is
        // forced to VIEW in both cases.
        if (StringUtils.isNotBlank(id)) {
            param.setPkId(id);
        }
        param.setStatus(OperationStatus.VIEW);
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        String collectObject = (String) this.getModel().getDataEntity().getString("colobj");
        if(StringUtils.isNotBlank(collectObject)){
            // Values not listed here, including any other colobj string, leave every field
            // visible. For example, "mat" hides only transactiontype.
            switch (collectObject) {
                case "plan":
                    this.getView().setVisible(Boolean.FALSE, "biztype", "invscheme");
                    break;
                case "costobj":
                    this.getView().setVisible(Boolean.FALSE, "biztype", "invscheme");
                    // For cost objects, advconap1 is also hidden, but only when the form's app id
                    // is "pct".
                    if ("pct".equals(this.getView().getFormShowParameter().getAppId())) {
                        this.getView().setVisible(Boolean.FALSE, "advconap1");
                    }
                    break;
                case "resource":
                    this.getView().setVisible(Boolean.FALSE, "transactiontype", "biztype", "invscheme");
                    break;
                case "mat":
                    this.getView().setVisible(Boolean.FALSE, "transactiontype");
                    break;
                case "factned":
                    this.getView().setVisible(Boolean.FALSE, "transactiontype");
                    break;
            }
        }
    }
}
