/*
 * A strategy that accepts every property, so MetaHelper's own tests alone decide which fields are
 * listed.
 */
package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 不限类型的取列策略：实体的字段都可选。
 */
public class SimpleStrategy implements IColsSelectStrategy {

    @Override
    public boolean isSelectable(IDataEntityProperty property) {
        return true;
    }
}
