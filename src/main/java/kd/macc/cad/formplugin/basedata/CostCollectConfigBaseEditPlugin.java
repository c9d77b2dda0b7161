/*
 * Drives the edit form of a cost-collection configuration, which maps fields of a chosen cost bill
 * (costbill) onto fields of a source bill (sourcebill) and holds cost-object rule rows. A change
 * of source bill, cost bill or calculation dimension rebuilds the fieldmapentity and
 * costruleinfoentity grids from service presets, fixed rows or entity metadata, and locks the rows
 * counted as required. Click handlers open the modal cad_colstree_select picker with a strategy
 * built from the target field. Each handler passes its own close-callback action id so the result
 * can be told apart. The static lists and maps give field keys per bill type and per dimension
 * key. costObjInitFieldMap belongs to the plugin instance and is rebuilt in place, so the
 * must-input checks for cost-object configurations read what initCostObjInitFieldMap or
 * initCosObjFieldMap last wrote in that instance.
 */
package kd.macc.cad.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.business.strategy.FilterStrategy;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SelectParams;
import kd.macc.cad.business.strategy.SimpleStrategy;
import kd.macc.cad.business.strategy.TypeSelectStrategy;
import kd.macc.cad.common.constants.CostDimensionConstant;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MultiLangUtils;

/**
 *
 * 基本信息通用编辑插件类
 *
 **/
public class CostCollectConfigBaseEditPlugin extends AbstractBillPlugIn {

    /**
     * Used only by initCosObjFieldMap, to log each dimension key together with the whole
     * costObjNameMap.
     */
    private static final Log logger = LogFactory.getLog(CostCollectConfigBaseEditPlugin.class);

    /**
     * Cost field keys for which clickSourceBillField calls setUnLimitBaseData(true) on the picker
     * strategy.
     */
    protected static final List<String> unLimitFields = new ArrayList<String>(5);// 设置可以不过滤基础数据字段
    /**
     * Field names that initCostBillFieldMap never turns into default cost rows, and that
     * fieldMustInput reports as not required once its earlier rules have not matched.
     */
    protected static final List<String> hideFields = new ArrayList<String>(10);// 源单公共隐藏字段
    /**
     * Extra names that hideFieldsSpecial hides when the cost bill is cad_factnedoutputbill.
     */
    protected static final List<String> facOutHideFields = new ArrayList<String>(10);// 实际产出汇报隐藏字段
    /**
     * Names hidden for app eca with cost bill cad_mfgfeebill, both in hideFieldsSpecial and as not
     * required in fieldMustInput.
     */
    protected static final List<String> mfgFeeHideFields = new ArrayList<String>(10);// 制造费用隐藏字段
    /**
     * Field key to localized caption. addSpecialMustField appends these as rows for
     * cad_factnedoutputbill, and fieldMustInput reports their keys as required for that entity.
     */
    protected static final Map<String, String> facOutMustFields = new HashMap<String, String>(10);// 实际产出汇报特殊必录字段
    /**
     * Dimension key (such as CP or PH) to a single-entry map of cost-object field key to caption.
     * It is read by initCostRuleInfoEntity, initCosObjFieldMap and getObjInfoMustInu.
     */
    protected static final Map<String, Map<String, String>> costObjNameMap = new HashMap<String, Map<String, String>>(
            20);// 成本对象对应名字和字段
    /**
     * Not final, and refilled by initCostObjInitFieldMap and extended by initCosObjFieldMap. Each
     * plugin instance has its own, so another form's dimension never reaches it. The cost-object
     * branches of initFieldEnable and mapEntryFieldDelCheck treat its keys as required.
     * LinkedHashMap keeps insertion order, which fixes the row order when it seeds fieldmapentity.
     */
    protected Map<String, String> costObjInitFieldMap = new LinkedHashMap<String, String>(10);// 成本对象初始映射字段

