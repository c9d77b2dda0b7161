/*
 * Serves the list page for outsourced-resource standard rate price lists (entity cad_resourceout).
 * It gates toolbar actions, opens the dialogs for syncing cost types, purchase-pricing rules,
 * quick update, standard-cost update and effective-date update, runs auto-pricing as a background
 * service call with a progress window and a per-cost-type lock, and cuts short the expiry date of
 * priced rows. Every handler shares the currently chosen cost type id through the page cache key
 * "CostType". That key is written by filter initialisation, search clicks, setFilter and the lazy
 * default in getCacheCostType. Dialog and background results come back through closedCallBack,
 * matched on the action id given to each CloseCallBack; the auto-pricing result travels through
 * the page cache key "responseInfo".
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.PurPriceParamDto;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.PurPricingRuleHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * 功能简述:外协资源标准费率价目表列表插件
 *
 */
public class ResourceOutListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ResourceOutListPlugin.class);
    public static final String SPLIT_1 = "#";
    /**
     * 自动取价关闭按钮回调
     */
    private static final String closeBack_doPricing = "closeBack_doPricing";


    @Override
    public void registerListener(final EventObject e) {
        // The base class registers its own listeners first; adding the "bar_new" toolbar is what
        // lets beforeItemClick and itemClick receive clicks on its buttons.
        super.registerListener(e);
        this.addItemClickListeners("bar_new");
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        // The key is upper-cased, so these cases match whatever letter case the toolbar item uses,
        // unlike itemClick, which compares exact lower-case keys.
        String key = evt.getItemKey().toUpperCase();
        switch (key) {
            case "TBLNEW":
            case "TBLDEL":
            case "TBLSUBMIT":
            case "TBLUNSUBMIT":
            case "TBLCHECK":
            case "TBLUNAUDIT":
            case "TBLCOPY": {
                String tip = ResManager
                        .loadKDString("外协资源标准费率价目表", "ResourceOutListPlugin_18", "macc-cad-formplugin");
                // All editing buttons share one gate: the event, the current cost type (resolved
                // or defaulted through getCacheCostType, which may also write it to the cache) and
                // a title text go to PriceCommon.checkType.
                PriceCommon.checkType(this.getView(), evt, getCacheCostType(), tip);
                break;
            }
            case "SYNCOSTTYPE":
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "syncosttype":
                // Syncing cost types needs a permission check against the current user, this
                // entity and the form's app id; when the check returns false the click ends with
                // no further message from this method.
                if (!PriceCommon.isPermItemPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                        "cad_resourceout", "47156aff000000ac",
                        getView().getFormShowParameter().getAppId())) {
                    return;
                }
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // The selected rows go unchanged to the sync view; an empty selection is passed
                // through as it is.
                Util.openSyncCostTypeView(getView(), "cad_resourceout", rows);
                break;
            case "purpricingrule":
                showPurPricingRule();
                break;
            case "purpricing":
                doPurPricing();
                break;
            case "quickupdate":
                showQuickUpdateApply();
                break;
            case "autoprice":
                doAutoPrice();
                break;
            case "updateexpdate":
                updateExpdate();
                break;
            default:
                break;

        }
    }


    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "purPricingRule":
                String res = (String) closedCallBackEvent.getReturnData();
                // A notice appears only when the rule dialog returns exactly the string "success";
                // a null or any other value closes silently.
                if (res != null && res.equals("success")) {
                    this.getView().showSuccessNotification(ResManager
                            .loadKDString("采购取价规则保存成功。", "ResourceOutListPlugin_1", "macc-cad-formplugin"));

                }
                break;
            case "updateStandCostBack":
            case "updateEffDateBack":
                // Both update dialogs share one response: reload the list so the changed standard
                // costs or effective dates show.
                this.getView().invokeOperation("refresh");
                break;
            // 快速更新按钮回调事件
            case "closedcallback_quickupdate":
                // The quick-update dialog returns a map with "result" and "msg"; a missing map or
                // a missing result ends the callback with no message.
                HashMap<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                Object result = returnData.get("result");
                if (result == null) {
                    return;
                }
                String msg = (String) returnData.get("msg");
                // The result is compared through String.valueOf, so a non-string value whose text
                // is "success" also counts as success; anything else shows msg as an error.
                if ("success".equals(String.valueOf(result))) {
                    getView().showSuccessNotification(msg);
                } else {
                    getView().showErrorNotification(msg);
                }
                break;
            case closeBack_doPricing:
                // The loading mask is cleared before anything else, so it also goes away when no
                // result was stored.
                this.getView().hideLoading();
                BillList billList = (BillList) this.getControl("billlistap");
                // This is the JSON that the background task in doAutoPrice wrote to the page cache
                // after the service call finished.
                String responseInfo = this.getPageCache().get("responseInfo");//微服务返回结果信息
                logger.info("取价，取价结果信息：{}", responseInfo);
                if (CadEmptyUtils.isEmpty(responseInfo)) {
                    return;
                }
                Map<String, Object> resultMap = SerializationUtils.fromJsonString(responseInfo, Map.class);
                boolean status = (boolean) resultMap.get("status");
                boolean existFailedCalcRule = (boolean) resultMap.get("existFailedCalcRule");
                // When status is false, the service's errMsg is put into the error text, and the
                // count and failed-rule flags are not shown.
                if (!status) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("自动取价过程发生异常：%s。", "ResourceOutListPlugin_21",
                                    "macc-cad-formplugin"),
                            resultMap.get("errMsg")));
                } else {
                    // A missing count counts as 0. For example, count 0 shows "no matching data",
                    // and count 5 shows "imported 5 rows".
                    int count = resultMap.get("count") == null ? 0 : (int) resultMap.get("count");
                    if (count == 0) {
                        this.getView().showSuccessNotification(ResManager
                                .loadKDString("没有符合条件的数据。", "ResourceOutListPlugin_16",
                                        "macc-cad-formplugin"));
                    } else {
                        String tips = String.format(ResManager
                                .loadKDString("成功引入%1$s条数据。", "ResourceOutListPlugin_17",
                                        "macc-cad-formplugin"), count);
                        this.getView().showSuccessNotification(tips);
                    }
                    // Failed calculation-rule tips are shown as an error in addition to the
                    // success notice, so a partial success shows both.
                    if (existFailedCalcRule) {
                        this.getView().showErrorNotification(resultMap.get("failedCalcRuleTips").toString());
                    }

                }
                // The list reloads after every parsed result, success or failure; it is skipped
                // only when no response was cached.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    /**
     * 快速更新按钮
     */
    private void showQuickUpdateApply() {
        // getCacheCostType falls back to the first known cost type. If even that is empty, the
        // method only logs and returns, with no message to the user.
        String costtypeId = getCacheCostType();
        if (CadEmptyUtils.isEmpty(costtypeId)) {
            logger.info("无法获取到成本类型。");
            return;
        }

        Long costTypeId = Long.parseLong(costtypeId);
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "type");
        // Type "0" is refused as an accounting cost type, as the message says. A cost type that
        // cannot be loaded (null) is not refused here.
        if (costType != null && "0".equals(costType.getString("type"))) {
            getView().showTipNotification(ResManager
                    .loadKDString("该成本类型为核算成本，不能进行快速更新。", "ResourceOutListPlugin_2", "macc-cad-formplugin"));
            return;
        }

        List<Long> ids = getSelectedIds();
        if (CollectionUtils.isEmpty(ids)) {
            getView().showTipNotification(ResManager
                    .loadKDString("请选择至少一条外协资源标准费率价目表记录执行快速更新。",
                            "ResourceOutListPlugin_3", "macc-cad-formplugin"));
            return;
        }

        // "billNos" holds the numbers of selected rows whose billstatus is not "C". Any such row
        // blocks the update, and the dialog lists those numbers.
        Map<String, Set<Object>> resultMap = getResourcesByIds(ids);
        Set<Object> billNos = resultMap.get("billNos");
        if (!CadEmptyUtils.isEmpty(billNos)) {
            String content = String.format(ResManager
                            .loadKDString("以下单据未审核，请重新选择，单据编号为：%s。",
                                    "ResourceOutListPlugin_4", "macc-cad-formplugin"),
                    billNos);
            this.getView().showMessage(ResManager
                            .loadKDString("单据状态校验未通过。", "ResourceOutListPlugin_5",
                                    "macc-cad-formplugin"),
                    content, MessageTypes.Default);
            return;
        }

        Set<Object> resIds = resultMap.get("resIds");
        // The helper takes out of resIds every resource it finds referenced, so after this call
        // resIds itself holds only the unreferenced resources, the same set that comes back as
        // "resourcesByNoRef".
        Map<String, Set<Object>> resMap = getResourcesByNoRefAndMaterialsForResourcesByRef(costTypeId, resIds);
        // The update goes ahead only if at least one referenced material or one unreferenced
        // resource is left to update.
        if (resMap.get("matForResByRef").isEmpty() && resMap.get("resourcesByNoRef").isEmpty()) {
            getView().showTipNotification(ResManager
                    .loadKDString("没有需要更新的资源，无需更新。", "ResourceOutListPlugin_6",
                            "macc-cad-formplugin"));
            return;
        }

        //存在多个取价标准
        String matInfo = getMulPriceRule(ids);
        // A non-empty result is the number/name of a resource whose selected rows, with the same
        // material and auxiliary property, point to different pricing rules.
        if (!CadEmptyUtils.isEmpty(matInfo)) {
            getView()
                    .showTipNotification(String.format(
                                    ResManager
                                            .loadKDString("快速更新失败，“%s”指定了多种取价规则，请重选。",
                                                    "ResourceOutListPlugin_19",
                                                    "macc-cad-formplugin"), matInfo));
            return;
        }

        //工艺路线+工艺次序+工序+资源存在重复
        String mulMatKcInfo = getMulMatKcInfo(ids);
        // A non-empty result lists resources whose selected rows repeat the same route, process
        // sequence, operation and resource; such a selection is refused.
        if (!CadEmptyUtils.isEmpty(mulMatKcInfo)) {
            getView().showTipNotification(String.format(
                    ResManager
                            .loadKDString("快速更新失败，“%s”存在相同维度组合“资源+物料+辅助属性”。",
                                    "ResourceOutListPlugin_20",
                                    "macc-cad-formplugin"), mulMatKcInfo));
        } else {
            // The modal quick-update form gets the cost type, the selected ids and both resource
            // sets. "resourceMatByUseAuxp" is always an empty set here. Its answer comes back as
            // "closedcallback_quickupdate".
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_quickapplyupdate_md");
            formShowParameter.setCloseCallBack(
                    new CloseCallBack(this.getClass().getName(), "closedcallback_quickupdate"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("costtype", costtypeId);
            formShowParameter.setCustomParam("sourcePage", "resource");
            formShowParameter.setCustomParam("resourceformid", "cad_resourceout");
            formShowParameter.setCustomParam("ids", ids);
            formShowParameter.setCustomParam("resourceMatIds", resMap.get("matForResByRef"));
            formShowParameter.setCustomParam("resourcesByNoRef", resMap.get("resourcesByNoRef"));
            formShowParameter.setCustomParam("resourceMatByUseAuxp", new HashSet<>(1));
            formShowParameter.setStatus(OperationStatus.ADDNEW);

            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Splits the given resource ids into referenced and unreferenced for one cost type. A resource
     * counts as referenced when a type-A router uses it and the router's material has an audited
     * BOM setting marked isdowncalc and an enabled material record; it then leaves resIds and its
     * material is collected. Resources that the cost type's routers use only in non-A routers also
     * leave resIds. The map holds "resourcesByNoRef" (the mutated input set) and "matForResByRef".
     */
    private Map<String, Set<Object>> getResourcesByNoRefAndMaterialsForResourcesByRef(Long costType,
                                                                                      Set<Object> resIds) {
        Map<String, Set<Object>> resMap = new HashMap<>(16);
        Set<Object> materialsForResourcesByRef = new HashSet<>(10);
        Set<String> resources = new HashSet<>(10);
        Set<String> routerByRef = new HashSet<>(10);
        Set<String> bomByRef = new HashSet<>(10);
        // The data sets are declared before the try so the finally block can close all four, even
        // those never assigned.
        DataSet routers = null;
        DataSet routerSettings = null;
        DataSet bomSettings = null;
        DataSet materialsByNotUseAuxpty = null;
        try {
            // 外协资源被引用——工艺路线
            QFilter routerFilter = new QFilter("processentry.actentryentity.actresource", "in", resIds);
            QFilter processTypeFilter = new QFilter("processtype", "=", "A");
            // The first query takes every type-A router whose activity entries use one of the
            // resources, one row for each router and resource pair.
            routers = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_router",
                    "cad_router",
                    "id as routerid,processentry.actentryentity.actresource as resource,processentry.actentryentity"
                            + ".actresource.number as resourcenumber", new QFilter[]{routerFilter, processTypeFilter},
                    null);
            QFilter costTypeFilter = new QFilter("costtype", "=", costType);
            QFilter routerTypeFilter = new QFilter("routertype", "=", "A");
            QFilter statusFilter = new QFilter("status", "=", "C");
            // The second query reads the router settings of this cost type with routertype "A" and
            // status "C", flattened to one row per setting material.
            routerSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_routersetting",
                    "cad_routersetting",
                    "router,router.number as routernumber,materialentry.material as "
                            + "material,materialentry.material.number as matnumber",
                    new QFilter[]{costTypeFilter, routerTypeFilter, statusFilter}, null);
            QFilter isdowncalcFilter = new QFilter("isdowncalc", "=", "1");
            bomSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_bomsetting",
                    "cad_bomsetting",
                    "bom,bom.number bomnumber,material,material.number as matnumber",
                    new QFilter[]{costTypeFilter, statusFilter, isdowncalcFilter}, null);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Only enabled materials with status "C" are read; the "isuseauxpty" flag is carried
            // into the joined rows.
            materialsByNotUseAuxpty = QueryServiceHelper.queryDataSet("BaseCalcDataChangedHelper#bd_material",
                    "bd_material", "number as matnumber,masterid as materialid,isuseauxpty",
                    new QFilter[]{statusFilter, enableFilter}, null);
            // The left join keeps routers that have no setting, but their material is then null.
            // The later inner joins on material keep only rows whose material also has a BOM
            // setting and a material record, so such routers drop out.
            routers = routers
                    .join(routerSettings, JoinType.LEFT).on("routerid", "router")
                    .select(new String[]{"resource", "resourcenumber", "routernumber",
                            "material", "matnumber"}).finish()
                    .join(bomSettings, JoinType.INNER).on("material", "material")
                    .select(new String[]{"resource", "resourcenumber", "routernumber", "bomnumber",
                            "material", "matnumber"}).finish()
                    .join(materialsByNotUseAuxpty, JoinType.INNER).on("material", "materialid")
                    .select(new String[]{"resource", "resourcenumber", "routernumber", "bomnumber",
                            "material", "matnumber", "isuseauxpty"}).finish();
            while (routers.hasNext()) {
                Row row = routers.next();

                // Rows without a resource number are skipped, so they neither mark a resource as
                // referenced nor add a material.
                if (null == row.getString("resourcenumber")) {
                    continue;
                }
                if (resIds.contains(row.getLong("resource"))) {
                    // Removing the id from the caller's set is what marks the resource as
                    // referenced; anything still in resIds afterwards is treated as unreferenced.
                    resIds.remove(row.getLong("resource"));
                }
                materialsForResourcesByRef.add(row.getLong("material"));
                resources.add(row.getString("resourcenumber"));
                routerByRef.add(row.getString("routernumber"));
                bomByRef.add(row.getString("bomnumber"));
            }

            // 外协资源被引用——工艺路线（工序非A）
            List<Long> routerIds = new ArrayList<>(10);
            // Router ids are gathered from all status-"C" router settings of the cost type, with
            // no routertype filter, so non-A routers are included for the next check.
            DynamicObjectCollection routerEntrys = QueryServiceHelper.query("cad_routersetting",
                    "router", new QFilter[]{costTypeFilter, statusFilter});
            for (DynamicObject router : routerEntrys) {
                routerIds.add(router.getLong("router"));
            }
            Iterator<Object> iterator = resIds.iterator();
            // The explicit iterator lets entries be removed while looping, which a for-each loop
            // over the set would reject with a ConcurrentModificationException.
            while (iterator.hasNext()) {
                Object resId = iterator.next();
                if (isOnlyRefByNotAType(routerIds, resId)) {
                    iterator.remove();
                }
            }
            // The returned "resourcesByNoRef" is the same set object the caller passed in, not a
            // copy.
            resMap.put("resourcesByNoRef", resIds);
            resMap.put("matForResByRef", materialsForResourcesByRef);
            logger.info("资源快速更新-未被引用的资源：" + resIds);
            logger.info("资源快速更新-已被引用的资源：" + resources + "，引用的工艺路线："
                    + routerByRef + "，引用的成本BOM及成本BOM设置：" + bomByRef);
        } catch (Exception e) {
            logger.error("外协资源标准费率价目表快速更新-获取被引用的资源失败，失败原因：", e);
        } finally {
            DataSetUtils.colse(routers, routerSettings, bomSettings, materialsByNotUseAuxpty);
        }

        return resMap;
    }

    /**
     * 该资源是否仅被引用于非A类型工序
     *
     * @param resId
     * @param routerIds
     * @return
     */
    private boolean isOnlyRefByNotAType(List<Long> routerIds, Object resId) {

        // Both queries are limited to the given router ids and to routers whose activity entries
        // use this resource; only the processtype condition differs.
        QFilter idFilter = new QFilter("id", "in", routerIds);
        QFilter routerFilter = new QFilter("processentry.actentryentity.actresource",
                "=", Long.parseLong(resId.toString()));
        QFilter processAFilter = new QFilter("processtype", "=", "A");
        QFilter processBCFilter = new QFilter("processtype", "!=", "A");
        boolean existsA = QueryServiceHelper.exists("cad_router",
                new QFilter[]{idFilter, routerFilter, processAFilter});
        boolean existsBC = QueryServiceHelper.exists("cad_router",
                new QFilter[]{idFilter, routerFilter, processBCFilter});
        // True only when the resource appears in some non-A router and in no type-A router. For
        // example, used only in a B router gives true; used in both A and B gives false; used in
        // none gives false.
        if (!existsA && existsBC) {
            return true;
        }
        return false;
    }

    /**
     * 根据外协资源标准费率id获取外协资源
     *
     * @param ids
     * @return
     */
    private Map<String, Set<Object>> getResourcesByIds(List<Long> ids) {
        // One query reads resource id, billstatus and billno for the selected rows; "resIds" and
        // "billNos" are filled in a single pass.
        Map<String, Set<Object>> resMap = new HashMap<>(4);
        DynamicObjectCollection resourceDyoCol = QueryServiceHelper
                .query("cad_resourceout", "resource.id,billstatus,billno",
                        new QFilter[]{new QFilter("id", "in", ids)});
        Set<Object> resIds = new HashSet<>(ids.size());
        Set<Object> billNoIds = new HashSet<>(ids.size());
        resourceDyoCol.forEach(dyo -> {
            // Every selected row adds its resource, whatever its status; several rows for the same
            // resource collapse into one entry of the set.
            resIds.add(dyo.get("resource.id"));
            // Any billstatus other than "C" counts as unaudited and adds the bill number to the
            // blocking list.
            if (!"C".equals(dyo.getString("billstatus"))) {
                billNoIds.add(dyo.getString("billno"));
            }
        });
        resMap.put("resIds", resIds);
        resMap.put("billNos", billNoIds);
        return resMap;
    }

    /**
     * 获取勾选记录ID
     *
     * @return
     */
    private List<Long> getSelectedIds() {
        // Returns an empty list when nothing is selected. Primary keys are turned into Long
        // through their text form.
        List<Long> ids = new ArrayList<>(10);
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (!CollectionUtils.isEmpty(rows)) {
            rows.forEach(row -> {
                ids.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
            });
        }
        return ids;
    }

    /**
     * 获取缓存中的成本类型ID
     *
     * @return
     */
    private String getCurrCostTypeId() {

        // Unlike getCacheCostType, this reads the cache with no default. On empty it shows a tip
        // and returns "", so callers only have to test for empty.
        String costTypeId = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(costTypeId)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请填写“成本类型”。", "ResourceOutListPlugin_7", "macc-cad-formplugin"));
            return "";
        }

        return costTypeId;
    }

    private void doPurPricing() {
        // Purchase pricing runs as follows: check the cost type, build and validate the parameter,
        // take the cost-type mutex, map material keys to resources, update or create rate rows,
        // save them, and record the change.
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }

        DynamicObject costType =
                BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(costTypeId)),
                        "cad_costtype");
        // A cost type whose isuseversion flag is off is refused; a cost type missing from the
        // cache (null) is not refused here.
        if (costType != null && !costType.getBoolean("isuseversion")) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("成本类型未启用“卷算不按物料版本计算”，不能进行采购取价，请检查。",
                            "ResourceOutListPlugin_8", "macc-cad-formplugin"));
            return;
        }

        PurPriceParamDto param = wrapCommonParam(Long.valueOf(costTypeId));
        // When the helper's data check fails the method simply returns; it shows no message of its
        // own.
        boolean isPass = PurPricingRuleHelper.checkData(param);
        if (!isPass) {
            return;
        }

        // Takes an exclusive mutex named "pricing_res" on this cost type. A non-empty string means
        // the mutex was not acquired and is shown as the error.
        String lockErr = CalcMutexHelper.checkAndRequireXMutex("pricing_res",
                Collections.singleton(param.getCostTypeId()));
        if (StringUtils.isNotEmpty(lockErr)) {
            this.getView().showErrorNotification(lockErr);
            return;
        }

        // Once the mutex is held, every exit path, including early returns and exceptions, passes
        // through the finally block that releases it.
        try {
            Map<String, PurPriceParamDto> matWithPriceMap = null;
            if (matWithPriceMap == null || matWithPriceMap.isEmpty()) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("当前采购取价规则未查询到采购合同或采购订单数据。", "ResourceOutListPlugin_9", "macc-cad-formplugin"));
                return;
            }
            Set<Long> matIds = PurPricingRuleHelper.splitMatIds(matWithPriceMap, "#");
            DynamicObject ruleRes = PurPricingRuleHelper.getSinglePurPricingRule(param);
            Map<String, Long> resMatMap = getResToMatMap(ruleRes, matIds);
            if (resMatMap == null) {
                this.getView().showTipNotification(ResManager
                        .loadKDString(
                                "采购取价规则下，在“资源对应物料字段”中请选择相应的物料字段。",
                                "ResourceOutListPlugin_10", "macc-cad-formplugin"));
                return;
            }
            if (resMatMap.isEmpty()) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("没有查询到物料对应的资源。", "ResourceOutListPlugin_11",
                                "macc-cad-formplugin"));
                return;
            }
            Map<Long, DynamicObject> resRateMap = getResRateMap(param, resMatMap);
            List<DynamicObject> resRateList = new ArrayList<>(10);
            // The shared param is overwritten on each pass with this material's price and data
            // source; setDetailInfo later reads those current values.
            for (Map.Entry<String, PurPriceParamDto> matWithPrice : matWithPriceMap.entrySet()) {
                String matKey = matWithPrice.getKey();
                PurPriceParamDto purPriceParam = matWithPrice.getValue();
                param.setCurrMatPrice(purPriceParam.getCurrMatPrice());
                param.setCurrDataSrc(purPriceParam.getCurrDataSrc());

                Long resId = resMatMap.get(matKey);
                // A material key with no resource, or a resource id of 0, is skipped without
                // saving anything for it.
                if (resId == null || resId == 0) {
                    continue;
                }

                // A resource that already has a rate row in this cost type is updated in place;
                // otherwise a new rate row is built for it.
                DynamicObject currResRate = resRateMap.get(resId);
                if (currResRate == null) {
                    currResRate = generateNewResRate(param, resId);
                } else {
                    updateCurrResRateByMatPrice(currResRate, param);
                }
                // Every row, new or updated, is then marked with status "C" and the auditor and
                // time, replacing the "A" that new rows start with.
                fillBillInfo(currResRate, param);
                resRateList.add(currResRate);
            }
            if (!resRateList.isEmpty()) {
                Object[] result = SaveServiceHelper.save(resRateList.toArray(new DynamicObject[0]));

                // 记录实体*计算标准数据变更记录
                List<Object> successPks = new ArrayList<>(16);
                // Only entries returned as DynamicObject count as saved; their primary keys are
                // recorded as a calculation-data change under the operation key "doprice".
                for (Object obj : result) {
                    if (obj instanceof DynamicObject) {
                        successPks.add(((DynamicObject) obj).getPkValue());
                    }
                }
                String opKey = "doprice";
                logger.info("当前实体：cad_resourceout通过操作" + opKey + "变更数据条数：" + successPks.size());
                if (successPks.size() > 0) {
                    int size = RecordCalcDataChangeServiceHelper.recordCalcChangedData("cad_resourceout",
                            successPks, opKey);
                    logger.info("保存实体：cad_resourceout变更记录成功条数：" + size);
                }
                this.getView().showSuccessNotification(ResManager
                        .loadKDString("已取价到最新数据。", "ResourceOutListPlugin_12", "macc-cad-formplugin"));
                this.getView().invokeOperation("refresh");
            } else {
                this.getView().showTipNotification(ResManager
                        .loadKDString("没有查询到物料对应的资源。", "ResourceOutListPlugin_11",
                                "macc-cad-formplugin"));
            }
        } finally {
            CalcMutexHelper.releaseXMutex("pricing_res",
                    Collections.singleton(param.getCostTypeId()));
        }
    }

    /**
     * 采购取价成功后，更新资源费率表中与取价相关的属性字段
     *
     * @param resRate
     * @param param
     */
    private void fillBillInfo(DynamicObject resRate, PurPriceParamDto param) {
        // Runs after the rate values are set. It stamps data source, auditor, audit date and
        // status "C" onto the row from the current param.
        resRate.set("datasrc", param.getCurrDataSrc());
        resRate.set("auditor", param.getUserId());
        resRate.set("auditdate", param.getCurrTime());
        resRate.set("billstatus", "C");
    }

    /**
     * 给详细的属性字段设值
     *
     * @param resRate
     * @param param
     */
    private void setDetailInfo(DynamicObject resRate, PurPriceParamDto param) {
        // Element, subelement, calculation basis and unit come from the param; the price is then
        // placed according to the calcbasis just set.
        resRate.set("subelement", param.getSubelementId());
        resRate.set("element", param.getElementId());
        resRate.set("calcbasis", param.getCalcbasis());
        resRate.set("resourceunit", param.getResourceUnit());
        String calcbasis = resRate.getString("calcbasis");
        // With basis "001" the price goes to qty and amount is zeroed. With "002" or "003" it goes
        // to amount and qty is zeroed; for example, price 12.5 with "002" gives amount 12.5 and
        // qty 0. Any other basis leaves both fields untouched.
        if ("001".equals(calcbasis)) {
            resRate.set("qty", param.getCurrMatPrice());
            resRate.set("amount", BigDecimal.ZERO);
        } else if ("002".equals(calcbasis) || "003".equals(calcbasis)) {
            resRate.set("amount", param.getCurrMatPrice());
            resRate.set("qty", BigDecimal.ZERO);
        }
    }

    /**
     * 根据物料最新价格更新当前资源费率数据
     *
     * @param resRate
     * @param param
     */
    private void updateCurrResRateByMatPrice(DynamicObject resRate, PurPriceParamDto param) {
        // An existing row gets only the detail fields; bill number, cost type, currency and
        // creator stay as they were.
        setDetailInfo(resRate, param);
    }

    /**
     * 生成新的资源标准费率单据
     *
     * @param param
     * @param resId
     * @return
     */
    private DynamicObject generateNewResRate(PurPriceParamDto param, Long resId) {
        // The bill number comes from the coding rule of the target entity for this new object; the
        // row starts in status "A" with the param's cost type and currency.
        DynamicObject resRate = BusinessDataServiceHelper.newDynamicObject(param.getTargetEntity());
        String billno = CodeRuleServiceHelper.getNumber(param.getTargetEntity(), resRate, "");
        resRate.set("billno", billno);
        resRate.set("costtype", param.getCostTypeId());
        resRate.set("currency", param.getCurrencyId());
        resRate.set("billstatus", "A");
        resRate.set("resource", resId);
        setDetailInfo(resRate, param);
        resRate.set("creator", param.getUserId());
        resRate.set("createtime", param.getCurrTime());
        return resRate;
    }

    /**
     * 获取 key:物料id+版本+辅助属性   value:资源id
     *
     * @param ruleRes
     * @param matIds
     * @return
     */
    private Map<String, Long> getResToMatMap(DynamicObject ruleRes, Set<Long> matIds) {

        // The rule names which resource fields hold the material, its version and its auxiliary
        // property; the version and auxiliary fields are optional.
        String matField = ruleRes.getString("res_mat");
        String matVerField = ruleRes.getString("res_matversion");
        String matAuxptyField = ruleRes.getString("res_auxpty");
        // With no material field set, null is returned and the caller asks for the material field
        // to be chosen.
        if (StringUtils.isEmpty(matField)) {
            return null;
        }
        StringBuilder resFields = new StringBuilder("id");
        // The material's master id is aliased back to the field's own name, so
        // res.getLong(matField) reads the master id. For example, field "material" gives
        // "id,material.masterid AS material".
        resFields.append(",").append(matField).append(".masterid AS ").append(matField);
        if (StringUtils.isNotEmpty(matVerField)) {
            resFields.append(",").append(matVerField);
        }
        if (StringUtils.isNotEmpty(matAuxptyField)) {
            resFields.append(",").append(matAuxptyField);
        }
        QFilter resQF = getMpdmQf(matField, matIds);
        DynamicObjectCollection resources = null;
        try {
            resources = QueryServiceHelper.query("mpdm_resources", resFields.toString(), new QFilter[]{resQF});
        } catch (RuntimeException e) {
            logger.error("结构转换错误：", e);
            return null;
        }
        Map<String, Long> resMatMap = new HashMap<>(16);
        if (resources != null) {
            resources.forEach(res -> {
                StringBuilder matKey = new StringBuilder();
                // The key is "masterId#versionId#auxId", with 0 for any field the rule leaves
                // unset. For example, master 100, no version field and aux 7 give "100#0#7". A
                // later resource with the same key replaces the earlier one.
                matKey.append(res.getLong(matField))
                        .append("#").append(StringUtils.isNotEmpty(matVerField) ? res.getLong(matVerField) : 0)
                        .append("#").append(StringUtils.isNotEmpty(matAuxptyField) ? res.getLong(matAuxptyField) : 0);

                resMatMap.put(matKey.toString(), res.getLong("id"));
            });
        }
        return resMatMap;
    }

    protected QFilter getMpdmQf(String matField, Set<Long> matIds) {
        // 查询过滤条件 状态已审核，启用，资源在物料.masterid in()中.
        QFilter resQF = new QFilter("status", "=", "C");
        resQF.and(new QFilter("enable", "=", true));
        // Filters on the same master id that getResToMatMap puts into its keys, so only audited,
        // enabled resources linked to the priced materials come back.
        resQF.and(new QFilter(matField + ".masterid", "in", matIds));
        return resQF;
    }


    /**
     * 查询并返回已存在的标准费率数据Map， key:资源Id value:资源费率实体数据
     *
     * @param param
     * @param resMatMap
     * @return
     */
    private Map<Long, DynamicObject> getResRateMap(PurPriceParamDto param, Map<String, Long> resMatMap) {
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costtype", "=", param.getCostTypeId()));
        qfList.add(new QFilter("resource", "in", resMatMap.values()));
        // Only primary keys are queried first; the matching rows are then loaded in full so they
        // can be changed and saved.
        List<Object> resRateIds = QueryServiceHelper.queryPrimaryKeys(param.getTargetEntity(),
                qfList.toArray(new QFilter[]{}), null, -1);
        DynamicObject[] resRates = BusinessDataServiceHelper.load(resRateIds.toArray(),
                EntityMetadataCache.getDataEntityType(param.getTargetEntity()));
        Map<Long, DynamicObject> resAndResRateMap = new HashMap<>(16);
        if (resRates != null && resRates.length > 0) {
            for (int i = 0; i < resRates.length; i++) {
                // Keyed by resource id; if several rate rows in the cost type share a resource,
                // the last loaded one wins.
                resAndResRateMap.put(resRates[i].getLong("resource.id"), resRates[i]);
            }
        }
        return resAndResRateMap;
    }

    private PurPriceParamDto wrapCommonParam(Long costTypeId) {
        // Builds the shared context for one pricing run: cost type, current user, start time, rule
        // entity, target entity, view and the cost type's currency.
        PurPriceParamDto param = new PurPriceParamDto();
        // 必填参数
        param.setCostTypeId(costTypeId);
        param.setUserId(RequestContext.get().getCurrUserId());
        param.setCurrTime(new Date());
        param.setEntity("cad_purpricingrule_res");
        param.setTargetEntity("cad_resourceout");
        param.setView(getView());

        // 选填参数
        Long currencyId = PurPricingRuleHelper.getCostTypeCurrency(param.getCostTypeId());
        param.setCurrencyId(currencyId);
        return param;
    }


    private void showPurPricingRule() {
        // Needs the cost type from the cache (no default). Only simulated (analog) cost types may
        // carry purchase-pricing rules.
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }

        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId));
        if (!isAnalog) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("核算成本类型不能设置取价规则。", "ResourceOutListPlugin_13", "macc-cad-formplugin"));
            return;
        }

        BillShowParameter showParam = new BillShowParameter();
        showParam.setFormId("cad_purpricingrule_res");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("costtype", costTypeId);
        // The dialog's return value goes to closedCallBack under "purPricingRule", where only
        // "success" produces a notice.
        showParam.setCloseCallBack(new CloseCallBack(this, "purPricingRule"));
        this.getView().showForm(showParam);
    }


    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        // The cost type is first taken from the opened bill itself and only falls back to the
        // list's cached one, so an existing bill keeps its own cost type.
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        if (StringUtils.isEmpty(costTypeId)) {
            costTypeId = getCacheCostType();
        }
        e.getParameter().setCustomParam("CostType", costTypeId);
        // Bills of non-simulated cost types open in VIEW status, so they cannot be edited from
        // this list.
        if (!PriceCommon.isSimulatedCostType(costTypeId)) {
            e.getParameter().setStatus(OperationStatus.VIEW);
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists leave the filter as configured and do not seed the cached cost type.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String pageCacheCosttype = this.getPageCache().get("CostType");
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first common filter column whose field starts with "costtype." is rebuilt;
            // the loop stops after it.
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            listcomitem.clear();
            Long curOrgCostTypeId = BomRouterHelper.getCurOrgCostTypeId("1");

            List<ComboItem> costTypes = PriceCommon.getCostTypeComboItemList(this.getView()
                    .getFormShowParameter().getAppId());
            // With no cost types for this app the loop stops, leaving the column's options cleared
            // and the cache value unchanged.
            if (costTypes == null || costTypes.isEmpty()) {
                break;
            }
            commonFilterColumn.setComboItems(costTypes);
            ComboItem item = costTypes.get(0);
            commonFilterColumn.setMustInput(true);

            // The current organisation's cost type becomes the default only when the column has no
            // default yet; otherwise the first listed cost type is used. Either way the chosen
            // value is also kept for the page cache.
            if (commonFilterColumn.getDefValue() == null && !CadEmptyUtils.isEmpty(curOrgCostTypeId)) {
                commonFilterColumn.setDefaultValue(String.valueOf(curOrgCostTypeId));
                pageCacheCosttype = String.valueOf(curOrgCostTypeId);
            } else {
                commonFilterColumn.setDefaultValue(item.getValue());
                pageCacheCosttype = item.getValue();
            }
            break;
        }
        // Writing the chosen default to "CostType" lets button handlers and column setup use it
        // before any search is run.
        if (pageCacheCosttype != null) {
            this.getPageCache().put("CostType", pageCacheCosttype);
        }
    }

    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs o) {
        List<IListColumn> listColumns = o.getListColumns();
        for (IListColumn column : listColumns) {
            // Cost type name, bill number, resource number and resource name columns are frozen so
            // they stay visible while scrolling sideways.
            switch (column.toString()) {
                case "costtype.name":
                    column.setFixed(true);
                    break;
                case "billno":
                    column.setFixed(true);
                    break;
                case "resource.number":
                    column.setFixed(true);
                    break;
                case "resource.name":
                    column.setFixed(true);
                    break;
                default:
                    break;
            }
        }


        // Date columns are hidden according to the cost type cached at the time the columns are
        // built.
        PriceHelper.hideDate(this.getPageCache().get("CostType"), o);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // The cost-type F7 on the filter offers only the current app's cost types; when none are
        // found, a cost-type filter built for the app is used instead.
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            DynamicObjectCollection costTypes = PriceCommon.getCostTypes(AppIdHelper.getCurAppNum(this.getView()));
            if (!CadEmptyUtils.isEmpty(costTypes)) {
                Set<Long> costTypeIds = new HashSet<>(16);
                costTypes.forEach(s -> {
                    costTypeIds.add(s.getLong("id"));
                });
                e.addCustomQFilter(new QFilter("id", "in", costTypeIds));
            } else {
                e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(this.getView()));
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Values come from "customfilter" when present, otherwise from "schemefilter"; an empty
        // list leaves the cache as it is.
        if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            customfilter = customfilter != null ? customfilter : filterValues.get("schemefilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            String pageCacheCosttype = null;
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listValue = map.get("Value");
                List<Object> listFieldName = map.get("FieldName");
                // Field names and values are parallel lists. "costtype.id" takes the value at the
                // same index, while "costtype.name" takes the first entry of "Id" or "id". A later
                // match overrides an earlier one.
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("costtype.id") && !CadEmptyUtils.isEmpty(listValue)) {
                        pageCacheCosttype = (String) listValue.get(j);
                    } else if (listFieldName.get(j).equals("costtype.name")) {
                        List<Object> ids = map.get("Id");
                        ids = ids == null ? map.get("id") : ids;
                        if (!CadEmptyUtils.isEmpty(ids)) {
                            pageCacheCosttype = ids.get(0).toString();
                        }
                    }
                }
            }
            // The cache changes only when a cost type was found, so a search without a cost-type
            // condition keeps the previous choice.
            if (pageCacheCosttype != null) {
                this.getPageCache().put("CostType", pageCacheCosttype);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            // In the "aca" app the list shows only cost types of type "1"; the filter is added to
            // the same list that the loop below scans.
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }
        List<QFilter> filters = e.getQFilters();
        for (QFilter filter : filters) {
            // An equality filter on the cost type id is copied into the cache directly.
            if (filter.getProperty().equals("costtype.id") && filter.getCP().equals("=")) {
                this.getPageCache().put("CostType", filter.getValue().toString());
                continue;
            }
            if (filter.getProperty().equals("costtype.name") && filter.getCP().equals("=")) {
                QFilter qFilter = new QFilter("name", "=", filter.getValue());
                DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype",
                        "id,name", qFilter.toArray());
                // A cost-type name filter updates the cache only when exactly one cost type has
                // that name; zero or several matches leave the cache unchanged.
                if (costTypes != null && costTypes.size() == 1) {
                    this.getPageCache().put("CostType", ((DynamicObject) costTypes.get(0)).getString("id"));
                    continue;
                }
            }
        }
        // The expiry-date handling is applied to the same filter list after the cost type has been
        // read from it.
        PriceHelper.filterExpDate(filters);
        e.setOrderBy("resource.number asc,element.name asc,subelement.name asc");
    }

    /**
     * 获取当前选中的成本类型
     * @return
     */
    private String getCacheCostType() {
        // Reads the cached cost type; when empty, it falls back to the first cost type from
        // ElementRelationHelper and caches it, so later calls agree. It may still return null or
        // empty.
        String id = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = getDefualtSelectCostType();
            if (StringUtils.isNotEmpty(id)) {
                this.getPageCache().put("CostType", id);
            }
        }
        return id;
    }

    /**
     * 获取默认选中的成本类型
     */
    private String getDefualtSelectCostType() {

        DynamicObject[] costTypes = ElementRelationHelper.getCostTypes();
        if (costTypes == null || costTypes.length < 1) {
            return null;
        }

        // The first element of the returned array is taken as the default; its order is decided by
        // ElementRelationHelper.
        return String.valueOf(costTypes[0].getLong("id"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //aca应用下隐藏快速更新按钮
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            // In the "aca" app the quick-update button is hidden, together with the type "1"
            // filter added in setFilter.
            this.getView().setVisible(false, "quickupdate");
        }

        // Date data on the bound list is refreshed for the cost type cached at bind time.
        PriceHelper.updateDate((BillList) this.getControl("billlistap"),
                this.getPageCache().get("CostType"), "cad_resourceout");

    }

    private void doAutoPrice() {

        // Reads the cache directly, with no default; when no cost type is cached the click does
        // nothing.
        String costtypeId = this.getPageCache().get("CostType");
        if (costtypeId != null) {
            long costType = Long.parseLong(costtypeId);
            DynamicObject object = CostTypeHelper.getCostType(Long.valueOf(costType), "type");
            if ("0".equals(object.getString("type"))) {
                this.getView().showTipNotification(
                        ResManager
                                .loadKDString(
                                        "该成本类型为核算成本，不能进行自动取价。", "ResourceOutListPlugin_14",
                                        "macc-cad-formplugin"));
                return;
            }

            // The lock name includes the cost type, so two users pricing the same cost type
            // exclude each other while different cost types can be priced at once.
            DLock lock = DLock
                    .create("AutoPricing_cad_resourceout_" + costType, ResManager
                            .loadKDString("外协资源标准费率价目表取价锁", "ResourceOutListPlugin_22",
                                    "macc-cad-formplugin"));
            // tryLock does not wait; if another run holds the lock the user is told to retry and
            // nothing starts.
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                this.getView()
                        .showErrorNotification(
                                String
                                        .format(ResManager
                                                        .loadKDString("成本类型“%s”正在进行采购取价，请勿重复操作。",
                                                                "ResourceOutListPlugin_23",
                                                                "macc-cad-formplugin"),
                                                object.getString("name")));
                return;
            }

            List<Long> orgList = CostTypeHelper.getOrgByCostType(costType);
            // The account list is always empty here; orgs come from the cost type and the progress
            // id links the service's progress to this window.
            List<Long> accountList = new ArrayList<>(5);
            String progressId = UUID.randomUUID().toString();
            // The task runs under a progress window. The lock is closed in the task's finally
            // block, so it is released after the service returns or throws, not when this method
            // ends.
            ProgressHelper.excute(this.getView(), progressId,
                    ResManager
                            .loadKDString("取价", "ResourceOutListPlugin_15", "macc-cad-formplugin"), () -> {
                        Map<String, Object> result = new HashMap<>(16);
                        try {
                            // If the service call throws, the error is logged and result carries a
                            // failed status with the error text, which is still stored below.
                            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc",
                                    "cad", "AutoPricingService", "execute",
                                    new Object[]{"cad_resourceout", orgList, accountList,
                                            RequestContext.get().getCurrUserId(), costType,
                                            this.getView().getFormShowParameter().getAppId(), progressId});
                        } catch (Exception e) {
                            logger.error("调用微服务-取价报错：", e);
                            result.put("status", false);
                            result.put("existFailedCalcRule", false);
                            result.put("errMsg", e.getMessage());
                        } finally {
                            if (lock != null) {
                                lock.close();
                            }
                        }
                        logger.info("取价，count：{}", result.get("count"));
                        // The result is stored as JSON under "responseInfo" for closedCallBack to
                        // read when the progress window closes with closeBack_doPricing.
                        this.getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
                    }, new CloseCallBack(this.getClass().getName(), closeBack_doPricing));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "updatestandcost":
            case "updateeffdate":
                // Both operations open a modal dialog only when PriceHelper.checkOperation returns
                // true for the current cost type and operation key.
                if (PriceHelper
                        .checkOperation(e, this.getView(), "cad_resourceout", this.getPageCache().get("CostType"),
                                operateKey)) {
                    FormShowParameter parameter = new FormShowParameter();
                    // The operation key picks both the form ("cad_updatestandcost" or
                    // "cad_seteffectdate") and the matching callback id, so closedCallBack
                    // refreshes the list after either one.
                    parameter.setFormId("updatestandcost".equals(operateKey) ? "cad_updatestandcost"
                            : "cad_seteffectdate");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> map = new HashMap<>();
                    map.put("costtype", this.getPageCache().get("CostType"));
                    map.put("entityNum", "cad_resourceout");
                    map.put("ids", PriceHelper.getSelectIds(e));
                    parameter.setCustomParams(map);
                    parameter.setCloseCallBack(
                            new CloseCallBack(this,
                                    "updatestandcost".equals(operateKey) ? "updateStandCostBack" : "updateEffDateBack"));
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 同一外协资源是否指定同一取价规则
     *
     * @param ids
     * @return 返回资源编码/名称
     */
    private String getMulPriceRule(List<Long> ids) {
        // Rows are grouped by material@auxpty@resource. A group of two or more whose pricerule ids
        // differ gives the number/name of the resource where the second rule appears. For example,
        // rows (M1,A0,R5,rule1) and (M1,A0,R5,rule2) give "R5 number/R5 name".
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObjectCollection resOutPrices = QueryServiceHelper.query("cad_resourceout",
                "material,auxpty,resource,resource.number resourcenumber,resource.name resourcename,pricerule", filters);
        if (resOutPrices.isEmpty()) {
            return null;
        }
        //物料@辅助属性@资源
        Map<String, List<DynamicObject>> groups = new HashMap<>(resOutPrices.size());
        for (DynamicObject resOutPrice : resOutPrices) {

            String key = resOutPrice.getString("material") + "@" + resOutPrice.getString("auxpty") + "@"
                    + resOutPrice.getString("resource");
            groups.computeIfAbsent(key, p -> new ArrayList<>()).add(resOutPrice);
        }
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            if (!CadEmptyUtils.isEmpty(group.getValue()) && group.getValue().size() >= 2) {
                Set<Long> ruleIds = new HashSet<>(group.getValue().size());
                for (DynamicObject value : group.getValue()) {
                    ruleIds.add(value.getLong("pricerule"));
                    if (ruleIds.size() > 1) {
                        // Only the first conflict found is returned. HashMap iteration order
                        // decides which group is checked first, so with several conflicts which
                        // one is reported is not fixed.
                        return value.getString("resourcenumber") + "/" + value.getString("resourcename");
                    }
                }
            }
        }
        // Null means no conflict; it is also returned when the query finds no rows.
        return null;
    }

    /**
     * 工艺路线、工艺次序、工序、资源组合唯一
     *
     * @param ids
     * @return
     */
    private String getMulMatKcInfo(List<Long> ids) {
        // Rows are keyed by route@processseq@operationno@resource. The first row with a key is
        // remembered, and each later row with the same key adds its resource number/name to the
        // message, joined with "、".
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObjectCollection resOutPrices = QueryServiceHelper.query("cad_resourceout",
                "material,auxpty,route,processseq,operationno,resource,resource.number resourcenumber,"
                        + "resource.name resourcename,pricerule", filters);
        if (resOutPrices.isEmpty()) {
            return null;
        }
        // 记录已判断过的键
        Set<String> existMats = new HashSet<>(10);
        String msg = "";
        for (DynamicObject resOutPrice : resOutPrices) {
            // 工艺路线@工艺次序@工序@资源
            String key = resOutPrice.getString("route") + "@" + resOutPrice.getString("processseq") + "@"
                    + resOutPrice.getString("operationno") + "@" + resOutPrice.getString("resource");
            // A resource already named in the message is not added again. For example, three rows
            // with one key give a single "R5/Name" entry.
            if (existMats.add(key) || msg.contains(resOutPrice.getString("resourcenumber"))) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(msg)) {
                msg = resOutPrice.getString("resourcenumber") + "/" + resOutPrice.getString("resourcename");
            } else {
                msg += "、" + resOutPrice.getString("resourcenumber") + "/" + resOutPrice.getString("resourcename");
            }
        }

        // Returns "" when no key repeats; callers test for empty, so "" and null mean the same to
        // them.
        return msg;
    }

    private void updateExpdate() {
        // 存在取价标准的数据(除手工外)
        QFilter filter = new QFilter("pricerule", "!=", PriceRuleConstants.OUTRES_MANUALLY_ID);
        QFilter routeFilter = new QFilter("route", "is null", null);
        routeFilter.or(new QFilter("route", "=", 0L));
        QFilter dateFilter = new QFilter("effectdate", "<=", new Date());
        dateFilter.and(new QFilter("expdate", ">", new Date()));
        // Only the expdate field is loaded, since that is the only value changed and saved.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_resourceout", "expdate",
                new QFilter[]{filter, routeFilter, dateFilter});
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有可升级的数据。", "ResourceOutListPlugin_25", "macc-cad-formplugin"));
            return;
        }
        // Setting expdate to the start of today puts it at or before now, so these rows no longer
        // meet the "expdate > now" condition of this filter.
        Date dayStartTime = DateUtils.getDayStartTime(new Date());

        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("expdate", dayStartTime);
        }

        // update writes the changed expdate for all loaded rows in one call, and the success
        // notice follows with no check of the result.
        SaveServiceHelper.update(dynamicObjects);
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "ResourceOutListPlugin_24",
                "macc-cad-formplugin"));
    }
}
