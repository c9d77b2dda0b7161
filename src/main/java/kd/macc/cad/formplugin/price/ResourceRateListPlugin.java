/*
 * List-page plugin for the self-made resource standard rate price list (entity cad_resourcerate)
 * that scopes the list, its filters and its toolbar actions to one cost type held in the page
 * cache under "CostType". The filter-container events write that cache entry, and the pricing,
 * bill-opening, column and operation handlers read it back. Automatic pricing takes a distributed
 * lock per cost type and runs in a progress task. That task stores its result map as JSON in the
 * page cache, where the close callback reads it to choose the message. Purchase pricing maps
 * material price entries to resources through the purchase pricing rule, then creates or updates
 * rate bills and saves them as audited.
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.price.ResourceRateAutoService;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.PurPriceParamDto;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.PurPricingRuleHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * 资源标准费率列表
 */
public class ResourceRateListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ResourceRateListPlugin.class);

    /**
     * 参数中的分隔符
     */
    public static final String SPLIT_1 = "#";

    private static final String closeBack_doPricing = "closeBack_doPricing";

    /**
     * Registers the toolbar "bar_new" so that beforeItemClick and itemClick receive its button
     * events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_new");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Upper-casing the key lets the cases below match the button keys regardless of their
        // case.
        String key = evt.getItemKey().toUpperCase();
        switch (key) {
            case "TBLNEW":
            case "TBLDEL":
            case "TBLSUBMIT":
            case "TBLUNSUBMIT":
            case "TBLCHECK":
            case "TBLUNAUDIT":
            case "TBLCOPY":
                String tip = ResManager.loadKDString("自制资源标准费率价目表", "ResourceRateListPlugin_16",
                        "macc-cad-formplugin", new Object[0]);
                // Passes the event and the cached cost type to PriceCommon.checkType. If nothing
                // is cached yet, getCacheCostType first fills in a default cost type.
                PriceCommon.checkType(this.getView(), evt, this.getCacheCostType(), tip);
                break;
            case "SYNCOSTTYPE":
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "syncosttype":
                // Synchronising cost types needs the permission item checked here for the current
                // user in the form's app. Without it the handler returns without opening the sync
                // view.
                if (!PriceCommon.isPermItemPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                        "cad_resourcerate", "47156aff000000ac", this.getView().getFormShowParameter().getAppId())) {
                    return;
                }
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Util.openSyncCostTypeView(this.getView(), "cad_resourcerate", rows);
                break;
            case "autopricing":
                this.autoPricing();
                break;
            case "purpricingrule":
                this.showPurPricingRule();
                break;
            case "purpricing":
                this.doPurPricing();
                break;
            default:
                break;
        }
    }

    /**
     * 采购取价
     * */
    private void doPurPricing() {
        // An empty id means no cost type is cached; getCurrCostTypeId has already shown a tip, so
        // the action stops.
        String costTypeId = this.getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }
        PurPriceParamDto param = this.wrapCommonParam(Long.valueOf(costTypeId));
        // Rule and parameter validation is done by PurPricingRuleHelper.checkData; a false result
        // aborts before any lock is taken.
        boolean isPass = PurPricingRuleHelper.checkData(param);
        if (!isPass) {
            return;
        }
        // Takes an exclusive "pricing_res" mutex for this cost type so two purchase pricings
        // cannot write the same rates at once. A non-empty string is the helper's error text and
        // means the mutex was not obtained.
        String lockErr = CalcMutexHelper.checkAndRequireXMutex("pricing_res",
                Collections.singleton(param.getCostTypeId()));
        if(StringUtils.isNotEmpty(lockErr)){
            this.getView().showErrorNotification(lockErr);
            return;
        }
        // Everything after the mutex is acquired sits in this try so that the finally block
        // releases it on every return and exception path.
        try{

				//key为“物料ID#物料版本#辅助属性”，value为PurPriceParamDto
				Map<String, PurPriceParamDto>  matWithPriceMap = null;

				if(matWithPriceMap == null || matWithPriceMap.isEmpty()){
					this.getView().showTipNotification(
							ResManager.loadKDString("当前采购取价规则未查询到采购合同或采购订单数据。", "ResourceRateListPlugin_17",
									"macc-cad-formplugin", new Object[0]));
					return;
				}
				// Material ids are split out of the "materialId#version#auxProperty" keys with the
				// same separator. They drive the resource lookup in getResToMatMap.
				Set<Long> matIds = PurPricingRuleHelper.splitMatIds(matWithPriceMap, SPLIT_1);
				DynamicObject ruleRes = PurPricingRuleHelper.getSinglePurPricingRule(param);
				Map<String, Long> resMatMap = this.getResToMatMap(ruleRes, matIds);
				// A null map means the rule has no resource-to-material field configured, or the
				// resource query failed. Both cases get this tip. An empty map means no enabled,
				// audited resource matched the materials.
				if(resMatMap == null){
					this.getView().showTipNotification(
							ResManager.loadKDString("采购取价规则中，“资源对应物料字段”请选择相应的物料字段。", "ResourceRateListPlugin_18",
									"macc-cad-formplugin", new Object[0]));
					return;
				}
				if(resMatMap.isEmpty()){
					this.getView().showTipNotification(
							ResManager.loadKDString("没有查询到物料对应的资源。", "ResourceRateListPlugin_19",
									"macc-cad-formplugin", new Object[0]));
					return;
				}
				//在资源标准费率已经有数据的行
				Map<Long, DynamicObject>  resRateMap = this.getResRateMap(param, resMatMap);
				//待保存的资源费率
				List<DynamicObject> resRateList = new ArrayList<DynamicObject>(10);
				for (Map.Entry<String, PurPriceParamDto> matWithPrice : matWithPriceMap.entrySet()) {
					String  matKey = matWithPrice.getKey();
					PurPriceParamDto purPriceParam = matWithPrice.getValue();
					// The one param object is reused for every material. Its price and data source
					// are overwritten here each iteration, so setDetailInfo and fillBillInfo
					// always read the current material's values.
					param.setCurrMatPrice(purPriceParam.getCurrMatPrice());
					param.setCurrDataSrc(purPriceParam.getCurrDataSrc());
					Long resId = resMatMap.get(matKey);
					// Materials whose key has no matching resource, or which map to id 0, are
					// skipped and produce no rate bill.
					if(resId == null || resId == 0){
						continue;
					}
					// An existing rate for the resource in this cost type is updated in place.
					// Otherwise a new bill is built with a fresh bill number and status "A".
					DynamicObject  currResRate = resRateMap.get(resId);
					if(currResRate == null){
						//新增资源费率单据
						currResRate = this.generateNewResRate(param, resId);
					}else{
						//更新当前资源费率
						this.updateCurrResRateByMatPrice(currResRate, param);
					}
					//填充单据信息：数据来源，单据状态为“已审核”，审核人为当前用户
					this.fillBillInfo(currResRate, param);

					resRateList.add(currResRate);
				}
				//设置为手工取价
				if(!resRateList.isEmpty()){
					for (DynamicObject object : resRateList) {
						// Both the reference and its _id column are set so the saved bills are
						// marked with the manual self-made resource pricing rule.
						object.set("pricerule", PriceRuleConstants.SELFRES_MANUALLY_ID);
						object.set("pricerule_id", PriceRuleConstants.SELFRES_MANUALLY_ID);
					}
					//保存资源标准费率
					Object[] result = SaveServiceHelper.save(resRateList.toArray(new DynamicObject[0]));
					List<Object> successPks = new ArrayList<>(16);
					for (Object obj : result) {
						if (obj instanceof DynamicObject) {
							successPks.add(((DynamicObject) obj).getPkValue());
						}
					}
					String opKey ="doprice";
					logger.info("当前实体：cad_resourcerate通过操作" + opKey +"变更数据条数：" + successPks.size());
					if (successPks.size() > 0) {
						// Records the saved rate ids as changed calculation data under operation
						// key "doprice". This runs only when at least one bill was saved.
						int size = RecordCalcDataChangeServiceHelper.recordCalcChangedData("cad_resourcerate", successPks, opKey);
						logger.info("保存实体：cad_resourcerate变更记录成功条数：" + size);
					}
					this.getView().showSuccessNotification(
							ResManager.loadKDString("已取价到最新数据。", "ResourceRateListPlugin_20",
									"macc-cad-formplugin", new Object[0]));

					// Refreshing the list shows the newly priced rates.
					this.getView().invokeOperation("refresh");
				}else{
					this.getView().showTipNotification(
							ResManager.loadKDString("没有查询到物料对应的资源。", "ResourceRateListPlugin_19",
									"macc-cad-formplugin", new Object[0]));
				}
        }
        finally {
        // 释放锁
		CalcMutexHelper.releaseXMutex("pricing_res", Collections.singleton(param.getCostTypeId()));
        }
    }

    /**
     * Runs after generateNewResRate or updateCurrResRateByMatPrice. The status "C" set here
     * therefore replaces the "A" a new bill starts with, and every priced bill is saved as audited
     * by the current user at the pricing time.
     */
    private void fillBillInfo(DynamicObject resRate, PurPriceParamDto param){
        resRate.set("datasrc", param.getCurrDataSrc());
        resRate.set("auditor", param.getUserId());
        resRate.set("auditdate", param.getCurrTime());

        resRate.set("billstatus", "C");
    }

    /**
     * Updating an existing rate rewrites only the element, sub-element, calculation basis, unit
     * and price fields. Bill number, currency and creator are kept.
     */
    private void updateCurrResRateByMatPrice(DynamicObject resRate, PurPriceParamDto param){
        this.setDetailInfo(resRate, param);
    }

    /**
     * The bill number comes from the entity's coding rule, evaluated against the freshly created
     * object. Cost type and currency come from wrapCommonParam.
     */
    private DynamicObject generateNewResRate(PurPriceParamDto param, Long resId){
        DynamicObject resRate = BusinessDataServiceHelper.newDynamicObject(param.getTargetEntity());
        String billno = CodeRuleServiceHelper.getNumber(param.getTargetEntity(), resRate, "");
        resRate.set("billno", billno);
        resRate.set("costtype", param.getCostTypeId());
        resRate.set("currency", param.getCurrencyId());

        resRate.set("billstatus", "A");
        resRate.set("resource", resId);
        this.setDetailInfo(resRate, param);
        resRate.set("creator", param.getUserId());
        resRate.set("createtime", param.getCurrTime());
        return resRate;
    }

    /**
     * The price goes into one of two columns depending on the calculation basis taken from the
     * rule parameters. With basis "001" and price 12.5, qty becomes 12.5 and amount 0. With basis
     * "002" or "003", amount becomes 12.5 and qty 0. Any other basis leaves both columns
     * unchanged.
     */
    private void setDetailInfo(DynamicObject resRate, PurPriceParamDto param){
        resRate.set("subelement", param.getSubelementId());
        resRate.set("element", param.getElementId());
        resRate.set("calcbasis", param.getCalcbasis());
        resRate.set("resourceunit", param.getResourceUnit());
        // Reads the basis back from the object rather than from param, so the branch tests the
        // value as the field stored it.
        String calcbasis = resRate.getString("calcbasis");
        // 按计算基础将价格写入数量或金额
        if("001".equals(calcbasis)){
            resRate.set("qty", param.getCurrMatPrice());
            resRate.set("amount", BigDecimal.ZERO);
        }else if("002".equals(calcbasis) || "003".equals(calcbasis)){
            resRate.set("amount", param.getCurrMatPrice());
            resRate.set("qty", BigDecimal.ZERO);
        }
    }

    /**
     * 查询当前成本类型下资源对应的标准费率数据
     */
    private Map<Long, DynamicObject> getResRateMap(PurPriceParamDto param, Map<String, Long> resMatMap){
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costtype", "=", param.getCostTypeId()));
        // Limits the lookup to the resources that matched a material, within the current cost
        // type.
        qfList.add(new QFilter("resource", "in", resMatMap.values()));
        List<Object> resRateIds = QueryServiceHelper.queryPrimaryKeys(param.getTargetEntity(),
                qfList.toArray(new QFilter[0]), null, -1);
        DynamicObject[] resRates = BusinessDataServiceHelper.load(resRateIds.toArray(),
                EntityMetadataCache.getDataEntityType(param.getTargetEntity()));

        Map<Long, DynamicObject>  resAndResRateMap = new HashMap<>(16);
        if(resRates != null && resRates.length > 0){
            for(int i=0; i<resRates.length; i++){
                // Keyed by resource id. If several rate bills exist for one resource, the last one
                // loaded replaces earlier ones, and only that bill is updated.
                resAndResRateMap.put(resRates[i].getLong("resource.id"), resRates[i]);
            }
        }
        return resAndResRateMap;
    }

    /**
     * 封装公共参数
     * */
    private PurPriceParamDto wrapCommonParam(Long costTypeId) {
        PurPriceParamDto param = new PurPriceParamDto();
        param.setCostTypeId(costTypeId);
        param.setUserId(Long.valueOf(RequestContext.get().getUserId()));
        param.setCurrTime(new Date());
        //设置实体信息
        param.setEntity("cad_purpricingrule_res");
        param.setTargetEntity("cad_resourcerate");
        //窗口视图
        param.setView(this.getView());
        //设置成本类型关联的币别
        Long currencyId = PurPricingRuleHelper.getCostTypeCurrency(param.getCostTypeId());
        param.setCurrencyId(currencyId);
        return param;
    }

    /**
     * 通过采购取价规则，将结果转成已经维护的物料和资源的对应关系：key:物料ID#物料版本#辅助属性 –  value:资源ID
     * @param ruleRes 采购取价设置信息
     * @param matIds  满足条件的采购合同单或采购订单中的物料ID信息。
     */
    private Map<String, Long> getResToMatMap(DynamicObject ruleRes, Set<Long> matIds){
        // The three rule fields name the columns in mpdm_resources that hold material, material
        // version and auxiliary property. Only the material field is required.
        String matField = ruleRes.getString("res_mat");
        String matVerField = ruleRes.getString("res_matversion");
        String matAuxptyField = ruleRes.getString("res_auxpty");

        if(StringUtils.isEmpty(matField)){
            return null;
        }

        StringBuilder resFields = new StringBuilder("id");
        // The material is selected as its master id under the field's own name, so
        // res.getLong(matField) yields master ids. These are the same kind of id used in the
        // filter built by getMpdmQf.
        resFields.append(",").append(matField).append(".masterid AS ").append(matField);
        if (StringUtils.isNotEmpty(matVerField)) {
            resFields.append(",").append(matVerField);
        }
        if (StringUtils.isNotEmpty(matAuxptyField)) {
            resFields.append(",").append(matAuxptyField);
        }

        QFilter resQF = this.getMpdmQf(matField, matIds);
        DynamicObjectCollection resources = null;
        try{
            resources = QueryServiceHelper.query("mpdm_resources",
                    resFields.toString(), new QFilter[] {resQF});
        }catch(RuntimeException e){
            logger.error("结果转化失败：", e);
            return null;
        }
        Map<String, Long>  resMatMap = new HashMap<String, Long>(16);
        if(resources != null){
            resources.forEach(res -> {
                StringBuilder matKey = new StringBuilder();
                // Unconfigured version or auxiliary fields contribute 0. With only the material
                // field set, a resource of material master 1001 gets the key "1001#0#0", which
                // must equal the key built for the price map. When two resources produce the same
                // key, the later one replaces the earlier.
                matKey.append(res.getLong(matField)).append(SPLIT_1)
                        .append(StringUtils.isNotEmpty(matVerField) ? res.getLong(matVerField) : 0L)
                        .append(SPLIT_1)
                        .append(StringUtils.isNotEmpty(matAuxptyField) ? res.getLong(matAuxptyField) : 0L);
                resMatMap.put(matKey.toString(), res.getLong("id"));
            });
        }
        return resMatMap;
    }

    /**
     * 获取物料、资源的关联过滤条件
     * */
    protected QFilter getMpdmQf(String matField,Set<Long> matIds) {
        // 状态为“已审核”且已启用
        QFilter resQF = new QFilter("status", "=", "C");
        resQF.and(new QFilter("enable", "=", Boolean.TRUE));
        resQF.and(new QFilter(matField + ".masterid", "in", matIds));
        return resQF;
    }

    /**
     * 采购取价规则设置
     * */
    private void showPurPricingRule() {
        String costTypeId = this.getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }
        //核算成本类型不能设置取价规则
        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId));
        if(!isAnalog){
            this.getView().showTipNotification(
                    ResManager.loadKDString("核算成本类型不能设置取价规则。", "ResourceRateListPlugin_21",
                            "macc-cad-formplugin", new Object[0]));
            return;
        }
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("cad_purpricingrule_res");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costtype", costTypeId);
        // The rule form opens modally for the cached cost type. Its close action id
        // "purPricingRule" has no case in closedCallBack, so closing it triggers nothing here.
        fsp.setCloseCallBack(new CloseCallBack(this, "purPricingRule"));
        this.getView().showForm(fsp);
    }

    /**
     * Returns the cached cost type id, or shows a tip and returns an empty string. Callers test
     * for empty and abort.
     */
    private String getCurrCostTypeId() {
        String costTypeId = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(costTypeId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写“核算组织”。", "ResourceRateListPlugin_2",
                            "macc-cad-formplugin", new Object[0]));
            return "";
        }
        return costTypeId;
    }

    /**
     * Checks run in this order: cost type present, cost type of type "1", and in the sca app the
     * calc rule plan restrictions. Only then is the per-cost-type lock taken and pricing started
     * in a progress task. Intelligent pricing goes through the AutoPricingService microservice;
     * otherwise ResourceRateAutoService runs locally. Either way the task writes its result to the
     * page cache for closedCallBack.
     */
    private void autoPricing() {

        String costTypeId = this.getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }
        long costType = Long.parseLong(costTypeId);
        DynamicObject object = CostTypeHelper.getCostType(costType,"type,name");
        // Only cost types whose type is "1" may be priced automatically. Any other type gets the
        // accounting-cost tip.
        if (!"1".equals(object.getString("type"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该成本类型为核算成本，不能进行自动取价。", "ResourceRateListPlugin_9",
                            "macc-cad-formplugin", new Object[0]));
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        if("sca".equals(appId)){
            // Reads enabled calc rule plans of this cost type with each self-made resource entry's
            // rule id and name.
            String fields = "id,name,number,costtype,selfresourceentry.seresrule as rule,selfresourceentry.seresrule.name as rulename";
            QFilter filter = new QFilter("costtype","=",costType);
            filter.and("enable","=",Boolean.TRUE);
            List<Long> ruleIds = Arrays.asList(PriceRuleConstants.SELFRES_RATE_ID, PriceRuleConstants.SELFRES_PLANRESOURCERATE_ID);
            DynamicObjectCollection rules = QueryServiceHelper.query("cad_calcruleplan", fields, filter.toArray() , null);
            if(CadEmptyUtils.isEmpty(rules)){
                String tips = ResManager.loadKDString("取价失败，成本类型未设置取价规则。", "ResourceRateListPlugin_10",
                        "macc-cad-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                return;
            }

            List<String> calPlanRulesNames = new ArrayList<>(10);
            rules.forEach( e->{
                // Collects the names of plan rules that are either the resource-rate rule or the
                // planned-resource-rate rule.
                if(ruleIds.contains(e.getLong("rule"))){
                    calPlanRulesNames.add(e.getString("rulename"));
                }
            });
            Set<Long> costAccountIds = CostTypeHelper.getCostAccountIds(costType,appId);
            // Pricing is refused when the cost type maps to more than one cost account and a plan
            // uses one of those two rules. For two accounts and one matching rule, the tip lists
            // that rule's name.
            if(!CadEmptyUtils.isEmpty(costAccountIds) && costAccountIds.size() > 1 && !CadEmptyUtils.isEmpty(calPlanRulesNames)){
                String ruleNames = String.join("、", calPlanRulesNames);
                String tips = String.format(ResManager.loadKDString("取价失败。成本类型对应多套成本账簿时，不支持使用取价规则：%s。", "ResourceRateListPlugin_8",
                        "macc-cad-formplugin", new Object[0]), ruleNames);
                this.getView().showTipNotification(tips);
                return;
            }
        }

        // The lock name includes the cost type id, so pricing different cost types runs in
        // parallel while a second run on the same cost type fails tryLock.
        DLock lock = DLock.create("AutoPricing_cad_resourcerate_" + costType,
                ResManager.loadKDString("自制资源标准费率价目表取价锁", "ResourceRateListPlugin_3",
                        "macc-cad-formplugin", new Object[0]));
        // tryLock does not wait. A busy lock shows the error with the cost type name and starts no
        // task.
        boolean isLocked = lock.tryLock();
        if (!isLocked) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("成本类型“%s”正在进行采购取价，请勿重复操作。", "ResourceRateListPlugin_4",
                            "macc-cad-formplugin", new Object[0]), object.getString("name")));
            return;
        }

        //资源标准费率使用智能取价
        int resourceRateForIPrice = CadBgParamUtils.getCadParamForInt("resourceRateForIPrice", 1);
        if(1 == resourceRateForIPrice){
            List<Long> orgList = CostTypeHelper.getOrgByCostType(costType);
            // An empty account list is passed, together with the organisations of the cost type.
            List<Long> accountList = new ArrayList<>(5);
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(getView(), progressId,
                    ResManager.loadKDString("取价", "ResourceRateListPlugin_1", "macc-cad-formplugin", new Object[0]),
                    () -> {
                        Map<String, Object> result = new HashMap<>(16);
                        try {
                            // The service gets the entity, organisations, accounts, user, cost
                            // type, app id and progress id. The result map is expected to carry
                            // status, count and optional tip or failed-rule keys.
                            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                                    "macc", "cad", "AutoPricingService", "execute",
                                    new Object[]{"cad_resourcerate", orgList, accountList, RequestContext.get().getCurrUserId(),
                                            costType, getView().getFormShowParameter().getAppId(),progressId});
                        } catch (Exception e) {
                            logger.error("调用微服务-取价报错：", e);
                            // Exceptions become a result with status false and the message, so
                            // closedCallBack still reports the failure.
                            result.put("status", false);
                            result.put("errMsg", e.getMessage());
                        } finally {
                            // The lock is released in the task's finally block, so it stays held
                            // for the whole background pricing, not only until this method
                            // returns.
                            if (lock != null) {
                                lock.close();
                            }
                        }
                        logger.info("取价，count：{}", result.get("count"));
                        // The serialized result is the only channel from the progress task to
                        // closedCallBack, which reads the "responseInfo" entry when the progress
                        // form closes.
                        this.getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
                    }, new CloseCallBack(this.getClass().getName(), closeBack_doPricing));
        }else{//使用普通取价
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(getView(), progressId,
                    ResManager.loadKDString("取价", "ResourceRateListPlugin_1", "macc-cad-formplugin", new Object[0]),
                    () -> {
                        Map<String, Object> result = new HashMap<>(16);
                        try {
                            // Local pricing uses the app id and cost type captured before the task
                            // started. It reports progress under the same progress id.
                            result = ResourceRateAutoService.autoImportRateResource(appId, Long.parseLong(costTypeId), progressId);
                        } catch (Exception e) {
                            logger.error("取价报错：", e);
                            result.put("status", false);
                            result.put("errMsg", e.getMessage());
                        } finally {
                            if (lock != null) {
                                lock.close();
                            }
                        }
                        logger.info("取价，count：{}", result.get("count"));
                        this.getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
                    }, new CloseCallBack(this.getClass().getName(), closeBack_doPricing));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The cost type of the bill being opened is preferred; the cached list cost type is the
        // fallback, for example for a new bill.
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        if(StringUtils.isEmpty(costTypeId)){
            costTypeId = this.getCacheCostType();
        }
        e.getParameter().setCustomParam("CostType", costTypeId);
        // Bills of cost types that PriceCommon does not report as simulated open read-only.
        if(!PriceCommon.isSimulatedCostType(costTypeId)){
            //非模拟成本类型以查看状态打开单据
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the cost type filter is left as configured and nothing is cached.
        if(listShowParameter.isLookUp()){
            return;
        }
        String pageCacheCosttype = this.getPageCache().get("CostType");
        List<FilterColumn> list =args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : list) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first common filter column whose field starts with "costtype." is rebuilt.
            // The break below ends the loop after it.
            if(!fieldName.startsWith("costtype.")){
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            listcomitem.clear();
            Long curOrgCostTypeId = BomRouterHelper.getCurOrgCostTypeId("1");
            List<ComboItem> costTypes = PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
            if (null != costTypes && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
                ComboItem item = costTypes.get(0);
                commonFilterColumn.setMustInput(true);
                // The current organisation's cost type becomes the default only when the column
                // has no default yet and such a cost type exists. Otherwise the first combo item
                // becomes the default. The chosen value is also cached so other handlers work on
                // the same cost type before any search.
                if (null == commonFilterColumn.getDefValue() && !CadEmptyUtils.isEmpty(curOrgCostTypeId)) {
                    //当前组织有对应的成本类型时，默认先取对应的
                    commonFilterColumn.setDefaultValue(String.valueOf(curOrgCostTypeId));
                    pageCacheCosttype = String.valueOf(curOrgCostTypeId);
                } else {
                    commonFilterColumn.setDefaultValue(item.getValue());
                    pageCacheCosttype = item.getValue();
                }
            }
            break;
        }
        // If no combo items were found, the previously cached value is written back unchanged.
        if(pageCacheCosttype != null){
            this.getPageCache().put("CostType",pageCacheCosttype);
        }

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        List<IListColumn> listColumns = o.getListColumns();
        // The cost type name, bill number and resource number and name columns are pinned so they
        // stay visible while scrolling.
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costtype.name":
                    column.setFixed(true);
                    break;
                case "billno":
                    column.setFixed(true);
                    break;
                case "resource.number":
                    column.setFixed(true);
                    break;
                case "resource.name":
                    column.setFixed(true);
                    break;
            }

        }
        // PriceHelper decides, from the cached cost type, which date columns to hide.
        PriceHelper.hideDate(this.getPageCache().get("CostType"), o);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            // Cost type F7 selection is limited to cost types of the current app. The base data
            // control filter is added only when the helper returns one.
            e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(this.getView()));
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if(baseDataFilter != null) {
                e.getQfilters().add(baseDataFilter);
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Custom filter values take precedence. Scheme filter values are used only when there is
        // no custom filter entry.
        if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            customfilter = customfilter != null ? customfilter : filterValues.get("schemefilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            String pageCacheCosttype = null;
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listValue = map.get("Value");
                List<Object> listFieldName = map.get("FieldName");
                // Values are matched to field names by index. A cost type id filter takes its own
                // value, and a name filter takes its first selected id from "Id" or "id". When
                // several entries match, the last one decides the cached cost type.
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("costtype.id") && !CadEmptyUtils.isEmpty(listValue)) {
                        pageCacheCosttype = (String) listValue.get(j);
                    } else if (listFieldName.get(j).equals("costtype.name")) {
                        List<Object> ids = map.get("Id");
                        ids = ids == null ? map.get("id") : ids;
                        if (!CadEmptyUtils.isEmpty(ids)) {
                            pageCacheCosttype = ids.get(0).toString();
                        }
                    }
                }
            }
            if (pageCacheCosttype != null) {
                this.getPageCache().put("CostType", pageCacheCosttype);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if("aca".equals(this.getView().getFormShowParameter().getAppId())){
            // In the aca app the list shows only rates of cost types with type "1".
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }
        List<QFilter> filters = e.getQFilters();
        PriceHelper.filterExpDate(filters);
        // Rows are ordered by resource number, then element name, then sub-element name.
        e.setOrderBy("resource.number asc,element.name asc,subelement.name asc");
    }

    /**
     * Lazily fills the cache: when no cost type is cached, the first default cost type is stored
     * and returned. It returns null if none exists.
     */
    private String getCacheCostType(){
        String id = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = this.getDefualtSelectCostType();
            if (StringUtils.isNotEmpty(id)) {
                this.getPageCache().put("CostType", id);
            }
        }
        return id;
    }

    private String getDefualtSelectCostType() {
        Boolean isAca = "aca".equals(this.getView().getFormShowParameter().getAppId());
        // The aca app picks from the mode cost types, other apps from the general cost types. Only
        // the first entry's id is used.
        DynamicObject[] costTypes = isAca.booleanValue() ?
                ElementRelationHelper.getModeCostTypes() : ElementRelationHelper.getCostTypes();
        if(costTypes != null && costTypes.length >= 1){
            return String.valueOf(costTypes[0].getLong("id"));
        }
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if("aca".equals(this.getView().getFormShowParameter().getAppId())){
            // Quick update is hidden in the aca app.
            this.getView().setVisible(false,"quickupdate");
        }
        // Uses the cached cost type to let PriceHelper adjust the dates shown in the bill list.
        PriceHelper.updateDate(this.getControl("billlistap"), this.getPageCache().get("CostType"),"cad_resourcerate");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "updatestandcost":
            case "updateeffdate": {
                // The dialog opens only when PriceHelper.checkOperation accepts the operation for
                // the cached cost type and the selected rows.
                if (PriceHelper.checkOperation(e, getView(), "cad_resourcerate", this.getPageCache().get("CostType"), operateKey)) {
                    FormShowParameter parameter = new FormShowParameter();
                    // The operation key selects both the form and the close action id, so
                    // closedCallBack refreshes the list after either dialog closes.
                    parameter.setFormId("updatestandcost".equals(operateKey)?"cad_updatestandcost" : "cad_seteffectdate");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> map = new HashMap<>();
                    map.put("costtype", this.getPageCache().get("CostType"));
                    map.put("entityNum", "cad_resourcerate");
                    map.put("ids", PriceHelper.getSelectIds(e));
                    parameter.setCustomParams(map);
                    parameter.setCloseCallBack(new CloseCallBack(this, "updatestandcost".equals(operateKey)?"updateStandCostBack":"updateEffDateBack"));
                    this.getView().showForm(parameter);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "updateStandCostBack":
            case "updateEffDateBack":{
                this.getView().invokeOperation("refresh");
            }
             break;
            case closeBack_doPricing:
                // Hides the loading mask left by the progress task before reading the result it
                // cached.
                this.getView().hideLoading();
                BillList billList = this.getControl("billlistap");
                String responseInfo = this.getPageCache().get("responseInfo");
                logger.info("取价，取价结果信息：{}", responseInfo);
                // Without a cached result, for example when the task wrote nothing, the handler
                // stops without a message or refresh.
                if (CadEmptyUtils.isEmpty(responseInfo)) {
                    return;
                }
                Map<String, Object> result = (Map<String, Object>) SerializationUtils.fromJsonString(responseInfo, Map.class);
                boolean existFailedCalcRule = false;
                if (result.get("existFailedCalcRule") != null) {
                    existFailedCalcRule = (Boolean) result.get("existFailedCalcRule");
                }
                // Messages are chosen by priority: a false status shows errMsg, then any failed
                // calc rule shows its tips, and otherwise the count decides.
                boolean status = (Boolean) result.get("status");
                if (!status) {
                    Object errorMsg = result.get("errMsg");
                    this.getView().showErrorNotification(String.valueOf(errorMsg));
                } else if (existFailedCalcRule) {
                    this.getView().showErrorNotification(result.get("failedCalcRuleTips").toString());
                } else {
                    Object tipMsg = result.get("tip");
                    // A missing count counts as 0 and shows the unchanged-prices message. For
                    // count 5 the text reads as five imported rows. A non-empty tip is appended
                    // and shown as a tip notification instead of a success.
                    int count = result.get("count") == null ? 0 : (int) result.get("count");
                    if (count == 0) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("取价完成，价格未发生变动，无需更新。", "ResourceRateListPlugin_22",
                                "macc-cad-formplugin", new Object[0]));
                    } else {
                        String tips = String.format(ResManager.loadKDString("成功引入%1$s条数据。", "ResourceRateListPlugin_11",
                                "macc-cad-formplugin", new Object[0]), count);
                        if (tipMsg != null && !CadEmptyUtils.isEmpty(String.valueOf(tipMsg))) {
                            this.getView().showTipNotification(tips + tipMsg);
                        } else {
                            this.getView().showSuccessNotification(tips);
                        }
                    }
                }
                // The list is refreshed after every processed pricing result, successful or not.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }
}
