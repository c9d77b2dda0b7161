/*
 * Serves as the shared base for the manufacturing fee-allocation list pages. It blocks voucher
 * operations on bills that are not confirmed, and hides some columns when the list is opened under
 * app "sca". It builds import parameters from page-cache selections: cost account, accounting org,
 * manufacturing orgs, period and cost centers. When the org uses multiple factories, it narrows
 * the list by manufacturing org. It also reports allocation results, checks function permissions
 * and reads one background parameter. The page-cache keys "costaccount", "manuorg" and "period",
 * together with the inherited org and cost-center caches, are the state most methods read and
 * never write.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

import net.sf.json.JSONArray;

public class MfgAllocBaseListPlugin extends BaseOrgAndCostAccountListPlugin {
    public static final String closeBack_allocResult = "allocResult";
    public static final String closeBack_importResult = "importResult";

    /**
     * Permission item keys of the kind permItemCheck takes as permItemKey; each trailing comment
     * names the operation it guards.
     */
    public static final String PERMISSION_ALLOC = "80513208000000ac"; // 分配权限
    public static final String PERMISSION_UNCONFIRM = "1GPB1I7J+IT0"; // 反确认权限
    public static final String PERMISSION_CONFIRM = "4730fc9f000000ad"; // 确认权限

    /**
     * For the four voucher operations, every selected row must carry bill status "C", the status
     * the tip calls confirmed. Any other operation passes through after the parent handler.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        BeforeItemClickEvent event = evt;
        if ("previewvoucher".equals(event.getOperationKey())
                || "tracevoucher".equals(event.getOperationKey())
                || "deletevoucher".equals(event.getOperationKey())
                || "generatevoucher".equals(event.getOperationKey())) {
            // 判断单据是否已确认
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selRowCols = billList.getSelectedRows();
            for (ListSelectedRow row : selRowCols) {
                // Stops at the first unconfirmed row, so the user gets one tip and the whole click
                // is cancelled. An empty selection passes the check because the loop never runs.
                if (!StringUtils.equals("C", row.getBillStatus())) {
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，请选择已确认的单据。", "MfgAllocBaseListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        super.beforeCreateListColumns(beforeCreateListColumnsArgs);
        String appId = this.getView().getFormShowParameter().getAppId();
        // Only lists opened under app id "sca" lose the project, track number, lot and product
        // group columns; every other app keeps them.
        if ("sca".equals(appId)) {
            ListViewUtils.hiddenListColumn(beforeCreateListColumnsArgs, Sets.newHashSet("projectnumber.number", "tracknumber.number", "lot",
                    "productgroup.number", "productgroup.name"));
        }
    }

    /**
     * @description: 弹出分配报告页面
     */
    protected void openAllocReportPage(String taskname, String orgId, String accountId) {
        // Opens the report list in a new main tab with filters hidden, and passes the three
        // strings as custom params under the same names.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname", taskname);
        showParameter.getCustomParams().put("orgId", orgId);
        showParameter.getCustomParams().put("accountId", accountId);
        this.getView().showForm(showParameter);
    }

    /**
     * @description: 获取选中的单据id
     */
    protected List<Long> getSelectIds() {
        // Returns primary keys in selection order with duplicates dropped; for example, rows with
        // ids 5, 7, 5 give [5, 7]. The cast assumes the list's primary key is a Long.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> ids = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Long id = (Long) rows.get(i).getPrimaryKeyValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * @description: 封装页面导入dto
     */
    protected MfgFeeAllocImportParam getPageImportDto() {
        // Returns null right after showing a tip whenever a check fails, so every caller must test
        // for null. The checks run in this order: cost account cached, cost account valid for the
        // org, current period found, cached period matches, no manufacturing org closed, cost
        // centers mapped.
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        // 数据实体
        importDto.setEntityType(getBillEntityId());
        // 应用编码
        importDto.setAppnum(this.getView().getFormShowParameter().getAppId());

        //成本账簿
        if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgAllocBaseListPlugin_1", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        //获取页面缓存中已选择的核算组织
        List<Object> orgIds = this.getOrgCache();
        // Only the first cached accounting org feeds the DTO, while the cost-account combo below
        // is built from the whole org list.
        Long curOrgid = Long.valueOf(orgIds.get(0).toString());
        //已缓存的选择的成本账簿
        Long costaccount = Long.valueOf(getPageCache().get("costaccount"));
        //根据核算组织获取缓存的生产组织
        List<Long> manuorgs = getSelectManuOrg(curOrgid);

        //当前核算组织下的成本账簿
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIds);
        // The cached cost account must equal one combo value as a string. A stale cache left from
        // another org fails here with the same message as an empty one.
        boolean isExistCostaccount = false;
        for (ComboItem item : comboItems) {
            if (item.getValue().equals(getPageCache().get("costaccount"))) {
                isExistCostaccount = true;
                break;
            }
        }
        //当前待保存的成本账簿不存在当前核算组织下
        if (!isExistCostaccount) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgAllocBaseListPlugin_1", "macc-cad-formplugin", new Object[0]));
            return null;
        }

        importDto.setOrg(curOrgid);
        importDto.setCostaccount(costaccount);
        importDto.setManuorg(manuorgs);
        // 当前期间
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costaccount);
        // The current period is derived from the cost account alone, so a cost account with no
        // open period stops the import here.
        if (curPeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间获取失败。", "MfgAllocBaseListPlugin_2", "macc-cad-formplugin", new Object[0]));
            return null;
        }

        // The cached period is only compared, never used. An empty cache passes, and the DTO
        // always gets the current period. Example: cached "100" against current id "101" is
        // rejected.
        String periodId = this.getPageCache().get("period");
        if (StringUtils.isNotEmpty(periodId) && !periodId.equals(curPeriod.getString("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "MfgAllocBaseListPlugin_3", "macc-cad-formplugin", new Object[0]));
            return null;
        }

        importDto.setPeriod(curPeriod.getLong("id"));

        // 核算组织启用多工厂时
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(curOrgid);
        importDto.setEnableFactory(enableMulFactory);
        // Closing checks and the cost-center mapping apply only to multi-factory orgs; for other
        // orgs the DTO's cost center ids stay unset.
        if (enableMulFactory) {
            // 校验生产组织+成本账簿+当前期间是否已关账
            for (Long manuorgId : importDto.getManuorg()) {
                if (CostCloseAccountHelper.checkIsCloseAccount(importDto.getOrg(), manuorgId,
                        importDto.getCostaccount(), importDto.getPeriod())) {
                    String msg = String.format(ResManager.loadKDString("生产组织（%s）+成本账簿+当前期间已关账，不允许进行操作。",
                            "MfgAllocBaseListPlugin_4", "macc-cad-formplugin", new Object[0]),
                            getManuOrgName(importDto.getOrg(),manuorgId));
                    this.getView().showTipNotification(msg);
                    return null;
                }
            }


            List<Long> manuList;
            // 生产组织为空时，取当前用户有权限的所有生产组织
            if (manuorgs.isEmpty()) {
                manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(curOrgid, getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId());
            } else {
                // 生产组织不为空时，直接取所选生产组织
                manuList = new ArrayList<>(manuorgs);
            }

            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(curOrgid, manuList,
                    this.getView().getFormShowParameter().getAppId());
            // An empty mapping aborts rather than importing with no cost-center limit.
            if (CadEmptyUtils.isEmpty(centerIds)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前核算组织下未维护“成本中心”与“生产组织”的对应关系。", "MfgAllocBaseListPlugin_5", "macc-cad-formplugin", new Object[0]));
                return null;
            }
            importDto.setCostCenterIds(centerIds);
        }
        // 成本中心页面缓存，用于限制导入数据的分录成本中心
        List<Object> costCenterIds = getCostCenterCache();
        // The page's cost-center cache is kept separate from the mapped centers above; each cached
        // value is cast directly to Long.
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            Set<Long> set = costCenterIds.stream().map(id -> (Long) id).collect(Collectors.toSet());
            importDto.setImportCostCenterIds(set);
        }

        return importDto;
    }

    /**
     * @description: 封装页面导入dto, 并设置受益成本中心
     */
    protected MfgFeeAllocImportParam getPageImportDtoAndBenefCostCenter() {
        // Adds the benefiting cost centers read from the selected bills to the validated DTO, and
        // passes null straight through.
        MfgFeeAllocImportParam importDto = getPageImportDto();
        if (importDto == null) {
            return null;
        }

        String billEntityId = getBillEntityId();

        String benfCostCenterField = null;
        String parallelBenfCostCenterField = null;
        boolean auxProdAlloc = false;

        // Maps the bill entity to the field paths that hold its cost center. Any entity not listed
        // leaves the field null, and the DTO is returned unchanged.
        switch (billEntityId) {
            case "cad_nonprodalloc":
                benfCostCenterField = "entryentity.benefcostcenter.id";
                break;
            case "cad_basicalloc":
                benfCostCenterField = "entryentity.entrycostcenter.id";
                break;
            case "cad_auxprodalloc":
                auxProdAlloc = true;
                benfCostCenterField = "comentity.comsubentity.subcostcenter.id";
                parallelBenfCostCenterField = "parallelentity.parallelsubentity.parsubcostcenter.id";
                break;
            default:
                break;
        }
        // For the auxiliary entity, the selection becomes the two paths joined by a comma; for
        // other listed entities it is the single path.
        String selectFields = CadEmptyUtils.isEmpty(parallelBenfCostCenterField) ?
                benfCostCenterField : benfCostCenterField + "," + parallelBenfCostCenterField;
        if (CadEmptyUtils.isEmpty(selectFields)) {
            return importDto;
        }

        // Queries only the selected bill ids, giving one row per entry combination, so the HashSet
        // collapses repeated cost centers.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billEntityId,
                selectFields,
                new QFilter("id", "in", getSelectIds()).toArray());

        if (!CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
            HashSet<Long> benefCostCenterIds = new HashSet<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Long id = dynamicObject.getLong(benfCostCenterField);
                // A row whose main cost center is empty is skipped completely, including its
                // parallel cost center.
                if (CadEmptyUtils.isEmpty(id)) {
                    continue;
                }
                benefCostCenterIds.add(id);
                if (auxProdAlloc) {
                    if (CadEmptyUtils.isEmpty(Long.valueOf(dynamicObject.getLong(parallelBenfCostCenterField)))) {
                        continue;
                    }
                    benefCostCenterIds.add(dynamicObject.getLong(parallelBenfCostCenterField));
                }
            }
            // Sets the collection only when the query returned rows; otherwise the DTO keeps
            // whatever getPageImportDto left.
            importDto.setBenefCostCenterIds(benefCostCenterIds);
        }
        return importDto;
    }

    /**
     * @description: 导入dto封装成列表
     */
    protected List<MfgFeeAllocImportParam> wrapImportDto(MfgFeeAllocImportParam importDto) {
        // Wraps the single DTO in a mutable one-element list.
        List<MfgFeeAllocImportParam> importDtos = new ArrayList<>();
        importDtos.add(importDto);
        return importDtos;
    }

    /**
     * 从pageCache获取当前选择的缓存生产组织
     *
     * @param orgId 核算组织id
     */
    private List<Long> getSelectManuOrg(Long orgId) {
        List<Long> manuorg = null;
        // The "manuorg" cache holds a JSON array of longs. A missing value, an empty array or a
        // null first element such as "[null]" all count as no selection.
        String manuorgStr = getPageCache().get("manuorg");
        if (StringUtils.isNotEmpty(manuorgStr)) {
            manuorg = JSON.parseArray(manuorgStr, Long.class);
        }
        // 未选择生产组织时，取当前用户对核算组织有权限的所有生产组织
        if (manuorg == null || manuorg.size() == 0 || manuorg.get(0) == null) {
            // When nothing is selected, the result is every permitted production org's combo value
            // parsed to Long. The list is new on each call, so callers may modify it.
            manuorg = new ArrayList<>(16);
            for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId,
                    getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId())) {
                manuorg.add(Long.valueOf(item.getValue()));
            }
        }
        return manuorg;
    }

    /**
     * Finds the display caption by comparing combo values as strings, and returns an empty string
     * if the org is not in the user's permitted list.
     */
    private String getManuOrgName(Long orgId,Long manuOrg){
        for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId,
                getBillEntityId(),
                this.getView().getFormShowParameter().getAppId())) {
            if(item.getValue().equals(manuOrg.toString())){
               return item.getCaption().toString();
            }
        }
        return "";
    }

    /**
     * @description: 根据分配结果提示消息
     */
    public static void viewAllocResult(MfgAllocResult allocResult, IFormView view) {
        // Verify messages take precedence over the allocation status. A single message of at most
        // 50 characters shows as an error notification; otherwise all messages are joined with
        // CRLF in one message box, so three messages give three lines.
        if (allocResult.getVerifyMsgs() != null && !allocResult.getVerifyMsgs().isEmpty()) {
            if (allocResult.getVerifyMsgs().size() == 1 && allocResult.getVerifyMsgs().get(0).length() <= 50) {
                view.showErrorNotification(allocResult.getVerifyMsgs().get(0));
            } else {
                StringBuilder sb = new StringBuilder();
                allocResult.getVerifyMsgs().forEach(t -> sb.append(t).append("\r\n"));
                view.showMessage(sb.toString());
            }
        } else if (AllocResultEnum.ALLSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
            view.showSuccessNotification(ResManager.loadKDString("分配成功。", "MfgAllocBaseListPlugin_6", "macc-cad-formplugin", new Object[0]));
        } else if (AllocResultEnum.PartSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
            view.showTipNotification(ResManager.loadKDString("分配完毕，有部分单据分配失败，详情请点击分配报告查询。", "MfgAllocBaseListPlugin_7", "macc-cad-formplugin", new Object[0]));
        } else if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
            view.showErrorNotification(ResManager.loadKDString("分配失败，请点击“分配报告”查看详情。", "MfgAllocBaseListPlugin_8", "macc-cad-formplugin", new Object[0]));
        }
    }

    /**
     * 如果权限为true返回true，如果权限为false在页面给出提示，并供方法提前返回停止执行。
     *
     * @param type 权限类型String：import、alloc
     */
    public boolean permItemCheck(String type,String entityName, String permItemKey, String appId) {
        // tips stays null for any type other than "import" or "alloc".
        String tips = null;
        if (type.equals("import")) {
            tips = String.format(ResManager.loadKDString("没有“%s”的“导入”操作的功能权限。", "MfgAllocBaseListPlugin_18", "macc-cad-formplugin", new Object[0]),getTipsEntityName(entityName));
        } else if (type.equals("alloc")) {
            tips = String.format(ResManager.loadKDString("没有“%s”的“分配”操作的功能权限。", "MfgAllocBaseListPlugin_19", "macc-cad-formplugin", new Object[0]),getTipsEntityName(entityName));
        }
        List<Object> orgIds = this.getOrgCache();
        // A null org cache fails before any permission lookup, with its own tip.
        if (orgIds == null) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "MfgAllocBaseListPlugin_12", "macc-cad-formplugin", new Object[0]));
            return false;
        }
        // 已缓存的选择的核算组织
        Long orgId = Long.valueOf(orgIds.get(0).toString());
        // 获得当前用户id
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 当前用户单据对应权限项下的组织权限；
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityName, permItemKey);
        // Permission for all orgs returns at once; otherwise the first cached accounting org must
        // be in the user's permitted set.
        if (rs.hasAllOrgPerm()) {
            return true;
        }
        // 当前核算组织是当前用户对应权限项下的组织
        if (rs.getHasPermOrgs().contains(orgId)) {
            // 说明当前组织具备权限
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(tips, "MfgAllocBaseListPlugin_6", "MfgAllocBaseListPlugin_13", new Object[0]));
            return false;
        }
    }

    /**
     * Maps a bill entity id to its display name for the permission tip; any entity not matched
     * gets the last label.
     */
    private String getTipsEntityName(String entityName){
        if(entityName.equals("cad_basicalloc")){
            return ResManager.loadKDString("基本生产分配", "MfgAllocBaseListPlugin_14", "macc-cad-formplugin", new Object[0]);
        }else if (entityName.equals("cad_mfgfeeallocco")){
            return ResManager.loadKDString("成本中心内分配", "MfgAllocBaseListPlugin_15", "macc-cad-formplugin", new Object[0]);
        }else if (entityName.equals("cad_auxprodalloc")){
            return ResManager.loadKDString("辅助生产分配", "MfgAllocBaseListPlugin_16", "macc-cad-formplugin", new Object[0]);
        }else {
            return ResManager.loadKDString("非生产分配", "MfgAllocBaseListPlugin_17", "macc-cad-formplugin", new Object[0]);
        }
    }

    /**
     * Adds only the manufacturing-org filter to the list query, and adds nothing when that filter
     * is null.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 仅支持启用成本账簿生产组织过滤
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
    }

    /**
     * Reads the cache key as a JSON array and returns its first element as a Long; for example,
     * ["123"] gives 123. A missing key, an empty array or an empty first element give null.
     */
    protected Long getSelectOrgId(String key) {
        String orgId = getPageCache().get(key);
        if (CadEmptyUtils.isEmpty(orgId)) {
            return null;
        } else {
            JSONArray orgArr = JSONArray.fromObject(orgId);
            if (!orgArr.isEmpty()) {
                if (CadEmptyUtils.isEmpty(orgArr.getString(0))) {
                    return null;
                }
                return Long.valueOf(orgArr.getString(0));
            }
        }
        return null;
    }

    /**
     * A filter is built only when the org cache is present and the first org uses multiple
     * factories; otherwise null leaves the list unfiltered.
     */
    @Override
    protected QFilter getManuOrgQFilter() {
        // 仅支持启用成本账簿生产组织过滤
        QFilter manuOrgQf = null;
        List<Object> orgIdList = getOrgCache();
        if (orgIdList != null) {
            String orgId = String.valueOf(orgIdList.get(0));
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
            if (enableMultiFactory && !StringUtils.isEmpty(orgId)) {
                // 只有启动多工厂的时候才需要进行构造条件
                List<Long> userHasPermProOrgsByAccOrg = getSelectManuOrg(Long.parseLong(orgId));
                // 当前适用的生产组织为空时，仅查询生产组织为空（0）的单据
                if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                    // 同时包含生产组织为空（0）的单据
                    userHasPermProOrgsByAccOrg.add(0L);
                    manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                } else {
                    // With no applicable manufacturing org, only bills whose manuorg is 0 are
                    // listed.
                    manuOrgQf = new QFilter("manuorg", "=", 0L);
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * Reads the "disableInnerAutoAlloc" setting from cad_bgparam through the cache. A missing row
     * counts as TRUE; otherwise the stored boolean is returned.
     */
    public Boolean isDisableAutoAlloc() {
        QFilter filter = new QFilter("key", "=", "disableInnerAutoAlloc");
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", "value", new QFilter[]{filter});
        if (param == null) {
            return Boolean.TRUE;
        }
        return param.getBoolean("value");
    }
}
