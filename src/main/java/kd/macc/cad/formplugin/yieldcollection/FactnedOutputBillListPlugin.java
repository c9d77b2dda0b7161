/*
 * List plugin for the cad_factnedoutputbill bill list: it supplies field keys to the inherited org
 * and cost-account list base, narrows and orders the list query, hides toolbar buttons and columns
 * by app id, and runs an import from internal systems. When the list is opened with source
 * "GardHomePlugin", the launch parameters set filter defaults and the first query filter once.
 * Selections made in the filter panel reach the toolbar handlers through the page cache, under
 * keys such as "costcenter", "costcenterset" and "multiselectcostcenters". An import runs inside a
 * progress dialog and stores its result under "responseInfo"; closedCallBack reads that result,
 * and confirmCallBack can then open the matching collection report.
 */
package kd.macc.cad.formplugin.yieldcollection;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.FactnedOutPutServiceHelper;

/**
 * The inherited getOrgCache, getManuOrgCache and getORGComboItemList supply the org selections
 * that this class reads; each read takes the first cached entry, or "0" when nothing is cached.
 */
public class FactnedOutputBillListPlugin extends BaseOrgAndCostAccountListPlugin  {

	private static final Log logger = LogFactory.getLog(FactnedOutputBillListPlugin.class);

	/**
	 * Set in afterCreateNewData and cleared after its first use in filterContainerInit, so
	 * launch-parameter defaults are applied once and not on every later filter rebuild.
	 */
	private boolean isFirstInitFilterByMainPage = false;

	/**
	 * Same one-shot role as the flag above, but for setFilter, so the launch filter replaces the
	 * query only on the first load and later searches keep the user's own filters.
	 */
	private boolean isfirstSetFilterByMainPage = false;
	private static final String KEY_REFRESH = "refresh";

	/**
	 * Page-cache key for a JSON set of every cost center value offered by the filter panel;
	 * beforeItemClick treats an empty set as "no cost center available".
	 */
	private static final String PAGECACHE_COSTCENTERSET = "costcenterset";
	/**
	 * Action id that links the import progress dialog's close event to the import-result branch of
	 * closedCallBack.
	 */
	private static final String closeBack_importResult = "importResult";

	/**
	 * Field keys read by the base class and by setFilter and inSysImport; COSTACCOUNT_FIELD also
	 * serves as the page-cache key of the selected cost account.
	 */
	@Override
	protected void setCommonFelds() {
		super.setCommonFelds();
		ORG_FIELD = "org";
		COSTACCOUNT_FIELD = "collcostaccount";
		MANUORG_FIELD = "manuorg";
		COSTCENTER_FIELD = "costcenter";
		BIZDATE_FIELD = "bizdate";
	}

	/**
	 * Returns the field key itself, so the cost account selection is cached under
	 * "collcostaccount", which is where setFilter and inSysImport read it.
	 */
	@Override
	public String getCostAccountCacheKey() {
		return COSTACCOUNT_FIELD;
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		String appNum = this.getView().getFormShowParameter().getAppId();

		// The app id decides which import and export buttons stay visible; apps other than these
		// two keep all of them.
		if("aca".equalsIgnoreCase(appNum)) {
			this.getView().setVisible(Boolean.FALSE, "importdata","importdetails","exportdata_expt","exportdata");

		}

		if("sca".equalsIgnoreCase(appNum)) {
			this.getView().setVisible(Boolean.FALSE, "importexport_userset");
		}

		// Arms the one-shot launch-parameter handling that filterContainerInit and setFilter
		// consume.
		this.isFirstInitFilterByMainPage = true;
		this.isfirstSetFilterByMainPage = true;

	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// In lookup mode no launch defaults are applied and neither cost center cache key is
		// written.
		if(listShowParameter.isLookUp()) {
			return;
		}

		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent()
				.getCommonFilterColumns();

		Map<String, Object> paramMap = listShowParameter.getCustomParams();

		// Launch defaults apply only when the list was opened from the source that
		// isMatchCondition accepts, and only on the first filter initialisation.
		if(isMatchCondition(paramMap)&&this.isFirstInitFilterByMainPage) {

			mainPageFilterInit(filterColumns,paramMap);

			this.isFirstInitFilterByMainPage = false;
		}

		// Gathers the values of the cost center filter's current options, so that later checks
		// know whether any cost center exists for the shown org.
		CommonFilterColumn filterColumn =
				(CommonFilterColumn) args.getFilterColumn("costcenter.name");
		List<ComboItem> comboItems = filterColumn.getComboItems();
		Set<String> costCenterSet = new HashSet<>(10);
		for (ComboItem comboItem : comboItems) {
			costCenterSet.add(comboItem.getValue());
		}
		this.getPageCache().put(PAGECACHE_COSTCENTERSET, SerializationUtils.toJsonString(costCenterSet));
		// Resets the multi-selection to an empty JSON list, so an import started before any search
		// does not use a stale cost center selection.
		this.getPageCache().put("multiselectcostcenters",
				SerializationUtils.toJsonString(new ArrayList<Long>()));
	}

