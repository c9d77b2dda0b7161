package kd.macc.cad.formplugin.sysparam;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;

/**
 * Form plugin for the system parameter settings page. It loads the parameter rows for each tab and
 * adjusts the collection-type and range columns of an entry row according to the costing method.
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

	/**
	 * Full option group for plancollectrange. The RO, SO/FL and PZ branches each pass a different
	 * subset alongside it.
	 */
	private static final SysParamEnum[] JHSC_BILLANGE = new SysParamEnum[] { SysParamEnum.BILLRANGE_JHSC_SCGD,
			SysParamEnum.BILLRANGE_JHSC_WWGD, SysParamEnum.BILLRANGE_JHSC_WGRK };

	/**
	 * Full option group for billrange.
	 */
	private static final SysParamEnum[] WGRK_BILLANGE = new SysParamEnum[] { SysParamEnum.BILLRANGE_WGRK_WIPCOMPELETE,
			SysParamEnum.BILLRANGE_WGRK_WWGRK, SysParamEnum.BILLRANGE_WGRK_PRODUCTCOMPELETE };

	/**
	 * Full option group for matcollectrange.
	 */
	private static final SysParamEnum[] CLHY_BILLANGE = new SysParamEnum[] { SysParamEnum.BILLRANGE_CLHY_PROGET,
			SysParamEnum.BILLRANGE_CLHY_GETOUTSTORAGE, SysParamEnum.BILLRANGE_CLHY_WLL,
			SysParamEnum.BILLRANGE_CLHY_CBTZ };

	/**
	 * Adds to the caller's set without clearing it, so repeated calls accumulate ids and
	 * duplicates collapse.
	 */
	private void toTransaIdSet(Set<Long> transaIds, QFilter filter) {
		DynamicObjectCollection transactions = QueryServiceHelper.query("mpdm_transactproduct", "id",
				new QFilter[] { filter });
		for (DynamicObject transaction : transactions) {
			transaIds.add(transaction.getLong("id"));
		}
	}

	/**
	 * 查询核算参数的基本信息
	 * 
	 * @param appNum
	 */
	private DynamicObject[] queryCostAccountParams(String appNum) {
		// Rows are limited to the accounting orgs returned here.
		List<Long> hasPermAccountOrgs = this.getHasPermAccountOrgs();
		QFilter acctOrgFilter = null;
		// With no permitted orgs, the filter becomes a single "= -1" condition rather than an "in"
		// over an empty list.
		if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
			acctOrgFilter = new QFilter("org", "=", Long.valueOf(-1));
		} else {
			acctOrgFilter = new QFilter("org", "in", hasPermAccountOrgs);
		}
		acctOrgFilter.and("tab", "=", "costaccounttabpage");
		acctOrgFilter.and("appnum", "=", appNum);
		DynamicObject[] costAccountParams = BusinessDataServiceHelper.load("cad_sysparam",
				"id,org,costaccount,isupdatebyperiod,isallupdate,ismergebill,reductstrategy,outsourceprice,restoredimension,assistant,restorecalcrange,"
						+ "restoregetdatarange,calckeyfield,reductcalckeycol,matlevelcalckey,reductrestorekeycol,relatmatbygroup,stdcalcbyroute,prodalloc,processcost,acqplanquantity,itembysubelement,negatebiztype,endwipabnormalhandling",
				new QFilter[] { acctOrgFilter });
		// Never returns null, so callers can iterate the result directly.
		return costAccountParams == null ? new DynamicObject[0] : costAccountParams;
	}

	// 查询分时段核算参数已有数据
	private DynamicObject[] queryTimeAccumulParams(String appNum) {
		List<Long> hasPermAccountOrgs = this.getHasPermAccountOrgs();
		QFilter acctOrgFilter = null;
		if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
			acctOrgFilter = new QFilter("actorg", "=", Long.valueOf(-1));
		} else {
			acctOrgFilter = new QFilter("actorg", "in", hasPermAccountOrgs);
		}
		acctOrgFilter.and("tab", "=", "costaccumultabpage");
		acctOrgFilter.and("appnum", "=", appNum);
		DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
				"id,actorg,collcostaccount,importperiodscope,num,ispreviousoneton", new QFilter[] { acctOrgFilter });
		return costAccumulParams == null ? new DynamicObject[0] : costAccumulParams;
	}

	// 查询已有数据
	private DynamicObject[] queryCostAccumulParams(String appNum) {
		List<Long> hasPermAccountOrgs = this.getHasPermAccountOrgs();
		QFilter acctOrgFilter = null;
		if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
			acctOrgFilter = new QFilter("accountorg", "=", Long.valueOf(-1));
		} else {
			acctOrgFilter = new QFilter("accountorg", "in", hasPermAccountOrgs);
		}
		acctOrgFilter.and("tab", "=", "costaccumultabpage");
		acctOrgFilter.and("appnum", "=", appNum);
		DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
				"id,accountorg,costcenter,transactiontype,isautoupdate,completetype,resourceusetype,mfgfeebilltype,billrange,fbasedataid,matcollectway,matcollectrange,resourcerange,warehousepoint,plancollecttype,plancollectrange",
				new QFilter[] { acctOrgFilter });
		return costAccumulParams == null ? new DynamicObject[0] : costAccumulParams;
	}

	/**
	 * 按核算方案重置参数
	 */
	private void resetComBoEditValByCostCalMethod(String costCalMethod, int rowIndex, String field, Boolean isChange) {
		// The three costing-method blocks are separate ifs, not else-ifs. Unless a block returns
		// early, control reaches setEnableForCollectWay at the end.
		if (CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod)) {
			// Under SCA, each of these fields gets a second list that leaves out the system object
			// rule (or inner-system import) option.
			if (AppIdHelper.isSCA(getView())) {
				resetComBoEditVal("completetype",
						new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
								SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL },
						new SysParamEnum[] { SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API,
								SysParamEnum.COMPTYPE_MANUAL });
				resetComBoEditVal("matcollectway",
						new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT, SysParamEnum.COMPTYPE_TPLIMPORT,
								SysParamEnum.COMPTYPE_APIINTERFACE, SysParamEnum.COMPTYPE_MANUALENTER },
						new SysParamEnum[] { SysParamEnum.COMPTYPE_TPLIMPORT, SysParamEnum.COMPTYPE_APIINTERFACE,
								SysParamEnum.COMPTYPE_MANUALENTER });
				resetComBoEditVal("resourceusetype",
						new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
								SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL },
						new SysParamEnum[] { SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API,
								SysParamEnum.COMPTYPE_MANUAL });
			} else {
				if (isChange) {
					resetComBoEditVal("resourceusetype",
							new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
									SysParamEnum.COMPTYPE_MANUAL },
							new SysParamEnum[] {});
				} else {
					if ("resourceusetype".equals(field)) {
						resetComBoEditVal("resourceusetype",
								new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
										SysParamEnum.COMPTYPE_MANUAL },
								new SysParamEnum[] {});
						setEnableForCollectWay(rowIndex);
						return;
					}
				}
			}
			// For RO, plancollectrange and billrange get only WGRK and PRODUCTCOMPELETE in the
			// second list. The resource and material ranges get an empty one.
			resetComBoEditVal("plancollectrange", JHSC_BILLANGE,
					new SysParamEnum[] { SysParamEnum.BILLRANGE_JHSC_WGRK });
			resetComBoEditVal("billrange", WGRK_BILLANGE,
					new SysParamEnum[] { SysParamEnum.BILLRANGE_WGRK_PRODUCTCOMPELETE });
			resetComBoEditVal("resourcerange", ZYHY_BILLANGE, new SysParamEnum[] {});
			resetComBoEditVal("matcollectrange", CLHY_BILLANGE, new SysParamEnum[] {});
			// Only the range column named by field gets its default written or cleared. The other
			// range columns keep their values.
			if ("plancollectrange".equals(field)) {
				String completeType = (String) getModel().getValue("plancollecttype", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					// The default is written only when focusTimes is unset or holds a different
					// row index. If it equals this row, the current value is kept.
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						// Multi-select values are comma-joined with a comma at both ends. For
						// example, ",SCGD," holds the single value SCGD.
						getModel().setValue("plancollectrange", ",SCGD,", rowIndex);
					}
				} else {
					// Any collection type other than the system object rule clears the range and
					// locks it for this row.
					getModel().setValue("plancollectrange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "plancollectrange" });
				}
			} else if ("billrange".equals(field)) {
				String completeType = (String) getModel().getValue("completetype", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						getModel().setValue("billrange", ",WIPCOMPELETE,", rowIndex);
					}
				} else {
					getModel().setValue("billrange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "billrange" });
				}
			} else if ("resourcerange".equals(field)) {
				String resourceuseType = (String) getModel().getValue("resourceusetype", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						// Four values are packed into one string: PROCESSREPORT, PROCESSADJUST,
						// MFTORDERREPORT and PPROCESSREPORT.
						getModel().setValue("resourcerange",
								",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,PPROCESSREPORT,", rowIndex);
					}
				} else {
					getModel().setValue("resourcerange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "resourcerange" });
				}
			} else if ("matcollectrange".equals(field)) {
				String matcollectWay = (String) getModel().getValue("matcollectway", rowIndex);
				// The material range depends on matcollectway being inner-system import, not on
				// the object-rule value the other ranges check.
				if (SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						getModel().setValue("matcollectrange", ",PRO_GET,", rowIndex);
					}
				} else {
					getModel().setValue("matcollectrange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "matcollectrange" });
				}
			}
		}
		// SO and FL share one block. Here the system object rule stays in the second list for
		// resourceusetype.
		if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)
				|| CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
			if (isChange) {
				resetComBoEditVal("resourceusetype",
						new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
								SysParamEnum.COMPTYPE_MANUAL },
						new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE });
			} else {
				if ("resourceusetype".equals(field)) {
					resetComBoEditVal("resourceusetype",
							new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
									SysParamEnum.COMPTYPE_MANUAL },
							new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE });
					setEnableForCollectWay(rowIndex);
					return;
				}
			}
			resetComBoEditVal("plancollectrange", JHSC_BILLANGE,
					new SysParamEnum[] { SysParamEnum.BILLRANGE_JHSC_SCGD, SysParamEnum.BILLRANGE_JHSC_WWGD });
			resetComBoEditVal("billrange", WGRK_BILLANGE,
					new SysParamEnum[] { SysParamEnum.BILLRANGE_WGRK_WIPCOMPELETE, SysParamEnum.BILLRANGE_WGRK_WWGRK });
			// The full resource option group is passed as both lists.
			resetComBoEditVal("resourcerange", ZYHY_BILLANGE, ZYHY_BILLANGE);
			resetComBoEditVal("matcollectrange", CLHY_BILLANGE,
					new SysParamEnum[] { SysParamEnum.BILLRANGE_CLHY_PROGET, SysParamEnum.BILLRANGE_CLHY_WLL });
			if ("plancollectrange".equals(field)) {
				String completeType = (String) getModel().getValue("plancollecttype", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						// Under SO/FL the defaults differ from RO and PZ: WGRK, PRODUCTCOMPELETE
						// and GET_OUTSTORAGE.
						getModel().setValue("plancollectrange", ",WGRK,", rowIndex);
					}
				} else {
					getModel().setValue("plancollectrange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "plancollectrange" });
				}
			} else if ("billrange".equals(field)) {
				String completeType = (String) getModel().getValue("completetype", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						getModel().setValue("billrange", ",PRODUCTCOMPELETE,", rowIndex);
					}
				} else {
					getModel().setValue("billrange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "billrange" });
				}
			} else if ("resourcerange".equals(field)) {
				String resourceuseType = (String) getModel().getValue("resourceusetype", rowIndex);
				// Unlike the other branches, resourcerange is cleared and locked when
				// resourceusetype IS the system object rule. For other types it is left unchanged.
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)) {
					getModel().setValue("resourcerange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "resourcerange" });
				}
			} else if ("matcollectrange".equals(field)) {
				String matcollectWay = (String) getModel().getValue("matcollectway", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						getModel().setValue("matcollectrange", ",GET_OUTSTORAGE,", rowIndex);
					}
				} else {
					getModel().setValue("matcollectrange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "matcollectrange" });
				}
			}

			// transactiontype is locked on every SO/FL pass that does not return early.
			getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "transactiontype" });
		}
		// For PZ every range gets an empty second list, while the defaults match the RO branch.
		if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(costCalMethod)) {
			if (isChange) {
				resetComBoEditVal("resourceusetype",
						new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
								SysParamEnum.COMPTYPE_MANUAL },
						new SysParamEnum[] {});
			} else {
				if ("resourceusetype".equals(field)) {
					resetComBoEditVal("resourceusetype",
							new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
									SysParamEnum.COMPTYPE_MANUAL },
							new SysParamEnum[] {});
					setEnableForCollectWay(rowIndex);
					return;
				}
			}
			resetComBoEditVal("plancollectrange", JHSC_BILLANGE, new SysParamEnum[] {});
			resetComBoEditVal("billrange", WGRK_BILLANGE, new SysParamEnum[] {});
			resetComBoEditVal("resourcerange", ZYHY_BILLANGE, new SysParamEnum[] {});
			resetComBoEditVal("matcollectrange", CLHY_BILLANGE, new SysParamEnum[] {});
			if ("plancollectrange".equals(field)) {
				String completeType = (String) getModel().getValue("plancollecttype", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						getModel().setValue("plancollectrange", ",SCGD,", rowIndex);
					}
				} else {
					getModel().setValue("plancollectrange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "plancollectrange" });
				}
			} else if ("billrange".equals(field)) {
				String completeType = (String) getModel().getValue("completetype", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						getModel().setValue("billrange", ",WIPCOMPELETE,", rowIndex);
					}
				} else {
					getModel().setValue("billrange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "billrange" });
				}
			} else if ("resourcerange".equals(field)) {
				String resourceuseType = (String) getModel().getValue("resourceusetype", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						getModel().setValue("resourcerange",
								",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,PPROCESSREPORT,", rowIndex);
					}
				} else {
					getModel().setValue("resourcerange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "resourcerange" });
				}
			} else if ("matcollectrange".equals(field)) {
				String matcollectWay = (String) getModel().getValue("matcollectway", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						getModel().setValue("matcollectrange", ",PRO_GET,", rowIndex);
					}
				} else {
					getModel().setValue("matcollectrange", null, rowIndex);
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "matcollectrange" });
				}
			}
		}
		// Runs after any costing-method block, and also when costCalMethod matches none of them.
		setEnableForCollectWay(rowIndex);
	}

	/**
	 * Only locks, never re-enables. For any app id other than "aca" it does nothing, so columns
	 * disabled earlier stay disabled.
	 */
	private void setEnableForCollectWay(int rowIndex) {
		if ("aca".equals(getView().getFormShowParameter().getAppId())) {
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "completetype" });
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "matcollectway" });
		}
	}
}
