/*
 * Edit-form plugin for the non-production fee allocation bill that controls unconfirm, runs
 * allocation automatically and refreshes the view. Before op_unconfirm it builds an import
 * parameter from the header fields and the entry's benefiting cost centers, and it cancels if a
 * downstream auxiliary, basic or in-cost-center allocation bill is already confirmed. If
 * downstream auxiliary or basic bills exist, it cancels and asks Yes/No; a Yes in confirmCallBack
 * re-invokes op_unconfirm with an option variable so the question is skipped. After binding an
 * existing unallocated bill it allocates that bill once per id, tracked in the page cache, and
 * then refreshes.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

public class MfgNonProdAllocEditPlugin extends MfgAllocBaseEditPlugin {

    private static final String KEY_REFRESH = "refresh";
    /**
     * Page-cache key whose value is the id of the bill already auto-allocated on this page.
     */
    private static final String KEY_IS_AUTOALLOC= "isAutoAlloc";
    /**
     * Used both as the confirm callback id and as the operation option variable that marks a
     * second, user-approved unconfirm run.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            case "op_unconfirm":
                // 反确认前分别校验“下游辅助生产分配单”、“下游基本生产分配单”、“下游成本中心内分配单”是否已经确认
                MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
                MfgFeeAllocImportParam importDto = this.getPageImportDtoAndBenefCostCenter();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                // Each check cancels and returns at the first confirmed downstream bill type, so
                // the user sees at most one of these messages.
                if(service.isBillHasLowerData(importDto, "cad_auxprodalloc",ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())){
                    this.getView().showTipNotification(ResManager.loadKDString("下游辅助生产分配单已经确认，不允许反确认。","MfgNonProdAllocEditPlugin_0","macc-cad-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if(service.isBillHasLowerData(importDto, "cad_basicalloc",ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())){
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败：下游基本生产分配单已经确认，不允许反确认。","MfgNonProdAllocEditPlugin_1","macc-cad-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if(service.isBillHasLowerData(importDto, "cad_mfgfeeallocco",ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())){
                    this.getView().showTipNotification(ResManager.loadKDString("下游成本中心内分配单已经确认，不允许反确认。","MfgNonProdAllocEditPlugin_2","macc-cad-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The checks above have passed, so any downstream auxiliary or basic bills found
                // here exist but are unconfirmed; the prompt warns that unconfirm will delete
                // them.
                if(service.isBillHasData(importDto,"cad_auxprodalloc") || service.isBillHasData(importDto,"cad_basicalloc")){
                    RefObject<String> afterConfirm = new RefObject<>();
                    // Only whether the variable is present matters: it is absent on a user click
                    // and present when confirmCallBack re-invokes the operation, so the question
                    // is asked only once.
                    if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)){
                        // 获取二次确认
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。","MfgNonProdAllocEditPlugin_3","macc-cad-formplugin",new Object[0]);
                        getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        // The first run is always cancelled; the real unconfirm is the
                        // re-invocation made from confirmCallBack.
                        args.setCancel(true);
                    }
                }
                break;
        }
    }

    /**
     * Builds the same header parameter as getPageImportDto and also collects benefiting cost
     * center ids from the entry, whose entry and field names depend on the form's entity id.
     */
    public MfgFeeAllocImportParam getPageImportDtoAndBenefCostCenter(){
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();

        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        param.setManuorg(Collections.singletonList(manuorg));
        // A manuorg id of 0 means no manufacturing org, so the factory flag is off and no cost
        // center ids are looked up; any other id fills cost centers for that org under "sca".
        if(manuorg.longValue() == 0L){
            param.setEnableFactory(false);
        } else {
            param.setEnableFactory(true);
        }
        if(param.isEnableFactory()){
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
        }

        // 获取分摊的受益成本中心
        String entityId = this.getView().getEntityId();
        String entryField = null;
        String benfCostCenterField = null;
        switch (entityId){
            case "cad_nonprodalloc":
                entryField = "entryentity";
                benfCostCenterField = "benefcostcenter.id";
                break;
            case "cad_basicalloc":
                entryField = "entryentity";
                benfCostCenterField = "entrycostcenter.id";
                break;
            case "cad_auxprodalloc":
                entryField = "comsubentity";
                benfCostCenterField = "subcostcenter.id";
                break;
        }

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entryField);
        // With no entry rows the parameter is returned without benefiting cost center ids.
        if(CadEmptyUtils.isEmpty(dynamicObjectCollection)) return param;

        HashSet<Long> benfCostCenterIds = new HashSet<>(dynamicObjectCollection.size());
        for(DynamicObject dynamicObject : dynamicObjectCollection){
            Long benfCostCenterId = dynamicObject.getLong(benfCostCenterField);
            // Empty or zero ids are skipped and the set drops duplicates, so rows with 101, 101
            // and 0 give {101}.
            if(!CadEmptyUtils.isEmpty(benfCostCenterId)){
                benfCostCenterIds.add(benfCostCenterId);
            }
        }

        param.setBenefCostCenterIds(benfCostCenterIds);

        return param;
    }

    /**
     * Same header fields and factory handling as the method above, without the benefiting cost
     * centers.
     */
    @Override
    public MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        param.setManuorg(Collections.singletonList(manuorg));
        if(manuorg.longValue() == 0L){
            param.setEnableFactory(false);
        } else {
            param.setEnableFactory(true);
        }
        if(param.isEnableFactory()){
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
        }

        return param;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey){
            case "op_confirm":
            case "op_unconfirm":
                // Confirm and unconfirm change the bill's state on the server, so the form reloads
                // to show it.
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocation":
                // The allocation operation allocates only the bill currently open, then refreshes
                // to show the result.
                Long id = this.getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                this.doAlloc(ids);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new, unsaved bill skips all of the binding logic below, including the base class's
        // afterBindData.
        if(status.equals(OperationStatus.ADDNEW)) return;
        super.afterBindData(e);

        // Project number, track number and lot are hidden when the app is SCA.
        this.getView().setVisible(!AppIdHelper.isSCA(this.getView()), "projectnumber", "tracknumber", "lot");
        setManuOrg();

        // 自动触发分配
        String allocstatus = this.getModel().getDataEntity().getString("allocstatus");

        Long id = this.getModel().getDataEntity().getLong("id");
        String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);

        // Allocates only when the status is unallocated and the cache does not already hold this
        // bill's id. The id is stored before allocating, so a later bind of the same bill on this
        // page does not allocate again, even when allocation failed.
        if(ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus) && (cacheId == null || !StringUtils.equals(id.toString(),cacheId))){
            this.getPageCache().put(KEY_IS_AUTOALLOC,id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            this.doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only Yes on this callback id acts; No leaves the first run cancelled.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
            // 二次确认后的反确认
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
            this.getView().invokeOperation("op_unconfirm", operationOption);
        }
    }

    private void setManuOrg(){
        String costAccount = this.getModel().getDataEntity().getString("costaccount.id");
        // The manuorg field is shown only when a cost account is set and it enables multiple
        // factories.
        boolean enableMulFactory = (costAccount != null && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount)));
        this.getView().setVisible(enableMulFactory,"manuorg");
    }

    private void doAlloc(List<Long> ids){

        try {
            MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
            // The result is shown through the list plugin's viewAllocResult helper; any exception
            // becomes an error notification instead, so the callers' refresh still runs.
            MfgAllocResult allocResult = service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(),null,false,0L);
            MfgAllocBaseListPlugin.viewAllocResult(allocResult,this.getView());
        } catch (Exception ex){
            this.getView().showErrorNotification(ex.getMessage());
        }

    }

}
