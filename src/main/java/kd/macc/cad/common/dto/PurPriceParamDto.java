/*
 * Bundles the inputs of one purchase-price lookup. These are the cost type and user, the rule
 * entity and target price list, the form view, and the current material with its version,
 * auxiliary property, price and data source. It also carries three id-keyed maps and the element,
 * subelement, calc basis and resource unit for the row. Every field is stored and returned as
 * given, with no copying or checks. Maps, the Date and the view are therefore shared with the
 * caller by reference.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 采购取价参数：成本类型、取价规则实体与目标价目表、当前物料及其采购价。
 */
public class PurPriceParamDto {

    private Long costTypeId;
    private Long userId;
    /**
     * java.util.Date is mutable and is kept as the same instance, so a later change to the
     * caller's Date also shows up here.
     */
    private Date currTime;
    private String entity;
    private String targetEntity;
    /**
     * Holds the form view object itself, so a DTO built for one page carries that page's view.
     */
    private IFormView view;
    private Long currencyId;
    private Long currMatId;
    private Long matVersionId;
    private Long auxptyId;
    private BigDecimal currMatPrice;
    private String currDataSrc;
    /**
     * The getter returns the very map that was set, so a change made through either side is seen
     * by both; it is null if never set.
     */
    private Map<Long, BigDecimal> subEleAndStdRateMap;
    /**
     * Long-to-Long id maps that follow the same rule: they are returned as set and may be null.
     */
    private Map<Long, Long> matDefSubEleMap;
    private Map<Long, Long> purPriceSubEleAndEleMap;
    /**
     * Element and subelement ids kept apart from the maps above; nothing in this class keeps them
     * consistent with those maps.
     */
    private Long elementId;
    private Long subelementId;
    /**
     * Free text; no value is checked here.
     */
    private String calcbasis;
    /**
     * Kept as an id (Long), not as a unit name.
     */
    private Long resourceUnit;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getCurrTime() {
        return currTime;
    }

    public void setCurrTime(Date currTime) {
        this.currTime = currTime;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCurrMatId() {
        return currMatId;
    }

    public void setCurrMatId(Long currMatId) {
        this.currMatId = currMatId;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }

    public void setMatVersionId(Long matVersionId) {
        this.matVersionId = matVersionId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public BigDecimal getCurrMatPrice() {
        return currMatPrice;
    }

    public void setCurrMatPrice(BigDecimal currMatPrice) {
        this.currMatPrice = currMatPrice;
    }

    public String getCurrDataSrc() {
        return currDataSrc;
    }

    public void setCurrDataSrc(String currDataSrc) {
        this.currDataSrc = currDataSrc;
    }

    public Map<Long, BigDecimal> getSubEleAndStdRateMap() {
        return subEleAndStdRateMap;
    }

    public void setSubEleAndStdRateMap(Map<Long, BigDecimal> subEleAndStdRateMap) {
        this.subEleAndStdRateMap = subEleAndStdRateMap;
    }

    public Map<Long, Long> getMatDefSubEleMap() {
        return matDefSubEleMap;
    }

    public void setMatDefSubEleMap(Map<Long, Long> matDefSubEleMap) {
        this.matDefSubEleMap = matDefSubEleMap;
    }

    public Map<Long, Long> getPurPriceSubEleAndEleMap() {
        return purPriceSubEleAndEleMap;
    }

    public void setPurPriceSubEleAndEleMap(Map<Long, Long> purPriceSubEleAndEleMap) {
        this.purPriceSubEleAndEleMap = purPriceSubEleAndEleMap;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public Long getSubelementId() {
        return subelementId;
    }

    public void setSubelementId(Long subelementId) {
        this.subelementId = subelementId;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public Long getResourceUnit() {
        return resourceUnit;
    }

    public void setResourceUnit(Long resourceUnit) {
        this.resourceUnit = resourceUnit;
    }
}