	/**
	 * Walks the common filter columns from last to first. Cost center, org and bookdate columns
	 * take defaults from the launch parameters, while every other column has its default cleared.
	 * The org default is also cached under "org". The cost center branch reads the "org" parameter
	 * too, so it expects both values to be present.
	 */
	private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
		String pageCacheOrg = null;

		for(int i = filterColumns.size()-1; i >= 0; i--) {
			FilterColumn filterColumn = filterColumns.get(i);
			CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
			final String schemeFilterColumnName = schemeFilterColumn.getFieldName();

			if("costcenter.name".equals(schemeFilterColumnName) && paramMap.get("costcenter") != null) {
				setCenterComboItems(paramMap.get("org").toString(), paramMap.get("costcenter").toString(), schemeFilterColumn);
			}
			else if("org.name".equals(schemeFilterColumnName) && paramMap.get("org") != null) {
				schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());

				pageCacheOrg = paramMap.get("org").toString();
			}

			else if("bookdate".equals(schemeFilterColumnName) && paramMap.get("bookdate") != null) {

				schemeFilterColumn.setDefaultValue(paramMap.get("bookdate").toString());
			}
			else {
				schemeFilterColumn.setDefaultValue( (String) null);
			}
		}

		if(pageCacheOrg != null) {
			this.getPageCache().put("org", pageCacheOrg);
		}
	}

	/**
	 * Replaces the column's options with the cost centers of the given org and selects
	 * costCenterId. When the lookup returns nothing, the column is left with no options but the
	 * default is still set. The id is cached under "costcenter", which beforeItemClick and
	 * inSysImport read.
	 */
	private void setCenterComboItems(String orgId,String costCenterId,CommonFilterColumn commonFilterColumn){
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		List<ComboItem> comboItems = Util.getCostCenterByAccoutOrg(orgId, true);
		if(!CadEmptyUtils.isEmpty(comboItems)) {
			commonFilterColumn.setComboItems(comboItems);
		}
		commonFilterColumn.setDefaultValue(costCenterId);
		this.getPageCache().put("costcenter", costCenterId);
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		List<Object> orgCache = this.getOrgCache();
		// The org is the first cached org id, or "0" when no org is selected.
		String org = orgCache == null || CadEmptyUtils.isEmpty(orgCache) ? "0" : String.valueOf(orgCache.get(0));

		if (!CadEmptyUtils.isEmpty(org)) {

			// Caches the cost centers picked in the costcenter.id filter for this org; inSysImport
			// uses this list only when it holds more than one id.
			List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args,"costcenter.id", Long.parseLong(org));

			this.getPageCache().put("multiselectcostcenters",
					SerializationUtils.toJsonString(multiCostCenters));
		}

	}

	/**
	 * Builds the list query. On a launch from the matching source, the serialized launch filter
	 * replaces all existing filters once. An org and cost account filter is then reset unless the
	 * cost account is unset or common, and the inherited cost center and production org filters
	 * are added. Rows are sorted by bookdate, newest first, with billno breaking ties.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		if(isMatchCondition(paramMap)&&this.isfirstSetFilterByMainPage) {

			String filterStr = (String) paramMap.get("filter");
			if(StringUtils.isNotBlank(filterStr)) {
				QFilter filter = QFilter.fromSerializedString(filterStr);
				e.getQFilters().clear();
				e.getQFilters().add(filter);
			}
			this.isfirstSetFilterByMainPage = false;
		}

		List<Object> orgCache = this.getOrgCache();
		String org = orgCache == null || CadEmptyUtils.isEmpty(orgCache) ? "0" : String.valueOf(orgCache.get(0));


		// An empty cached cost account gives 0, which skips the org and cost account reset below.
		Long
				costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0L
				: Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
		if (costAccountId != 0 && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
			GroupCostHelper.resetOrgCostAccountFilter(
					e.getQFilters(), ORG_FIELD,
					CadEmptyUtils.isEmpty(org) ? 0L : Long.parseLong(org), COSTACCOUNT_FIELD, costAccountId);

		}
		QFilter costCenterQFilter = getCostCenterFilter();
		if (costCenterQFilter != null) {
			e.getQFilters().add(costCenterQFilter);
		}
		QFilter manuOrgQFilter = getManuOrgQFilter();
		if (manuOrgQFilter != null) {
			e.getQFilters().add(manuOrgQFilter);
		}

		e.setOrderBy("bookdate desc,billno desc");
	}

	/**
	 * Passes the selected production org, or "0" when none is selected, and the cached bizdate to
	 * the bill form being opened, so a new or opened bill starts from the list's current context.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter bsp  =  e.getParameter();
		List<Object> manuOrgCache = this.getManuOrgCache();
		String manuOrg = manuOrgCache == null || CadEmptyUtils.isEmpty(manuOrgCache) ? "0" : String.valueOf(manuOrgCache.get(0));
		String bizDate = this.getPageCache().get("bizdate");
		bsp.setCustomParam("manuorg", manuOrg);
		bsp.setCustomParam("bizdate", bizDate);

	}

	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		// Rounds the displayed quantities before the buttons are hidden; see updateAccuracy.
		updateAccuracy();
		if (!AppIdHelper.isSCA(this.getView())) {
			this.getView().setVisible(Boolean.FALSE, "tblnew");
		} else {
			// The new button is always hidden. For the SCA app the import buttons and baritemap
			// are hidden as well.
			this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "baritemap", "importdata", "importdetails"});
		}

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		List<ComboItem> orgComboItemList = this.getORGComboItemList();
		// Creating or importing needs at least one accounting org option and a cost center, either
		// the single one cached from the launch parameters or a non-empty set of filter options;
		// otherwise the click is cancelled with a tip.
		if("tblnew".equals(key) || "importdata".equals(key)) {
			if (CadEmptyUtils.isEmpty(orgComboItemList)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("核算组织为空，无法新增。", "FactnedOutputBillListPlugin_0", "macc-cad-formplugin")));
				evt.setCancel(true);
				return;
			}

			String costCenter = this .getPageCache().get("costcenter");
			if(CadEmptyUtils.isEmpty(costCenter) && CadEmptyUtils.isEmpty((Set) SerializationUtils.fromJsonString(this.getPageCache().get(PAGECACHE_COSTCENTERSET), Set.class))){
				this.getView().showTipNotification(
						ResManager.loadKDString("没有可用的成本中心。", "FactnedOutputBillListPlugin_1", "macc-cad-formplugin"));
				evt.setCancel(true);
				return;
			}
		}

		switch (key) {
			// All four internal-import variants are cancelled when no accounting org option
			// exists; the remaining keys pass through unchanged.
			case "innersysimport":
			case "innersysimportaca":
			case "innersysimportcover":
			case "innersysimportcoveraca":
				if (CadEmptyUtils.isEmpty(orgComboItemList)) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("不能内部系统导入，核算组织为空。",
							"FactnedOutputBillListPlugin_10", "macc-cad-formplugin")));
					evt.setCancel(true);
				}
				break;
			case "tblnew":
			case "importdata":
			default:
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "innersysimport":
			case "innersysimportaca":
				inSysImport();
				break;
			// The overwriting import variants first check a specific permission of the current
			// user on cad_factnedoutputbill in the current app; the plain variants skip this
			// check.
			case "innersysimportcover":
			case "innersysimportcoveraca":{
				boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
						getView().getFormShowParameter().getAppId(),
						"cad_factnedoutputbill", "47156aff000000ac");
				if(!hasPerm){
					this.getView().showErrorNotification(ResManager.loadKDString("无“完工产量归集”的“新增”权限，请联系管理员。",
							"FactnedOutputBillListPlugin_24", "macc-cad-formplugin"));
					break;
				}
				inSysImport();
			break;}
			case "searchup":
				// Any failure while searching up is logged and shown as a tip saying the bill was
				// not brought in from an internal system.
				try {
					searchUpManuBill();
					break;
				} catch (Exception e) {
					logger.error("上查失败：", e);
					this.getView().showTipNotification(ResManager.loadKDString("该单据不是来源内部系统引入，不能上查。",
							"FactnedOutputBillListPlugin_12", "macc-cad-formplugin"));
					break;
				}
			case "colreport":
				viewColReport();
				break;
			case "searchconfig":
				searchConfig();
				break;
		}
	}

	/**
	 * Does nothing when no row is selected; otherwise it opens the collection configuration of the
	 * selected bills.
	 */
	private void searchConfig() {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows.size() == 0) {
			return;
		}
		ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(),
				"cad_factnedoutputbill",
				this.getView());
	}

	/**
	 * Opens the cad_colreport list with the app id, the first cached org (or "0") and the
	 * collect-object code as custom parameters.
	 */
	private void viewColReport() {
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
		List<Object> orgCache = this.getOrgCache();
		String acctOrgId = orgCache == null || CadEmptyUtils.isEmpty(orgCache) ? "0" : String.valueOf(orgCache.get(0));
		listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
		listShowParameter.setCustomParam("org",acctOrgId);
		listShowParameter.setCustomParam("colobj", CollectObjectEnum.FACTNED_OUT.getObj());
		listShowParameter.setCaption(ResManager.loadKDString("完工产量归集报告", "FactnedOutputBillListPlugin_13", "macc-cad-formplugin"));
		this.getView().showForm(listShowParameter);
	}

	/**
	 * Groups the selected bills' source ids by source bill type and opens one search-up view for
	 * each type. When none of the selected bills has a source bill, it only shows a tip.
	 */
	private void searchUpManuBill() {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要上查的完工产量归集单据。", "FactnedOutputBillListPlugin_14", "macc-cad-formplugin"));
			return;
		}
		Object[] primaryKeys = rows.getPrimaryKeyValues();
		Map<String, List<Object>> probillEntryIdMap = getProbillEntryIds(primaryKeys);
		if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("内部系统引入的完工产量归集单据才能上查。", "FactnedOutputBillListPlugin_15", "macc-cad-formplugin"));
			return;
		}
		for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
			String source = probill.getKey();
			SrcBillShowerUtils.showSearchUpBillOrList(getView(),source,probill.getValue(),null);
		}
	}

	/**
	 * Queries only the given bills whose sourcebill is above 0 and groups their sourcebill ids by
	 * srcbilltype. For example, rows (A,101), (A,102) and (B,201) give {A=[101,102], B=[201]}.
	 * When no row matches, an empty map is returned.
	 */
	private static Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
		Map<String, List<Object>> probillEntryIdMap = new HashMap<>(10);
		QFilter filter = new QFilter("id", "in", objIds);
		filter.and(new QFilter("sourcebill", ">", 0L));
		DynamicObjectCollection rows = QueryServiceHelper.query("cad_factnedoutputbill",
				"id,sourcebill,srcbilltype,completetype",
				new QFilter[] { filter });
		if (CadEmptyUtils.isEmpty(rows)) {
			return probillEntryIdMap;
		}
		for (DynamicObject row : rows) {
			probillEntryIdMap.computeIfAbsent(row.getString("srcbilltype"), p -> new ArrayList<>(10)).add(row.getLong("sourcebill"));
		}
		return probillEntryIdMap;
	}

	/**
	 * Rounds each non-zero entry quantity to its bill's base unit precision. Rounding mode 4 is
	 * BigDecimal.ROUND_HALF_UP, so with precision 2 a quantity of 3.456 becomes 3.46. The results
	 * are keyed by entry id and written into the qty cell of the matching list row.
	 */
	private void updateAccuracy() {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
		if (rows.size() < 1) {
			return;
		}
		DynamicObject[] cols = BusinessDataServiceHelper.load("cad_factnedoutputbill",
				"baseunit,entryentity.qty",
				new QFilter[] { new QFilter("id", "in", rows.getPrimaryKeyValues()) });
		Map<Object, BigDecimal> costObjectMap = new HashMap<>(16);
		if (cols == null) {
			return;
		}
		for (DynamicObject item : cols) {
			int precision = item.getInt("baseunit.precision");
			DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
			if (!CadEmptyUtils.isEmpty(entryentity)) {
				for (DynamicObject entry : entryentity) {
					BigDecimal entryQty = entry.getBigDecimal("qty");
					// Zero quantities are skipped, so their cells keep their loaded text.
					if (entryQty.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					entryQty = entryQty.setScale(precision, 4);
					costObjectMap.put(entry.get("id"), entryQty);
				}
			}
		}
		// i is the row index for setCellFieldValue; it is advanced on every path so it stays
		// aligned with the row's position even when a row is skipped.
		int i = 0;
		for (ListSelectedRow row : rows) {
			Long id = (Long)row.getEntryPrimaryKeyValue();
			if(CadEmptyUtils.isEmpty(id)){
				i++;
				continue;
			}
			BigDecimal entryQty = costObjectMap.get(id);
			if (CadEmptyUtils.isEmpty(entryQty)) {
				i++;
				continue;
			}
			billList.setCellFieldValue("qty", i, entryQty.toString());
			i++;
		}
	}

	/**
	 * Imports from internal systems in this order: check the org and cost account, choose the cost
	 * centers, filter them by the user's data rules, require cost object rules and, when the
	 * collection scheme is enabled, collection configs, choose the production orgs, and then run
	 * the import service in a progress dialog. The dialog's close fires the importResult callback.
	 */
	private void inSysImport() {
		try {
			List<Object> orgCache = this.getOrgCache();
			String accountOrg = orgCache == null || CadEmptyUtils.isEmpty(orgCache) ? "0" : String.valueOf(orgCache.get(0));
			String costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
			String costCenter = this.getPageCache().get(COSTCENTER_FIELD);
			List<Long> costCenters = new ArrayList<>(10);
			if (CadEmptyUtils.isEmpty(accountOrg)) {
				this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。",
						"FactnedOutputBillListPlugin_18", "macc-cad-formplugin"));
				return;
			}
			if (CadEmptyUtils.isEmpty(costAccountId)) {
				this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。",
						"FactnedOutputBillListPlugin_20", "macc-cad-formplugin"));
				return;
			}
			// True only for a group or crop-group cost account that also eliminates price; such
			// accounts skip the empty cost center, rule and config checks below.
			Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccountId))
					|| GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccountId)))
					&& GroupCostHelper.isEliminPrice(Long.parseLong(costAccountId));
			List<Long> costCenterMultiSelect = (List) SerializationUtils.fromJsonString(
					getPageCache().get("multiselectcostcenters"), List.class);
			// Cost centers are chosen by precedence: a multi-selection of two or more ids, then
			// the single cached cost center, then every cost center of the selected production
			// org. For example, a multi-selection of [5] falls through to the cached single value.
			if ((!CadEmptyUtils.isEmpty(costCenterMultiSelect)) && costCenterMultiSelect.size() > 1) {
				costCenters.addAll(costCenterMultiSelect);
			} else if (!CadEmptyUtils.isEmpty(costCenter)) {
				costCenters.add(Long.parseLong(costCenter));
			} else {
				List<Object> manuOrgCache = this.getManuOrgCache();
				String manuOrgId = manuOrgCache == null || CadEmptyUtils.isEmpty(manuOrgCache) ? "0" : String.valueOf(manuOrgCache.get(0));
				List<ComboItem> comboItems = getCostCenterComboItemListByManuOrg(accountOrg, manuOrgId);
				comboItems.forEach(p -> costCenters.add(Long.parseLong(p.getValue())));
				boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(accountOrg));
				// With multiple factories enabled, an empty cost center mapping for the production
				// org stops the import with an error.
				if (isEnableMultiFactory && CadEmptyUtils.isEmpty(comboItems)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("当前核算组织下未维护“成本中心”与“生产组织”的对应关系。",
									"FactnedOutputBillListPlugin_16", "macc-cad-formplugin"));
					return;
				}
			}
			if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(costCenters)) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("没有可用的成本中心。", "FactnedOutputBillListPlugin_1", "macc-cad-formplugin"));
				return;
			}
			// Restricts the chosen cost centers to those the current user's data rules allow; this
			// narrowed list feeds the rule lookup and the import service.
			List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(Long.parseLong(accountOrg)), Sets.newHashSet(costCenters), "cad_factnedoutputbill", this.getView().getFormShowParameter().getAppId());

			Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.valueOf(accountOrg),
							Long.valueOf(costAccountId), enableCostCenters);
			if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)) {
				this.getView()
						.showTipNotification(
								ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。",
												"FactnedOutputBillListPlugin_21", "macc-cad-formplugin"),
										"CostObjectListPlugin_6"));
				return;
			}

			if(!isEliminPriceGrpAccount && ImportServiceHelper.isStartCollConfigScheme()) {
				Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.valueOf(accountOrg),costCenters,objRules);
				List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(Long.parseLong(accountOrg), Long.parseLong(costAccountId), calDimensionIds, "cad_factnedoutputbill", this.getView().getFormShowParameter().getAppId());
				if (CadEmptyUtils.isEmpty(collConfigs)) {
					this.getView()
							.showTipNotification(ResManager.LoadKDString(
									ResManager.loadKDString("没有可用的完工产量归集方案。",
											"FactnedOutputBillListPlugin_23", "macc-cad-formplugin"),
									"PlannedOutputBillListPlugin_18"));
					return;
				}
			}
			// Production orgs are sent only when the org runs multiple factories: every permitted
			// production org when none is selected, otherwise the selected one. Without multiple
			// factories the list stays empty.
			Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(accountOrg));
			List<Long> manuOrgs = new ArrayList<>(10);

			List<Object> manuOrgCache = this.getManuOrgCache();
			String manuOrgId = manuOrgCache == null || CadEmptyUtils.isEmpty(manuOrgCache) ? "0" : String.valueOf(manuOrgCache.get(0));
			if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(manuOrgId)) {
				List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(accountOrg), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
				manuOrgs.addAll(userHasPermManuOrgs);
			} else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuOrgId)) {
				manuOrgs.add(Long.parseLong(manuOrgId));
			}
			//删除系统参数
			DeleteServiceHelper.delete("cad_sysparam",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(0L)) });

			String appNum = AppIdHelper.getCurAppNum(this.getView());
			// The same random id ties the progress dialog to the import service, so the service
			// can report progress and the error path can mark the dialog as failed.
			String progressId = UUID.randomUUID().toString();
			//增加进度条
			ProgressHelper.excute(this.getView(), progressId,
					ResManager.loadKDString("导入数据", "FactnedOutputBillListPlugin_17", "macc-cad-formplugin"), () -> {
						// Runs in the progress task. Whether the import succeeds or fails, the
						// result or the error messages are serialized to the "responseInfo"
						// page-cache key, which closedCallBack reads after the dialog closes.
						Map<String,String> responseInfo = new HashMap<>(2);
						try {
							responseInfo = FactnedOutPutServiceHelper.importCompletion(
									null, Long.parseLong(accountOrg), Long.parseLong(costAccountId),
									enableCostCenters, manuOrgs, appNum, progressId);
						} catch (Exception e) {
							MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
							MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s。","FactnedOutputBillListPlugin_19", "macc-cad-formplugin"),e.toString()), responseInfo);
							ProgressHelper.showError(progressId,e.getMessage());
						}
						String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
						this.getPageCache().put("responseInfo",responseInfoStr);

					}, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
		} catch (Exception ex) {
			// Logs the failure and rethrows it, so the platform still reports the error.
			logger.error("从内部系统导入报错：", ex);
			throw ex;
		}
	}

	/**
	 * Always hides the loading mask. For the import result, it does nothing if no response was
	 * cached. A "confirm" response refreshes the list and asks whether to show the report. Any
	 * other response is shown through MsgUtils, which also refreshes the list.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		this.getView().hideLoading();
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case closeBack_importResult:
				BillList billList = (BillList) this.getControl("billlistap");
				String responseInfoStr = this.getPageCache().get("responseInfo");
				if (CadEmptyUtils.isEmpty(responseInfoStr)) return;
				Map<String,String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
				if ("confirm".equals(responseInfo.get("type"))) {
					billList.refresh();
					this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("showReport",this));
					break;
				}
				MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
				break;
			default:
				break;
		}
	}

	/**
	 * Acts only on a Yes answer. For "showReport" it reads the same cached import response to get
	 * colReportId, so it depends on closedCallBack having run after a completed import.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		if(!MessageBoxResult.Yes.equals(result)){
			return;
		}
		switch (callBackId) {
			case "showReport":
				String responseInfoStr = this.getPageCache().get("responseInfo");
				if (CadEmptyUtils.isEmpty(responseInfoStr)) return;
				Map<String,String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
				showColReport(responseInfo.get("colReportId"));
				break;
		}
	}

	/**
	 * Opens the given cad_colreport bill by id in a new main tab.
	 */
	private void showColReport(String colReportId){
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("cad_colreport");
		billShowParameter.setCustomParam("id",colReportId);
		billShowParameter.setCaption(ResManager.loadKDString("完工产量归集报告", "FactnedOutputBillListPlugin_13", "macc-cad-formplugin"));
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(billShowParameter);
	}

	/**
	 * Hides four columns only when the isShowTotalData parameter is explicitly false; a missing
	 * parameter leaves them visible. It then hides an app-specific set of columns and fixes the
	 * first column whose key is billno. Column keys are compared through toString().
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
		super.beforeCreateListColumns(o);
        List<String> hideFields = new ArrayList<>(Arrays.asList("completeqty", "warehouse.name", "location.name", "billstatus"));
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Boolean isShowTotalData = (Boolean)fsp.getCustomParam("isShowTotalData");
        List<IListColumn> listColumns = o.getListColumns();

        List<IListColumn> listColumns2 = o.getListColumns();

        for (IListColumn columns : listColumns2) {
        	if (isShowTotalData != null && !isShowTotalData && hideFields.contains(columns.toString())) {
                columns.setVisible(0);
            }
        }

		if("aca".equals(this.getView().getFormShowParameter().getAppId())){
			ListViewUtils.hiddenListColumn(o, new HashSet<>(Arrays.asList("srcauditdate","plannedoutput.billno",
					"costaccount.name","period.name", "costtype.name", "element.name",
					"subelement.name", "stdprice", "amount")));
		}else{
			ListViewUtils.hiddenListColumn(o, new HashSet<>(Arrays.asList(
					"plannedoutput.billno",
					"costobjectproducttype",
					"costobject.productgroup.number",
					"costobject.productgroup.name",
					"costobject.weight")));
		}

		for (IListColumn column : listColumns) {
			if (column.toString().equals("billno")){
				column.setFixed(true);
				break;
			}
		}
    }

	/**
	 * Returns true only when the "source" launch parameter equals "GardHomePlugin"; a missing
	 * parameter gives false, so the one-shot launch defaults are skipped.
	 */
	private boolean isMatchCondition(Map<String, Object> paramMap) {
		boolean flag = false;
		String key = (String) paramMap.get("source");


		if("GardHomePlugin".equals(key)) {
			flag = true;
		}



		return flag;
	}




}
