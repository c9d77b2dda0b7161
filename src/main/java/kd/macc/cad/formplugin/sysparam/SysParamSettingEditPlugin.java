/*
 * Drives a cost parameter settings form with four grids: cost-account parameters
 * (accountparamlist), time scopes (timelist), business scopes (paramlist) and per-org settings
 * (settingparmlist), all backed by cad_sysparam records for the current app and the user's
 * permitted orgs. After binding, the fill methods load the records into the grids and cache the
 * loaded keys in the page cache. While the user edits, the event handlers rebuild dropdown
 * options, default range values and lock cells from each row's cost calculation method and type
 * choices. A save first compares stored and form rows and asks for confirmation; after the
 * platform save, save() validates the form and, in one transaction, deletes the matching stored
 * records and inserts new ones. The first form instance also runs one-off rewrites of stored data
 * during initialize.
 */
package kd.macc.cad.formplugin.sysparam;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 参数设置编辑页
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin
    implements RowClickEventListener, BeforeF7SelectListener {
  private static final Log logger = LogFactory.getLog(SysParamSettingEditPlugin.class);

  /** 日志服务 */
  private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

  /**
   * Control key of the cost-account tab; the eca branch of afterBindData hides it. The other tab
   * and page-cache constants hold the same literal strings that the fill, query and save methods
   * write inline.
   */
  private static final String TAB_COSTACCOUNTPAGE = "costaccounttabpage";
  private static final String TAB_COSTACCUMULTABPAGE = "costaccumultabpage";
  private static final String TAB_SETTINGTABPAGE = "settingtabpage";
  private static final String PAGECACHE_PREACCOUNTPARAMS = "PreAccountParams";
  private static final String PAGECACHE_PREACCUMULPARAMS = "PreAccumulParams";
  private static final String PAGECACHE_PRETIMEACCUMULPARAMS = "PreTimeAccumulParams";
	/**
	 * Full option list of the plan-collect range combo. resetComBoEditVal rebuilds a combo from a
	 * full list like this one and hides a subset chosen by cost calculation method, so the array
	 * order is also the display order.
	 */
	private static final SysParamEnum[] JHSC_BILLANGE = new SysParamEnum[] { SysParamEnum.BILLRANGE_JHSC_SCGD,
			SysParamEnum.BILLRANGE_JHSC_WWGD, SysParamEnum.BILLRANGE_JHSC_WGRK };
	/**
	 * Full option list of the completion bill range combo (billrange). RO hides the
	 * product-completion item, while SO and FL hide the WIP-completion and WWGRK items.
	 */
	private static final SysParamEnum[] WGRK_BILLANGE = new SysParamEnum[] { SysParamEnum.BILLRANGE_WGRK_WIPCOMPELETE,
			SysParamEnum.BILLRANGE_WGRK_WWGRK, SysParamEnum.BILLRANGE_WGRK_PRODUCTCOMPELETE };
  /** 资源耗用 */
  private static final SysParamEnum[] ZYHY_BILLANGE = {
    SysParamEnum.BILLRANGE_ZYHY_PROCESSREPORT, SysParamEnum.BILLRANGE_ZYHY_PROCESSADJUST,
    SysParamEnum.BILLRANGE_ZYHY_MFTORDERREPORT, SysParamEnum.BILLRANGE_ZYHY_WGXHB,
    SysParamEnum.BILLRANGE_ZYHY_PPROCESSREPORT
  };
	/**
	 * Full option list of the material collect range combo. SO and FL hide the PROGET and WLL
	 * items, and RO and PZ hide none.
	 */
	private static final SysParamEnum[] CLHY_BILLANGE = new SysParamEnum[] { SysParamEnum.BILLRANGE_CLHY_PROGET,
			SysParamEnum.BILLRANGE_CLHY_GETOUTSTORAGE, SysParamEnum.BILLRANGE_CLHY_WLL,
			SysParamEnum.BILLRANGE_CLHY_CBTZ };
  /** 弹框回调key */
  private static final String CONFIRMBACK_PRODALLOC = "prodalloc";
  /** 弹框回调key */
  private static final String CONFIRMBACK_PROCESSCOST = "processcost";

  /**
   * Shared by every instance of this plugin. The first initialize that sees zero runs the
   * stored-data upgrades and then raises it, so later form instances in the same class loader skip
   * them.
   */
  private static int count = 0;

  @Override
  public void initialize() {
    super.initialize();
    // The upgrades run before any binding. updateDataForRule creates missing cost object rules
    // first, so fillBizParams can later resolve a cost calculation method for those orgs. The
    // time-scope and bill-range rewrites follow.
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
    // Row clicks on the business grid reach entryRowClick, which rebuilds combo options for the
    // clicked row. addListener attaches the F7 filters for the basedata fields.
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
    // Runs the loop only when currentRow differs from the row stored under focusTimes, so repeated
    // clicks on one row do not repeat the work. The loop only locks cells and never unlocks them;
    // unlocking is left to propertyChanged.
    if (this.getPageCache().get("focusTimes") == null
        || Integer.parseInt(this.getPageCache().get("focusTimes")) != currentRow) {
      int rowCount = this.getModel().getEntryRowCount("paramlist");
      for (int row = 0; row < rowCount; row++) {
        // 参数状态
        String planCollectType = (String) this.getModel().getValue("plancollecttype", row);
        String completeType = (String) this.getModel().getValue("completetype", row);
        String resourceuseType = (String) this.getModel().getValue("resourceusetype", row);
        String matcollectWay = (String) this.getModel().getValue("matcollectway", row);
        // A range cell stays editable only while its type is object-rule control, or inner-system
        // import for material. A row with any other type gets its range cell locked, and the rows
        // are checked one by one.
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

        // In the aca app, completion type and material collect way are also locked on every row
        // that is walked.
        setEnableForCollectWay(row);
      }
      this.getView().updateView("paramlist");
      // The row is stored after the redraw. resetComBoEditValByCostCalMethod compares against this
      // value to decide whether a clicked range still needs its default.
      this.getPageCache().put("focusTimes", String.valueOf(currentRow));
    }
  }

  /** 行点击事件 */
  @Override
  public void entryRowClick(RowClickEvent evt) {
    // Works from the focused column of the clicked row. A click on a range column whose type
    // allows a range, or on the resource use type column, rebuilds the options for the row's cost
    // method through resetComBoEditVal(int, String). A click on the account grid's restore calc
    // range column rebuilds that combo by restore dimension.
    int currentRow = evt.getRow();
    EntryGrid entryGrid = this.getView().getControl("paramlist");
    String fieldKey = entryGrid.getEntryState().getFocusField();
    // 参数状态
    String planCollectType = (String) this.getModel().getValue("plancollecttype", currentRow);
    String completeType = (String) this.getModel().getValue("completetype", currentRow);
    String resourceuseType = (String) this.getModel().getValue("resourceusetype", currentRow);
    String matcollectWay = (String) this.getModel().getValue("matcollectway", currentRow);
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
      // For any dimension other than org, only the WIPCOM option is hidden, so transfer and
      // purchase bills stay selectable. WIPCOM is not lost, because changeRestoreCalcRange
      // prepends it whenever the stored string lacks it.
      resetComBoEditVal(
          "restorecalcrange",
          new SysParamEnum[] {
            SysParamEnum.RESTORECALCRANGE_WIPCOM,
            SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL,
            SysParamEnum.RESTORECALCRANGE_PURINBILL
          },
          new SysParamEnum[] {SysParamEnum.RESTORECALCRANGE_WIPCOM});
    }
    // Every account row's purchase fetch range cell is then enabled only where its calc range
    // contains the purchase bill value. The account grid is redrawn only if the focused row
    // changed since the last click.
    setRestoreGetDataRangeEnable();
    refresh("accountparamlist", currentRow);
  }

  // 更改参数下拉
  private void resetComBoEditVal(int currentRow, String field) {
    // 成本中心
    DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", currentRow);
    // 核算组织
    DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg", currentRow);
    // A row without an accounting org keeps its current options and values. Nothing is cleared,
    // and no error is shown.
    if (accountOrg == null) {
      return;
    }

    // When the org has no cost object rule at all, all four range combos are reset to show every
    // option and the row's four range values are cleared. refresh then locks the cells that the
    // row's types do not allow.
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
    // An empty method means rules exist but none resolves for this org and cost center; a row
    // without a cost center is looked up with id 0. The message depends on whether a cost center
    // was chosen, and the ranges are cleared as in the no-rule case.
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
    // An empty method still reaches this call. It matches none of the RO, SO/FL or PZ branches, so
    // only setEnableForCollectWay acts for it.
    this.resetComBoEditValByCostCalMethod(costCalMethod, currentRow, field, false);
    refresh(currentRow);
  }

  @Override
  public void beforeBindData(EventObject e) {
    // Runs before data is shown. In the supply-chain cost app it hides the object-rule and
    // inner-import options of the three type combos, so users can pick only template import, API
    // or manual entry.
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
    // The grids are filled from stored records first, so the later enable and visibility calls act
    // on rows that already exist.
    super.afterBindData(e);
    this.fillForm();

    EntryGrid entryGrid = (EntryGrid) this.getControl("paramlist");
    // Pins the accounting org column so it stays in view when the business grid scrolls sideways.
    entryGrid.setColumnProperty("accountorg", "isFixed", true);

    // 按应用调整下拉选项和必录项
    String appNum = AppIdHelper.getCurAppNum(this.getView());
    // aca replaces the completion and material-way combos with four fixed items and makes the
    // setting org mandatory. sca and eca each give effectcontrol a single option. Other apps keep
    // the options from the form design.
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

    // The background parameter is read once here. In sca, an empty value hides the prodalloc
    // column and any non-empty value shows it.
    String enableProcessCost = CadBgParamUtils.getCadBgParamForString("enableProcessCost", "");
    // 按应用隐藏字段
    if ("aca".equalsIgnoreCase(AppIdHelper.getCurAppNum(this.getView()))) {
      // aca hides the restore, update-by-period and BOM route columns and shows end-WIP abnormal
      // handling. Every other app hides that handling column.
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
    if ("eca".equalsIgnoreCase(AppIdHelper.getCurAppNum(this.getView()))) {
      // eca hides the whole cost-account tab, the advconap2 container and the key-field columns.
      // It also forces the cost collect container open and stops the user from collapsing it.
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
    // The hour-expense column is hidden in every app, although checkSettingParams and
    // saveSettingParams still read and store its value.
    getView().setVisible(false, new String[] {"hourexpense"});

    // advconap2 stays visible only for users that ImportServiceHelper reports as existing users.
    // doCheck uses the same test before it demands a business scope.
    if (!ImportServiceHelper.isOldUserForSysParamBizRange()) {
      this.getView().setVisible(false, "advconap2");
    }
    // Reapplies the relatmatbygroup lock to loaded rows that have stdcalcbyroute on. This matches
    // what propertyChanged does when that switch is changed by hand.
    setRelatMatByGroupEnable();
  }

  // 按工艺路线计算标准成本的行，不允许编辑按组关联物料
  private void setRelatMatByGroupEnable() {
    DynamicObjectCollection dynamicObjectCollection =
        this.getModel().getEntryEntity("accountparamlist");
    // An empty account grid needs no locks. Rows without stdcalcbyroute keep whatever enable state
    // they already have.
    if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
      return;
    }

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
    // Walks the account rows in grid order, so index is the row number passed to setEnable. A row
    // can pick purchase fetch ranges only while its calc range string contains the purchase bill
    // value.
    DynamicObjectCollection objList = this.getModel().getEntryEntity("accountparamlist");
    int index = 0;
    for (DynamicObject dynObj : objList) {
      String restoreCalcRange = dynObj.getString("restorecalcrange");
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
    // Compares curIndex with the value stored under "<controlName>_lastIndex", redraws only on a
    // change, and always stores curIndex. Example: clicks on rows 2, 2 and 3 redraw on the first
    // and third click only, because the empty cache never equals "2".
    String pageKey = controlName + "_lastIndex";
    String index = this.getPageCache().get(pageKey);
    if (!String.valueOf(curIndex).equals(index)) {
      this.getView().updateView(controlName);
    }
    this.getPageCache().put(pageKey, String.valueOf(curIndex));
  }

    private List<ComboItem> getMfgFeeComboItems() {

        // Values are the literal strings INNERSYSIMPORT, TPLIMPORT, APIINTERFACE and MANUALENTER,
        // which afterAddRow and fillBizParams compare against. Captions come from enum names,
        // except the template caption, which is loaded from the resource bundle.
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>();

        ComboItem comboItemObj = new ComboItem();
        comboItemObj.setCaption(new LocaleString(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getName()));
        comboItemObj.setValue("INNERSYSIMPORT");

        ComboItem comboItemExcel = new ComboItem();
        comboItemExcel.setCaption(new LocaleString(ResManager.loadKDString("模版引入",
                "SysParamSettingEditPlugin_3", "macc-cad-formplugin", new Object[0])));
        comboItemExcel.setValue("TPLIMPORT");

        ComboItem comboItemApi = new ComboItem();
        comboItemApi.setCaption(new LocaleString(SysParamEnum.COMPTYPE_API.getName()));
        comboItemApi.setValue("APIINTERFACE");

        ComboItem comboItemManual = new ComboItem();
        comboItemManual.setCaption(new LocaleString(SysParamEnum.COMPTYPE_MANUAL.getName()));
        comboItemManual.setValue("MANUALENTER");

        comboItems.add(comboItemObj);
        comboItems.add(comboItemExcel);
        comboItems.add(comboItemApi);
        comboItems.add(comboItemManual);
        return comboItems;
    }

    /**
     * Gives sca a one-item effect-control list holding only SCA_PROALLOCSTD, so that is the only
     * control value an sca user can choose.
     */
    private ArrayList<ComboItem> getEffectControlComboItems() {
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>();

        ComboItem comboItemObj = new ComboItem();
        comboItemObj = new ComboItem();
        comboItemObj.setCaption(new LocaleString(SysParamEnum.SCA_PROALLOCSTD.getName()));
        comboItemObj.setValue(SysParamEnum.SCA_PROALLOCSTD.getValue());
        comboItems.add(comboItemObj);
        return comboItems;
    }

    /**
     * Gives eca a one-item effect-control list holding only SCA_DIYCOSTDRIVER.
     */
    private ArrayList<ComboItem> getEcaEffectControlItems() {
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>();

        ComboItem comboItemObj = new ComboItem();
        comboItemObj.setCaption(new LocaleString(SysParamEnum.SCA_DIYCOSTDRIVER.getName()));
        comboItemObj.setValue(SysParamEnum.SCA_DIYCOSTDRIVER.getValue());
        comboItems.add(comboItemObj);
        return comboItems;
    }

    /**
     * Unlike getMfgFeeComboItems, the values here come from the enums. Stored completetype values
     * therefore match the SysParamEnum comparisons in refresh and propertyChanged.
     */
    private ArrayList<ComboItem> getCompleteComboItems() {
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>();

        ComboItem comboItemObj = new ComboItem();
        comboItemObj.setCaption(new LocaleString(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getName()));
        comboItemObj.setValue(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue());

        ComboItem comboItemExcel = new ComboItem();
        comboItemExcel.setCaption(new LocaleString(ResManager.loadKDString("模版引入",
                "SysParamSettingEditPlugin_3", "macc-cad-formplugin", new Object[0])));
        comboItemExcel.setValue(SysParamEnum.COMPTYPE_EXCEL.getValue());

        ComboItem comboItemApi = new ComboItem();
        comboItemApi.setCaption(new LocaleString(SysParamEnum.COMPTYPE_API.getName()));
        comboItemApi.setValue(SysParamEnum.COMPTYPE_API.getValue());

        ComboItem comboItemManual = new ComboItem();
        comboItemManual.setCaption(new LocaleString(SysParamEnum.COMPTYPE_MANUAL.getName()));
        comboItemManual.setValue(SysParamEnum.COMPTYPE_MANUAL.getValue());

        comboItems.add(comboItemObj);
        comboItems.add(comboItemExcel);
        comboItems.add(comboItemApi);
        comboItems.add(comboItemManual);
        return comboItems;
    }

    // 新增行时填出默认值
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row is handled. entityName is the data type of the row, while the
        // entry property name identifies the grid that received it.
        RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
        String entityName = rowDataEntity.getDataEntity().getDataEntityType().getName();
        int rowIndex = rowDataEntity.getRowIndex();
        // Rows added to settingparmlist need no defaults.
        if ("settingparmlist".equals(e.getEntryProp().getName())) {
            return;
        }
        // 取数时间策略值
        if ("timelist".equals(e.getEntryProp().getName())) {
            // A new time row has its timeshow text computed at once. A missing org or collect
            // account is passed to the helper as id 0.
            String periodStr = (String) this.getModel().getValue("importperiodscope", rowIndex);
            DynamicObject actOrg = (DynamicObject) this.getModel().getValue("actorg", rowIndex);
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("collcostaccount",
                    rowIndex);
            this.getModel().setValue(
                    "timeshow",
                    SysParamHelper.getTimeStrByImportPeriodScope(periodStr,
                            Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")),
                            Long.valueOf(costAccount == null ? 0L : costAccount.getLong("id")),
                            AppIdHelper.getCurAppNum(this.getView())), rowIndex);
            this.getView().updateView("timeshow", rowIndex);
            return;
        }
        // 核算范围控制参数新增行，当前组织为核算组织时自动带出
        if ("accountparamlist".equals(entityName)) {
            // A new account row takes the request's current org when that org has org function
            // "10". Its purchase fetch range cell starts locked until restorecalcrange contains
            // the purchase bill.
            long acctOrg = RequestContext.getOrCreate().getOrgId();
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(acctOrg, "10");
            if (isaccount)
                this.getModel().setValue("org", Long.valueOf(acctOrg), rowIndex);
            BasedataEdit restoreGetDataRange = (BasedataEdit) this
                    .getControl("restoregetdatarange");
            restoreGetDataRange.setEnable("", false, rowIndex);
            return;
        }
        // Only business-grid rows reach this point. aca forces inner-system import and object-rule
        // control on them and locks both columns.
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        if ("aca".equalsIgnoreCase(appNum)) {
            this.getModel().setValue("matcollectway", "INNERSYSIMPORT", rowIndex);// 系统内接口导入
            this.getModel()
                    .setValue("completetype", SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue(),
                            rowIndex);// 对象规则控制
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "matcollectway" });
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "completetype" });
        }
        String matCollectWay = (String) this.getModel().getValue("matcollectway", rowIndex);
        String completeType = (String) this.getModel().getValue("completetype", rowIndex);
        String resourceUseType = (String) this.getModel().getValue("resourceusetype",
                rowIndex);
        String planCollectType = (String) this.getModel().getValue("plancollecttype",
                rowIndex);

        // The range checks compare against literal type values. Each range cell is cleared and
        // locked when its row's type does not allow a range, so a new row starts without range
        // values it cannot use.
        if (!"INNERSYSIMPORT".equals(matCollectWay)) {// 当物料归集方式不为系统接口归集时，物料归集范围不可用
            this.getModel().setValue("matcollectrange", null, rowIndex);
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "matcollectrange" });
        }

        if (!"OBJECTRULE".equals(completeType)) { // 完成数量管控方式为对象规则管控时
            // 单据范围才可用
            this.getModel().setValue("billrange", null, rowIndex);
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "billrange" });
        }
        if (!"OBJECTRULE".equals(resourceUseType)) {
            // 只有引用类型选择对象规则控制时，范围才可输入
            this.getModel().setValue("resourcerange", null, rowIndex);
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "resourcerange" });
        }
        if (!"OBJECTRULE".equals(planCollectType)) {
            // 只有引用类型选择对象规则控制时，范围才可输入
            this.getModel().setValue("plancollectrange", null, rowIndex);
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "plancollectrange" });
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Closing is intercepted only when propertyChanged has marked the page dirty. The click is
        // cancelled before the user answers, and the "confirmClose" callback then runs the close
        // operation when the answer is Yes.
        super.beforeItemClick(evt);
        if (evt.getItemKey().equals("bar_close")) {
            String isDataChange = this.getPageCache().get("isDataChange");
            if (StringUtils.equals("true", isDataChange)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "confirmClose", this);
                String confirmTip = ResManager
                        .loadKDString("检测到您有更改内容，是否不保存直接退出？",
                                "SysParamSettingEditPlugin_4", "macc-cad-formplugin",
                                new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    // 属性值改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any field change marks the page dirty. afterDoOperation clears the flag after a
        // successful save, which lets bar_close through without asking.
        getPageCache().put("isDataChange", "true");
        // Only the first entry of the change set is read, so a batch change drives every handler
        // with the first changed row's values and index.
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

        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", rowIndex);
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg", rowIndex);
        DynamicObject actOrg = (DynamicObject) this.getModel().getValue("actorg", rowIndex);
        DynamicObject collCostAccount = (DynamicObject) this.getModel().getValue("collcostaccount", rowIndex);
        String periodStr = (String) this.getModel().getValue("importperiodscope", rowIndex);

        DynamicObject orgDynamicObject = (DynamicObject) this.getModel().getValue("org", rowIndex);
        DynamicObject costAccountDynamicObject = (DynamicObject) this.getModel().getValue("costaccount", rowIndex);
        // A missing org or cost account turns into id 0 and an empty name, so the checks below run
        // with 0 instead of failing on null.
        Long orgId = orgDynamicObject == null ? 0L : orgDynamicObject.getLong("id");
        String orgName = orgDynamicObject == null ? "" : orgDynamicObject.getString("name");
        Long costAccountId = costAccountDynamicObject == null ? 0L : costAccountDynamicObject.getLong("id");
        String costAccountName = costAccountDynamicObject == null ? "" : costAccountDynamicObject.getString("name");

        switch (e.getProperty().getName()) {
            case "org":// 核算组织
                // Changing the account row's org clears its cost account, because
                // filterCostaccount offers only accounts enabled for the chosen org.
                this.getModel().setValue("costaccount", null, rowIndex);
                this.getView().updateView("costaccount", rowIndex);
                break;
            case "accountorg":// 成本核算组织
                // A cleared org leaves the ranges as they are. A resolved method rebuilds the
                // options with isChange true. reSetRangeValue then writes defaults; for an empty
                // method it writes the non-SO/FL values, because the empty string matches neither
                // SO nor FL.
                if (newValue == null) {
                    return;
                }
                // 成本计算方法
                String costCalMethod = CostObjectHelper.getCostCalMethod(Long.parseLong(((DynamicObject) newValue).getPkValue().toString()), costcenter == null ? 0L : costcenter.getLong("id"));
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
                // Leaving object-rule control clears and locks the plan range. Choosing
                // object-rule control unlocks it and writes ",WGRK," for SO or FL, else ",SCGD,".
                // The values are wrapped in commas, the multi-select string format also written by
                // reSetRangeValue.
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {
                    this.getModel().setValue("plancollectrange", null, rowIndex);
                    planCollectRange.setEnable("", false, rowIndex);
                } else {
                    planCollectRange.setEnable("",true, rowIndex);
                    String costCalMethod2 = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod2) || "FL".equals(costCalMethod2)) {
                        this.getModel().setValue("plancollectrange", "," + "WGRK" + ",",rowIndex);
                    } else {
                        this.getModel().setValue("plancollectrange", "," + "SCGD" + ",",rowIndex);
                    }
                }
                break;
            case "completetype":// 完工-启用设置
                // Completion type works the same way: object-rule control defaults billrange to
                // ",PRODUCTCOMPELETE," for SO or FL and to ",WIPCOMPELETE," for any other method.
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
                // Material collection is governed by inner-system import instead of object rule.
                // It defaults to ",GET_OUTSTORAGE," for SO or FL and to ",PRO_GET," for any other
                // method.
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
                // Leaving object-rule resource use also clears and locks warehousepoint. With
                // object rule, SO or FL leaves the resource range empty, and other methods get the
                // four report types.
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {
                    this.getModel().setValue("resourcerange", null, rowIndex);
                    resourcerange.setEnable("",false, rowIndex);

                    this.getModel().setValue("warehousepoint", Boolean.valueOf(false), rowIndex);
                    this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"warehousepoint"});
                } else {
                    resourcerange.setEnable("",true, rowIndex);
                    this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"warehousepoint"});
                    String costCalMethod2 = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod2) || "FL".equals(costCalMethod2)) {
                        this.getModel().setValue("resourcerange", null,rowIndex);
                    } else {
                        this.getModel().setValue("resourcerange", "," + "PROCESSREPORT" + "," + "PROCESSADJUST" + "," + "MFTORDERREPORT" + "," + "PPROCESSREPORT" + ",",rowIndex);
                    }
                }
                break;
            case "importperiodscope":
                // A period scope needs a data-source org first; without one the choice is undone
                // and a tip is shown. periodStr was read after the model change, so it already
                // holds the new scope.
                if (null == newValue) {
                    return;
                }
                if (null == actOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12", "macc-cad-formplugin", new Object[0]));
                    this.getModel().setValue("importperiodscope", null, rowIndex);
                    this.getView().updateView("importperiodscope", rowIndex);
                    return;
                }

                this.getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")), Long.valueOf(collCostAccount == null ? 0L : collCostAccount.getLong("id")),

                        AppIdHelper.getCurAppNum(getView())), rowIndex);
                this.getView().updateView("ispreviousoneton", rowIndex);

                this.getView().updateView("timeshow", rowIndex);
                break;
            case "restoredimension":// 还原成本维度
                // A new restore dimension reapplies the calc range rules to the row's current calc
                // range and always empties the purchase fetch range.
                String restoreCalcRange = (String) this.getModel().getValue("restorecalcrange", rowIndex);
                changeRestoreCalcRange(newValue.toString(), restoreCalcRange, rowIndex);
                this.getModel().setValue("restoregetdatarange", null, rowIndex);
                break;
            case "restorecalcrange":// 还原成本计算维度
                String restoredimension = (String) this.getModel().getValue("restoredimension", rowIndex);
                // A cleared calc range is passed as an empty string. changeRestoreCalcRange then
                // locks the fetch range and writes back WIPCOM alone, because the empty string
                // contains no WIPCOM.
                changeRestoreCalcRange(restoredimension, newValue == null ? "" : newValue.toString(), rowIndex);
                break;
            case "restoregetdatarange":// 还原取数范围
                // The old and new fetch range collections are handed on so
                // changeRestoreGetDataRange can restore the old selection if the new one breaks
                // its rules.
                DynamicObjectCollection newRestoreRangeDyns = (DynamicObjectCollection) newValue;
                DynamicObjectCollection oldRestoreRangeDyns = (DynamicObjectCollection) oldValue;
                changeRestoreGetDataRange(oldRestoreRangeDyns, newRestoreRangeDyns, rowIndex);
                break;
            case "reductstrategy":// 还原策略
            	// isupdatebyperiod is true when the strategy is ITEMIZED_REDUCT or processcost is
            	// on for the row. Example: another strategy with processcost on still gives true.
            	Boolean isUpdateByPeriod = SysParamEnum.ITEMIZED_REDUCT.getValue().equalsIgnoreCase((String) this.getModel().getValue("reductstrategy"));
            	Boolean proessCost = (Boolean) getModel().getValue("processcost", rowIndex);
            	this.getModel().setValue("isupdatebyperiod", isUpdateByPeriod || proessCost);
                break;
            case "actorg":// 数据源组织
                // Changing the data-source org recomputes timeshow and then clears the collect
                // account, whose F7 offers only accounts enabled for that org.
                this.getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")), Long.valueOf(collCostAccount == null ? 0L : collCostAccount.getLong("id")),

                        AppIdHelper.getCurAppNum(getView())), rowIndex);
                this.getView().updateView("timeshow", rowIndex);
                this.getModel().setValue("collcostaccount", null, rowIndex);
                this.getView().updateView("collcostaccount", rowIndex);
                break;
            case "collcostaccount":
                this.getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")), Long.valueOf(collCostAccount == null ? 0L : collCostAccount.getLong("id")),

                        AppIdHelper.getCurAppNum(getView())), rowIndex);
                this.getView().updateView("timeshow", rowIndex);
                break;
            case "stdcalcbyroute":
                // Turning stdcalcbyroute on forces relatmatbygroup on and locks it. Turning it off
                // only unlocks the column and keeps its value. itembysubelement is recomputed in
                // both cases.
                if (null != newValue && (Boolean) newValue) {
                    this.getModel().setValue("relatmatbygroup", Boolean.TRUE, rowIndex);
                    this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"relatmatbygroup"});
                    this.getView().showTipNotification(ResManager.loadKDString("开启参数“卷算按工序计算”，“按产品组进行主联副标准成本估算”锁定为开启状态。","SysParamSettingEditPlugin_64", "macc-cad-formplugin", new Object[0]));
                } else if (null != newValue && !(Boolean) newValue) {
                    this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"relatmatbygroup"});
                }
                setItemBySubelement(rowIndex);
                break;
            case "prodalloc":
            case "processcost":
            	// The checks run in a fixed order: group cost account, then mutual exclusion, then
            	// the RO rule, then ending-WIP and process-history checks. Each failure puts the
            	// switch back and stops the handler.
            	Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(costAccountId);
            	Boolean newFlag = (Boolean)newValue;
            	if (groupCostAccount) {
            		this.getModel().setValue(e.getProperty().getName(), Boolean.FALSE);
            		this.getView().showTipNotification(ResManager.loadKDString("集团成本账簿不支持开启此参数。","SysParamSettingEditPlugin_55", "macc-cad-formplugin", new Object[0]));
            		return;
            	}
            	Boolean prodalloc = (Boolean)this.getModel().getValue("prodalloc", rowIndex);
            	Boolean processcost = (Boolean)this.getModel().getValue("processcost", rowIndex);
            	// The two switches exclude each other. Example: with prodalloc already on, ticking
            	// processcost puts processcost back to false and shows a tip.
            	if (prodalloc && processcost) {
            		String name = e.getProperty().getName();
            		this.getModel().initValue(name, Boolean.FALSE, rowIndex);
            		this.getView().updateView(name, rowIndex);
            		this.getView().showTipNotification(ResManager.loadKDString("参数“成本中心参与在产分摊”与“核算工序成本”不能同时使用。", "SysParamSettingEditPlugin_56", "macc-cad-formplugin", new Object[0]));
            		return;
            	}
            	// Turning either switch on unlocks acqplanquantity. The rule check below locks it
            	// again if the check fails.
            	if (("processcost".equals(e.getProperty().getName()) ||
            			"prodalloc".equals(e.getProperty().getName())) && newFlag) {
            		this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "acqplanquantity" });
            	}
            	// Index 0 is "true" when the account's previous period holds a cost object with
            	// non-zero ending WIP. Index 1 carries that cost object's bill number.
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
            				e.getProperty().getName(), 
            				oldValue == null? Boolean.FALSE: (Boolean)oldValue, 
            				rowIndex);
            		this.getView().updateView("prodalloc", rowIndex);
            		this.getView().updateView("processcost", rowIndex);
            		this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "acqplanquantity" });
            		return;
            	}
            	// Turning prodalloc on is refused when previous-period WIP exists; otherwise
            	// acqplanquantity is shown and set to "B". Turning it off with WIP asks for
            	// confirmation, and confirmCallBack decides the final value.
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
            			if ("true".equals(existPdendAmount[0])) {
            				String confirmTip = ResManager.loadKDString("工单存在成本中心期初在产品成本，关闭参数会影响本期成本计算结果。",
            						"SysParamSettingEditPlugin_59", "macc-cad-formplugin", new Object[0]);
            				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            						new ConfirmCallBackListener("prodalloc", this));
            			} 
            		}
            	} else if ("processcost".equals(e.getProperty().getName())) {
            		// Turning processcost on is refused when ending WIP or current process results
            		// exist; otherwise it shows acqplanquantity, sets it to "B" and forces
            		// isupdatebyperiod on. Turning it off asks for confirmation when history
            		// exists, else it restores the strategy-based isupdatebyperiod.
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
            				updateByProcessCost();
            				this.getModel().setValue("isupdatebyperiod", updateByPeriod, rowIndex);
            			}
            		}
				}
            	// Recomputes itembysubelement after any branch of this case that did not return
            	// early.
            	setItemBySubelement(rowIndex);
				break;
            default:
                break;
        }
    }

	private void updateByProcessCost() {

		// Shows the acqplanquantity column when any account row still has processcost or prodalloc
		// on. The field is reset to "B" without a row index in either case.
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

		// itembysubelement is true when any of the three switches is on for the row. Example: only
		// prodalloc on gives true, and all three off gives false.
		Boolean stdcalcByRoute = (Boolean) getModel().getValue("stdcalcbyroute", rowIndex);
		Boolean prodAlloc = (Boolean) getModel().getValue("prodalloc", rowIndex);
		Boolean processCost = (Boolean) getModel().getValue("processcost", rowIndex);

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
		// Callers compare index 0 with "true", so this result never blocks turning processcost on
		// and never triggers the history confirmation.
		return new String[] { "false", "" };
	}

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
		// Reads only the detail lines of aca_calcresult for this org, this cost account and the
		// previous period.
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
			// A cost object counts when pdendamount plus endadjamt is non-zero. Example: 100 and
			// -100 sum to zero and are skipped, while 100 and -40 return "true" with that object's
			// bill number. Only the first match is reported.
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
		// Nothing happens until the row has a cost account and a new selection exists.
		if (restoreRangeDyns == null || accountDyn == null) {
			return;
		}
		Long accountId = accountDyn.getLong("id");
		Map<Long, DynamicObject> orgCostaccountMap = new HashMap<>();
		boolean isHasSameOrg = false;
		// First rule: the new selection may hold at most one account per calc org. A repeated org
		// empties the collection in place, refills it with the old items, redraws the cell and
		// stops.
		for (DynamicObject dyn : restoreRangeDyns) {
			Long calorgId = dyn.getLong("fbasedataid.calorg.id");
			if (orgCostaccountMap.containsKey(calorgId)) {
				isHasSameOrg = true;
			} else {
				orgCostaccountMap.put(calorgId, dyn);
			}
		}
		if (isHasSameOrg) {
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
		Set<Long> addDataRanges = null;
		if (!CollectionUtils.isEmpty(addDatas)) {
			// Example: row A adds account B, whose row already lists C, so the merged set is B's
			// range {C} plus A's selection {B}, minus A, giving {B, C}. All loaded accounts must
			// again belong to distinct calc orgs.
			addDataRanges = getAddDataRange(addDatas);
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
		// Returns null when the new selection is empty, otherwise the ids present in new but not
		// in old. Example: old {1, 2} and new {2, 3} give {3}.
		List<Long> oldRestoreRange = getBaseDataIdList(oldRestoreRangeDyns);
		List<Long> newRestoreRange = getBaseDataIdList(restoreRangeDyns);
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
		// Merges the fetch ranges of every row whose account was newly added. Several rows with
		// the same account all contribute their ranges.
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
		// Rebuilds the calc range string: with org dimension the transfer bill item is dropped,
		// and WIPCOM is prepended when absent. Example with enum values by name:
		// "PURINBILL,TRANSDIRBILL" under org dimension becomes "WIPCOM,PURINBILL".
		String[] selItems = restoreCalcRange.split(",");
		boolean isContainsPurbill = restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
		BasedataEdit restoreGetDataRange = (BasedataEdit) this.getControl("restoregetdatarange");
		// The purchase fetch range cell is enabled only when the range contains the purchase bill
		// value; otherwise the fetch range is cleared.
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
			if (isAddWipCom) {
				sb.append(SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue());
				sb.append(",");
			}
			for (String item : selItems) {
				// Empty items come from leading, doubled or trailing commas and are skipped, so
				// the rebuilt string has no empty entries.
				if (StringUtils.isEmpty(item)) {
					continue;
				}
				if (SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue().equals(item) && isRemoveTransdirBill) {
					continue;
				}
				sb.append(item);
				sb.append(",");
			}
			// The comma after the last appended item is cut off before the value is written back.
			getModel().setValue("restorecalcrange", sb.toString().substring(0, sb.length() - 1), rowIndex);
		}
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only op_save is examined. Stored account records are compared with form rows of the same
        // org and account; changes to the assistant method, restore calc range or purchase fetch
        // range are listed in a confirm dialog, and the save is cancelled until the user confirms.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();

        String operateKey = source.getOperateKey();
        if ("op_save".equals(operateKey)) {
            //1, 获取已保存的核算组织与成本账簿的数据
            DynamicObject[] accountParams = queryCostAccountParams(this.getView().getFormShowParameter().getAppId());


            // 2，获取目前表单存在的核算组织与成本账簿的数据
            DynamicObjectCollection newData = this.getModel().getEntryEntity("accountparamlist");

            if (accountParams == null || newData == null) {
                return;
            }
            // A confirmed rerun of op_save arrives with AConfrim set to "yes" and passes straight
            // through. save() and confirmCallBack both set it back to "no" afterwards.
            if ("yes".equals(this.getPageCache().get("AConfrim"))) {
                return;
            }
            // 2.1，存在空行或重复数据，不进行后续检查
            HashMap<String, String> flagSameMap = new HashMap<>(newData.size());
            for (DynamicObject newDatum : newData) {
                DynamicObject neworg = newDatum.getDynamicObject("org");
                DynamicObject newcostaccount = newDatum.getDynamicObject("costaccount");
                if (neworg == null || newcostaccount == null) {
                    return;
                }
                Long neworgPkValue = (Long) neworg.getPkValue();
                Long newcostaccountPkValue = (Long) newcostaccount.getPkValue();
                String concat = neworgPkValue.toString().concat(newcostaccountPkValue.toString());
                String flag = flagSameMap.get(concat);
                if (flag == null) {
                    flagSameMap.put(concat, "Y");
                } else {
                    return;
                }
            }


            StringBuilder tipString = new StringBuilder();
            StringBuilder tipLogString = new StringBuilder();

            // tipHand counts form rows from 1, so a tip names the position of the matching form
            // row, not of the stored record.
            int tipHand = 0;
            for (int i = 0; i < accountParams.length; i++) {
                DynamicObject oldDatum = accountParams[i];
                DynamicObject oldorg = oldDatum.getDynamicObject("org");
                DynamicObject oldcostaccount = oldDatum.getDynamicObject("costaccount");
                if (oldorg == null || oldcostaccount == null) {
                    continue;
                }
                String oldValue = oldDatum.getString("assistant");
                String restoreCalcRange = oldDatum.getString("restorecalcrange");
                DynamicObjectCollection restoreGetDataRange = oldDatum.getDynamicObjectCollection("restoregetdatarange");

                tipHand=0;
                for (DynamicObject newDatum : newData) {
                    tipHand+=1;
                    DynamicObject neworg = newDatum.getDynamicObject("org");
                    DynamicObject newcostaccount = newDatum.getDynamicObject("costaccount");

                    Long oldorgPkValue = (Long) oldorg.getPkValue();
                    Long oldcostaccountPkValue = (Long) oldcostaccount.getPkValue();
                    Long neworgPkValue = (Long) neworg.getPkValue();
                    Long newcostaccountPkValue = (Long) newcostaccount.getPkValue();


                    if (oldorgPkValue.compareTo(neworgPkValue) == 0
                            && oldcostaccountPkValue.compareTo(newcostaccountPkValue) == 0) {
                        // 提示头部
                        //  第%1$s行“%2$s”成本账簿，
                        String tipHeadStr = ResManager.loadKDString("第%1$s行“%2$s”成本账簿%3$s", "SysParamSettingEditPlugin_36", "macc-cad-formplugin");
                        tipHeadStr = String.format(tipHeadStr, tipHand, newDatum.getString("costaccount.name"), "，");

                        // 提示内容
                        StringBuilder tipStr = new StringBuilder();
                        StringBuilder tipLogStr = new StringBuilder();


                        String newValue = newDatum.getString("assistant");
                        // An empty stored assistant counts as direct allocation, the same default
                        // that fillAccountParamForm shows on load.
                        if (StringUtils.isEmpty(oldValue)) {
                            oldValue = AssistantEnum.DIVIDE_DIRECT.getValue();
                        }
                        if (!oldValue.equals(newValue)) {
                            // 修改时，补充提示头部
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }

                            // 辅助分配方法由“%1$s”修改为“%2$s”
                            tipStr.append(String.format(ResManager.loadKDString("辅助分配方法由“%1$s”修改为“%2$s”。", "SysParamSettingEditPlugin_37", "macc-cad-formplugin"), getAssistantName(oldValue), getAssistantName(newValue)));
                            tipLogStr.append(String.format(ResManager.loadKDString("【%1$s】的【%2$s】的辅助分配方法，由%3$s 修改为 %4$s %5$s", "SysParamSettingEditPlugin_38", "macc-cad-formplugin"), newDatum.getString("org.name"), newDatum.getString("costaccount.name"), getAssistantName(oldValue), getAssistantName(newValue), "，"));
                        }


                        // 实际成本还原的计算范围（采还原的计算类型）
                        String newRestoreCalcRange = newDatum.getString("restorecalcrange");
                        if (isChangeRestoreCalcRange(restoreCalcRange, newRestoreCalcRange)) {
                            // 修改时，补充提示头部
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            String tipResMsg = ResManager.loadKDString("实际成本还原计算范围已修改。", "SysParamSettingEditPlugin_9", "macc-cad-formplugin");
                            tipStr.append(tipResMsg);
                            tipLogStr.append(tipResMsg);

                        }

                        //采还原的取数范围
                        DynamicObjectCollection newRestoreGetDataRange = newDatum.getDynamicObjectCollection("restoregetdatarange");
                        if (isChangeRestoreGetDataRange(getBaseDataIdList(restoreGetDataRange), getBaseDataIdList(newRestoreGetDataRange))) {
                            // 修改时，补充提示头部
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            //  修改了采购入库单取数范围
                            String tipResMsg = ResManager.loadKDString("修改了采购入库单取数范围", "SysParamSettingEditPlugin_10", "macc-cad-formplugin");
                            tipStr.append(tipResMsg).append("，");
                            tipLogStr.append(tipResMsg).append("，");
                        }

                        // 修改了，加入一行提示
                        if (tipStr.length() > 0) {
                            // Each changed row contributes its text without its last character,
                            // followed by a full-width semicolon. The final semicolon is later
                            // replaced by a full stop for the dialog.
                            tipString.append(tipStr.toString().substring(0, tipStr.length() - 1)).append("；");
                            tipLogString.append(tipLogStr.toString().substring(0, tipLogStr.length() - 1)).append("；");
                        }
                    }
                }

            }
            if (tipString.toString().length() > 0) {
                String tip = tipString.substring(0, tipString.length() - 1) + "。";

                // The log text is cached so save() can write it into the operation log after the
                // user confirms.
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s 请确认", "SysParamSettingEditPlugin_11", "macc-cad-formplugin"), tip), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmChange", this));
                this.getPageCache().put("tipLogStr", tipLogString.toString());
                args.setCancel(true);
            }
        }
    }

    /**
     * 实际成本还原的计算范围（采还原的计算类型）
     *
     * @param oldVal //变更前
     * @param newVal //变更后
     */
    private boolean isChangeRestoreCalcRange(String oldVal, String newVal) {
        // 任一选项发生变化即视为修改
        boolean ov1 = oldVal.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        // Only purchase-bill and transfer-bill membership is compared, so adding or removing
        // WIPCOM alone never counts as a change.
        boolean nv1 = newVal.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        boolean ov2 = oldVal.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue());
        boolean nv2 = newVal.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue());
        if (ov1 != nv1) {
            return true;
        }
        if (ov2 != nv2) {
            return true;
        }
        return false;
    }

    /**
     * 采购还原的取数范围
     */
    private boolean isChangeRestoreGetDataRange(List<Long> oldRange, List<Long> newRange) {
        // 长度不一样
        if (oldRange.size() != newRange.size()) {
            // Sizes are compared first, then the old list is cut to the shared ids. Example: old
            // [1, 2] and new [2, 3] have equal sizes, old becomes [2], and 1 ≠ 2 reports a change.
            // retainAll changes the list passed in.
            return true;
        }
        // 比较内容
        oldRange.retainAll(newRange);
        if (oldRange.size() != newRange.size()) {
            return true;
        }
        return false;
    }


    /**
     * 获取辅助分配方法名称
     */
    private String getAssistantName(String assistantValue) {
        // A null value shows as an empty name. Any value other than "mutual" or "algebra" shows as
        // direct allocation.
        if (assistantValue == null) {
            return "";
        }

        switch (assistantValue) {
            case "mutual":
                return AssistantEnum.getName(AssistantEnum.DIVIDE_MUTUAL.getValue());
            case "algebra":
                return AssistantEnum.getName(AssistantEnum.DIVIDE_ALGEBRA.getValue());
            default:
                return AssistantEnum.getName(AssistantEnum.DIVIDE_DIRECT.getValue());
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        e.getResult();

        // On Yes, the save is marked as confirmed and op_save runs again, and beforeDoOperation
        // then lets it through without a new dialog.
        if ("confirmChange".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                this.getPageCache().put("AConfrim", "yes");
                this.getView().invokeOperation("op_save");
            }
        }
        if ("confirmClose".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                this.getView().invokeOperation("close");
            }
        }

        // Turning prodalloc off while WIP exists: Yes keeps it off, any other answer switches it
        // back on. The value is set without a row index.
        if ("prodalloc".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.getModel().setValue("prodalloc", Boolean.FALSE);
            } else {
                this.getModel().setValue("prodalloc", Boolean.TRUE);
            }
        }
        // Turning processcost off with history: Yes turns it off, restores isupdatebyperiod from
        // the strategy and refreshes acqplanquantity visibility. Any other answer switches it back
        // on.
        if ("processcost".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                Boolean isUpdateByPeriod = SysParamEnum.ITEMIZED_REDUCT.getValue().equalsIgnoreCase((String) this.getModel().getValue("reductstrategy"));
                this.getModel().setValue("processcost", Boolean.FALSE);
                this.getModel().setValue("isupdatebyperiod", isUpdateByPeriod);
                updateByProcessCost();
            } else {
                this.getModel().setValue("processcost", Boolean.TRUE);
            }
        }

        // Whatever the callback, the flag ends as "no", so the next save goes through the change
        // check again.
        this.getPageCache().put("AConfrim", "no");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A missing operation result counts as success. Only then is the dirty flag cleared and
        // save() run, which writes the cad_sysparam records itself.
        boolean isSuccess = Optional.ofNullable(e.getOperationResult()).map(s -> s.isSuccess()).orElse(true);

        if ("op_save".equals(e.getOperateKey()) && isSuccess) {
            this.getPageCache().put("isDataChange", "false");
            save();
        }
    }

    protected void addListener() {
        // 成本中心
        BasedataEdit costCenter = this.getControl("costcenter");
        costCenter.setF7MultipleSelect(false);
        costCenter.addBeforeF7SelectListener(this);
        // 按执行组织
        BasedataEdit actOrg = this.getControl("actorg");
        actOrg.addBeforeF7SelectListener(this);
        // 核算组织
        BasedataEdit accountOrg = this.getControl("accountorg");
        accountOrg.addBeforeF7SelectListener(this);
        // 业务类型
        BasedataEdit transactionType = this.getControl("transactiontype");
        transactionType.addBeforeF7SelectListener(this);
        // 核算组织
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        // 成本账簿
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit collCostAccount = this.getControl("collcostaccount");
        collCostAccount.addBeforeF7SelectListener(this);

        // settingorg is checked for null; the other controls are used without a check.
        BasedataEdit settingOrg = this.getControl("settingorg");
        // 控件不存在时跳过
        if (null != settingOrg) {
            settingOrg.addBeforeF7SelectListener(this);
        }
        // 采购入库单
        BasedataEdit restoreGetDataRange = this.getControl("restoregetdatarange");
        restoreGetDataRange.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Routes each F7 opening to the filter method for that field. Fields without a case keep
        // their default list.
        String key = evt.getProperty().getName();
        switch (key) {
            case "costcenter":
                filterCostcenter(evt);
                break;
            case "actorg":
                filterActorg(evt);
                break;
            case "accountorg":
                filterAccountorg(evt);
                break;
            case "transactiontype":
                filterTransactiontype(evt);
                break;
            case "org":
                filterOrg(evt);
                break;
            case "costaccount":
                filterCostaccount(evt);
                break;
            case "collcostaccount":
                filterCollcostaccount(evt);
                break;
            case "settingorg":
                filterSettingorg(evt);
                break;
            case "restoregetdatarange":
                filterRestoregetdatarange(evt);
                break;
            default:
                break;
        }
    }

    private void filterCostcenter(BeforeF7SelectEvent evt) {
        // These filters replace the list filters. Cost centers already chosen on any row,
        // including this one, are excluded; the rest must belong to the row's accounting org and
        // have orgduty 4. A row without an org restricts the list to accountorg 0.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // 过滤掉已选中的成本中心  保证成本中心不会重复
        List<Object> costCenters = getAllSelectCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            filters.add(new QFilter("id", "not in", costCenters));
        }
        // 只带出当前行选中的核算组织下的成本中心
        // 获取当前行
        int index = this.getModel().getEntryCurrentRowIndex("paramlist");
        DynamicObject row = this.getModel().getEntryRowEntity("paramlist", index);
        if (row != null && row.getDynamicObject("accountorg") != null) {
            // 核算组织
            Long orgId = (Long) row.getDynamicObject("accountorg").getPkValue();
            // 成本中心
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(orgId, null, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
            filters.add(costCenterFilter);

        } else {
            filters.add(new QFilter("accountorg", "=", 0L));
        }
        filters.add(new QFilter("orgduty", "=", 4L));
        filterParameter.setQFilters(filters);
    }

    private void filterActorg(BeforeF7SelectEvent evt) {
        // Offers only permitted orgs with org function "10". With none permitted the filter is id
        // = 0.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // 当前用户有权限的核算组织范围内
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            filters.add(new QFilter("id", "=", 0L));
        } else {
            filters.add(new QFilter("id", "in", hasPermAccountOrgs));
        }
        filterParameter.setQFilters(filters);
    }

    private void filterAccountorg(BeforeF7SelectEvent evt) {
        // With a cost center chosen, the list is limited to that center's org, or to id −1 when
        // the center has no org. The permission filter is always added as well, so both conditions
        // must hold.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // 根据所选择的成本中心参数过滤核算组织
        int index = this.getModel().getEntryCurrentRowIndex("paramlist");
        DynamicObject row = this.getModel().getEntryRowEntity("paramlist", index);
        if (row != null && row.getDynamicObject("costcenter") != null) {
            DynamicObject centerOrg = row.getDynamicObject("costcenter").getDynamicObject("accountorg");
            if (centerOrg != null) {
                filters.add(new QFilter("id", "=", centerOrg.getPkValue()));
            } else {
                filters.add(new QFilter("id", "=", -1L));
            }
        }
        // 当前用户有权限的核算组织范围内
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            filters.add(new QFilter("id", "=", 0L));
        } else {
            filters.add(new QFilter("id", "in", hasPermAccountOrgs));
        }
        filterParameter.setQFilters(filters);
    }

    private void filterTransactiontype(BeforeF7SelectEvent evt) {
        // Uses the event's own row index into paramlist, not the focused row. The list is limited
        // to the ids that getTransTypeFilter collects for that row's org.
        DynamicObject paramlist = this.getModel().getDataEntity(true).getDynamicObjectCollection("paramlist").get(evt.getRow());

        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", getTransTypeFilter(paramlist)));
        filterParameter.setQFilters(filters);


    }

    private void filterOrg(BeforeF7SelectEvent evt) {
        // Offers only permitted orgs, like filterActorg, for the account grid's org column.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // 当前用户有权限的核算组织范围内
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            filters.add(new QFilter("id", "=", 0L));
        } else {
            filters.add(new QFilter("id", "in", hasPermAccountOrgs));
        }
        filterParameter.setQFilters(filters);
    }

    private void filterCostaccount(BeforeF7SelectEvent evt) {
        // Unlike the filters above, this one appends to the existing list filters. Without an org
        // on the row, the F7 is cancelled and a tip is shown; otherwise the list is limited to
        // accounts that StartCostHelper reports as enabled for the org in this app.
        int index = this.getModel().getEntryCurrentRowIndex("accountparamlist");
        DynamicObject row = this.getModel().getEntryRowEntity("accountparamlist", index);
        if (row == null) {
            return;
        }
        if (row.getDynamicObject("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12", "macc-cad-formplugin"));
            evt.setCancel(true);
        } else {
            DynamicObject currOrg = row.getDynamicObject("org");
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            //核算组织业务启用的成本账簿过滤
            QFilter enableQfilterByOrg = StartCostHelper.getEnableQfilterByOrg(currOrg.getLong("id"), null, this.getView().getFormShowParameter().getAppId());
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(enableQfilterByOrg);
        }
    }
	
	private void filterCollcostaccount(BeforeF7SelectEvent evt) {
		// Same rule as filterCostaccount, for the time grid's collect account, using the row's
		// data-source org.
		int index = this.getModel().getEntryCurrentRowIndex("timelist");
		DynamicObject row = this.getModel().getEntryRowEntity("timelist", index);
		if(row == null)
			return;
		if (row.getDynamicObject("actorg") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12", "macc-cad-formplugin", new Object[0]));
			evt.setCancel(true);
		}
		else {
			DynamicObject currOrg = row.getDynamicObject("actorg");
			ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
			QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(currOrg.getLong("id"),
					null, getView().getFormShowParameter().getAppId());

			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(enabledCostAccountIdsFilter);
		}
	}
	
	private void filterSettingorg(BeforeF7SelectEvent evt) {
		// Offers only permitted orgs for the settings grid's org column.
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();
		List<QFilter> filters = new ArrayList<QFilter>();
		List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
		if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
			filters.add(new QFilter("id", "=", 0L));
		} else {
			filters.add(new QFilter("id", "in", hasPermAccountOrgs));
		}
		filterParameter.setQFilters(filters);
	}
	
	private void filterRestoregetdatarange(BeforeF7SelectEvent evt) {
		// Candidates are the accounts of rows whose calc range includes the purchase bill and
		// whose restore dimension matches this row's, minus this row's own account and any account
		// whose calc org is this row's org. A row without the purchase bill or an account gets the
		// filter id = 0.
		ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		int  index = this.getModel().getEntryCurrentRowIndex("accountparamlist");
		DynamicObject row = this.getModel().getEntryRowEntity("accountparamlist", index);	
		String restoredimension = row.getString("restoredimension");
		String restorecalcrange = row.getString("restorecalcrange");
		Long accountId = row.getLong("costaccount.id");
		Long orgId = row.getLong("org.id");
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
			qFilters.add(new QFilter("calorg", "!=", orgId));
			return;
		}
		qFilters.add(new QFilter("id", "=", 0L));
	}
	private List<Object> getAllSelectCostCenterId() {
		// Returns null for an empty grid; filterCostcenter treats null and an empty list alike.
		DynamicObjectCollection cols = this.getModel().getEntryEntity("paramlist");
		if (CadEmptyUtils.isEmpty(cols)) {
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
		// Each fill method deletes its grid first, so calling fillForm again reloads everything
		// from the database.
		fillAccountParamForm();
		fillAccumulParamForm();
		fillSettingParamForm();
	}
	
	private void fillSettingParamForm() {
		// params[index] matches the new row because the grid was emptied first and the batch
		// creates rows numbered from 0. The rows are filled between beginInit and endInit, then
		// the grid is redrawn once.
		String appId = this.getView().getFormShowParameter().getAppId();
		this.getModel().deleteEntryData("settingparmlist");
		DynamicObject[] params = querySettingParams(appId);
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}
		this.getModel().beginInit();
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
		// Loads settings-tab records of this app for permitted orgs. With no permitted org the
		// filter is actorg = −1.
		List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
		QFilter acctOrgFilter = null;
		if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
			acctOrgFilter = new QFilter("actorg", "=", -1L);
		} else {
			acctOrgFilter = new QFilter("actorg", "in", hasPermAccountOrgs);
		}
		acctOrgFilter.and("tab", "=", "settingtabpage");
		acctOrgFilter.and("appnum", "=", appId);

		DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
				"id,actorg,effectcontrol,hourexpense,startbomrouterule", new QFilter[] { acctOrgFilter });
		return costAccumulParams == null ? new DynamicObject[0] : costAccumulParams;
	}
	
	private void fillAccountParamForm()
	{
		// Besides filling rows, records each "orgId@accountId" key in PreAccountParams, so
		// saveAccountParams can delete stored records whose rows were removed. Example key: org
		// 100 and account 200 give "100@200".
		Set<String> preAccountParams = new HashSet<>(10);
		this.getModel().deleteEntryData("accountparamlist");
		String appNum = this.getView().getFormShowParameter().getAppId();
		this.getModel().setValue("appnum",appNum);
		DynamicObject[] params = queryCostAccountParams(appNum);
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}
		this.getModel().beginInit();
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
			// The acqplanquantity column is shown when any loaded row has processcost on.
			if(params[index].getBoolean("processcost")){
				processCost = Boolean.TRUE;
			}
			Object assistant = params[index].get("assistant");
		    this.getModel().setValue("assistant",ObjectUtils.isEmpty(assistant)?AssistantEnum.DIVIDE_DIRECT.getValue():assistant,index);


			String restoredimension = params[index].getString("restoredimension");
			this.getModel().setValue("restoredimension", restoredimension,index);
			String restoreCalcRange = params[index].getString("restorecalcrange");
			// An empty stored calc range is shown as WIPCOM alone, and the fetch range cell is
			// locked unless the purchase bill is present.
			if(StringUtils.isEmpty(restoreCalcRange)) {
				restoreCalcRange = SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue();
			}
			this.getModel().setValue("restorecalcrange", restoreCalcRange, index);
			boolean isContainsPurbill = restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
			BasedataEdit restoreGetDataRange=(BasedataEdit) this.getControl("restoregetdatarange");
			restoreGetDataRange.setEnable("",isContainsPurbill,index);
			DynamicObjectCollection restoregegetdataranges = params[index]
					.getDynamicObjectCollection("restoregetdatarange");
			List<Long> baseDataIdList = getBaseDataIdList(restoregegetdataranges);
			// Multi-basedata fields are set from an array of ids rather than from the stored
			// collection.
			this.getModel().setValue("restoregetdatarange", baseDataIdList.toArray(),index);
			DynamicObject org = (DynamicObject) this.getModel().getValue("org", index);
			DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount", index);
			String str = org.get("id") + "@" + costAccount.get("id");
			preAccountParams.add(str);
		}
		this.getView().setVisible(processCost,new String[]{"acqplanquantity"});
		this.getModel().endInit();
		this.getView().updateView("accountparamlist");
		String preAccountParamsStr = StringUtils.join(preAccountParams.toArray(), ",");
		this.getPageCache().put("PreAccountParams",preAccountParamsStr);		
	}
	
	private void fillAccumulParamForm() {
		// Time rows are filled before business rows, then the accumulation tab is redrawn once.
		fillTimeParams();
		fillBizParams();
		this.getView().updateView("costaccumultabpage");
	}
	
	private void fillTimeParams() {
		// Fills the time grid and caches "orgId@accountId" keys in PreTimeAccumulParams, using 0
		// for a missing org or account.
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
				// A row with an empty stored scope keeps only its org and account; it gets no
				// timeshow and its key is not cached.
				continue;
			}
			// Drop empty and duplicate items of the comma-separated scope
			String[] importScopes = importScopePeriodStr.split(",");
			// Example: ",M1,,M1,M2," becomes M1 and M2 joined by a comma. The set drops empties
			// and repeats but does not keep the original order.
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
			String str = (actOrg == null ? 0L : actOrg.getLong("id")) + "@"
					+ ((costAccount == null ? "0" : costAccount.get("id")));
			preTimeAccumulParams.add(str);
		}
		this.getModel().endInit();
		String preAccumulParamsStr = StringUtils.join(preTimeAccumulParams.toArray(), ",");
		this.getPageCache().put("PreTimeAccumulParams", preAccumulParamsStr);		
	}
	
	private void fillBizParams() {
		// Fills the business grid, applies the same lock rules as afterAddRow to each loaded row,
		// and caches the accounting org ids in PreAccumulParams.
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

			// In aca, completion type and material way are locked on every loaded row, as
			// setEnableForCollectWay does on change.
			if("aca".equals(appId)) {
				this.getView().setEnable(false, index, "completetype");
				this.getView().setEnable(false, index, "matcollectway");
				this.getView().setEnable(false, index, "matcollectway");
			}
			
			String completetype = (String) params[index].get("completetype");
			if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completetype)) {
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"billrange"});
			}

			String plancollecttype = (String) params[index].get("plancollecttype");
			if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(plancollecttype)) {
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"plancollectrange"});
			}

			String resourceusetype = (String) params[index].get("resourceusetype");
			if (!SysParamEnum.COMPTYPE_OBJECTRULE.getValue().equals(resourceusetype)) {
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"resourcerange"});
				this.getModel().setValue("warehousepoint", Boolean.valueOf(false), index);
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"warehousepoint"});
			}else {
				this.getView().setEnable(Boolean.valueOf(true), index, new String[]{"warehousepoint"});
				
			}

			String matCollectWay = (String) params[index].get("matcollectway");
			if (!"INNERSYSIMPORT".equals(matCollectWay)) {
				this.getView().setEnable(Boolean.valueOf(false), index, new String[]{"matcollectrange"});
			}
			
			// Range values are copied only when stored. A null range leaves the cell as the new
			// row had it.
			String planRange= params[index].getString("plancollectrange");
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
			String str = org.getString("id");
			preAccumulParams.add(str);
			
			// Rows whose org and cost center resolve to SO or FL get transactiontype locked, as
			// resetComBoEditValByCostCalMethod does when the method changes.
			DynamicObject accOrg = (DynamicObject) params[index].get("accountorg");
			DynamicObject costCenter = (DynamicObject) params[index].get("costcenter");
			
			Object accountorg = accOrg.getPkValue();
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

    /**
     * 保存数据
     */
    private void save() {
        //1.开启事务
        TXHandle txHandle = TX.required();
        //操作日志记录标识
        String tipLogFlag = "flag";
        // All writes share one transaction. A thrown exception marks it for rollback, while
        // validation failures return before any write. tipLogFlag stays "flag" on success and
        // holds the exception message otherwise.
        try {
            //2.1 成本核算参数页面输入内容校验
            String checkStr = doCheck();
            if (!CadEmptyUtils.isEmpty(checkStr)) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s。", "SysParamSettingEditPlugin_39",
                        "macc-cad-formplugin", new Object[0]), checkStr));
                return;
            }
            //系统后台参数，是否检查核算关键字段变更
            boolean isQueryChange = "1"
                    .equals(CadBgParamUtils.getCadBgParamForString("checkkeycolchange", "1"));
            if (isQueryChange) {
                //2.2 询问检查【核算关键字段变更】，如果有更改提醒做恢复
                String changeCheckStr = changeRecoveryParam();
                if (!CadEmptyUtils.isEmpty(changeCheckStr)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s。",
                            "SysParamSettingEditPlugin_39", "macc-cad-formplugin", new Object[0]), changeCheckStr));
                    return;
                }
            }
            //3  设置参数检查是否重复
            Map<Long, String> checkMap = checkSettingParams();
            // A null map means checkSettingParams has already shown a tip, so the save stops
            // without writing.
            if (checkMap == null) {
                return;
            }
            //4  保存账套参数
            saveAccountParams();
            //5  保存累计参数
            saveAccumulParams();
            //6  保存设置参数
            saveSettingParams(checkMap);
            //7 表单提示
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SysParamSettingEditPlugin_49",
                    "macc-cad-formplugin", new Object[0]));
        } catch (Exception e) {
            tipLogFlag = e.getMessage();
            txHandle.markRollback();
            // An exception whose message is "NotSetN" still rolls back, but no error is shown or
            // logged.
            if (!("NotSetN".equals(e.getMessage()))) {
                getView().showErrorNotification(
                        ResManager.loadKDString("保存失败。", "SysParamSettingEditPlugin_50", "macc-cad-formplugin", new Object[0]));
                logger.error("保存失败：" + e.getMessage());
            }
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
            // 记录操作日志
            if ("yes".equals(getPageCache().get("AConfrim"))) {
                getPageCache().put("AConfrim", "no");
                try {
                    String operatType = ResManager
                            .loadKDString("保存修改", "SysParamSettingEditPlugin_14", "macc-cad-formplugin", new Object[0]);
                    String tipW1 = ResManager.loadKDString("操作成功", "SysParamSettingEditPlugin_40",
                            "macc-cad-formplugin", new Object[0]);
                    String tipW2 = ResManager.loadKDString("操作失败", "SysParamSettingEditPlugin_41",
                            "macc-cad-formplugin", new Object[0]);
                    IPageCache pageCache = this.getView().getPageCache();
                    String opDesc = pageCache.get("tipLogStr");
                    //添加自定义内容
                    opDesc = String.format("%1$s %2$s", opDesc, "flag".equals(tipLogFlag) ? tipW1 : tipW2 + tipLogFlag);
                    WriteLogUtils.writeLog(logService, RequestContext.get(), operatType, opDesc,
                            "cad_sysparamsetting", getModel());
                } catch (Exception e) {
                    // A failed log write leaves the save outcome as it was; it is reported as a
                    // tip that also says whether the save itself succeeded.
                    logger.error("操作日志写入失败", e);
                    String tipW1 = ResManager.loadKDString("保存", "SysParamSettingEditPlugin_16", "macc-cad-formplugin", new Object[0]);
                    String tipW2 = ResManager.loadKDString(" 成功", "SysParamSettingEditPlugin_42", "macc-cad-formplugin", new Object[0]);
                    String tipW3 = ResManager.loadKDString(" 失败  ", "SysParamSettingEditPlugin_43", "macc-cad-formplugin",
                            new Object[0]);
                    String tipPf = "flag".equals(tipLogFlag) ? tipW2 : tipW3 + tipLogFlag;
                    getView().showTipNotification(String.format(ResManager.loadKDString("%1$s %2$s,并且操作日志写入是存在错误：%3$s。",
                            "SysParamSettingEditPlugin_44", "macc-cad-formplugin", new Object[0]), tipW1, tipPf, e.getMessage()));
                }
            }
        }
    }

    /**
     * 检查明细中的核算组织是否未填写或存在重复数据
     * @return 核算组织ID到设置参数的映射，校验不通过时返回null
     */
    private HashMap<Long, String> checkSettingParams() {
        // Maps each settings row's org id to "effectcontrol@hourexpense@startbomrouterule", with
        // blanks turned into a space so the split later keeps three parts. Example: control X, no
        // expense, rule on gives "X@ @true". The first missing or repeated org stops the save with
        // a tip and null.
        DynamicObjectCollection dycSet = (DynamicObjectCollection) getModel()
                .getEntryEntity("settingparmlist");
        HashMap<Long, String> returnMap = new HashMap<>();
        int index = 0;
        for (DynamicObject rowItem : dycSet) {
            index++;
            Long settingOrg = rowItem.getLong("settingorg.id");
            if (CadEmptyUtils.isEmpty(settingOrg)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("保存失败：成本配置中第%s行核算组织未填写。",
                        "SysParamSettingEditPlugin_17", "macc-cad-formplugin", new Object[0]), index));
                //弹框提示：保存失败：成本配置中第{0}行核算组织未填写。
                return null;
            }
            if (returnMap.get(settingOrg) != null) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("保存失败，成本配置第%s行中核算组织重复,请检查。",
                                "SysParamSettingEditPlugin_19", "macc-cad-formplugin", new Object[0]), index));
                //弹框提示 保存失败，成本配置第{0}行中核算组织重复,请检查。
                return null;
            } else {
                String effectCtrlId = rowItem.getString("effectcontrol");
                if (CadEmptyUtils.isEmpty(effectCtrlId)) {
                    effectCtrlId = " ";
                }
                String hourRateExpense = rowItem.getString("hourexpense");
                if (CadEmptyUtils.isEmpty(hourRateExpense)) {
                    hourRateExpense = " ";
                }
                //是否启用BOM路线规则
                boolean startBomRouteRule = rowItem.getBoolean("startbomrouterule");
                returnMap.put(settingOrg, effectCtrlId + '@' + hourRateExpense + "@" + startBomRouteRule);
            }
        }
        return returnMap;
    }

    /**
     * 保存核算参数数据
     */
    private void saveSettingParams(Map<Long, String> orgIdToControl) {
        String appId = getView().getFormShowParameter().getAppId();
        // With no settings rows, every settings record of this app for the permitted orgs is
        // deleted.
        if (orgIdToControl.size() == 0) {
            List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
            QFilter acctOrgFilter = null;
            if(CollectionUtils.isEmpty(hasPermAccountOrgs)) {
                acctOrgFilter = new QFilter("actorg", "=", -1L);
            } else {
                acctOrgFilter = new QFilter("actorg", "in", hasPermAccountOrgs);
            }
            acctOrgFilter.and("tab", "=", "settingtabpage");
            acctOrgFilter.and("appnum", "=", appId);

            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {acctOrgFilter});
        }else{
            // Otherwise stored records are matched by org. Orgs missing from the form are deleted,
            // changed fields are updated in place, and the entries left in the map become new
            // records.
            DynamicObject[] actParams = querySettingParams(appId);
            HashSet<Long> deleteIdSet = new HashSet<>(actParams.length);
            ArrayList<DynamicObject> saveDataList = new ArrayList<>();
            ArrayList<DynamicObject> modifyDataList = new ArrayList<>();
            for (DynamicObject actParam: actParams) {
                Long orgId = actParam.getLong("actorg.id");
                String str = orgIdToControl.get(orgId);
                if (str == null) {
                    deleteIdSet.add(actParam.getLong("id"));
                } else {
                    String[] values = str.split("@");
                    if (values.length == 0){
                        continue;
                    }else{
                        Boolean isModify = false;
                        if (!values[0].equals(actParam.getString("effectcontrol"))){
                            actParam.set("effectcontrol", values[0]);
                            isModify = true;
                        }

                        if (values.length >= 2 && !values[1].equals(actParam.getString("hourexpense"))){
                            actParam.set("hourexpense", values[1]);
                            isModify = true;
                        }

                        // startbomrouterule is compared only when the value has three parts, and
                        // only "true" turns it on.
                        Boolean startBomRouteRule = values.length == 3 && "true".equals(values[2]) ? true : false;
                        if (values.length == 3 && !startBomRouteRule.equals(actParam.getBoolean("startbomrouterule"))){
                            actParam.set("startbomrouterule", startBomRouteRule);
                            isModify = true;
                        }
                        if(Boolean.TRUE.equals(isModify)){
                            modifyDataList.add(actParam);
                        }
                        // Removing the matched org leaves only orgs with no stored record in the
                        // map for the insert loop below.
                        orgIdToControl.remove(orgId);
                    }
                }
            }

            // 处理所有未入库的数据
            for (Map.Entry<Long, String> entry : orgIdToControl.entrySet()) {
                DynamicObject addData = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                addData.set("actorg", entry.getKey());
                String[] values = entry.getValue().split("@");
                // A value that splits into more than three parts is logged and skipped instead of
                // saved.
                if (values.length == 1){
                    addData.set("effectcontrol", values[0]);
                }else if (values.length == 2){
                    addData.set("effectcontrol", values[0]);
                    addData.set("hourexpense", values[1]);
                }else if (values.length == 3){
                    Boolean startBomRouteRule = "true".equals(values[2]) ? true : false;
                    addData.set("effectcontrol", values[0]);
                    addData.set("hourexpense", values[1]);
                    addData.set("startbomrouterule", startBomRouteRule);
                }else {
                    logger.info("成本配置参数中，有效期控制与工时费用维度：" + entry.getValue());
                    continue;
                }
                addData.set("tab", "settingtabpage");
                addData.set("appnum", appId);
                saveDataList.add(addData);
            }

            if (saveDataList.size() > 0) {
                SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
            }

            if (modifyDataList.size() > 0) {
                SaveServiceHelper.save(modifyDataList.toArray(new DynamicObject[0]));
            }

            if (deleteIdSet.size() > 0 ) {
                DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {new QFilter("id", "in", deleteIdSet)});
            }
        }
    }

    /**
     * 成本还原计算维度校验
     */
    private String changeRecoveryParam(){
        // Blocks a change of restore dimension for any cost account that already has
        // sca_costrecovry records. Example: account A has recovery rows, stored dimension ORG,
        // form dimension CALC; "[A]" is added to the error and the save stops.
        String restoreCheckResStr = "";
        StringBuilder res = new StringBuilder();
        Map<DynamicObject, String> accountParam = new HashMap<>(16);
        Map<Long,String> accountParamF7 = new HashMap<>(16);
        Set<Long> accountDoCalc = new HashSet<>(16);
        DynamicObjectCollection accountSets = this.getModel().getEntryEntity("accountparamlist");
        for (DynamicObject p : accountSets) {
            accountParam.put(p.getDynamicObject("costaccount"),p.getString("restoredimension"));
        }

        DataSet recoverResult =  QueryServiceHelper.queryDataSet(
                "param",
                "sca_costrecovry",
                "costaccount",
                null,
                null
        );
        // Grouping by costaccount gives one row per account that has recovery results.
        recoverResult = recoverResult.groupBy(new String[]{"costaccount"}).finish();
        while (recoverResult.hasNext()) {
            Row row = recoverResult.next();
            accountDoCalc.add(row.getLong("costaccount"));
        }

        DataSet paramF7 =  QueryServiceHelper.queryDataSet(
                "param",
                "cad_sysparam",
                "costaccount,restoredimension",
                null,
                null
        );
        // Stored dimensions are read from every cad_sysparam record. When several records share an
        // account, the one read last is kept.
        while (paramF7.hasNext()) {
            Row row = paramF7.next();
            accountParamF7.put(row.getLong("costaccount"),row.getString("restoredimension"));
        }

        for (Map.Entry<DynamicObject, String> entry : accountParam.entrySet()) {
            DynamicObject accountDO = entry.getKey();
            if(accountDoCalc.contains(accountDO.getLong("id"))){
                if(!entry.getValue().equals(accountParamF7.get(accountDO.getLong("id")))){
                    res.append("[");
                    res.append(accountDO.getString("name"));
                    res.append("]");
                }
            }
        }
        if(!CadEmptyUtils.isEmpty(res.toString())){
            restoreCheckResStr = String.format(
                    ResManager.loadKDString("成本账簿%s已进行成本还原计算，不能变更还原计算维度",
                            "SysParamSettingEditPlugin_20", "macc-cad-formplugin"),
                    res.toString());
        }
        return restoreCheckResStr;
    }

    /**
     * 校验业务范围与时间范围
     */
    private String doCheck() {
        // Requires each data-source org and collect account pair to appear once in the time grid,
        // and each non-group org to appear in both the time and business grids. Group orgs, found
        // by GroupCostHelper among the time-grid orgs, are exempt.
        Set<DynamicObject> bizs = new HashSet<>(10);
        Set<DynamicObject> times = new HashSet<>(10);
        Set<DynamicObject> coms = new HashSet<>(10);
        Map<String,String> reOrgCostAccountMap = new HashMap<>(16);
        Set<String>  timeStrs = new HashSet<>(10);
        DynamicObjectCollection timeParams = this.getModel().getEntryEntity("timelist");
        Set<Long> orgIds = new HashSet<>(10);
        timeParams.forEach(p -> orgIds.add(p.getLong("actorg.id")));
        Set<Long> groupOrgIds = GroupCostHelper.getGroupOrgIds(orgIds, "group");

        // 集团核算组织不需维护业务范围
        DynamicObjectCollection bizParams = this.getModel().getEntryEntity("paramlist");
        for (DynamicObject p : bizParams) {
            if(p.getDynamicObject("accountorg") != null && groupOrgIds.contains(p.getLong("accountorg.id"))) {
                continue;
            }
            bizs.add(p.getDynamicObject("accountorg"));
        }

        for (DynamicObject p : timeParams) {
            String key = p.getDynamicObject("actorg") + "@" + p.getDynamicObject("collcostaccount");
            if (timeStrs.contains(key)) {
                // Repeated pairs are keyed by org name, so several repeats under one org report
                // only the last account name.
                reOrgCostAccountMap.put(p.getString("actorg.name"),p.getString("collcostaccount.name"));
            } else {
                timeStrs.add(key);
            }
            // 集团核算组织不需维护时间范围
            if (p.getDynamicObject("actorg") != null && groupOrgIds.contains(p.getLong("actorg.id"))) {
                continue;
            }
            times.add(p.getDynamicObject("actorg"));
        }

        StringBuilder reOrgstr = new StringBuilder();
        String errorInfo1 = ResManager.loadKDString("核算组织%s已维护了时间范围，不需再维护",
                                                            "SysParamSettingEditPlugin_21", "macc-cad-formplugin");
        String errorInfo2 = ResManager.loadKDString("核算组织“%1$s”、成本账簿“%2$s”已维护了时间范围，不需再维护",
                                                            "SysParamSettingEditPlugin_28", "macc-cad-formplugin");
        for (Map.Entry<String,String> entry : reOrgCostAccountMap.entrySet()) {
            if(!CadEmptyUtils.isEmpty(reOrgstr.toString())){
                reOrgstr.append("；\n");
            }
            // The org-only message is used when the repeated row has no collect account name.
            if(CadEmptyUtils.isEmpty(entry.getValue())){
                reOrgstr.append(String.format(errorInfo1,entry.getKey(),entry.getValue()));
            }else{
                reOrgstr.append(String.format(errorInfo2,entry.getKey(),entry.getValue()));
            }
        }
        if(!CadEmptyUtils.isEmpty(reOrgstr.toString())){
            return reOrgstr.toString();
        }
        // coms is the intersection. Afterwards bizs holds business-only orgs and times holds
        // time-only orgs. Example: business {A, B} and time {B, C} leave A needing a time scope
        // and C needing a business scope.
        coms.addAll(bizs);
        coms.retainAll(times);
        bizs.removeAll(coms);
        times.removeAll(coms);
        StringBuilder bizstr = new StringBuilder();

        if (!CadEmptyUtils.isEmpty(times)) {
            for (DynamicObject time : times) {
                bizstr.append("【").append(time.getString("name")).append("】");
            }
        }
        StringBuilder timstr = new StringBuilder();
        if (!CadEmptyUtils.isEmpty(bizs)) {
            for (DynamicObject biz : bizs) {
                timstr.append("【").append(biz.getString("name")).append("】");
            }
        }
        String res = "";
        if(CadEmptyUtils.isEmpty(bizstr.toString()) && CadEmptyUtils.isEmpty(timstr.toString())){
            return res;
        }

        // 判断是否为存量用户
        if(ImportServiceHelper.isOldUserForSysParamBizRange()  &&
           !"eca".equals(AppIdHelper.getCurAppNum(this.getView())) &&
           !CadEmptyUtils.isEmpty(bizstr.toString())){
            res = String.format(ResManager.loadKDString("核算组织%s需要维护业务范围",
                    "SysParamSettingEditPlugin_22", "macc-cad-formplugin"),bizstr.toString());
        }

        if (!CadEmptyUtils.isEmpty(timstr.toString())) {
            if (StringUtils.isNotBlank(res)){
                res += "，";
            }
            res += String.format(ResManager.loadKDString("请填写核算组织%s的时间范围",
                    "SysParamSettingEditPlugin_23", "macc-cad-formplugin"),timstr.toString());
        }
        return res;
    }

    /**
     * 保存成本账簿参数数据
     */
    private void saveAccountParams() {
        // Replaces records by delete then insert. Keys removed since load, taken from
        // PreAccountParams, and keys present both on the form and in the database are deleted,
        // then every form row is inserted as a new record.
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectCollection accountParamRows = this.getModel().getEntryEntity("accountparamlist");
        DynamicObject[] accountParams = queryCostAccountParams(this.getView().getFormShowParameter().getAppId());
        Set<String> dbAccountParams = new HashSet<>(10);
        Set<String> curAccountParams = new HashSet<>(10);
        for (DynamicObject accountParam : accountParams) {
            String str = accountParam.get("org.id") + "@"+ accountParam.get("costaccount.id");
            dbAccountParams.add(str);
        }

        for (DynamicObject accountParamRow : accountParamRows) {
            String str = accountParamRow.get("org.id") + "@"+ accountParamRow.get("costaccount.id");
            curAccountParams.add(str);
        }

        Set<String> delAccountParams = new HashSet<>(10);
        // 删除前一次存在，页面上没有的参数
        if (this.getPageCache().get("PreAccountParams") != null) {
            String[] preAccountParams = this.getPageCache().get("PreAccountParams").split(",");
            for (String preAccountParam : preAccountParams) {
                if (!CadEmptyUtils.isEmpty(preAccountParam) && !curAccountParams.contains(preAccountParam)) {
                    delAccountParams.add(preAccountParam);
                }
            }
        }

        // 把数据库中存在、页面也存在的数据也算作需要删除的参数
        for (String curAccountParam : curAccountParams) {
            if (dbAccountParams.contains(curAccountParam)) {
                delAccountParams.add(curAccountParam);
            }
        }

        List<Long> orgIds = new ArrayList<>(10);
        List<Long> costAccountIds = new ArrayList<>(10);
        for (String delAccountParam : delAccountParams) {
            String[] param = delAccountParam.split("@");
            orgIds.add(Long.valueOf(param[0]));
            costAccountIds.add(Long.valueOf(param[1]));
        }

        // 删除上述参数
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccounttabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            filter.and("org", "in", orgIds);
            filter.and("costaccount", "in", costAccountIds);
            DeleteServiceHelper.delete(
                    "cad_sysparam",
                    new QFilter[]{filter});
        }

        // 记录参数修改日志
        logIsUpdateByPeriod(accountParams, accountParamRows);
        // 记录参数修改日志
        logIsAllUpdate(accountParams, accountParamRows);

        if (!CadEmptyUtils.isEmpty(accountParamRows)) {
            for (DynamicObject row : accountParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccounttabpage");
                sysParam.set("org", row.getLong("org.id"));
                sysParam.set("costaccount", row.getLong("costaccount.id"));
                sysParam.set("isupdatebyperiod", row.getBoolean("isupdatebyperiod"));
                sysParam.set("isallupdate", row.getBoolean("isallupdate"));
                sysParam.set("isMergeBill", row.getBoolean("isMergeBill"));
                sysParam.set("reductstrategy", row.getString("reductstrategy"));
                sysParam.set("outsourceprice", row.getString("outsourceprice"));
                sysParam.set("restoredimension", row.getString("restoredimension"));
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());
                sysParam.set("assistant", row.getString("assistant"));
                sysParam.set("restorecalcrange", row.getString("restorecalcrange"));
                sysParam.set("calckeyfield", row.getString("calckeyfield"));
                sysParam.set("reductcalckeycol", row.getString("reductcalckeycol"));
                sysParam.set("matlevelcalckey", row.getString("matlevelcalckey"));
                sysParam.set("reductrestorekeycol", row.getString("reductrestorekeycol"));
                sysParam.set("relatmatbygroup", row.getBoolean("relatmatbygroup"));

                sysParam.set("itembysubelement", row.getBoolean("itembysubelement"));
                sysParam.set("stdcalcbyroute", row.getBoolean("stdcalcbyroute"));
                sysParam.set("prodalloc", row.getBoolean("prodalloc"));

                sysParam.set("processcost", row.getBoolean("processcost"));
                sysParam.set("acqplanquantity", row.getString("acqplanquantity"));

                sysParam.set("endwipabnormalhandling", row.getString("endwipabnormalhandling"));


                // Fetch ranges and negated business types are copied item by item as ids into the
                // new record's collections.
                DynamicObjectCollection restoreGetDataRangeDynCols = sysParam.getDynamicObjectCollection("restoregetdatarange");
                for (DynamicObject dyn : row.getDynamicObjectCollection("restoregetdatarange")) {
                    restoreGetDataRangeDynCols.addNew().set("fbasedataid_id", dyn.getLong("fbasedataid.id"));
                }

                DynamicObjectCollection negateBizTypeCollection = sysParam.getDynamicObjectCollection("negatebiztype");
                for (DynamicObject dyn : row.getDynamicObjectCollection("negatebiztype")) {
                    negateBizTypeCollection.addNew().set("fbasedataid_id", dyn.getLong("fbasedataid.id"));
                }

                list.add(sysParam);
            }
        }

        if (CadEmptyUtils.isEmpty(list)) {
            return;
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
        SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
    }

    private void logIsUpdateByPeriod(DynamicObject[] dbAccountParams, DynamicObjectCollection viewAccountParams) {
        // Keys are "orgId@accountId", and the form row's detail text replaces the stored one for
        // the same key. Each key produces a changed, deleted or added message, and an empty result
        // writes nothing.
        Map<String, String> detailInfos = new HashMap<>(16);
        Map<String, Boolean> dbParams = new HashMap<>(16);
        for (DynamicObject dbAccountParam : dbAccountParams) {
            String key = dbAccountParam.get("org.id") + "@" + dbAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(dbAccountParam));
            dbParams.put(key, dbAccountParam.getBoolean("isupdatebyperiod"));
        }
        Map<String, Boolean> viewParams = new HashMap<>(16);
        for (DynamicObject viewAccountParam : viewAccountParams) {
            String key = viewAccountParam.get("org.id") + "@" + viewAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(viewAccountParam));
            viewParams.put(key, viewAccountParam.getBoolean("isupdatebyperiod"));
        }
        Set<String> descriptions = new HashSet<>(16);
        Set<String> viewKeys = viewParams.keySet();
        String startOp = ResManager.loadKDString("【开启】", "SysParamSettingEditPlugin_26", "macc-cad-formplugin");
        String closeOp = ResManager.loadKDString("【关闭】", "SysParamSettingEditPlugin_27", "macc-cad-formplugin");
        for (Map.Entry<String, Boolean> dbParam : dbParams.entrySet()) {
            if (viewKeys.contains(dbParam.getKey())) {
                if (!dbParam.getValue().equals(viewParams.get(dbParam.getKey()))) {
                    String description = String.format(ResManager.loadKDString("%1$s的“按期进行成本更新”状态由%2$s修改为%3$s。",
                                    "SysParamSettingEditPlugin_45", "macc-cad-formplugin"),
                            detailInfos.get(dbParam.getKey()),
                            Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp, Boolean.TRUE.equals(viewParams.get(dbParam.getKey())) ? startOp : closeOp);
                    descriptions.add(description);
                }
            }
            if (!viewKeys.contains(dbParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“按期进行成本更新”的状态=%2$s被删除。",
                                "SysParamSettingEditPlugin_46", "macc-cad-formplugin"),
                        detailInfos.get(dbParam.getKey()),
                        Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }

        Set<String> dbKeys = dbParams.keySet();
        for (Map.Entry<String, Boolean> viewParam : viewParams.entrySet()) {
            if (!dbKeys.contains(viewParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“按期进行成本更新”的状态=%2$s新增。",
                                "SysParamSettingEditPlugin_47", "macc-cad-formplugin"),
                        detailInfos.get(viewParam.getKey()),
                        Boolean.TRUE.equals(viewParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        if (descriptions.isEmpty()) {
            return;
        }
        String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14", "macc-cad-formplugin");
        WriteLogUtils.addBatchLog(logService, RequestContext.get(), "0DDNKGUZRMR8", opType, descriptions, "cad_sysparamsetting");
    }

    private void logIsAllUpdate(DynamicObject[] dbAccountParams, DynamicObjectCollection viewAccountParams) {
        // Same comparison as logIsUpdateByPeriod, applied to the full-update switch isallupdate.
        Map<String, String> detailInfos = new HashMap<>(16);
        Map<String, Boolean> dbParams = new HashMap<>(16);
        for (DynamicObject dbAccountParam : dbAccountParams) {
            String key = dbAccountParam.get("org.id") + "@" + dbAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(dbAccountParam));
            dbParams.put(key, dbAccountParam.getBoolean("isallupdate"));
        }
        Map<String, Boolean> viewParams = new HashMap<>(16);
        for (DynamicObject viewAccountParam : viewAccountParams) {
            String key = viewAccountParam.get("org.id") + "@" + viewAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(viewAccountParam));
            viewParams.put(key, viewAccountParam.getBoolean("isallupdate"));
        }
        Set<String> descriptions = new HashSet<>(16);
        Set<String> viewKeys = viewParams.keySet();
        String startOp = ResManager.loadKDString("【开启】", "SysParamSettingEditPlugin_26", "macc-cad-formplugin");
        String closeOp = ResManager.loadKDString("【关闭】", "SysParamSettingEditPlugin_27", "macc-cad-formplugin");
        for (Map.Entry<String, Boolean> dbParam : dbParams.entrySet()) {
            if (viewKeys.contains(dbParam.getKey())) {
                if (!dbParam.getValue().equals(viewParams.get(dbParam.getKey()))) {
                    String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”状态 由%2$s修改为%3$s。",
                                    "SysParamSettingEditPlugin_51", "macc-cad-formplugin"),
                            detailInfos.get(dbParam.getKey()),
                            Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp, Boolean.TRUE.equals(viewParams.get(dbParam.getKey())) ? startOp : closeOp);
                    descriptions.add(description);
                }
            }
            if (!viewKeys.contains(dbParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”的状态=%2$s被删除。",
                                "SysParamSettingEditPlugin_52", "macc-cad-formplugin"),
                        detailInfos.get(dbParam.getKey()),
                        Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }

        Set<String> dbKeys = dbParams.keySet();
        for (Map.Entry<String, Boolean> viewParam : viewParams.entrySet()) {
            if (!dbKeys.contains(viewParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”的状态=%2$s新增。",
                                "SysParamSettingEditPlugin_53", "macc-cad-formplugin"),
                        detailInfos.get(viewParam.getKey()),
                        Boolean.TRUE.equals(viewParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        if (descriptions.isEmpty()) {
            return;
        }
        String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14", "macc-cad-formplugin");
        WriteLogUtils.addBatchLog(logService, RequestContext.get(), "0DDNKGUZRMR8", opType, descriptions, "cad_sysparamsetting");
    }

    private String getDetailTip(DynamicObject sysParams) {
        // Builds the text that names a record in the logs, as org number/name followed by account
        // number/name.
        StringBuilder detail = new StringBuilder();
        String orgTip = String.format(ResManager.loadKDString("核算组织【%1$s/%2$s】",
                        "SysParamSettingEditPlugin_32", "macc-cad-formplugin"),
                sysParams.getString("org.number"), sysParams.getString("org.name"));
        detail.append(orgTip);
        String costAccountTip = String.format(ResManager.loadKDString("成本账簿【%1$s/%2$s】",
                        "SysParamSettingEditPlugin_33", "macc-cad-formplugin"),
                sysParams.getString("costaccount.number"),
                sysParams.getString("costaccount.name"));
        detail.append(costAccountTip);
        return detail.toString();
    }

    /**
     * @description 保存
     */
    private void saveAccumulParams() {
        // Time records are written before business records. Both share the tab value
        // costaccumultabpage.
        saveTimeParams();
        saveBizParams();
    }

    /**
     * @description 保存时间归集参数
     */
    private void saveTimeParams() {
        // Uses the same delete-then-insert pattern keyed "orgId@collectAccountId", with 0 for no
        // account. A row with an empty period scope loses its stored record and is not inserted
        // again.
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectCollection collParamRows = getModel().getEntryEntity("timelist");
        DynamicObject[] actParams = queryTimeAccumulParams(getView().getFormShowParameter().getAppId());
        Set<String> dbTimeAccumulParams = new HashSet<>(10);
        Set<String> curTimeAccumulParams = new HashSet<>(10);
        for (DynamicObject actParam : actParams) {
            // 归集成本账簿
            DynamicObject costAccount = actParam.getDynamicObject("collcostaccount");
            String paramKey = actParam.getString("actorg.id") + '@' + (null == costAccount ? 0L : costAccount.getLong("id"));
            dbTimeAccumulParams.add(paramKey);
        }
        for (DynamicObject collParamRow : collParamRows) {
            // 归集成本账簿
            DynamicObject costAccount = collParamRow.getDynamicObject("collcostaccount");
            String paramKey = collParamRow.getString("actorg.id") + '@' + (null == costAccount ? 0L : costAccount.getLong("id"));
            curTimeAccumulParams.add(paramKey);
        }
        Set<String> delTimeAccumulParams = new HashSet<>(10);
        if (getPageCache().get("PreTimeAccumulParams") != null) {
            String[] preTimeAccumulParams = getPageCache().get("PreTimeAccumulParams").split(",");
            for (String preTimeAccumulParam : preTimeAccumulParams) {
                if (!CadEmptyUtils.isEmpty(preTimeAccumulParam) && !curTimeAccumulParams.contains(preTimeAccumulParam)) {
                    delTimeAccumulParams.add(preTimeAccumulParam);
                }
            }
        }
        for (String curAccumulParam : curTimeAccumulParams) {
            if (dbTimeAccumulParams.contains(curAccumulParam)) {
                delTimeAccumulParams.add(curAccumulParam);
            }
        }

        Set<Long> orgIds = new HashSet<>(10);
        Set<Long> costAccountIds = new HashSet<>(10);
        for (String delAccountParam : delTimeAccumulParams) {
            String[] param = delAccountParam.split("@");
            orgIds.add(Long.valueOf(param[0]));
            costAccountIds.add(Long.valueOf(param[1]));
        }
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            filter.and("actorg", "in", orgIds);
            filter.and("collcostaccount", "in", costAccountIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[]{filter});
        }

        if (!CadEmptyUtils.isEmpty(collParamRows)) {
            for (DynamicObject row : collParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccumultabpage");
                sysParam.set("actorg", row.getLong("actorg.id"));
                sysParam.set("collcostaccount", row.getLong("collcostaccount.id"));
                String importScopePeriodStr = row.getString("importperiodscope");
                if (CadEmptyUtils.isEmpty(importScopePeriodStr)) {
                    continue;
                }
                String[] importScopes = importScopePeriodStr.split(",");
                Set<String> importScopeSet = Arrays.stream(importScopes).filter(item -> !item.isEmpty()).collect(Collectors.toSet());
                String selectedImportPeriodScope = StringUtils.join(importScopeSet, ",");
                sysParam.set("importperiodscope", selectedImportPeriodScope);
                // The stored num comes from the row's nnum field.
                sysParam.set("num", row.get("nnum"));
                sysParam.set("ispreviousoneton", row.getString("ispreviousoneton"));
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());
                list.add(sysParam);
            }
        }
        if (!CadEmptyUtils.isEmpty(list) && list.size() > 0) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
            SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @description 保存业务参数
     */
    private void saveBizParams() {
        // Keyed by accounting org only. Every form row is inserted again, so several rows for one
        // org with different cost centers are deleted and recreated together.
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectCollection collParamRows = getModel().getEntryEntity("paramlist");
        DynamicObject[] accountParams = queryCostAccumulParams(getView().getFormShowParameter().getAppId());
        Set<String> dbAccumulParams = new HashSet<>(10);
        Set<String> curAccumulParams = new HashSet<>(10);
        for (DynamicObject accountParam : accountParams) {
            String orgKey = accountParam.getString("accountorg.id");
            dbAccumulParams.add(orgKey);
        }
        for (DynamicObject collParamRow : collParamRows) {
            String orgKey = collParamRow.getString("accountorg.id");
            curAccumulParams.add(orgKey);
        }
        Set<String> delAccumulParams = new HashSet<>(10);
        if (getPageCache().get("PreAccumulParams") != null) {
            String[] preAccumulParams = getPageCache().get("PreAccumulParams").split(",");
            for (String preAccumulParam : preAccumulParams) {
                if (!CadEmptyUtils.isEmpty(preAccumulParam) && !curAccumulParams.contains(preAccumulParam)) {
                    delAccumulParams.add(preAccumulParam);
                }
            }
        }
        for (String curAccumulParam : curAccumulParams) {
            if (dbAccumulParams.contains(curAccumulParam)) {
                delAccumulParams.add(curAccumulParam);
            }
        }
        List<Long> orgIds = new ArrayList<>(10);
        for (String delAccumulParam : delAccumulParams) {
            orgIds.add(Long.valueOf(delAccumulParam));
        }
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            filter.and("accountorg", "in", orgIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[]{filter});
        }

        if (!CadEmptyUtils.isEmpty(collParamRows)) {
            for (DynamicObject row : collParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccumultabpage");
                sysParam.set("accountorg", row.getLong("accountorg.id"));
                sysParam.set("costcenter", row.getLong("costcenter.id"));
                DynamicObjectCollection transactionTypes = row.getDynamicObjectCollection("transactiontype");
                sysParam.set("transactiontype", transactionTypes);
                sysParam.set("plancollecttype", row.getString("plancollecttype"));
                sysParam.set("plancollectrange", row.getString("plancollectrange"));
                sysParam.set("completetype", row.getString("completetype"));
                sysParam.set("billrange", row.getString("billrange"));
                sysParam.set("resourceusetype", row.getString("resourceusetype"));
                sysParam.set("mfgfeebilltype", row.getString("mfgfeebilltype"));
                sysParam.set("matcollectway", row.getString("matcollectway"));
                sysParam.set("matcollectrange", row.getString("matcollectrange"));
                sysParam.set("isautoupdate", row.getBoolean("isautoupdate"));
                sysParam.set("resourcerange", row.getString("resourcerange"));
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());

                sysParam.set("warehousepoint", row.getBoolean("warehousepoint"));

                list.add(sysParam);
            }
        }
        if (!CadEmptyUtils.isEmpty(list) && list.size() > 0) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
            SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @return List<Long> 有权限的组织ID
     * @description 获取当前用户有权限且具备职能类型10的组织，超级用户返回全部此类组织
     */
    private List<Long> getHasPermAccountOrgs() {
        // Called by every query and F7 filter, so permissions are read again on each call. A super
        // user gets every org with function "10".
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean isSuperuser = PermissionServiceHelper.isSuperUser(userId);
        if (isSuperuser) {
            return OrgUnitServiceHelper.getAllOrg("10");
        }
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        return orgIds;
    }

    private static List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData) {
        // Returns a new modifiable list and never null. isChangeRestoreGetDataRange changes the
        // list it receives, which is safe only because each call builds a fresh one.
        List<Long> bastdataidList = new ArrayList<>();
        if (mulBaseData != null && mulBaseData.size() > 0) {
            for (DynamicObject baseDataItem : mulBaseData) {
                bastdataidList.add(baseDataItem.getLong("fbasedataid.id"));
            }
        }

        return bastdataidList;
    }

    private Set<Long> getTransTypeFilter(DynamicObject paramlist) {
        // Collects transaction product ids visible to the org itself when it has function "04",
        // plus those visible to each org returned by getAllToOrg with "10" and "04". The set is
        // empty when there is no row or no org.
        Set<Long> transSet = new HashSet<>(16);
        if (CadEmptyUtils.isEmpty(paramlist)) {
            return transSet;
        }
        Long orgId = paramlist.getLong("accountorg.id");
        if (CadEmptyUtils.isEmpty(orgId)) {
            return transSet;
        }
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "04")) {
            toTransaIdSet(transSet, BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgId));
        }
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, false);
        for (Long productOrg : productOrgs) {
            toTransaIdSet(transSet, BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", productOrg));
        }

        return transSet;
    }

	private void toTransaIdSet(Set<Long> transaIds, QFilter filter) {
		// Adds each id found in mpdm_transactproduct under the given filter to the shared set.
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
		// Every read of account records in this class goes through this field list. A new field
		// must be added here before the fill, compare or log code can read it.
		List<Long> hasPermAccountOrgs = this.getHasPermAccountOrgs();
		QFilter acctOrgFilter = null;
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
		return costAccountParams == null ? new DynamicObject[0] : costAccountParams;
	}

	// 查询分时段核算参数已有数据
	private DynamicObject[] queryTimeAccumulParams(String appNum) {
		// Time records are told apart from business records, which share the same tab, by
		// filtering on actorg.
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
		// Business records are selected by a permitted accountorg; time records are left out
		// because they are filtered by actorg instead.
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
		// Rebuilds option lists by method, and RO, SO/FL and PZ each hide a different subset.
		// isChange true, from an org or center change, rebuilds resource type and every range
		// combo. With isChange false and field resourceusetype, only the resource type combo is
		// rebuilt before returning.
		if (CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod)) {
			// In sca under RO, the object-rule and inner-import options of all three type combos
			// are hidden, as in beforeBindData.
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
			resetComBoEditVal("plancollectrange", JHSC_BILLANGE,
					new SysParamEnum[] { SysParamEnum.BILLRANGE_JHSC_WGRK });
			resetComBoEditVal("billrange", WGRK_BILLANGE,
					new SysParamEnum[] { SysParamEnum.BILLRANGE_WGRK_PRODUCTCOMPELETE });
			resetComBoEditVal("resourcerange", ZYHY_BILLANGE, new SysParamEnum[] {});
			resetComBoEditVal("matcollectrange", CLHY_BILLANGE, new SysParamEnum[] {});
			// A default range is written only when the clicked row differs from focusTimes, that
			// is on the first click in a row. Later clicks in the same row keep the user's value,
			// because refresh then stores the row.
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
		// For SO or FL, object-rule resource use is hidden. A resource range click clears and
		// locks the range even when the row still has object-rule control.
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
			resetComBoEditVal("resourcerange", ZYHY_BILLANGE, ZYHY_BILLANGE);
			resetComBoEditVal("matcollectrange", CLHY_BILLANGE,
					new SysParamEnum[] { SysParamEnum.BILLRANGE_CLHY_PROGET, SysParamEnum.BILLRANGE_CLHY_WLL });
			if ("plancollectrange".equals(field)) {
				String completeType = (String) getModel().getValue("plancollecttype", rowIndex);
				if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if (getPageCache().get("focusTimes") == null
							|| !getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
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

			// SO and FL rows always get transactiontype locked, matching the lock fillBizParams
			// applies on load.
			getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "transactiontype" });
		}
		// PZ hides no range options. Its defaults are the same as RO's: SCGD, WIPCOMPELETE, the
		// four reports and PRO_GET.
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
		// Every path that reaches the end finishes with the aca lock.
		setEnableForCollectWay(rowIndex);
	}

	private void setEnableForCollectWay(int rowIndex) {
		// Uses the app id of the form show parameter, the same source that fillBizParams checks.
		if ("aca".equals(getView().getFormShowParameter().getAppId())) {
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "completetype" });
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "matcollectway" });
		}
	}

    private void resetComBoEditVal(final String field, SysParamEnum[] sysParamEnums, SysParamEnum[] needHides) {
        // Replaces the options of the whole column, so hiding applies to every row's dropdown.
        // Hidden items stay in the list marked invisible rather than being removed. The change is
        // wrapped in beginInit and endInit.
        final ComboEdit ruleEdit = getControl(field);
        List<ComboItem> propertyItems = new ArrayList<>(10);
        getModel().beginInit();
        for (SysParamEnum sysParamEnum : sysParamEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(sysParamEnum.getValue());
            comboItem.setCaption(new LocaleString(sysParamEnum.getName()));
            if (Arrays.asList(needHides).contains(sysParamEnum)) {
                comboItem.setItemVisible(Boolean.FALSE);
            }
            propertyItems.add(comboItem);
        }
        ruleEdit.setComboItems(propertyItems);
        getModel().endInit();
    }

    private void updateDataForRule() {
        // Finds business records that have an org but no cost center and whose org resolves no
        // cost calculation method. One RO cost object rule is created per such org inside a
        // transaction.
        DynamicObject[] params = queryCostAccumulParams(getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(params)) {
            return;
        }
        Map<Long, String> needCreateRuleOrgs = new HashMap<>(16);
        for (final DynamicObject param : params) {
            Long costcenter = param.getLong("costcenter.id");
            Long org = param.getLong("accountorg.id");
            if (!CadEmptyUtils.isEmpty(org) && CadEmptyUtils.isEmpty(costcenter)) {
                String costCalMethod = CostObjectHelper.getCostCalMethod(org, costcenter);
                if (CadEmptyUtils.isEmpty(costCalMethod)) {
                    needCreateRuleOrgs.put(org, param.getString("accountorg.name"));
                }
            }
        }
        if (CadEmptyUtils.isEmpty(needCreateRuleOrgs)) {
            return;
        }

        TXHandle txHandle = TX.required();
        try {
            List<DynamicObject> list = new ArrayList<>(10);
            int pn = 0;
            for (Map.Entry<Long, String> needCreateRuleOrg : needCreateRuleOrgs.entrySet()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("cad_costobjectrule");
                // Numbers are "CR-00010" followed by a counter from 0, so the third org gets
                // "CR-000102".
                dynamicObject.set("number", "CR-00010" + pn);
                dynamicObject.set("name", needCreateRuleOrg.getValue());
                dynamicObject.set("accountorg", needCreateRuleOrg.getKey());
                dynamicObject.set("biztype", "RO");
                dynamicObject.set("rule", "SN");
                dynamicObject.set("sotype", "PB");
                dynamicObject.set("objrule", "CR_SRC");
                dynamicObject.set("objrulename", "CRN_SRC");
                dynamicObject.set("status", "C");
                dynamicObject.set("enable", "1");
                dynamicObject.set("creator", RequestContext.get().getUserId());
                dynamicObject.set("modifier", RequestContext.get().getUserId());
                dynamicObject.set("auditor", RequestContext.get().getUserId());
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                dynamicObject.set("auditdate", new Date());
                pn++;
                list.add(dynamicObject);
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
        } catch (Exception e) {
            // A failure rolls back every rule created here and shows an upgrade error, but the
            // form still opens.
            txHandle.markRollback();
            logger.error(e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("升级失败：%s。",
                    "SysParamSettingEditPlugin_48", "macc-cad-formplugin"), e.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    private void updateDataForTimeScope() {
        // Rewrites every cad_sysparam record with actorg above 0, in every app. It drops
        // ",aca_subelementandmat" from effectcontrol, turns previousmonth into previousonlymonth
        // when ispreviousoneton was false, removes nextmonth and sets the flag. Example:
        // "previousmonth,nextmonth" with the flag false becomes "previousonlymonth".
        QFilter orgFilter = new QFilter("actorg", ">", 0L);
        DynamicObject[] timeDys = BusinessDataServiceHelper.load("cad_sysparam",
                "importtimescope,ispreviousoneton,effectcontrol", new QFilter[]{orgFilter});
        if (CadEmptyUtils.isEmpty(timeDys)) { return; }
        for (DynamicObject time : timeDys) {
            String effectControl = time.getString("effectcontrol");
            // 控制规则去掉aca_subelementandmat
            if (!CadEmptyUtils.isEmpty(effectControl) && effectControl.contains(",aca_subelementandmat")) {
                time.set("effectcontrol", effectControl.replace(",aca_subelementandmat", ""));
            }
            String importTimeScope = time.getString("importtimescope");
            if (CadEmptyUtils.isEmpty(importTimeScope)) { continue; }

            boolean isPreviousOneToN = time.getBoolean("ispreviousoneton");
            List<String> timeScopes = Arrays.asList(importTimeScope.split(","));
            List<String> timeScopesList = new ArrayList<>(timeScopes);
            if (timeScopesList.contains("previousmonth") && !isPreviousOneToN) {
                timeScopesList.remove("previousmonth");
                timeScopesList.add("previousonlymonth");
            }
            // Setting the flag makes a later run leave previousmonth alone, so the rewrite does
            // not repeat on the same record.
            time.set("ispreviousoneton", true);
            // 取数来源去掉下月份的时间维度
            timeScopesList.remove("nextmonth");
            String timeScopeStr = StringUtils.join(timeScopesList, ",");
            time.set("importtimescope", timeScopeStr);
        }
        // Every loaded record is passed to update, including those that did not change.
        SaveServiceHelper.update(timeDys);
    }

    private void updateDataForBizScope() {
        // Normalizes stored bill and material ranges. WIPCOMPELETEBACK folds into WIPCOMPELETE,
        // PRODUCTCOMPELETEBACK into PRODUCTCOMPELETE, PRO_FALLBACK or PRO_ADD into PRO_GET, and
        // WTL or WBL into WLL. Example: ",WIPCOMPELETEBACK,WIPCOMPELETE," becomes
        // ",WIPCOMPELETE,".
        QFilter orgFilter = new QFilter("accountorg", ">", 0L);
        DynamicObject[] rangeDys = BusinessDataServiceHelper.load("cad_sysparam", "billrange,matcollectrange",
                new QFilter[]{orgFilter});
        if (CadEmptyUtils.isEmpty(rangeDys)) { return; }
        for (DynamicObject range : rangeDys) {
            String billrange = range.getString("billrange");
            String matcollectrange = range.getString("matcollectrange");
            if (CadEmptyUtils.isEmpty(billrange) && CadEmptyUtils.isEmpty(matcollectrange)) { continue; }
            List<String> billranges = Arrays.asList(billrange.split(","));
            List<String> matcollectranges = Arrays.asList(matcollectrange.split(","));
            List<String> billrangesList = new ArrayList<>(billranges);
            List<String> matcollectrangesList = new ArrayList<>(matcollectranges);

            Iterator<String> billRanges = billrangesList.iterator();
            while (billRanges.hasNext()) {
                String s = billRanges.next();
                if (CadEmptyUtils.isEmpty(s)) { billRanges.remove(); }
            }
            Iterator<String> matCollectRanges = matcollectrangesList.iterator();
            while (matCollectRanges.hasNext()) {
                String s = matCollectRanges.next();
                if (CadEmptyUtils.isEmpty(s)) { matCollectRanges.remove(); }
            }

            if (!billrangesList.contains("WIPCOMPELETE") && billrangesList.remove("WIPCOMPELETEBACK")) {
                billrangesList.add("WIPCOMPELETE");
            }
            if (!billrangesList.contains("PRODUCTCOMPELETE") && billrangesList.remove("PRODUCTCOMPELETEBACK")) {
                billrangesList.add("PRODUCTCOMPELETE");
            }
            // The || stops after the first removal that succeeds, so PRO_ADD can survive this
            // test; the unconditional removals below clear it.
            if (!matcollectrangesList.contains("PRO_GET")
                    && (matcollectrangesList.remove("PRO_FALLBACK") || matcollectrangesList.remove("PRO_ADD"))) {
                matcollectrangesList.add("PRO_GET");
            }
            if (!matcollectrangesList.contains("WLL")
                    && (matcollectrangesList.remove("WTL") || matcollectrangesList.remove("WBL"))) {
                matcollectrangesList.add("WLL");
            }

            billrangesList.remove("WIPCOMPELETEBACK");
            billrangesList.remove("PRODUCTCOMPELETEBACK");
            matcollectrangesList.remove("PRO_FALLBACK");
            matcollectrangesList.remove("PRO_ADD");
            matcollectrangesList.remove("WTL");
            matcollectrangesList.remove("WBL");

            billrange = StringUtils.join(billrangesList, ",");
            matcollectrange = StringUtils.join(matcollectrangesList, ",");
            // Results are wrapped in commas again; an empty list is stored as ",,".
            range.set("billrange", ",".concat(billrange).concat(","));
            range.set("matcollectrange", ",".concat(matcollectrange).concat(","));
        }

        SaveServiceHelper.update(rangeDys);
    }
}
