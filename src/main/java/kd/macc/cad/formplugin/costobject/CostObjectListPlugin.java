/*
 * Lists cost-object records and runs toolbar actions on them: checks before new entries, a
 * rule-based import, upward lookup, key column recalculation, product group rebuild and two data
 * upgrade routines. Shared state lives in the page cache. Filter events write the cost centers
 * chosen in the filter, and newByRule and setFilter read them together with the org, cost account
 * and cost center values. The rule-based import runs inside a ProgressHelper task that stores its
 * result under "responseInfo". closedCallBack then reads that result, and confirmCallBack reads it
 * again to open a collection report. Columns, filters and toolbar items change with the current
 * app number (sca, eca, aca, pct).
 */
package kd.macc.cad.formplugin.costobject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.CostObjectProductGroupHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.CostObjectServiceHelper;

public class CostObjectListPlugin extends BaseOrgAndCostAccountListPlugin {
	private static final Log logger = LogFactory.getLog(CostObjectListPlugin.class);
	/**
	 * Page cache key where filterContainerInit stores, as JSON, the set of values from the
	 * "costcenter.name" filter combo.
	 */
	private static final String PAGECACHE_COSTCENTERSET = "costcenterset";
	/**
	 * Action id of the CloseCallBack given to ProgressHelper.excute; closedCallBack matches on it
	 * to process the import result stored in the page cache.
	 */
	private static final String closeBack_importResult = "importResult";
	
	/**
	 * Calls super first, so these property keys replace any values the base class set. The
	 * inherited filter logic and setFilter then work on these cost-object fields.
	 */
	@Override
	protected void setCommonFelds() {
		super.setCommonFelds();
		this.ORG_FIELD = "org";
		this.MANUORG_FIELD = "manuorg";
		this.COSTCENTER_FIELD = "costcenter";
		this.COSTACCOUNT_FIELD="costaccount";
	}

