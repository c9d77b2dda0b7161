/*
 * Drives the list view of material standard price bills (entity cad_purprices). The selected cost
 * type id is kept in the page cache under "CostType", and the list is filtered and ordered by it.
 * Toolbar actions are checked against that cost type and against permissions. itemClick routes
 * each button to a dialog (import, standard rates, pricing rule, quick update) or to a pricing
 * run, and closedCallBack handles the results by action id, mostly by refreshing the list. Most
 * actions need the cached cost type first; filterContainerInit, filterContainerSearchClick,
 * setFilter and getCacheCostType are the methods that write it.
 */
package kd.macc.cad.formplugin.price;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.dto.PurPriceParamDto;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.PurPricingRuleHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * Description :Material standard cost list form event plugin.
 */
public class PurPriceListPlugin extends AbstractListPlugin implements ICloseCallBack {

    /**
     * Besides the two element types themselves, this value picks which entry row carries the full
     * material price in updatePurPriceByMatPrice, and it selects which copied costs count toward
     * the material base in setOutPurchaseEntry.
     */
    public static final String ELEMENTTYPE_MATERIAL = "001"; //Cost element type: Material cost
    public static final String ELEMENTTYPE_MATERIALFEE = "002"; //Cost element type: expenses
    /**
     * Separator for the composite key "materialId#versionId#auxptyId". getMatAndPurPriceMap builds
     * keys in this form and doPurPricing splits them; for example "101#5#0" splits into material
     * 101, version 5 and auxiliary property 0.
     */
    public static final String SPLIT_1 = "#";

    /**
     * Action id of the closing callback for the background automatic pricing task; closedCallBack
     * matches it to read the task result from the page cache.
     */
    private static final String closeBack_doPricing = "closeBack_doPricing";

    Log logger = LogFactory.getLog(PurPriceListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The parent registers the standard listeners first; the toolbar "bar_new" is added so
        // that clicks on its items reach beforeItemClick and itemClick.
        super.registerListener(e);
        this.addItemClickListeners("bar_new");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The key is upper-cased so the labels below match whatever case the toolbar uses.
        // PriceCommon.checkType may cancel the event for the lifecycle buttons. getCacheCostType
        // is passed so that a default cost type gets cached when none is chosen yet.
        String key = evt.getItemKey().toUpperCase();
        switch (key) {
            case "TBLNEW":
            case "TBLDEL":
            case "TBLSUBMIT":
            case "TBLUNSUBMIT":
            case "TBLCHECK":
            case "TBLUNAUDIT":
            case "TBLCOPY":
                String tip = ResManager.loadKDString("物料标准价目表","PurPriceListPlugin_40", "macc-cad-formplugin");
                PriceCommon.checkType(this.getView(), evt, getCacheCostType(), tip);
                break;
            // 成本类型同步权限控制
            case "SYNCOSTTYPE":
                // Cost type synchronisation is checked against the current user and organisation
                // for the cad_purprices entity before itemClick opens the sync view.
                PriceCommon.isSynCostPermission(getView(), evt, RequestContext.getOrCreate().getCurrUserId(), RequestContext.get().getOrgId(),
                        "cad_purprices");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The parent binds first, so the list rows exist when updateRateBusinessCtrl writes the
        // "businessctrl" cells. In the "aca" app the quick update button is hidden.
        super.afterBindData(e);
        updateRateBusinessCtrl();
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, new String[]{"quickupdate"});
        }

