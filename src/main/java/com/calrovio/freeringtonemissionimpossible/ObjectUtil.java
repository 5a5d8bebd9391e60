package com.calrovio.freeringtonemissionimpossible;

final class ObjectUtil {
    private ObjectUtil() {
    }

    /** Null-safe equality: two nulls are equal, a null and a non-null are not. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
