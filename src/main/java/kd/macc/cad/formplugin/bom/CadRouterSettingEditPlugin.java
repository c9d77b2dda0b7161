/*
 * Configures a router setting bill's edit form, keeping its material grid "materialentry" in step
 * with the chosen router, router type and material group, and stamping each material row with a
 * calculation key before save or submit. propertyChanged dispatches on the changed field to
 * handlers that clear and refill the grid, then refresh the business-control text and
 * auxiliary-property enablement per row. A page-cache entry, keyed by router id and router type,
 * holds the material ids loaded at bind time, and changeMatGroup merges it with a group's
 * materials. The isKeepAutoFill flag is shared state: openMatGroup clears it so the next
 * propertyChanged call returns early and resets it.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * module :cad bill name:router>>setting plugin :editplugin
 */
public class CadRouterSettingEditPlugin extends AbstractBillPlugIn {

	/**
	 * When false, the next propertyChanged call does nothing except set this back to true,
	 * whichever field raised it.
	 */
	private boolean isKeepAutoFill = true;

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both the advanced toolbar and the entry item bar report clicks to itemClick, which only
		// acts on mat_batch_add.
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
		this.addItemClickListeners(new String[] { "entry_item" });
		//设置f7框过滤
		addListener();
	}

	/**
	 * 设置所有f7框过滤
	 */
	protected void addListener() {
		BasedataEdit costType = (BasedataEdit)this.getControl("costtype");
		// Limits the cost type picker to the ids from ElementRelationHelper; when there are none,
		// the filter id = -1 matches no record, so the list shows nothing rather than everything.
		costType.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			DynamicObject[] costTypes = ElementRelationHelper.getModeCostTypes();
			Set<Object> costs = ElementRelationHelper.getCostTypeIds(costTypes);
			if (!CadEmptyUtils.isEmpty(costs)){
				filters.add(new QFilter("id", "in", costs));
			}else{
				filters.add(new QFilter("id", "=", -1L));
			}
			filterParameter.setQFilters(filters);
		});
		//物料f7框过滤
		BasedataEdit mat = (BasedataEdit) this.getControl("material");
		mat.addBeforeF7SelectListener(evt->{
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			// Material candidates depend on the header cost type, read at the moment the picker
			// opens.
			DynamicObject ct = this.getModel().getDataEntity().getDynamicObject("costtype");
			//成本核算维
			List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, null);
			//增加物料启用分配属性过滤
			filters.add(new QFilter("enableproduct", "=", true));
			//增加过滤配置属性：配置
			filters.add(new QFilter("configproperties", "!=", "2"));
			//增加过滤跟踪销售订单配置规则过滤
			int index = this.getModel().getEntryCurrentRowIndex("materialentry");
			DynamicObject configuredcode  = (DynamicObject)this.getModel().getValue("configuredcode",index);
			DynamicObject tracknumber  = (DynamicObject)this.getModel().getValue("tracknumber",index);
			if (configuredcode != null || tracknumber != null) {
				// A missing configured code or track number is passed as 0 so the helper gets a
				// value for both arguments.
				Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredcode == null? 0L:configuredcode.getLong("id"), tracknumber == null?0L:tracknumber.getLong("id"));
				// If the sales-order lookup finds no materials, no id restriction is added and
				// only the other filters apply.
				if (!CadEmptyUtils.isEmpty(materialBySalOrder)){
					filters.add(new QFilter("id","in",materialBySalOrder));
				}
			}
			// Replaces any filters already on the list parameter with the ones built here.
			filterParameter.setQFilters(filters);
		});
		//配置f7框过滤
		BasedataEdit configuredCode = (BasedataEdit) this.getControl("configuredcode");
		configuredCode.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			int index = this.getModel().getEntryCurrentRowIndex("materialentry");
			ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = (ListFilterParameter)parameter.getListFilterParameter();
			// Unlike the other pickers, this one appends to the existing filter list in place
			// instead of replacing it.
			List<QFilter> qList = filterParameter.getQFilters();
			DynamicObject matObj  = (DynamicObject)this.getModel().getValue("material",index);
			if (matObj != null) {
				List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));
				if (!CadEmptyUtils.isEmpty(configCodeIds)) {
					qList.add(new QFilter("id","in",configCodeIds));
				}
			}
		});
		//工艺路线过滤
		BasedataEdit router = (BasedataEdit) this.getControl("router");
		router.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			// Routers already used by other settings of the same cost type are excluded, so each
			// router appears in at most one setting per cost type.
			List<Long> settingIds = getSettingIdByCostType();
			if (!settingIds.isEmpty()) {
				List<QFilter> filters = new ArrayList<>();
				// Applied only when something must be excluded; otherwise the picker keeps its
				// default filters.
				filters.add(new QFilter("id", "not in", settingIds));
				filterParameter.setQFilters(filters);
			}
		});
	}

	public List<Long> getSettingIdByCostType() {
		DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
		if (costType == null) {
			return new ArrayList<>();
		}
		Long id = (Long)this.getModel().getValue("id");
		QFilter costTypeQF = new QFilter("costtype", "=", costType.getLong("id"));
		// Excluding this record's own id keeps its current router selectable while it is being
		// edited.
		QFilter idQF = new QFilter("id", "!=", id);
		DynamicObjectCollection routerSettingIds = QueryServiceHelper.query("cad_routersetting", "router", new QFilter[]{costTypeQF, idQF});
		// Returns the router values of the matching settings, not the setting ids.
		List<Long> idList = DynamicObjectHelper.getIdList(routerSettingIds, "router");
		return idList;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		  case "mat_batch_add":
			  openMatGroup();
			  break;
		  default:
			  break;
		}
	}

	/**
	 * 物料批量添加，打开物料组
	 */
	private void openMatGroup() {
		// Clearing the flag makes the matgroup reset below skip the handlers, so clearing the
		// group does not rebuild the grid.
		this.isKeepAutoFill = false;
		// Emptying the field first means the next group choice, even the same group as before, is
		// a change from null.
		this.getModel().setValue("matgroup",null);
		BasedataEdit matGroup = (BasedataEdit)this.getControl("matgroup");
		if (matGroup != null) {
			// Opens the material group picker as if the user had clicked the field; the chosen
			// group then arrives through propertyChanged.
			matGroup.click();
		}
	}

	private Set<Object> getAllMaterialSelected() {
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");
		if (CadEmptyUtils.isEmpty(entrys)) {
			return new TreeSet<>();
		}
		// A TreeSet collapses duplicate materials across rows into one id.
		Set<Object> list = new TreeSet<Object>();
		entrys.forEach(s->{
			DynamicObject mat = (DynamicObject)s.getDynamicObject("material");
			if (mat != null) {
				list.add(mat.getPkValue());
			}
		});
		return list;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, so for multi-row changes the row index
		// and new value come from that entry.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		if (!this.isKeepAutoFill) {
			this.isKeepAutoFill = true;
			//批量添加物料changemat,不需要自动填充维度
			return;
		}
		switch(e.getProperty().getName()){
		  case "router":
			  changeRouter((DynamicObject)newValue);
			  break;
		  case "routertype":
			  changeRouterType(String.valueOf(newValue));
			  break;
		  case "material":
			  // A new material fills in the business-control text for rows that lack one and
			  // re-evaluates which rows may edit auxpty.
			  updateAllBizCtrl();
			  EnableAuxprop();
			  break;
		  case "matgroup":
			  changeMatGroup((DynamicObject)newValue);
			  break;
			  //配置赋值物料
		  case "configuredcode" :
			  // The configured code first sets the row's material, then its track number, both
			  // through ConfigTrackHelper on the same row.
			  ConfigTrackHelper.setMaterialValueByConfig(getView(),this.getModel(),rowIndex);
			  //配置赋值跟踪销售订单
			  ConfigTrackHelper.setTrackValueByConfig(getView(),this.getModel(),rowIndex);
			  break;
			  //跟踪销售订单赋值配置
		  case "tracknumber":
			  ConfigTrackHelper.setConfigValueByTrack(getView(),this.getModel(),rowIndex);
			  break;
		  default:
			  break;
		}
	}
	
	private void changeMatGroup(DynamicObject matGroup) {
		Set<Object> groupMatIds = new TreeSet<>();
		if (matGroup != null) {
			// Finds manufacturing-info records whose control entry points at the group, with
			// status C, enable 1 and a non-null masterid; their masterid values are the group's
			// materials.
			QFilter filter = new QFilter("mftcontrolentry.materialcontrol", "=", Long.parseLong(matGroup.getPkValue().toString()));
			QFilter status = new QFilter("status","=", "C");
			QFilter enable = new QFilter("enable", "=", "1");
			enable.and(QFilter.isNotNull("masterid"));
			DynamicObjectCollection rows = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid", new QFilter[] { filter,status,enable});
			if (CadEmptyUtils.isEmpty(rows)) {
				// A group with no matching materials leaves the grid untouched; a null group skips
				// the query and goes on with the cached materials alone.
				return;
			}
			rows.forEach(s->{
				groupMatIds.add(s.get("masterid"));
			});
		}
		// May be null when there is no router or router type, or when nothing was cached.
		Set<Object> formMatIds = getRouterMatCache();
		Set<Object> allSet = new TreeSet<Object>();
		//合并指定物料与物料组所包含的物料
		if (!CadEmptyUtils.isEmpty(formMatIds)) {
			allSet.addAll(formMatIds);
		}
		if (!CadEmptyUtils.isEmpty(groupMatIds)) {
			allSet.addAll(groupMatIds);
		}
		if (CadEmptyUtils.isEmpty(allSet)) {
			return;
		}
		// The grid is rebuilt from the union: for example, cached {101, 102} and group {102, 205}
		// give three material rows, then one blank row is appended.
		this.getModel().deleteEntryData("materialentry");
		batchInsertMaterial(allSet);
		autoAddNewLastEntry();
	}

	private void changeRouterType(String routerType) {
		// The grid is always cleared first, even when no router is chosen and nothing is refilled.
		this.getModel().deleteEntryData("materialentry");
		showOrHideViewItemBy(routerType);
		DynamicObject router = this.getModel().getDataEntity().getDynamicObject("router");
		if (router == null) {
			return;
		}
		// Type A refills the grid with the router's own material row, type B with the router's
		// material group, and any other type leaves it empty.
		switch(routerType) {
		  case "A":
			  //配置信息
			  updateMaterialEntryBy(router);
			  break;
		  case "B":
			  DynamicObject routerMatGroup = (DynamicObject)router.getDynamicObject("materialgroup");
			  changeMatGroup(routerMatGroup);
			  break;
		  default:
			  break;
		}
		setEnableFields();
	}
	
	private void setEnableFields() {
		String routerType  = this.getModel().getDataEntity().getString("routertype");
		// For type A the single row comes from the router, so the add, delete and insert buttons
		// are disabled.
		if ("A".equals(routerType)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "mat_entry_add", "mat_entry_del", "mat_entry_insert"});
		}else {
			this.getView().setEnable(Boolean.TRUE, new String[] { "mat_entry_add", "mat_entry_del", "mat_entry_insert"});
		}
		this.getView().updateView("matflex");
	}

	private void batchInsertMaterial(Collection<Object> collection) {
		// The rows are created between beginInit and endInit, and updateView then redraws the grid
		// once after all of them exist.
		this.getModel().beginInit();
		for(Object matId:collection) {
			int index = this.getModel().createNewEntryRow("materialentry");
			this.getModel().setValue("material", matId, index);
		}
		this.getModel().endInit();
		this.getView().updateView("materialentry");
		//修改范围
		updateAllBizCtrl();
	}
	
	private void changeRouter(DynamicObject router) {
		// Clearing the router also empties the material grid.
		if (router == null) {
			this.getModel().deleteEntryData("materialentry");
			return;
		}
		updateMaterialEntryBy(router);
		String processType  = router.getString("processtype");
		if (StringUtils.isNotEmpty(processType)) {
			// The router's process type becomes the setting's router type, and the row-edit
			// buttons are then set for that type.
			this.getModel().setValue("routertype", processType);
			 setEnableFields();//允许编辑材料行
		}
	}
	
	private void updateMaterialEntryBy(DynamicObject router) {
		this.getModel().deleteEntryData("materialentry");
		if (router == null) {
			return;
		}
		// Copies the router's material, auxiliary property id and keycol into one new row; a
		// router without a material leaves the grid empty.
		final DynamicObject routerMat = (DynamicObject)router.getDynamicObject("material");
		if (routerMat != null) {
			int index = this.getModel().createNewEntryRow("materialentry");
			this.getModel().setValue("material", routerMat.getPkValue(), index);
			//同步辅助属性
			this.getModel().setValue("auxpty", router.getLong("auxproperty.id"), index);
			this.getModel().setValue("keycol", router.getString("keycol"), index);
		}
	}

	private void autoAddNewLastEntry() {
		int size = this.getModel().getEntryRowCount("materialentry");
		// A blank trailing row is added only when the grid already has rows, so an empty grid
		// stays empty.
		if (size > 0) {
			this.getModel().createNewEntryRow("materialentry");
		}
	}
	
	private void changeBizCtrl(DynamicObject mat,int index) {
		// A row without material has its bizctrl cleared; an empty helper result leaves an
		// existing value in place.
		if (mat == null) {
			this.getModel().setValue("bizctrl", null, index);
			return;
		}
		String bizCtrlName = BomRouterHelper.getMatBizCtrl(mat);
		if (StringUtils.isNotEmpty(bizCtrlName)) {
			this.getModel().setValue("bizctrl", bizCtrlName, index);
		}
		
	}

	private void showOrHideViewItemBy(String routerType) {
		// Called with null at bind time, so the stored router type is used.
		if (StringUtils.isEmpty(routerType)) {
			routerType = this.getModel().getDataEntity().getString("routertype");
		}
		switch(routerType) {
		case "A":
			this.getView().setVisible(false, new String[] {"mat_batch_add"});
			this.getView().setVisible(true, new String[] {"matflex"});
			break;
		  case "B":
			  this.getView().setVisible(true, new String[] {"mat_batch_add"});
			  this.getView().setVisible(true, new String[] {"matflex"});
			  break;
		  case "C":
			  // Type C has no material list: any rows are removed and the matflex panel is hidden.
			  if (this.getModel().getEntryRowCount("materialentry") > 0) {
				  this.getModel().deleteEntryData("materialentry");
			  }
			  this.getView().setVisible(false, new String[] {"matflex"});
			  break;
		  default:
			  break;
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//成本核算类型回写
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// The cost type comes from the custom parameter "costtype" passed by the form that opened
		// this one.
		this.getModel().setValue("costtype", fsp.getCustomParam("costtype"));
		//材料控制范围
		showOrHideViewItemBy(null);
		updateAllBizCtrl();
		//初始化一次指定物料缓存
		initRouterMatCache();
		//启用辅助属性
		EnableAuxprop();
		//允许编辑材料行
		setEnableFields();
		// Marks the form unchanged so the setValue calls above do not count as user edits.
		this.getModel().setDataChanged(false);
		this.getView().setVisible(false, new String[] { "wbs"});
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate=(FormOperate)e.getSource();
		String operateKey=operate.getOperateKey();
		switch(operateKey){
		case "newentry":
			// After newentry, auxpty on the new current row is disabled until a material decides
			// it; a negative index means no current row.
			int i = this.getModel().getEntryCurrentRowIndex("materialentry");
			if(i<0){
				 return;  
			}else{
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "auxpty"});
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each row's auxpty is enabled only when its material has isuseauxpty set; rows without
	 * material get it disabled.
	 */
	private void EnableAuxprop() {//根据物料是否启用辅助属性设置辅助属性是否可选
		int rowCount = this.getModel().getEntryRowCount("materialentry");
		if(rowCount>=0){
			for (int i=0;i<rowCount;i++){
				DynamicObject material = (DynamicObject)this.getModel().getValue("material", i);
				Boolean isuseauxptyFlag = false;
				if(material!=null){
					isuseauxptyFlag = material.getBoolean("isuseauxpty");
				}
				this.getView().setEnable(isuseauxptyFlag, i, new String[] {"auxpty"});
			}
		}
	}
	
	private void initRouterMatCache() {
		String key = getCacheKey();
		// Without a router and router type there is no key, and nothing is cached.
		if (StringUtils.isEmpty(key)) {
			return;
		}
		Set<Object> matIds = getAllMaterialSelected();
		String jsonData = SerializationUtils.toJsonString(matIds);
		this.getPageCache().put(key, jsonData);
	}
	
	private Set<Object> getRouterMatCache() {
		String key = getCacheKey();
		if (StringUtils.isEmpty(key)) {
			return null;
		}
		String cache = getPageCache().get(key);
		if (StringUtils.isEmpty(cache)) {
			return null;
		}
		// Callers treat the null returns above as an empty set.
		return SerializationUtils.fromJsonString(cache, Set.class);
	}
	
	private String getCacheKey() {
		DynamicObject router  = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("router");
		if (router == null) {
			return null;
		}
		String routerType  = this.getModel().getDataEntity().getString("routertype");
		if (StringUtils.isEmpty(routerType)) {
			return null;
		}
		// For example, router id 8 with router type B gives the key "8_B", so each router and type
		// pair has its own cache entry.
		return router.getPkValue() + "_" + routerType;
	}

	/**
	 * 更新业务范围
	 */
	private void updateAllBizCtrl() {
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");
		if (CadEmptyUtils.isEmpty(entrys)) {
			return;
		}
		// The counter tracks the row position so changeBizCtrl writes to the same row being read.
		int i = 0;
		for(DynamicObject entry:entrys) {
			String bizCtrl = entry.getString("bizctrl");
			// Rows that already have bizctrl are left alone, so this only fills gaps.
			if (StringUtils.isEmpty(bizCtrl)) {
				changeBizCtrl(entry.getDynamicObject("material"), i);
			}
			i++;
		}
	}

	//保存前根据辅助属性动态影响属性, 并生成keycol

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		String key = ((FormOperate)args.getSource()).getOperateKey();
		// Only save and submit recompute auxiliary properties and keys; other operations pass
		// through unchanged.
		if ("save".equals(key) || "submit".equals(key)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection materialEntrys = dataEntity.getDynamicObjectCollection("materialentry");
			for (int i = 0; i < materialEntrys.size(); i++) {
				DynamicObject materialEntry = (DynamicObject)materialEntrys.get(i);
				// The auxiliary property is first reduced to its affecting part, and that stored
				// value is what feeds the key below.
				this.getModel().setValue("auxpty", CalcDimenHelper.getAffectAuxpty(materialEntry.get("material"), materialEntry.get("auxpty")), i);
				// 保存数据，自动生成计算核算主键
				Map<String, Object> coEntryKeycolMap = new HashMap<>(16);
				coEntryKeycolMap.put("material", materialEntry.get("material.masterid"));
				DynamicObject auxpty = (DynamicObject)this.getModel().getValue("auxpty", i);
				// A row without an auxiliary property contributes 0 to the key.
				coEntryKeycolMap.put("auxproperty", auxpty == null ? 0L : auxpty.getPkValue());
				coEntryKeycolMap.put("configuredcode", materialEntry.get("configuredcode.id"));
				coEntryKeycolMap.put("tracknumber", materialEntry.get("tracknumber.id"));
				coEntryKeycolMap.put("project", materialEntry.get("project.id"));
				coEntryKeycolMap.put("lot",materialEntry.get("lot"));
				// Both the keycol text and its id are written back to the same row.
				Keycol calcKey = CalcKeyHelper.getCalcKey(coEntryKeycolMap,new ArrayList<>(), true);
				this.getModel().setValue("keycol", calcKey.getKeycol(), i);
				this.getModel().setValue("keycolid", calcKey.getId(), i);
			}
			// Blank rows, including the trailing row added after batch inserts, are removed only
			// after the keys are set.
			deleteEntryRow();
		}
	}

	private void deleteEntryRow() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection materialEntrys = dataEntity.getDynamicObjectCollection("materialentry");

		// A grid with a single row keeps it even when blank.
		if(materialEntrys.size() <= 1) {
			return;
		}

		// 从后往前删除，避免删除后行号前移导致漏删
		for (int i = materialEntrys.size() - 1; i >= 0; i--) {
			DynamicObject materialEntry = (DynamicObject) materialEntrys.get(i);
			Object material = materialEntry.get("material");
			Object auxpty = materialEntry.get("auxpty");
			Object configuredcode = materialEntry.get("configuredcode");
			Object tracknumber = materialEntry.get("tracknumber");
			Object project = materialEntry.get("project");
			String lot = (String)materialEntry.get("lot");
			// A row counts as blank only when material, auxpty, configured code, track number,
			// project and lot are all empty.
			if (material == null && auxpty == null && configuredcode == null
					&& project == null && tracknumber == null && CadEmptyUtils.isEmpty(lot)) {
				this.getModel().deleteEntryRow("materialentry",i);
			}
		}
	}
}
