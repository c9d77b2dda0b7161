/*
 * Drives the edit form for a material cost record: it gates and opens two report tabs from toolbar
 * items, fills derived display fields after data binds, and stamps a key column before save.
 * beforeItemClick cancels either report button when cost type or material is empty, and showForm
 * relies on those checks because it dereferences the cost type without a null test. showForm
 * copies the record's cost type, currency, material and optional dimensions into a report filter.
 * afterBindData sums entry standard costs into stdprice, copies the cost type currency, and locks
 * the material version field when the cost type does not use versions.
 */
package kd.macc.cad.formplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Description:基础资料-物料成本信息-编辑界面插件
 * 
 */
public class MatCostInfoEditPlugin extends AbstractBillPlugIn {
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Both report buttons need a cost type and a material. Cost type is checked first and
		// returns, so with both empty only the cost type tip is shown.
		if (StringUtils.equals("bar_mulevel", itemKey) || StringUtils.equals("bar_stdcost", itemKey)) {
			Object costtype = getModel().getValue("costtype");
			Object material = getModel().getValue("material");
			if (costtype == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择成本类型。", "MatCostInfoEditPlugin_0", "macc-cad-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			if (material == null) {
				getView().showTipNotification(ResManager.loadKDString("产品不能为空", "MatCostInfoEditPlugin_1", "macc-cad-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// showForm returns at once for any other item key, so every toolbar click can be passed
		// straight through.
		showForm(itemKey);
	}
	
	private void showForm(String itemKey) {
		if (!StringUtils.equals("bar_mulevel", itemKey) && !StringUtils.equals("bar_stdcost", itemKey)) {
			return;
		}

		ReportShowParameter showParameter = new ReportShowParameter();
		ReportQueryParam queryParam = new ReportQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		filterInfo.addFilterItem("costtype", ((DynamicObject) getModel().getValue("costtype")).getPkValue());
		// The currency filter uses the master id of the cost type's currency, while bindCurrency
		// writes currency.id onto the form.
		filterInfo.addFilterItem("currency", Long.valueOf(((DynamicObject) getModel().getValue("costtype")).getLong("currency.masterid")));
		
		DynamicObjectCollection col = new DynamicObjectCollection();
		col.add((DynamicObject) getModel().getValue("material"));

		// Each optional dimension goes in as a collection that stays empty when its field is
		// blank, so the report receives an empty list rather than null.
		DynamicObjectCollection configuredCodes = new DynamicObjectCollection();
		DynamicObjectCollection trackNumbers = new DynamicObjectCollection();
		DynamicObjectCollection projects = new DynamicObjectCollection();
		String auxptys = "";
		if (getModel().getValue("configuredcode") != null) {
			configuredCodes.add((DynamicObject) getModel().getValue("configuredcode"));
		}
		
		if (getModel().getValue("tracknumber") != null) {
			trackNumbers.add((DynamicObject) getModel().getValue("tracknumber"));
		}
		
		if (getModel().getValue("project") != null) {
			projects.add((DynamicObject) getModel().getValue("project"));
		}
		
		if (getModel().getValue("auxpty") != null) {
			DynamicObject auxpty = (DynamicObject) getModel().getValue("auxpty");
			long auxptyId = auxpty.getLong("id");
			// auxptys is still empty here, so a single aux property yields just its id as text;
			// for example, id 1001 gives "1001".
			if (CadEmptyUtils.isEmpty(auxptys)) {
				auxptys = String.valueOf(auxptyId);
			} else if (!CadEmptyUtils.isEmpty(Long.valueOf(auxptyId))) {
				auxptys = auxptys + "," + auxptyId;
			}
		}
		
		String lot = (String) getModel().getValue("lot");
		
		filterInfo.addFilterItem("searchdate", TimeServiceHelper.now());
		// The multilevel button opens cad_matstdcostdown with the material under key "materials".
		// The standard cost button opens cad_matstdcostup with key "material". All other filter
		// items are identical.
		if (StringUtils.equals("bar_mulevel", itemKey)) {
			filterInfo.addFilterItem("materials", col);
			filterInfo.addFilterItem("mulconfiguredcode", configuredCodes);
			filterInfo.addFilterItem("multracknumber", trackNumbers);
			filterInfo.addFilterItem("mulprojectnumber", projects);
			filterInfo.addFilterItem("mulauxpty", auxptys);
			filterInfo.addFilterItem("mullot", lot);
			showParameter.setFormId("cad_matstdcostdown");
		} else {
			filterInfo.addFilterItem("material", col);
			filterInfo.addFilterItem("mulconfiguredcode", configuredCodes);
			filterInfo.addFilterItem("multracknumber", trackNumbers);
			filterInfo.addFilterItem("mulprojectnumber", projects);
			filterInfo.addFilterItem("mulauxpty", auxptys);
			filterInfo.addFilterItem("mullot", lot);
			showParameter.setFormId("cad_matstdcostup");
		}

		showParameter.setQueryParam(queryParam);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		bindElementInfo();
		bindCurrency();
		
		DynamicObject costTypeDy = (DynamicObject) getModel().getValue("costtype");
		if(!CadEmptyUtils.isEmpty(costTypeDy)) {
			// If the cost type does not use material versions, matversion is disabled and no
			// longer required, so a save does not fail on a field the user cannot fill.
			if(!CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))) {
				getView().setEnable(Boolean.FALSE, new String[]{"matversion"});
				BasedataEdit matversion = (BasedataEdit) getView().getControl("matversion");
				matversion.setMustInput(false);
			}
		}
        // Setting stdprice and currency during binding marks the model as changed, so the flag is
        // reset to avoid an unsaved-changes state on a freshly opened record.
        getModel().setDataChanged(false);
        
        setStdParamVisible();
        
	}
	
	private void setStdParamVisible() {
		Object bom = getModel().getValue("bom");
		Object processroute = getModel().getValue("processroute");
		// The standard parameter panel is shown when at least one of BOM or process route is set,
		// and hidden only when both are empty.
		if(bom == null && processroute == null) {
			getView().setVisible(false, new String[]{"fieldsetpanelap"});
		}else {
			getView().setVisible(true, new String[]{"fieldsetpanelap"});
		}
	}

	private void bindCurrency() {
		DynamicObject costType = (DynamicObject) getModel().getValue("costtype");
		if (costType == null) {
			return;
		}
		getModel().setValue("currency", Long.valueOf(costType.getLong("currency.id")));
	}
	
	private void bindElementInfo() {
		OperationStatus os = getView().getFormShowParameter().getStatus();
		// A new record has no saved entries to total, so stdprice is left as it is.
		if (OperationStatus.ADDNEW.equals(os)) {
			return;
		}
		
		BigDecimal sumStdPrice = BigDecimal.ZERO;
		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
		getModel().beginInit();
		// stdprice is the plain sum of standardcost over every entry row; for example, rows of
		// 10.5 and 4.5 give 15.0.
		for (int index = entrys.size() - 1; index >= 0; index--) {
			BigDecimal standardcost = ((DynamicObject) entrys.get(index)).getBigDecimal("standardcost");
			sumStdPrice = sumStdPrice.add(standardcost);
		}
		
		getModel().setValue("stdprice", sumStdPrice);
		getModel().endInit();
		getView().updateView("stdprice");
		// Both controls are refreshed explicitly after the write made inside beginInit and
		// endInit.
		getView().updateView("entryentity");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
	    String operateKey = source.getOperateKey();
		// On save only, keycol is recomputed from the ids of material, aux property, track number,
		// configured code, project and WBS. auxpty is passed under the name auxproperty, and an
		// empty reference is read through getLong on its id.
		if("save".equals(operateKey)) {
			Map<String, Object> keyColMap = new HashMap<String, Object>(10);
			
			keyColMap.put("material", getModel().getDataEntity().getLong("material.id"));
			keyColMap.put("auxproperty", getModel().getDataEntity().getLong("auxpty.id"));
			keyColMap.put("tracknumber", getModel().getDataEntity().getLong("tracknumber.id"));
			keyColMap.put("configuredcode", getModel().getDataEntity().getLong("configuredcode.id"));
			keyColMap.put("project", getModel().getDataEntity().getLong("project.id"));
			keyColMap.put("wbs", getModel().getDataEntity().getLong("wbs.id"));
			
			String keyCol = CalcKeyHelper.getCalcKey(keyColMap, new ArrayList<>(),true).getKeycol();
			getModel().setValue("keycol", keyCol);
		}
	}
}
