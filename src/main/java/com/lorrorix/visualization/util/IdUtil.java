/*
 * Generates numeric ids as the current millisecond times 1000 plus a per-millisecond counter, with
 * the shared static state guarded by the synchronized nextId; nextIds draws a batch from it.
 */
package com.lorrorix.visualization.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class IdUtil {

    private static final AtomicLong ID_OFFSET = new AtomicLong(1);

    private static long TIME = 1;

    public static synchronized long nextId() {
        long time = System.currentTimeMillis();
        if (TIME < time) {
            TIME = time;
            ID_OFFSET.set(1);
        } else if (ID_OFFSET.get() > 999) {
            // 同一毫秒内序号用完，借用下一毫秒，避免与之后生成的 ID 重复
            TIME++;
            ID_OFFSET.set(1);
        }
        // The counter runs from 1 to 999 per millisecond: at time T the ids are T*1000+1 up to
        // T*1000+999, and a further call in that millisecond yields (T+1)*1000+1.
        return TIME * 1000 + ID_OFFSET.getAndIncrement();
    }

    public static List<Long> nextIds(int size) {
        List<Long> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            long id = nextId();
            if (result.contains(id)) {
                id = nextId();
            }
            result.add(id);
        }
        return result;
    }
}
