/*
 * Shared base for cost-setting list pages that keeps the currently selected cost type id in the
 * page cache under "costtype" and enforces rules based on it. filterContainerInit sets that value
 * from the default filter choice, and schemeSearch and filterContainerSearchClick overwrite it
 * when the user searches. beforeShowBill and beforeItemClick then read it: non-simulated cost
 * types open records in view status, and edit toolbar items are cancelled for them. afterBindData
 * fills the bizctrl column for each row from the subclass's getBizCtrl.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.price.PriceCommon;

/**
 * 成本设置列表插件基类
 *
 */
abstract class CadSettingBaseListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These are the edit items that beforeItemClick blocks for non-simulated cost types, so
        // they are registered here for every subclass.
        this.addItemClickListeners("tblnew");
        this.addItemClickListeners("tbldel");
        this.addItemClickListeners("tblsubmit");
        this.addItemClickListeners("tblunsubmit");
        this.addItemClickListeners("tblaudit");
        this.addItemClickListeners("tblunaudit");
        this.addItemClickListeners("tbldisable");
        this.addItemClickListeners("tblenable");
    }

    /*
     * 成本类型条件默认使用当前组织的成本类型，否则使用第一项
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Skipped in lookup mode, so no default is set and the cache is left alone when the list
        // serves as an F7 picker.
        if(listShowParameter.isLookUp()) return;// f7
        String pageCacheCosttype = null;
        for(FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first common filter column whose field starts with "costtype." is
            // processed, because every branch below ends in break.
            if(!fieldName.startsWith("costtype.")) continue;
            
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // The existing combo items are cleared before the check below, so with no usable cost
            // types the column is left empty and the cache is not written.
            listcomitem.clear();
            Long curOrgCostTypeId = BomRouterHelper.getCurOrgCostTypeId("1");
            List<ComboItem> costTypes = getCostTypeComboItemList();
            if(costTypes == null || costTypes.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可使用的成本类型。", "CadSettingBaseListPlugin_0", "macc-cad-formplugin"));
                break;
            }
            commonFilterColumn.setComboItems(costTypes);
            ComboItem item = costTypes.get(0);
            // The current org's cost type becomes the default only when the column has no default
            // yet; otherwise, including when a default already exists, the first sorted item
            // replaces it.
            if(commonFilterColumn.getDefValue() == null && !CadEmptyUtils.isEmpty(curOrgCostTypeId)){
                commonFilterColumn.setDefaultValue(String.valueOf(curOrgCostTypeId));
                pageCacheCosttype = String.valueOf(curOrgCostTypeId);
            }else{
                commonFilterColumn.setDefaultValue(item.getValue());
                pageCacheCosttype = item.getValue();
            }
            break;
        }
        if(pageCacheCosttype != null)this.getPageCache().put("costtype", pageCacheCosttype);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if("costtype.id".equals(field) || "costtype.name".equals(field)){
            // 过滤当前业务用的应用的成本类型
            e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(getView()));
            // 过滤当前用户的组织管控范围
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if(baseDataFilter != null){
            	e.getQfilters().add(baseDataFilter);
            }
        }
    }

    /**
     * 切换成本类型后，把临时选择的成本类型添加到pageCache，便于后续根据成本类型判断是模拟类型还是核算类型。
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The scheme filter is applied first, so a cost type from the custom filter takes
        // precedence by overwriting the cache afterward.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        schemeSearch(filterValues);
        if(!filterValues.containsKey("customfilter")) return;
        // 获取成本类型
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if(customfilter == null || customfilter.isEmpty()) return;
        String pageCacheCosttype = null;
        for(Map<String, List<Object>> map : customfilter){
            // A custom filter entry counts as the cost type only when one of its field names is
            // exactly "costtype.id".
            List<Object> names = map.get("FieldName");
            boolean isCost = false;
            for(Object name : names){
                if("costtype.id".equals(String.valueOf(name))){
                    isCost = true;
                    break;
                }
            }
            if(!isCost) continue;
            
            List<Object> vals = map.get("Value");
            // When the cost type entry has no values, the method returns and the cache keeps its
            // previous value.
            if(vals == null || vals.isEmpty()) return;
            pageCacheCosttype = String.valueOf(vals.get(0));
            break;
        }
        if(pageCacheCosttype != null)this.getPageCache().put("costtype", pageCacheCosttype);
    }

    /*
     * 当选择了筛选方案时，将该方案中的成本类型写入pageCache
     */
    protected void schemeSearch(Map<String, List<Map<String, List<Object>>>> filterValues) {
        List<Map<String, List<Object>>> filterMapList = filterValues.get("schemefilter");
        if(CadEmptyUtils.isEmpty(filterMapList))return;
        String pageCacheCosttype = null;
        // The loop does not break, so when several scheme entries name "costtype.name", the id
        // from the last one wins.
        for(Map<String, List<Object>> filterMap :filterMapList){
            List<Object> fieldName = filterMap.get("FieldName");
            // Only the first field name of each entry is compared, and it is matched against
            // "costtype.name" rather than "costtype.id".
            if(CadEmptyUtils.isEmpty(fieldName) || !"costtype.name".equals(fieldName.get(0))) continue;
            List<Object> ids = filterMap.get("Id");
            if(CadEmptyUtils.isEmpty(ids)) continue;
            pageCacheCosttype = ids.get(0).toString();
        }
        if(pageCacheCosttype != null)this.getPageCache().put("costtype", pageCacheCosttype);
    }

    /*
     * aca应用下只显示模拟类型成本类型的数据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        if("aca".equals(this.getView().getFormShowParameter().getAppId())) {
        	// Adds to the existing filters; under any other app the list is not restricted by cost
        	// type type.
        	e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }
    }

    /*
     * 获取所有的成本类型列表，返回的类型为ComboItem，成本类型名称做标题，成本类型id做value
     */
    protected List<ComboItem> getCostTypeComboItemList() {
        List<ComboItem> acctItems = new ArrayList<ComboItem>();
        String appNum = this.getView().getFormShowParameter().getAppId();
        DynamicObject[] costTypes = BomRouterHelper.getAllCostTypes(appNum);
        if (costTypes != null && costTypes.length > 0) {
        	// 有顺序要求
        	List<DynamicObject> costTypeList = Arrays.asList(costTypes);
        	// The sort order decides which item comes first, and filterContainerInit falls back to
        	// that first item as the default.
        	CostTypeHelper.sortByType(costTypeList);
        	
            for (DynamicObject costType : costTypeList) {
                // Under the sca app the cost type with CommonConstant.ACA_COST_TYPE_ID is left out
                // of the choices.
                if("sca".equals(appNum) && CommonConstant.ACA_COST_TYPE_ID.equals(costType.getLong("id"))) continue;
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(costType.getString("name")));
                item.setValue(costType.getString("id"));
                // Items already in the list are skipped, so repeated cost types do not produce
                // duplicate options.
                if (acctItems.contains(item)) {
                    continue;
                }
                acctItems.add(item);
            }
        }
        return acctItems;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The cost type saved on the record wins; the cache value is used only when the record has
        // none, for example a new bill.
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        if(StringUtils.isEmpty(costTypeId)) {
        	costTypeId = this.getPageCache().get("costtype");
        }
        if (StringUtils.isEmpty(costTypeId)) {
        	this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可使用的成本类型。", "CadSettingBaseListPlugin_0", "macc-cad-formplugin"));
        	e.setCancel(true);
        }else {
        	e.getParameter().setCustomParam("costtype", costTypeId);
        }
        // Once a cost type id is known, records of a non-simulated cost type open read-only;
        // cancelling above does not stop this check.
        if(costTypeId != null && !BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId))) {
        	e.getParameter().setStatus(OperationStatus.VIEW);// 切换为查看态
        }
    }
    
    /*
     * 设置业控数据，aca应用下隐藏快速更新
     */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setBizCtrl();
		String appId = this.getView().getFormShowParameter().getAppId();
		if ("aca".equals(appId)) {
			this.getView().setVisible(false, "quickupdate");
		}
	}

	private void setBizCtrl() {
		BillList billList = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
		// Null fields and entity are passed, so subclasses that override getBizCtrl supply their
		// own query.
		Map<Object, String> bizctrls = getBizCtrl(rows, null, null);
		// i tracks each row's position in the current list and is used as the cell row index, so
		// it must advance for every row, including skipped ones.
		int i = 0;
		for (ListSelectedRow row : rows) {
			String id = row.getPrimaryKeyValue().toString();
			if (StringUtils.isNotEmpty(id) && bizctrls.containsKey(id)) {
				billList.setCellFieldValue("bizctrl", i, bizctrls.get(id));
			}
			i += 1;
		}
	}

	/*
	 * 根据列表行查询物料信息生成业控数据
	 */
	protected Map<Object, String> getBizCtrl(ListSelectedRowCollection rows, String fields, String entity) {
		// Returns null instead of an empty map when there are no rows, fields or entity.
		if(CadEmptyUtils.isEmpty(rows) || StringUtils.isEmpty(fields) || StringUtils.isEmpty(entity)) return null;
		List<Object> ids = new ArrayList<>();
		for (ListSelectedRow row : rows)
			ids.add(row.getPrimaryKeyValue());
		QFilter filter = new QFilter("id", "in", ids);
		DynamicObjectCollection routers = QueryServiceHelper.query(entity, fields,
				new QFilter[] { filter });
		// Rows are looked up by primary key with an "in" filter, and BomRouterHelper.getMatBizCtrl
		// turns the queried rows into the map of row id to bizctrl text.
		return BomRouterHelper.getMatBizCtrl(routers);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String costType = this.getPageCache().get("costtype");
		// With no cost type in the cache, nothing is checked and every item click goes through.
		if(costType == null)return;
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "tblnew":
		case "tbldel":
		case "tblsubmit":
		case "tblunsubmit":
		case "tblaudit":
		case "tblunaudit":
		case "tbldisable":
		case "tblenable":
			if(!BomRouterHelper.isAnalogCostType(Long.valueOf(costType))) {
				// The caption of the current list is inserted into the message, so each subclass's
				// page names itself.
				String tips = String.format(ResManager.loadKDString("核算成本属性的成本类型不支持手工编辑，请通过成本更新操作更新%s。", "CadSettingBaseListPlugin_1", "macc-cad-formplugin"), this.getView().getFormShowParameter().getCaption());
				this.getView().showTipNotification(tips);
				evt.setCancel(true);
			}
			break;
		case "syncosttype":
			break;
		}
	}
}
