/*
 * Drives the edit form of an outsourcing price bill. It narrows each base-data lookup by what is
 * already entered and fills dependent fields when one changes. The cost type anchors most of it:
 * it supplies the currency, the org used for material and sub-element lookups, and whether
 * material version applies, and it is locked when passed in on a new bill. Element and sub-element
 * fill each other through cad_elementdetail. Configured code, tracking number and material fill
 * each other through ConfigTrackHelper. Most material-related changes re-run PriceHelper's
 * effective-date enablement.
 */
package kd.macc.cad.formplugin.price;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

public class OutSourcePriceEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	/**
	 * Element type code used in three places: the element lookup filter, the default-element
	 * query, and the sub-element lookup when no element is chosen.
	 */
	private static final String TYPE = "005";

	@Override
	public void registerListener(EventObject e) {
		// The plugin itself handles lookups for all seven fields. A field added here also needs a
		// case in beforeF7Select, or it falls through to default and gets no filtering.
		super.registerListener(e);
		BasedataEdit costTypeCtrl = this.getControl("costtype");
		costTypeCtrl.addBeforeF7SelectListener(this);
		BasedataEdit materialCtrl = this.getControl("material");
		materialCtrl.addBeforeF7SelectListener(this);
		BasedataEdit matVersion = this.getControl("matversion");
		matVersion.addBeforeF7SelectListener(this);
		BasedataEdit configuredCode = this.getControl("configuredcode");
		configuredCode.addBeforeF7SelectListener(this);
		BasedataEdit elementCtrl = this.getControl("element");
		elementCtrl.addBeforeF7SelectListener(this);
		BasedataEdit subElementCtrl = this.getControl("subelement");
		subElementCtrl.addBeforeF7SelectListener(this);
		BasedataEdit extSubElement = this.getControl("extsubelement");
		extSubElement.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		ListFilterParameter filterParameter = showParameter.getListFilterParameter();
		// qList is the lookup's own filter list, so each add narrows the list the user sees.
		// setFilter instead replaces the primary filter.
		List<QFilter> qList = filterParameter.getQFilters();
		DynamicObject mat = null;
		DynamicObject dyCostType = null;
		List<Long> ids = null;
		switch (name) {
		case "costtype":
			showParameter.getListFilterParameter().setFilter(new QFilter("type", "not in", "1"));
			break;
		case "material": {
			showParameter.setCustomParam("isShowAllNoOrg", "true");
			qList.add(new QFilter("enableoutsource", "=", true));
			// 增加工厂使用范围过滤
			dyCostType = (DynamicObject) this.getModel().getValue("costtype");
			// Unlike the sub-element cases, the lookup is not cancelled here. The list still
			// opens, with only the outsourcing filter applied.
			if (dyCostType == null) {
				this.getView().showMessage(ResManager.loadKDString("请填写“成本类型”。", "OutSourcePriceEditPlugin_0", "macc-cad-formplugin", new Object[0]));
				return;
			}
			// The org comes from the cost type's creating org, and it drives the shared base-data
			// filter for bd_material. A null filter adds nothing.
			Long orgId = dyCostType.getDynamicObject("createorg").getLong("id");
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
			if (baseDataFilter != null) {
				qList.add(baseDataFilter);
			}
			DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode");
			DynamicObject tracknumber = (DynamicObject) this.getModel().getValue("tracknumber");
			if (configuredcode != null || tracknumber != null) {
				// 0L stands for an absent configured code or tracking number. An empty result
				// leaves the material list unrestricted rather than empty.
				Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(
						configuredcode == null ? 0L : configuredcode.getLong("id"),
						tracknumber == null ? 0L : tracknumber.getLong("id"));
				if (!CadEmptyUtils.isEmpty(materialBySalOrder)) {
					qList.add(new QFilter("id", "in", materialBySalOrder));
				}
			}
			break;
		}
		case "matversion": {
			// Without a material the version list is unfiltered. With one, only that material's
			// versions show.
			mat = (DynamicObject) this.getModel().getValue("material");
			if (mat != null) {
				ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				qList.add(new QFilter("material", "=", mat.getPkValue()));
			}
			break;
		}
		case "configuredcode": {
			mat = (DynamicObject) this.getModel().getValue("material");
			if (mat != null) {
				// Limits configured codes to those of the selected material. With no material or
				// no codes found, the list stays unrestricted.
				List<Object> configCodeIds = ConfigTrackHelper
						.getConfigCodeIdsByMaterial(Collections.singleton(mat.getLong("id")));
				if (!CadEmptyUtils.isEmpty(configCodeIds)) {
					qList.add(new QFilter("id", "in", configCodeIds));
				}
			}
			break;
		}
		case "element":
			qList.add(new QFilter("type", "=", TYPE));
			break;
		case "subelement":
			// The element is read from the same row as the lookup. When it is set, only
			// sub-elements linked to it under the cost type's element type are offered.
			DynamicObject element = (DynamicObject) this.getModel().getValue("element",
					beforeF7SelectEvent.getRow());
			if (element == null) {
				showParameter.getListFilterParameter().setFilter(new QFilter("type", "=", TYPE));
			} else {
				showParameter.getListFilterParameter()
						.setFilter(new QFilter("id", "in", getSubElement(element.getLong("id"))));
			}
			// This check runs after the filter is built, so a missing cost type still cancels the
			// lookup before it opens.
			dyCostType = (DynamicObject) this.getModel().getValue("costtype");
			if (dyCostType == null) {
				this.getView().showMessage(ResManager.loadKDString("请填写“成本类型”。", "OutSourcePriceEditPlugin_0", "macc-cad-formplugin", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// Only the first org returned for the cost type becomes the lookup's use org. An empty
			// list leaves the default org.
			ids = CostTypeHelper.getOrgByCostType(dyCostType.getLong("id"));
			if (!CadEmptyUtils.isEmpty(ids)) {
				showParameter.setUseOrgId(ids.get(0));
			}
			break;
		case "extsubelement":
			showParameter.getListFilterParameter()
					.setFilter(new QFilter("type", "in", new String[] { "002", "003", "004" }));
			// Sub-elements already used on any entry row are excluded, so each can be picked once
			// per bill.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			Set<Long> extSubElementIds = entryEntity.stream().map(s -> s.getLong("extsubelement.id"))
					.collect(Collectors.toSet());
			if (!CadEmptyUtils.isEmpty(extSubElementIds)) {
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("id", "not in", extSubElementIds));
			}
			dyCostType = (DynamicObject) this.getModel().getValue("costtype");
			if (dyCostType == null) {
				this.getView().showMessage(ResManager.loadKDString("请填写“成本类型”。", "OutSourcePriceEditPlugin_0", "macc-cad-formplugin", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ids = CostTypeHelper.getOrgByCostType(dyCostType.getLong("id"));
			if (!CadEmptyUtils.isEmpty(ids)) {
				showParameter.setUseOrgId(ids.get(0));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 新增状态下，设置成本类型
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// Only brand-new bills take the cost type from the "CostType" parameter. It is then
		// disabled so it cannot be changed, and currency and outsourcing flag are derived from it
		// at once.
		if(OperationStatus.ADDNEW.equals(status)) {
			FormShowParameter fsp = getView().getFormShowParameter();
			Object costType = fsp.getCustomParam("CostType");
			if (costType != null) {
				this.getModel().setValue("costtype", costType);
				this.getView().setEnable(false, new String[]{"costtype"});
				this.bindCurrency();
				this.setEableOutSource();
			}
		}
		//设置价格规则
		this.getModel().setValue("pricerule", PriceRuleConstants.OUTPRI_MANUALLY_ID);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// For existing bills, supplier info is hidden only when the rule is the manual one. New
		// bills always hide it and lock the price rule.
		if (!OperationStatus.ADDNEW.equals(status)) {
			long id = this.getModel().getDataEntity().getLong("pricerule.id");
			if (id == PriceRuleConstants.OUTPRI_MANUALLY_ID) {
				this.getView().setVisible(false, new String[] { "supplierinfo" });
			} else {
				this.getView().setVisible(true, new String[] { "supplierinfo" });
			}
		}else {
			this.getView().setEnable(false, new String[]{"pricerule"});
			this.getView().setVisible(false, new String[] { "supplierinfo" });
		}
		this.effectDateEnable();
	}

	@Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Upper-casing makes the key match case-insensitive. Only COPY is checked, and a bill with
        // no price rule copies without PriceCommon's check.
        String key = evt.getOperationKey().toUpperCase();
         switch(key) {
            case "COPY":
                DynamicObject priceRule = (DynamicObject)this.getModel().getValue("pricerule");
                if (priceRule == null) {
                    return;
                }
                PriceCommon.copyCheck(this.getView(), evt, priceRule.getLong("id"));
         }
    }
	private void effectDateEnable() {
		PriceHelper.effectDateEnable(this.getView(), this.getModel(), "cad_outsourceprice");
	}
	
	/**
	 * Only the first change is handled. Its row index comes from seq, which is 1-based: seq 3
	 * gives index 2.
	 */
	private void setExtElement(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		if(changeSet != null&&changeSet.length>0) {
			ChangeData changeData = changeSet[0];
			DynamicObject row = (DynamicObject) changeData.getDataEntity();
			DynamicObject extSubElement = row.getDynamicObject("extsubelement");
			int seq=row.getInt("seq");
			int rowIndex=seq-1;
			// Clearing the extended sub-element clears its extended element too. When no detail
			// row matches, the previous extended element stays.
			if(extSubElement==null) {
				this.getModel().setValue("extelement", null,rowIndex);
				return;
			}
			QFilter subIdFilter=new QFilter("subelement","=",extSubElement.getLong("id"));
			// 通过扩展成本要素查出扩展要素
			DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id",
					new QFilter[] {subIdFilter});
			if(elementDetail!=null) {
				this.getModel().setValue("extelement", elementDetail.getLong("element.id"),rowIndex);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// After save or submit, keycol is refreshed, since the operation can change its value on
		// the record.
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			this.getView().updateView("keycol");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName().toUpperCase();
		// The new value is used only by the MATERIAL branch, to spot a cleared material.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (name) {
		case "COSTTYPE":
			// 绑定币别
			this.bindCurrency();
			break;
		case "MATERIAL":
			// 表头物料发生变更时，控制变体/辅助属性编号
			Util.ctrlVerAndAuxpty(this.getView());
			this.setEableOutSource();
			//如果成本类型不使用物料版本，隐藏物料版本
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            // An empty cost type is tested as id 0. When material version is not used, the field
            // is hidden on every material change.
            if(!CostTypeHelper.isUseMatVersion((CadEmptyUtils.isEmpty(costtype)?0L:costtype.getLong("id")))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"matversion"});
            }
            effectDateEnable();
            // Clearing the material also clears configured code and tracking number, since both
            // depend on it.
            if(newValue == null) {
                this.getModel().setValue("configuredcode", null);
                this.getModel().setValue("tracknumber", null);
            }
			break;
		case "ELEMENT":
			// 要素变更时带出相应的成本要素
			this.setDefaultSubElement(e);
			break;
		case "SUBELEMENT":
			// 成本要素变更时带出要素
			this.setElement(e);
			break;
		case "EXTSUBELEMENT":
			// 扩展成本要素变更时带出扩展要素
			this.setExtElement(e);
			break;
		case "CONFIGUREDCODE":
            // Passing null targets the header material. The tracking number is then derived from
            // the configured code.
            this.setMaterialValueByConfig(null);
            ConfigTrackHelper.setTrackValueByConfig(this.getView(),this.getModel(),null);
            effectDateEnable();
            break;
		case "TRACKNUMBER":
            ConfigTrackHelper.setConfigValueByTrack(this.getView(),this.getModel(),null);
            effectDateEnable();
            break;
		case "LOT":
		case "PROJECT":
		case "AUXPTY":
            effectDateEnable();
            break;
        case "PRICEEFFECTDATE":
            // Keeps effectdate in step with the date the user enters in priceeffectdate.
            this.getModel().setValue("effectdate", this.getModel().getDataEntity().getDate("priceeffectdate"));
            break;
		}
	}

    //根据配置编码设置物料
    private void setMaterialValueByConfig(Integer index){
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject configuredCode = (DynamicObject) model.getValue("configuredcode");
        // An existing material is never overwritten. index chooses between the header field (null)
        // and an entry row.
        if(configuredCode == null) return;
        QFilter qFilter = new QFilter("id", "=", configuredCode.getLong("id"));
        DynamicObject materialConfiguredCode = QueryServiceHelper.queryOne("bd_configuredcode", "material", qFilter.toArray());
        if(materialConfiguredCode != null){
            if(index == null) {
                //如果物料为空设置
                if(model.getValue("material")!=null) {
                    return;
                }
                model.setValue("material",materialConfiguredCode.get("material"));
                view.updateView("material");
            }
            else{
                if (model.getValue("material", index) != null) {
                    return;
                }
                model.setValue("material", materialConfiguredCode.get("material"), index);
                view.updateView("material", index);
            }
        }
    }

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 根据物料的启用主物料版本控制及辅助属性、是否可委外控制的控制
		Util.ctrlVerAndAuxpty(this.getView());
		DynamicObject costTypeDy = (DynamicObject) this.getModel().getValue("costtype");
		// "0" stands for no cost type and is passed to PriceCommon.isCalcCostType.
		String costType = costTypeDy == null ? "0" : costTypeDy.getString("id");
		// For calculated cost types the toolbar actions that create, change or audit are hidden,
		// so the bill is view-only here.
		if (PriceCommon.isCalcCostType(costType)) {
			this.getView().setVisible(false, new String[]{"bar_new", "bar_del", "bar_save","bar_modify","bar_submit","bar_audit","bar_submitandnew"});
		}
		// 如果成本类型不控制物料版本
		if (!CadEmptyUtils.isEmpty(costTypeDy) && !(CostTypeHelper.isUseMatVersion(Long.parseLong(costType)))) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "matversion" });
			BasedataEdit matversion = (BasedataEdit) this.getView().getControl("matversion");
			matversion.setMustInput(false);
		}
		//设置默认要素带出默认成本要素
		this.setDefaultElement();
		// 控制界面加载时单据变更标识设置为false
		this.getModel().setDataChanged(false);
		// Runs after the change flag is reset, and takes the cost type id from the saved data
		// rather than the field object.
		PriceHelper.setVisibleField(this.getModel().getDataEntity().getLong("costtype.id"), this.getView());
	}

	private void setDefaultElement() {
		QFilter qFilter = new QFilter("type", "=", TYPE);
		qFilter.and("status", "=", "C");
		qFilter.and("enable", "=", "1");
		List<Object> elementIds = QueryServiceHelper.queryPrimaryKeys("cad_element", qFilter.toArray(), null, -1);
		// The default is set only when exactly one element of this type has status "C" and is
		// enabled. With zero or several, the field is left alone.
		if (!CadEmptyUtils.isEmpty(elementIds) && elementIds.size() == 1) {
			this.getModel().setValue("element", elementIds.get(0));
		}
	}

	// 设置默认成本要素
	private void setDefaultSubElement(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject ele = (DynamicObject) this.getView().getModel().getValue("element", rowIndex);
		if (ele == null) {
			return;
		}
		DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
		if (costtype == null) {
			return;
		}
		long elementId = ele.getLong("id");
		QFilter qfElement = new QFilter("id", "=", elementId);
		DynamicObject dyElement = (DynamicObject) QueryServiceHelper.queryOne("cad_element", "id,type",
				new QFilter[] { qfElement });
		if (dyElement == null) {
			return;
		}
		// defIds[0] holds the cost type's default element and defIds[1] its default sub-element.
		// The sub-element is filled only when that element equals the one chosen, for example
		// chosen 10, default 10.
		Long[] defIds = SubElementHelper.getDefSubEleAndEleIdByCosttype(costtype.getLong("id"),
				dyElement.getString("type"));
		if (defIds == null || CadEmptyUtils.isEmpty(defIds[1]) || defIds[0]!= elementId) {
			return;
		}
		this.getView().getModel().setValue("subelement", defIds[1], rowIndex);
	}

	// 设置默认要素
	private void setElement(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement", rowIndex);
		if (subEle == null) {
			return;
		}
		// 查询要素明细
		long subElementId = subEle.getLong("id");
		QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
		// The first detail row that contains the sub-element decides the element. If none is
		// found, the row keeps its current element.
		DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element",
				new QFilter[] { qfSubElement });
		if (dySubElement != null) {
			this.getView().getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
		}
	}

	private void bindCurrency() {
		DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
		if (costType == null)
			return;
		// Copies the currency id from the cost type. Nothing changes when no cost type is set.
		this.getModel().setValue("currency", costType.getLong("currency.id"));
	}

	private void setEableOutSource() {
		// 设置是否可委外
		Boolean enableOut = Boolean.valueOf(false);
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		if (material != null) {
			// When no material is set, enableOut stays false, so businessctrl is cleared.
			// Otherwise businessctrl holds the localized outsourcing label.
			enableOut = material.getBoolean("enableoutsource");
		}
		this.getModel()
				.setValue("businessctrl",
						enableOut
								? ResManager.loadKDString("可委外", "OutSourcePriceEditPlugin_1",
										"macc-cad-formplugin", new Object[0])
								: null);
	}

	/**
	 * Any missing step returns an empty set: no cost type, no cost type record, or no detail rows.
	 * The sub-element lookup then filters on an empty id list.
	 */
	private Set<Long> getSubElement(long elementId) {
		Set<Long> subElementIds = new HashSet<Long>();
		DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
		if (costType == null) {
			return subElementIds;
		}
		// 查询成本类型的要素大类
		Long costTypeId = (Long) costType.getLong("id");
		QFilter qfCostTypeId = new QFilter("id", "=", costTypeId);
		DynamicObject dyCostType = (DynamicObject) QueryServiceHelper.queryOne("cad_costtype", "elementtype.id",
				new QFilter[] { qfCostTypeId });
		if (dyCostType == null) {
			return subElementIds;
		}
		long elementTypeId = dyCostType.getLong("elementtype.id");
		// 查询要素明细
		QFilter qfElement = new QFilter("element", "=", elementId);
		// Both filters apply together, so a sub-element counts only when it is linked to this
		// element within the cost type's element type.
		QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
		DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id",
				new QFilter[] { qfElement, qfElementType });
		if (elementDetail.size() == 0) {
			return subElementIds;
		}
		for (DynamicObject ele : elementDetail) {
			subElementIds.add(ele.getLong("subelement.id"));
		}
		return subElementIds;
	}

}
