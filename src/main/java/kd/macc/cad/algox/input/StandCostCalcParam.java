/*
 * A plain mutable carrier for one roll-up request, filled by the page and read by the background
 * tasks. Only setCostTypeId converts its input; every other accessor stores and returns the value
 * as given, with no checks. taskId and checkTaskId start null and are filled by
 * StdCalculateHelper.createReport, so the tasks must receive the parameter after that call.
 */
package kd.macc.cad.algox.input;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 标准成本卷算参数（页面间以 JSON 传递）。
 */
public class StandCostCalcParam {

    /** 只算配置件 */
    private boolean onlyConfigCalc;
    /** 只算非配置件 */
    private boolean onlyNoneConfigCalc;
    /** 参与卷算的物料 */
    private List<Long> matids;
    /** 要做的合法性检查项 */
    private Set<Long> checkItemIdSet;
    /** 应用 */
    private String appNum;
    /** 卷算范围：0 全部 */
    private int scopetype;
    /** 成本类型（主数据 id） */
    private Long costTypeId;
    /** 卷算日期 */
    private Date calcDate;
    /** 单价精度 */
    private int priceprecision;
    /** 1 卷算，2 合法性检查 */
    private int checkType;
    /** 保存卷算记录 */
    private boolean saveRecord;
    /** 卷算记录名称 */
    private String recordName;
    /** 自动覆盖同名记录 */
    private boolean autoReplaceRecord;
    /** 仅计算本层 */
    private boolean calcCurLevel;
    /** 按跟踪号卷算 */
    private boolean trackCalc;
    /** 取价方案 */
    private Long priceRuleScheme;
    /** BOM 取数规则 */
    private Long bomRuleSetting;
    /** 工艺路线取数规则 */
    private Long routeRuleSetting;
    /** 按 BOM 规则取数 */
    private boolean startBomRuleCalc;
    /** 按工艺路线规则取数 */
    private boolean startRouteRuleCalc;
    /** 物料分类标准 */
    private Long matGroupStd;
    /** 物料范围 */
    private List<String> matEntryInfos;
    /** 配置件 */
    private boolean configMat;
    /** 记录条数 */
    private int recordCount;
    /** 标准加工费按工艺路线计算 */
    private boolean stdCalcByRoute;
    /** 工艺路线关联物料按分类 */
    private boolean relatMatByGroup;
    /** 关联费用按成本要素 */
    private boolean itemBySubElement;
    /** 扩展配置 */
    private Long expandconfig;
    /** 按 WBS 卷算 */
    private boolean WBSCalc;
    /** 计算方式：cur 本层，cur_sub 本层及下层 */
    private String calcWay;
    /** 卷算任务记录 */
    private Long taskId;
    /** 合法性检查任务记录 */
    private Long checkTaskId;

    public boolean isOnlyConfigCalc() {
        return onlyConfigCalc;
    }

    public void setOnlyConfigCalc(boolean onlyConfigCalc) {
        this.onlyConfigCalc = onlyConfigCalc;
    }

    public boolean isOnlyNoneConfigCalc() {
        return onlyNoneConfigCalc;
    }

    public void setOnlyNoneConfigCalc(boolean onlyNoneConfigCalc) {
        this.onlyNoneConfigCalc = onlyNoneConfigCalc;
    }

    /**
     * When this list is non-empty, StdCostRollUp.scopeMaterials returns it directly and ignores
     * scopetype and matEntryInfos.
     */
    public List<Long> getMatids() {
        return matids;
    }

    public void setMatids(List<Long> matids) {
        this.matids = matids;
    }

    /**
     * CalcTask runs the check only when this set is non-null and non-empty. For a check alone,
     * ProgressTask compares the number of saved results against its size.
     */
    public Set<Long> getCheckItemIdSet() {
        return checkItemIdSet;
    }

    public void setCheckItemIdSet(Set<Long> checkItemIdSet) {
        this.checkItemIdSet = checkItemIdSet;
    }

    /**
     * createReport copies this value to the task record's appnum.
     */
    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    /**
     * Value 1 makes StdCostRollUp read matEntryInfos. Any other value, when matids is empty, rolls
     * up every material with an enabled cost BOM. createReport stores this value on the task
     * record as text.
     */
    public int getScopetype() {
        return scopetype;
    }

    public void setScopetype(int scopetype) {
        this.scopetype = scopetype;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    /** 成本类型 id 文本（页面取自主数据 id）。 */
    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId == null || costTypeId.isEmpty() ? null : Long.valueOf(costTypeId);
    }

