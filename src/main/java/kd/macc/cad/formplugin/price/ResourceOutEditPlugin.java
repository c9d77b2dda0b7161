/*
 * Controls the edit form for manually entered outside-resource unit prices. It narrows each F7
 * lookup by the chosen cost type, element and calculation basis, and it recomputes dependent
 * fields when a property changes. Cost type is the anchor: the subelement, attasubelement, manuorg
 * and route lookups refuse to open until it is set, and new bills can receive it through the
 * "CostType" custom parameter along with currency and route source. A subelement change rebuilds
 * the calcbasis combo, and a calcbasis change resets the resource unit, its enable state, the
 * quantity and amount visibility and the entry grid.
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

/**
 * 外部资源单价录入
 */
public class ResourceOutEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Key of the entry grid: read by the attasubelement lookup, wiped on every calcbasis change
     * and scanned by cleanBlankRows.
     */
    public static final String ENTITY_ENTRY = "entryentity";


    // 计算基准： 资源工时  物料  批次
    private static final String CALCBASIS_RESOURCE = "001";
    /**
     * Calcbasis combo values written by setCalcBasis: 001 selects the Time unit group in the
     * resourceunit lookup, and 002 or 003 show amount instead of qty.
     */
    private static final String CALCBASIS_MATERIAL = "002";
    private static final String CALCBASIS_BATCH = "003";
    // 辅助要素类型
    private static final String E003 = "003";
    /**
     * Subelement type codes: 004 and 005 enable calcbasis and choose its default, while 003 is the
     * only type offered in the grid's attasubelement lookup.
     */
    private static final String E004 = "004";
    private static final String E005 = "005";

    /**
     * Registers this plugin as the before-F7 listener of seven basedata fields, so that one
     * beforeF7Select handler filters each lookup by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit elementCtrl = this.getControl("element");
        elementCtrl.addBeforeF7SelectListener(this);

        BasedataEdit subElementCtrl = this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(this);

        BasedataEdit attaSubElementCtrl = this.getControl("attasubelement");
        attaSubElementCtrl.addBeforeF7SelectListener(this);

        BasedataEdit materialEdit = this.getControl("material");
        materialEdit.addBeforeF7SelectListener(this);

        BasedataEdit resourceunitEdit = this.getControl("resourceunit");
        resourceunitEdit.addBeforeF7SelectListener(this);

        BasedataEdit manuorgEdit = this.getControl("manuorg");
        manuorgEdit.addBeforeF7SelectListener(this);

        BasedataEdit routeEdit = this.getControl("route");
        routeEdit.addBeforeF7SelectListener(this);
    }


    /**
     * Branches on the property name. Filters added to qList join the list's existing QFilters,
     * while setFilter calls set the filter parameter's own filter, so both kinds can apply to one
     * lookup.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        DynamicObject costType = null;
        List<Long> ids = null;
        switch (name) {
            case "element":
                // Element lookup offers only types 004 and 005, the same codes that later enable
                // calcbasis.
                qList.add(new QFilter("type", QCP.in, Arrays.asList(E004, E005)));
                break;
            case "subelement":
                // Without a cost type, a tip is shown and the lookup is cancelled before any
                // filter is built.
                costType = (DynamicObject) this.getModel().getValue("costtype");
                if (costType == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“成本类型”", "ResourceOutEditPlugin_3", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The first org the helper ties to the cost type becomes the list's use-org. When
                // it returns none, the use-org is left as it was.
                ids = CostTypeHelper.getOrgByCostType(costType.getLong("id"));
                if (!CadEmptyUtils.isEmpty(ids)) {
                    showParameter.setUseOrgId(ids.get(0));
                }
                // The element is read from the event's row. With no element, any 004/005
                // subelement is offered. Otherwise only the subelements that getSubElement maps to
                // that element under the cost type's element type are offered.
                DynamicObject element = (DynamicObject) this.getModel().getValue("element", beforeF7SelectEvent.getRow());
                if (element == null) {
                    showParameter.getListFilterParameter()
                            .setFilter(new QFilter("type", QCP.in, Arrays.asList(E004, E005)));
                } else {
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, getSubElement(element.getLong("id"))));
                }
                break;
            case "attasubelement":
                costType = (DynamicObject) this.getModel().getValue("costtype");
                if (costType == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“成本类型”", "ResourceOutEditPlugin_3", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    ids = CostTypeHelper.getOrgByCostType(costType.getLong("id"));
                    if (!CadEmptyUtils.isEmpty(ids)) {
                        showParameter.setUseOrgId(ids.get(0));
                    }
                    // Attached subelements are limited to type 003.
                    Set<String> type = new HashSet<>();
                    type.add(E003);
                    showParameter.getListFilterParameter().setFilter(new QFilter("type", QCP.in, type));
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_ENTRY);

                    // Collects the attasubelement ids already used in the grid, the current row
                    // included, so an id chosen in one row is not offered again.
                    Set<Long> attaSubelemenIds = entryEntity.stream()
                            .map(s -> ((s.getLong("attasubelement.id")))).collect(Collectors.toSet());

                    if (!attaSubelemenIds.isEmpty()) {
                        showParameter.getListFilterParameter().getQFilters()
                                .add(new QFilter("id", "not in", attaSubelemenIds));
                    }
                }
                break;
            case "material":
                // Material lookup uses the org-based filter from getMatFilter.
                qList.add(getMatFilter());
                break;
            case "resourceunit":
                // Calcbasis 001 gets the Time unit group. Any other value, null included, gets
                // Quantity.
                String calcbasis = (String) this.getModel().getValue("calcbasis");
                if (CALCBASIS_RESOURCE.equals(calcbasis)) {
                    qList.add(new QFilter("group.number", QCP.equals, "Time"));
                } else {
                    qList.add(new QFilter("group.number", QCP.equals, "Quantity"));
                }
                break;
            case "manuorg":
                costType = (DynamicObject) this.getModel().getValue("costtype");
                if (costType == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“成本类型”", "ResourceOutEditPlugin_3", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Manuorg is limited to the production orgs PriceHelper returns for the cost
                // type's create org, the cost type and this form's app id.
                ids = PriceHelper.getProdOrg(costType.getLong("createorg.id"),
                        costType.getLong("id"), getView().getFormShowParameter().getAppId());
                qList.add(new QFilter("id", QCP.in, ids));
                break;
            case "route":
                costType = (DynamicObject) this.getModel().getValue("costtype");
                if (costType == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“成本类型”", "ResourceOutEditPlugin_3", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Route filter has four cases. With no manuorg: cad_router uses the org-control
                // filter for the cost type's create org, and any other source uses it for all
                // production orgs on pdm_route. With a manuorg: cad_router matches the route's
                // manuorg field directly, and any other source uses the org-control filter for
                // that one org on pdm_route.
                Object manuOrg = this.getModel().getValue("manuorg");
                String srcRoute = (String) this.getModel().getValue("srcroute");

                if (manuOrg == null) {
                    // 成本类型所属 成本组织
                    if ("cad_router".equals(srcRoute)) {
                        long createOrg = costType.getLong("createorg.id");
                        QFilter orgCtrlQfilter = MatBaseDataFilterHelper
                                .getOrgCtrlQfilter(Collections.singletonList(createOrg), "cad_router");
                        qList.add(orgCtrlQfilter);
                    } else {
                        // 成本类型所有的生产组织
                        List<Long> orgids = PriceHelper.getProdOrg(costType.getLong("createorg.id"),
                                costType.getLong("id"), getView().getFormShowParameter().getAppId());
                        QFilter orgCtrlQfilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(orgids, "pdm_route");
                        qList.add(orgCtrlQfilter);
                    }
                } else {
                    if ("cad_router".equals(srcRoute)) {
                        QFilter orgFilter = new QFilter("manuorg", "=", ((DynamicObject) manuOrg).getLong("id"));
                        qList.add(orgFilter);
                    } else {
                        QFilter orgCtrlQfilter = MatBaseDataFilterHelper
                                .getOrgCtrlQfilter(Collections.singletonList(((DynamicObject) manuOrg).getLong("id")), "pdm_route");
                        qList.add(orgCtrlQfilter);
                    }
                }
                // In every branch a route must also have status C, be enabled, have processtype A
                // or B and have a process entry with machiningtype 1002 or 1003.
                qList.add(new QFilter("status", QCP.equals, "C"));
                qList.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
                qList.add(new QFilter("processtype", QCP.in, new String[] {"A","B"}));
                qList.add(new QFilter("processentry.machiningtype", QCP.in, new String[] {"1002","1003"}));

                break;
            default:
                break;
        }

    }


    /**
     * For a loaded bill with an empty srcroute, derives it from the cost type's price route
     * entity. Any result other than cad_router is stored as pdm_route, so the field holds one of
     * those two. Nothing happens without a cost type.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return;
        }
        String srcRoute = (String) this.getModel().getValue("srcroute");
        if (CadEmptyUtils.isEmpty(srcRoute)) {
            srcRoute = PriceHelper.getPriceRouteEntity(costType.getLong("id"));
            this.getModel().setValue("srcroute", "cad_router".equals(srcRoute) ? srcRoute : "pdm_route");
        }

    }


    /**
     * The operation key is upper-cased, so the match ignores case. For COPY with a price rule set,
     * PriceCommon.copyCheck receives the view, the event and the rule id.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getOperationKey().toUpperCase();

        switch (key) {
            case "COPY":
                DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
                if (priceRule == null) {
                    return;
                }
                PriceCommon.copyCheck(getView(), evt, priceRule.getLong("id"));
                break;
            default:
                break;
        }

    }

    /**
     * 设置计算基准字段值
     */
    private void setCalcBasis() {
        // An absent subelement yields an empty type, which sends the overload into its branch that
        // disables and clears calcbasis.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        setCalcBasis(type);
    }

    /**
     * 设置`计量单位`字段值
     */
    private void setResourceUnitValue() {
        // Calcbasis 001 sets unit id 10, and 002 or 003 set unit id 11; anything else clears the
        // unit. propertyChanged calls this before setResourceUnitEnable, so the unit is filled
        // before it is locked for material or batch.
        IDataModel model = this.getModel();
        String calcbasis = this.getCalcbasis();
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            model.setValue("resourceunit", 10L);
        } else if (CALCBASIS_MATERIAL.equals(calcbasis) || CALCBASIS_BATCH.equals(calcbasis)) {
            model.setValue("resourceunit", 11L);
        } else {
            model.setValue("resourceunit", null);
        }
    }

    /**
     * 数量、金额的控制
     */
    private void setValueVisible() {
        // Example: calcbasis 001 with a subelement of type 004 shows qty and attaqty, clears
        // amount and hides attaamt. Calcbasis 002 shows amount, clears qty and shows attaamt. No
        // calcbasis hides qty, amount and attaqty, shows attaamt and clears nothing.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String calcbasis = dataEntity.getString("calcbasis");
        // 辅助要素
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        boolean showQty = false; // 单位用量
        boolean showAmount = false; // 金额
        boolean showAttaAmount = false;  // 用量

        // Each basis clears the value of the field it hides, so a stale qty or amount is not kept
        // with the bill.
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            showQty = true;
            model.setValue("amount", null);
            if (E004.equals(type) || E005.equals(type)) {
                showAttaAmount = true;
            }
        } else if (CALCBASIS_MATERIAL.equals(calcbasis) || CALCBASIS_BATCH.equals(calcbasis)) {
            showAmount = true;
            model.setValue("qty", null);
        }

        view.setVisible(showQty, new String[] {"qty"});
        view.setVisible(showAmount, new String[] {"amount"});
        view.setVisible(showAttaAmount, new String[] {"attaqty"});
        // Attaamt is always shown exactly when attaqty is hidden.
        view.setVisible(!showAttaAmount, new String[] {"attaamt"});
    }

    /**
     * 分录显示控制
     */
    private void setEntryEntityVisible() {
        // Attaitem is shown only for subelement types 004 and 005. An empty type from
        // getSubEleType hides it.
        String subEleType = getSubEleType();
        if (E004.equals(subEleType) || E005.equals(subEleType)) {
            getView().setVisible(true, new String[] {"attaitem"});
        } else {
            getView().setVisible(false, new String[] {"attaitem"});
        }
    }

    /**
     * 设置分录默认值
     */
    private void setEntryEntityDefValue() {
        // Deletes all entry rows whenever any exist, so rows entered under the previous calcbasis
        // are dropped.
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount(ENTITY_ENTRY);
        if (entryRowCount > 0) {
            model.deleteEntryData(ENTITY_ENTRY);
        }
    }

    /**
     * 设置计算基准选项
     */
    private void setCalcBasis(String type) {
        // For types 004 and 005, enables calcbasis, replaces its combo items with resource hours,
        // material and batch in that order, then applies the type's default. Every other type
        // disables calcbasis and sets it to null.
        if (E004.equals(type) || E005.equals(type)) {
            this.getView().setEnable(true, new String[] {"calcbasis"});
            ComboEdit control = this.getControl("calcbasis");
            List<ComboItem> comboItemList = new ArrayList<>();
            if (E004.equals(type) || E005.equals(type)) {
                comboItemList.add(new ComboItem(
                        new LocaleString(ResManager.loadKDString("资源工时", "ResourceOutEditPlugin_0", "macc-cad-formplugin", new Object[0])),
                        CALCBASIS_RESOURCE));
            }
            comboItemList.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("物料", "ResourceOutEditPlugin_1", "macc-cad-formplugin", new Object[0])),
                    CALCBASIS_MATERIAL));
            comboItemList.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("批次", "ResourceOutEditPlugin_2", "macc-cad-formplugin", new Object[0])),
                    CALCBASIS_BATCH));
            control.setComboItems(comboItemList);
            setCalcBasisDefValue(type);
        } else {
            this.getView().setEnable(false, new String[] {"calcbasis"});
            getModel().setValue("calcbasis", null);
        }
    }

    /**
     * 默认值
     */
    private void setCalcBasisDefValue(String type) {
        // Type 004 defaults to resource hours and 005 to material; batch is never chosen by
        // default.
        if (E004.equals(type)) {
            this.getModel().setValue("calcbasis", CALCBASIS_RESOURCE);
        } else if (E005.equals(type)) {
            this.getModel().setValue("calcbasis", CALCBASIS_MATERIAL);
        } else {
            this.getModel().setValue("calcbasis", null);
        }
    }

    /**
     * 要素变化时 清除辅助要素
     */
    private void cleanSubele() {
        // Runs after setDefaultSubElement on an element change, and clears the subelement only
        // when the element itself was cleared.
        DynamicObject ele = (DynamicObject) this.getModel().getValue("element");
        if (ele == null) {
            this.getModel().setValue("subelement", null);
        }
    }

    /**
     * 根据分录辅助要素自动带出要素
     */
    private void setAttaElement(PropertyChangedArgs e) {
        // Only the first change entry is used. The row's seq is 1-based, so seq 3 writes
        // attaelement to row index 2. The element comes from the first cad_elementdetail record
        // for that subelement, with no element-type filter, unlike getSubElement.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject row = changeData.getDataEntity();
            DynamicObject attasubelement = row.getDynamicObject("attasubelement");
            if (attasubelement == null) {
                return;
            }
            QFilter subeleIdFilter = new QFilter("subelement", QCP.equals, attasubelement.getLong("id"));
            DynamicObject elementDetail =
                    QueryServiceHelper.queryOne("cad_elementdetail", "element.id", new QFilter[] {subeleIdFilter});
            if (elementDetail != null) {
                int seq = row.getInt("seq");
                int rowIndex = seq - 1;
                this.getModel().setValue("attaelement", elementDetail.getLong("element.id"), rowIndex);
            }
        }
    }


    /**
     * The old value is read from changeSet[0], so every change event reaching here must carry at
     * least one entry.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();

        switch (name) {
            case "element":
                // Tries to fill a default subelement first, then clears the subelement only if the
                // element is now empty.
                setDefaultSubElement(e);
                this.cleanSubele();
                break;
            case "subelement":
                // Fills the element mapped to the new subelement, then rebuilds the calcbasis
                // options from the subelement's type.
                this.setElement(e);
                this.setCalcBasis();
                break;
            case "calcbasis":
                // Order: unit value, unit enable state, field visibility, then the entry wipe.
                this.setResourceUnitValue();
                this.setResourceUnitEnable();
                this.setValueVisible();
                this.setEntryEntityDefValue();
                break;

            case "attasubelement":
                this.setAttaElement(e);
                break;
            case "material":
                Util.ctrlVerAndAuxpty(this.getView());
                this.effectDateEnable();
                break;
            case "resource":
            case "costtype":
            case "auxpty":
                this.effectDateEnable();
                break;
            case "priceeffectdate":
                // Mirrors priceeffectdate into effectdate.
                this.getModel().setValue("effectdate", getModel().getDataEntity().getDate("priceeffectdate"));
                break;
            case "manuorg":
                // The condition reduces to a route being present. Any manuorg change with a route
                // set clears the route and its operation details, whatever the old manuorg was.
                Object route = this.getModel().getValue("route");
                if (oldValue != null && route != null || (oldValue == null && route != null)) {
                    this.getModel().setValue("route", null);
                    cleaRouteInfo();
                }
                break;
            case "route":
                // Operation details are cleared only when a previous route existed. Setting the
                // first route leaves them as they are.
                if (oldValue != null) {
                    this.cleaRouteInfo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 清除工艺路线相关信息
     */
    private void cleaRouteInfo() {
        // Text fields are reset to empty strings and basedata references to null.
        this.getModel().setValue("processseq", "");
        this.getModel().setValue("operationno", "");
        this.getModel().setValue("operation", null);
        this.getModel().setValue("operationdesc", "");
        this.getModel().setValue("workstation", null);
    }

    /**
     * 设置工艺路线相关信息
     */
    private void setRouteInfo() {
        // Needs a route, a processseq and an operationno, and returns early otherwise. The entity
        // queried is the one named by srcroute. The filter uses the route id and
        // processentry.parent equal to processseq; operationno is only checked for presence. The
        // first matching entry supplies operation, description and workstation.
        Object route = this.getModel().getValue("route");
        String processSeq = (String) this.getModel().getValue("processseq");
        String operationNo = (String) this.getModel().getValue("operationno");
        if (route == null) {
            return;
        }
        if (CadEmptyUtils.isEmpty(processSeq) || CadEmptyUtils.isEmpty(operationNo)) {
            return;
        }
        String srcRoute = (String) this.getModel().getValue("srcroute");
        Long routeId = ((DynamicObject) route).getLong("id");
        QFilter filter = new QFilter("id", QCP.equals, routeId);
        filter.and(new QFilter("processentry.parent", QCP.equals, processSeq));
        DynamicObject routeObject = QueryServiceHelper.queryOne(srcRoute,
                "processentry.operation operation,processentry.operationdesc operationdesc,processentry.workstation workstation",
                new QFilter[] {filter});
        if (routeObject == null) {
            return;
        }
        this.getModel().setValue("operation", routeObject.getLong("operation"));
        this.getModel().setValue("operationdesc", routeObject.getString("operationdesc"));
        this.getModel().setValue("workstation", routeObject.getLong("workstation"));
        this.getView().updateView();
    }

    /**
     * Only in ADDNEW mode with a "CostType" custom parameter: sets and locks the cost type, copies
     * its currency and derives srcroute, parsing the parameter's string form as a long id. Datasrc
     * and the manual price rule are set in every case.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object costType = fsp.getCustomParam("CostType");
            if (costType != null) {
                this.getModel().setValue("costtype", costType);
                this.getView().setEnable(false, new String[] {"costtype"});
                // bindCurrency reads the cost type back from the model, so it must run after the
                // setValue above.
                this.bindCurrency();
                String srcRoute = PriceHelper.getPriceRouteEntity(Long.parseLong(costType.toString()));
                this.getModel().setValue("srcroute", "cad_router".equals(srcRoute) ? srcRoute : "pdm_route");
            }
        }
        this.initDataSrc();
        this.getModel().setValue("pricerule", PriceRuleConstants.OUTRES_MANUALLY_ID);
    }

    /**
     * A missing cost type is passed as "0". Cost types PriceCommon reports as calculated lose
     * their toolbar edit buttons.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject costTypeDy = (DynamicObject) getModel().getValue("costtype");
        String costType = costTypeDy == null ? "0" : costTypeDy.getString("id");
        if (PriceCommon.isCalcCostType(costType)) {
            getView().setVisible(false, new String[] {"bar_new", "bar_del", "bar_save", "bar_modify", "bar_submit", "bar_audit", "bar_submitandnew", "bar_more"});
        }
        this.setValueEnable();
        this.setValueVisible();

        // Resets the dirty flag after setValueVisible may have cleared qty or amount during
        // binding, so opening a bill does not count as a change.
        getModel().setDataChanged(false);

        PriceHelper.setVisibleField(getModel().getDataEntity().getLong("costtype.id"), getView());
    }

    /**
     * 初始化数据来源字段值
     */
    private void initDataSrc() {
        // New bills always start with the manual data source.
        this.getModel().setValue("datasrc", "manual");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
            default:
                break;
        }
    }

    /**
     * After save or submit, only the fs_baseinfo1 panel is refreshed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                this.getView().updateView("fs_baseinfo1");
                break;
            default:
                break;
        }
    }

    /**
     * Existing bills hide supplier info only when the price rule is the manual rule. New bills
     * lock pricerule and hide supplier info. Both paths then apply the effect-date enable state.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            long id = getModel().getDataEntity().getLong("pricerule.id");
            if (id == PriceRuleConstants.OUTRES_MANUALLY_ID) {
                this.getView().setVisible(false, new String[]{"supplierinfo"});
            } else {
                this.getView().setVisible(true, new String[]{"supplierinfo"});
            }
        } else {
            // 新增页面，采用规则禁用
            this.getView().setEnable(false, new String[]{"pricerule"});
            this.getView().setVisible(false, new String[]{"supplierinfo"});
        }

        this.effectDateEnable();
    }

    /**
     * 移除空的分录行
     */
    private void cleanBlankRows() {
        // Traced by basis: under 001 and under no basis every row is kept. Under 002 or 003, rows
        // whose attaamt equals zero are collected and deleted together, using seq minus 1 as the
        // row index.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_ENTRY);

        List<Integer> indexList = new ArrayList<>();
        for (DynamicObject entry : entryEntity) {
            BigDecimal attaQty = entry.getBigDecimal("attaqty");
            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            String calcbasis = (String) getModel().getValue("calcbasis");
            if (CALCBASIS_RESOURCE.equals(calcbasis) && BigDecimal.ZERO.compareTo(attaQty) == 0
                    || !CALCBASIS_MATERIAL.equals(calcbasis) && !CALCBASIS_BATCH.equals(calcbasis)
                    || BigDecimal.ZERO.compareTo(attaAmt) != 0) {
                continue;
            }
            indexList.add(entry.getInt("seq") - 1);
        }

        if (indexList.isEmpty()) {
            return;
        }

        int[] indexs = new int[indexList.size()];
        for (int i = 0; i < indexs.length; i++) {
            indexs[i] = indexList.get(i);
        }

        getModel().deleteEntryRows(ENTITY_ENTRY, indexs);
    }

    /**
     * 设置字段控制（计算基准、计量单位）
     */
    private void setValueEnable() {
        // Applies both enable rules on bind, since neither combo nor unit is changed by a property
        // event at that point.
        this.setCalcbasisEnable();
        this.setResourceUnitEnable();
    }

    /**
     * 计算基准的控制
     */
    private void setCalcbasisEnable() {
        // Calcbasis is editable only for subelement types 004 and 005.
        IFormView view = getView();
        String type = getSubEleType();
        if (E004.equals(type) || E005.equals(type)) {
            view.setEnable(true, new String[] {"calcbasis"});
        } else {
            view.setEnable(false, new String[] {"calcbasis"});
        }
    }

    /**
     * 计量单位的控制
     */
    private void setResourceUnitEnable() {
        // Resourceunit is editable only under calcbasis 001; material and batch keep the fixed
        // unit set by setResourceUnitValue.
        IFormView view = getView();
        String calcbasis = this.getCalcbasis();
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            view.setEnable(true, new String[] {"resourceunit"});
        } else {
            view.setEnable(false, new String[] {"resourceunit"});
        }
    }

    /**
     * 获取辅助要素类型
     */
    private String getSubEleType() {
        // Returns an empty string when no subelement is set, so every comparison with a type code
        // is false.
        DynamicObject subelement = this.getModel().getDataEntity().getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        return type;
    }

    /**
     * 获取计算基准
     */
    private String getCalcbasis() {
        return this.getModel().getDataEntity().getString("calcbasis");
    }

    /**
     * 绑定币种
     */
    private void bindCurrency() {
        // Currency is copied from the cost type's currency. Nothing changes without a cost type.
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return;
        }
        this.getModel().setValue("currency", costType.getLong("currency.id"));
    }

    /**
     * 设置默认辅助要素
     */
    private void setDefaultSubElement(PropertyChangedArgs e) {

        // Stops when there is no element, when the current subelement's type equals the element's
        // type ignoring case, or when there is no cost type. The helper returns an element id and
        // a subelement id. Example: choosing element 7 with a result of {7, 42} sets subelement
        // 42, while {9, 42} leaves the subelement unchanged.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject ele = dataEntity.getDynamicObject("element");
        if (ele == null) {
            return;
        }
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        if (subelement != null) {
            String type = ele.getString("type");
            String subtype = subelement.getString("type");
            if (type.equalsIgnoreCase(subtype)) {
                return;
            }
        }
        DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
        if (costtype == null) {
            return;
        }
        long elementId = ele.getLong("id");
        Long[] defIds = SubElementHelper.getDefSubEleAndEleIdByCosttype(costtype.getLong("id"), ele.getString("type"));
        if (defIds == null || CadEmptyUtils.isEmpty(defIds[1])) {
            return;
        }
        if (defIds[0].longValue() == elementId) {
            // 自动带出默认辅助要素
            this.getView().getModel().setValue("subelement", defIds[1]);
        }
    }

    /**
     * 根据要素ID获取辅助要素Set
     */
    private Set<Long> getSubElement(long elementId) {
        // Runs two queries: the cost type's element type, then the cad_elementdetail rows that
        // match both the element and that element type. Returns an empty set if any step finds
        // nothing.
        Set<Long> subElementIds = new HashSet<>();

        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return subElementIds;
        }
        Long costTypeId = costType.getLong("id");

        QFilter qfCostTypeId = new QFilter("id", "=", costTypeId);
        DynamicObject dyCostType = QueryServiceHelper.queryOne("cad_costtype", "elementtype.id", new QFilter[] {qfCostTypeId});
        if (dyCostType == null) {
            return subElementIds;
        }
        long elementTypeId = dyCostType.getLong("elementtype.id");
        QFilter qfElement = new QFilter("element", "=", elementId);
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[] {qfElement, qfElementType});
        if (elementDetail.size() == 0) {
            return subElementIds;
        }

        for (DynamicObject ele : elementDetail) {
            subElementIds.add(ele.getLong("subelement.id"));
        }

        return subElementIds;
    }

    /**
     * 根据辅助要素获取要素
     */
    private void setElement(PropertyChangedArgs e) {
        // The first cad_elementdetail row for the subelement supplies the element. With no row,
        // the element is left as it is.
        DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement");
        if (subEle == null) {
            return;
        }
        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.
                queryOne("cad_elementdetail", "element", new QFilter[] {qfSubElement});

        if (dySubElement != null) {
            this.getView().getModel().setValue("element", dySubElement.getLong("element"));
        }
    }

    /**
     * 获取物料过滤条件
     */
    private QFilter getMatFilter() {

        // Resolves the cost type's create org, gets the related orgs for view types 10 to 04 with
        // the org itself included, then builds the bd_material base-data filter for them. When the
        // cost type or the org list is missing, an id = -1 filter is returned instead.
        Long costTypeId = getModel().getDataEntity().getLong("costtype.id");
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "createorg", new QFilter[] {new QFilter("id", "=", costTypeId)});

        if (costType == null) {
            return new QFilter("id", "=", -1);
        }

        Long orgId = costType.getLong("createorg");
        OrgRelationParam param = new OrgRelationParam();
        param.setFromViewType("10");
        param.setToViewType("04");
        param.setOrgId(orgId);
        param.setDirectViewType("toorg");
        param.setIncludeSelf(true);

        List<Long> manuOrgs = OrgUnitServiceHelper.getBizRelationOrgIds(param);

        if (CadEmptyUtils.isEmpty(manuOrgs)) {
            return new QFilter("id", "=", -1);
        }
        return BaseDataServiceHelper.getBaseDataFilter("bd_material", manuOrgs, false);
    }

    /**
     * Delegates to PriceHelper with entity cad_resourceout. It is called on material, resource,
     * costtype and auxpty changes and before every bind.
     */
    private void effectDateEnable() {
        PriceHelper.effectDateEnable(this.getView(), getModel(), "cad_resourceout");
    }
}
