/*
 * Wraps the platform MutexHelper with one lock per cost type on cad_costtype, keyed by the
 * operation key. A caller acquires locks with checkAndRequireXMutex, which takes all of them or
 * none. It must later call releaseXMutex with the same key and ids, as CalcTask does for stdcalc.
 * checkXMutex only probes and takes no lock.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;

/**
 * 按成本类型加的计算互斥锁：同一成本类型的同一计算（如 pricing、pricing_res）同时只能有一个在执行。
 */
public class CalcMutexHelper {

    private static final String LOCK_ENTITY = "cad_costtype";

    /**
     * 为各成本类型申请锁；有被占用的则放弃已申请的并返回提示，全部成功时返回空串。
     */
    public static String checkAndRequireXMutex(String operateKey, Set<Long> costTypeIds) {
        List<Long> locked = new ArrayList<>();
        for (Long costTypeId : costTypeIds) {
            // For ids A, B and C with B busy, A is released, C is never tried and the message is
            // returned.
            if (!MutexHelper.require(LOCK_ENTITY, costTypeId, operateKey, true, new StringBuilder())) {
                for (Long id : locked) {
                    MutexHelper.release(LOCK_ENTITY, operateKey, id);
                }
                return ResManager.loadKDString("当前成本类型正在执行该计算，请稍后再试。", "CalcMutexHelper_0", "macc-cad-algox");
            }
            locked.add(costTypeId);
        }
        return "";
    }

    /** 释放各成本类型的锁。 */
    public static void releaseXMutex(String operateKey, Set<Long> costTypeIds) {
        for (Long costTypeId : costTypeIds) {
            MutexHelper.release(LOCK_ENTITY, operateKey, costTypeId);
        }
    }

    /**
     * 只检查不加锁：有成本类型的该计算正在执行时返回提示，否则返回空串。
     */
    public static String checkXMutex(String operateKey, Set<Long> costTypeIds) {
        for (Long costTypeId : costTypeIds) {
            // Stops at the first cost type that cannot be entered. The message does not say which
            // one it was.
            if (!MutexHelper.enableReentrant(LOCK_ENTITY, costTypeId, operateKey)) {
                return ResManager.loadKDString("当前成本类型正在执行该计算，请稍后再试。", "CalcMutexHelper_0", "macc-cad-algox");
            }
        }
        return "";
    }
}
