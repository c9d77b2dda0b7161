/*
 * Vets operations started from an accounting-organisation list before they run. beforeDoOperation
 * reads the app id plus the cached org and cost-account ids, reduces a cached org list to its
 * first entry, and then runs checks chosen by the operation key. checkSpecificPermission runs
 * first for most keys, and the later checks return early once continueOp is false, so a single
 * operation shows at most one notification. Each failing check shows a message, sets continueOp to
 * false and cancels the event; subclasses can read the flag through continueOperate.
 */
package kd.macc.cad.formplugin.base;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.PermitItemEnum;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 核算组织-列表插件基类
 * <p>
 * 1、列表权限判断
 */
public class PermissionListPlugin extends AbstractListPlugin {
    //核算组织缓存标识
    private final static String manuOrgCacheKey = "manuorg";
    /**
     * Page-cache key for the org id. The cost-account key below is used both to read the page
     * cache and as the bill field name in checkCostAccountPermission's query.
     */
    private final static String orgCacheKey = "org";
    private final static String costAccountCacheKey = "costaccount";
    /**
     * arrayToStr parses a cached value as a JSON list only if it starts with this prefix and is
     * longer than listMinLen, so an empty "[]" (length 2) is returned unchanged.
     */
    private String listKey = "[";
    private int listMinLen = 2;
    /**
     * Set to false by any failing check, and later checks test it first so they stay silent after
     * a cancel.
     */
    private boolean continueOp = true;  // 是否继续操作标识
    //需要成本账簿权限控制的表
    private List<String> billEntitys = Lists.newArrayList(new String[]{"cad_costobject", "cad_plannedoutputbill", "cad_factnedoutputbill", "sca_resourceuse",
            "sca_matusecollect", "aca_matusecollect", "sca_workqtycollec", "sca_diycostdriver", "cad_mfgfeebill", "cad_costconfigplan",
            "cad_mfgfeebill", "cad_nonprodalloc", "cad_auxprodalloc", "cad_basicalloc", "cad_mfgfeeallocco"});

    /**
     * The list model's entity name serves as the permission target, as the key for the billEntitys
     * lookup and as the entity queried in checkCostAccountPermission.
     */
    protected String getBillEntityId() {
        return ((IListView) this.getView()).getListModel()
                .getDataEntityType().getName();
    }

    /**
     * Strips the localized word for "list" from the caption, so a caption such as "X列表" gives "X"
     * for use in messages.
     */
    protected String getBillEntityName() {
        return ((IListView) this.getView()).getFormShowParameter()
                .getCaption().replaceAll(ResManager.loadKDString("列表", "PermissionListPlugin_0", "macc-cad-formplugin", new Object[0]), "");
    }

