/*
 * Drives the list page of product outsourcing standard price lists, keeping the selected cost type
 * in the page cache under "CostType". The filter panel, search clicks and list filters write that
 * key, and getCacheCostType fills it with a default when it is empty. Toolbar checks, the open
 * mode of bills, date columns, automatic pricing and quick update all read it. Automatic pricing
 * runs a dispatched service under a per-cost-type lock inside a progress task and stores the
 * result JSON under "responseInfo", which closedCallBack reads when the progress closes. Quick
 * update checks the selected rows (all audited, one price rule per keycolid, no repeated keycol)
 * before opening the quick-update form.
 */
package kd.macc.cad.formplugin.price;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

public class OutSourcePriceListPlugin extends AbstractListPlugin {

  private static final Log logger = LogFactory.getLog(OutSourcePriceListPlugin.class);

  /**
   * Action id of the close callback attached to the auto-pricing progress task; closedCallBack
   * matches it to read and show the pricing result.
   */
  private static final String closeBack_doPricing = "closeBack_doPricing";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Routes clicks on the "bar_new" toolbar to itemClick, which handles syncosttype, autoprice
    // and quickupdate.
    this.addItemClickListeners("bar_new");
  }

  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    // Keys are upper-cased before matching, so the case labels below are all upper case. Each
    // listed key runs PriceCommon.checkType against the cached cost type, which may first fill the
    // cache with a default.
    String key = evt.getItemKey().toUpperCase();
    switch (key) {
      case "TBLNEW":
      case "TBLDEL":
      case "TBLSUBMIT":
      case "TBLUNSUBMIT":
      case "TBLCHECK":
      case "TBLUNAUDIT":
      case "COPY":
        String tip = ResManager.loadKDString("产品委外标准价目表", "OutSourcePriceListPlugin_0",
            "macc-cad-formplugin");
        PriceCommon.checkType(this.getView(), evt, this.getCacheCostType(), tip);
      default:
      // nothing
    }
  }

  @Override
  public void beforeShowBill(BeforeShowBillFormEvent e) {
    // Takes the cost type from the bill being opened. When that yields nothing, the list's cached
    // cost type is used, so the bill form gets a CostType param whenever the list has one.
    String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(),
        e.getParameter().getPkId());
    if (StringUtils.isEmpty(costTypeId)) {
      costTypeId = this.getCacheCostType();
    }
    e.getParameter().setCustomParam("CostType", costTypeId);
    // Bills whose cost type is not simulated are opened in view status, whatever status was
    // requested.
    if (!PriceCommon.isSimulatedCostType(costTypeId)) {
      e.getParameter().setStatus(OperationStatus.VIEW);
    }
  }

  @Override
  public void filterContainerInit(FilterContainerInitArgs args) {
    super.filterContainerInit(args);
    // F7查找模式下不设置过滤条件
    ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
    // In lookup (F7) mode the filter panel and the cached cost type are left as they are.
    if (listShowParameter.isLookUp()) {
      return;
    }

    String pageCacheCosttype = this.getPageCache().get("CostType");
    for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
      CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
      String fieldName = commonFilterColumn.getFieldName();
      // Only the first common filter column whose field starts with "costtype." is handled; the
      // loop breaks after it whether or not items were found.
      if (!fieldName.startsWith("costtype.")) {
        continue;
      }
      List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
      // The existing items are cleared first, so if no cost types come back the column is left
      // with an empty list and the cache is not changed.
      listcomitem.clear();
      // 当前组织下的成本类型
      Long curOrgCostTypeId = BomRouterHelper.getCurOrgCostTypeId("1");
      List<ComboItem> costTypes =
          PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
      if (costTypes == null || costTypes.isEmpty()) {
        break;
      }
      commonFilterColumn.setComboItems(costTypes);
      ComboItem item = costTypes.get(0);
      commonFilterColumn.setMustInput(true);
      // The default is the current organisation's cost type only when the column has no default
      // yet and that id is non-empty. Otherwise the first combo item is used, even when a default
      // already exists. Example: no default and org cost type 123 gives default "123" and cache
      // "123".
      if (commonFilterColumn.getDefValue() == null && !CadEmptyUtils.isEmpty(curOrgCostTypeId)) {
        commonFilterColumn.setDefaultValue(String.valueOf(curOrgCostTypeId));
        pageCacheCosttype = String.valueOf(curOrgCostTypeId);
      } else {
        commonFilterColumn.setDefaultValue(item.getValue());
        pageCacheCosttype = item.getValue();
      }
      break;
    }
    // The cache is written only when a cost type was chosen above, so an earlier cached value
    // survives a panel with no cost type column.
    if (pageCacheCosttype != null) {
      this.getPageCache().put("CostType", pageCacheCosttype);
    }
  }

  @Override
  public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    super.filterContainerBeforeF7Select(e);
    String field = e.getFieldName();
    // Both the id and the name forms of the cost type filter limit the F7 list by the current app
    // and, when one is returned, by the base-data control filter.
    if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
      e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(this.getView()));

      QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
      if (baseDataFilter != null) {
        e.getQfilters().add(baseDataFilter);
      }
    }
  }

  @Override
  public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    super.filterContainerSearchClick(args);
    Map<String, List<Map<String, List<Object>>>> filterValues =
        args.getSearchClickEvent().getFilterValues();
    // The custom filter is read first; the scheme filter is used only when no custom filter entry
    // exists.
    if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
      List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
      customfilter = customfilter != null ? customfilter : filterValues.get("schemefilter");
      if (customfilter == null || customfilter.isEmpty()) {
        return;
      }
      String pageCacheCosttype = null;
      // Every field of every filter row is scanned and the last cost type match wins. For
      // costtype.id the value at the same index j is taken; for costtype.name the first entry of
      // the "Id" list (or "id" when "Id" is absent) is used.
      for (int i = 0; i < customfilter.size(); i++) {
        Map<String, List<Object>> map = customfilter.get(i);
        List<Object> listFieldName = map.get("FieldName");
        for (int j = 0; j < listFieldName.size(); j++) {
          if (listFieldName.get(j).equals("costtype.id")) {
            List<Object> listValue = map.get("Value");
            pageCacheCosttype = (String) listValue.get(j);
          } else if (listFieldName.get(j).equals("costtype.name")) {
            List<Object> ids = map.get("Id");
            if (ids == null) {
              ids = map.get("id");
            }
            if (!CadEmptyUtils.isEmpty(ids)) {
              pageCacheCosttype = ids.get(0).toString();
            }
          }
        }
      }
      if (pageCacheCosttype != null) {
        this.getPageCache().put("CostType", pageCacheCosttype);
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setFilter(SetFilterEvent e) {
    // In the aca app only cost types of type "1" are listed.
    if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
      e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
    }
    List<QFilter> filters = e.getQFilters();
    // Equality filters on the cost type update the cache. A name is resolved through cad_costtype
    // and used only when exactly one cost type has that name, so names shared by several cost
    // types leave the cache unchanged.
    for (QFilter filter : filters) {
      if (filter.getProperty().equals("costtype.id") && filter.getCP().equals("=")) {
        this.getPageCache().put("CostType", filter.getValue().toString());
        continue;
      }
      if (filter.getProperty().equals("costtype.name") && filter.getCP().equals("=")) {
        QFilter qFilter = new QFilter("name", "=", filter.getValue());
        DynamicObjectCollection costTypes =
            QueryServiceHelper.query("cad_costtype", "id,name", qFilter.toArray());
        if (costTypes != null && costTypes.size() == 1) {
          this.getPageCache().put("CostType", costTypes.get(0).getString("id"));
        }
      }
    }
    // The same filter list is passed on after the cost type scan, so the cache is updated before
    // PriceHelper.filterExpDate runs.
    PriceHelper.filterExpDate(filters);
    // Fixed sort order: bill number, then cost type name, then element and sub-element numbers of
    // the entries.
    e.setOrderBy("billno asc,costtype.name asc,entryentity.extelement.number asc,"
        + "entryentity.extsubelement.number asc");
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

    // Fills the display-only business control column for the rows now bound to the list.
    setBusinessCtrl();
    // aca应用下隐藏快速更新按钮
    if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
      this.getView().setVisible(false, new String[] {"quickupdate"});
    }
    // Uses the cached cost type, so it reflects whatever the filter events last stored.
    PriceHelper.updateDate((BillList) getControl("billlistap"),
        this.getPageCache().get("CostType"), "cad_outsourceprice");
  }

  @Override
  public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
    // 设置固定列与隐藏列
    List<IListColumn> listColumns = o.getListColumns();
    for (IListColumn column : listColumns) {
      // The column's string form is matched against field keys: the first four are pinned and the
      // next four hidden.
      String columnName = column.toString();
      switch (columnName) {
        case "costtype.name": // 成本类型
        case "billno": // 单据编号
        case "material.number": // 材料编码
        case "material.name": // 材料名称
          column.setFixed(true);
          break;
        case "businessctrl":
        case "matversion.name":
        case "auxpty":
        case "remark":
          column.setVisible(0);
          break;
        default:
          break;
      }
    }
    // 按成本类型隐藏日期列
    PriceHelper.hideDate(this.getPageCache().get("CostType"), o);
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    switch (evt.getItemKey()) {
      case "syncosttype":
        // 同步成本类型权限校验
        if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(),
            "cad_outsourceprice", "47156aff000000ac",
            this.getView().getFormShowParameter().getAppId())) {
          return;
        }
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // The selected rows are passed as they are; with none selected the sync view still
        // receives an empty collection.
        Util.openSyncCostTypeView(this.getView(), "cad_outsourceprice", rows);
        break;
      case "autoprice":
        doAutoPrice();
        break;
      case "quickupdate":
        showQuickUpdateApply();
        break;
      default:
        break;
    }
  }

  /**
   * Returns the cached cost type or, when that is empty, the first default cost type, caching it
   * only when it is non-empty; may return null.
   */
  private String getCacheCostType() {
    String id = this.getPageCache().get("CostType");
    if (StringUtils.isEmpty(id)) {
      id = getDefualtSelectCostType();
      if (StringUtils.isNotEmpty(id)) {
        this.getPageCache().put("CostType", id);
      }
    }
    return id;
  }

  private String getDefualtSelectCostType() {
    // The aca app takes its candidates from the mode cost types, other apps from the general cost
    // types.
    Boolean isAca = "aca".equals(this.getView().getFormShowParameter().getAppId());
    DynamicObject[] costTypes =
        isAca ? ElementRelationHelper.getModeCostTypes() : ElementRelationHelper.getCostTypes();
    if (costTypes == null || costTypes.length < 1) {
      return null;
    }
    // Only the first returned cost type is used as the default.
    return String.valueOf(costTypes[0].getLong("id"));
  }

  private void setBusinessCtrl() {
    BillList billList = (BillList) getControl("billlistap");
    // Covers all rows bound to the current list page, not only the selected ones; i counts rows in
    // the same order, so the third row is written at index 2.
    ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
    Map<Object, String> busCtrl = getBusinessCtrl(rows);
    // No rows means no map, so nothing is written.
    if (busCtrl == null)
      return;
    int i = 0;
    for (ListSelectedRow row : rows) {
      String id = row.getPrimaryKeyValue().toString();
      if (StringUtils.isNotEmpty(id) && busCtrl.containsKey(id)) {
        billList.setCellFieldValue("businessctrl", i, busCtrl.get(id));
      }
      i += 1;
    }
  }

  /**
   * Maps each price list id, as a string, to the localized "outsourceable" label when its material
   * has enableoutsource set. String keys let setBusinessCtrl look them up with the primary key's
   * toString.
   */
  private Map<Object, String> getBusinessCtrl(ListSelectedRowCollection rows) {
    if (rows == null || rows.isEmpty())
      return null;
    List<Object> ids = new ArrayList<>();
    for (ListSelectedRow row : rows) {
      ids.add(row.getPrimaryKeyValue());
    }
    QFilter filter = new QFilter("id", "in", ids);
    DynamicObjectCollection outSourcePrice = QueryServiceHelper.query("cad_outsourceprice",
        "id,material.enableoutsource enableoutsource", new QFilter[] {filter});
    Map<Object, String> map = new HashMap<>();
    String val = ResManager.loadKDString("可委外", "OutSourcePriceListPlugin_1",
        "macc-cad-formplugin");
    for (DynamicObject source : outSourcePrice) {
      if (source == null || !source.getBoolean("enableoutsource"))
        continue;
      map.put(source.getString("id"), val);
    }
    return map;
  }

  /**
   * 自动取价
   */
  private void doAutoPrice() {
    // With no cached cost type the click does nothing and shows no message.
    String costtypeId = this.getPageCache().get("CostType");
    if (costtypeId == null) {
      return;
    }
    long costType = Long.parseLong(costtypeId);
    DynamicObject object =
        CostTypeHelper.getCostType(costType, "type,name");
    String costTypeType = object.getString("type");
    // Cost types of type "0" are refused with a tip and no lock is taken.
    if ("0".equals(costTypeType)) {
      this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行自动取价。",
          "OutSourcePriceListPlugin_2", "macc-cad-formplugin"));
      return;
    }
    // 按成本类型加锁，防止重复取价
    DLock lock = DLock.create("AutoPricing_cad_outsourceprice_" + costType,
        ResManager.loadKDString("产品委外标准价目表取价锁", "OutSourcePriceListPlugin_3",
            "macc-cad-formplugin"));
    boolean isLocked = lock.tryLock();
    if (!isLocked) {
      this.getView().showErrorNotification(
          String.format(ResManager.loadKDString("成本类型“%s”正在进行采购取价，请勿重复操作。",
              "OutSourcePriceListPlugin_11", "macc-cad-formplugin"), object.getString("name")));
      return;
    }
    // The service receives the cost type's organisations and an empty account list.
    List<Long> orgList = CostTypeHelper.getOrgByCostType(costType);
    List<Long> accountList = new ArrayList<>(5);
    // The random progress id is shared by the progress display and the service call so the service
    // can report progress against it.
    String progressId = UUID.randomUUID().toString();

    // 调用微服务，进行取价业务
    ProgressHelper.excute(this.getView(), progressId,
        ResManager.loadKDString("取价", "OutSourcePriceListPlugin_12", "macc-cad-formplugin"),
        () -> {
          // Starts as an empty map; if the service call throws, the error is logged and a failed
          // status with its message is what gets cached.
          Map<String, Object> result = new HashMap<>(16);

          try {
            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad",
                "AutoPricingService", "execute",
                new Object[] {"cad_outsourceprice", orgList, accountList,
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
          // The result crosses from the task to closedCallBack through the page cache, serialized
          // as JSON.
          this.getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
        }, new CloseCallBack(this.getClass().getName(), closeBack_doPricing));
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    FormOperate formOperate = (FormOperate) e.getSource();
    String operateKey = formOperate.getOperateKey();
    switch (operateKey) {
      case "updatestandcost":
      case "updateeffdate":
        // Only when PriceHelper.checkOperation passes is the modal opened. It gets the cached cost
        // type, the entity number and the selected ids, and its callback id depends on the
        // operation.
        if (PriceHelper.checkOperation(e, this.getView(), "cad_outsourceprice",
            this.getPageCache().get("CostType"), operateKey)) {
          FormShowParameter parameter = new FormShowParameter();
          parameter.setFormId(
              "updatestandcost".equals(operateKey) ? "cad_updatestandcost" : "cad_seteffectdate");
          parameter.getOpenStyle().setShowType(ShowType.Modal);
          Map<String, Object> map = new HashMap<>();
          map.put("costtype", this.getPageCache().get("CostType"));
          map.put("entityNum", "cad_outsourceprice");
          map.put("ids", PriceHelper.getSelectIds(e));
          parameter.setCustomParams(map);
          parameter.setCloseCallBack(new CloseCallBack(this,
              "updatestandcost".equals(operateKey) ? "updateStandCostBack" : "updateEffDateBack"));
          this.getView().showForm(parameter);
        }
      default:
        // nothing
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    // Both modal callbacks just refresh the list; the pricing callback interprets the cached
    // result.
    switch (actionId) {
      case "updateStandCostBack":
      case "updateEffDateBack":
        this.getView().invokeOperation("refresh");
        break;
      case closeBack_doPricing:
        // Closes the loading mask of the progress task before the result is read.
        this.getView().hideLoading();
        BillList billList = (BillList) getControl("billlistap");
        String responseInfo = this.getPageCache().get("responseInfo");
        logger.info("取价，取价结果信息：{}", responseInfo);
        // An empty result shows nothing and skips the refresh.
        if (CadEmptyUtils.isEmpty(responseInfo)) {
          return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap =
            (Map<String, Object>) SerializationUtils.fromJsonString(responseInfo, Map.class);
        boolean status = (boolean) resultMap.get("status");
        boolean existFailedCalcRule = (boolean) resultMap.get("existFailedCalcRule");
        // A false status shows errMsg. Otherwise the imported count is shown, with a missing count
        // treated as 0, which gives the "no matching data" message.
        if (!status) {
          this.getView().showTipNotification(
              String.format(ResManager.loadKDString("自动取价过程发生异常：%s。",
                  "OutSourcePriceListPlugin_6", "macc-cad-formplugin"), resultMap.get("errMsg")));
        } else {
          int count = resultMap.get("count") == null ? 0 : (int) resultMap.get("count");
          if (count == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("没有符合条件的数据。",
                "OutSourcePriceListPlugin_4", "macc-cad-formplugin"));
          } else {
            String tips = String.format(ResManager.loadKDString("成功引入%1$s条数据。",
                "OutSourcePriceListPlugin_5", "macc-cad-formplugin"), count);
            this.getView().showSuccessNotification(tips);
          }
          // Failed calculation rules are reported as a separate error even when the pricing
          // succeeded.
          if (existFailedCalcRule) {
            this.getView().showErrorNotification(resultMap.get("failedCalcRuleTips").toString());
          }
        }
        // The list is refreshed after every non-empty result, success or failure.
        this.getView().invokeOperation("refresh");
        break;
      default:
        break;
    }
  }

  /**
   * 快速更新
   */
  private void showQuickUpdateApply() {
    String costtypeId = this.getPageCache().get("CostType");
    // Quick update needs a cached cost type whose type is not "0" and at least one selected row.
    if (CadEmptyUtils.isEmpty(costtypeId)) {
      return;
    }
    DynamicObject costType =
        CostTypeHelper.getCostType(Long.parseLong(costtypeId), "type");
    String costTypeType = costType.getString("type");
    if ("0".equals(costTypeType)) {
      this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行快速更新。",
          "OutSourcePriceListPlugin_7", "macc-cad-formplugin"));
      return;
    }
    BillList billList = (BillList) getControl("billlistap");
    ListSelectedRowCollection rows = billList.getSelectedRows();
    if (rows.isEmpty()) {
      return;
    }
    // 控制勾选行数据为已审核状态
    List<Long> ids = new ArrayList<>(10);
    for (ListSelectedRow row : rows) {
      // Primary keys are cast to Long, so the ids used below are numeric.
      ids.add((Long) row.getPrimaryKeyValue());
    }
    // Only rows in bill status "C" (audited) are returned.
    QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids),
        new QFilter("billstatus", "=", "C")};
    Set<Long> newIds = new HashSet<>(ids);
    DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_outsourceprice",
        "costtype,material,tracknumber", filters);
    // Compares audited rows with distinct selected ids. Example: 3 rows selected and 2 audited
    // gives 2 != 3, so the update stops with a tip.
    if (purPrices.size() != newIds.size()) {
      this.getView().showTipNotification(ResManager.loadKDString("快速更新失败，存在未审核的产品委外标准价目表。",
          "OutSourcePriceListPlugin_8", "macc-cad-formplugin"));
      return;
    }
    // 检验取价规则
    String matInfo = getMulPriceRule(ids);
    if (!CadEmptyUtils.isEmpty(matInfo)) {
      this.getView().showTipNotification(
          String.format(ResManager.loadKDString("快速更新失败，“%s”指定了多种取价规则。",
              "OutSourcePriceListPlugin_9", "macc-cad-formplugin"), matInfo));
      return;
    }
    // 检验“物料+辅助属性+配置号+跟踪号”存在重复
    String mulMatKcInfo = getMulMatKcInfo(ids);
    if (!CadEmptyUtils.isEmpty(mulMatKcInfo)) {
      this.getView()
          .showTipNotification(
              String.format(ResManager.loadKDString(
                  "快速更新失败，“%s”存在相同维度组合“物料+辅助属性+配置号+跟踪号”。", "OutSourcePriceListPlugin_10",
                  "macc-cad-formplugin"), mulMatKcInfo));
      return;
    }
    // When the background parameter "isAttTargetCostType" is "1", rows are split by tracking
    // number and a tab is opened for each part that is not empty. Example: ids [1,2,3] where only
    // 2 has tracknumber > 0 gives a tab for [1,3] and a tab for [2].
    String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
    if ("1".equals(isAttTargetCostType)) {
      QFilter idFilter = new QFilter("id", "in", ids);
      QFilter trcakFilter = new QFilter("tracknumber", ">", 0L);
      DynamicObjectCollection purPriceObjs = QueryServiceHelper.query("cad_outsourceprice", "id",
          new QFilter[] {idFilter, trcakFilter});
      List<Long> trackPriceIds = DynamicObjectHelper.getIdList(purPriceObjs, "id");
      // ids is changed in place, so the first tab gets only rows without a positive tracking
      // number.
      ids.removeAll(trackPriceIds);

      FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId("cad_quickapplyupdate");
      formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      // The cost type comes from the first audited row; the checks above make all rows audited,
      // and they were listed under the cached cost type.
      formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
      formShowParameter.setCustomParam("sourcePage", "outSource");
      formShowParameter.setCustomParam("ids", ids);
      formShowParameter.setStatus(OperationStatus.ADDNEW);
      if (!ids.isEmpty()) {
        this.getView().showForm(formShowParameter);
      }

      formShowParameter = new FormShowParameter();
      formShowParameter.setFormId("cad_quickapplyupdate");
      formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
      formShowParameter.setCustomParam("sourcePage", "outSource");
      formShowParameter.setCustomParam("ids", trackPriceIds);
      formShowParameter.setStatus(OperationStatus.ADDNEW);
      if (!trackPriceIds.isEmpty()) {
        this.getView().showForm(formShowParameter);
      }
    } else {
      FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId("cad_quickapplyupdate");
      formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
      formShowParameter.setCustomParam("sourcePage", "outSource");
      formShowParameter.setCustomParam("ids", ids);
      formShowParameter.setStatus(OperationStatus.ADDNEW);
      this.getView().showForm(formShowParameter);
    }
  }

  /**
   * 检验取价规则
   * 
   * @param ids 产品委外标准价目表ID集合
   * @return 返回异常的物料编号与名称
   */
  private String getMulPriceRule(List<Long> ids) {
    // Rows are grouped by keycolid. The first group holding two or more distinct pricerule values
    // returns the material as "number/name", taken from the row that added the second rule; if no
    // group does, the method returns null.
    QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
    DynamicObjectCollection outSources =
        QueryServiceHelper.query("cad_outsourceprice",
            "keycolid,material.number materialnumber,material.name materialname,pricerule", filters);
    if (outSources.isEmpty()) {
      return null;
    }
    Map<Long, List<DynamicObject>> groups = new HashMap<>(outSources.size());
    for (DynamicObject outSource : outSources) {
      groups.computeIfAbsent(outSource.getLong("keycolid"), p -> new ArrayList<>()).add(outSource);
    }
    for (Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
      if (CadEmptyUtils.isEmpty(group.getValue()) || group.getValue().size() < 2) {
        continue;
      }
      // Example: keycolid 7 with rows of pricerule 10 and 11 returns on the second row, naming
      // that row's material.
      Set<Long> ruleIds = new HashSet<>(group.getValue().size());
      for (DynamicObject value : group.getValue()) {
        ruleIds.add(value.getLong("pricerule"));
        if (ruleIds.size() > 1) {
          return value.getString("materialnumber") + "/" + value.getString("materialname");
        }
      }
    }
    return null;
  }

  /**
   * 执行校验“物料+辅助属性+配置号+跟踪号”存在重复
   * 
   * @param ids 产品委外标准价目表ID集合
   * @return 返回异常的物料编号与名称
   */
  private String getMulMatKcInfo(List<Long> ids) {
    // The first row with a given keycol passes. Each later row with a repeated keycol adds its
    // material once, joined by "、". If no keycol repeats, the result is an empty string, not null.
    QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
    DynamicObjectCollection purPrices =
        QueryServiceHelper.query("cad_outsourceprice",
            "keycol,material.number materialnumber,material.name materialname,pricerule", filters);
    if (purPrices.isEmpty()) {
      return null;
    }
    Set<String> existKeycols = new HashSet<>(10);
    String msg = "";
    for (DynamicObject purPrice : purPrices) {
      String keycol = purPrice.getString("keycol");
      if (existKeycols.add(keycol)) {
        continue;
      }
      // A material is added only once: if msg already contains its number, for example M1 when
      // keycols A,A,A all belong to material M1, the row is skipped. Keycols A,A,B,B for
      // M1,M1,M2,M2 give "M1/n1、M2/n2".
      if (msg.contains(purPrice.getString("materialnumber"))) {
        continue;
      }
      if (CadEmptyUtils.isEmpty(msg)) {
        msg = purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
      } else {
        msg += "、" + purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
      }
    }
    return msg;
  }
}
