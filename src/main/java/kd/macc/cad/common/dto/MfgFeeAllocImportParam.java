/*
 * Mutable bean that carries one scope through the import, allocation and confirm steps of
 * manufacturing-fee allocation. It has no logic. Each field starts as null or false, except
 * calcPeriodMap, which starts as an empty HashMap. The collection setters keep whatever reference
 * they are given.
 */
package kd.macc.cad.common.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 制造费用分配（引入、分配、确认）的范围参数：核算组织、成本账簿、期间、生产组织与成本中心范围。
 */
public class MfgFeeAllocImportParam {

    /** 分配单实体 */
    private String entityType;
    /**
     * appnum, org, costaccount and period are boxed types, so an unset value is null rather than
     * 0, and unboxing it throws.
     */
    private String appnum;
    private Long org;
    private Long costaccount;
    private Long period;
    /** 生产组织 */
    private List<Long> manuorg;
    /** 是否按生产组织（多工厂）限定成本中心 */
    private boolean enableFactory;
    /** 生产组织对应的成本中心 */
    private Set<Long> costCenterIds;
    /** 页面选定、用于限定引入数据的成本中心 */
    private Set<Long> importCostCenterIds;
    /** 受益成本中心 */
    private Set<Long> benefCostCenterIds;
    /** 成本中心内分配是否合并单据 */
    private boolean mergeBill;
    /** 计划方案（计划成本分配） */
    private Long planscheme;
    /** 计划期间 id -> 期间名称 */
    private Map<Long, String> calcPeriodMap = new HashMap<>(16);

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    /**
     * Returns the stored list itself, not a copy, and it is null until set.
     */
    public List<Long> getManuorg() {
        return manuorg;
    }

    public void setManuorg(List<Long> manuorg) {
        this.manuorg = manuorg;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }

    /**
     * Null until set; unlike calcPeriodMap, none of the cost-center sets has a default value.
     */
    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /**
     * Null until set, so a caller has to tell "not chosen" apart from an empty set.
     */
    public Set<Long> getImportCostCenterIds() {
        return importCostCenterIds;
    }

    public void setImportCostCenterIds(Set<Long> importCostCenterIds) {
        this.importCostCenterIds = importCostCenterIds;
    }

    /**
     * Null until set.
     */
    public Set<Long> getBenefCostCenterIds() {
        return benefCostCenterIds;
    }

    public void setBenefCostCenterIds(Set<Long> benefCostCenterIds) {
        this.benefCostCenterIds = benefCostCenterIds;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public void setMergeBill(boolean mergeBill) {
        this.mergeBill = mergeBill;
    }

    public Long getPlanscheme() {
        return planscheme;
    }

    public void setPlanscheme(Long planscheme) {
        this.planscheme = planscheme;
    }

    /**
     * Never null unless setCalcPeriodMap(null) was called. The default map is returned by
     * reference, so a caller can fill it in place.
     */
    public Map<Long, String> getCalcPeriodMap() {
        return calcPeriodMap;
    }

    /**
     * Replaces the default map by reference, and a null argument is stored as given.
     */
    public void setCalcPeriodMap(Map<Long, String> calcPeriodMap) {
        this.calcPeriodMap = calcPeriodMap;
    }
}
