package kd.macc.cad.formplugin.sysparam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description: 财务核算参数处理类
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    // 属性值改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any property change marks the page as changed. This happens before the switch, so it
        // holds even when a case returns early or ignores the value.
        getPageCache().put("isDataChange", "true");
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 归集范围
        ComboEdit planCollectRange = getControl("plancollectrange");
        // 完工
        ComboEdit billRange = getControl("billrange");
        // 材料领用
        ComboEdit matcollectway = getControl("matcollectrange");
        // 资源消耗
        ComboEdit resourcerange = getControl("resourcerange");

        // These row values are read after the model has taken the change, so the field being
        // edited already shows its new value here. For example, periodStr in the importperiodscope
        // case is the scope just chosen.
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", rowIndex);
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg", rowIndex);
        DynamicObject actOrg = (DynamicObject) this.getModel().getValue("actorg", rowIndex);
        DynamicObject collCostAccount = (DynamicObject) this.getModel().getValue("collcostaccount", rowIndex);
        String periodStr = (String) this.getModel().getValue("importperiodscope", rowIndex);

        DynamicObject orgDynamicObject = (DynamicObject) this.getModel().getValue("org", rowIndex);
        DynamicObject costAccountDynamicObject = (DynamicObject) this.getModel().getValue("costaccount", rowIndex);
        // A missing org or cost account becomes id 0L and name "". The queries and messages below
        // then run with 0 and an empty name rather than stopping.
        Long orgId = orgDynamicObject == null ? 0L : orgDynamicObject.getLong("id");
        String orgName = orgDynamicObject == null ? "" : orgDynamicObject.getString("name");
        Long costAccountId = costAccountDynamicObject == null ? 0L : costAccountDynamicObject.getLong("id");
        String costAccountName = costAccountDynamicObject == null ? "" : costAccountDynamicObject.getString("name");

        switch (e.getProperty().getName()) {
            case "org":// 核算组织
                // A change of org clears the cost account chosen for the row.
                this.getModel().setValue("costaccount", null, rowIndex);
                this.getView().updateView("costaccount", rowIndex);
                break;
            case "accountorg":// 成本核算组织
                if (newValue == null) {
                    return;
                }
                // 成本计算方法
                String costCalMethod = CostObjectHelper.getCostCalMethod(Long.parseLong(((DynamicObject) newValue).getPkValue().toString()), costcenter == null ? 0L : costcenter.getLong("id"));
                // An empty calculation method skips the combo reset and refresh. reSetRangeValue
                // still runs with the empty value.
                if (!CadEmptyUtils.isEmpty(costCalMethod)) {
                    resetComBoEditValByCostCalMethod(costCalMethod, rowIndex, "", true);
                    this.refresh(rowIndex);
                }
                // 联动范围字段
                reSetRangeValue(costCalMethod, rowIndex);
                break;
            case "costcenter": {// 成本中心
                if (newValue == null) {
                    return;
                }
                // 核算组织自动带出成本中心所属核算组织
                DynamicObject centerOrg = ((DynamicObject) newValue).getDynamicObject("accountorg");
                if (centerOrg == null) {
                    return;
                }
                // The cost center's own accounting org is copied into the row before the
                // calculation method is looked up with that org and center.
                this.getModel().setValue("accountorg", centerOrg.getPkValue(), rowIndex);
                String costCalMethod2 = CostObjectHelper.getCostCalMethod(Long.parseLong(centerOrg.getPkValue().toString()), Long.parseLong(((DynamicObject) newValue).getPkValue().toString()));
                if (!CadEmptyUtils.isEmpty(costCalMethod2)) {
                    resetComBoEditValByCostCalMethod(costCalMethod2, rowIndex, "", true);
                    this.refresh(rowIndex);
                }
                // 联动范围字段
                reSetRangeValue(costCalMethod2, rowIndex);
                break;
            }
            case "plancollecttype":// 归集-启用设置
                // The range combo is editable only when the type equals the object-rule value.
                // Otherwise the range is cleared and locked for this row.
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {
                    this.getModel().setValue("plancollectrange", null, rowIndex);
                    planCollectRange.setEnable("", false, rowIndex);
                } else {
                    planCollectRange.setEnable("",true, rowIndex);
                    String costCalMethod2 = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    // The default range depends on the calculation method, which is looked up with
                    // ids that fall back to 0L. SO or FL gives ",WGRK,", and any other result
                    // gives ",SCGD,".
                    if ("SO".equals(costCalMethod2) || "FL".equals(costCalMethod2)) {
                        // Multi-select combo values are stored with a comma on each side of every
                        // item, e.g. ",WGRK,".
                        this.getModel().setValue("plancollectrange", "," + "WGRK" + ",",rowIndex);
                    } else {
                        this.getModel().setValue("plancollectrange", "," + "SCGD" + ",",rowIndex);
                    }
                }
                break;
            case "completetype":// 完工-启用设置
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {
                    this.getModel().setValue("billrange", null, rowIndex);
                    billRange.setEnable("",false, rowIndex);
                } else {
                    billRange.setEnable("",true, rowIndex);
                    String costCalMethod2 = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod2) || "FL".equals(costCalMethod2)) {
                        this.getModel().setValue("billrange", "," + "PRODUCTCOMPELETE" + ",",rowIndex);
                    } else {
                        this.getModel().setValue("billrange", "," + "WIPCOMPELETE" + ",",rowIndex);
                    }
                }
                break;
            case "matcollectway":// 材料领用-启用设置
                // Unlike the other ranges, material collection is unlocked only for the
                // inner-system-import value.
                if (!SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(newValue.toString())) {
                    this.getModel().setValue("matcollectrange", null, rowIndex);
                    matcollectway.setEnable("",false, rowIndex);
                } else {
                    matcollectway.setEnable("",true, rowIndex);
                    String costCalMethod2 = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod2) || "FL".equals(costCalMethod2)) {
                        this.getModel().setValue("matcollectrange", "," + "GET_OUTSTORAGE" + ",",rowIndex);
                    } else {
                        this.getModel().setValue("matcollectrange", "," + "PRO_GET" + ",",rowIndex);
                    }
                }
                break;
            case "resourceusetype":// 资源耗用-启用设置
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {
                    this.getModel().setValue("resourcerange", null, rowIndex);
                    resourcerange.setEnable("",false, rowIndex);

                    // Turning resource use off also clears and locks warehousepoint for the row.
                    this.getModel().setValue("warehousepoint", Boolean.valueOf(false), rowIndex);
                    this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"warehousepoint"});
                } else {
                    resourcerange.setEnable("",true, rowIndex);
                    this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"warehousepoint"});
                    String costCalMethod2 = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod2) || "FL".equals(costCalMethod2)) {
                        // For SO or FL, the resource range is enabled but left empty.
                        this.getModel().setValue("resourcerange", null,rowIndex);
                    } else {
                        // The other methods preselect four items:
                        // ",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,PPROCESSREPORT,".
                        this.getModel().setValue("resourcerange", "," + "PROCESSREPORT" + "," + "PROCESSADJUST" + "," + "MFTORDERREPORT" + "," + "PPROCESSREPORT" + ",",rowIndex);
                    }
                }
                break;
            case "importperiodscope":
                if (null == newValue) {
                    return;
                }
                // A period scope needs a data-source org. Without one, the scope is cleared and
                // the user is told to pick an org.
                if (null == actOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12", "macc-cad-formplugin", new Object[0]));
                    this.getModel().setValue("importperiodscope", null, rowIndex);
                    this.getView().updateView("importperiodscope", rowIndex);
                    return;
                }

                // timeshow is rebuilt from the scope, the data-source org id, the collection cost
                // account id and the current app number. A missing id is passed as 0.
                this.getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")), Long.valueOf(collCostAccount == null ? 0L : collCostAccount.getLong("id")),

                        AppIdHelper.getCurAppNum(getView())), rowIndex);
                this.getView().updateView("ispreviousoneton", rowIndex);

                this.getView().updateView("timeshow", rowIndex);
                break;
            case "restoredimension":// 还原成本维度
                String restoreCalcRange = (String) this.getModel().getValue("restorecalcrange", rowIndex);
                changeRestoreCalcRange(newValue.toString(), restoreCalcRange, rowIndex);
                // A new restore dimension clears the restore data range.
                this.getModel().setValue("restoregetdatarange", null, rowIndex);
                break;
            case "restorecalcrange":// 还原成本计算维度
                String restoredimension = (String) this.getModel().getValue("restoredimension", rowIndex);
                // A cleared calc range is passed on as "".
                changeRestoreCalcRange(restoredimension, newValue == null ? "" : newValue.toString(), rowIndex);
                break;
            case "restoregetdatarange":// 还原取数范围
                DynamicObjectCollection newRestoreRangeDyns = (DynamicObjectCollection) newValue;
                DynamicObjectCollection oldRestoreRangeDyns = (DynamicObjectCollection) oldValue;
                changeRestoreGetDataRange(oldRestoreRangeDyns, newRestoreRangeDyns, rowIndex);
                break;
            case "reductstrategy":// 还原策略
            	Boolean isUpdateByPeriod = SysParamEnum.ITEMIZED_REDUCT.getValue().equalsIgnoreCase((String) this.getModel().getValue("reductstrategy"));
            	Boolean proessCost = (Boolean) getModel().getValue("processcost", rowIndex);
            	// isupdatebyperiod is true when the strategy is itemized, or when process cost is
            	// on for the row.
            	this.getModel().setValue("isupdatebyperiod", isUpdateByPeriod || proessCost);
                break;
            case "actorg":// 数据源组织
                this.getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")), Long.valueOf(collCostAccount == null ? 0L : collCostAccount.getLong("id")),

                        AppIdHelper.getCurAppNum(getView())), rowIndex);
                this.getView().updateView("timeshow", rowIndex);
                // Changing the data-source org also clears the collection cost account of the row.
                this.getModel().setValue("collcostaccount", null, rowIndex);
                this.getView().updateView("collcostaccount", rowIndex);
                break;
            case "collcostaccount":
                this.getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")), Long.valueOf(collCostAccount == null ? 0L : collCostAccount.getLong("id")),

                        AppIdHelper.getCurAppNum(getView())), rowIndex);
                this.getView().updateView("timeshow", rowIndex);
                break;
            case "stdcalcbyroute":
                // Turning the flag on forces relatmatbygroup to true and locks it. Turning it off
                // only unlocks it and keeps its value; a null value changes neither.
                if (null != newValue && (Boolean) newValue) {
                    this.getModel().setValue("relatmatbygroup", Boolean.TRUE, rowIndex);
                    this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"relatmatbygroup"});
                    this.getView().showTipNotification(ResManager.loadKDString("开启参数“卷算按工序计算”，“按产品组进行主联副标准成本估算”锁定为开启状态。","SysParamSettingEditPlugin_64", "macc-cad-formplugin", new Object[0]));
                } else if (null != newValue && !(Boolean) newValue) {
                    this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"relatmatbygroup"});
                }
                // The subelement items are refreshed on every change of this flag.
                setItemBySubelement(rowIndex);
                break;
            case "prodalloc":
            case "processcost":
            	// For a group cost account, the toggled field is set to false whichever way the
            	// user moved it, and nothing else runs.
            	Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(costAccountId);
            	Boolean newFlag = (Boolean)newValue;
            	if (groupCostAccount) {
            		this.getModel().setValue(e.getProperty().getName(), Boolean.FALSE);
            		this.getView().showTipNotification(ResManager.loadKDString("集团成本账簿不支持开启此参数。","SysParamSettingEditPlugin_55", "macc-cad-formplugin", new Object[0]));
            		return;
            	}
            	Boolean prodalloc = (Boolean)this.getModel().getValue("prodalloc", rowIndex);
            	Boolean processcost = (Boolean)this.getModel().getValue("processcost", rowIndex);
            	// Both flags are read back from the model after the change. If both are true, only
            	// the field just toggled is put back to false, so the two parameters stay mutually
            	// exclusive.
            	if (prodalloc && processcost) {
            		String name = e.getProperty().getName();
            		// initValue is paired with an explicit updateView so the control shows the
            		// reverted value.
            		this.getModel().initValue(name, Boolean.FALSE, rowIndex);
            		this.getView().updateView(name, rowIndex);
            		this.getView().showTipNotification(ResManager.loadKDString("参数“成本中心参与在产分摊”与“核算工序成本”不能同时使用。", "SysParamSettingEditPlugin_56", "macc-cad-formplugin", new Object[0]));
            		return;
            	}
            	// Switching either flag on unlocks acqplanquantity before the later checks. The
            	// rejection paths lock it again, or reset it to the old flag, when they revert.
            	if (("processcost".equals(e.getProperty().getName()) ||
            			"prodalloc".equals(e.getProperty().getName())) && newFlag) {
            		this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "acqplanquantity" });
            	}
            	// Only element 0 of the result is read, and only the string "true" blocks enabling
            	// or triggers the confirmation below.
            	String[] existPdendAmount = isExistPdendAmount(orgId, costAccountId);
            	// 核算组织是否使用了工单法
            	QFilter filter = new QFilter("accountorg", "=", orgId);
            	filter.and(new QFilter("status", "=", "C"));
            	filter.and(new QFilter("biztype", "=", "RO"));
            	filter.and(new QFilter("enable", "=", Boolean.TRUE));
            	boolean costObjectRuleExist = QueryServiceHelper.exists("cad_costobjectrule", filter.toArray());
            	if (!costObjectRuleExist) {
            		this.getView().showTipNotification(String.format(ResManager.loadKDString("核算组织“%s”的成本核算对象规则未使用工单法，不能使用此参数。", "SysParamSettingEditPlugin_63", "macc-cad-formplugin", new Object[0]), orgName));
            		this.getModel().initValue(
            				"prodalloc", 
            				oldValue == null? Boolean.FALSE: (Boolean)oldValue, 
            				rowIndex);
            		this.getModel().initValue(
            				"processcost", 
            				oldValue == null? Boolean.FALSE: (Boolean)oldValue, 
            						rowIndex);
            		this.getView().updateView("prodalloc", rowIndex);
            		this.getView().updateView("processcost", rowIndex);
            		this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "acqplanquantity" });
            		return;
            	}
            	if ("prodalloc".equals(e.getProperty().getName())) {
            		if (newFlag) { // 启用
            			if ("true".equals(existPdendAmount[0])) {
            				this.getView().showTipNotification(String.format(ResManager.loadKDString("核算组织“%1$s”，成本账簿“%2$s”存在期初在产品成本数据，不能启用参数“成本中心参与在产分摊”。", "SysParamSettingEditPlugin_67", "macc-cad-formplugin", new Object[0]), orgName, costAccountName));
            				this.getModel().initValue(
            						"prodalloc", 
            						oldValue == null? Boolean.FALSE: (Boolean)oldValue, 
            						rowIndex);
            				this.getView().updateView("prodalloc", rowIndex);
            				return;
            			} else {
            				this.getView().setVisible(Boolean.TRUE, new String[] {"acqplanquantity"});
            				this.getModel().setValue("acqplanquantity", "B", rowIndex);
            			}
            		} else {
            			// The flag is already false when this dialog opens. Handling of the answer
            			// goes through the confirm callback keyed "prodalloc".
            			if ("true".equals(existPdendAmount[0])) {
            				String confirmTip = ResManager.loadKDString("工单存在成本中心期初在产品成本，关闭参数会影响本期成本计算结果。",
            						"SysParamSettingEditPlugin_59", "macc-cad-formplugin", new Object[0]);
            				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            						new ConfirmCallBackListener("prodalloc", this));
            			} 
            		}
            	} else if ("processcost".equals(e.getProperty().getName())) {
            		// The reduction strategy is read before the branch. It is used only when
            		// process cost is switched off without history.
            		Boolean updateByPeriod = SysParamEnum.ITEMIZED_REDUCT.getValue().equalsIgnoreCase((String) this.getModel().getValue("reductstrategy"));
            		if (newFlag) { // 启用
            			if ("true".equals(existPdendAmount[0])) {
            				this.getView().showTipNotification(String.format(ResManager.loadKDString("核算组织“%1$s”，成本账簿“%2$s”存在期初在产品成本数据，不能启用参数“核算工序成本”。", "SysParamSettingEditPlugin_68", "macc-cad-formplugin", new Object[0]), orgName, costAccountName));
            				Boolean oldFlag = oldValue == null? Boolean.FALSE: (Boolean)oldValue;
            				this.getModel().initValue("processcost", oldFlag, rowIndex);
            				this.getView().setEnable(oldFlag, rowIndex, new String[] {"acqplanquantity"});
            				this.getView().updateView("processcost", rowIndex);
            				return;
            			} else {
            				// Enabling passes TRUE to isExistCurProcess and disabling passes
            				// FALSE. In both calls, element 0 equal to "true" decides the outcome.
            				String[] existCurProcess = isExistCurProcess(orgId, costAccountId, Boolean.TRUE);
            				if ("true".equals(existCurProcess[0])) {
                				this.getView().showTipNotification(String.format(ResManager.loadKDString("核算组织“%1$s”，成本账簿“%2$s”已存在本期工序成本计算结果单数据，不能启用参数“核算工序成本”。", "SysParamSettingEditPlugin_69", "macc-cad-formplugin", new Object[0]), orgName, costAccountName));
            					this.getModel().initValue(
        						"processcost", 
        						oldValue == null? Boolean.FALSE: (Boolean)oldValue, 
        								rowIndex);
            					this.getView().updateView("processcost", rowIndex);
            					break;
            				}
            			this.getView().setVisible(Boolean.TRUE, new String[] {"acqplanquantity"});
            			this.getModel().setValue("acqplanquantity", "B", rowIndex);
            			// Turning process cost on forces isupdatebyperiod to true, whatever the
            			// reduction strategy.
            			this.getModel().setValue("isupdatebyperiod", Boolean.TRUE, rowIndex);
            			}
            		} else {
            			String[] existCurProcess = isExistCurProcess(orgId, costAccountId, Boolean.FALSE);
            			if ("true".equals(existCurProcess[0])) {
            				String confirmTip = ResManager.loadKDString("检测存在历史期间的工序成本计算结果，确认关闭？",
            						"SysParamSettingEditPlugin_61", "macc-cad-formplugin", new Object[0]);
            				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            						new ConfirmCallBackListener("processcost", this));
            			} else {
            				// With no history, isupdatebyperiod falls back to the strategy alone.
            				// An itemized strategy keeps it true; any other strategy clears it.
            				updateByProcessCost();
            				this.getModel().setValue("isupdatebyperiod", updateByPeriod, rowIndex);
            			}
            		}
				}
            	setItemBySubelement(rowIndex);
				break;
            default:
                break;
        }
    }

}