    /**
     * May be null, in which case StdCostRollUp uses the current time.
     */
    public Date getCalcDate() {
        return calcDate;
    }

    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }

    /**
     * Above 0, CalcTask rounds each sub-element price half-up to this many places. A value of 0 or
     * below leaves prices unrounded.
     */
    public int getPriceprecision() {
        return priceprecision;
    }

    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    /**
     * 1 means a full roll-up with its own task record. Any other value is handled as a check
     * alone, and taskId is then set equal to checkTaskId.
     */
    public int getCheckType() {
        return checkType;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    public boolean isSaveRecord() {
        return saveRecord;
    }

    public void setSaveRecord(boolean saveRecord) {
        this.saveRecord = saveRecord;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public boolean isAutoReplaceRecord() {
        return autoReplaceRecord;
    }

    public void setAutoReplaceRecord(boolean autoReplaceRecord) {
        this.autoReplaceRecord = autoReplaceRecord;
    }

    /**
     * createReport stores this value on the task record as iscalccurlevel.
     */
    public boolean isCalcCurLevel() {
        return calcCurLevel;
    }

    public void setCalcCurLevel(boolean calcCurLevel) {
        this.calcCurLevel = calcCurLevel;
    }

    public boolean isTrackCalc() {
        return trackCalc;
    }

    public void setTrackCalc(boolean trackCalc) {
        this.trackCalc = trackCalc;
    }

    public Long getPriceRuleScheme() {
        return priceRuleScheme;
    }

    public void setPriceRuleScheme(Long priceRuleScheme) {
        this.priceRuleScheme = priceRuleScheme;
    }

    public Long getBomRuleSetting() {
        return bomRuleSetting;
    }

    public void setBomRuleSetting(Long bomRuleSetting) {
        this.bomRuleSetting = bomRuleSetting;
    }

    public Long getRouteRuleSetting() {
        return routeRuleSetting;
    }

    public void setRouteRuleSetting(Long routeRuleSetting) {
        this.routeRuleSetting = routeRuleSetting;
    }

    public boolean isStartBomRuleCalc() {
        return startBomRuleCalc;
    }

    public void setStartBomRuleCalc(boolean startBomRuleCalc) {
        this.startBomRuleCalc = startBomRuleCalc;
    }

    public boolean isStartRouteRuleCalc() {
        return startRouteRuleCalc;
    }

    public void setStartRouteRuleCalc(boolean startRouteRuleCalc) {
        this.startRouteRuleCalc = startRouteRuleCalc;
    }

    public Long getMatGroupStd() {
        return matGroupStd;
    }

    public void setMatGroupStd(Long matGroupStd) {
        this.matGroupStd = matGroupStd;
    }

    /**
     * Each entry is @-separated with the material id first, and the roll-up scope uses only that
     * id.
     */
    public List<String> getMatEntryInfos() {
        return matEntryInfos;
    }

    public void setMatEntryInfos(List<String> matEntryInfos) {
        this.matEntryInfos = matEntryInfos;
    }

    public boolean isConfigMat() {
        return configMat;
    }

    public void setConfigMat(boolean configMat) {
        this.configMat = configMat;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public boolean isStdCalcByRoute() {
        return stdCalcByRoute;
    }

    public void setStdCalcByRoute(boolean stdCalcByRoute) {
        this.stdCalcByRoute = stdCalcByRoute;
    }

    public boolean isRelatMatByGroup() {
        return relatMatByGroup;
    }

    public void setRelatMatByGroup(boolean relatMatByGroup) {
        this.relatMatByGroup = relatMatByGroup;
    }

    public boolean isItemBySubElement() {
        return itemBySubElement;
    }

    public void setItemBySubElement(boolean itemBySubElement) {
        this.itemBySubElement = itemBySubElement;
    }

    public Long getExpandconfig() {
        return expandconfig;
    }

    public void setExpandconfig(Long expandconfig) {
        this.expandconfig = expandconfig;
    }

    public boolean isWBSCalc() {
        return WBSCalc;
    }

    public void setWBSCalc(boolean WBSCalc) {
        this.WBSCalc = WBSCalc;
    }

    /**
     * createReport copies this value to the task record's calcway.
     */
    public String getCalcWay() {
        return calcWay;
    }

    public void setCalcWay(String calcWay) {
        this.calcWay = calcWay;
    }

    /**
     * The task record that receives the logs, status rows and counts for a roll-up. It equals
     * checkTaskId when only checking.
     */
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * The record under which check results are saved and counted. createReport sets it before
     * taskId.
     */
    public Long getCheckTaskId() {
        return checkTaskId;
    }

    public void setCheckTaskId(Long checkTaskId) {
        this.checkTaskId = checkTaskId;
    }
}
