package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 按字段类型取列的策略：只列出与样板字段值类型相同的字段；没有样板字段时全部列出。
 */
public class TypeSelectStrategy implements IColsSelectStrategy {

    private final IDataEntityProperty sample;

    public TypeSelectStrategy(IDataEntityProperty sample) {
        this.sample = sample;
    }

    @Override
    public boolean isSelectable(IDataEntityProperty property) {
        return sample == null || sample.getPropertyType().equals(property.getPropertyType());
    }
}
