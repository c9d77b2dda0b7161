package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

// Edit plugin of the system parameter setting form. It fills the account, accumulation and
// setting entries from stored parameters and restricts the F7 lookups.
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener,
		BeforeF7SelectListener
{ 
	
	private void filterCollcostaccount(BeforeF7SelectEvent evt) {
		int index = this.getModel().getEntryCurrentRowIndex("timelist");
		DynamicObject row = this.getModel().getEntryRowEntity("timelist", index);
		if(row == null)
			return;
		if (row.getDynamicObject("actorg") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12", "macc-cad-formplugin", new Object[0]));
			// Cancelling stops the lookup from opening until the row has an accounting org.
			evt.setCancel(true);
		}
		else {
			DynamicObject currOrg = row.getDynamicObject("actorg");
			ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
			// Only cost accounts enabled for the row's org in the current app are offered.
			QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(currOrg.getLong("id"),
					null, getView().getFormShowParameter().getAppId());

			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(enabledCostAccountIdsFilter);
		}
	}
	
	private void filterSettingorg(BeforeF7SelectEvent evt) {
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();
		List<QFilter> filters = new ArrayList<QFilter>();
		List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
		if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
			// With no permitted accounting orgs the list is limited to id 0 instead of being left
			// unfiltered.
			filters.add(new QFilter("id", "=", 0L));
		} else {
			filters.add(new QFilter("id", "in", hasPermAccountOrgs));
		}
		// This replaces any filters already on the lookup rather than adding to them.
		filterParameter.setQFilters(filters);
	}
	
	private void filterRestoregetdatarange(BeforeF7SelectEvent evt) {
		ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		int  index = this.getModel().getEntryCurrentRowIndex("accountparamlist");
		DynamicObject row = this.getModel().getEntryRowEntity("accountparamlist", index);	
		String restoredimension = row.getString("restoredimension");
		String restorecalcrange = row.getString("restorecalcrange");
		Long accountId = row.getLong("costaccount.id");
		Long orgId = row.getLong("org.id");
		// The lookup offers other accounts only when this row takes purchase receipts into its
		// restore range and has a cost account; otherwise the filter on id 0 is applied.
		if(StringUtils.isNotEmpty(restorecalcrange)
				&& restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())
				&& !CadEmptyUtils.isEmpty(accountId)) {
			Set<Long> accountIds = new HashSet<>();
			DynamicObjectCollection objList = this.getModel().getEntryEntity("accountparamlist");
			for (DynamicObject dynObj : objList) {
				String dynRestoredimension = dynObj.getString("restoredimension");
				String dynRestorecalcrange = dynObj.getString("restorecalcrange");
				if (StringUtils.isNotEmpty(dynRestorecalcrange)
						&& dynRestorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())
						&& restoredimension.equals(dynRestoredimension)) {
					Long id = dynObj.getLong("costaccount.id");
					if(!CadEmptyUtils.isEmpty(id)) {
						accountIds.add(id);
					}
				}
			}
			// 移出本行（核算组织＋成本账簿）
			if (!accountIds.isEmpty()) {
				accountIds.remove(accountId);
			} else {
				qFilters.add(new QFilter("id", "=", 0L));
				return;
			}
			qFilters.add(new QFilter("id", "in", accountIds));
			// Accounts of the current row's own accounting org are excluded from the list.
			qFilters.add(new QFilter("calorg", "!=", orgId));
			return;
		}
		qFilters.add(new QFilter("id", "=", 0L));
	}
	private List<Object> getAllSelectCostCenterId() {
		DynamicObjectCollection cols = this.getModel().getEntryEntity("paramlist");
		if (CadEmptyUtils.isEmpty(cols)) {
			// An empty entry gives null, while an entry whose rows all lack a cost center gives an
			// empty list.
			return null;
		}
		List<Object> list = new ArrayList<>();
		for (DynamicObject row : cols) {
			DynamicObject costCenter = row.getDynamicObject("costcenter");
			if (costCenter == null) {
				continue;
			}
			list.add(costCenter.getPkValue());
		}
		return list;
	}

	private void fillForm()
	{
		fillAccountParamForm();
		fillAccumulParamForm();
		fillSettingParamForm();
	}
	
	private void fillSettingParamForm() {
		String appId = this.getView().getFormShowParameter().getAppId();
		// Clearing first keeps a repeated fill from stacking rows onto old ones.
		this.getModel().deleteEntryData("settingparmlist");
		DynamicObject[] params = querySettingParams(appId);
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}
		// Values are set between beginInit and endInit so that filling the rows does not raise
		// change events.
		this.getModel().beginInit();
		// The returned row indexes double as indexes into params, which holds only because the
		// entry was just cleared and the new rows start at 0.
		int[] indexs = this.getModel().batchCreateNewEntryRow("settingparmlist", params.length);
		for (int index : indexs) {
			this.getModel().setValue("settingorg", params[index].get("actorg"), index);
			this.getModel().setValue("effectcontrol", params[index].get("effectcontrol"), index);
			this.getModel().setValue("hourexpense", params[index].get("hourexpense"), index);
			this.getModel().setValue("startbomrouterule", params[index].get("startbomrouterule"), index);
		}
		this.getModel().endInit();
		this.getView().updateView("settingparmlist");
	}
	
	private DynamicObject[] querySettingParams(String appId) {
		List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
		QFilter acctOrgFilter = null;
		if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
			// With no permitted orgs the query filters on -1 instead of running without an org
			// filter.
			acctOrgFilter = new QFilter("actorg", "=", -1L);
		} else {
			acctOrgFilter = new QFilter("actorg", "in", hasPermAccountOrgs);
		}
		acctOrgFilter.and("tab", "=", "settingtabpage");
		acctOrgFilter.and("appnum", "=", appId);

		DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
				"id,actorg,effectcontrol,hourexpense,startbomrouterule", new QFilter[] { acctOrgFilter });
		// Callers get an empty array rather than null when nothing is loaded.
		return costAccumulParams == null ? new DynamicObject[0] : costAccumulParams;
	}
	
	private void fillAccountParamForm()
	{
		Set<String> preAccountParams = new HashSet<>(10);
		this.getModel().deleteEntryData("accountparamlist");
		String appNum = this.getView().getFormShowParameter().getAppId();
		this.getModel().setValue("appnum",appNum);
		DynamicObject[] params = queryCostAccountParams(appNum);
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}
		this.getModel().beginInit();
		// The entry was cleared above, so the new row indexes start at 0 and match positions in
		// params.
		int[] indexs = this.getModel().batchCreateNewEntryRow("accountparamlist", params.length);
		Boolean processCost = Boolean.FALSE;
		for (int index : indexs) {
			this.getModel().setValue("org", params[index].get("org"), index);
			this.getModel().setValue("costaccount", params[index].get("costaccount"), index);
			this.getModel().setValue("isupdatebyperiod", params[index].get("isupdatebyperiod"), index);
			this.getModel().setValue("isallupdate", params[index].get("isallupdate"), index);
			this.getModel().setValue("isMergeBill", params[index].get("isMergeBill"), index);
			this.getModel().setValue("reductstrategy", params[index].get("reductstrategy"), index);
			this.getModel().setValue("outsourceprice", params[index].get("outsourceprice"), index);
			this.getModel().setValue("calckeyfield", params[index].get("calckeyfield"), index);
			this.getModel().setValue("reductcalckeycol", params[index].get("reductcalckeycol"), index);
			this.getModel().setValue("matlevelcalckey", params[index].get("matlevelcalckey"), index);
			this.getModel().setValue("reductrestorekeycol", params[index].get("reductrestorekeycol"), index);
			this.getModel().setValue("relatmatbygroup", params[index].get("relatmatbygroup"), index);
			this.getModel().setValue("itembysubelement", params[index].get("itembysubelement"), index);
			this.getModel().setValue("stdcalcbyroute", params[index].get("stdcalcbyroute"), index);
			this.getModel().setValue("prodalloc", params[index].get("prodalloc"), index);
			this.getModel().setValue("processcost", params[index].get("processcost"), index);
			this.getModel().setValue("acqplanquantity", params[index].get("acqplanquantity"), index);
			this.getModel().setValue("negatebiztype",params[index].get("negatebiztype"),index);
			this.getModel().setValue("endwipabnormalhandling",params[index].get("endwipabnormalhandling"), index);
			// The plan quantity column is shown if any one row has process costing on.
			if(params[index].getBoolean("processcost")){
				processCost = Boolean.TRUE;
			}
			Object assistant = params[index].get("assistant");
		    // A missing assistant value falls back to direct division.
		    this.getModel().setValue("assistant",ObjectUtils.isEmpty(assistant)?AssistantEnum.DIVIDE_DIRECT.getValue():assistant,index);


			String restoredimension = params[index].getString("restoredimension");
			this.getModel().setValue("restoredimension", restoredimension,index);
			String restoreCalcRange = params[index].getString("restorecalcrange");
			// An empty restore range defaults to the WIP and completion range.
			if(StringUtils.isEmpty(restoreCalcRange)) {
				restoreCalcRange = SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue();
			}
			this.getModel().setValue("restorecalcrange", restoreCalcRange, index);
			boolean isContainsPurbill = restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
			BasedataEdit restoreGetDataRange=(BasedataEdit) this.getControl("restoregetdatarange");
			// The data range field is editable only when the range includes purchase receipts.
			restoreGetDataRange.setEnable("",isContainsPurbill,index);
			DynamicObjectCollection restoregegetdataranges = params[index]
					.getDynamicObjectCollection("restoregetdatarange");
			List<Long> baseDataIdList = getBaseDataIdList(restoregegetdataranges);
			this.getModel().setValue("restoregetdatarange", baseDataIdList.toArray(),index);
			DynamicObject org = (DynamicObject) this.getModel().getValue("org", index);
			DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount", index);
			// The cache key is org id and account id joined by "@", e.g. org 100 with account 200
			// gives "100@200"; the keys are joined with commas below, in no fixed order since they
			// come from a set.
			String str = org.get("id") + "@" + costAccount.get("id");
			preAccountParams.add(str);
		}
		// This runs before endInit, so the column visibility is decided from the loaded rows.
		this.getView().setVisible(processCost,new String[]{"acqplanquantity"});
		this.getModel().endInit();
		this.getView().updateView("accountparamlist");
		String preAccountParamsStr = StringUtils.join(preAccountParams.toArray(), ",");
		// These keys record which org and account pairs existed when the form was filled.
		this.getPageCache().put("PreAccountParams",preAccountParamsStr);		
	}
	
	private void fillAccumulParamForm() {
		fillTimeParams();
		fillBizParams();
		// One refresh of the tab covers both the time entry and the business entry.
		this.getView().updateView("costaccumultabpage");
	}
	
	private void fillTimeParams() {
		Set<String> preTimeAccumulParams = new HashSet<>(10);
		this.getModel().deleteEntryData("timelist");
		DynamicObject[] params = queryTimeAccumulParams(this.getView().getFormShowParameter().getAppId());
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}
		this.getModel().beginInit();
		int[] indexs = this.getModel().batchCreateNewEntryRow("timelist", params.length);
		for (int index : indexs) {
			this.getModel().setValue("actorg", params[index].get("actorg"), index);
			this.getModel().setValue("collcostaccount", params[index].get("collcostaccount"), index);

			String importScopePeriodStr = params[index].getString("importperiodscope");
			if (CadEmptyUtils.isEmpty(importScopePeriodStr)) {
				// Rows without a stored scope keep only org and account; they get no timeshow and
				// no cache key.
				continue;
			}
			// Drop empty and duplicate items of the comma-separated scope
			String[] importScopes = importScopePeriodStr.split(",");
			Set<String> importScopeSet = Arrays.stream(importScopes).filter(item -> !item.isEmpty())
					.collect(Collectors.toSet());
			String selectedImportPeriodScope = StringUtils.join(importScopeSet, ",");
			this.getModel().setValue("importperiodscope", selectedImportPeriodScope, index);
			this.getModel().setValue("ispreviousoneton", params[index].get("ispreviousoneton"), index);
			DynamicObject actOrg = (DynamicObject) this.getModel().getValue("actorg", index);
			DynamicObject costAccount = (DynamicObject) this.getModel().getValue("collcostaccount", index);
			String periodStr = (String) this.getModel().getValue("importperiodscope", index);
			this.getModel().setValue("timeshow",
					SysParamHelper.getTimeStrByImportPeriodScope(periodStr,
							Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")),
							Long.valueOf(costAccount == null ? 0L : costAccount.getLong("id")),
							AppIdHelper.getCurAppNum(this.getView())),
					index);
			// A missing org or account counts as 0 in the key, e.g. org 100 with no account gives
			// "100@0".
			String str = (actOrg == null ? 0L : actOrg.getLong("id")) + "@"
					+ ((costAccount == null ? "0" : costAccount.get("id")));
			preTimeAccumulParams.add(str);
		}
		this.getModel().endInit();
		String preAccumulParamsStr = StringUtils.join(preTimeAccumulParams.toArray(), ",");
		this.getPageCache().put("PreTimeAccumulParams", preAccumulParamsStr);		
	}
	
	private void fillBizParams() {
		String appId = this.getView().getFormShowParameter().getAppId();
		Set<String> preAccumulParams = new HashSet<>(10);
		this.getModel().deleteEntryData("paramlist");
		DynamicObject[] params = queryCostAccumulParams(this.getView().getFormShowParameter().getAppId());
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}
		this.getModel().beginInit();
		int[] indexs = this.getModel().batchCreateNewEntryRow("paramlist", params.length);

		for (int index : indexs) {
			this.getModel().setValue("accountorg", params[index].get("accountorg"), index);
			this.getModel().setValue("costcenter", params[index].get("costcenter"), index);
			DynamicObjectCollection transactiontypes = params[index]
					.getDynamicObjectCollection("transactiontype");
			List<Long> baseDataIdList = getBaseDataIdList(transactiontypes);
			this.getModel().setValue("transactiontype", baseDataIdList.toArray(), index);

			this.getModel().setValue("plancollecttype", params[index].get("plancollecttype"), index);
			this.getModel().setValue("completetype", params[index].get("completetype"), index);
			this.getModel().setValue("resourceusetype", params[index].get("resourceusetype"), index);
			this.getModel().setValue("mfgfeebilltype", params[index].get("mfgfeebilltype"), index);
			this.getModel().setValue("matcollectway", params[index].get("matcollectway"), index);
			this.getModel().setValue("warehousepoint", params[index].get("warehousepoint"), index);

			// In the aca app the completion type and material collection way stay read-only.
			if("aca".equals(appId)) {
				this.getView().setEnable(false, index, "completetype");
				this.getView().setEnable(false, index, "matcollectway");
				this.getView().setEnable(false, index, "matcollectway");
			}
			
			String completetype = (String) params[index].get("completetype");
			// The bill range is editable only when completion follows the system object rule.
			if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completetype)) {
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"billrange"});
			}

			String plancollecttype = (String) params[index].get("plancollecttype");
			// The plan collect range is editable only when plan collection follows the system
			// object rule.
			if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(plancollecttype)) {
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"plancollectrange"});
			}

			String resourceusetype = (String) params[index].get("resourceusetype");
			if (!SysParamEnum.COMPTYPE_OBJECTRULE.getValue().equals(resourceusetype)) {
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"resourcerange"});
				// The loaded warehousepoint is overwritten with false here, so this check must
				// stay after the value is set from params.
				this.getModel().setValue("warehousepoint", Boolean.valueOf(false), index);
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"warehousepoint"});
			}else {
				this.getView().setEnable(Boolean.valueOf(true), index, new String[]{"warehousepoint"});
				
			}

			String matCollectWay = (String) params[index].get("matcollectway");
			// The material collect range is editable only for import from inside the system.
			if (!"INNERSYSIMPORT".equals(matCollectWay)) {
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"matcollectrange"});
			}
			
			String planRange= params[index].getString("plancollectrange");
			// A null stored range is skipped so that it does not replace the entry's current
			// value.
			if(planRange!=null){
				this.getModel().setValue("plancollectrange", planRange, index);
			}
			String range= params[index].getString("billrange");
			if(range!=null){
				this.getModel().setValue("billrange", range, index);
			}
			String matcollectrange= params[index].getString("matcollectrange");
			if(matcollectrange!=null){
				this.getModel().setValue("matcollectrange", matcollectrange, index);
			}
			String resourcerange= params[index].getString("resourcerange");
			if(resourcerange!=null){
				this.getModel().setValue("resourcerange", resourcerange, index);
			}
			
			
			this.getModel().setValue("isautoupdate", params[index].get("isautoupdate"), index);
			DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg", index);
			// Only the org id is kept, so several rows of one org collapse into one entry of
			// PreAccumulParams.
			String str = org.getString("id");
			preAccumulParams.add(str);
			
			DynamicObject accOrg = (DynamicObject) params[index].get("accountorg");
			DynamicObject costCenter = (DynamicObject) params[index].get("costcenter");
			
			Object accountorg = accOrg.getPkValue();
			// A row without a cost center is looked up with cost center id 0.
			long costcenterId =( costCenter==null? 0L:costCenter.getLong("id"));
			String costCalMethod = CostObjectHelper.getCostCalMethod(Long.parseLong(accountorg.toString()),costcenterId);
			//设置交易类型不可编辑
			if(CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)
				|| CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)	 ) {
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"transactiontype"});
			}
			
			
		}
		this.getModel().endInit();
		String preAccumulParamsStr = StringUtils.join(preAccumulParams.toArray(), ",");
		this.getPageCache().put("PreAccumulParams",preAccumulParamsStr);
	}

}
