package kd.macc.cad.formplugin.sysparam;
import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class SysParamSettingEditPlugin extends AbstractFormPlugin
    implements RowClickEventListener, BeforeF7SelectListener {
  private static final Log logger = LogFactory.getLog(SysParamSettingEditPlugin.class);

  /** 日志服务 */
  private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

  private static final String TAB_COSTACCOUNTPAGE = "costaccounttabpage";
  private static final String TAB_COSTACCUMULTABPAGE = "costaccumultabpage";
  private static final String TAB_SETTINGTABPAGE = "settingtabpage";
  private static final String PAGECACHE_PREACCOUNTPARAMS = "PreAccountParams";
  private static final String PAGECACHE_PREACCUMULPARAMS = "PreAccumulParams";
  private static final String PAGECACHE_PRETIMEACCUMULPARAMS = "PreTimeAccumulParams";
  /** 计划归集单据范围 */
  private static final SysParamEnum[] JHSC_BILLANGE = {
    SysParamEnum.BILLRANGE_JHSC_SCGD, SysParamEnum.BILLRANGE_JHSC_WWGD,
    SysParamEnum.BILLRANGE_JHSC_WGRK
  };
  /** 完工入库单据范围 */
  private static final SysParamEnum[] WGRK_BILLANGE = {
    SysParamEnum.BILLRANGE_WGRK_WIPCOMPELETE, SysParamEnum.BILLRANGE_WGRK_WWGRK,
    SysParamEnum.BILLRANGE_WGRK_PRODUCTCOMPELETE
  };
  /** 资源耗用 */
  private static final SysParamEnum[] ZYHY_BILLANGE = {
    SysParamEnum.BILLRANGE_ZYHY_PROCESSREPORT, SysParamEnum.BILLRANGE_ZYHY_PROCESSADJUST,
    SysParamEnum.BILLRANGE_ZYHY_MFTORDERREPORT, SysParamEnum.BILLRANGE_ZYHY_WGXHB,
    SysParamEnum.BILLRANGE_ZYHY_PPROCESSREPORT
  };
  /** 材料耗用 */
  private static final SysParamEnum[] CLHY_BILLANGE = {
    SysParamEnum.BILLRANGE_CLHY_PROGET, SysParamEnum.BILLRANGE_CLHY_GETOUTSTORAGE,
    SysParamEnum.BILLRANGE_CLHY_WLL, SysParamEnum.BILLRANGE_CLHY_CBTZ
  };
  /** 弹框回调key */
  private static final String CONFIRMBACK_PRODALLOC = "prodalloc";
  /** 弹框回调key */
  private static final String CONFIRMBACK_PROCESSCOST = "processcost";

  /**
   * Because this counter is static it is shared by every instance of the form in the class loader,
   * so the three update calls below run only for the first instance opened and are skipped for
   * every later one.
   */
  private static int count = 0;

  @Override
  public void initialize() {
    super.initialize();
    // This runs in initialize, before any data is bound, and at most once per class load because
    // count is never reset.
    if (count == 0) {
      updateDataForRule();
      updateDataForTimeScope();
      updateDataForBizScope();
      count++;
    }
  }

  /** 事件注册 */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    EntryGrid paramlist = this.getView().getControl("paramlist");
    paramlist.addRowClickListener(this);
    this.addItemClickListeners("toolbarap");
    this.addClickListeners("billrange");
    this.addClickListeners("paramlist");
    this.addClickListeners("settingparmlist");
    this.addListener();
  }
  /**
   * 焦点行变化时刷新分录各行字段的可用状态
   *
   * @param currentRow 当前行
   */
  public void refresh(int currentRow) {
    // The cached row makes this work once per row change; calling it again for the same row does
    // nothing, including a second call from the same click.
    if (this.getPageCache().get("focusTimes") == null
        || Integer.parseInt(this.getPageCache().get("focusTimes")) != currentRow) {
      int rowCount = this.getModel().getEntryRowCount("paramlist");
      // This only ever disables fields. A range field is left editable only when its row's type is
      // object rule, or inner-system import for the material range.
      for (int row = 0; row < rowCount; row++) {
        // 参数状态
        String planCollectType = (String) this.getModel().getValue("plancollecttype", row);
        String completeType = (String) this.getModel().getValue("completetype", row);
        String resourceuseType = (String) this.getModel().getValue("resourceusetype", row);
        String matcollectWay = (String) this.getModel().getValue("matcollectway", row);
        if (!planCollectType.equals(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue())) {
          this.getView().setEnable(false, row, "plancollectrange");
        }
        if (!completeType.equals(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue())) {
          this.getView().setEnable(false, row, "billrange");
        }
        if (!resourceuseType.equals(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue())) {
          this.getView().setEnable(false, row, "resourcerange");
        }
        if (!matcollectWay.equals(SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue())) {
          this.getView().setEnable(false, row, "matcollectrange");
        }

        setEnableForCollectWay(row);
      }
      this.getView().updateView("paramlist");
      // Store the row after the redraw so the next call for this row is skipped.
      this.getPageCache().put("focusTimes", String.valueOf(currentRow));
    }
  }

  /** 行点击事件 */
  @Override
  public void entryRowClick(RowClickEvent evt) {
    int currentRow = evt.getRow();
    EntryGrid entryGrid = this.getView().getControl("paramlist");
    String fieldKey = entryGrid.getEntryState().getFocusField();
    // 参数状态
    String planCollectType = (String) this.getModel().getValue("plancollecttype", currentRow);
    String completeType = (String) this.getModel().getValue("completetype", currentRow);
    String resourceuseType = (String) this.getModel().getValue("resourceusetype", currentRow);
    String matcollectWay = (String) this.getModel().getValue("matcollectway", currentRow);
    // The contains check is a substring test on the fixed key, so it is true when the focus field
    // is the key itself or any part of it. Clicking resourceusetype always triggers the reset,
    // whatever the type.
    if ((SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(planCollectType)
            && "plancollectrange".contains(fieldKey))
        || (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)
            && "billrange".contains(fieldKey))
        || (SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)
            && "matcollectrange".contains(fieldKey))
        || (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)
            && "resourcerange".contains(fieldKey))
        || "resourceusetype".equals(fieldKey)) {
      resetComBoEditVal(currentRow, fieldKey);
    }
    // 还原计算范围
    if (!"restorecalcrange".equals(fieldKey)) {
      return;
    }
    String restoreCalcRange = (String) this.getModel().getValue("restoredimension", currentRow);
    // In the org branch the second list holds two options. In the other branch it holds only
    // RESTORECALCRANGE_WIPCOM.
    if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(restoreCalcRange)) {
      // 按核算组织还原时只保留采购入库单
      resetComBoEditVal(
          "restorecalcrange",
          new SysParamEnum[] {
            SysParamEnum.RESTORECALCRANGE_WIPCOM,
            SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL,
            SysParamEnum.RESTORECALCRANGE_PURINBILL
          },
          new SysParamEnum[] {
            SysParamEnum.RESTORECALCRANGE_WIPCOM, SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL
          });
    } else {
      resetComBoEditVal(
          "restorecalcrange",
          new SysParamEnum[] {
            SysParamEnum.RESTORECALCRANGE_WIPCOM,
            SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL,
            SysParamEnum.RESTORECALCRANGE_PURINBILL
          },
          new SysParamEnum[] {SysParamEnum.RESTORECALCRANGE_WIPCOM});
    }
    // This must run after the options are reset so that each row's enable state matches its
    // current restorecalcrange value.
    setRestoreGetDataRangeEnable();
    // This redraws accountparamlist only when the clicked row differs from the last one cached for
    // that control.
    refresh("accountparamlist", currentRow);
  }

  // 更改参数下拉
  private void resetComBoEditVal(int currentRow, String field) {
    // 成本中心
    DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", currentRow);
    // 核算组织
    DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg", currentRow);
    // With no account org there is no rule to look up, so the click leaves the row unchanged.
    if (accountOrg == null) {
      return;
    }

    if (!CostObjectHelper.isExistCostObjectRule(accountOrg.getLong("id"))) {
      this.getView()
          .showErrorNotification(
              String.format(
                  ResManager.loadKDString(
                      "请维护核算组织“%s”的成本核算对象规则，然后设置单据范围。",
                      "SysParamSettingEditPlugin_0",
                      "macc-cad-formplugin",
                      new Object[0]),
                  accountOrg.getString("name")));
      // When there is no rule, the four range combos are reset and the row's four range values are
      // cleared before the redraw.
      resetComBoEditVal("plancollectrange", JHSC_BILLANGE, JHSC_BILLANGE);
      resetComBoEditVal("billrange", WGRK_BILLANGE, WGRK_BILLANGE);
      resetComBoEditVal("resourcerange", ZYHY_BILLANGE, ZYHY_BILLANGE);
      resetComBoEditVal("matcollectrange", CLHY_BILLANGE, CLHY_BILLANGE);
      this.getModel().setValue("plancollectrange", null, currentRow);
      this.getModel().setValue("billrange", null, currentRow);
      this.getModel().setValue("resourcerange", null, currentRow);
      this.getModel().setValue("matcollectrange", null, currentRow);
      refresh(currentRow);
      return;
    }
    // 根据核算组织和成本中心找到对应的成本核算规则
    String costCalMethod =
        CostObjectHelper.getCostCalMethod(
            accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
    // An empty method means no rule was found for this org and cost-center pair. The error text
    // depends on whether a cost center was entered.
    if (CadEmptyUtils.isEmpty(costCalMethod)) {
      if (costcenter == null) {
        this.getView()
            .showErrorNotification(
                String.format(
                    ResManager.loadKDString(
                        "该核算组织“%s”下成本核算对象规则按成本中心设置，请在业务范围下填写成本中心。",
                        "SysParamSettingEditPlugin_1",
                        "macc-cad-formplugin",
                        new Object[0]),
                    accountOrg == null ? "" : accountOrg.getString("name")));
      } else {
        this.getView()
            .showErrorNotification(
                String.format(
                    ResManager.loadKDString(
                        "该核算组织“%1$s”和成本中心“%2$s”未维护成本核算对象规则，请维护后再设置单据范围。",
                        "SysParamSettingEditPlugin_35",
                        "macc-cad-formplugin",
                        new Object[0]),
                    accountOrg == null ? "" : accountOrg.getString("name"),
                    costcenter.getString("name")));
      }
      resetComBoEditVal("plancollectrange", JHSC_BILLANGE, JHSC_BILLANGE);
      resetComBoEditVal("billrange", WGRK_BILLANGE, WGRK_BILLANGE);
      resetComBoEditVal("resourcerange", ZYHY_BILLANGE, ZYHY_BILLANGE);
      resetComBoEditVal("matcollectrange", CLHY_BILLANGE, CLHY_BILLANGE);
      this.getModel().setValue("plancollectrange", null, currentRow);
      this.getModel().setValue("billrange", null, currentRow);
      this.getModel().setValue("resourcerange", null, currentRow);
      this.getModel().setValue("matcollectrange", null, currentRow);
      refresh(currentRow);
    }
    // In the empty-method case execution also reaches here, with the empty method, after the
    // ranges have been cleared.
    this.resetComBoEditValByCostCalMethod(costCalMethod, currentRow, field, false);
    refresh(currentRow);
  }

  @Override
  public void beforeBindData(EventObject e) {
    // Options are pruned before binding, so stored values are shown against the reduced combo
    // lists.
    super.beforeBindData(e);
    // 供应链成本下只保留系统取数方式
    if (AppIdHelper.isSCA(this.getView())) {
      resetComBoEditVal(
          "completetype",
          new SysParamEnum[] {
            SysParamEnum.COMPTYPE_SYS_OBJECTRULE,
            SysParamEnum.COMPTYPE_EXCEL,
            SysParamEnum.COMPTYPE_API,
            SysParamEnum.COMPTYPE_MANUAL
          },
          new SysParamEnum[] {
            SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL
          });
      resetComBoEditVal(
          "matcollectway",
          new SysParamEnum[] {
            SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT,
            SysParamEnum.COMPTYPE_TPLIMPORT,
            SysParamEnum.COMPTYPE_APIINTERFACE,
            SysParamEnum.COMPTYPE_MANUALENTER
          },
          new SysParamEnum[] {
            SysParamEnum.COMPTYPE_TPLIMPORT,
            SysParamEnum.COMPTYPE_APIINTERFACE,
            SysParamEnum.COMPTYPE_MANUALENTER
          });
      resetComBoEditVal(
          "resourceusetype",
          new SysParamEnum[] {
            SysParamEnum.COMPTYPE_SYS_OBJECTRULE,
            SysParamEnum.COMPTYPE_EXCEL,
            SysParamEnum.COMPTYPE_API,
            SysParamEnum.COMPTYPE_MANUAL
          },
          new SysParamEnum[] {
            SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL
          });
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    this.fillForm();

    EntryGrid entryGrid = (EntryGrid) this.getControl("paramlist");
    // The account org column is kept fixed while the rest of the grid scrolls.
    entryGrid.setColumnProperty("accountorg", "isFixed", true);

    // 按应用调整下拉选项和必录项
    String appNum = AppIdHelper.getCurAppNum(this.getView());
    // The app number decides which combo items are used and whether settingorg is required.
    // Comparisons are case-insensitive except for eca.
    if ("aca".equalsIgnoreCase(appNum)) {
      ComboEdit completeTypeEdit = this.getView().getControl("completetype");
      if (completeTypeEdit != null) {
        completeTypeEdit.setComboItems(getCompleteComboItems());
      }

      ComboEdit mfgFeeTypeEdit = this.getView().getControl("matcollectway");
      if (mfgFeeTypeEdit != null) {
        mfgFeeTypeEdit.setComboItems(getMfgFeeComboItems());
      }

      BasedataEdit settingorg = this.getView().getControl("settingorg");
      if (settingorg != null) {
        settingorg.setMustInput(true);
      }
    } else if ("sca".equalsIgnoreCase(appNum)) {
      ComboEdit effectControlEdit = this.getView().getControl("effectcontrol");
      if (effectControlEdit != null) {
        effectControlEdit.setComboItems(getEffectControlComboItems());
      }

    } else if ("eca".equals(appNum)) {
      ComboEdit effectControlEdit = this.getView().getControl("effectcontrol");
      effectControlEdit.setComboItems(getEcaEffectControlItems());
    }

    // The default is an empty string. Any non-empty value shows prodalloc under sca.
    String enableProcessCost = CadBgParamUtils.getCadBgParamForString("enableProcessCost", "");
    // 按应用隐藏字段
    if ("aca".equalsIgnoreCase(AppIdHelper.getCurAppNum(this.getView()))) {
      this.getView()
          .setVisible(
              false,
              new String[] {
                "isupdatebyperiod",
                "isallupdate",
                "reductstrategy",
                "outsourceprice",
                "restorecalcrange",
                "restoregetdatarange",
                "startbomrouterule",
                "reductrestorekeycol"
              });
      // endwipabnormalhandling is shown only for aca and hidden for every other app.
      this.getView().setVisible(true, new String[] {"endwipabnormalhandling"});
    } else {
      this.getView().setVisible(false, new String[] {"endwipabnormalhandling"});
    }
    // sca自定义
    if ("sca".equalsIgnoreCase(AppIdHelper.getCurAppNum(this.getView()))) {
      this.getView()
          .setVisible(
              false,
              new String[] {
                "plancollecttype",
                "plancollectrange",
                "calckeyfield",
                "reductcalckeycol",
                "matlevelcalckey"
              });
      this.getView().setVisible(!CadEmptyUtils.isEmpty(enableProcessCost), new String[] {"prodalloc"});
    }
    // For eca the cost-account tab and advconap2 are hidden. advconap1 is kept expanded and cannot
    // be collapsed.
    if ("eca".equalsIgnoreCase(AppIdHelper.getCurAppNum(this.getView()))) {
      this.getView()
          .setVisible(
              false,
              TAB_COSTACCOUNTPAGE,
              "advconap2",
              "calckeyfield",
              "reductcalckeycol",
              "matlevelcalckey",
              "reductrestorekeycol");
      this.getView().setVisible(false, new String[] {"startbomrouterule"});
      AdvContainer costCollectEntryGrid = this.getView().getControl("advconap1");
      costCollectEntryGrid.setCollapse(false);
      costCollectEntryGrid.setCollapseable(false);
    }
    // hourexpense is hidden for every app.
    getView().setVisible(false, new String[] {"hourexpense"});

    // The business-range container is shown only to users that ImportServiceHelper reports as old
    // users of this setting.
    if (!ImportServiceHelper.isOldUserForSysParamBizRange()) {
      this.getView().setVisible(false, "advconap2");
    }
    // This runs last, after fillForm has loaded the entry rows it reads.
    setRelatMatByGroupEnable();
  }

  // 按工艺路线计算标准成本的行，不允许编辑按组关联物料
  private void setRelatMatByGroupEnable() {
    DynamicObjectCollection dynamicObjectCollection =
        this.getModel().getEntryEntity("accountparamlist");
    if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
      return;
    }

    // The loop index is the entry row index, so it can be passed straight to setEnable. Rows are
    // only disabled here, never re-enabled.
    for (int i = 0; i < dynamicObjectCollection.size(); i++) {
      DynamicObject dynamicObject = dynamicObjectCollection.get(i);
      boolean stdCalcByRoute = dynamicObject.getBoolean("stdcalcbyroute");
      if (stdCalcByRoute) {
        this.getView().setEnable(false, i, new String[] {"relatmatbygroup"});
      }
    }
  }

  private void changeFileNameStatus() {
    DynamicObjectCollection timelist = this.getModel().getEntryEntity("timelist");
    if (CadEmptyUtils.isEmpty(timelist)) {
      return;
    }
  }

  private void setRestoreGetDataRangeEnable() {
    DynamicObjectCollection objList = this.getModel().getEntryEntity("accountparamlist");
    // The index is kept by hand because the for-each loop does not expose the row number.
    int index = 0;
    for (DynamicObject dynObj : objList) {
      String restoreCalcRange = dynObj.getString("restorecalcrange");
      // restorecalcrange may hold several values in one string. restoregetdatarange is editable
      // only on rows whose string contains the purchase-inbound value.
      boolean isContainsPurbill =
          restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
      BasedataEdit restoreGetDataRange = (BasedataEdit) this.getControl("restoregetdatarange");
      restoreGetDataRange.setEnable("", isContainsPurbill, index);
      index++;
    }
  }

  /**
   * 当前行变化时刷新指定控件
   *
   * @param controlName
   * @param curIndex
   */
  private void refresh(String controlName, int curIndex) {
    // Each control has its own cache key, so row tracking for one grid never suppresses the redraw
    // of another.
    String pageKey = controlName + "_lastIndex";
    String index = this.getPageCache().get(pageKey);
    if (!String.valueOf(curIndex).equals(index)) {
      this.getView().updateView(controlName);
    }
    // The row is stored even when unchanged, so the next call compares against the latest row.
    this.getPageCache().put(pageKey, String.valueOf(curIndex));
  }
}
