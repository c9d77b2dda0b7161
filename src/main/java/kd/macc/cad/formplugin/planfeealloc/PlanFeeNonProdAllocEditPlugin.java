/*
 * Drives the edit form of a plan fee non-production allocation bill. When an existing bill opens
 * in unallocated status, it runs the allocation once and refreshes the form. A page-cache entry
 * holding the bill id stops the refresh's rebind from allocating again. The "allocation" operation
 * reruns the allocation on demand. Unconfirm is cancelled while a downstream auxiliary or basic
 * production allocation bill is confirmed. The header's org, cost account, period, plan scheme and
 * production org make up the parameter for that check.
 */
package kd.macc.cad.formplugin.planfeealloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.formplugin.feealloc.MfgAllocBaseListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 计划费用非生产分配编辑插件
 */
public class PlanFeeNonProdAllocEditPlugin extends PlanFeeAllocBaseEditPlugin {
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page-cache key whose value is the id of the bill last allocated automatically on bind.
     */
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";
    /**
     * Serves both as the message box callback id and as the name of the option variable passed to
     * the repeated unconfirm.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "op_unconfirm":
                MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
                MfgFeeAllocImportParam importDto = getPageImportDto();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                //是否存在已确认的下游数据，存在则提示不允许反确认
                if(service.isBillHasData(importDto, "cad_planauxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())){
                    getView().showTipNotification(ResManager.loadKDString("反确认失败，下游辅助生产分配单已经确认，不允许反确认。", "PlanFeeNonProdAllocEditPlugin_0", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if(service.isBillHasData(importDto, "cad_planbasicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())){
                    getView().showTipNotification(ResManager.loadKDString("反确认失败，下游基本生产分配单已经确认，不允许反确认。", "PlanFeeNonProdAllocEditPlugin_1", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));
        param.setPlanscheme(this.getModel().getDataEntity().getLong("planscheme.id"));
        // A production org id of 0 means none was chosen. Factory mode is then off, and the
        // singleton list still holds 0.
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        param.setManuorg(Collections.singletonList(manuorg));
        if (manuorg.longValue() == 0L) {
            param.setEnableFactory(false);
        } else {
            param.setEnableFactory(true);
        }
        if (param.isEnableFactory()) {
            // Only in factory mode are cost center ids looked up, limited to those under the
            // production org for "sca".
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
        }
        param.setEntityType(this.getView().getEntityId());
        return param;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "op_confirm" :
            case "op_unconfirm" :
                // Refreshes so the form shows the allocation status that confirm or unconfirm has
                // changed.
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocation" :
                // Allocates only the bill on screen, then refreshes to show the results.
                Long id = (Long) this.getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                doAlloc(ids);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            default :
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // New bills skip all bind logic, including the parent's, because they have nothing to
        // allocate yet.
        if (status.equals(OperationStatus.ADDNEW)) {
            return;
        }
        super.afterBindData(e);
        setManuOrg();
        String allocstatus = getModel().getDataEntity().getString("allocstatus");
        Long id = (Long) this.getModel().getDataEntity().getLong("id");
        String cacheId = getPageCache().get(KEY_IS_AUTOALLOC);
        // Example: bill 1001 opens unallocated with the cache empty, so "1001" is cached, the
        // allocation runs and the form refreshes. The rebind then finds "1001" cached and does not
        // allocate again, even if the status is still unallocated.
        if ((ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus))
                && (cacheId == null || !StringUtils.equals(id.toString(), cacheId.toString()))) {
            getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer to the do_unconfirm prompt repeats op_unconfirm, and it sets the
        // option variable to "true" for that repeated call.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
            this.getView().invokeOperation("op_unconfirm", operationOption);
        }
    }

    /**
     * 多工厂处理
     * 
     */
    private void setManuOrg() {
        String costAccount = (String) this.getModel().getDataEntity().getString("costaccount.id");
        // The production org field is shown only when the bill's cost account has multiple
        // factories enabled, and hidden when the cost account id is null.
        boolean enableMulFactory =
                (costAccount != null) && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount));
        this.getView().setVisible(enableMulFactory, "manuorg");
    }

    /**
     * 执行分配
     * 
     * @param ids
     */
    private void doAlloc(List<Long> ids) {
        // Any failure is shown as an error notification instead of being thrown, so callers still
        // go on to refresh the form.
        try {
            MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
            // Passes the bill ids, the form's app id, a null argument, true and the header's plan
            // scheme id, then hands the result to the list plugin's viewer.
            MfgAllocResult allocResult =
                    service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), null, true,
                            this.getModel().getDataEntity().getLong("planscheme.id"));
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }
}