        //更改特性和生效日期列表显示和隐藏
        PriceHelper.updateDate(getControl("billlistap"),getPageCache().get("CostType"),"cad_purprices");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        // Columns are matched by their toString key. The cost type, bill number and material
        // columns stay pinned while scrolling; version, auxiliary property, businessctrl and
        // remark are hidden.
        List<IListColumn> listColumns = o.getListColumns();
        // 列表单据体的列进行锁列
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costtype.name":
                case "billno":
                case "material.number":
                case "material.name":
                    column.setFixed(true);
                    break;
                case "matversion.name":
                case "auxpty":
                case "businessctrl":
                case "remark":
                    //隐藏列
                    column.setVisible(0);
                    break;
                default:
                    break;
            }
        }

        //更改特性和生效日期列表显示和隐藏
        PriceHelper.hideDate(getPageCache().get("CostType"),o);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // importfromcostinfo, syncosttype and stdratesetting share one permission item check; when
        // it fails, the handler just returns without opening anything. The other actions do their
        // own cost type checks.
        switch (evt.getItemKey()) {
            case "importfromcostinfo":
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_purprices",
                        "47156aff000000ac", this.getView().getFormShowParameter().getAppId())) {
                    return;
                }
                showImportForm();
                break;
            case "syncosttype": // 成本类型同步
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_purprices",
                        "47156aff000000ac", this.getView().getFormShowParameter().getAppId())) {
                    return;
                }
                // The sync view receives the rows selected in the list at click time, which may be
                // an empty collection.
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Util.openSyncCostTypeView(this.getView(), "cad_purprices", rows);
                break;
            case "stdratesetting":
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_purprices",
                        "47156aff000000ac", this.getView().getFormShowParameter().getAppId())) {
                    return;
                }
                // The standard rate dialog gets the cached cost type, which may be null if nothing
                // has cached one yet.
                showForm(this.getView(), "cad_stdratesetting", getPageCache().get("CostType"));
                break;
            case "quickupdate":
                showQuickUpdateApply();
                break;
            case "purpricingrule":
                showPurPricingRule();
                break;
            case "purpricing":
                doPurPricing();
                break;
            case "autoprice":
                doAutoPrice();
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前所在的成本类型Id
     */
    private String getCurrCostTypeId() {
        // Returns "" after showing a tip when no cost type is cached, so callers only need to test
        // for an empty string before parsing.
        String costTypeId = getPageCache().get("CostType");
        if(StringUtils.isEmpty(costTypeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "PurPriceListPlugin_1", "macc-cad-formplugin"));
            return "";
        }
        return costTypeId;
    }

    /**
     * 采购取价规则设置
     */
    private void showPurPricingRule() {
        String costTypeId = getCurrCostTypeId();
        if(StringUtils.isEmpty(costTypeId)) {
            return;
        }
        // Only analog cost types may carry a purchase pricing rule. Long.valueOf throws if the
        // cached value is not numeric.
        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId));
        if(!isAnalog) {
            this.getView().showTipNotification(ResManager.loadKDString("核算成本类型不能设置取价规则。", "PurPriceListPlugin_2", "macc-cad-formplugin"));
            return;
        }
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("cad_purpricingrule");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costtype", costTypeId);
        // When the rule form closes with "success", closedCallBack shows a confirmation message;
        // any other return value is ignored.
        fsp.setCloseCallBack(new CloseCallBack(this, "purPricingRule"));
        getView().showForm(fsp);
    }

    /**
     * 采购取价
     */
    private void doPurPricing() {
        String costTypeId = getCurrCostTypeId();
        if(StringUtils.isEmpty(costTypeId)) {
            return;
        }
        // The parameter carries the cost type, user, one timestamp for the whole run, the rule
        // entity and the view. PurPricingRuleHelper.checkData may stop the run, presumably with
        // its own message.
        PurPriceParamDto param = wrapCommonParam(Long.valueOf(costTypeId));
        boolean isPass = PurPricingRuleHelper.checkData(param);
        if(!isPass) {
            return;
        }
        // Takes the exclusive "pricing" mutex for this cost type. A non-empty result means it
        // could not be taken; its text is shown and nothing runs. Every path after a successful
        // take goes through the finally block below, which releases it.
        String lockErr = CalcMutexHelper.checkAndRequireXMutex("pricing", Collections.singleton(param.getCostTypeId()));

        if(StringUtils.isNotEmpty(lockErr)) {
            this.getView().showErrorNotification(lockErr);
            return;
        }
        try {
        	Map<String, PurPriceParamDto> matWithPriceMap = null;
            if(matWithPriceMap == null || matWithPriceMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前采购取价规则未查询到采购合同或采购订单数据。",
                        "PurPriceListPlugin_3", "macc-cad-formplugin"));
                return;
            }
            Set<String> matSet = matWithPriceMap.keySet();
            Set<Long> matIds = new HashSet<>(10);
            // Only the material id, the first part of each "material#version#auxpty" key, is
            // needed for the queries that follow.
            for (String matValue : matSet) {
                String[] matValueArr = matValue.split(SPLIT_1);
                matIds.add(Long.valueOf(matValueArr[0]));
            }
            //填充物料onhand需要的相关数据
            this.wrapPurPriceParam(param, matIds);
            //获取自定义核算成本类型已存在的物料标准价目
            Map<String, DynamicObject> matAndPurPriceMap = getMatAndPurPriceMap(costTypeId, matIds);
            List<DynamicObject> purPriceList = new ArrayList<>(10);
            DynamicObject purPrice;
            for (Map.Entry<String, PurPriceParamDto> matWithPrice : matWithPriceMap.entrySet()) {
                // The single param object is overwritten on every iteration with the current
                // material, version, auxiliary property, price and data source. This works because
                // each bill is built or updated before the next iteration starts.
                purPrice = null;
                String matKey = matWithPrice.getKey();
                PurPriceParamDto purPriceParam = matWithPrice.getValue();
                String[] matArr = matKey.split(SPLIT_1);
                param.setCurrMatId(Long.valueOf(matArr[0]));
                param.setMatVersionId(Long.valueOf(matArr[1]));
                param.setAuxptyId(Long.valueOf(matArr[2]));
                param.setCurrMatPrice(purPriceParam.getCurrMatPrice());
                param.setCurrDataSrc(purPriceParam.getCurrDataSrc());
                boolean isExistPurPrice = matAndPurPriceMap.containsKey(matKey);
                //不存在则新增物料标准价目表，存在则按物料价格更新
                if (!isExistPurPrice) {
                    purPrice = generateNewPurPrice(param);
                } else {
                    purPrice = matAndPurPriceMap.get(matKey);
                    this.updatePurPriceByMatPrice(purPrice, param);
                }
                // New and updated bills alike are stamped with the data source, the run's user and
                // time as auditor, and status "C".
                this.fillBillInfo(purPrice, param);
                purPriceList.add(purPrice);
            }
            if(!purPriceList.isEmpty()) {
                // Only results that come back as DynamicObject count as saved. Their primary keys
                // are recorded as changed calculation data under operation key "doprice".
                Object[] result = SaveServiceHelper.save(purPriceList.toArray(new DynamicObject[0]));
                List<Object> successPks = new ArrayList<>(16);
                for(Object obj : result) {
                    if(obj instanceof DynamicObject){
                        successPks.add(((DynamicObject)obj).getPkValue());
                    }
                }
                String opKey = "doprice";
                logger.info("当前实体：" + "cad_purprices" + "通过操作" + opKey + "变更数据条数：" + successPks.size());
                if (successPks.size() > 0) {
                    int size = RecordCalcDataChangeServiceHelper.recordCalcChangedData("cad_purprices", successPks,opKey);
                    logger.info("保存实体：{}变更记录成功条数：{}", "cad_purprices", size);
                }
                // The list is refreshed only when something was saved; the success tip below shows
                // either way.
                this.getView().invokeOperation("refresh");
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("已取价到最新数据。", "PurPriceListPlugin_9", "macc-cad-formplugin"));
        } finally {
            CalcMutexHelper.releaseXMutex("pricing", Collections.singleton(param.getCostTypeId()));
        }
    }

    /**
     * 填充单据信息
     */
    private void fillBillInfo(DynamicObject purPrice, PurPriceParamDto param) {
        // Auditor and audit date come from param, so every bill saved in one run shares the same
        // user and timestamp set in wrapCommonParam.
        purPrice.set("datasrc",  param.getCurrDataSrc());
        purPrice.set("auditor", param.getUserId());
        purPrice.set("auditdate",param.getCurrTime());
        purPrice.set("billstatus", "C");
    }

    /**
     * 获取公共参数
     */
    private PurPriceParamDto wrapCommonParam(Long costTypeId) {
        // The time is taken once here and reused for create and audit stamps across the whole run.
        PurPriceParamDto param = new PurPriceParamDto();
        param.setCostTypeId(costTypeId);
        param.setUserId(RequestContext.getOrCreate().getCurrUserId());
        param.setCurrTime(new Date());
        param.setEntity("cad_purpricingrule");
        param.setView(this.getView());
        return param;
    }

    /**
     * 填充onhand需要的数据
     */
    private void wrapPurPriceParam(PurPriceParamDto param, Set<Long> matIds) {
        //币别
        Long currencyId = PurPricingRuleHelper.getCostTypeCurrency(param.getCostTypeId());
        param.setCurrencyId(currencyId);
        //子元素标准费用率
        Map<Long, BigDecimal> subEleAndStdRateMap = Util.getRateInfo(param.getCostTypeId());
        // Maps subelement id to its standard rate in percent. generateNewPurPrice makes one entry
        // row for each positive rate.
        param.setSubEleAndStdRateMap(subEleAndStdRateMap);
        // Maps material id to its default material subelement, which receives the full material
        // price.
        Map<Long,Long> matDefSubEleMap = ElementRelationHelper.getMatDefSubEle(param.getCostTypeId(), matIds);
        param.setMatDefSubEleMap(matDefSubEleMap);
        // Maps subelement id to its parent element; it is used to fill the "element" field of
        // generated rows.
        Map<Long, Long> purPriceSubEleAndEleMap = Util.getDefaulSupCalInfo();
        param.setPurPriceSubEleAndEleMap(purPriceSubEleAndEleMap);
    }

    /**
     * 生成新的物料标准价目表
     */
    private DynamicObject generateNewPurPrice(PurPriceParamDto param ) {
        // A new bill is created and its number is drawn from the code rule before any fields are
        // set. Rows are built in two steps: one row for each subelement with a positive rate,
        // priced at material price × rate / 100, then one row for the material's default
        // subelement at the full material price. Example: price 200 with rates {A: 5, B: 0} gives
        // row A = 10, no row for B, material row = 200, amount = 210.
        DynamicObject purPrice = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
        //单据编码填充
        String billno = CodeRuleServiceHelper.getNumber("cad_purprices", purPrice, "");
        purPrice.set("billno", billno);
        purPrice.set("costtype", param.getCostTypeId());
        purPrice.set("currency",param.getCurrencyId());
        purPrice.set("material",param.getCurrMatId());
        purPrice.set("matversion",param.getMatVersionId());
        purPrice.set("auxpty", param.getAuxptyId());
        purPrice.set("creator", param.getUserId());
        purPrice.set("createtime", param.getCurrTime());
        //生效日期和失效日期默认时间
        purPrice.set("effectdate", TimeUtils.getDefaultEffectDate());
        purPrice.set("expdate", TimeUtils.getDeFaultExpDate());
        // Row sequence numbers start at 1 and carry on across both row groups, so the material row
        // always comes last.
        int seq = 1;
        BigDecimal amount = BigDecimal.ZERO;
        //设置通过物料计算出来的元素数据信息
        DynamicObjectCollection rows = purPrice.getDynamicObjectCollection("entryentity");
        Map<Long, BigDecimal> subEleAndStdRateMap = param.getSubEleAndStdRateMap();
        Map<Long, Long> purPriceSubEleAndEleMap = param.getPurPriceSubEleAndEleMap();
        for(Map.Entry<Long, BigDecimal> subEleAndStdRate : subEleAndStdRateMap.entrySet()){
            BigDecimal rate = subEleAndStdRate.getValue();
            // Rates of zero or below produce no row, so those subelements add nothing to the
            // amount.
            if(rate.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            DynamicObject row = rows.addNew();
            Long subEleId = subEleAndStdRate.getKey();
            row.set("seq", seq++);
            row.set("subelement", subEleId);
            row.set("element", purPriceSubEleAndEleMap.get(subEleId));
            row.set("rate", subEleAndStdRateMap.get(subEleId));
            // Dividing by 100 always ends in a finite decimal, so the unscaled BigDecimal divide
            // cannot throw here.
            row.set("price", param.getCurrMatPrice().multiply(row.getBigDecimal("rate").divide(new BigDecimal(100))));
            amount = amount.add(row.getBigDecimal("price"));
        }
        //单独设置物料元素
        DynamicObject row = rows.addNew();
        Map<Long,Long> matDefSubEleMap = param.getMatDefSubEleMap();
        row.set("seq", seq++);
        // The default material subelement is looked up by the current material id; its element
        // comes from the same subelement-to-element map used for the rate rows.
        row.set("subelement", matDefSubEleMap.get(param.getCurrMatId()));
        row.set("element", purPriceSubEleAndEleMap.get(row.getLong("subelement")));
        row.set("price", param.getCurrMatPrice());
        amount = amount.add(row.getBigDecimal("price"));
        purPrice.set("amount", amount);
        return purPrice;
    }

    /**
     * Reprices an existing bill's rows from the new material price. Rows whose subelement type is
     * not material get rate / 100 × price. The material-type row whose subelement equals the
     * material's default gets the full price, and other material-type rows keep their stored
     * price. Every row is summed into the amount. Example: a 10% expense row and the default
     * material row at price 300 give 30 + 300 = 330.
     */
    private void updatePurPriceByMatPrice(DynamicObject purPrice, PurPriceParamDto param) {
        DynamicObjectCollection rows = purPrice.getDynamicObjectCollection("entryentity");
        BigDecimal currMatPrice = param.getCurrMatPrice();
        BigDecimal amount = BigDecimal.ZERO;
        Long matId = purPrice.getLong("material.id");
        Map<Long,Long> matDefSubEleMap = param.getMatDefSubEleMap();
        Long defSubEleId = matDefSubEleMap.get(matId);
        boolean isExistTargetMat = false;
        DynamicObject row;
        //设置通过物料计算出来的元素数据信息
        for(DynamicObject entryRow : rows) {
            row = entryRow;
            DynamicObject subelement = row.getDynamicObject("subelement");
            String type = subelement.getString("type");
            if(!ELEMENTTYPE_MATERIAL.equals(type)) {
                BigDecimal rate = row.getBigDecimal("rate").divide(new BigDecimal(100));
                row.set("price", rate.multiply(currMatPrice));
            } else {
                if(subelement.getLong("id") == defSubEleId) {
                    row.set("price", currMatPrice);
                    isExistTargetMat = true;
                }
            }
            amount = amount.add(row.getBigDecimal("price"));
        }
        // If no row carries the default material subelement, one is appended with the full price,
        // so the material cost is always part of the amount.
        if(!isExistTargetMat) {
            DynamicObject newMatRow = rows.addNew();
            newMatRow.set("seq", rows.size());
            newMatRow.set("subelement",defSubEleId);
            newMatRow.set("element",param.getPurPriceSubEleAndEleMap().get(defSubEleId));
            newMatRow.set("price", currMatPrice);
            amount = amount.add(currMatPrice);
        }
        // The recomputed total replaces the stored amount rather than adding to it.
        purPrice.set("amount", amount);
    }

    /**
     * 获取当前成本类型下已存在的物料标准价目表
     */
    private Map<String, DynamicObject> getMatAndPurPriceMap(String costTypeId, Set<Long> matIds) {
        // Primary keys are queried first, then the full bills are loaded with their entry rows,
        // because updatePurPriceByMatPrice edits those rows in place. When several bills share the
        // same material, version and auxiliary property, the one loaded last wins the map slot.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("material", "in", matIds));
        qfList.add(new QFilter("costtype", "=", Long.valueOf(costTypeId)));
        List<Object> purPriceIds = QueryServiceHelper.queryPrimaryKeys("cad_purprices", qfList.toArray(new QFilter[0]), null, -1);
        DynamicObject[] purPrices = BusinessDataServiceHelper
                .load(purPriceIds.toArray(), EntityMetadataCache.getDataEntityType("cad_purprices"));
        Map<String, DynamicObject> matAndPurPriceIdMap = new HashMap<>(16);
        if (purPrices != null && purPrices.length > 0) {
            DynamicObject purPrice;
            for (int i = 0; i < purPrices.length; i++) {
                purPrice = purPrices[i];
                StringBuilder matKey = new StringBuilder();
                matKey.append(purPrice.getLong("material.id")).append(SPLIT_1);
                matKey.append(purPrice.getLong("matversion.id")).append(SPLIT_1);
                matKey.append(purPrice.getLong("auxpty.id"));
                matAndPurPriceIdMap.put(matKey.toString(), purPrice);
            }
        }
        return matAndPurPriceIdMap;
    }


    /**
     * 显示成本类型下的标准费用率
     */
    private void showForm(IFormView view, String entityName, String costtypeId) {
        // The standard rate form opens modally with the cost type as a custom parameter. Its
        // callback refreshes the list only when the form returns "save".
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(entityName);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("costtype", costtypeId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "stdRateSetting_Update"));
        view.showForm(formShowParameter);
    }

    /**
     * 快速更新
     */
    private void showQuickUpdateApply() {
        //1. 获取成本类型
        String costtypeId = getPageCache().get("CostType");
        if (CadEmptyUtils.isEmpty(costtypeId)) {
            return;
        }
        DynamicObject costType = CostTypeHelper.getCostType(Long.parseLong(costtypeId), "type");
        // Type "0" is rejected, and the tip text treats it as an accounting cost type; quick
        // update goes on only for other types.
        if ("0".equals(costType.getString("type"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该成本类型为核算成本，不能进行快速更新。",
                            "PurPriceListPlugin_10", "macc-cad-formplugin"));
            return;
        }

        //2. 获取选定数据ids
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "PurPriceListPlugin_36", "macc-cad-formplugin"));
            return;
        }
        List<Long> ids = new ArrayList<>(10);
        for (ListSelectedRow row : rows) {
            // Assumes the list's primary keys are Long values.
            ids.add((Long) row.getPrimaryKeyValue());
        }

        //3. 数据过滤
        List<QFilter> statusEnableQf = new ArrayList<>(16);
        statusEnableQf.add(new QFilter("id", "in", ids));
        statusEnableQf.add(new QFilter("billstatus", "=", "C"));
        // Duplicates are removed from the selected ids, then compared against the number of
        // selected bills in status "C". Any selected bill not in "C" makes the counts differ; for
        // example, 3 selected with 2 in "C" gives 2 ≠ 3, and the unaudited tip is shown.
        Set<Long> newIds = new HashSet<>(ids);
        DynamicObjectCollection purPrices
                = QueryServiceHelper.query("cad_purprices", "costtype,material,tracknumber", statusEnableQf.toArray(new QFilter[0]));
        if (purPrices.size() != newIds.size()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("快速更新失败，存在未审核的物料标准价目表。",
                            "PurPriceListPlugin_37", "macc-cad-formplugin"));
            return;
        }
        // Stops on the first material whose bills with the same keycolid point to different
        // pricing rules.
        String matInfo = getMulPriceRule(ids);
        if (!CadEmptyUtils.isEmpty(matInfo)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败，“%s”指定了多种取价规则，请重选。",
                    "PurPriceListPlugin_27", "macc-cad-formplugin"), matInfo));
            return;
        }

        // Stops when two selected bills share the same keycol; the message lists each affected
        // material once.
        String mulMatKcInfo = getMulMatKcInfo(ids);
        if (!CadEmptyUtils.isEmpty(mulMatKcInfo)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败，“%s”存在相同维度组合“物料+辅助属性+配置号+跟踪号”。",
                    "PurPriceListPlugin_38", "macc-cad-formplugin"), mulMatKcInfo));
            return;
        }

        // 是否关联自定义核算成本类型
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");

        if ("1".equals(isAttTargetCostType)) {
            //含跟踪号的价目表单独打开快速更新
            QFilter idFilter = new QFilter("id", "in", ids);
            QFilter trcakFilter = new QFilter("tracknumber", ">", 0L);
            DynamicObjectCollection purPriceObjs = QueryServiceHelper.query("cad_purprices", "id",
                    new QFilter[]{idFilter, trcakFilter});
            List<Long> trackPriceIds = DynamicObjectHelper.getIdList(purPriceObjs, "id");
            ids.removeAll(trackPriceIds);

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_quickapplyupdate");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
            formShowParameter.setCustomParam("sourcePage", "purPrice");
            formShowParameter.setCustomParam("ids", ids);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            if (!ids.isEmpty()) {
                this.getView().showForm(formShowParameter);
            }

            formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_quickapplyupdate");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
            formShowParameter.setCustomParam("sourcePage", "purPrice");
            formShowParameter.setCustomParam("ids", trackPriceIds);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            if (!trackPriceIds.isEmpty()) {
                this.getView().showForm(formShowParameter);
            }
        } else {
            //4. 打开表单
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_quickapplyupdate");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
            formShowParameter.setCustomParam("sourcePage", "purPrice");
            formShowParameter.setCustomParam("ids", ids);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 从成本物料信息引入
     */
    private void showImportForm() {
        // Import works only when a cost type is cached. Calculating cost types are refused because
        // they may only change through cost update.
        String costtypeIdStr = getPageCache().get("CostType");
        if (CadEmptyUtils.isEmpty(costtypeIdStr)) {
            return;
        }
        Long costtypeId = Long.valueOf(costtypeIdStr);
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype",
                "type", new QFilter[]{new QFilter("id", "=", costtypeId)});
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "核算成本属性的成本类型，不支持手工编辑。请通过成本更新操作更新物料标准价目表。",
                    "PurPriceListPlugin_25", "macc-cad-formplugin"));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_importmatcostinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Note the key is "costType" here, while the other dialogs use "costtype". The callback
        // "importFromCostInfo" receives the source cost type object the user picked.
        formShowParameter.setCustomParam("costType", getPageCache().get("CostType"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importFromCostInfo"));
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The cost type is read from the bill being opened, falling back to the cached one, and
        // passed to the bill form. Bills of cost types that are not simulated open read-only.
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        if (StringUtils.isEmpty(costTypeId)) {
            costTypeId = getCacheCostType();
        }
        e.getParameter().setCustomParam("CostType", costTypeId);
        if (!PriceCommon.isSimulatedCostType(costTypeId)) {
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Lookup lists keep their standard filter and do not touch the cache.
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }

        String pageCacheCosttype = getPageCache().get("CostType");
        // Only the first common filter column whose field starts with "costtype." is rebuilt. The
        // loop breaks after it, so any later cost type columns keep their items.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            listcomitem.clear();

            // The current organisation's cost type is used as the default only when the column has
            // no default yet. If the column already has a default, or no organisation cost type
            // exists, the first combo item becomes the default instead.
            Long curOrgCostTypeId = BomRouterHelper.getCurOrgCostTypeId("1");

            List<ComboItem> costTypes = PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());

            if(costTypes != null && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
                ComboItem item = costTypes.get(0);
                commonFilterColumn.setMustInput(true);
                if(commonFilterColumn.getDefValue() == null && !CadEmptyUtils.isEmpty(curOrgCostTypeId)) {
                    commonFilterColumn.setDefaultValue(String.valueOf(curOrgCostTypeId));
                    pageCacheCosttype = String.valueOf(curOrgCostTypeId);
                }else{
                    commonFilterColumn.setDefaultValue(item.getValue());
                    pageCacheCosttype = item.getValue();
                }
            }
            break;
        }
        // The cache is updated only when a value was found; with no cost type items, the earlier
        // cached value stays.
        if (pageCacheCosttype != null) {
            getPageCache().put("CostType", pageCacheCosttype);
        }
    }


    // 过滤成本类型F7
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Both the id and name filter fields restrict the F7 picker to cost types of the current
        // app, plus the base data control filter when one applies.
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(this.getView()));
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                e.getQfilters().add(baseDataFilter);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Reads the custom filter, or the scheme filter when there is no custom one. Each entry
        // holds parallel "FieldName" and "Value" lists matched by index. For costtype.id the value
        // at the same index is taken; for costtype.name the first id from "Id" (or "id") is taken.
        // If several match, the last one wins, and the cache is written only when one was found.
        Map<String, List<Map<String, List<Object>>>> filterValues
                = args.getSearchClickEvent().getFilterValues();
        if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            customfilter = customfilter != null ? customfilter : filterValues.get("schemefilter");
            String pageCacheCosttype = null;
            if (customfilter != null && !customfilter.isEmpty()) {
                Map<String, List<Object>> map;
                List<Object> listFieldName;
                List<Object> listValue;
                List<Object> ids;
                for (int i = 0; i < customfilter.size(); i++) {
                    map = (Map<String, List<Object>>) customfilter.get(i);
                    listFieldName = (List<Object>) map.get("FieldName");
                    for (int j = 0; j < listFieldName.size(); j++) {
                        if (listFieldName.get(j).equals("costtype.id")) {
                            listValue = (List<Object>) map.get("Value");
                            pageCacheCosttype = (String) listValue.get(j);
                        } else if (listFieldName.get(j).equals("costtype.name")) {
                            ids = (List<Object>) map.get("Id");
                            ids = ids == null ? map.get("id") : ids;
                            if (!CadEmptyUtils.isEmpty(ids)) {
                                pageCacheCosttype = ids.get(0).toString();
                            }
                        }
                    }
                }
                if (pageCacheCosttype != null) {
                    getPageCache().put("CostType", pageCacheCosttype);
                }
            }
        }
    }

    /**
     * 列表展示之前设置默认的过滤查询参数。
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // In the "aca" app the list shows only cost types of type "1".
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }
        //成本类型
        List<QFilter> filters = e.getQFilters();
        // Equality filters on the cost type sync the cache with the list filter. A name filter
        // resolves to an id only when exactly one cost type has that name; otherwise the cache is
        // left as it was.
        for (QFilter filter : filters) {
            if (filter.getProperty().equals("costtype.id") && filter.getCP().equals("=")) {
                getPageCache().put("CostType", filter.getValue().toString());
            } else if (filter.getProperty().equals("costtype.name") && filter.getCP().equals("=")) {
                QFilter qFilter = new QFilter("name", "=", filter.getValue());
                DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype", "id,name", qFilter.toArray());
                if (costTypes != null && costTypes.size() == 1)
                    getPageCache().put("CostType", costTypes.get(0).getString("id"));
            }
        }

        //生效日期和失效日期当前日期限定在其值生效日期和失效日期之间
        PriceHelper.filterExpDate(filters);

        // Bills are sorted by bill number, then by cost type name.
        e.setOrderBy("billno asc,costtype.name asc");
    }

    /**
     * 获取成本类型id
     * 没有就拿默认的
     */
    private String getCacheCostType() {
        // When nothing is cached, the first default cost type is cached and returned. The result
        // is null when no cost type is available, so callers that parse it must be able to handle
        // that.
        String id = getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = getDefualtSelectCostType();
            if (StringUtils.isNotEmpty(id)) {
                getPageCache().put("CostType", id);
            }
        }
        return id;
    }

    //默认及可编辑（启用）的成本类型
    private String getDefualtSelectCostType() {
        // The "aca" app takes its defaults from the mode cost types and other apps from the
        // editable cost types; only the first element's id is used.
        Boolean isAca = "aca".equals(this.getView().getFormShowParameter().getAppId());
        DynamicObject[] costTypes = isAca ? ElementRelationHelper.getModeCostTypes() : ElementRelationHelper.getCostTypes();
        if (costTypes != null && costTypes.length >= 1) {
            return String.valueOf(costTypes[0].getLong("id"));
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
            case "importFromCostInfo":
                // The return data is the source cost type chosen in the import dialog.
                // importFromCostInfo can throw a business exception when no material qualifies, in
                // which case the refresh below does not run.
                DynamicObject costType = (DynamicObject) closedCallBackEvent.getReturnData();
                if (costType != null) {
                    importFromCostInfo(costType);
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "stdRateSetting_Update":
                // The list is refreshed only when the rate dialog reports "save".
                if (closedCallBackEvent.getReturnData() != null && "save".equals(closedCallBackEvent.getReturnData().toString())) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "purPricingRule":
                String res = (String)closedCallBackEvent.getReturnData();
                if(res != null && res.equals("success")) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("采购取价规则保存成功。", "PurPriceListPlugin_14", "macc-cad-formplugin"));
                }
                break;
            case "updateStandCostBack":
            case "updateEffDateBack":
                this.getView().invokeOperation("refresh");
                break;
            case closeBack_doPricing:
                // The loading mask started for the background run is hidden first. The result is
                // the JSON map that doAutoPrice's task stored under "responseInfo"; when that
                // value is empty, nothing else happens.
                this.getView().hideLoading();
                BillList billList = this.getControl("billlistap");
                String responseInfo = this.getPageCache().get("responseInfo");
                logger.info("取价，取价结果信息：{}",responseInfo);
                if(CadEmptyUtils.isEmpty(responseInfo)) {
                    return ;
                }
                Map<String, Object> result = SerializationUtils.fromJsonString(responseInfo, Map.class);
                // The map is read for the keys status, existFailedCalcRule, errMsg, count and
                // failedCalcRuleTips. A false status shows errMsg; otherwise the count is
                // reported, followed by any failed calculation rule tips.
                boolean status = (boolean)result.get("status");
                boolean existFailedCalcRule = (boolean)result.get("existFailedCalcRule");
                if(!status) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("自动取价过程发生异常：%s。",
                            "PurPriceListPlugin_39",
                            "macc-cad-formplugin"), result.get("errMsg")));
                }else{
                    // A missing count is treated as 0, which shows the "no matching data" message
                    // instead of an import count.
                    int count = result.get("count") == null ? 0 : (int)result.get("count");
                    if(count == 0) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("没有符合条件的数据。",
                                "PurPriceListPlugin_34",
                                "macc-cad-formplugin"));
                    } else {
                        String tips = String.format(ResManager.loadKDString("成功引入%1$s条数据。",
                                "PurPriceListPlugin_35",
                                "macc-cad-formplugin"), count);
                        this.getView().showSuccessNotification(tips);
                    }
                    if(existFailedCalcRule) {
                        this.getView().showErrorNotification(result.get("failedCalcRuleTips").toString());
                    }
                }
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 从成本物料信息引入
     */
    private void importFromCostInfo(DynamicObject costtype) {
        // Bills are built for the cached target cost type from the audited (status "C") cost info
        // of the source cost type. Materials are first narrowed by isVerifyPass against the
        // target. If none remain, a business exception naming the source cost type's number and
        // name is raised.
        String currentCostTypePrimaryKey = getCacheCostType();
        DynamicObject currentCostType = BusinessDataServiceHelper.loadSingle(currentCostTypePrimaryKey, "cad_costtype");

        DynamicObjectCollection costInfos = QueryServiceHelper.query("cad_matcostinfo",
                "material",
                new QFilter[]{new QFilter("costtype", "=", costtype.get("id")),
                        new QFilter("status", "=", "C")});
        Set<Long> materials = costInfos.stream().map(e -> e.getLong("material")).collect(Collectors.toSet());
        Iterator<Long> iterator = materials.iterator();
        while (iterator.hasNext()) {
            Long materialId = iterator.next();
            if (!isVerifyPass(materialId, currentCostType)) {
                iterator.remove();
            }
        }

        if (materials.size() == 0) {
            String msg = String.format(ResManager.loadKDString("成本类型“%1$s/%2$s”下的物料成本信息未获取到外购件信息。",
                    "PurPriceListPlugin_23", "macc-cad-formplugin"),
                    costtype.get("number"),
                    costtype.get("name"));
            logger.info(msg);
            throw new KDBizException(msg);
        }

        List<DynamicObject> outPurchases = new ArrayList<>(10);
        String selectProp = "costtype,material,matversion,auxpty,entryentity.element," +
                "entryentity.subelement,entryentity.standardcost";
        // The cost info is loaded again with its entries for the remaining materials. Each cost
        // info record becomes one new bill, so a material with several versions or auxiliary
        // properties gets several bills.
        DynamicObject[] materialCosts = BusinessDataServiceHelper.load("cad_matcostinfo", selectProp,
                new QFilter[]{new QFilter("material", "in", materials),
                        new QFilter("costtype", "=", costtype.get("id")),
                        new QFilter("status", "=", "C")});
        for (DynamicObject materialCost : materialCosts) {
            DynamicObject outPurchaseBill = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
            outPurchaseBill.set("costtype", currentCostType);
            // The currency is taken from the source cost type of the cost info, not from the
            // target cost type.
            outPurchaseBill.set("currency", materialCost.get("costtype.currency"));
            outPurchaseBill.set("effectdate", DateUtils.getDefaultEffectDate());
            outPurchaseBill.set("expdate", DateUtils.getDeFaultExpDate());
            outPurchaseBill.set("material", materialCost.get("material"));
            outPurchaseBill.set("matversion", materialCost.get("matversion"));
            outPurchaseBill.set("auxpty", materialCost.get("auxpty"));
            // Imported bills are marked with data source "manual". fillBaseInfo then gives them
            // status "A", unlike pricing, which sets "C".
            outPurchaseBill.set("datasrc", "manual");
            setOutPurchaseEntry(outPurchaseBill, materialCost);
            fillBaseInfo(outPurchaseBill);
            outPurchases.add(outPurchaseBill);
        }

        try {
            // Bill numbers are fetched in one batch and assigned only when one number comes back
            // per bill. A failure is logged and the save still goes ahead with the numbers as they
            // stand.
            List<String> purPriceBillNo = CodeRuleServiceHelper.getNumbers("cad_purprices", outPurchases);
            int count = 0;
            if (purPriceBillNo.size() == outPurchases.size()) {
                for (DynamicObject outPurchase : outPurchases) {
                    outPurchase.set("billno", purPriceBillNo.get(count++));
                }
            }
        } catch (Exception e) {
            logger.error("批量获取编号异常,请检查编号规则", e);
        }


        // Saving goes through the "save" operation, so its operation checks apply. A failed result
        // is shown to the user in place of the success tip.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "cad_purprices",
                outPurchases.toArray(new DynamicObject[0]), OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("引入成功", "PurPriceListPlugin_19", "macc-cad-formplugin"));
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    //设置成本项目信息
    private void setOutPurchaseEntry(DynamicObject outPurchaseBill, DynamicObject materialCost) {
        // Only entries that pass isMaterialEntry are copied, with their standard cost as the
        // price. materialAmount sums the material-type ones. If any source entry's subelement is
        // flagged supmaterielcount, one row is added for every expense subelement flagged that
        // way, priced at materialAmount × rate / 100. Example: material 80 plus expense 20 gives
        // amount 100 and base 80; a 5% fee row adds 4, so the amount is 104.
        BigDecimal amount = new BigDecimal("0");
        BigDecimal materialAmount = new BigDecimal("0");

        DynamicObjectCollection costinfo_entryentity = materialCost.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection outpurchase_entryentity = outPurchaseBill.getDynamicObjectCollection("entryentity");

        //存在物料费的费用元素
        boolean isexists = isExistSubEleByMat(costinfo_entryentity);

        for (DynamicObject entry : costinfo_entryentity) {
            if (!isMaterialEntry(entry)) {
                continue; //查询只过滤 元素、子元素类型是材料、费用的，并且排出来计算物料数量的子元素
            }
            DynamicObject dObj = outpurchase_entryentity.addNew();
            dObj.set("element", entry.get("element"));
            dObj.set("subelement", entry.get("subelement"));
            dObj.set("price", entry.get("standardcost"));
            if (ELEMENTTYPE_MATERIAL.equals(entry.getString("subelement.type"))) {
                materialAmount = materialAmount.add(entry.getBigDecimal("standardcost"));
            }

            amount = amount.add(entry.getBigDecimal("standardcost"));
        }

        //按标准费用率 计算费用
        if (isexists) {
            QFilter typeFilter = new QFilter("type", "=", ELEMENTTYPE_MATERIALFEE);
            QFilter caclFilter = new QFilter("supmaterielcount", "=", '1');
            // The rate-based rows use every expense-type subelement with the flag set, not just
            // those in the source entries. Their element is a single expense-type element loaded
            // once.
            DynamicObject[] subelements = BusinessDataServiceHelper.load("cad_subelement",
                    "number,type,supmaterielcount", new QFilter[]{typeFilter, caclFilter});
            DynamicObject element = BusinessDataServiceHelper.loadSingle("cad_element", "number,type",
                    new QFilter[]{typeFilter});
            for (int i = 0; i < subelements.length; i++) {
                DynamicObject dObj = outpurchase_entryentity.addNew();
                dObj.set("element", element);
                dObj.set("subelement", subelements[i]);
                BigDecimal rate = getStdRate(subelements[i]);
                dObj.set("price", materialAmount.multiply(rate).divide(new BigDecimal("100")));
                dObj.set("rate", rate);
                amount = amount.add(dObj.getBigDecimal("price"));
            }
        }

        outPurchaseBill.set("amount", amount);
    }

    //获取标准费用率
    private BigDecimal getStdRate(DynamicObject subelement) {
        // Finds the standard rate for this subelement under the cached cost type. With no matching
        // setting the rate is 0, so the fee row gets price 0. Every call queries the database
        // again.
        String currentType = getCacheCostType();
        QFilter typeFilter = new QFilter("costtype", "=", Long.parseLong(currentType));
        QFilter subEleFilter = new QFilter("entryentity.subelement", "=", subelement.getPkValue());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_stdratesetting",
                "entryentity.stdrate",
                new QFilter[]{typeFilter, subEleFilter});
        return dynamicObject != null ? dynamicObject.getBigDecimal("entryentity.stdrate") : new BigDecimal("0");
    }

    //是否存在物料费的费用子元素
    private boolean isExistSubEleByMat(DynamicObjectCollection costinfo_entryentity) {
        // Returns true at the first entry whose subelement is flagged to be calculated from the
        // material cost.
        for (DynamicObject ele : costinfo_entryentity) {
            DynamicObject subelement = ele.getDynamicObject("subelement");
            if (subelement.getBoolean("supmaterielcount")) {
                return true;
            }
        }

        return false;
    }

    //填充基本信息
    private void fillBaseInfo(DynamicObject outPurchaseBill) {
        // with draft event,set all masterbill to saved,current time
        outPurchaseBill.set("billstatus", "A");
        outPurchaseBill.set("creator", RequestContext.get().getUserId());
        outPurchaseBill.set("createtime", new Date());
    }

    // 是否满足物料和费用子元素
    private boolean isMaterialEntry(DynamicObject entry) {
        // An entry qualifies only when both its element type and subelement type are material or
        // expense, and its subelement is not flagged supmaterielcount. Flagged rows are rebuilt
        // from rates in setOutPurchaseEntry rather than copied.
        List<String> types = Lists.newArrayList(ELEMENTTYPE_MATERIAL, ELEMENTTYPE_MATERIALFEE);
        String elementType = entry.getString("element.type");
        String subelementType = entry.getString("subelement.type");
        boolean calcByMatCost = entry.getBoolean("subelement.supmaterielcount");

        if (types.contains(elementType) &&
                types.contains(subelementType) && calcByMatCost == false) {
            return true;
        }

        return false;
    }

    /**
     * 验证是否满足条件：
     * 物料启用生产且启用采购，并且当前成本类型下没有该物料的成本BOM设置
     */
    private boolean isVerifyPass(Long materialId, DynamicObject costtype) {
        // A material passes when it is enabled for both production and purchase, and the target
        // cost type has no cost BOM setting for it.
        QFilter idFilter = new QFilter("id", "=", materialId);
        QFilter materialFilter = new QFilter("material", "=", materialId);
        QFilter typeFilter = new QFilter("costtype", "=", costtype.get("id"));
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "enableproduct,enablepur", new QFilter[]{idFilter});
        boolean exists = QueryServiceHelper.exists("cad_bomsetting", new QFilter[]{materialFilter, typeFilter});
        if (material.getBoolean("enableproduct") && material.getBoolean("enablepur") && !exists) {
            return true;
        }
        return false;
    }

    //同步物料标准价目表中的可采购字段数据
    private void updateRateBusinessCtrl() {
        // Uses every row loaded in the list, not only the selected ones. The index i follows that
        // collection's order, which is how each cell is addressed. Rows whose material cannot be
        // purchased keep their current cell value.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        Map<Long, BigDecimal> rate = getRate(rows);
        Map<Long, String> businessCtrl = getBusinessCtrl(rows);
        // Both helpers return null for an empty list, so nothing is written then.
        if (rate == null || businessCtrl == null) {
            return;
        }
        int i = 0;
        for (ListSelectedRow row : rows) {
            String enablepur = businessCtrl.get(row.getPrimaryKeyValue());
            if (StringUtils.isNotEmpty(enablepur)) {
                billList.setCellFieldValue("businessctrl", i, enablepur);
            }
            i++;
        }
    }

    /**
     * Builds a map from entry row id to rate for the bills shown in the list, with one query row
     * per entry row.
     */
    private Map<Long, BigDecimal> getRate(ListSelectedRowCollection rows) {
        if (rows == null || rows.size() == 0) {
            return null;
        }

        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection purPrice = QueryServiceHelper.query("cad_purprices",
                "entryentity.id,entryentity.rate", new QFilter[]{filter});
        Map<Long, BigDecimal> map = new HashMap<>();
        for (DynamicObject pur : purPrice) {
            map.put(pur.getLong("entryentity.id"), pur.getBigDecimal("entryentity.rate"));
        }
        return map;
    }

    /**
     * Maps bill id to the localised "can purchase" text, only for bills whose material has
     * enablepur set. Other bills are left out of the map.
     */
    private Map<Long, String> getBusinessCtrl(ListSelectedRowCollection rows) {
        if (rows == null || rows.size() == 0) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection purPrice = QueryServiceHelper.query("cad_purprices",
                "id,material.enablepur enablepur", new QFilter[]{filter});
        Map<Long, String> map = new HashMap<>();
        String val = ResManager.loadKDString("可采购", "PurPriceListPlugin_20", "macc-cad-formplugin");
        for (DynamicObject pur : purPrice) {
            if (pur == null) {
                continue;
            }
            if (pur.getBoolean("enablepur")) {
                map.put(pur.getLong("id"), val);
            }
        }
        return map;
    }

    /**
     * 是否有物料下卷了
     */
    private boolean isDownCalc(DynamicObjectCollection purPrices) {
        // A null collection counts as blocked. The cost type is taken from the first bill.
        // Audited, enabled cost BOM settings of these materials with downward calculation on are
        // looked up; if any exist, their material numbers are shown in a tip and true is returned.
        if(purPrices == null) {
            return Boolean.TRUE;
        }
        Long costTypeId = purPrices.get(0).getLong("costtype");
        Set<Long> materialIds = new HashSet<>(10);
        purPrices.forEach(p -> materialIds.add(p.getLong("material")));

        logger.info(String.format("参数：成本类型%1$s,物料%2$s", costTypeId, materialIds));

        String selectedFields = "material.number AS matNumber";

        //查询成本类型、物料材料标准成本设置的向下卷算未关闭
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId)
                , new QFilter("isdowncalc", "=", Boolean.TRUE)
                // 物料
                , new QFilter("material", "in", materialIds)
                // "状态" 为 "已审核"
                , new QFilter("status", "=", "C")
                // 是否启用" 为 "是"
                , new QFilter("enable", "=", Boolean.TRUE)};

        DynamicObjectCollection bomSetting = QueryServiceHelper.query("cad_bomsetting",
                selectedFields, filters);

        if (CadEmptyUtils.isEmpty(bomSetting)) {
            return Boolean.FALSE;
        }

        StringBuilder sg = new StringBuilder();
        for(DynamicObject bomSet : bomSetting){
            // Each number gets a leading "、" separator, and substring(1) drops the first one; for
            // example "、A、B" becomes "A、B".
            sg.append("、");
            sg.append(bomSet.getString("matNumber"));
        }

        if (sg.length() == 0) {
            return Boolean.FALSE;
        }

        this.getView().showTipNotification(String.format(ResManager.loadKDString("更新失败，物料%s的成本BOM设置的向下卷算未关闭。", "PurPriceListPlugin_22",
                "macc-cad-formplugin"), sg.substring(1)));

        return Boolean.TRUE;
    }

    /**
     * 是否有物料指定了多种取价规则。
     */
    private String getMulPriceRule(List<Long> ids) {
        // Bills are grouped by keycolid, and only groups of two or more are checked. Within a
        // group, rule ids are collected until a second distinct one appears, and that bill's
        // material number and name are returned. Example: rules [7, 7, 9] return at the third
        // bill. The result is null when there is no conflict.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices",
                "keycolid,material.number materialnumber,material.name materialname,pricerule", filters);
        if(purPrices.isEmpty()) {
            return null;
        }
        Map<Long, List<DynamicObject>> groups = new HashMap<>(purPrices.size());
        for(DynamicObject purPrice : purPrices) {
            groups.computeIfAbsent(purPrice.getLong("keycolid"), p -> new ArrayList<>()).add(purPrice);
        }
        for(Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
            if(CadEmptyUtils.isEmpty(group.getValue()) || group.getValue().size() < 2) {
                continue;
            }
            Set<Long> ruleIds = new HashSet<>(group.getValue().size());
            for(DynamicObject value : group.getValue()) {
                ruleIds.add(value.getLong("pricerule"));
                if(ruleIds.size() > 1) {
                    return value.getString("materialnumber") + "/" + value.getString("materialname");
                }
            }
        }
        return null;
    }
    
    /**
     * 是否有物料含有相同维度组合“物料+辅助属性+配置号+跟踪号”。
     */
    private String getMulMatKcInfo(List<Long> ids) {
        // The first bill with a given keycol is recorded. Every later bill with the same keycol
        // adds its material "number/name" to the message, unless that number already appears in
        // it, with "、" between entries. The result is "" when every keycol is distinct.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices",
                "keycol,material.number materialnumber,material.name materialname,pricerule", filters);
        if(purPrices.isEmpty()) {
            return null;
        }
        Set<String> existKeycols = new HashSet<>(10);
        String msg = "";
        for(DynamicObject purPrice : purPrices) {
           String keycol = purPrice.getString("keycol");
           if(existKeycols.add(keycol) || msg.contains(purPrice.getString("materialnumber"))) {
               continue;
           }
           if(CadEmptyUtils.isEmpty(msg)) {
               msg = purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
           } else {
               msg = msg  + "、" + purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
           }
        }
        return msg;
    }
    
   
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // For the standard cost update and effective date operations, the matching modal form
        // opens only when PriceHelper.checkOperation passes. It gets the cached cost type, the
        // entity and the selected ids, and both callbacks refresh the list.
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "updatestandcost":
            case "updateeffdate":
                if (PriceHelper.checkOperation(e, this.getView(), "cad_purprices", this.getPageCache().get("CostType"), operateKey)) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("updatestandcost".equals(operateKey) ? "cad_updatestandcost" : "cad_seteffectdate");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> map = new HashMap<>();
                    map.put("costtype", this.getPageCache().get("CostType"));
                    map.put("entityNum", "cad_purprices");
                    map.put("ids", PriceHelper.getSelectIds(e));
                    parameter.setCustomParams(map);
                    parameter.setCloseCallBack(new CloseCallBack(this, "updatestandcost".equals(operateKey) ? "updateStandCostBack" : "updateEffDateBack"));
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * 自动取价
     */
    private void doAutoPrice() {
        // Nothing happens without a cached cost type, and type "0" is rejected as an accounting
        // cost type.
        String costtypeId = getPageCache().get("CostType");
        if (costtypeId != null) {
            long costType = Long.parseLong(costtypeId);
            DynamicObject object = CostTypeHelper.getCostType(costType, "type,name");
            if ("0".equals(object.getString("type"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行自动取价。",
                        "PurPriceListPlugin_32",
                            "macc-cad-formplugin"));
                return;
            }
            // The distributed lock is named per cost type, so automatic pricing runs one at a time
            // for each cost type. tryLock does not wait; if the lock is held, a message with the
            // cost type name is shown.
            DLock lock = DLock.create("AutoPricing_cad_purprices_" + costType, ResManager.loadKDString("物料标准价目表取价锁",
                    "PurPriceListPlugin_5",
                    "macc-cad-formplugin"));
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本类型“%s”正在进行采购取价，请勿重复操作。",
                            "PurPriceListPlugin_6",
                            "macc-cad-formplugin"), object.getString("name")));
                    return;
                }
                //自定义核算成本类型可配置的组织
                List<Long> orgList = CostTypeHelper.getOrgByCostType(costType);
                // 不按账簿取价，账簿列表为空
                List<Long> accountList = new ArrayList<>(5);
                // The same random progress id goes to the progress helper and to the pricing
                // service, which ties the progress display to this run.
                String progressId = UUID.randomUUID().toString();
                ProgressHelper.excute(this.getView(),progressId, ResManager.loadKDString("取价", "PurPriceListPlugin_4", "macc-cad-formplugin"),
                        () -> {
                        Map<String, Object> result = new HashMap<>(16);
                        // The pricing service runs inside the background task. An exception is
                        // logged and leaves the empty result map. The lock is released in finally
                        // when the task ends, not when doAutoPrice returns.
                        try {
                            result = (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                                    "macc",
                                    "cad",
                                    "AutoPricingService",
                                    "execute",
                                    new Object[] {"cad_purprices", orgList, accountList, RequestContext.get().getCurrUserId(), costType,
                                    this.getView().getFormShowParameter().getAppId(),progressId});
                        } catch (Exception e) {
                            logger.error("调用微服务-取价报错：",e);
                            result.put("status", false);
                            result.put("existFailedCalcRule", false);
                            result.put("errMsg", e.getMessage());
                        } finally{
                            if(lock != null) {
                                lock.close();
                            }
                        }
                        logger.info("取价，count：{}",result.get("count"));
                        // The result is handed to closedCallBack as JSON in the page cache, and
                        // the closeBack_doPricing callback reads it from there.
                        this.getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
                    }, new CloseCallBack(this.getClass().getName(), closeBack_doPricing));
        }
    }
    
}
