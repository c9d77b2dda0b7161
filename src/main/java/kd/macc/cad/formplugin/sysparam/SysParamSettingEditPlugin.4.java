package kd.macc.cad.formplugin.sysparam;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.PeriodHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Plugin for the system parameter setting edit form.
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener,
		BeforeF7SelectListener {

	/**
	 * The quantity field is always reset to "B", and it is shown only while at least one row has
	 * process costing or production allocation enabled.
	 */
	private void updateByProcessCost() {

		DynamicObjectCollection newData = getModel().getEntryEntity("accountparamlist");
		boolean processCostBoolean = Boolean.FALSE;

		for (DynamicObject newDatum : newData) {
			if (newDatum.getBoolean("processcost") || newDatum.getBoolean("prodalloc")) {
				processCostBoolean = Boolean.TRUE;
				break;
			}
		}

		getModel().setValue("acqplanquantity", "B");
		getView().setVisible(processCostBoolean, new String[] { "acqplanquantity" });
	}

	private void setItemBySubelement(int rowIndex) {

		Boolean stdcalcByRoute = (Boolean) getModel().getValue("stdcalcbyroute", rowIndex);
		Boolean prodAlloc = (Boolean) getModel().getValue("prodalloc", rowIndex);
		Boolean processCost = (Boolean) getModel().getValue("processcost", rowIndex);

		// The sub-element flag is derived from the three row flags and is set false when none of
		// them is on.
		if (stdcalcByRoute || prodAlloc || processCost) {
			getModel().setValue("itembysubelement", Boolean.TRUE, rowIndex);
		} else {
			getModel().setValue("itembysubelement", Boolean.FALSE, rowIndex);
		}
	}

	/**
	 * 当前实现始终返回不存在在制的结果
	 *
	 * @return 校验结果：是否存在、相关单据编号
	 */
	public static String[] isExistCurProcess(Long orgId, Long costAccountId, Boolean isCurPeriod) {
		return new String[] { "false", "" };
	}

	/**
	 * Returns {"true", cost object number} for the first cost object in the period before the
	 * current one whose end balance plus end adjustment is not zero. It returns {"false", ""} when
	 * there is no current period, no previous period or no result rows.
	 */
	public static String[] isExistPdendAmount(Long orgId, Long costAccountId) {
		// 判断上一期间是否存在期末结存金额不为零的成本对象
		DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		if(curPeriod == null){
			return new String[] { "false", "" };
		}
		DynamicObject prePeriodId = PeriodHelper.getPreviousPeriod(curPeriod.getPkValue());
		if(prePeriodId == null){
			return new String[] { "false", "" };
		}
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("costaccount", "=", costAccountId);
		filter.and("entryentity.type", "=", "detail");
		filter.and("period", "=", prePeriodId.getPkValue());
		DynamicObjectCollection acaCalcresult = QueryServiceHelper.query("aca_calcresult",
				"costobject,costobject.billno costobjectbillno,entryentity.pdendamount pdendamount,entryentity.endadjamt endadjamt",
				new QFilter[] {filter});
		if(acaCalcresult.isEmpty()){
			return new String[] { "false", "" };
		}
		for(DynamicObject dynamicObject : acaCalcresult){
			BigDecimal pdendamount = dynamicObject.getBigDecimal("pdendamount");
			BigDecimal endadjamt = dynamicObject.getBigDecimal("endadjamt");
			String costobject = dynamicObject.getString("costobjectbillno");
			// compareTo is used instead of equals so that values such as 0.00 and 0 both count as
			// zero. For example, a balance of 100 with an adjustment of -100 sums to zero and is
			// skipped.
			if(BigDecimal.ZERO.compareTo(pdendamount.add(endadjamt)) != 0){
				return new String[] { "true", costobject };
			}
		}
		return new String[] { "false", "" };
	}

	private void reSetRangeValue(String costCalMethod, Integer rowIndex) {
		// 归集范围、单据级别完工范围、资源耗用取数范围、最终材料归集取数范围
		String planCollectType = (String) getModel().getValue("plancollecttype", rowIndex);
		String completeType = (String) getModel().getValue("completetype", rowIndex);
		String resourceuseType = (String) getModel().getValue("resourceusetype", rowIndex);
		String matcollectWay = (String) getModel().getValue("matcollectway", rowIndex);
		// Defaults are written only for ranges whose type is the object rule. The SO and FL cost
		// methods get one range and all other methods get the other.
		if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(planCollectType)) {
			if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)
					|| CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
				getModel().setValue("plancollectrange", ",WGRK,", rowIndex);
			} else {
				getModel().setValue("plancollectrange", ",SCGD,", rowIndex);
			}
		}

		if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
			if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)
					|| CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
				getModel().setValue("billrange", ",PRODUCTCOMPELETE,", rowIndex);
			} else {
				getModel().setValue("billrange", ",WIPCOMPELETE,", rowIndex);
			}
		}

		if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)) {
			if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)
					|| CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
				// For SO and FL, the type switches to MANUAL and the range is cleared, so a later
				// call no longer matches the object rule for this field.
				getModel().setValue("resourceusetype", "MANUAL", rowIndex);
				getModel().setValue("resourcerange", null, rowIndex);
			} else {
				getModel().setValue("resourcerange",
						",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,PPROCESSREPORT,", rowIndex);
			}
		}

		if (SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)) {
			if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)
					|| CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
				getModel().setValue("matcollectrange", ",GET_OUTSTORAGE,", rowIndex);
			} else {
				getModel().setValue("matcollectrange", ",PRO_GET,", rowIndex);
			}
		}

	}

	/**
	 * 取数范围变动后更新各成本账簿的取数范围
	 * 
	 * @param oldRestoreRangeDyns 旧的取数范围
	 * @param restoreRangeDyns    新的取数范围
	 * @param rowIndex            当前行
	 */
	private void changeRestoreGetDataRange(DynamicObjectCollection oldRestoreRangeDyns,
			DynamicObjectCollection restoreRangeDyns, int rowIndex) {
		// 当前成本核算模型
		DynamicObject accountDyn = (DynamicObject) this.getModel().getValue("costaccount", rowIndex);
		// Nothing is synced when the new selection is null or the row has no cost account.
		if (restoreRangeDyns == null || accountDyn == null) {
			return;
		}
		Long accountId = accountDyn.getLong("id");
		Map<Long, DynamicObject> orgCostaccountMap = new HashMap<>();
		boolean isHasSameOrg = false;
		// This first rejects a new selection that holds two books of the same calc org.
		for (DynamicObject dyn : restoreRangeDyns) {
			Long calorgId = dyn.getLong("fbasedataid.calorg.id");
			if (orgCostaccountMap.containsKey(calorgId)) {
				isHasSameOrg = true;
			} else {
				orgCostaccountMap.put(calorgId, dyn);
			}
		}
		if (isHasSameOrg) {
			// The passed collection is emptied and refilled rather than reassigned, so the
			// caller's reference shows the old selection again.
			while (restoreRangeDyns.size() > 0) {
				restoreRangeDyns.remove(0);
			}
			restoreRangeDyns.addAll(oldRestoreRangeDyns);
			getView().updateView("restoregetdatarange", rowIndex);
			getView().showTipNotification(
					ResManager.loadKDString("采购入库取数范围不能选择相同核算组织下的成本账簿。",
							"SysParamSettingEditPlugin_5", "macc-cad-formplugin", new Object[0]));
			return;
		}
		// 新增的成本账簿和原有取数范围中的账簿，不能属于相同的核算组织
		List<Long> addDatas = getAddData(oldRestoreRangeDyns, restoreRangeDyns);
		// addDatas is null when the new selection is empty, and an empty list when nothing was
		// added.
		Set<Long> addDataRanges = null;
		if (!CollectionUtils.isEmpty(addDatas)) {
			addDataRanges = getAddDataRange(addDatas);
			// The ranges of newly added books are joined with the new selection, minus the current
			// book, and checked again by calc org. For example, if A adds B and B's range holds C,
			// then {B, C} is rejected when B and C share a calc org.
			if (addDataRanges.size() > 0) {
				List<Long> restoreRange = getBaseDataIdList(restoreRangeDyns);
				addDataRanges.addAll(restoreRange);
				// 移除当前成本核算模型
				addDataRanges.remove(accountId);
				orgCostaccountMap.clear();
				Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(addDataRanges.toArray(),
						"cal_bd_costaccount");
				for (DynamicObject dyn : map.values()) {
					Long calorgId = dyn.getLong("calorg.id");
					if (orgCostaccountMap.containsKey(calorgId)) {
						isHasSameOrg = true;
					} else {
						orgCostaccountMap.put(calorgId, dyn);
					}
				}
				if (isHasSameOrg) {
					// 出现相同核算组织下的成本账簿时，恢复原取数范围
					while (restoreRangeDyns.size() > 0) {
						restoreRangeDyns.remove(0);
					}
					restoreRangeDyns.addAll(oldRestoreRangeDyns);
					getView().updateView("restoregetdatarange", rowIndex);
					getView().showTipNotification(ResManager.loadKDString("采购入库取数范围不能选择相同核算组织下的成本账簿。",
							"SysParamSettingEditPlugin_5", "macc-cad-formplugin", new Object[0]));
					return;
				}
				// 用合并后的范围替换当前成本账簿的取数范围
				DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
				// The current row's range becomes the loaded union. That union never holds the
				// current book itself.
				for (DynamicObject dynObj : objList) {
					Long curAccountId = dynObj.getLong("costaccount.id");
					if (accountId.equals(curAccountId)) {
						// 置空原有取数范围
						dynObj.set("restoregetdatarange", null);
						restoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
						for (DynamicObject accObj : map.values()) {
							DynamicObject obj = restoreRangeDyns.addNew();
							obj.set("fbasedataid", accObj);
						}
						getView().updateView("restoregetdatarange", rowIndex);
					}
				}
			}
		}

		// 处理当前成本核算模型
		restoreRangeDyns = (DynamicObjectCollection) getModel().getValue("restoregetdatarange", rowIndex);
		List<Long> restoreRange = getBaseDataIdList(restoreRangeDyns);
		// 同步其他成本账簿的取数范围
		DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
		// This keeps ranges symmetric. Every book in the current range gets the current range
		// minus itself plus the current book, and a book that has been dropped loses the current
		// book from its own range.
		for (DynamicObject dynObj : objList) {
			Long curAccountId = dynObj.getLong("costaccount.id");
			DynamicObjectCollection curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
			List<Long> curRestoreRange = getBaseDataIdList(curRestoreRangeDyns);
			if (accountId.equals(curAccountId)) {
				continue;
			}
			// 该成本账簿在当前取数范围内
			if (restoreRange.contains(curAccountId)) {
				// 相互中添加对方的成本账簿
				if (restoreRange.size() == curRestoreRange.size() && curRestoreRange.contains(accountId)) {
					// 相互已存在
					continue;
				}
				List<Long> destList = new ArrayList<>();
				destList.addAll(restoreRange);
				destList.remove(curAccountId);
				destList.add(accountId);
				dynObj.set("restoregetdatarange", null);
				curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
				Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(destList.toArray(),
						"cal_bd_costaccount");
				for (DynamicObject accObj : map.values()) {
					DynamicObject obj = curRestoreRangeDyns.addNew();
					obj.set("fbasedataid", accObj);
				}
			} else if (curRestoreRange.contains(accountId)) {
				curRestoreRange.remove(accountId);
				dynObj.set("restoregetdatarange", null);
				if (curRestoreRange.size() > 0) {
					curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
					Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(curRestoreRange.toArray(),
							"cal_bd_costaccount");
					for (DynamicObject accObj : map.values()) {
						DynamicObject obj = curRestoreRangeDyns.addNew();
						obj.set("fbasedataid", accObj);
					}
				}
			}
		}
		// 刷新参数分录
		getView().updateView("accountparamlist");
	}

	/**
	 * 获得新增的成本账簿
	 */
	private List<Long> getAddData(DynamicObjectCollection oldRestoreRangeDyns,
			DynamicObjectCollection restoreRangeDyns) {
		List<Long> oldRestoreRange = getBaseDataIdList(oldRestoreRangeDyns);
		List<Long> newRestoreRange = getBaseDataIdList(restoreRangeDyns);
		// Returns null for an empty new selection, otherwise the new ids minus the old ones.
		if (newRestoreRange.size() == 0) {
			return null;
		}
		newRestoreRange.removeAll(oldRestoreRange);
		return newRestoreRange;
	}

	/**
	 * 获得新增成本账簿的取数范围
	 */
	private Set<Long> getAddDataRange(List<Long> addDatas) {
		// Gives the union of the ranges of rows whose cost account is among the added ids. Ids
		// with no row add nothing.
		Set<Long> sets = new HashSet<>();
		DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
		for (DynamicObject dynObj : objList) {
			Long curAccountId = dynObj.getLong("costaccount.id");
			if (addDatas.contains(curAccountId)) {
				DynamicObjectCollection curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
				List<Long> curRestoreRange = getBaseDataIdList(curRestoreRangeDyns);
				sets.addAll(curRestoreRange);
			}
		}
		return sets;
	}

	private void changeRestoreCalcRange(String restoredimension, String restoreCalcRange, int rowIndex) {
		// restoreCalcRange must not be null. The contains checks below match substrings of the
		// whole string.
		String[] selItems = restoreCalcRange.split(",");
		boolean isContainsPurbill = restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
		BasedataEdit restoreGetDataRange = (BasedataEdit) this.getControl("restoregetdatarange");
		// The book range is editable only when purchase in-bills are in the calc range, and it is
		// cleared otherwise.
		restoreGetDataRange.setEnable("", isContainsPurbill, rowIndex);
		if (!isContainsPurbill) {
			// 不含采购入库单时清空取数范围
			getModel().setValue("restoregetdatarange", null, rowIndex);
		}
		boolean isRemoveTransdirBill = false;
		boolean isAddWipCom = false;
		if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(restoredimension)
				&& restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
			// 按核算组织维度时，从范围中移除 TRANSDIRBILL 项
			isRemoveTransdirBill = true;
		}
		if (!restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue())) {
			// 未包含时补充 WIPCOM 项
			isAddWipCom = true;
		}
		if (isRemoveTransdirBill || isAddWipCom) {
			StringBuilder sb = new StringBuilder();
			// When WIPCOM is missing it is always put first.
			if (isAddWipCom) {
				sb.append(SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue());
				sb.append(",");
			}
			for (String item : selItems) {
				if (StringUtils.isEmpty(item)) {
					continue;
				}
				if (SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue().equals(item) && isRemoveTransdirBill) {
					continue;
				}
				sb.append(item);
				sb.append(",");
			}
			// This drops the trailing comma and skips empty items. For example, adding WIPCOM to
			// ",A,B," gives "WIPCOM,A,B" with no outer commas.
			getModel().setValue("restorecalcrange", sb.toString().substring(0, sb.length() - 1), rowIndex);
		}
	}

}
