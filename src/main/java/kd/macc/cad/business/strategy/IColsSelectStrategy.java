/*
 * Contract for a yes or no decision per property; MetaHelper asks it last, and only for fields
 * that passed its own tests.
 */
package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 选列树的取列策略：决定实体的一个字段是否作为可选列列出。
 */
public interface IColsSelectStrategy {

    boolean isSelectable(IDataEntityProperty property);
}
