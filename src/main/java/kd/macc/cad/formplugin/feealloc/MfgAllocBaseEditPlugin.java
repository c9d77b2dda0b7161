/*
 * Shared base for manufacturing fee allocation bill plugins. Subclasses can build an import
 * parameter from the bill header. The allocation, confirm and unconfirm operations are blocked
 * when the bill belongs to a different cost account from the one the form was opened with.
 */
package kd.macc.cad.formplugin.feealloc;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

/**
 * <h1>制造费用分配基础插件</h1>
 */
public class MfgAllocBaseEditPlugin extends AbstractBillPlugIn {

    /**
     * Copies the org, costaccount and period ids plus appnum from the header. enableFactory is
     * true only when manuorg has a non-zero id; for example, an empty manuorg reads as 0 and gives
     * false.
     */
    protected MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(getModel().getDataEntity().getLong("period.id"));
        param.setAppnum(getModel().getDataEntity().getString("appnum"));
        Long manuorg = getModel().getDataEntity().getLong("manuorg.id");
        if (manuorg == 0L) {
            param.setEnableFactory(false);
        } else {
            param.setEnableFactory(true);
        }

        return param;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        switch (operate.getOperateKey()) {
            case "allocation":
            case "op_confirm":
            case "op_unconfirm":
                // The check applies only when the form was opened with a costaccount custom param;
                // its text must parse as a long, or parseLong throws NumberFormatException.
                Object costAccountObj = fsp.getCustomParam("costaccount");
                if (costAccountObj != null) {
                    Long costAccountId = Long.parseLong(costAccountObj.toString());
                    Long currentCostAccountId = this.getModel().getDataEntity().getLong("costaccount.id");
                    // On a mismatch the tip names the bill by its billno and the operation is
                    // cancelled.
                    if (!costAccountId.equals(currentCostAccountId)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据“编号：%s”不是当前成本账簿下的数据，不允许操作。", "MfgAllocBaseEditPlugin_1", "macc-cad-formplugin", new Object[0]), this.getModel().getValue("billno").toString()));
                        args.setCancel(true);
                    }
                }
        }
    }
}
