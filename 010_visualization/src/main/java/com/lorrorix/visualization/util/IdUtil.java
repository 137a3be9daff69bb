package com.lorrorix.visualization.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class IdUtil {

    private static final AtomicLong ID_OFF_SET = new AtomicLong(1);

    private static long TIME = 1;

    public static synchronized long nextId() {
        long time = System.currentTimeMillis();
        if (TIME < time) {
            TIME = time;
            ID_OFF_SET.set(1);
        }
        return time * 1000 + ID_OFF_SET.getAndIncrement();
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