    /**
     * Decides the checks per operation before the platform runs it; cancelling args stops the
     * operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        // The cached org may be a serialized list after the list switches organisation; the next
        // lines read it and reduce it to a single id.
        String orgId = this.getPageCache().get(getOrgCacheKey());
        String costAccountId = this.getPageCache().get(getCostAccountCacheKey());
        orgId = arrayToStr(orgId);

        // new, copy and importdata add the group-cost-account block, importcropdata needs the
        // eliminate-markup mode, and data-changing keys check that the selected rows belong to the
        // current cost account.
        switch (operateKey) {
            case "new":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_NEW, args);
                checkEliminPricePermission(costAccountId, args);
                break;
            case "copy":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_COPY, args);
                checkEliminPricePermission(costAccountId, args);
                break;
            case "modify":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_MODIFY, args);
                break;
            case "delete":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_DELETE, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "submit":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_SUBMIT, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "unsubmit":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNSUBMIT, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "audit":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_AUDIT, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "unaudit":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNAUDIT, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "importdata":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_MATALLOC_IMPORT, args);
                checkEliminPricePermission(costAccountId, args);
                break;
            case "allocation":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_ALLOCATION, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "op_confirm":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_CONFIRM, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "op_unconfirm":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNCONFIRM, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "generatevoucher":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_GENERATEVOUCHER, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "deletevoucher":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_DELETEVOUCHER, args);
                checkCostAccountPermission(costAccountId, args);
                break;
            case "importcropdata":
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_IMPORTCROPDATA, args);
                checkImpCropDataPermission(costAccountId, args);
                break;
            // disable and enable skip the org permission check and only check the cost account of
            // the selected rows.
            case "disable":
                checkCostAccountPermission(costAccountId, args);
                break;
            case "enable":
                checkCostAccountPermission(costAccountId, args);
                break;
            // Any other key, including ones not listed, needs only view permission.
            default:
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_VIEW, args);
                break;
        }
    }

    /**
     * An empty org id passes without a check. Otherwise the id must parse as a long, or
     * Long.parseLong throws NumberFormatException. On failure the message names the bill and the
     * permission item's description.
     */
    protected void checkSpecificPermission(String appId, String orgId, PermitItemEnum permitItem, BeforeDoOperationEventArgs args) {
        if (CadEmptyUtils.isEmpty(orgId) || PermissionHelper.checkPermission(appId, Long.parseLong(orgId),
                getBillEntityId(), permitItem.getKey())) {
            return;
        }
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("该核算组织无“%1$s”的“%2$s”权限。",
                "PermissionListPlugin_2", "macc-cad-formplugin", new Object[0]), getBillEntityName(), PermitItemEnum.getDesc(permitItem.getKey())));
        continueOp = false;
        args.setCancel(true);
    }

    /**
     * 集团成本账簿无法进行新增、复制、导入操作
     *
     * @param costAccount 成本账簿
     * @param args        操作事件
     */
    protected void checkEliminPricePermission(String costAccount, BeforeDoOperationEventArgs args) {
        // Applies only to entities in billEntitys and only when no earlier check has cancelled.
        if (!continueOp || !billEntitys.contains(getBillEntityId())) {
            return;
        }
        if ("sca_diycostdriver".equals(getBillEntityId())) {
            // 表：自定义费用标准单据 不需要管控 成本账簿权限
            return;
        }
        // An empty cost account passes; no group-account lookup is made.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            return;
        }
        // Blocks when the account is a group or corporate group cost account and that account is
        // in eliminate-markup pricing mode; either condition alone does not block.
        if ((GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccount)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccount)))
                && GroupCostHelper.isEliminPrice(Long.parseLong(costAccount))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿的“%1$s”不允许新增。",
                    "PermissionListPlugin_5", "macc-cad-formplugin", new Object[0]), getBillEntityName()
            ));
            continueOp = false;
            args.setCancel(true);
        }
    }

    /**
     * 引用法人核算组织数据
     *
     * @param costAccount 成本账簿
     * @param args        操作事件
     */
    protected void checkImpCropDataPermission(String costAccount, BeforeDoOperationEventArgs args) {
        // The test is the reverse of checkEliminPricePermission: "reference corporate data" is
        // cancelled unless the account is a group or corporate group account in eliminate-markup
        // mode.
        if (!continueOp) {
            return;
        }
        // An empty cost account lets the operation continue without a check.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            return;
        }
        if (!(GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccount)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccount)))
                || !GroupCostHelper.isEliminPrice(Long.parseLong(costAccount))
        ) {
            this.getView().showTipNotification(ResManager.loadKDString("非集团成本核算“剔除加价”模式，不需要执行“引用法人核算数据”。",
                    "PermissionListPlugin_6", "macc-cad-formplugin", new Object[0]));
            continueOp = false;
            args.setCancel(true);
        }
    }

    /**
     * 校验所选单据是否属于当前成本账簿
     *
     * @param costAccount 成本账簿
     * @param args        操作事件
     */
    protected void checkCostAccountPermission(String costAccount, BeforeDoOperationEventArgs args) {
        // Only whitelisted entities are checked, and nothing is checked after an earlier cancel.
        if (!continueOp || !billEntitys.contains(getBillEntityId())) {
            return;
        }
        // Unlike the other checks, a missing cost account cancels the operation instead of letting
        // it pass.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选核算组织不存在“成本账簿”，不能操作。",
                    "PermissionListPlugin_3", "macc-cad-formplugin", new Object[0]));
            continueOp = false;
            args.setCancel(true);
            return;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getBillEntityId());
        String selectField = "";
        // Picks the column shown in the message: billno if the entity has it, else number aliased
        // as billno, else no extra column.
        if (dataEntityType.findProperty("billno") != null) {
            selectField = ",billno";
        } else if (dataEntityType.findProperty("number") != null) {
            selectField = ",number as billno";
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        Object[] primaryKeyValues = formOperate.getListSelectedData().getPrimaryKeyValues();
        DynamicObjectCollection dynamicObjects;
        // Selects the chosen rows whose cost account is neither the current one nor 0, or is null.
        // These are rows of other accounts; 0 counts as unassigned and is allowed.
        QFilter filter = new QFilter("id", "in", primaryKeyValues);
        QFilter costAccountFilter = new QFilter(getCostAccountCacheKey(), "not in", new Long[]{Long.parseLong(costAccount), 0L});
        costAccountFilter.or(getCostAccountCacheKey(), "is null", null);
        filter.and(costAccountFilter);
        dynamicObjects = QueryServiceHelper.query(getBillEntityId(), "id" + selectField,
                new QFilter[]{filter});
        // No foreign rows means the whole selection may proceed.
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            return;
        }
        List<Long> notModifyDatas = DynamicObjectHelper.getIdList(dynamicObjects, "id");
        // With a mixed selection the foreign rows are dropped silently and the operation runs on
        // the rest. For example, 5 selected with 2 foreign leaves 3 selected. The operation is
        // cancelled only when every selected row is foreign.
        if (primaryKeyValues.length > notModifyDatas.size()) {
            //移除不属于当前成本账簿的数据
            formOperate.getListSelectedData().removeIf(t -> notModifyDatas.contains(Long.parseLong(String.valueOf(t.getPrimaryKeyValue()))));
            return;
        }
        // Joins the foreign bill numbers with "、" for the message, e.g. "B1、B2".
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String billno = dynamicObject.getString("billno");
            if (CadEmptyUtils.isEmpty(sb.toString())) {
                sb.append(billno);
            } else {
                sb.append("、").append(billno);
            }
        }
        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据“编号：%s”不是当前成本账簿下的数据，不允许操作。",
                "PermissionListPlugin_7", "macc-cad-formplugin", new Object[0]), sb.toString()));
        continueOp = false;
        args.setCancel(true);
    }

    /**
     * Returns the first element of a serialized list and passes any other value through unchanged.
     * For example, ["101","102"] gives "101", while "101" and null are returned as they are.
     */
    private String arrayToStr(String serialStr) {
        // 表单列表切换核算组织 会出现核算组织存在多个的情况  只取第一个核算组织
        if (StringUtils.isNotNull(serialStr) && serialStr.startsWith(listKey) && serialStr.length() > listMinLen) {
            List<String> list = SerializationUtils.fromJsonString(serialStr, List.class);
            serialStr = list.get(0);
        }
        return serialStr;
    }

    /**
     * Cache-key getters let subclasses read the same page-cache entries this class uses.
     */
    public String getManuOrgCacheKey() {
        return manuOrgCacheKey;
    }

    public String getOrgCacheKey() {
        return orgCacheKey;
    }

    public String getCostAccountCacheKey() {
        return costAccountCacheKey;
    }

    /**
     * Lets subclasses learn whether a check in this class cancelled the operation.
     */
    public boolean continueOperate() {
        return continueOp;
    }
}
