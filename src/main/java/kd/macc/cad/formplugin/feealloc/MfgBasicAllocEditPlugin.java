/*
 * Drives the edit form of a manufacturing fee allocation bill. It builds allocation parameters
 * from the header fields (organisation, cost account, period, manufacturing org). Before an
 * un-confirm it checks the cost-center allocation bills below this one and asks the user to
 * confirm. On bind it shows or hides fields by app and source type, and it allocates an existing
 * bill that is still unallocated, at most once per bill id, guarded by a page-cache key.
 * Un-confirm runs in two passes: the first pass prompts and cancels, and the confirm callback
 * re-invokes the operation with an option variable that lets the second pass through. After
 * confirm, un-confirm or allocation, the form invokes the refresh operation.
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
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class MfgBasicAllocEditPlugin extends MfgAllocBaseEditPlugin {

    /**
     * 页面刷新
     */
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page-cache key holding the id of the bill last auto-allocated on bind, so a later bind of
     * the same bill, such as the one caused by the refresh invoked after allocating, does not
     * allocate again.
     */
    private static final String KEY_IS_AUTOALLOC ="isAutoAlloc";
    /**
     * Callback id and option variable name for the un-confirm prompt; the methods below use the
     * literal "do_unconfirm" directly, so the constant and those literals must change together.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    /**
     * Only op_unconfirm is checked here. It is cancelled when no parameters are built, when a
     * downstream cost-center allocation bill is already confirmed, or, on the first pass, while
     * downstream bills exist and the user has not yet answered the prompt.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        switch (operate.getOperateKey()) {
            case "op_unconfirm":
                MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                MfgFeeAllocImportParam importDto = getPageImportDtoAndBenefCostCenter();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                // Blocks un-confirm outright when any matching cad_mfgfeeallocco bill has the
                // confirmed status; the tip tells the user that downstream in-cost-center
                // allocation bills are already confirmed.
                if (service.isBillHasLowerData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    getView().showTipNotification(ResManager.loadKDString("反确认失败：下游成本中心内分配单已经确认，不允许反确认。", "MfgBasicAllocEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Unconfirmed downstream bills would be deleted by un-confirm, so the user is
                // asked before they are removed.
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco")) {
                    RefObject<String> unconfirmFlag = new RefObject();
                    // On the first pass the option variable is absent, so the prompt is shown and
                    // this pass is cancelled. confirmCallBack then re-invokes op_unconfirm with
                    // the variable set, and that second pass skips the prompt and goes ahead.
                    if (!operate.getOption().tryGetVariableValue("do_unconfirm", unconfirmFlag)) {
                        ConfirmCallBackListener listener = new ConfirmCallBackListener("do_unconfirm", this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgBasicAllocEditPlugin_1", "macc-cad-formplugin", new Object[0]);
                        getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
                        args.setCancel(true);
                    }
                }
        }
    }

    /**
     * Fills the same header parameters as getPageImportDto and also collects the distinct
     * non-empty beneficiary cost-center ids from the entry rows. The entity id of the form decides
     * which entry and which field are read. With no rows the beneficiary set is left unset.
     * Example: rows with cost centers 10, 10 and 20 give the set {10, 20}.
     */
    public MfgFeeAllocImportParam getPageImportDtoAndBenefCostCenter() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        param.setManuorg(Collections.singletonList(manuorg));
        // An id of 0 turns factory mode off. Any other id turns it on, and the parameters are then
        // limited to the cost centers under that manufacturing org in the sca scope.
        if (manuorg == 0L) {
            param.setEnableFactory(false);
        } else {
            param.setEnableFactory(true);
        }

        if (param.isEnableFactory()) {
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
        }

        String entityId = this.getView().getEntityId();
        String entryField = null;
        String benfCostCenterField = null;
        // Maps each supported form to its entry collection and cost-center field: non-production
        // and basic allocation read entryentity with different fields, and auxiliary-production
        // allocation reads subcostcenter on comsubentity.
        switch (entityId) {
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
        }

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entryField);
        if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
            return param;
        } else {
            // A set so that a cost center repeated across rows is passed once.
            HashSet<Long> benfCostCenterIds = new HashSet<>(dynamicObjectCollection.size());

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Long benfCostCenterId = dynamicObject.getLong(benfCostCenterField);
                if (!CadEmptyUtils.isEmpty(benfCostCenterId)) {
                    benfCostCenterIds.add(benfCostCenterId);
                }
            }

            param.setBenefCostCenterIds(benfCostCenterIds);
            return param;
        }
    }

    /**
     * 获取页面参数对象
     */
    @Override
    public MfgFeeAllocImportParam getPageImportDto() {
        // Header-only override of the base method. It sets organisation, cost account, period and
        // manufacturing org, and in factory mode the cost-center ids, but it leaves the
        // beneficiary cost centers unset.
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        param.setManuorg(Collections.singletonList(manuorg));
        if (manuorg == 0L) {
            param.setEnableFactory(false);
        } else {
            param.setEnableFactory(true);
        }

        if (param.isEnableFactory()) {
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
        }

        return param;
    }

    /**
     * Second pass of un-confirm: only a Yes to the do_unconfirm prompt re-invokes op_unconfirm,
     * carrying the option variable that beforeDoOperation checks to skip the prompt.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.equals("do_unconfirm", e.getCallBackId())) {
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue("do_unconfirm", "true");
            getView().invokeOperation("op_unconfirm", operationOption);
        }
    }

    /**
     * For a new bill nothing is shown or allocated, and the base class binding is skipped as well.
     * For other bills the project, tracking number and lot fields are hidden under the sca app,
     * and an unallocated bill is allocated once for this page.
     */
    @Override
    public void afterBindData(EventObject e) {

        OperationStatus status = getView().getFormShowParameter().getStatus();
        if(status.equals(OperationStatus.ADDNEW))
            return;   /*如果是新增，直接返回*/

        super.afterBindData(e);

        this.getView().setVisible(!AppIdHelper.isSCA(getView()),new String[] { "projectnumber", "tracknumber", "lot" });

        setManuOrg();
        String allocStatus = getModel().getDataEntity().getString("allocstatus");
        Long id=getModel().getDataEntity().getLong("id");
        String cacheId = getPageCache().get(KEY_IS_AUTOALLOC);
        // Allocates only when the status is unallocated and the cached id differs from this bill's
        // id. The id is cached before allocating so the refresh below, which binds again, cannot
        // loop. Example: bill 42 is unallocated and the cache is empty, so 42 is cached and
        // allocated; the next bind of 42 skips, even if that allocation failed.
        if(ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocStatus) && (cacheId == null ||!StringUtils.equals(id.toString() ,cacheId))){
            getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
            List<Long> ids = new ArrayList<Long>();
            ids.add(id);
            doAlloc(ids);
            getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }
    }

    /**
     * 设置制造工厂字段是否可见
     *
     */
    private void setManuOrg() {
        // The manufacturing org field is shown only when a cost account is set and that cost
        // account has multiple factories enabled.
        String costAccount = getModel().getDataEntity().getString("costaccount.id");
        boolean enableMulFactory = costAccount != null && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount));
        //制造工厂的显示隐藏，受多工厂启用控制
        getView().setVisible(enableMulFactory, new String[]{"manuorg"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Confirm and un-confirm only refresh. Allocation runs the service on the current bill's
        // id and then refreshes.
        switch (e.getOperateKey()) {
            case "op_confirm":
                //确认
                getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "op_unconfirm":
                //反确认
                getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocation":
                //分配
                Long id = getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<Long>();
                ids.add(id);
                doAlloc(ids);
                getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Sets tab and field visibility from the trimmed source bill type before data is bound; a
        // blank type leaves them as they are. The product group is hidden under the sca app.
        String srcType = getModel().getDataEntity().getString("srcbilltype");
        if (StringUtils.isNotBlank(srcType)) {
            setCarryTypeAndFieldEnableByType(srcType.trim());
        }
        String appId = getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            getView().setVisible(false, new String[]{"productgroup"});
        }
    }

    /**
     * Runs the basic allocation service for the given bill ids under the form's app id and shows
     * the result. Any exception is reported as an error notification instead of propagating, and
     * the form is refreshed in both cases.
     */
    private void doAlloc(List<Long> ids) {
        try {
            MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
            MfgAllocResult allocResult = service.doAlloc(ids, getView().getFormShowParameter().getAppId(), null, false, 0L);
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
        }
        getView().invokeOperation(KEY_REFRESH, OperateOption.create());
    }

    /**
     * 根据来源类型设置承担费用方式、费用项目、成本动因字段是否可见显示
     */
    private void setCarryTypeAndFieldEnableByType(String srcType) {
        // Every controlled control is first reset to visible and enabled, so hiding left over from
        // an earlier type does not carry over. Type A then hides the tabap tab and keeps expense
        // item and cost driver enabled; any other type hides advconap2, expense item and cost
        // driver.
        getView().setVisible(true, new String[]{"tabap"});
        getView().setEnable(true, new String[]{"expenseitem"});
        getView().setEnable(true, new String[]{"costdriver"});
        getView().setVisible(true, new String[]{"advconap2"});
        getView().setVisible(true, new String[]{"expenseitem"});
        getView().setVisible(true, new String[]{"costdriver"});
        if (StringUtils.equals("A", srcType)) {
            getView().setVisible(false, new String[]{"tabap"});
            getView().setEnable(true, new String[]{"expenseitem"});
            getView().setEnable(true, new String[]{"costdriver"});
        } else {
            getView().setVisible(false, new String[]{"advconap2"});
            getView().setVisible(false, new String[]{"expenseitem"});
            getView().setVisible(false, new String[]{"costdriver"});
        }
    }


}
