/*
 * Closes any number of data sets in one call, skipping null entries so callers can pass data sets
 * that were never opened.
 */
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

/**
 * 数据集
 */
public class DataSetUtils {

    /**
     * 关闭数据集，跳过 null。
     */
    public static void colse(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
