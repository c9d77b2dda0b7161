/*
 * Blocks bill operations when the current accounting org, production org or cost account does not
 * allow them. beforeDoOperation reads the org, production org and cost account ids from the bill
 * and maps each operation key to its checks. Each check shows a notification and cancels the
 * operation on failure. The cost-account checks apply only to the entity ids in billEntitys.
 * Subclasses change which fields are read by reassigning the key fields or overriding their
 * getters.
 */
package kd.macc.cad.formplugin.base;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.PermitItemEnum;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PermissionBillPlugin extends AbstractBillPlugIn {

    /**
     * Property path of the accounting org on the bill; protected so subclasses can point it at
     * another field.
     */
    protected String orgKey = "org.id";

    /**
     * Property path of the production org; it is read only when the entity defines a "manuorg"
     * property.
     */
    protected String manuOrgKey = "manuorg.id";

    private static final String costAccountKey = "costaccount.id";

    /**
     * 需要判断操作权限的业务单据
     */
    private List<String> billEntitys = Lists.newArrayList(
            "cad_costobjectrule",
            "cad_costobject",
            "cad_plannedoutputbill",
            "cad_factnedoutputbill",
            "sca_resourceuse",
            "sca_matusecollect",
            "aca_matusecollect",
            "sca_workqtycollec",
            "sca_diycostdriver",
            "cad_mfgfeebill",
            "cad_costconfigplan",
            "cad_tracknumber_setting",
            "cad_plancost_setting");

    /**
     * Entity id used for permission lookups, metadata lookups and the cost-account query.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Localized form caption, inserted into the error and tip messages.
     */
    protected String getBillEntityName() {
        return getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String appId = getView().getFormShowParameter().getAppId();

        String orgId = getModel().getDataEntity().getString(getOrgKey());
        String costAccountId = getModel().getDataEntity().getString(getCostAccountKey());
        String manuOrgId = "";

        // Entities without a "manuorg" property keep manuOrgId empty, so the production-org
        // permission check is skipped.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(getBillEntityId());
        IDataEntityProperty manuorg = entityType.findProperty("manuorg");
        if(null != manuorg) {
            manuOrgId = getModel().getDataEntity().getString(getManuOrgKey());
        }

        // new and copy also check the elimin-price mode; save, delete, submit, unsubmit, audit and
        // unaudit also check the cost account; modify checks permission only.
        switch (operateKey) {
            case "new":
                //检查核算组织或生产组织是否有新增权限
                this.checkSpecificPermission(appId, orgId, manuOrgId, PermitItemEnum.ITEM_NEW, args);
                // The second check runs even if the first already cancelled, so two notifications
                // can appear.
                this.checkEliminPricePermission(costAccountId, args);
                break;

            case "copy":
                //检查核算组织或生产组织是否有复制权限
                this.checkSpecificPermission(appId, orgId, manuOrgId, PermitItemEnum.ITEM_COPY, args);
                this.checkEliminPricePermission(costAccountId, args);
                break;

            case "save":
                //检查核算组织或生产组织是否有保存权限
                this.checkSpecificPermission(appId, orgId, manuOrgId, PermitItemEnum.ITEM_SAVE, args);

                this.checkCostAccountPermission(costAccountId, args);

                break;

            case "modify":
                //检查核算组织或生产组织是否有修改权限
                this.checkSpecificPermission(appId, orgId, manuOrgId, PermitItemEnum.ITEM_MODIFY, args);

                break;

            case "delete":
                //检查核算组织或生产组织是否有删除权限
                this.checkSpecificPermission(appId, orgId, manuOrgId,
                        PermitItemEnum.ITEM_DELETE, args);

                this.checkCostAccountPermission(costAccountId, args);
                break;

            case "submit":
                //检查核算组织或生产组织是否有提交权限
                this.checkSpecificPermission(appId, orgId, manuOrgId,
                        PermitItemEnum.ITEM_SUBMIT, args);

                this.checkCostAccountPermission(costAccountId, args);

                break;

            case "unsubmit":
                //检查核算组织或生产组织是否有撤销权限
                this.checkSpecificPermission(appId, orgId, manuOrgId,
                        PermitItemEnum.ITEM_UNSUBMIT, args);

                this.checkCostAccountPermission(costAccountId, args);

                break;

            case "audit":
                //检查核算组织或生产组织是否有审核权限
                this.checkSpecificPermission(appId, orgId, manuOrgId,
                        PermitItemEnum.ITEM_AUDIT, args);

                this.checkCostAccountPermission(costAccountId, args);

                break;

            case "unaudit":
                //检查核算组织或生产组织是否有反审核权限
                this.checkSpecificPermission(appId, orgId, manuOrgId,
                        PermitItemEnum.ITEM_UNAUDIT, args);

                this.checkCostAccountPermission(costAccountId, args);

                break;

            // Any other operation key passes without checks.
            default:
                break;
        }
    }

    /**
     * 检查核算组织和生产组织是否有指定操作的权限
     */
    protected void checkSpecificPermission(String appId, String orgId, String manuOrgId,
                                           PermitItemEnum permitItem, BeforeDoOperationEventArgs args) {
        // The accounting org is checked first; a failure returns at once, so the production org is
        // not checked and only one error appears.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            //判断该核算组织是否有指定操作的权限
            boolean flag = PermissionHelper.checkPermission(appId, Long.parseLong(orgId),
                    getBillEntityId(), permitItem.getKey());

            if (!flag) {
                getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "该核算组织无“%1$s”的“%2$s”权限，请联系管理员。", "PermissionBillPlugin_2", "macc-cad-formplugin", new Object[0]),
                        this.getBillEntityName(), PermitItemEnum.getDesc(permitItem.getKey())));

                args.setCancel(true);
                return;
            }
        }

        // An empty production-org id skips this check, leaving the accounting-org result alone.
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            //判断该生产组织是否有指定操作的权限
            boolean flag = PermissionHelper.checkPermission(appId, Long.parseLong(manuOrgId),
                    getBillEntityId(), permitItem.getKey());

            if (!flag) {
                getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "该生产组织无“%1$s”的“%2$s”权限，请联系管理员。", "PermissionBillPlugin_3", "macc-cad-formplugin", new Object[0]),
                        this.getBillEntityName(), PermitItemEnum.getDesc(permitItem.getKey())));

                args.setCancel(true);
            }
        }
    }

    /**
     * 检查选中的成本账簿是否是剔除加价，剔除加价则不能新增单据
     */
    protected void checkEliminPricePermission(String costAccount, BeforeDoOperationEventArgs args) {
        // Bills outside billEntitys, and sca_diycostdriver, are never blocked by this check.
        if (!this.billEntitys.contains(getBillEntityId())) {
            return;
        }

        if ("sca_diycostdriver".equals(getBillEntityId())) {
            return;
        }

        // A bill with no cost account passes here; checkCostAccountPermission handles that case
        // separately.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            return;
        }

        // New and copy are cancelled only when the cost account is a group or corp-group cost
        // account and its elimin-price mode is on.
        if ((GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccount)) ||
                GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccount)))
                && GroupCostHelper.isEliminPrice(Long.parseLong(costAccount))) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString(
                            "集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿的“%1$s”不允许新增。", "PermissionBillPlugin_4", "macc-cad-formplugin", new Object[0]), this.getBillEntityName()));
            args.setCancel(true);
        }
    }

    /**
     * 检查是否操作当前成本账簿下的数据
     */
    protected void checkCostAccountPermission(String costAccount, BeforeDoOperationEventArgs args) {
        // Outside billEntitys no cost-account rule applies.
        if (!this.billEntitys.contains(getBillEntityId())) {
            return;
        }
        // An empty cost account always cancels, because none of the selected data can be matched
        // against it.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            getView()
                    .showTipNotification(ResManager.loadKDString(
                            "所选核算组织不存在“成本账簿”，不能操作。", "PermissionBillPlugin_5", "macc-cad-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // The query returns "billno" when the entity has it, otherwise "number" under the alias
        // billno, so the message below reads one column name.
        String selectField = "";
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.getBillEntityId());
        IDataEntityProperty billno = dataEntityType.findProperty("billno");
        if (null != billno) {
            selectField = ",billno";
        } else {
            IDataEntityProperty number = dataEntityType.findProperty("number");
            if (null != number) {
                selectField = ",number as billno";
            }
        }

        // Finds selected rows whose cost account differs from the current one or is null; rows
        // under the current account never match.
        FormOperate formOperate = (FormOperate) args.getSource();
        Object[] primaryKeyValues = formOperate.getListSelectedData().getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", primaryKeyValues);
        QFilter costAccountFilter = new QFilter(getCostAccountKey(), "!=",
                Long.parseLong(costAccount));
        costAccountFilter.or(getCostAccountKey(), "is null", null);
        filter.and(costAccountFilter);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getBillEntityId(), "id" + selectField, new QFilter[]{filter});
        // An empty result means every selected row is under the current cost account, so the
        // operation continues.
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            return;
        }

        List<Long> notModifyDatas = DynamicObjectHelper.getIdList(dynamicObjects, "id");
        // Example: three rows are selected and one mismatches. Only that row is dropped from the
        // selection, and the operation runs on the other two without cancelling.
        if (primaryKeyValues.length > notModifyDatas.size()) {
            //仅移除不属于当前成本账簿的数据
            formOperate.getListSelectedData().removeIf(e -> notModifyDatas
                    .contains(Long.parseLong(String.valueOf(e.getPrimaryKeyValue()))));
            return;
        }

        // When every selected row mismatches, their numbers are joined with "、" (for example
        // "A、B"), shown in one message, and the operation is cancelled.
        StringBuilder sb = new StringBuilder();
        dynamicObjects.forEach(e -> {
            String billno1 = e.getString("billno");
            if (CadEmptyUtils.isEmpty(sb.toString())) {
                sb.append(billno1);
            } else {
                sb.append("、").append(billno1);
            }
        });

        getView()
                .showTipNotification(String.format(ResManager.loadKDString(
                        "单据“编号：%s”不是当前成本账簿下的数据，不允许操作。", "PermissionBillPlugin_7", "macc-cad-formplugin", new Object[0]), sb.toString()));
        args.setCancel(true);
    }

    /**
     * beforeDoOperation and checkCostAccountPermission read fields through these getters, so
     * overriding them changes which bill fields are checked.
     */
    public String getManuOrgKey() {
        return manuOrgKey;
    }

    public String getOrgKey() {
        return orgKey;
    }

    public String getCostAccountKey() {
        return costAccountKey;
    }
}
