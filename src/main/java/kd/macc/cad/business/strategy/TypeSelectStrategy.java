/*
 * Filters columns by comparing each property's type with a sample property's type, with two
 * optional exceptions that are set through setters after construction.
 */
package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 按字段类型取列的策略：只列出与样板字段值类型相同的字段；没有样板字段时全部列出。
 */
public class TypeSelectStrategy implements IColsSelectStrategy {

    private final IDataEntityProperty sample;
    /** 样板为基础资料时，不限所引用的基础资料：任何基础资料字段都可选。 */
    private boolean unLimitBaseData;
    /** 不论类型总可选的字段。 */
    private String unLimitFieldName;

    public TypeSelectStrategy(IDataEntityProperty sample) {
        this.sample = sample;
    }

    public void setUnLimitBaseData(boolean unLimitBaseData) {
        this.unLimitBaseData = unLimitBaseData;
    }

    public void setUnLimitFieldName(String unLimitFieldName) {
        this.unLimitFieldName = unLimitFieldName;
    }

    @Override
    public boolean isSelectable(IDataEntityProperty property) {
        // A null sample accepts every property, and the named field passes whatever its type. A
        // null unLimitFieldName never matches, because equals(null) returns false.
        if (sample == null || property.getName().equals(unLimitFieldName)) {
            return true;
        }
        // Applies only when the sample is a BasedataProp: then every basedata field passes and
        // every other field fails, without the exact type comparison.
        if (unLimitBaseData && sample instanceof BasedataProp) {
            return property instanceof BasedataProp;
        }
        // Compares the two getPropertyType() values with equals, so a field passes only when both
        // report the same value type.
        return sample.getPropertyType().equals(property.getPropertyType());
    }
}
