/*
 * Backs a list of material range records (cad_aiautocalcmatrange), each tied to a cost type, with
 * toolbar actions routed through itemClick. The actions import identified materials, run a rolling
 * calculation on the selected rows, create a cost update bill from rows with status "2", open a
 * task report, and open the rolling settings. Import and settings read the cost type from the page
 * cache key "costtype", which filterContainerSearchClick writes, so a search with a cost type
 * filter must run before either works. The row actions read each selected row back from the entity
 * by primary key and send a request to AiCalcServiceHelper. A CustomApiResult with a null error
 * code counts as success, and the list is refreshed afterwards.
 */
package kd.macc.cad.formplugin.autocalc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.price.PriceCommon;
import kd.macc.cad.mservice.ai.AiCalcServiceHelper;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillRequest;
import kd.macc.cad.mservice.ai.dto.CostUpdateMaterialDTO;
import kd.macc.cad.mservice.ai.dto.MaterialIdentifyRequest;
import kd.macc.cad.mservice.ai.dto.MaterialListDTO;
import kd.macc.cad.mservice.ai.dto.RollingRequest;
import kd.macc.cad.mservice.ai.dto.RollingResultDTO;
import kd.macc.cad.mservice.ai.helper.AiCalcHelper;

/**
 * AI卷算物料范围 列表插件
 *
 * <p>支持成本类型过滤、导入、卷算、成本更新、查看报告和卷算设置。
 */
public class AiMaterialAutoCalcRangeListPlugin extends AbstractListPlugin {

    /**
     * Records failures that are either swallowed or shown to the user only as a generic retry
     * message.
     */
    private static final Log LOG = LogFactory.getLog(AiMaterialAutoCalcRangeListPlugin.class);

    /**
     * Filter key read from the search arguments. COST_TYPE serves as the page cache key, the
     * custom parameter name for the settings form and the prefix that F7 field names are matched
     * against.
     */
    private static final String COST_TYPE_ID = "costtype.id";
    private static final String COST_TYPE = "costtype";

    /**
     * Toolbar item keys compared in itemClick. Each must equal the key configured on the
     * "toolbarap" toolbar, or its branch is never reached.
     */
    private static final String ITEM_CALCULATION = "rolling";
    private static final String ITEM_IMPORT = "sysimport";
    private static final String ITEM_OPEN_REPORT = "openreport";
    private static final String ITEM_ROLLING_SETTING = "rollingsetting";
    private static final String ITEM_COST_UPDATE = "costupdate";
    /** 标准成本卷算界面 -> 开启卷算 (cad_stdcalcnew) */
    private static final String ITEM_CALC_ID = "4730fc9f000025ae";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets clicks on the items of the "toolbarap" toolbar reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    // ========== 事件处理 ==========

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The cost type value comes from the filter key "costtype.id" of the search that was just
        // run.
        Object costTypeId = args.getFilterValue(COST_TYPE_ID);
        if (costTypeId != null) {
            // Every search overwrites the cache. A cleared filter stores an empty string instead
            // of leaving the previous id behind, and getCostTypeId reads that as no cost type.
            this.getPageCache().put(COST_TYPE, String.valueOf(costTypeId));
        } else {
            this.getPageCache().put(COST_TYPE, "");
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String filterField = args.getFieldName();
        // Matching on the prefix covers any F7 field whose name starts with "costtype", such as
        // "costtype.id". The control filter from CostTypeHelper is narrowed to type "1" and then
        // added to the filters that the selector already has.
        if (filterField != null && filterField.startsWith(COST_TYPE)) {
            QFilter orgFilter = CostTypeHelper.getCtrlBaseDataFilter();
            orgFilter.and("type", "=", "1");
            args.getQfilters().add(orgFilter);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // The selection is read once, before dispatching. Import and the settings form ignore it.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();

        // Keys not listed here fall to default and are left to the base class.
        switch (evt.getItemKey()) {
            case ITEM_IMPORT:
                doImport();
                break;
            case ITEM_CALCULATION:
                doCalculation(rows);
                break;
            case ITEM_COST_UPDATE:
                doCostUpdate(rows);
                break;
            case ITEM_OPEN_REPORT:
                doOpenReport(rows);
                break;
            case ITEM_ROLLING_SETTING:
                doOpenRollingSetting();
                break;
            default:
                break;
        }
    }

    // ========== 导入 ==========

    private void doImport() {
        // Import needs a cost type from the last search. It doesn't use the selected rows at all.
        Long costTypeId = getCostTypeId();
        if (costTypeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择成本类型。", "AiMaterialAutoCalcRangeListPlugin_1",
                    "macc-cad-formplugin"));
            return;
        }

