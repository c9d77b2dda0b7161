/*
 * Drives the edit form of a cost-center allocation bill. It sets field visibility by app, by the
 * merge-bill system parameter, by process costing and by the organisation's multi-factory setting,
 * and it runs the in-cost-center allocation service. Allocation runs from the allocation
 * operation, or on bind when an existing bill is still unallocated, at most once per bill id per
 * page through a page-cache key. Under the eca app, a bill that ends up allocated is then
 * confirmed by invoking op_confirm.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang.StringUtils;

/**
 * 成本中心分配单编辑统一插件
 */
public class MfgFeeAllocCostcenterEditPlugin extends AbstractBillPlugIn {

    /**
     * 页面刷新
     */
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page-cache key holding the id of the bill last auto-allocated on bind, so the bind caused by
     * the refresh after allocating does not allocate the same bill again.
     */
    private static final String KEY_IS_AUTOALLOC ="isAutoAlloc";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":
                getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocation":
                //分配，eca下分配完成后自动确认
                Long id = getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<Long>();
                ids.add(id);
                doAlloc(ids);
                getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                // The status is read from the model after the refresh. Confirm is invoked only
                // when the bill now has the allocated status, so a bill whose status did not
                // change is not confirmed.
                if ("eca".equals(AppIdHelper.getCurAppNum(getView()))
                        && ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(getModel().getValue("allocstatus"))) {
                    getView().invokeOperation("op_confirm");
                }
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        hideAcaFields();
        //合并分录显示，没有必要再显示费用项目；否则，保留该字段
        setFieldVisible();
    }

    /**
     * 根据合并单据参数设置费用项目字段是否可见，合并时不显示
     */
    private void setFieldVisible() {
        // Defaults to merged, which hides the expense item, when organisation or cost account is
        // empty. Otherwise the merge-bill parameter for that organisation, cost account and
        // current app decides.
        DynamicObject org = (DynamicObject) getModel().getDataEntity().get("org");
        DynamicObject costAccount = (DynamicObject) getModel().getDataEntity().get("costaccount");
        boolean isMergeBill = true;
        if (org != null && costAccount != null){
            isMergeBill = SysParamHelper.isMergeBill(org.getLong("id"), costAccount.getLong("id"), AppIdHelper.getCurAppNum(getView()));
        }
        getView().setVisible(!isMergeBill,new String[]{"allocexpenseitem"});
    }

    /**
     * sca下隐藏产品组和委外类型字段；项目字段仅在eca下显示
     */
    private void hideAcaFields() {
        // The app id is compared case-insensitively. The project field is visible only under eca
        // and is hidden in every other app.
        String appId = getView().getFormShowParameter().getAppId();
        if ("sca".equalsIgnoreCase(appId)) {
            this.getView().setVisible(false, new String[]{"productgroup", "outsourcetype"});
        }
        this.getView().setVisible("eca".equalsIgnoreCase(appId), new String[]{"project"});
    }

    @Override
    public void afterBindData(EventObject e) {

        // For a new bill the method returns before any visibility is set or allocation runs, and
        // the base class binding is skipped as well.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if(status.equals(OperationStatus.ADDNEW))
            return;   /*如果是新增，直接返回*/

        setManuOrg();

        super.afterBindData(e);

        this.getView().setVisible(!AppIdHelper.isSCA(getView()),new String[] { "projectnumber", "tracknumber", "lot" });

        initProcessVisible();
        String allocstatus = getModel().getDataEntity().getString("allocstatus");
        Long id=getModel().getDataEntity().getLong("id");

        //缓存是否有自动分配
        //自动分配的功能
        String cacheId = getPageCache().get(KEY_IS_AUTOALLOC);
        // The id is cached before allocating, so the refresh below, which binds again, does not
        // allocate the same bill a second time.
        if(ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus) && (cacheId == null ||!StringUtils.equals(id.toString() ,cacheId))){
            getPageCache().put(KEY_IS_AUTOALLOC, id.toString());

            //执行自动分配
            List<Long> ids = new ArrayList<Long>();
            ids.add(id);
            doAlloc(ids);
            getView().invokeOperation(KEY_REFRESH, OperateOption.create());
            if ("eca".equals(AppIdHelper.getCurAppNum(getView()))
                    && ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(getModel().getValue("allocstatus"))) {
                getView().invokeOperation("op_confirm");
            }
        }
    }

    /**
     * 成本账簿未启用工序成本时隐藏工序相关字段
     */
    private void initProcessVisible() {
        Long costAccount = getModel().getDataEntity().getLong("costaccount.id");
        // Process-costing fields are hidden only when the cost account has process costing off;
        // otherwise their visibility is left unchanged.
        if (!ProcessCostHelper.isEnableProcessCost(costAccount)) {
            this.getView().setVisible(false,
                    new String[]{"procostdriver", "oprno", "processseq",
                            "oproperation", "workstation", "oprdescription"});
        }
    }

    /**
     * 设置制造工厂字段是否可见
     */
    private void setManuOrg() {
        // The manufacturing org field is shown only when an organisation is set and that
        // organisation has multiple factories enabled.
        String orgId = getModel().getDataEntity().getString("org.id");
        boolean enableMulFactory = orgId != null && OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
        //制造工厂的显示隐藏，受组织多工厂启用控制
        getView().setVisible(enableMulFactory, new String[]{"manuorg"});
    }

    /**
     * Unlike the other plugin's version, this method does not refresh, so its callers invoke
     * refresh after it. Exceptions are shown as error notifications and do not propagate.
     */
    private void doAlloc(List<Long> ids) {
        try {
            MfgFeeInnerCostcenterAllocService  service = new MfgFeeInnerCostcenterAllocService();
            MfgAllocResult allocResult = service.doAlloc(ids, getView().getFormShowParameter().getAppId(), null);
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }
}