	/**
	 * Runs before a toolbar item's operation. Calling setCancel(true) on the event stops that
	 * operation, and each failed check below does so after showing a tip.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		List<Object> orgCache=null;
		String acctOrgId=null;
		switch (e.getItemKey()) {
		case "tblnew":
			orgCache = getOrgCache();
			// Takes the first cached org id as a string, or "0" when the cache is null or empty.
			// For example, a cache of [1001, 1002] gives "1001".
			acctOrgId = ((orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0)));
			String costAccountId = getPageCache().get("costaccount");
			String costCenterId = getPageCache().get("costcenter");
			// An empty cost center becomes "0" here, and that value is what the check below and
			// getRuleBy receive.
			costCenterId = CadEmptyUtils.isEmpty(costCenterId) ? "0" : costCenterId;
			if (CadEmptyUtils.isEmpty(acctOrgId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_4", "macc-cad-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			if (CadEmptyUtils.isEmpty(costAccountId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_20", "macc-cad-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			//试点成本，成本中心可以多选
			if(!"pct".equals(this.getView().getFormShowParameter().getAppId()) && CadEmptyUtils.isEmpty(costCenterId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6210\u672c\u4e2d\u5fc3\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_18", "macc-cad-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Looks up a cost-object rule for the same org, account, cost center and current app
			// id; a null rule blocks new entries.
			DynamicObject objRule = CostObjectHelper.getRuleBy(acctOrgId, costAccountId, costCenterId,
					this.getView().getFormShowParameter().getAppId());
			if (objRule == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6ca1\u6709\u53ef\u7528\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219\u3002", "CostObjectListPlugin_6", "macc-cad-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		// Only the org and account are checked here; the permission check and the import itself
		// run later in itemClick.
		case "newbyrulecover":
			orgCache = getOrgCache();
			acctOrgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
			String costAccountIdStr = getPageCache().get("costaccount");
			if (CadEmptyUtils.isEmpty(acctOrgId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_4", "macc-cad-formplugin", new Object[0]));
				return;
			}
			if (CadEmptyUtils.isEmpty(costAccountIdStr)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_20", "macc-cad-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		case "bar_bizclose":
		case "bar_bizunclose":
			// Close and unclose need at least one selected row; the tip is shown with a duration
			// argument of 10000.
			if (rows.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "CostObjectListPlugin_19", "macc-cad-formplugin", new Object[0]),
						10000);
				e.setCancel(true);
			}
			break;
		case "tblenable":
			break;
		default:
			break;
		}
	}

	/**
	 * After ficlose or fiunclose the list is refreshed so the rows show their changed state; other
	 * operations only get the base-class handling.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("ficlose".equals(operateKey) || "fiunclose".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		}
	}
	
	/**
	 * Hides toolbar items by app number: eca hides uplook, sca hides tblnew, importdata and
	 * importdetails, and other apps keep all of them.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			this.getView().setVisible(Boolean.FALSE, "uplook");
		} else if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			this.getView().setVisible(Boolean.FALSE, "tblnew","importdata","importdetails");
		}
	}

	/**
	 * Handles toolbar clicks after the base class. Most cases hand off to a private method of this
	 * class or to a helper, using the rows selected in the list.
	 */
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		List<Object> orgCache;
		String acctOrgId;
		switch (e.getItemKey()) {
		case "newbyrulecover":
			orgCache = getOrgCache();
			acctOrgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
			// Checks the current user's permission on cad_costobject for the resolved org and
			// current app. If the check returns false, an error is shown and newByRule is never
			// called.
			if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), acctOrgId, false,
					this.getView().getFormShowParameter().getAppId(), "cad_costobject",
					"47156aff000000ac")) {
				this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u201d\u7684\u201c\u65b0\u589e\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
						"CostObjectListPlugin_22", "macc-cad-formplugin", new Object[0]));
				return;
			}
			newByRule();
			break;
		case "uplook":
			// Upward lookup needs a selection. getProbillEntryIds turns the selected primary keys
			// into a map of string keys to entry id sets, and uplook uses that map to open the
			// source documents.
			if (CadEmptyUtils.isEmpty(rows)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u4e0a\u67e5\u7684\u6570\u636e\u3002", "CostObjectListPlugin_7", "macc-cad-formplugin", new Object[0]));
				return;
			}
			Map<String, Set<Long>> probillEntryIdMap = CostObjectHelper.getProbillEntryIds(rows.getPrimaryKeyValues());
			CostObjectHelper.uplook(this.getView(), probillEntryIdMap);
			break;
		case "updatedata":
			updateManuorg();
			break;
		case "updatedataforisoutsource":
			updateIsOutSource();
			break;
		case "colreport":
			viewColReport();
			break;
		case "searchconfig":
			searchConfig();
			break;
		case "recalkeycol":
			recalKeycol(rows);
			break;
		case "fixproductgroup":
			// With no selection this returns quietly. Otherwise the helper's return count picks a
			// success message (count > 0) or a tip (count 0), and the list is refreshed in both
			// cases.
			if (CadEmptyUtils.isEmpty(rows.getPrimaryKeyValues())) {
				return;
			}
			int count = CostObjectProductGroupHelper.fixProductGroupByCostObject(rows.getPrimaryKeyValues(), getAppId());
			if (count > 0) {
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("\u4ea7\u54c1\u7ec4\u91cd\u5efa\u5b8c\u6210\u3002", "CostObjectListPlugin_1", "macc-cad-formplugin", new Object[0]));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9700\u8981\u91cd\u5efa\u7684\u4ea7\u54c1\u7ec4\u3002", "CostObjectListPlugin_2",
						"macc-cad-formplugin", new Object[0]));
			}
			this.getView().invokeOperation("refresh");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Recalculates key columns for the resolved org and cost account. The ids are those of the
	 * selected rows, or null when nothing is selected, which leaves the scope to CalcKeycolHelper.
	 */
	private void recalKeycol(ListSelectedRowCollection rows) {
		// 核算组织
		List<Object> orgCache = getOrgCache();
		String acctOrgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
		if (CadEmptyUtils.isEmpty(acctOrgId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_4", "macc-cad-formplugin", new Object[0]));
			return;
		}
		String appnum = this.getView().getFormShowParameter().getAppId();
		Set<Long> ids = null;
		if (!rows.isEmpty()) {
			ids = new HashSet<>(10);
			for (ListSelectedRow row : rows) {
				// Each primary key goes through toString and Long.parseLong, so a non-numeric key
				// would throw NumberFormatException and stop the loop.
				ids.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
			}
		}
		String costAccountId = getPageCache().get("costaccount");
		if (CadEmptyUtils.isEmpty(costAccountId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_20", "macc-cad-formplugin", new Object[0]));
			return;
		}
		// The success tip follows the helper call directly, so any exception from the helper
		// propagates and no tip is shown.
		CalcKeycolHelper.costobjectRecalKeycol(Long.parseLong(acctOrgId), Long.parseLong(costAccountId), ids, appnum);
		this.getView().showSuccessNotification(
				ResManager.loadKDString("\u91cd\u7b97\u5b8c\u6210\u3002", "CostObjectListPlugin_23", "macc-cad-formplugin", new Object[0]));
	}

	/**
	 * Opens the cad_colreport list, passing the app id, the resolved org ("0" when none is cached)
	 * and the COST_OBJECT collect-object value as custom params.
	 */
	private void viewColReport() {
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
		List<Object> orgCache = getOrgCache();
		String acctOrgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
		listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
		listShowParameter.setCustomParam("org", acctOrgId);
		listShowParameter.setCustomParam("colobj", CollectObjectEnum.COST_OBJECT.getObj());
		listShowParameter.setCaption(ResManager.loadKDString("\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u5f52\u96c6\u62a5\u544a", "CostObjectListPlugin_3",
				"macc-cad-formplugin", new Object[0]));
		this.getView().showForm(listShowParameter);
	}

	/**
	 * With no selection this does nothing. Otherwise it passes the selected keys to
	 * ImportServiceHelper.seachConfig, using pct_costobject for the pct app and cad_costobject for
	 * every other app.
	 */
	private void searchConfig() {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if(rows.size() == 0) {
			return;
		}
		String appId = this.getView().getFormShowParameter().getAppId();
		String entity = "pct".equals(appId)?"pct_costobject":"cad_costobject";
		ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), entity, getView());
	}

	/**
	 * Adjusts list columns before they are built: it hides keys per app, then applies the
	 * fixed-first and visible-last column lists.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
		super.beforeCreateListColumns(o);
		List<IListColumn> listColumns = o.getListColumns();
		// 固定并前置的字段
		List<String> toFixedColList = Lists.newArrayList("billno", "name", "org.name", "costcenter.name",
				"material.number", "material.name");
		// 可见并后置的字段
		List<String> toVisibleColList = Lists.newArrayList("bomversion.name", "auxpty", "originype", "remark");
		Set<String> hiddenKeys = new HashSet<String>(1);
		// The isactfeenocal column is kept only when this background parameter is nonzero (default
		// 0) and the app is sca.
		int showCoActfeenocal = CadBgParamUtils.getCadParamForInt("isactfeenocal", 0);// 费用维度的核算标记参数
		if (showCoActfeenocal == 0 || !"sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			hiddenKeys.add("isactfeenocal");
		}
		// Hidden keys are applied only for aca, sca and eca. For any other app, such as pct,
		// hiddenListColumn is not called, so even isactfeenocal stays visible.
		if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			hiddenKeys.add("bizstatus");
			ListViewUtils.hiddenListColumn(o, hiddenKeys);
		} else if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			ListViewUtils.hiddenListColumn(o, hiddenKeys);
		} else if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			hiddenKeys.add("producenum");
			hiddenKeys.add("productgroup.name");
			hiddenKeys.add("producttype");
			hiddenKeys.add("weight");
			hiddenKeys.add("configuredcode.number");
			hiddenKeys.add("tracknumber.number");
			hiddenKeys.add("isoutsource");
			hiddenKeys.add("isrework");
			hiddenKeys.add("bizstatus");
			ListViewUtils.hiddenListColumn(o, hiddenKeys);
			List<String> visibleColList = Lists.newArrayList("material.number", "material.name","material.modelnum");
			// For eca the material columns, including material.modelnum, are first made visible
			// with no fixed list; the general call below then runs for every app.
			Util.setDefaultFixedAndVisibleColumes(listColumns, null, visibleColList);
		}
		Util.setDefaultFixedAndVisibleColumes(listColumns, toFixedColList, toVisibleColList);
	}

	/**
	 * Starts the rule-based import. It resolves the org, cost account, cost centers and
	 * manufacturing orgs, narrows the cost centers by data rule, loads rules and collection
	 * configs, and then runs importCostObject in a progress task. Every failed check shows a
	 * message and returns before any import starts.
	 */
	private void newByRule() {
		try {
			// 核算组织
			List<Object> orgCache = getOrgCache();
			String acctOrgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
			// 成本账簿
			String costAccountId = getPageCache().get("costaccount");
			// 成本中心，试点单独处理
			String costCenterId = getPageCache().get("costcenter");
			// 集团成本/年初集团成本账簿,如果抵消价格勾选默认带出所有适用范围下全部成本中心
			List<Long> costCenters = new ArrayList<Long>(10);
			// 核算组织
			if (CadEmptyUtils.isEmpty(acctOrgId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_4", "macc-cad-formplugin", new Object[0]));
				return;
			}
			if (CadEmptyUtils.isEmpty(costAccountId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_20", "macc-cad-formplugin", new Object[0]));
				return;
			}
			// 集团成本账簿/年初集团成本账簿抵消价格勾选需要特殊处理
			Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccountId))
					|| GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccountId)))
					&& GroupCostHelper.isEliminPrice(Long.parseLong(costAccountId));
			// 成本中心
			List<Long> costCenterMultiSelect = (List<Long>) SerializationUtils
					.fromJsonString(getPageCache().get("multiselectcostcenters"), List.class);
			// 成本中心，要么是过滤条件选择了多个成本中心，要么是过滤条件的单个成本中心
			if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
				costCenters.addAll(costCenterMultiSelect);
			} else if (!CadEmptyUtils.isEmpty(costCenterId)) {
				costCenters.add(Long.parseLong(costCenterId));
			} else {
				// 要么是生产组织所对应的全部成本中心
				List<Object> manuOrgCache = getManuOrgCache();
				String manuOrgId = (manuOrgCache == null || CadEmptyUtils.isEmpty(manuOrgCache)) ? "0"
						: String.valueOf(manuOrgCache.get(0));
				List<ComboItem> comboItems = getCostCenterComboItemListByManuOrg(acctOrgId, manuOrgId);
				comboItems.forEach(comboItem -> costCenters.add(Long.parseLong(comboItem.getValue())));
				// 没有适用范围的全部成本中心，报错
				Boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(acctOrgId));
				// Outside pct, an org with multiple factories and no combo items reports an error
				// here. Any other org continues, possibly with an empty list that the next check
				// handles.
				if (isEnableMultiFactory && !"pct".equals(this.getView().getFormShowParameter().getAppId()) && CadEmptyUtils.isEmpty(comboItems)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u7ec4\u7ec7\u4e0b\u672a\u7ef4\u62a4\u201c\u6210\u672c\u4e2d\u5fc3\u201d\u4e0e\u201c\u751f\u4ea7\u7ec4\u7ec7\u201d\u7684\u5bf9\u5e94\u5173\u7cfb\u3002",
									"CostObjectListPlugin_5", "macc-cad-formplugin", new Object[0]));
					return;
				}
			}

			// 非试点成本账簿,必须维护成本中心
			// 集团成本账簿/年初集团成本账簿抵消价格勾选需要特殊处理
			if (!"pct".equals(this.getView().getFormShowParameter().getAppId()) && !isEliminPriceGrpAccount
					&& CadEmptyUtils.isEmpty(costCenters)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6210\u672c\u4e2d\u5fc3\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CostObjectListPlugin_18", "macc-cad-formplugin", new Object[0]));
				return;
			}

			// 获取生产组织
			Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(acctOrgId));
			List<Long> manuOrgs = new ArrayList<>(10);
			// 要么是过滤条件选择生产组织
			List<Object> manuOrgCache = getManuOrgCache();
			String manuOrg = (manuOrgCache == null || CadEmptyUtils.isEmpty(manuOrgCache)) ? "0"
					: String.valueOf(manuOrgCache.get(0));
			// For a multi-factory org the list holds either every manufacturing org the user may
			// use or the single cached one. For other orgs it stays empty.
			if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(manuOrg)) {
				// 要么是核算组织下所有的生产组织。多生产组织并且过滤条件没有选择生产组织，需要提供生产组织，核算组织的
				List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
						Long.parseLong(acctOrgId), this.getBillEntityId(),
						this.getView().getFormShowParameter().getAppId());
				manuOrgs.addAll(userHasPermManuOrgs);
			} else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuOrg)) {
				manuOrgs.add(Long.parseLong(manuOrg));
			}
			
			String appId = this.getView().getFormShowParameter().getAppId();
			String entity = "pct".equals(appId)?"pct_costobject":"cad_costobject";
			//按照数据权限重新赋值
			List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), 
					Collections.singletonList(Long.parseLong(acctOrgId)), Sets.newHashSet(costCenters), 
					entity, getView().getFormShowParameter().getAppId());

			Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.parseLong(acctOrgId),
					Long.parseLong(costAccountId), enableCostCenters, this.getView().getFormShowParameter().getAppId());

			// 集团成本账簿/年初集团成本账簿抵消价格勾选需要特殊处理
			if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6ca1\u6709\u53ef\u7528\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219\u3002", "CostObjectListPlugin_6", "macc-cad-formplugin", new Object[0]));
				return;
			}
			Set<Long> calDimensionIds = new HashSet<>();	
			// pct derives calculation dimensions from the rules alone; other apps also pass the
			// org and the permitted cost centers.
			if("pct".equals(appId)) {
				calDimensionIds = CostObjectHelper.getCalDimensionIds(objRules);
			}else {
				// 核算维度
				calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(acctOrgId), enableCostCenters,
						objRules);
			}
			
			List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(
					Long.parseLong(acctOrgId), Long.parseLong(costAccountId), calDimensionIds,
					entity, this.getView().getFormShowParameter().getAppId());
			// 集团成本账簿/年初集团成本账簿抵消价格勾选需要特殊处理
			if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(collConfigs)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u6ca1\u6709\u53ef\u7528\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u5f52\u96c6\u65b9\u6848\u3002", "CostObjectListPlugin_21", "macc-cad-formplugin", new Object[0]));
				return;
			}

			// The random id links the progress display to this run and is also passed to
			// importCostObject so the import can report progress under it.
			String progressId = UUID.randomUUID().toString();
			ProgressHelper.excute(this.getView(), progressId,
					ResManager.loadKDString("\u5f15\u5165\u6570\u636e", "CostObjectListPlugin_8", "macc-cad-formplugin", new Object[0]), () -> {
						// responseInfo starts empty. On an exception two error messages are added
						// and the progress shows the error. Either way the map is written to the
						// page cache for closedCallBack to read.
						Map<String, String> responseInfo = new HashMap<>(2);
						try {
							// Passes null as the first argument, then the org, account, permitted
							// cost centers, manufacturing orgs, app number and progress id.
							responseInfo = (Map<String, String>) CostObjectServiceHelper.importCostObject(null,
									Long.parseLong(acctOrgId), Long.parseLong(costAccountId), enableCostCenters, manuOrgs,
									AppIdHelper.getCurAppNum(this.getView()), progressId);
						} catch (Exception e) {
							MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
							MsgUtils.putMsg2Map("error", String.format(ResManager
									.loadKDString("\u5bfc\u5165\u5931\u8d25\uff1a%s\u3002", "CostObjectListPlugin_9", "macc-cad-formplugin", new Object[0]),
									e.toString()), responseInfo);
							ProgressHelper.showError(progressId, e.getMessage());
						}
						String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
						getPageCache().put("responseInfo", responseInfoStr);
					}, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
		} catch (Exception ex) {
			logger.error("\u4ece\u5185\u90e8\u7cfb\u7edf\u5f15\u5165\u62a5\u9519\uff1a", ex);
			throw ex;
		}
	}

	/**
	 * Always hides the loading mask, then handles only the import action id. A missing
	 * "responseInfo" cache entry ends the handling quietly.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 隐藏页面加载框
		this.getView().hideLoading();
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case closeBack_importResult:
			BillList billList = (BillList) this.getControl("billlistap");
			String responseInfoStr = getPageCache().get("responseInfo");
			if (CadEmptyUtils.isEmpty(responseInfoStr)) {
				return;
			}
			Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr,
					Map.class);
			// 消息提示框的确认回调
			if ("confirm".equals(responseInfo.get("type"))) {
				billList.refresh();
				this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("showReport", this));
			} else {
				MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only when the result is Yes and the callback id is "showReport". It reads
	 * "responseInfo" again, which nothing in this class removes, to get the colReportId.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		if (MessageBoxResult.Yes.equals(result)) {
			switch (callBackId) {
			case "showReport":
				String responseInfoStr = getPageCache().get("responseInfo");
				if (CadEmptyUtils.isEmpty(responseInfoStr)) {
					return;
				}
				Map<String, String> responseInfo = (Map<String, String>) SerializationUtils
						.fromJsonString(responseInfoStr, Map.class);
				showColReport(responseInfo.get("colReportId"));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Opens the cad_colreport bill whose id comes from the import response, in a new main tab.
	 */
	private void showColReport(String colReportId) {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("cad_colreport");
		billShowParameter.setCustomParam("id", colReportId);
		billShowParameter.setCaption(ResManager.loadKDString("\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u5f52\u96c6\u62a5\u544a", "CostObjectListPlugin_3",
				"macc-cad-formplugin", new Object[0]));
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(billShowParameter);
	}

	/**
	 * Adds query filters each time the list loads: biztype for sca, org and cost account reset,
	 * cost center, manufacturing org and the ispct flag, and then sets the sort order.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		QFilter costCenterFilter = getCostCenterFilter();
		if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
			// In sca the list is limited to biztype RO or SO.
			e.getQFilters().add(new QFilter("biztype", "in", new String[]{"RO","SO"}));
		}
		// 非通用成本账簿时，按过滤条件上的核算组织和成本账簿重置过滤条件
		List<Object> orgCache = getOrgCache();
		String org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
		// An empty cached cost account becomes 0L. The org and account filters are reset only for
		// a nonzero account that isCommonCostAccount rejects, using 0L for an empty org.
		Long costAccountId = CadEmptyUtils.isEmpty(getPageCache().get(COSTACCOUNT_FIELD))?0L:Long.parseLong(getPageCache().get(COSTACCOUNT_FIELD));
		if(costAccountId !=0L && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
			GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(),ORG_FIELD,CadEmptyUtils.isEmpty(org)?0L:Long.parseLong(org),COSTACCOUNT_FIELD,costAccountId);
		}
		if (costCenterFilter != null) {
			e.getQFilters().add(costCenterFilter);
		}
		QFilter manuOrgQFilter = this.getManuOrgQFilter();
		if (manuOrgQFilter != null) {
			e.getQFilters().add(manuOrgQFilter);
		}
		//试点独有的成本对象
		if("pct".equals(this.getView().getFormShowParameter().getAppId())) {
			e.getQFilters().add(new QFilter("ispct", "=", Boolean.TRUE));
		}else {
			//非试点的成本对象
			e.getQFilters().add(new QFilter("ispct", "=", Boolean.FALSE));
		}
		// Newest book date first; rows with the same date are ordered by billno, also descending.
		e.setOrderBy("bookdate desc,billno desc");
	}

	/**
	 * After a filter search, stores the selected "costcenter.id" values as JSON, resolved with the
	 * org, so newByRule can use several cost centers.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
		super.filterContainerSearchClick(e);
		List<Object> orgCache = getOrgCache();
		String org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
		if (!CadEmptyUtils.isEmpty(org)) {
			List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(e, "costcenter.id", Long.parseLong(org));// 多选
			getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
		}
	}
	
	/**
	 * Passes the cached manufacturing org, or "0" when none is cached, to any bill opened from the
	 * list.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter bsp = e.getParameter();
		List<Object> manuOrgCache = getManuOrgCache();
		String manuOrg = (manuOrgCache == null || CadEmptyUtils.isEmpty(manuOrgCache)) ? "0"
				: String.valueOf(manuOrgCache.get(0));
		bsp.setCustomParam("manuorg", manuOrg);
	}

	/**
	 * For sca, adds the bizstatus common and scheme filter columns only when they are missing, so
	 * repeated init does not add them twice. For aca, hides the updatedata button.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// 增加业务状态过滤条件
		if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
			Optional<FilterColumn> bizStatusCommonF = commonFilterColumns.stream()
					.filter(commonFilterColumn -> commonFilterColumn.getFieldName().equals("bizstatus")).findFirst();
			Optional<FilterColumn> bizStatusSchemeF = schemeFilterColumns.stream()
					.filter(schemeFilterColumn -> schemeFilterColumn.getFieldName().equals("bizstatus")).findFirst();
			if (!bizStatusCommonF.isPresent()) {
				args.addFilterColumn(createBizStatusCommonFilter());
			}
			if (!bizStatusSchemeF.isPresent()) {
				args.addFilterColumn(createBizStatusSchemeFilter());
			}
		} else if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
			this.getView().setVisible(false, "updatedata");
		}
		// 记录过滤条件上的核算组织对应的成本中心
		CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("costcenter.name");
		Set<String> costCenterSet = new HashSet<>(10);
		if (filterColumn != null) {
			List<ComboItem> comboItems = filterColumn.getComboItems();
			for (ComboItem comboItem : comboItems) {
				costCenterSet.add(comboItem.getValue());
			}
		}
		// Both cache keys are rewritten on each init. The multi-select list starts empty, so
		// newByRule falls back to the single cost center until a search stores a new list.
		getPageCache().put(PAGECACHE_COSTCENTERSET, SerializationUtils.toJsonString(costCenterSet));
		getPageCache().put("multiselectcostcenters",
				SerializationUtils.toJsonString(new ArrayList<Long>()));
	}

	/**
	 * Builds an optional enum filter on bizstatus with two combo values, "A" and "B", whose
	 * captions come from resource strings.
	 */
	private CommonFilterColumn createBizStatusCommonFilter() {
		CommonFilterColumn bizStatusComlumn = new CommonFilterColumn();
		bizStatusComlumn.setKey("bizstatus");
		bizStatusComlumn.setCaption(new LocaleString(
				ResManager.loadKDString("\u4e1a\u52a1\u72b6\u6001", "CostObjectListPlugin_10", "macc-cad-formplugin", new Object[0])));
		bizStatusComlumn.setFieldName("bizstatus");
		bizStatusComlumn.setMustInput(false);
		bizStatusComlumn.setType("enum");
		List<ComboItem> comboItems = new ArrayList<ComboItem>(2);
		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u672a\u7ed3\u7b97", "CostObjectListPlugin_11", "macc-cad-formplugin", new Object[0])), "A"));
		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5df2\u7ed3\u7b97", "CostObjectListPlugin_12", "macc-cad-formplugin", new Object[0])), "B"));
		bizStatusComlumn.setComboItems(comboItems);
		return bizStatusComlumn;
	}
	
    /**
     * Same field and combo values as the common filter. Its default compare type is taken from a
     * resource string.
     */
    private SchemeFilterColumn createBizStatusSchemeFilter() {
        SchemeFilterColumn schemeFilterColumn = new SchemeFilterColumn();
        schemeFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("\u4e1a\u52a1\u72b6\u6001", "CostObjectListPlugin_10", "macc-cad-formplugin", new Object[0])));
        schemeFilterColumn.setKey("bizstatus");
        schemeFilterColumn.setFieldName("bizstatus");
        schemeFilterColumn.setType("enum");
        List<ComboItem> comboItems = new ArrayList<ComboItem>(2);
		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u672a\u7ed3\u7b97", "CostObjectListPlugin_11", "macc-cad-formplugin", new Object[0])), "A"));
		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5df2\u7ed3\u7b97", "CostObjectListPlugin_12", "macc-cad-formplugin", new Object[0])), "B"));
        schemeFilterColumn.setComboItems(comboItems);
        schemeFilterColumn.setDefaultCompareType(ResManager.loadKDString("\u7b49\u4e8e", "CostObjectListPlugin_13", "macc-cad-formplugin", new Object[0]));
        return schemeFilterColumn;
    }

	/**
	 * Inside one transaction, loads every cad_costobject with biztype RO and sotype WPB, sets
	 * sotype to PB and isoutsource to true, and saves them. An exception marks the transaction for
	 * rollback and shows the error message; close runs in finally either way.
	 */
	private void updateIsOutSource() {
		// 开启事务
		TXHandle txHandle = TX.required();
		try {
			// Both filters go into one array, so a record must match biztype and sotype together.
			QFilter filter = new QFilter("biztype", "=", "RO");
			QFilter sourceTypefilter = new QFilter("sotype", "=", "WPB");
			DynamicObject[] costobjects = BusinessDataServiceHelper.load(
					"cad_costobject",
					"sotype,isoutsource", new QFilter[] { filter, sourceTypefilter });
			for (DynamicObject costobject : costobjects) {
				costobject.set("sotype", "PB");
				costobject.set("isoutsource", Boolean.TRUE);
			}
			SaveServiceHelper.update(costobjects);
		} catch (Exception e) {
			txHandle.markRollback();
			logger.error(e);
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("\u5347\u7ea7\u5931\u8d25\uff1a%s\u3002", "CostObjectListPlugin_14", "macc-cad-formplugin", new Object[0]), e.getMessage()));
			return;
		} finally {
			txHandle.close();
		}
	}

	/**
	 * Fills in manuorg on cost objects that have a source probill but no manufacturing org. It
	 * then copies that org into related bill tables where the org is still 0 or null.
	 */
	private void updateManuorg() {
		List<Long> costobjectId = new ArrayList<Long>(16);
		Set<Long> scrbillentryId = new HashSet<Long>(16);
		Map<Long, Long> entryIdManuorgIdMap = new HashMap<Long, Long>(16);
		// 需要升级的主数据
		QFilter sourceIdFilter = new QFilter("probill", ">", 0L);
		QFilter manuorgIdFilter = new QFilter("manuorg", "=", 0L);
		// 空也需要处理
		manuorgIdFilter.or("manuorg", "is null", null);
		DataSet costobject = QueryServiceHelper.queryDataSet(
				"updatedata", "cad_costobject",
				"id,probill",
				new QFilter[] { sourceIdFilter, manuorgIdFilter }, null);
		while (costobject.hasNext()) {
			Row next = costobject.next();
			costobjectId.add(next.getLong("id"));
			scrbillentryId.add(next.getLong("probill"));
		}
		// The DataSet is closed once it has been read; an empty id set ends here with a tip.
		costobject.close();
		if (scrbillentryId.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9700\u8981\u5347\u7ea7\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u3002", "CostObjectListPlugin_15",
					"macc-cad-formplugin", new Object[0]));
			return;
		}
		// Looks up pom_mftorder tree entries by the collected probill ids and maps each entry id
		// to its order's org id.
		QFilter filter1 = new QFilter("treeentryentity.id", "in", scrbillentryId);
		DataSet probill = QueryServiceHelper.queryDataSet(
				"loadprobill", "pom_mftorder",
				"org.id orgId,treeentryentity.id entryId",
				filter1.toArray(), null);
		while (probill.hasNext()) {
			Row next = probill.next();
			entryIdManuorgIdMap.put(next.getLong("entryId"), next.getLong("orgId"));
		}
		probill.close();
		if (entryIdManuorgIdMap.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u7684\u6e90\u5355\u3002", "CostObjectListPlugin_16",
					"macc-cad-formplugin", new Object[0]));
			return;
		}
		// 开启事务
		TXHandle txHandle = TX.required();
		try {
			// Loads and saves in chunks of up to 5000 ids to keep each in filter bounded. For
			// example, 12000 ids make three loads of 5000, 5000 and 2000.
			Lists.partition(costobjectId, 5000).forEach(list -> {
				QFilter idFilter = new QFilter("id", "in", list);
				DynamicObject[] costobjects = BusinessDataServiceHelper.load(
						"cad_costobject",
						"manuorg,probill", idFilter.toArray());
				for (DynamicObject cos : costobjects) {
					long entryid = cos.getLong("probill");
					// A cost object whose probill entry was not found gets a null manuorg here.
					Long manuorg = entryIdManuorgIdMap.get(entryid);
					cos.set("manuorg", manuorg);
				}
				SaveServiceHelper.update(costobjects);
			});

			// These SQL updates run on the "cal" route after the cost objects are saved, because
			// each subquery reads t_cad_costobject.fmanuorgid. Running them earlier would copy the
			// old empty values.
			String ksql = "update t_cad_plannedoutputbill as aa set fmanuorgid = "
					+ "(select tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) "
					+ "where fmanuorgid=0 or fmanuorgid is null";
			DB.execute(DBRoute.of("cal"), ksql);
			// Header tables take the org through their entry rows. The select distinct is meant to
			// give the one org shared by all cost objects of a header.
			ksql = "update t_cad_factnedoutputbill as aa set fmanuorgid = "
					+ "(select distinct co.fmanuorgid from t_cad_factnedoutputentry as entry join "
					+ "t_cad_costobject as co on entry.fcostobjectid=co.FID where entry.FID=aa.FID) "
					+ "where fmanuorgid=0 or fmanuorgid is null";
			DB.execute(DBRoute.of("cal"), ksql);
			ksql = "update t_sca_matusecollect as aa set fmanuorgid = "
					+ "(select distinct co.fmanuorgid from t_sca_matusecollectentry as entry join "
					+ "t_cad_costobject as co on entry.fcostobjectid=co.FID where entry.FID=aa.FID) "
					+ "where fmanuorgid=0 or fmanuorgid is null";
			DB.execute(DBRoute.of("cal"), ksql);
			ksql = "update t_sca_matalloc as aa set fmanuorgid = "
					+ "(select distinct tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) "
					+ "where fmanuorgid=0 or fmanuorgid is null";
			DB.execute(DBRoute.of("cal"), ksql);
			ksql = "update t_sca_resourceuse as aa set fmanuorgid = "
					+ "(select distinct co.fmanuorgid from t_sca_resourceuseentry as entry join "
					+ "t_cad_costobject as co on entry.fcostobjectid=co.FID where entry.FID=aa.FID) "
					+ "where fmanuorgid=0 or fmanuorgid is null";
			DB.execute(DBRoute.of("cal"), ksql);
			ksql = "update t_sca_absorbadjust as aa set fmanuorgid = "
					+ "(select tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) "
					+ "where fmanuorgid=0 or fmanuorgid is null";
			DB.execute(DBRoute.of("cal"), ksql);
			ksql = "update t_sca_finishdiffbill as aa set fmanuorgid = "
					+ "(select tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) "
					+ "where fmanuorgid=0 or fmanuorgid is null";
			DB.execute(DBRoute.of("cal"), ksql);
			ksql = "update t_sca_unabsorbdiff as aa set fmanuorgid = "
					+ "(select tmp.fmanuorgid from t_cad_costobject as tmp where tmp.fid=aa.FCOSTOBJECTID) "
					+ "where fmanuorgid=0 or fmanuorgid is null";
			DB.execute(DBRoute.of("cal"), ksql);
			this.getView().showSuccessNotification(ResManager.loadKDString("\u751f\u4ea7\u7ec4\u7ec7\u6570\u636e\u5347\u7ea7\u6210\u529f\u3002", "CostObjectListPlugin_17",
					"macc-cad-formplugin", new Object[0]));
		} catch (Exception e) {
			// On any exception from the saves or the SQL, marks the transaction for rollback, logs
			// the exception and shows its message. No success message is shown in that case.
			txHandle.markRollback();
			logger.error(e);
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("\u5347\u7ea7\u5931\u8d25\uff1a%s\u3002", "CostObjectListPlugin_14", "macc-cad-formplugin", new Object[0]), e.getMessage()));
			return;
		} finally {
			txHandle.close();
		}
	}
}