    static {
        // Each collection is cleared before it is filled, so its contents are exactly the literals
        // listed here.
        unLimitFields.clear();
        unLimitFields.add("costcenter");
        unLimitFields.add("bomversion");
        unLimitFields.add("product");
        unLimitFields.add("workhour");

        hideFields.clear();
        hideFields.add("billno");
        hideFields.add("name");
        hideFields.add("org");
        hideFields.add("accountorg");
        hideFields.add("billstatus");
        hideFields.add("multipartcc");
        hideFields.add("costobject");
        hideFields.add("appnum");
        hideFields.add("biztype");
        hideFields.add("costaccount");

        facOutHideFields.clear();
        facOutHideFields.add("qty");

        mfgFeeHideFields.clear();
        mfgFeeHideFields.add("costaccount");
        mfgFeeHideFields.add("period");
        mfgFeeHideFields.add("allocmold");
        mfgFeeHideFields.add("currency");

        facOutMustFields.clear();
        // Only auxpty is listed, so addSpecialMustField appends exactly one row for
        // cad_factnedoutputbill.
        facOutMustFields.put("auxpty", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]));

        // Every value comes from createMap, so each dimension key names exactly one cost-object
        // field. Callers iterate the inner map but only ever see one entry.
        costObjNameMap.clear();
        costObjNameMap.put("YDDH", createMap("srcbillnumber", ResManager.loadKDString("源单单号", "CostCollectConfigBaseEditPlugin_16", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("YDHH", createMap("srcbillrow", ResManager.loadKDString("源单行号", "CostCollectConfigBaseEditPlugin_17", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("CP", createMap("material", ResManager.loadKDString("产品编码", "CostCollectConfigBaseEditPlugin_18", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("XMH", createMap("projectnumber", ResManager.loadKDString("项目号", "CostCollectConfigBaseEditPlugin_19", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("GZH", createMap("tracknumber", ResManager.loadKDString("跟踪号", "CostCollectConfigBaseEditPlugin_20", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("PZH", createMap("configuredcode", ResManager.loadKDString("配置号", "CostCollectConfigBaseEditPlugin_21", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("SCBH", createMap("producenum", ResManager.loadKDString("生产编号", "CostCollectConfigBaseEditPlugin_22", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("PH", createMap("lot", ResManager.loadKDString("批号", "CostCollectConfigBaseEditPlugin_54", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("WBS", createMap("wbs", ResManager.loadKDString("WBS号", "CostCollectConfigBaseEditPlugin_62", "macc-cad-formplugin", new Object[0])));

    }

    /**
     * Rebuilds fieldmapentity after the source bill changes. It first tries preset cost/source
     * pairs, then fixed rows for five cost bills, and finally preset cost fields matched against
     * the source bill's metadata.
     */
    protected void sourceBillChange() {
        // Any stored data-range filter was built on the previous source bill's fields, so both
        // filter values are cleared before anything else.
        getModel().getDataEntity().set("filter_tag", null);
        getModel().getDataEntity().set("filter", null);
        DynamicObjectCollection costSrcFields;

        // Both ids are read as strings from the referenced objects. Later string comparisons on
        // costBill need it to be non-null once a source bill is set.
        String costBill = getModel().getDataEntity().getString("costbill.id");
        String sourceBill = getModel().getDataEntity().getString("sourcebill.id");

        // With no source bill there is nothing to map: the entry is emptied and nothing is
        // rebuilt.
        if (CadEmptyUtils.isEmpty(sourceBill)) {
            getModel().deleteEntryData("fieldmapentity");
            return;
        }
        // The org's multi-factory flag decides whether manuorg rows go into the fixed layouts
        // below. A missing org counts as not enabled.
        DynamicObject org = (DynamicObject)getModel().getDataEntity().getDynamicObject("org");
        boolean isEnableMultiFactory = false;
        if (org != null) {
            isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        }

        // calmethod and the dimension id choose which presets the service returns, both here and
        // in the cost-field lookup further down.
        String calMethod = getModel().getDataEntity().getString("calmethod");
        Long calcDimension = getModel().getDataEntity().getLong("costcalcdimension.id");

        // eca with calmethod equal to BIZTYPE_CU asks for the BIZTYPE_SW presets under SW_ID
        // instead of its own dimension.
        if (("eca".equals(getView().getFormShowParameter().getAppId())) && (CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod))) {
            // eca标准成本核算维度设置按核算对象时，默认带出生产核算维度下的字段
            costSrcFields = CommonCollConfigService.getPresetCostSourceFields(costBill, sourceBill, CostObjectEnum.BIZTYPE_SW.getValue(), CostDimensionConstant.SW_ID, getView().getFormShowParameter().getAppId());
        } else if ((CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) || ("sca_resourceuse".equals(costBill))) {
            // Any other BIZTYPE_CU case, or cost bill sca_resourceuse, asks for the BIZTYPE_RO
            // presets under RO_ID.
            costSrcFields = CommonCollConfigService.getPresetCostSourceFields(costBill, sourceBill, CostObjectEnum.BIZTYPE_RO.getValue(), CostDimensionConstant.RO_ID, getView().getFormShowParameter().getAppId());
        } else {
            // Otherwise the form's own calmethod and dimension id are passed through unchanged.
            costSrcFields = CommonCollConfigService.getPresetCostSourceFields(costBill, sourceBill, calMethod, calcDimension, getView().getFormShowParameter().getAppId());
        }
        // Old rows are dropped before any row is created, so the entry never mixes the layouts of
        // two selections.
        getModel().deleteEntryData("fieldmapentity");
        // Rows from here on are written in the model's init mode. They are shown by the updateView
        // calls that follow each layout.
        getModel().beginInit();
        // Preset rows carry both the cost and the source side. The cost columns and the formula
        // and source-data columns are locked so the preset pairing stays as delivered.
        if (!CadEmptyUtils.isEmpty(costSrcFields)) {
            for (DynamicObject costSrcField : costSrcFields) {
                int entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", costSrcField.getString("costfieldname"), entryRow);
                getModel().setValue("costfield", costSrcField.getString("costfield"), entryRow);

                // Only the cost side is locked before the source side is written. The source name
                // and key stay editable.
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"costfieldname"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"costfield"});

                getModel().setValue("sourcefieldname", costSrcField.getString("sourcefieldname"), entryRow);
                getModel().setValue("sourcefield", costSrcField.getString("sourcefield"), entryRow);
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"formuladesc"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"formula"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"sourcedata"});
            }
        } else {
            // With no preset, cad_mfgfeebill gets a fixed list. For example, an org with
            // multi-factory and profit centers enabled and a non-voucher source gives six rows:
            // costcenter, manuorg, expenseitem, totalamount, bookdate and profitcenter.
            if (costBill.equals("cad_mfgfeebill")) {
                int entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);

                // manuorg sits between costcenter and expenseitem only when the org has multiple
                // factories.
                if (isEnableMultiFactory) {
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "manuorg", entryRow);
                }
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("费用项目", "CostCollectConfigBaseEditPlugin_24", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "expenseitem", entryRow);

                // A gl_voucher source gets no totalamount row. This matches fieldMustInput, which
                // for that pair requires only costcenter, expenseitem and bookdate.
                if (!sourceBill.equals("gl_voucher")) {
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("费用金额", "CostCollectConfigBaseEditPlugin_25", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "totalamount", entryRow);
                }

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "bookdate", entryRow);

                // A profitcenter row is added when the org exists and has profit centers enabled.
                if (org != null && ProfitCenterHelper.isEnableProfitCenter(org.getLong("id"))) {
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("利润中心", "CostCollectConfigBaseEditPlugin_61", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "profitcenter", entryRow);
                }

                // Each fixed layout redraws and leaves here. The source side of these rows stays
                // empty for the user to pick.
                getModel().endInit();
                getView().updateView();
                return;
            }
            // sca_diycostdriver gets bookdate, costcenter, entryentity.entryqty and an optional
            // manuorg row. It then gets entry fields chosen by the selected cost driver's
            // allocclass.
            if (costBill.equals("sca_diycostdriver")) {
                int entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "bookdate", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("单据体.数值", "CostCollectConfigBaseEditPlugin_42", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "entryentity.entryqty", entryRow);

                if (isEnableMultiFactory) {
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "manuorg", entryRow);
                }
                // Without a selected costdriver only the base rows above are added.
                DynamicObject costDriver = (DynamicObject)getModel().getDataEntity().getDynamicObject("costdriver");
                if (costDriver != null) {
                    String allocClass = costDriver.getString("allocclass");
                    // Values other than the four cases add nothing. A null allocclass would make
                    // this String switch throw a NullPointerException.
                    switch (allocClass){
                        case "MATERIAL":
                            entryRow = getModel().createNewEntryRow("fieldmapentity");
                            getModel().setValue("costfieldname", ResManager.loadKDString("物料编码", "CostCollectConfigBaseEditPlugin_55", "macc-cad-formplugin", new Object[0]), entryRow);
                            getModel().setValue("costfield", "entryentity.matnum", entryRow);

                            entryRow = getModel().createNewEntryRow("fieldmapentity");
                            getModel().setValue("costfieldname", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]), entryRow);
                            getModel().setValue("costfield", "entryentity.matauxpty", entryRow);
                            // Only when the current app number is sca do MATERIAL drivers also get
                            // the configuredcode and tracknumber entry rows.
                            if ("sca".equals(AppIdHelper.getCurAppNum(getView()))) {
                                entryRow = getModel().createNewEntryRow("fieldmapentity");
                                getModel().setValue("costfieldname", ResManager.loadKDString("配置号", "CostCollectConfigBaseEditPlugin_21", "macc-cad-formplugin", new Object[0]), entryRow);
                                getModel().setValue("costfield", "entryentity.configuredcode", entryRow);

                                entryRow = getModel().createNewEntryRow("fieldmapentity");
                                getModel().setValue("costfieldname", ResManager.loadKDString("跟踪号", "CostCollectConfigBaseEditPlugin_20", "macc-cad-formplugin", new Object[0]), entryRow);
                                getModel().setValue("costfield", "entryentity.tracknumber", entryRow);
                            }
                            break;
                        // COSTOBJECT drivers map the benefiting cost center, cost object, product
                        // and auxiliary property of the entry.
                        case "COSTOBJECT":
                            entryRow = getModel().createNewEntryRow("fieldmapentity");
                            getModel().setValue("costfieldname", ResManager.loadKDString("受益成本中心", "CostCollectConfigBaseEditPlugin_43", "macc-cad-formplugin", new Object[0]), entryRow);
                            getModel().setValue("costfield", "entryentity.benefcostcenter", entryRow);

                            entryRow = getModel().createNewEntryRow("fieldmapentity");
                            getModel().setValue("costfieldname", ResManager.loadKDString("成本核算对象", "CostCollectConfigBaseEditPlugin_45", "macc-cad-formplugin", new Object[0]), entryRow);
                            getModel().setValue("costfield", "entryentity.costobject", entryRow);

                            entryRow = getModel().createNewEntryRow("fieldmapentity");
                            getModel().setValue("costfieldname", ResManager.loadKDString("产品", "CostCollectConfigBaseEditPlugin_46", "macc-cad-formplugin", new Object[0]), entryRow);
                            getModel().setValue("costfield", "entryentity.material", entryRow);

                            entryRow = getModel().createNewEntryRow("fieldmapentity");
                            getModel().setValue("costfieldname", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]), entryRow);
                            getModel().setValue("costfield", "entryentity.auxpty", entryRow);
                            break;
                        case "MATERIALGROUP":
                            entryRow = getModel().createNewEntryRow("fieldmapentity");
                            getModel().setValue("costfieldname", ResManager.loadKDString("物料分类", "CostCollectConfigBaseEditPlugin_47", "macc-cad-formplugin", new Object[0]), entryRow);
                            getModel().setValue("costfield", "entryentity.materialgroup", entryRow);
                            break;
                        case "COSTCENTER":
                            entryRow = getModel().createNewEntryRow("fieldmapentity");
                            getModel().setValue("costfieldname", ResManager.loadKDString("受益成本中心", "CostCollectConfigBaseEditPlugin_43", "macc-cad-formplugin", new Object[0]), entryRow);
                            getModel().setValue("costfield", "entryentity.benefcostcenter", entryRow);
                            break;
                    }
                }
                getModel().endInit();
                getView().updateView();
                return;
            }
            // sca_workqtycollec reuses the bookdate caption resource for its date row but stores
            // bizdate as the key.
            if (costBill.equals("sca_workqtycollec")) {
                int entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "bizdate", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("单据体.受益成本中心", "CostCollectConfigBaseEditPlugin_48", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "entryentity.benefcostcenter", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("单据体.数值", "CostCollectConfigBaseEditPlugin_42", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "entryentity.entryqty", entryRow);

                if (isEnableMultiFactory) {
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "manuorg", entryRow);
                }

                getModel().endInit();
                getView().updateView();
                return;
            }
            // cad_plannedoutputbill gets a fixed set of eight header fields, with no rows that
            // depend on the org.
            if (costBill.equals("cad_plannedoutputbill")) {
                int entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "bizdate", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("源单投产日期", "CostCollectConfigBaseEditPlugin_49", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "srctransmittime", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("计划完工日期", "CostCollectConfigBaseEditPlugin_50", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "planneddate", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("产品编码", "CostCollectConfigBaseEditPlugin_18", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "material", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "auxpty", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("基本数量", "CostCollectConfigBaseEditPlugin_51", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "qty", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("基本单位", "CostCollectConfigBaseEditPlugin_52", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "baseunit", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("关闭时间", "CostCollectConfigBaseEditPlugin_53", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "closedatetime", entryRow);

                getModel().endInit();
                getView().updateView();
                return;
            }
            // cad_planresource gets costcenter, an optional manuorg, then bizdate, resource,
            // resourceunit, qty and period, in that order.
            if (costBill.equals("cad_planresource")) {
                int entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);

                if (isEnableMultiFactory) {
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "manuorg", entryRow);
                }

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("计划日期", "CostCollectConfigBaseEditPlugin_60", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "bizdate", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("资源", "CostCollectConfigBaseEditPlugin_57", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "resource", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("工时单位", "CostCollectConfigBaseEditPlugin_58", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "resourceunit", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("基本数量", "CostCollectConfigBaseEditPlugin_51", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "qty", entryRow);

                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("核算期间", "CostCollectConfigBaseEditPlugin_56", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "period", entryRow);

                getModel().endInit();
                getView().updateView();
                return;
            }
            // For any other cost bill, preset cost fields (key to caption) are fetched with the
            // same app and calmethod choice as above. The first two branches pass a null dimension
            // id.
            Map<String, String> presetCostFielddMap = null;
            if (("eca".equals(getView().getFormShowParameter().getAppId())) && (CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod))) {
                presetCostFielddMap = CommonCollConfigService.getPresetCostFields(costBill, CostObjectEnum.BIZTYPE_SW.getValue(), null,
                        getView().getFormShowParameter().getAppId());
            } else if ((CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) || ("sca_resourceuse".equals(costBill))) {
                presetCostFielddMap = CommonCollConfigService.getPresetCostFields(costBill, CostObjectEnum.BIZTYPE_RO.getValue(), null,
                        getView().getFormShowParameter().getAppId());
            } else {
                presetCostFielddMap = CommonCollConfigService.getPresetCostFields(costBill, calMethod, calcDimension,
                        getView().getFormShowParameter().getAppId());
            }

            // An empty preset map ends the rebuild here unless the current app number is eca or
            // pct.
            if ((CadEmptyUtils.isEmpty(presetCostFielddMap))&&(!"eca".equals(AppIdHelper.getCurAppNum(getView())))&&(!"pct".equals(AppIdHelper.getCurAppNum(getView())))) {
                getModel().endInit();
                return;
            }

            // The cost bill supplies the target property of each row. The source bill supplies
            // candidate fields and its entity keys.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(costBill);
            MainEntityType srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);

            // Entity keys of the source bill, header and entries. A candidate equal to one of
            // these keys is an entity rather than a field and is never written as a source field.
            Map<String, EntityType> allEntities = srcMainEntityType.getAllEntities();
            // Rows are created in the preset map's iteration order.
            Iterator<Map.Entry<String, String>> presetCostFieldIterator = presetCostFielddMap.entrySet().iterator();
            while (presetCostFieldIterator.hasNext()) {
                Map.Entry<String, String> presetCostField = presetCostFieldIterator.next();
                int entryRow = getModel().createNewEntryRow("fieldmapentity");
                String costfieldname = presetCostField.getValue();
                // Outside zh_CN the preset caption is replaced by a localized one. This happens
                // only when the model's costBill value is a DynamicObject with a number and the
                // field key is not blank.
                String langName = RequestContext.get().getLang().name();
                if (!"zh_CN".equals(langName)) {
                    String  costfieldnumber = presetCostField.getKey();
                    IDataModel model = getModel();
                    Object sourceBillObj = model.getValue("costBill");
                    String sourceBillNumber = sourceBillObj instanceof DynamicObject ? ((DynamicObject) sourceBillObj).getString("number") : "";
                    MainEntityType sourceBillDt =  "".equals(sourceBillNumber) ? null : EntityMetadataCache.getDataEntityType(sourceBillNumber);
                    if (sourceBillDt != null && StringUtils.isNotBlank(costfieldnumber)) {
                        costfieldname = MultiLangUtils.getEntityKeyWithLang(langName, sourceBillDt, costfieldnumber);
                    }
                }
                // The cost side is written with the possibly localized caption and the preset key.
                getModel().setValue("costfieldname", costfieldname, entryRow);
                getModel().setValue("costfield", presetCostField.getKey(), entryRow);

                // The cost side and the formula and source-data columns are locked. Only the
                // source side stays editable.
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"costfieldname"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"costfield"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"formuladesc"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"formula"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"sourcedata"});

                // A row with an empty key keeps its cost side but gets no source suggestion.
                String costField = (String)presetCostField.getKey();
                if (CadEmptyUtils.isEmpty(costField)) {
                    continue;
                }
                // Only the last dotted segment is matched. For example, "entryentity.material" is
                // looked up as material on both bills.
                String[] split = costField.split("\\.");

                String fieldStr = split.length == 1 ? split[0] : split[split.length - 1];
                // 目的单据字段属性
                IDataEntityProperty property = mainEntityType.findProperty(fieldStr);
                // The target property feeds a TypeSelectStrategy, and MetaHelper builds the source
                // bill's field tree under that strategy.
                TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
                MetaHelper metaHelper = new MetaHelper(typeSelectStrategy, sourceBill);
                // 树
                TreeNode treeNode = metaHelper.buildTree();
                // 单节点
                TreeNode singleLeafNode = getSingleLeafNode(treeNode);
                // If the tree narrows to exactly one leaf, that leaf's text and id become the
                // suggested source caption and key.
                if (singleLeafNode != null) {
                    String textName = singleLeafNode.getText();
                    String text = singleLeafNode.getId();
                    // The suggestion is dropped when the leaf id equals an entity key of the
                    // source bill.
                    if (!allEntities.containsKey(text)) {
                        getModel().setValue("sourcefieldname", textName, entryRow);
                        getModel().setValue("sourcefield", text, entryRow);
                    }
                } else {
                    // 源名称 无ID字段
                    IDataEntityProperty srcProperty = srcMainEntityType.findProperty(fieldStr);
                    // Otherwise a same-named property on the source bill is tried. A missing
                    // property, or one with an empty alias, gets no suggestion.
                    if ((srcProperty == null) || (CadEmptyUtils.isEmpty(srcProperty.getAlias()))) {
                        continue;
                    }
                    // 源基础资料 目的也基础
                    if ((property instanceof BasedataProp) && ((srcProperty instanceof BasedataProp))) {

                        // Two base-data fields match only when they point at the same base entity.
                        // A null target base entity never matches.
                        String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                        String srcBaseEntityId = ((BasedataProp)srcProperty).getBaseEntityId();

                        // Matching base-data fields are written as a dotted caption and key, using
                        // the entity prefix for entry properties.
                        if ((baseEntityId != null) && (baseEntityId.equals(srcBaseEntityId))) {
                            String textName = buildPropFullCaptionName(srcProperty);
                            String text = buildPropFullCaptionField(srcProperty);
                            if (!allEntities.containsKey(text)) {
                                getModel().setValue("sourcefieldname", textName, entryRow);
                                getModel().setValue("sourcefield", text, entryRow);
                            }
                        }
                    } else if ((srcProperty != null) && (property.getPropertyType().equals(srcProperty.getPropertyType()))) {
                        String textName = buildPropFullCaptionName(srcProperty);
                        String text = buildPropFullCaptionField(srcProperty);
                        if (!allEntities.containsKey(text)) {
                            getModel().setValue("sourcefieldname", textName, entryRow);
                            getModel().setValue("sourcefield", text, entryRow);
                        }
                    }
                }
            }
        }

        // Closes the init bracket opened before the rows were created, then redraws the whole
        // view.
        getModel().endInit();
        getView().updateView();
    }

    /**
     * Walks down while a node has exactly one child and returns the first node whose child list is
     * null. It returns null as soon as a node has zero or several children. For example, root →
     * one child → node with null children returns that last node, while a root with two children
     * returns null.
     */
    private TreeNode getSingleLeafNode(TreeNode treeNode) {
        if (treeNode == null) {
            return treeNode;
        }

        // Only a null child list marks a leaf. An empty list falls through to the null result
        // because its size is not 1.
        if (treeNode.getChildren() == null) {
            return treeNode;
        }
        if (treeNode.getChildren().size() == 1) {
            return getSingleLeafNode((TreeNode)treeNode.getChildren().get(0));
        }

        return null;
    }

    /**
     * Builds a dotted display caption for a property. For example, qty on an entry shown as E,
     * with caption Q, gives "E.Q", while a header property gives just its caption.
     */
    protected String buildPropFullCaptionName(IDataEntityProperty property) {
        List<String> captions = new ArrayList<String>();

        // Any parent that is not a MainEntityType is cast to EntityType. A missing entity display
        // name adds an empty segment, which still leaves the joining dot.
        IDataEntityType parentType = property.getParent();
        if (!(parentType instanceof MainEntityType)) {
            LocaleString displayCaption = ((EntityType)parentType).getDisplayName();// 实体标识
            captions.add(displayCaption == null ? "" : displayCaption.toString());
        }

        // A DynamicProperty without a display name, and any other property, falls back to the
        // property name.
        if (property instanceof DynamicProperty) {
            LocaleString displayCaption = ((DynamicProperty)property).getDisplayName();// 字段标识
            captions.add(displayCaption == null ? property.getName() : displayCaption.toString());
        } else {
            captions.add(property.getName());
        }

        // Segments are joined with "." so the result lines up segment for segment with
        // buildPropFullCaptionField.
        return StringUtils.join(captions.toArray(), ".");
    }

    /**
     * Key counterpart of buildPropFullCaptionName. Entry properties become extendName.name, such
     * as "entryentity.qty", and header properties keep their bare name.
     */
    protected String buildPropFullCaptionField(IDataEntityProperty property) {
        IDataEntityType parentType = property.getParent();
        String name = property.getName();
        // The parent's extend name is used as the prefix, which is the same form as the dotted
        // keys elsewhere that are split on "." and matched on their last segment.
        if (!(parentType instanceof MainEntityType)) {
            String extendName = property.getParent().getExtendName();
            return extendName + "." + name;
        } else {
            return name;
        }
    }

    /**
     * Gathers the values already stored in column field of entry entity and hands them to
     * FilterStrategy for the picker.
     */
    protected IColsSelectStrategy buildTargetObjSelectStrategy(String field, String entity) {
        List<String> existCols = new ArrayList<String>(16);
        // Blank cells are skipped. For example, rows holding "entryentity.qty" and "costcenter"
        // give [qty, costcenter].
        DynamicObjectCollection fieldMap = getModel().getEntryEntity(entity);
        for (DynamicObject colMap : fieldMap) {
            String selectField = colMap.getString(field);
            if (StringUtils.isNotEmpty(selectField)) {
                String[] splitKey = selectField.split("\\.");
                // Dotted values are cut to their last segment, the same form the picker's tree
                // keys are matched on elsewhere.
                if (splitKey.length > 1) {
                    selectField = splitKey[splitKey.length - 1];
                }
                existCols.add(selectField);
            }
        }
        return new FilterStrategy(existCols);
    }

    /**
     * 准备参入表单参数
     */
    protected FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        // The picker form receives the SelectParams map as custom parameters and reports back
        // through callBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_colstree_select");
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        // Always modal, so the close callback fires before the user returns to this form.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        return showParameter;
    }

    /**
     * Expects the picker's return data as a JSON array string.
     */
    protected JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        try {
            // A parse failure, or a return value that is not a String (the cast sits inside the
            // try), ends in a KDBizException carrying the error message and the raw data.
            return JSON.parseArray((String)data);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s， 参数：%2$s。", "CostCollectConfigBaseEditPlugin_40", "macc-cad-formplugin",

                new Object[0]),
                ex.getMessage(), data));
        }
    }

    /**
     * 展示列表树选择列页面
     */
    protected void showColsTreePage(IFormView view, final String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeBack,
            String caption) {
        // A null strategy becomes SimpleStrategy, which clickSrcFieldId relies on to offer the
        // source bill's fields without a type filter.
        IColsSelectStrategy selectStrategy = strategy;
        if (strategy == null) {
            selectStrategy = new SimpleStrategy();
        }
        SelectParams params = new SelectParams();
        // The metadata tree of entityNumber is built under the strategy and sent as JSON in the
        // jsonTree parameter.
        MetaHelper metaHelper = new MetaHelper(selectStrategy, entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);

        FormShowParameter fp = readyColsTreePage(params, closeBack);
        // An empty caption leaves the picker form's own caption in place.
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        view.showForm(fp);
    }

    // save datarange
    protected void dataRangeSave() {
        // Serializes the filter grid's current condition to JSON and stores it in filter_tag.
        // sourceBillChange clears this value whenever the source bill changes.
        FilterGrid filterGrid = (FilterGrid)getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        getModel().getDataEntity().set("filter_tag", filterString);
    }

    // get filtergrid
    protected void filterDataRange() {
        // Points the filter grid at the source bill's metadata.
        DynamicObject sourceBill = (DynamicObject)getModel().getDataEntity().getDynamicObject("sourcebill");

        MainEntityType srcMainType;
        if (sourceBill == null) {
            srcMainType = null;
        } else {
            String srcEntityTypeNumber = sourceBill.getString("number");
            srcMainType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
        }

        // The grid is enabled first, then disabled again when there is no source bill, so it never
        // stays disabled from an earlier state once a bill is chosen.
        getView().setEnable(Boolean.TRUE, new String[] {"filtergrid"});

        if (srcMainType == null) {
            getView().setEnable(Boolean.FALSE, new String[] {"filtergrid"});
        } else {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
            // Columns with no type, or with type user, are dropped from the grid's choices.
            List<Map<String, Object>> newCols = (List)cols.stream().filter(m -> {
                return (m.get("type") != null) && (!m.get("type").toString().equals("user"));
            }).collect(Collectors.toList());

            FilterGrid filtergrid = (FilterGrid)getView().getControl("filtergrid");
            // The grid's entity number is the source bill's main entity name, matching the
            // metadata its columns came from.
            filtergrid.setEntityNumber(srcMainType.getName());
            filtergrid.setFilterColumns(newCols);
        }

    }

    /**
     * @Description : 清除成本字段
     */
    protected void clearCostOrSourceField(PropertyChangedArgs e, String proName) {
        // For each changed row, the source side (caption, key and formula text) is cleared. When
        // proName is costfieldname the row's cost side is cleared too.
        getModel().beginInit();
        ChangeData[] data = e.getChangeSet();
        int rowIndex;
        for (ChangeData changeData : data) {
            rowIndex = changeData.getRowIndex();
            // Only a change of the cost caption resets the cost key as well. A change elsewhere
            // keeps the cost side.
            if ("costfieldname".equals(proName)) {
                getModel().setValue("costfieldname", null, rowIndex);
                getModel().setValue("costfield", null, rowIndex);
                getView().updateView("costfieldname", rowIndex);
                getView().updateView("costfield", rowIndex);
            }
            // Cells are set in init mode and each one is redrawn individually for its row.
            getModel().setValue("sourcefieldname", null, rowIndex);
            getModel().setValue("formuladesc", null, rowIndex);
            getModel().setValue("sourcefield", null, rowIndex);
            getView().updateView("sourcefieldname", rowIndex);
            getView().updateView("formuladesc", rowIndex);
            getView().updateView("sourcefield", rowIndex);
        }

        getModel().endInit();
    }

    /**
     * 成本核算对象规则 源字段置空
     */
    protected void clearCostObjField(PropertyChangedArgs e, String proName) {
        // Same pattern for costruleinfoentity: the source-bill caption and key are always cleared,
        // and the cost-object caption and key too when proName is costobjname.
        getModel().beginInit();
        ChangeData[] data = e.getChangeSet();
        int rowIndex;
        for (ChangeData changeData : data) {
            rowIndex = changeData.getRowIndex();
            if ("costobjname".equals(proName)) {
                getModel().setValue("costobjname", null, rowIndex);
                getModel().setValue("costobjfield", null, rowIndex);
                getView().updateView("costobjname", rowIndex);
                getView().updateView("costobjfield", rowIndex);
            }
            getModel().setValue("srcbillname", null, rowIndex);
            getModel().setValue("srcbillfield", null, rowIndex);
            getView().updateView("srcbillname", rowIndex);
            getView().updateView("srcbillfield", rowIndex);
        }

        getModel().endInit();
    }

    /**
     * @Description : 点击源单字段弹出树
     */
    protected void clickSrcBillNameField() {
        // Opens the source-bill field picker for the current cost-object rule row, typed by that
        // row's cost-object field. Results return with action id srcFieldNameCol.
        IDataModel model = getModel();

        DynamicObject sourceBill = (DynamicObject)model.getValue("sourcebill");
        if (sourceBill == null) {
            String tips = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "CostCollectConfigBaseEditPlugin_1", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }
        String sourceBillNumber = sourceBill.getString("number");
        String costObjNumber = "cad_costobject";
        // The cost-object entity is pct_costobject when appnum is pct and cad_costobject
        // otherwise.
        if ("pct".equals(getModel().getValue("appnum"))) {
            costObjNumber = "pct_costobject";
        }

        // Works on the entry's current row. An empty costobjfield there stops with a tip instead
        // of opening the picker.
        int index = model.getEntryCurrentRowIndex("costruleinfoentity");
        String prop = (String)model.getValue("costobjfield", index);
        if (StringUtils.isEmpty(prop)) {
            String message = ResManager.loadKDString("当前行成本核算对象字段名称为空，请先选择成本核算对象字段。", "CostCollectConfigBaseEditPlugin_2", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(message);
            return;
        }

        // 目的单据字段名称
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(costObjNumber);
        // Dotted keys are cut to their last segment before the property lookup on the cost-object
        // entity.
        String[] props = prop.split("\\.");
        if (props.length > 1) {
            prop = props[(props.length - 1)];
        }
        // The found property drives the TypeSelectStrategy, and its localized display name goes
        // into the picker caption.
        IDataEntityProperty property = dataEntityType.findProperty(prop);
        TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
        // 特殊字段处理
        setUnLimitField(typeSelectStrategy);

        String caption = String.format(ResManager.loadKDString("请选择“%s”的映射字段。", "CostCollectConfigBaseEditPlugin_3", "macc-cad-formplugin", new Object[0]),
            property.getDisplayName().getLocaleValue());

        showColsTreePage(getView(), sourceBillNumber, typeSelectStrategy, new CloseCallBack(this, "srcFieldNameCol"), caption);
    }

    /**
     * Names an extra field on the strategy for two cost-bill cases. Other cost bills leave the
     * strategy untouched.
     */
    private void setUnLimitField(TypeSelectStrategy typeSelectStrategy) {
        String costId = getModel().getDataEntity().getString("costbill.id");
        // For aca or sca matusecollect fed by one of the six listed im_mdc source bills,
        // manuentryid is named as the unlimited field.
        if ("aca_matusecollect".equals(costId) || "sca_matusecollect".equals(costId)) {
            String sourceId = getModel().getDataEntity().getString("sourcebill.id");
            // 来源为生产/委外领退料单据
            if ("im_mdc_mftproorder".equals(sourceId) || "im_mdc_mftfeedorder".equals(sourceId)
                || "im_mdc_mftreturnorder".equals(sourceId) || "im_mdc_omoutbill".equals(sourceId)
                || "im_mdc_omreturnbill".equals(sourceId) || "im_mdc_omfeedbill".equals(sourceId)) {
                typeSelectStrategy.setUnLimitFieldName("manuentryid");
            }
        }
        // 资源耗用
        if ("sca_resourceuse".equals(costId)) {
            // For sca_resourceuse, manufactureentryid is named regardless of the source bill.
            typeSelectStrategy.setUnLimitFieldName("manufactureentryid");
        }
    }

    /**
     * @Description : 点击成本字段弹出树
     */
    protected void clickSourceBillField() {
        // Opens the source-bill field picker for the current fieldmapentity row, typed by that
        // row's cost field. Results return with action id billFieldNameCol.
        IDataModel model = getModel();

        DynamicObject sourceBill = (DynamicObject)model.getValue("sourcebill");
        if (sourceBill == null) {
            String tips = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "CostCollectConfigBaseEditPlugin_1", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }
        String sourceBillNumber = sourceBill.getString("number");
        DynamicObject costBillObj = (DynamicObject)model.getValue("costbill");
        String costBillObjType = costBillObj.getString("number");
        // Works on the current row. Its cost field decides the strategy and its source value feeds
        // the existing-field set.
        int index = model.getEntryCurrentRowIndex("fieldmapentity");
        String prop = (String)model.getValue("costfield", index);
        // The row's source value can hold several comma-separated keys.
        String existFieldStr = (String)model.getValue("sourcefield", index);
        // 存在的字段,去除已存在的字段，不包括当前编辑行
        Set<String> existFields = new HashSet<>(10);

        // Only for costcenter, or entryentity.profitcenter on sca/aca matusecollect, are the row's
        // existing keys collected.
        if (("costcenter".equals(prop) || (("sca_matusecollect".equals(costBillObjType)|| "aca_matusecollect".equals(costBillObjType)) && "entryentity.profitcenter".equals(prop))) && !CadEmptyUtils.isEmpty(existFieldStr)) {
            // Each dotted key adds its second segment and each plain key is added as is. For
            // example, "entryentity.costcenter,costcenter2" gives {costcenter, costcenter2}.
            String[] splitFields = existFieldStr.split(",");
            for (String field : splitFields) {
                if (!CadEmptyUtils.isEmpty(field)) {
                    if (field.contains(".")) {
                        String[] split = field.split("\\.");
                        existFields.add(split[1]);
                    } else {
                        existFields.add(field);
                    }
                }
            }
        }

        // An empty cost field stops here with a tip, after the parsing above, so nothing opens.
        if (StringUtils.isEmpty(prop)) {
            String message = ResManager.loadKDString("当前行成本单据字段名称为空，请先选择成本单据字段名称。", "CostCollectConfigBaseEditPlugin_4", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(message);
            return;
        }

        // 目的单据字段名称
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(costBillObjType);
        // The lookup on the cost bill uses only the last dotted segment.
        String[] props = prop.split("\\.");
        if (props.length > 1) {
            prop = props[(props.length - 1)];
        }
        IDataEntityProperty property = dataEntityType.findProperty(prop);
        TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
        // 特殊字段处理
        if (unLimitFields.contains(prop)) {
            // Cost fields in unLimitFields lift the base-data restriction on the strategy.
            typeSelectStrategy.setUnLimitBaseData(true);
        }

        // matnum additionally names material as the unlimited field.
        if ((prop != null) && (prop.equals("matnum"))) {
            typeSelectStrategy.setUnLimitFieldName("material");
        }

        // For a gl_voucher source and a base-data target, the account views on this configuration
        // decide whether assgrp becomes the unlimited field.
        if ((sourceBillNumber.equals("gl_voucher")) && ((property instanceof BasedataProp))) {
            // 如果是核算辅助项,特殊字段进行处理
            Set<Long> accountViewIds = new HashSet<>(16);
            // Each accountviews row contributes the id of its fbasedataid object.
            DynamicObjectCollection collection = model.getDataEntity().getDynamicObjectCollection("accountviews");
            for (DynamicObject dynamicObject : collection) {
                accountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            Set<String> entityNumSet = new HashSet<>(16);
            // The ids feed an "in" filter on bd_accountview.
            QFilter accFilter = new QFilter("id", "in", accountViewIds);
            // Reads the value type and value-source number of every check item on those account
            // views.
            DataSet viewAsstactitemDs = QueryServiceHelper.queryDataSet("getAccountViewAsstactitem", "bd_accountview",
                "checkitementry.asstactitem.valuetype as valuetype," + "checkitementry.asstactitem.valuesource.number AS entityNum", new QFilter[] {accFilter}, null);
            viewAsstactitemDs.forEach(s -> {
                String valueType = s.getString("valuetype");
                // Value type 2 is recorded as bos_assistantdata_detail. Any other type records the
                // value source's entity number.
                if ("2".equals(valueType)) {
                    entityNumSet.add("bos_assistantdata_detail");
                } else {
                    entityNumSet.add(s.getString("entityNum"));
                }
            });
            viewAsstactitemDs.close();
            // If the target field's base entity is in that set, assgrp is named as the unlimited
            // field.
            if (entityNumSet.contains(((BasedataProp)property).getBaseEntityId())) {
                typeSelectStrategy.setUnLimitFieldName("assgrp");
            }
        }

        String caption = String.format(ResManager.loadKDString("请选择“%s”的映射字段。", "CostCollectConfigBaseEditPlugin_3", "macc-cad-formplugin", new Object[0]),
            property.getDisplayName().getLocaleValue());

        SelectParams params = new SelectParams();

        // The tree is built here rather than through showColsTreePage because the existing-field
        // set has to be given to MetaHelper before the tree is serialized.
        MetaHelper metaHelper = new MetaHelper(typeSelectStrategy, sourceBillNumber);
        // The set is empty unless one of the cost-field cases above filled it.
        metaHelper.setExistFields(existFields);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = readyColsTreePage(params, new CloseCallBack(this, "billFieldNameCol"));
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        getView().showForm(fp);
    }

    /**
     * @Description : 点击源单id字段弹出树
     */
    protected void clickSrcFieldId() {
        // Lets the user pick any field of the source bill, since showColsTreePage receives a null
        // strategy. Results return with action id srcFieldIdNameCol.
        IDataModel model = getModel();

        DynamicObject sourceBill = (DynamicObject)model.getValue("sourcebill");
        if (sourceBill == null) {
            String tips = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "CostCollectConfigBaseEditPlugin_1", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }
        String sourceBillNumber = sourceBill.getString("number");
        String caption = String.format(ResManager.loadKDString("请选择来源单据ID字段", "CostCollectConfigBaseEditPlugin_5", "macc-cad-formplugin", new Object[0]));
        showColsTreePage(getView(), sourceBillNumber, null, new CloseCallBack(this, "srcFieldIdNameCol"), caption);
    }

    /**
     * @Description : 点击成本单据字段弹出树
     */
    protected void clickCostBillField() {
        // Picks a cost field from the cost bill's metadata, passing the keys already used in
        // fieldmapentity to the strategy. Results return with action id costFieldNameCol.
        IDataModel model = getModel();
        DynamicObject costBill = (DynamicObject)model.getValue("costbill");
        if (costBill == null) {
            String tips = ResManager.loadKDString("成本单据为空，请先选择成本单据。", "CostCollectConfigBaseEditPlugin_6", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }
        String caption = String.format(ResManager.loadKDString("请选择“%s”字段。", "CostCollectConfigBaseEditPlugin_7", "macc-cad-formplugin", new Object[0]),
            costBill.getString("name"));
        // The caption embeds the cost bill's name, and the tree comes from its number.
        showColsTreePage(getView(), costBill.getString("number"), buildTargetObjSelectStrategy("costfield", "fieldmapentity"),
                new CloseCallBack(this, "costFieldNameCol"), caption);
    }

    /**
     * Picks a cost-object field, passing the keys already used in costruleinfoentity to the
     * strategy. Results return with action id costObjFieldNameCol.
     */
    protected void clickCostObjNameField() {
        // 选择 成本核算对象字段
        String caption = ResManager.loadKDString("请选择成本核算对象。", "CostCollectConfigBaseEditPlugin_8", "macc-cad-formplugin", new Object[0]);
        // Under appnum pct the tree comes from pct_costobject, otherwise from cad_costobject.
        if("pct".equals(getModel().getValue("appnum"))){
            showColsTreePage(getView(), "pct_costobject", buildTargetObjSelectStrategy("costobjfield", "costruleinfoentity"),
                    new CloseCallBack(this, "costObjFieldNameCol"), caption);
            return ;
        }
        showColsTreePage(getView(), "cad_costobject", buildTargetObjSelectStrategy("costobjfield", "costruleinfoentity"),
                new CloseCallBack(this, "costObjFieldNameCol"), caption);
    }

    /**
     * 成本核算维度变更 刷新成本核算对象规则相关业务数据
     */
    protected void costDimensionChange() {
        // Rebuilds the cost-object rules when the calculation dimension changes. Cost-object
        // configurations and cad_planresource keep their rule grid unchanged.
        getModel().beginInit();
        String costBillId = getModel().getDataEntity().getString("costbill.id");

        // 成本集配置 核算对象 成本核算对象规则不动态显示
        if (!isCosObjConfig() && !"cad_planresource".equals(costBillId)) {
            initCostRuleInfoEntity();
        }

        // Only the rule grid is redrawn. fieldmapentity is not touched here.
        getModel().endInit();
        getView().updateView("costruleinfoentity");
    }

    /**
     * Seeds fieldmapentity for cost-object configurations.
     */
    private void initCosObjFieldMap() {
        // Refills costObjInitFieldMap for the current dimension before it is extended
        // below.
        initCostObjInitFieldMap();
        // Dimension keys from parseDimenSion, main dimension first.
        List<String> list = parseDimenSion();
        Map<String, String> map ;
        // Old rows go before the new rows are created.
        getModel().deleteEntryData("fieldmapentity");
        for (String key : list) {
            logger.info("initCosObjFieldMap key costObjNameMap,key==>{},costObjNameMap==>{}", key, costObjNameMap);
            // 属于初始
            map = costObjNameMap.get(key);
            // Keys without a costObjNameMap entry add nothing.
            if (map == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // A field already in the map is kept, and srcbillrow is never added. For example,
                // with keys [CP, GZH], material is already present from CP, so only tracknumber is
                // added. These additions stay in the instance's map and later count as required
                // in initFieldEnable.
                if ((costObjInitFieldMap.get(entry.getKey()) != null) || ("srcbillrow".equals(entry.getKey()))) {
                    continue;
                }
                costObjInitFieldMap.put(entry.getKey(), entry.getValue());
            }
        }

        // Defaults to the derived map.
        Map<String, String> costFiledMap = costObjInitFieldMap;

        String costBill = getModel().getDataEntity().getString("costbill.id");
        String calmethod = getModel().getDataEntity().getString("calmethod");
        Long calcDimension = getModel().getDataEntity().getLong("costcalcdimension.id");
        // The service is asked with the form's own calmethod and dimension, without the eca/RO
        // overrides used in sourceBillChange.
        Map<String, String> presetCostFiledMap =
            CommonCollConfigService.getPresetCostFields(costBill, calmethod, calcDimension, getView().getFormShowParameter().getAppId());

        // 预置成本 字段名称
        if (!CadEmptyUtils.isEmpty(presetCostFiledMap)) {
            // Non-empty presets replace the derived map for row creation only. The instance's map
            // keeps its derived keys.
            costFiledMap = presetCostFiledMap;
        }
        // cost field
        for (Map.Entry<String, String> entry : costFiledMap.entrySet()) {
            // One locked row per entry, in map order, with the formula and source-data columns
            // locked by setFieldEnable.
            int row = getModel().createNewEntryRow("fieldmapentity");
            getModel().setValue("costfield", entry.getKey(), row);
            getModel().setValue("costfieldname", entry.getValue(), row);
            // setfield enable
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});

            setFieldEnable(row);
        }
    }

    /**
     * Rebuilds costruleinfoentity from the dimension keys, then fills the source-bill columns from
     * the service's preset rule fields, matched by costobjfield.
     */
    private void initCostRuleInfoEntity() {

        // All existing rule rows, including any edited ones, are discarded.
        getModel().deleteEntryData("costruleinfoentity");
        String calMethod = getModel().getDataEntity().getString("calmethod");
        String costBill = getModel().getDataEntity().getString("costbill.id");
        String sourceBill = getModel().getDataEntity().getString("sourcebill.id");
        Long calcDimension = getModel().getDataEntity().getLong("costcalcdimension.id");

        // map的value是数组，依次为源单字段、源单字段名称
        Map<String, Object[]> costSrcRuleFieldsMap = CommonCollConfigService.getPresetCostObjectRuleFields(costBill, sourceBill, calMethod,
                calcDimension, getView().getFormShowParameter().getAppId());

        // Keys are handled in order, and the first matching branch ends that key's handling.
        List<String> list = parseDimenSion();
        boolean isProduct = false;

        // 成本核算对象
        int row;
        for (String key : list) {
            // CP only raises the flag here. It still falls through to the branches below for its
            // own row.
            if ("CP".equals(key)) {
                isProduct = true;
            }
            // YDHH under calmethod RO maps to probill instead of the srcbillrow entry in
            // costObjNameMap.
            if (("YDHH".equals(key)) && ("RO".equals(calMethod))) { // 源单明细 RO
                row = getModel().createNewEntryRow("costruleinfoentity");
                getModel().setValue("costobjname", ResManager.loadKDString("源单分录ID", "CostCollectConfigBaseEditPlugin_9", "macc-cad-formplugin", new Object[0]), row); // 源单分录ID
                getModel().setValue("costobjfield", "probill", row);
                getModel().setValue("parsefield", Boolean.valueOf(true), row);
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjname"});
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjfield"});
                continue;
            }
            // WBS
            if (("WBS".equals(calMethod))||"XM".equals(calMethod)) {
                // calmethod WBS or XM ignores the key's own mapping. This runs once per dimension
                // key, so each key adds its own wbs and projectnumber pair.
                row = getModel().createNewEntryRow("costruleinfoentity");
                getModel().setValue("costobjname", ResManager.loadKDString("WBS号", "CostCollectConfigBaseEditPlugin_62", "macc-cad-formplugin", new Object[0]), row);
                getModel().setValue("costobjfield", "wbs", row);
                getModel().setValue("parsefield", Boolean.valueOf(true), row);
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjname"});
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjfield"});

                row = getModel().createNewEntryRow("costruleinfoentity");
                getModel().setValue("costobjname", ResManager.loadKDString("项目号", "CostCollectConfigBaseEditPlugin_19", "macc-cad-formplugin", new Object[0]), row);
                getModel().setValue("costobjfield", "projectnumber", row);
                getModel().setValue("parsefield", Boolean.valueOf(true), row);
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjname"});
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjfield"});
                continue;
            }

            // Other keys add their single mapped field with a locked caption and key and
            // parsefield set to true.
            Map<String, String> map = costObjNameMap.get(key);
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    row = getModel().createNewEntryRow("costruleinfoentity");
                    getModel().setValue("costobjname", (String)entry.getValue(), row);
                    // The caption from the map is overwritten with the localized caption when
                    // LangNameUpdate finds the entity and the caption is not blank.
                    LangNameUpdate(entry, row);
                    getModel().setValue("costobjfield", (String)entry.getKey(), row);
                    getModel().setValue("parsefield", Boolean.valueOf(true), row);
                    getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjname"});
                    getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjfield"});
                }
            }
        }

        // 存在产品时
        if (isProduct) {
            // bomversion
            int wlIndex = getModel().createNewEntryRow("costruleinfoentity");
            // When CP is among the keys, bomversion and auxpty rows are appended after all key
            // rows, whatever the calmethod.
            getModel().setValue("costobjname", ResManager.loadKDString("物料版本", "CostCollectConfigBaseEditPlugin_10", "macc-cad-formplugin", new Object[0]), wlIndex);
            getModel().setValue("costobjfield", "bomversion", wlIndex);
            getModel().setValue("parsefield", Boolean.valueOf(true), wlIndex);
            getView().setEnable(Boolean.valueOf(false), wlIndex, new String[] {"costobjname"});
            getView().setEnable(Boolean.valueOf(false), wlIndex, new String[] {"costobjfield"});

            int fzIndex = getModel().createNewEntryRow("costruleinfoentity");
            getModel().setValue("costobjname", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]), fzIndex);
            getModel().setValue("costobjfield", "auxpty", fzIndex);
            getModel().setValue("parsefield", Boolean.valueOf(true), fzIndex);
            getView().setEnable(Boolean.valueOf(false), fzIndex, new String[] {"costobjname"});
            getView().setEnable(Boolean.valueOf(false), fzIndex, new String[] {"costobjfield"});
        }

        // The count is taken after all rows exist.
        int count = getModel().getEntryRowCount("costruleinfoentity");
        // 核算对象规则预置字段
        if (CadEmptyUtils.isEmpty(costSrcRuleFieldsMap)) {
            // A null or empty preset map leaves every source column blank.
            return;
        }
        // Each row is matched by its costobjfield. Rows whose field has no preset keep empty
        // source columns.
        for(int i = 0; i < count; i++) {
            String costObjField = (String) getModel().getValue("costobjfield", i);
            // 根据预置的源单字段和源单字段名称设置成本核算对象规则的源单字段
            Object[] srcFiled = costSrcRuleFieldsMap.get(costObjField);
            // Index 0 of the array goes to srcbillfield and index 1 to srcbillname.
            if(srcFiled != null){
                getModel().setValue("srcbillfield",srcFiled[0],i);
                getModel().setValue("srcbillname",srcFiled[1],i);
            }

        }
    }

    /**
     * Looks up the localized caption of the entry's key for the request language.
     */
    private void LangNameUpdate(Map.Entry<String, String> entry, int row) {
        String langName = RequestContext.get().getLang().name();
        // Always uses cad_costobject's metadata, also when the configuration targets
        // pct_costobject.
        MainEntityType sourceBillDt = EntityMetadataCache.getDataEntityType("cad_costobject");
        // A blank caption in the map skips the lookup and leaves the first value in place.
        if (sourceBillDt != null && StringUtils.isNotBlank(entry.getValue())) {
            String sourceColName = MultiLangUtils.getEntityKeyWithLang(langName, sourceBillDt, entry.getKey());
            getModel().setValue("costobjname", (String) sourceColName, row);
        }
    }

    /**
     * 根据输入框内容[维度]，收集对应的成本核算对象字段名称
     */
    private List<String> parseDimenSion() {
        // Collects the dimension keys used by the rule and default-field builders.
        List<String> result = new ArrayList<String>(16);
        // 主维度
        String dimenSion = (String)getModel().getDataEntity().getString("costcalcdimension.calcrule");
        // The main dimension comes from calcrule with its first and last characters stripped and
        // the rest split on commas. For example, "[CP,PH]" gives CP and PH.
        if (dimenSion != null) {
            // calcrule must be at least two characters long, or substring throws.
            String calcRule = dimenSion.substring(1, dimenSion.length() - 1);
            String[] split = calcRule.split(",");

            result.addAll(Arrays.asList(split));
        }

        // 次维度
        DynamicObject secondDimension = (DynamicObject)getModel().getValue("costcalcdimension");
        // Each secondary dimension row adds its field value after the main keys. For example,
        // "[CP,PH]" plus one row with field x gives [CP, PH, x].
        if (secondDimension != null) {
            DynamicObjectCollection costCalcDimension = secondDimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject costCalcDim : costCalcDimension) {
                result.add(costCalcDim.getString("field"));
            }
        }

        return result;
    }

    /**
     * Rebuilds fieldmapentity after a cost-bill change. Only that grid is redrawn.
     */
    protected void costBillChange() {
        getModel().beginInit();

        // cad_costobject and pct_costobject use the dimension-driven defaults, and every other
        // cost bill uses presets or metadata.
        if (isCosObjConfig()) {
            initCosObjFieldMap();
        } else {
            initCostBillFieldMap();
        }
        getModel().endInit();
        getView().updateView("fieldmapentity");
    }

    /**
     * Fills fieldmapentity for an ordinary cost bill: preset cost fields if the service has any,
     * otherwise the required fields from metadata plus addSpecialMustField rows.
     */
    private void initCostBillFieldMap() {

        // The local named sourceBill holds the costbill object. Without it nothing is rebuilt and
        // the old rows stay.
        DynamicObject sourceBill = getModel().getDataEntity().getDynamicObject("costbill");
        if (sourceBill == null) {
            return;
        }
        String calmethod = getModel().getDataEntity().getString("calmethod");
        Long calcDimension = getModel().getDataEntity().getLong("costcalcdimension.id");
        // Presets are looked up by the cost bill id with the form's calmethod and dimension id.
        Map<String, String> presetCostFiledMap =
            CommonCollConfigService.getPresetCostFields(sourceBill.getString("id"), calmethod, calcDimension, getView().getFormShowParameter().getAppId());
        // Rows are removed only after a cost bill is known.
        getModel().deleteEntryData("fieldmapentity");
        // Preset rows get a locked cost side but, unlike the metadata rows below, no
        // setFieldEnable call.
        if (!CadEmptyUtils.isEmpty(presetCostFiledMap)) {

            for (Map.Entry<String, String> presetCostFiled : presetCostFiledMap.entrySet()) {
                String costFiled = presetCostFiled.getKey();
                String costFiledName = presetCostFiled.getValue();
                int row = getModel().createNewEntryRow("fieldmapentity");
                // costfieldname costfield
                getModel().setValue("costfieldname", costFiledName, row);
                getModel().setValue("costfield", costFiled, row);

                // setfield enable
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
            }
        } else {
            // 获取上面选择单据属性
            String srcEntityTypeNumber = sourceBill.getString("number");
            // The metadata of the cost bill itself, read through its number.
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);

            // Every entity is walked, header and entries alike, so entry fields appear with their
            // entity prefix.
            Iterator<Map.Entry<String, EntityType>> entityIterator = srcEntityType.getAllEntities().entrySet().iterator();
            while (entityIterator.hasNext()) {
                Map.Entry<String, EntityType> entryItem = entityIterator.next();
                EntityType entityType = entryItem.getValue();

                for (Iterator<?> fieldIterator = entityType.getFields().values().iterator(); fieldIterator.hasNext();) {
                    IDataEntityProperty property = (IDataEntityProperty)fieldIterator.next();
                    String name = property.getName();
                    // A FieldProp, BasedataProp or MulBasedataProp that is not must-input is
                    // skipped, as are names in hideFields or hideFieldsSpecial. Properties of any
                    // other type are kept.
                    if ((((property instanceof FieldProp)) && (!((FieldProp)property).isMustInput())) ||
                        (((property instanceof BasedataProp)) && (!((BasedataProp)property).isMustInput())) ||
                        (((property instanceof MulBasedataProp)) && (!((MulBasedataProp)property).isMustInput())) ||
                        (hideFields.contains(name)) || (hideFieldsSpecial(name))) {
                        continue;
                    }

                    // Caption and key come from the dotted builders, for example "entryentity.qty"
                    // for an entry field.
                    int row = getModel().createNewEntryRow("fieldmapentity");
                    // costfieldname costfield
                    getModel().setValue("costfieldname", buildPropFullCaptionName(property), row);
                    getModel().setValue("costfield", buildPropFullCaptionField(property), row);
                    // setfield enable
                    getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
                    getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
                    setFieldEnable(row);
                }

            }
            // 添加写死 必维护字段
            addSpecialMustField();
        }
    }

    /**
     * Locks the formula text, formula and source-data columns of one fieldmapentity row.
     */
    protected void setFieldEnable(int row) {
        getView().setEnable(Boolean.valueOf(false), row, new String[] {"formuladesc"});
        getView().setEnable(Boolean.valueOf(false), row, new String[] {"formula"});
        getView().setEnable(Boolean.valueOf(false), row, new String[] {"sourcedata"});
    }

    /**
     * @Description :字段是否必录
     */
    protected boolean fieldMustInput(String field, String entityNum) {
        // Decides whether a cost field has to stay mapped. Rules are checked in order and the
        // first match returns, ending with the cost bill's own must-input flag. A blank field or
        // entity number returns false.
        if (StringUtils.isBlank(field) || StringUtils.isBlank(entityNum)) {
            return false;
        }

        // costBill and sourcebill are form ids (a form is keyed by its number); entityNum is the caller's cost-bill number.
        String costBill = getModel().getDataEntity().getString("costbill.id");
        String sourcebill = getModel().getDataEntity().getString("sourcebill.id");
        String[] propName = field.split("\\.");// 实体标识除外
        // For dotted keys the second segment is used, so "entryentity.manuorg" gives manuorg.
        String proKey = propName.length > 1 ? propName[1] : propName[0];

        String appId = getView().getFormShowParameter().getAppId();
        String calMethod = getModel().getDataEntity().getString("calmethod");

        // aca 来源为成本调整单时，生产组织非必录
        if (("aca".equals(appId)) && ("cal_costadjust_subentity".equals(sourcebill)) && "manuorg".equals(proKey)) {
            return false;
        }

        // sca/aca 按核算对象时，非制造费用单据的生产组织必录
        if("sca".equals(appId)||"aca".equals(appId)){
            // sca or aca with calmethod RO requires manuorg on every cost bill except
            // cad_mfgfeebill. This check comes before the org check below.
            if(("RO".equals(calMethod))&&("manuorg".equals(proKey))){
                if(!"cad_mfgfeebill".equals(costBill)){
                    return true;
                }
            }
        }

        DynamicObject org = (DynamicObject)getModel().getDataEntity().getDynamicObject("org");
        boolean isEnableMultiFactory = false;
        if (org != null) {
            isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        }

        // With multi-factory enabled on the org, manuorg is required on every cost bill not
        // settled above, including cad_mfgfeebill.
        if ((isEnableMultiFactory) && ("manuorg".equals(proKey))) {
            return true;
        }

        // 实际产出汇报 特殊处理
        if ("cad_factnedoutputbill".equals(entityNum)) {
            // cad_factnedoutputbill requires the keys of facOutMustFields.
            if (facOutMustFields.containsKey(proKey)) {
                return true;
            }
        }

        // cad_plannedoutputbill requires auxpty, matching the row that addSpecialMustField
        // appends.
        if ("cad_plannedoutputbill".equals(entityNum)) {
            if ("auxpty".equals(proKey)) {
                return true;
            }
        }

        // sca_diycostdriver with a selected driver requires entryqty and bookdate. It also
        // requires the field tied to allocclass: benefcostcenter, matnum or materialgroup.
        // COSTOBJECT adds no requirement.
        if("sca_diycostdriver".equals(entityNum)){
            DynamicObject costDriver = (DynamicObject)getModel().getValue("costdriver");
            if(costDriver != null){
                if ("entryqty".equals(proKey) || "bookdate".equals(proKey)) {
                    return true;
                }
                String allocClass = costDriver.getString("allocclass");
                boolean isMustInput  = false;
                switch (allocClass){
                    case "COSTCENTER":
                        isMustInput = "benefcostcenter".equals(proKey);
                        break;
                    case "MATERIAL":
                        isMustInput = "matnum".equals(proKey);
                        break;
                    case "MATERIALGROUP":
                        isMustInput = "materialgroup".equals(proKey);
                        break;
                    default:
                        break;
                }
                if (isMustInput) {
                    return true;
                }
            }
        }

        // 不录
        if (hideFields.contains(proKey)) {
            // Names in hideFields are never required once the rules above have not matched.
            return false;
        }

        // For cad_mfgfeebill, period is never required.
        if ("cad_mfgfeebill".equals(costBill)) {
            if("period".equals(proKey)) {
                return false;
            }
            // 启用利润中心时必录
            if ("profitcenter".equals(proKey)) {
                // profitcenter is required when the org exists and has profit centers enabled.
                // Otherwise checking continues.
                if (org != null && ProfitCenterHelper.isEnableProfitCenter(org.getLong("id"))) {
                    return true;
                }
            }
        }

        // eca 特殊处理
        if (("eca".equals(appId)) && ("cad_mfgfeebill".equals(costBill))) {
            // eca with cad_mfgfeebill requires costcenter and exempts mfgFeeHideFields.
            if ("costcenter".equals(proKey)) {
                return true;
            }
            if (mfgFeeHideFields.contains(proKey)) {
                return false;
            }
        }

        String sourceBill = getModel().getDataEntity().getString("sourcebill.id");
        // cad_mfgfeebill fed by gl_voucher requires exactly costcenter, expenseitem and bookdate,
        // and skips the metadata check.
        if ("cad_mfgfeebill".equals(costBill)&&"gl_voucher".equals(sourceBill)){
            return "costcenter".equals(proKey)||"expenseitem".equals(proKey)||"bookdate".equals(proKey);
        }

        // cad_planresource requires bizdate and exempts period. Other keys go on to the metadata
        // check.
        if("cad_planresource".equals(costBill)){
            if ("bizdate".equals(proKey)) {
                return true;
            }
            if (("period".equals(proKey))) {
                return false;
            }

        }
        // The property is looked up by proKey on the main entity type of entityNum.
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DynamicProperty property = srcEntityType.getProperty(proKey);
        // For the three field kinds the must-input flag decides. Any other type, or a null
        // property, is not required.
        if (property != null) {
            if ((property instanceof FieldProp)) {
                if (((FieldProp)property).isMustInput()) {
                    return true;
                }
                return false;
            }
            if ((property instanceof BasedataProp)) {
                if (((BasedataProp)property).isMustInput()) {
                    return true;
                }
                return false;
            }
            if ((property instanceof MulBasedataProp)) {
                if (((MulBasedataProp)property).isMustInput()) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * @Description :初始化字段状态
     */
    protected void initFieldEnable() {
        // Applies lock and edit states after load. The preset flag or VIEW status then greys out
        // the whole form.
        OperationStatus status = getView().getFormShowParameter().getStatus();

        // 0:字段取值 1:公式 2:源单取值
        int count = getModel().getEntryRowCount("fieldmapentity");
        // The cost-bill number is the entityNum argument that fieldMustInput expects.
        String entityNum = getModel().getDataEntity().getString("costbill.number");
        for (int i = 0; i < count; i++) {
            // initFieldBySelValue also clears the columns that do not belong to the row's selected
            // value type, so this pass blanks them in the model.
            String selectValue = (String)getModel().getValue("selectvalue", i);
            // 必录字段不允许修改
            String costField = (String)getModel().getValue("costfield", i);

            // Cost-object configurations use costObjInitFieldMap as the required set.
            // Others ask fieldMustInput.
            if (isCosObjConfig()) {
                String value = costObjInitFieldMap.get(costField);
                if (value != null) {
                    getView().setEnable(Boolean.valueOf(false), i, new String[] {"costfieldname"});
                    getView().setEnable(Boolean.valueOf(false), i, new String[] {"costfield"});
                }
                // 设置字段
                initFieldBySelValue(selectValue, i);
            } else {
                // Required rows lose editing of their cost caption and key.
                boolean isMustInput = fieldMustInput(costField, entityNum);
                if (isMustInput) {
                    getView().setEnable(Boolean.valueOf(false), i, new String[] {"costfieldname"});
                    getView().setEnable(Boolean.valueOf(false), i, new String[] {"costfield"});
                }
                // 设置字段
                initFieldBySelValue(selectValue, i);
            }
        }

        // Rule rows whose field comes from a main-dimension key are locked.
        Set<String> objFieldSet = getObjInfoMustInu();
        int objInfoCount = getModel().getEntryRowCount("costruleinfoentity");
        for (int i = 0; i < objInfoCount; i++) {
            String costObjField = (String)getModel().getValue("costobjfield", i);
            if (objFieldSet.contains(costObjField)) {
                getView().setEnable(Boolean.valueOf(false), i, new String[] {"costobjname"});
                getView().setEnable(Boolean.valueOf(false), i, new String[] {"costobjfield"});
            }
        }
        // 成本核算维度 只有 核算对象 才能选择
        String calMethod = getModel().getDataEntity().getString("calmethod");
        if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) {
            getView().setEnable(Boolean.valueOf(false), new String[] {"costcalcdimension"});
        }

        // 预置或查看状态
        if ((getModel().getDataEntity().getBoolean("preset")) || (OperationStatus.VIEW.equals(status))) {
            // 保存按钮隐藏
            getView().setVisible(false, new String[] {"bar_save"});
            // 字段置灰
            getView().setEnable(Boolean.valueOf(false),
                new String[] {"fs_baseinfo", "datarange", "fieldmapentity", "costobjectrule", "costruleinfoentity"});
           //设置过滤条件不可编辑
            getView().setEnable(Boolean.valueOf(false),
                new String[] {"advconbaritemap","advconbaritemap1","advconbaritemap2","advconbaritemap3","advconbaritemap4","advconbaritemap5"});
        }
    }

    /**
     * @Description :配置是否已被成本单据引用
     */
    private boolean billIsRef() {
        // Reports whether records of the cost bill point at this configuration.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // The check runs only in EDIT status. Any other status returns false.
        if (OperationStatus.EDIT.equals(status)) {
            String costBillId = getModel().getDataEntity().getString("costbill.id");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(costBillId);

            // A cost bill without a collconfig property cannot reference configurations, so it
            // returns false without a query.
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            boolean configIdExist = false;
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if ("collconfig".equals(name)) {
                    configIdExist = true;
                    break;
                }
            }
            if (!configIdExist) {
                return configIdExist;
            } else {
                // An existence query on the cost bill, filtered by collconfig equal to this
                // configuration's id, decides the result.
                QFilter idFilter = new QFilter("collconfig", "in", getModel().getDataEntity().getLong("id"));
                return QueryServiceHelper.exists(costBillId, new QFilter[] {idFilter});
            }
        }
        return false;
    }

    /**
     * 按成本核算维度收集成本核算对象规则的必录字段
     */
    protected Set<String> getObjInfoMustInu() {
        // Collects the cost-object field keys that belong to main-dimension keys, via
        // costObjNameMap. A missing dimension gives an empty set.
        Set<String> objFieldSet = new HashSet<String>(10);
        DynamicObject costCalcDimension = (DynamicObject)getModel().getDataEntity().getDynamicObject("costcalcdimension");
        if (costCalcDimension == null) {
            return objFieldSet;
        }
        String dimenSion = (String)costCalcDimension.getString("calcrule");
        // calcrule needs at least two characters. For example, "[CP,PH]" gives {material, lot}.
        String calcRule = dimenSion.substring(1, dimenSion.length() - 1);

        Map<String, String> map;
        // Secondary dimensions and the bomversion/auxpty rows added for CP are not included, so
        // those rule rows stay editable.
        for (String key : Arrays.asList(calcRule.split(",")))
        {
            map = costObjNameMap.get(key);
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    objFieldSet.add((String)entry.getKey());
                }
            }
        }
        return objFieldSet;
    }

    /**
     * Single-entry mutable HashMap used to build the costObjNameMap values.
     */
    protected static Map<String, String> createMap(String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * @Description :是否为成本核算对象信息配置
     */
    protected boolean isCosObjConfig() {
        // True only for cost bills cad_costobject and pct_costobject. A null cost bill gives
        // false.
        String costBillId = getModel().getDataEntity().getString("costbill.id");
        if (costBillId != null) {
            if ("cad_costobject".equals(costBillId)) {
                return true;
            }
            // pct 成本核算对象
            else if("pct_costobject".equals(costBillId)){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True only for cost bill cad_mfgfeebill.
     */
    protected boolean isMfgFeeConfig() {
        String costBillId = getModel().getDataEntity().getString("costbill.id");
        if (costBillId != null) {
            if ("cad_mfgfeebill".equals(costBillId)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @Description :成本单据字段行删除验证
     */
    protected void mapEntryFieldDelCheck(BeforeDoOperationEventArgs e) {
        // Runs before a delete on the current fieldmapentity row.
        IDataModel model = getModel();
        int index = model.getEntryCurrentRowIndex("fieldmapentity");
        String prop = (String)model.getValue("costfield", index);
        String costFieldName = (String)model.getValue("costfieldname", index);
        boolean isMustInput = false;
        // Cost-object configurations look the key up in costObjInitFieldMap, so that map has to
        // reflect the current dimension for the check to hold.
        if (isCosObjConfig()) {
            if (costObjInitFieldMap.get(prop) != null) {
                isMustInput = true;
            }
        } else {
            // Other configurations ask fieldMustInput with the cost bill's number.
            isMustInput = fieldMustInput(prop, getModel().getDataEntity().getString("costbill.number"));
        }

        // A required field shows a tip naming its caption and cancels the operation, leaving the
        // row in place.
        if (isMustInput) {
            String tips = String.format(ResManager.loadKDString("%s为必录字段，不允许删除。", "CostCollectConfigBaseEditPlugin_41", "macc-cad-formplugin", new Object[0]), costFieldName);
            getView().showTipNotification(tips);
            e.setCancel(true);
        }
    }

    /**
     * Extra hide rules on top of hideFields for two cost-bill cases.
     */
    private boolean hideFieldsSpecial(String name) {
        String appId = getView().getFormShowParameter().getAppId();
        String costBill = getModel().getDataEntity().getString("costbill.id");
        // For cad_factnedoutputbill the answer is membership in facOutHideFields, and the eca rule
        // below is never reached.
        if ("cad_factnedoutputbill".equals(costBill)) {
            if (facOutHideFields.contains(name)) {
                return true;
            } else {
                return false;
            }
        }
        // For eca with cad_mfgfeebill, names in mfgFeeHideFields are hidden. Everything else
        // returns false.
        if (("eca".equals(appId)) && ("cad_mfgfeebill".equals(costBill))) {
            if (mfgFeeHideFields.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends fixed rows after the metadata pass of initCostBillFieldMap. Each row is locked like
     * the metadata rows.
     */
    private void addSpecialMustField() {
        String costBill = getModel().getDataEntity().getString("costbill.id");
        String appId = getView().getFormShowParameter().getAppId();
        String calMethod = getModel().getDataEntity().getString("calmethod");

        // sca/aca 按核算对象时，生产组织必录
        if((("sca".equals(appId))||("aca".equals(appId)))&&("RO".equals(calMethod))){
            // sca or aca under RO appends manuorg, matching fieldMustInput's rule for that case.
            int row = getModel().createNewEntryRow("fieldmapentity");
            getModel().setValue("costfield", "manuorg", row);
            getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), row);
            // setfield enable
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
            setFieldEnable(row);
        }

        // cad_factnedoutputbill appends one row per facOutMustFields entry.
        if ("cad_factnedoutputbill".equals(costBill)) {
            for (Map.Entry<String, String> entry : facOutMustFields.entrySet()) {
                int row = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfield", entry.getKey(), row);
                getModel().setValue("costfieldname", entry.getValue(), row);
                // setfield enable
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
                setFieldEnable(row);
            }
        }
        // cad_plannedoutputbill appends auxpty.
        if ("cad_plannedoutputbill".equals(costBill)) {

            int row = getModel().createNewEntryRow("fieldmapentity");
            getModel().setValue("costfield", "auxpty", row);
            getModel().setValue("costfieldname", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]), row);
            // setfield enable
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
            setFieldEnable(row);
        }

        // eca with cad_mfgfeebill appends costcenter, which fieldMustInput requires there.
        if ("eca".equals(appId) && "cad_mfgfeebill".equals(costBill)) {
            int row = getModel().createNewEntryRow("fieldmapentity");
            getModel().setValue("costfield", "costcenter", row);
            getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]), row);
            // setfield enable
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
            setFieldEnable(row);
        }
    }

    /**
     * @Description :加载成本对象时初始映射字段
     */
    public Map<String, String> initCostObjInitFieldMap() {
        // Clears and refills the instance's map, so keys added by earlier calls are dropped.
        // costcenter and bookdate are always present.
        costObjInitFieldMap.clear();
        costObjInitFieldMap.put("costcenter", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]));
        costObjInitFieldMap.put("bookdate", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]));

        // A CP key adds material, bomversion and auxpty.
        List<String> list = parseDimenSion();
        if (list.contains("CP")) {
            costObjInitFieldMap.put("material", ResManager.loadKDString("产品编码", "CostCollectConfigBaseEditPlugin_18", "macc-cad-formplugin", new Object[0]));
            costObjInitFieldMap.put("bomversion", ResManager.loadKDString("物料版本", "CostCollectConfigBaseEditPlugin_10", "macc-cad-formplugin", new Object[0]));
            costObjInitFieldMap.put("auxpty", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]));
        }

        // Each secondary dimension row adds its field key with its fieldname caption.
        DynamicObject dimension = (DynamicObject)getModel().getValue("costcalcdimension");
        if (dimension != null) {
            DynamicObjectCollection costCalcDimension = dimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : costCalcDimension) {
                // The instance's map itself is returned, not a copy.
                costObjInitFieldMap.put(dynamicObject.getString("field"), dynamicObject.getString("fieldname"));
            }
        }
        return costObjInitFieldMap;
    }

    /**
     * @Description : 根据选择的类型设置字段状态
     */
    protected void initFieldBySelValue(String selectVal, int index) {
        // A blank value changes nothing. Cleared columns are also locked and kept columns enabled.
        if (StringUtils.isNotBlank(selectVal)) {
            IDataModel model = getModel();
            IFormView view = getView();

            // 0 keeps the source-field columns and clears the formula and source data.
            if ("0".equals(selectVal)) {
                // 字段取值
                // 公式、源单取值置空不可编辑，取值字段可编辑
                model.setValue("formuladesc", null, index);
                model.setValue("formula", null, index);
                model.setValue("sourcedata", null, index);
                view.setEnable(Boolean.valueOf(false), index, new String[] {"formuladesc", "formula", "sourcedata"});
                view.setEnable(Boolean.valueOf(true), index, new String[] {"sourcefieldname", "sourcefield"});
            } else if ("1".equals(selectVal)) {
                // 公式
                model.setValue("sourcefieldname", null, index);
                // 1 keeps the formula columns and clears the source field and source data.
                model.setValue("sourcefield", null, index);
                model.setValue("sourcedata", null, index);
                view.setEnable(Boolean.valueOf(false), index, new String[] {"sourcefieldname", "sourcefield", "sourcedata"});
                view.setEnable(Boolean.valueOf(true), index, new String[] {"formuladesc", "formula"});
            } else {
                // Any other non-blank value keeps only sourcedata and clears the rest.
                model.setValue("sourcefieldname", null, index);
                model.setValue("sourcefield", null, index);
                model.setValue("formuladesc", null, index);
                model.setValue("formula", null, index);
                view.setEnable(Boolean.valueOf(false), index, new String[] {"sourcefieldname", "sourcefield", "formuladesc", "formula"});
                view.setEnable(Boolean.valueOf(true), index, new String[] {"sourcedata"});
            }

        }
    }

    /**
     * Shows or hides the cost-object rule section and, for some cost bills, empties its rows.
     */
    protected void specialField() {
        // Cost-object configurations only hide the section. Their rule rows are not deleted.
        if (isCosObjConfig()) {
            // 成本对象隐藏 成本核算对象规则
            getView().setVisible(false, new String[] {"costobjectruleinfo"});
        } else {
            String costBillId = getModel().getDataEntity().getString("costbill.id");
            String sourceBillId = getModel().getDataEntity().getString("sourcebill.id");
            // 特殊处理 隐藏对应单据的 核算对象规则信息
            boolean isHideCostObject = (costBillId != null) && (costBillId.equals("sca_workqtycollec"));

            // Every cost bill except the listed ones shows the section.
            if (!isHideCostObject) {
                // cad_plannedoutputbill fed by cad_factnedoutputbill, cad_planresource and
                // cad_processstructure hide the section and delete its rows, as sca_workqtycollec
                // does in the outer else.
                if (("cad_plannedoutputbill".equals(costBillId)) && ("cad_factnedoutputbill".equals(sourceBillId))) {// 计划产出->实际产出
                    getView().setVisible(false, new String[] {"costobjectruleinfo"});
                    getModel().deleteEntryData("costruleinfoentity");
                } else if ("cad_planresource".equals(costBillId)) { // 计划资源
                    getView().setVisible(false, new String[] {"costobjectruleinfo"});
                    getModel().deleteEntryData("costruleinfoentity");
                } else if ("cad_processstructure".equals(costBillId)) { // 工序结构
                    getView().setVisible(false, new String[] {"costobjectruleinfo"});
                    getModel().deleteEntryData("costruleinfoentity");
                } else {
                    getView().setVisible(true, new String[] {"costobjectruleinfo"});
                }
            } else {
                getView().setVisible(false, new String[] {"costobjectruleinfo"});
                getModel().deleteEntryData("costruleinfoentity");
            }
        }
    }
}