        // Permission is checked after the cost type and before anything is shown or requested.
        if (!checkPerm("cad_autocalcmatrange", "47156aff000000ac")) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "无\"自动卷算物料范围\"的\"新增\"权限，请联系管理员。",
                    "AiMaterialAutoCalcRangeListPlugin_2", "macc-cad-formplugin"));
            return;
        }

        // The finally block below always hides this mask and refreshes the list, even when the
        // service call throws.
        this.getView().showLoading(new LocaleString());
        try {
            MaterialIdentifyRequest request = new MaterialIdentifyRequest();
            request.setCostTypeId(costTypeId);

            // 查询卷算设置参数
            try {
                Map<String, Integer> setting = AiCalcHelper.queryRollingSetting(costTypeId);
                if (setting != null) {
                    request.setBomDays(setting.get("bomDays"));
                    request.setMftDays(setting.get("mftDays"));
                }
            } catch (Exception e) {
                LOG.warn("查询卷算参数失败，使用默认值", e);
            }

            CustomApiResult<MaterialListDTO> result = AiCalcServiceHelper.identifyMaterials(request);
            String successMsg = "";
            // The count message is built only when there is no error code and data is present.
            // With a null error code but null data, handleResult shows an empty tip.
            if (result.getErrorCode() == null && result.getData() != null) {
                successMsg = String.format(ResManager.loadKDString(
                        "成功导入%1$s条数据。",
                        "AiMaterialAutoCalcRangeListPlugin_3", "macc-cad-formplugin"),
                        result.getData().getTotalCount());
            }
            // handleResult shows successMsg and refreshes, or shows the message that the service
            // returned.
            handleResult(result, successMsg);
        } catch (Exception e) {
            LOG.error("导入物料识别异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "操作失败，请稍后重试。",
                    "AiMaterialAutoCalcRangeListPlugin_err1", "macc-cad-formplugin"));
        } finally {
            this.getView().hideLoading();
            BillList bl = this.getControl("billlistap");
            bl.refresh();
        }
    }

    // ========== 卷算 ==========

    private void doCalculation(ListSelectedRowCollection rows) {
        // Checks run in order: empty selection, then the "开启卷算" permission on cad_stdcalcnew, then
        // the data checks after the query.
        if (CadEmptyUtils.isEmpty(rows)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择要卷算的数据。", "AiMaterialAutoCalcRangeListPlugin_4",
                    "macc-cad-formplugin"));
            return;
        }

        if (!checkPerm("cad_stdcalcnew", ITEM_CALC_ID)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "无\"标准成本卷算界面\"的\"开启卷算\"权限，请联系管理员。",
                    "AiMaterialAutoCalcRangeListPlugin_6", "macc-cad-formplugin"));
            return;
        }

        List<Object> allIds = new ArrayList<>();
        // The primary keys of the selected rows become the "in" filter for the query below.
        rows.forEach(row -> allIds.add(row.getPrimaryKeyValue()));

        // 一次查询获取 costTypeId 和 materials
        Long costTypeId = null;
        Set<Long> costTypeIds = new HashSet<>();
        List<Material> materials = new ArrayList<>();
        // One query reads the cost type and material of every selected row. If it throws, the
        // error is only logged and the checks below work on whatever was collected before the
        // failure.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "AiMaterialAutoCalcRangeListPlugin.doCalculation",
                "cad_aiautocalcmatrange",
                "id,costtype,material,auxpty,status",
                new QFilter[] { new QFilter("id", "in", allIds) }, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The first non-null cost type is kept for the request, and the set collects all
                // distinct ones. For example, rows with cost types 10, 10 and 20 give a set of
                // size 2, and the user gets the mixed-type tip.
                Object ct = row.get("costtype");
                if (ct != null) {
                    Long ctId = (Long) ct;
                    costTypeIds.add(ctId);
                    if (costTypeId == null) {
                        costTypeId = ctId;
                    }
                }
                // A Material is added for every row returned, whatever its status. The materials
                // list is therefore empty only when the query returned no rows.
                Material m = new Material();
                Object materialVal = row.get("material");
                Object auxptyVal = row.get("auxpty");
                // A null material or auxiliary property id becomes 0L, so the Material objects
                // never carry null ids.
                m.setMaterialId(materialVal != null ? (Long) materialVal : 0L);
                m.setMaterialAuxPropId(auxptyVal != null ? (Long) auxptyVal : 0L);
                materials.add(m);
            }
        } catch (Exception e) {
            LOG.error("查询选中行数据异常", e);
        }

        // 校验成本类型唯一性
        if (costTypeIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "所选数据包含多个成本类型，请选择同一成本类型的数据进行卷算。",
                    "AiMaterialAutoCalcRangeListPlugin_15", "macc-cad-formplugin"));
            return;
        }

        if (costTypeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "所选数据缺少成本类型信息。", "AiMaterialAutoCalcRangeListPlugin_5",
                    "macc-cad-formplugin"));
            return;
        }

        if (materials.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "所选数据中无未卷算的物料。", "AiMaterialAutoCalcRangeListPlugin_7",
                    "macc-cad-formplugin"));
            return;
        }

        this.getView().showLoading(new LocaleString());
        try {
            RollingRequest request = new RollingRequest();
            request.setCostTypeId(costTypeId);
            request.setMaterials(materials);

            CustomApiResult<RollingResultDTO> result = AiCalcServiceHelper.executeRolling(request);
            // successCount falls back to 0 when there is an error code or no data. The message is
            // always formatted but is shown only when the error code is null.
            int successCount = (result.getErrorCode() == null && result.getData() != null)
                    ? result.getData().getSuccessCount() : 0;
            handleResult(result, String.format(ResManager.loadKDString(
                    "卷算成功%1$s条数据。",
                    "AiMaterialAutoCalcRangeListPlugin_8", "macc-cad-formplugin"),
                    successCount));
        } catch (Exception e) {
            LOG.error("卷算执行异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "操作失败，请稍后重试。",
                    "AiMaterialAutoCalcRangeListPlugin_err2", "macc-cad-formplugin"));
        } finally {
            this.getView().hideLoading();
            BillList bl = this.getControl("billlistap");
            bl.refresh();
        }
    }

    // ========== 更新成本（创建成本更新申请单） ==========

    private void doCostUpdate(ListSelectedRowCollection rows) {
        // 前置校验：成本更新申请单的新增权限
        if (!PriceCommon.isPermItemPermission(
                Long.valueOf(RequestContext.get().getCurrUserId()),
                "cad_costupdatenew", "47156aff000000ac",
                this.getView().getFormShowParameter().getAppId())) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "无“更新申请单”的“新增”权限，请联系管理员。",
                    "TaskEditPlugin_56", "macc-cad-formplugin"));
            return;
        }

        if (CadEmptyUtils.isEmpty(rows)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择要更新的数据。",
                    "AiMaterialAutoCalcRangeListPlugin_cu1", "macc-cad-formplugin"));
            return;
        }

        // 获取选中行ID
        List<Object> allIds = new ArrayList<>();
        rows.forEach(row -> allIds.add(row.getPrimaryKeyValue()));

        // 一次查询获取 costTypeId + successIds
        Long costTypeId = null;
        Set<Long> costTypeIds = new HashSet<>();
        List<Long> successRowIds = new ArrayList<>();
        // Reads the id, cost type and status of the selected rows. Only rows that pass the status
        // test contribute ids and cost types.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "AiMaterialAutoCalcRangeListPlugin.doCostUpdate",
                "cad_aiautocalcmatrange",
                "id,costtype,status",
                new QFilter[] { new QFilter("id", "in", allIds) }, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The cost type comes from the successful rows, and they are checked for
                // uniqueness below as in doCalculation.
                // String.valueOf makes the compare work whether status comes back as a string or a
                // character. A null status becomes "null" and never matches, so only rows reading
                // "2" are sent.
                if ("2".equals(String.valueOf(row.get("status")))) {
                    // These ids drive everything that follows: the material query, the bill
                    // request and the write-back of the bill number.
                    successRowIds.add(row.getLong("id"));
                    Object ct = row.get("costtype");
                    if (ct != null) {
                        costTypeIds.add((Long) ct);
                        if (costTypeId == null) {
                            costTypeId = (Long) ct;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("查询选中行数据异常", e);
            // Unlike doCalculation, a failure in this query stops the action with an error message
            // instead of going on.
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "操作失败，请稍后重试。",
                    "AiMaterialAutoCalcRangeListPlugin_cu_err1", "macc-cad-formplugin"));
            return;
        }

        // Checks run in order: no qualifying rows, then mixed cost types, then a missing cost
        // type. A selection with no status "2" rows gets the first tip, even if its cost types
        // differ.
        if (successRowIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "所选数据中无卷算成功的物料。",
                    "AiMaterialAutoCalcRangeListPlugin_cu2", "macc-cad-formplugin"));
            return;
        }
        if (costTypeIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "所选数据包含多个成本类型，请选择同一成本类型的数据进行成本更新。",
                    "AiMaterialAutoCalcRangeListPlugin_cu7", "macc-cad-formplugin"));
            return;
        }
        if (costTypeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "所选数据缺少成本类型信息。",
                    "AiMaterialAutoCalcRangeListPlugin_cu3", "macc-cad-formplugin"));
            return;
        }

        // 构建物料列表（包含辅助属性）
        List<CostUpdateMaterialDTO> materials = new ArrayList<>();
        // A second query reads material and auxiliary property only for the qualifying rows. Here
        // null ids stay null, while doCalculation maps them to 0L.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "AiMaterialAutoCalcRangeListPlugin.doCostUpdate.matInfo",
                "cad_aiautocalcmatrange",
                "id,material,auxpty",
                new QFilter[] { new QFilter("id", "in", successRowIds) }, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                CostUpdateMaterialDTO mat = new CostUpdateMaterialDTO();
                Object materialVal = row.get("material");
                Object auxptyVal = row.get("auxpty");
                mat.setMaterialId(materialVal != null ? (Long) materialVal : null);
                mat.setAuxPropId(auxptyVal != null ? (Long) auxptyVal : null);
                materials.add(mat);
            }
        } catch (Exception e) {
            LOG.error("查询物料信息异常", e);
        }

        // 调用AI服务创建成本更新申请单
        this.getView().showLoading(new LocaleString());
        try {
            CostUpdateBillRequest billRequest = new CostUpdateBillRequest();
            billRequest.setCostTypeId(costTypeId);
            billRequest.setMaterials(materials);

            CustomApiResult<CostUpdateBillDTO> result =
                    AiCalcServiceHelper.createCostUpdateBill(billRequest);

            // Only a non-blank error code counts as failure here, so a code of "" or "  " is
            // treated as success. handleResult, by contrast, checks for null only.
            if (result.getErrorCode() != null && result.getErrorCode().trim().length() > 0) {
                this.getView().showErrorNotification(result.getMessage());
                return;
            }

            // The bill number stays "" when no data comes back, and that empty value is then
            // written to the records and shown in the tip.
            String billNo = "";
            if (result.getData() != null) {
                billNo = result.getData().getBillNo();
            }

            // 保存申请单号到源数据的costupdatenum字段
            DynamicObject[] rangeRecords = BusinessDataServiceHelper.load(
                    "cad_aiautocalcmatrange",
                    "id,costupdatenum",
                    new QFilter[] { new QFilter("id", "in", successRowIds) }, null);
            if (rangeRecords != null) {
                for (DynamicObject record : rangeRecords) {
                    record.set("costupdatenum", billNo);
                }
                SaveServiceHelper.update(rangeRecords);
            }

            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "成本更新申请单创建成功，单号：%1$s。",
                    "AiMaterialAutoCalcRangeListPlugin_cu6", "macc-cad-formplugin"), billNo));

            BillList bl = this.getControl("billlistap");
            bl.refresh();

        } catch (Exception e) {
            LOG.error("创建成本更新申请单异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "操作失败，请稍后重试。",
                    "AiMaterialAutoCalcRangeListPlugin_cu_err2", "macc-cad-formplugin"));
        } finally {
            this.getView().hideLoading();
        }
    }

    // ========== 查看报告 ==========

    private void doOpenReport(ListSelectedRowCollection rows) {
        if (CadEmptyUtils.isEmpty(rows)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择要查看报告的数据。", "AiMaterialAutoCalcRangeListPlugin_12",
                    "macc-cad-formplugin"));
            return;
        }

        // The primary keys of the selected rows become the "in" filter for the task id query.
        List<Object> allIds = new ArrayList<>();
        rows.forEach(row -> allIds.add(row.getPrimaryKeyValue()));

        Long taskId = null;
        // The query has no ordering. The loop takes the first task id above zero and stops, so
        // with several selected rows only one report opens, and which one depends on the order the
        // rows come back in.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "AiMaterialAutoCalcRangeListPlugin.doOpenReport",
                "cad_aiautocalcmatrange",
                "id,taskid",
                new QFilter[] { new QFilter("id", "in", allIds) }, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object tid = row.get("taskid");
                if (tid != null && (Long) tid > 0) {
                    taskId = (Long) tid;
                    break;
                }
            }
        } catch (Exception e) {
            // A failed query leaves taskId null, which leads to the "not yet calculated" tip
            // below.
            LOG.error("查询taskid异常", e);
        }

        if (taskId == null || taskId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "所选数据尚未执行卷算，无法查看报告。", "AiMaterialAutoCalcRangeListPlugin_13",
                    "macc-cad-formplugin"));
            return;
        }

        // Opens the cad_calctaskrecord record whose primary key is the task id, in a new main tab,
        // with the caption "卷算报告".
        BillShowParameter param = new BillShowParameter();
        param.setFormId("cad_calctaskrecord");
        param.setPkId(taskId);
        param.setCaption(ResManager.loadKDString(
                "卷算报告", "AiMaterialAutoCalcRangeListPlugin_14",
                "macc-cad-formplugin"));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    // ========== 卷算设置 ==========

    private void doOpenRollingSetting() {
        // The settings form also depends on a prior search with a cost type filter.
        Long costTypeId = getCostTypeId();
        if (costTypeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择成本类型。", "AiMaterialAutoCalcRangeListPlugin_1",
                    "macc-cad-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_airollingsetting");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The cost type is passed to the modal form as a Long under the custom parameter
        // "costtype".
        fsp.setCustomParam(COST_TYPE, costTypeId);
        this.getView().showForm(fsp);
    }


    // ========== 通用工具方法 ==========

    protected String getBillEntityId() {
        // Returns the entity name of the list's data model. The cast requires the view to be an
        // IListView.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /** 从页面缓存获取成本类型ID */
    private Long getCostTypeId() {
        // Returns null for a missing, empty, zero or non-numeric cache value. For example, ""
        // gives null, "0" gives null, "abc" gives null and "123" gives 123L.
        String cached = this.getPageCache().get(COST_TYPE);
        if (CadEmptyUtils.isEmpty(cached)) {
            return null;
        }
        try {
            long id = Long.parseLong(cached);
            return (id == 0L) ? null : id;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void handleResult(CustomApiResult<?> result, String successMsg) {
        BillList billList = this.getControl("billlistap");
        // A null error code counts as success whether or not data is present. Any non-null code,
        // even a blank one, shows the service's message as an error.
        if (result.getErrorCode() == null) {
            this.getView().showTipNotification(successMsg);
            billList.refresh();
        } else {
            this.getView().showErrorNotification(result.getMessage());
        }
    }

    /** 从选中行构建物料列表 */
    private List<Material> buildMaterialList(ListSelectedRowCollection rows) {
        // Collects the primary keys of the selected rows and hands them to buildMaterialListByIds.
        // No selection gives an empty list without a query.
        if (CadEmptyUtils.isEmpty(rows)) {
            return new ArrayList<>();
        }
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getPrimaryKeyValue()));
        return buildMaterialListByIds(ids);
    }

    /** 通过ID列表查询物料信息，构建物料列表 */
    private List<Material> buildMaterialListByIds(List<Object> ids) {
        List<Material> materials = new ArrayList<>();
        if (CadEmptyUtils.isEmpty(ids)) {
            return materials;
        }
        // Maps each row the same way as doCalculation, with null ids becoming 0L. A query failure
        // is logged and returns the rows collected so far, possibly none, instead of throwing.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "AiMaterialAutoCalcRangeListPlugin.buildMaterialList",
                "cad_aiautocalcmatrange",
                "id,material,auxpty",
                new QFilter[] { new QFilter("id", "in", ids) }, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Material m = new Material();
                Object materialVal = row.get("material");
                Object auxptyVal = row.get("auxpty");
                m.setMaterialId(materialVal != null ? (Long) materialVal : 0L);
                m.setMaterialAuxPropId(auxptyVal != null ? (Long) auxptyVal : 0L);
                materials.add(m);
            }
        } catch (Exception e) {
            LOG.error("构建物料列表异常", e);
        }
        return materials;
    }

    /** 权限检查 */
    private boolean checkPerm(String entityNum, String itemId) {
        // Checks the current user's specific permission for the given entity and permission item
        // within the app of the current form. The user comes from RequestContext.getOrCreate.
        String appId = this.getView().getFormShowParameter().getAppId();
        return PermissionServiceHelper.hasSpecificPerm(
                RequestContext.getOrCreate().getCurrUserId(), appId, entityNum, itemId);
    }
}
