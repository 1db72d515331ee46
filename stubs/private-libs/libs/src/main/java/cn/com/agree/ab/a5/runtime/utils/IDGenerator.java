package cn.com.agree.ab.a5.runtime.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Agree platform id generator (cn.com.agree.ab.a5.runtime.utils.IDGenerator),
 * which cannot be had here: ids from a counter.
 */
public class IDGenerator {

    private static final AtomicLong COUNTER = new AtomicLong();

    public static String next() {
        return String.format("A5%012d", COUNTER.incrementAndGet());
    }
}
