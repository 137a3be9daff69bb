/*
 * Lets only one caller start work for a string key while other callers wait for it to finish. It
 * keeps a translation state and a completion latch per key: tryStart registers both, setState with
 * DONE or FAILED releases the waiters, awaitCompletion blocks on the latch, and clear removes both
 * and releases anyone still waiting. A key that was never started reads as INIT.
 */
package com.lorrorix.visualization.manager;

import com.lorrorix.visualization.enums.TranslateState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 单例飞行管理器，防止并发转译任务。
 *
 */
@Component
public class SingleFlightManager {

    private final ConcurrentHashMap<String, TranslateState> stateMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CountDownLatch> latchMap = new ConcurrentHashMap<>();

    public TranslateState getState(String key) {
        // An unknown key reports INIT without creating an entry.
        return stateMap.getOrDefault(key, TranslateState.INIT);
    }

    /**
     * A key stays in stateMap after DONE or FAILED, so tryStart keeps returning false for it until
     * clear(key) is called.
     */
    public boolean tryStart(String key) {
        // 状态与闭锁在同一原子操作中登记：并发的 tryStart 返回 false 时闭锁已经存在
        boolean[] started = new boolean[1];
        // computeIfAbsent runs the function at most once for an absent key, so exactly one
        // concurrent caller sees started true. The one-element array lets the lambda report back
        // to the caller.
        stateMap.computeIfAbsent(key, k -> {
            latchMap.put(k, new CountDownLatch(1));
            started[0] = true;
            return TranslateState.PARSING;
        });
        return started[0];
    }

    public void setState(String key, TranslateState state) {
        stateMap.put(key, state);
        // Other states only update the map. The latch count is 1, so repeated DONE or FAILED calls
        // are harmless.
        if (state == TranslateState.DONE || state == TranslateState.FAILED) {
            CountDownLatch latch = latchMap.get(key);
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    public boolean awaitCompletion(String key, long timeout, TimeUnit unit) throws InterruptedException {
        CountDownLatch latch = latchMap.get(key);
        // No latch means the key was never started or has already been cleared, so there is
        // nothing to wait for.
        if (latch == null) {
            return true;
        }
        // Returns false if the timeout passes before the latch is released.
        return latch.await(timeout, unit);
    }

    public void clear(String key) {
        stateMap.remove(key);
        // Waiters are released on removal so none stay blocked. Once cleared, the key can be
        // started again by tryStart.
        CountDownLatch latch = latchMap.remove(key);
        if (latch != null) {
            latch.countDown();
        }
    }
}
