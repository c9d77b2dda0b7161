/*
 * Keeps in-JVM locks in a static map from lock key to user id. putIfAbsent makes acquiring a lock
 * atomic, and release removes the key whoever holds it.
 */
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * 按成本账簿加的互斥锁：锁标识为 成本账簿 id + 操作键。锁归申请的用户，同一用户可再次申请（如引入后接着分配），
 * 其他用户须等释放。
 */
public class SimpleMutexHelper {

    /** 锁标识 -> 持有的用户 */
    private static final Map<String, Long> HOLDERS = new ConcurrentHashMap<>();

    /**
     * 申请锁；被其他用户占用时返回提示，成功时返回 null。
     */
    public static String mfgCheckAndRequireXMutex(String operateKey, Long costAccountId) {
        long userId = RequestContext.get().getCurrUserId();
        // The key is the id's string followed by the operation key: 123 and "import" give
        // "123import". A repeat call by the holder returns null and leaves the map unchanged.
        Long holder = HOLDERS.putIfAbsent(costAccountId + operateKey, userId);
        if (holder == null || holder == userId) {
            return null;
        }
        return ResManager.loadKDString("当前成本账簿正在执行该操作，请稍后再试。", "SimpleMutexHelper_0",
                "macc-cad-common");
    }

    /** 计划成本按计划方案加锁（锁标识为 计划方案 id + 操作键）；被其他用户占用时返回提示。 */
    public static String planmfgCheckAndRequireXMutex(String operateKey, Long planSchemeId) {
        // Plan scheme ids share one key space with cost account ids, so equal ids with the same
        // operateKey map to one lock.
        return mfgCheckAndRequireXMutex(operateKey, planSchemeId);
    }

    /** 释放锁，lockId 为 成本账簿 id + 操作键。 */
    public static void releaseXMutex(String operateKey, String lockId) {
        // Only lockId is used. It must be built exactly as in acquire, with the id followed by the
        // operation key.
        HOLDERS.remove(lockId);
    }
}
