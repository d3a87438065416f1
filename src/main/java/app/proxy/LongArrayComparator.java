package app.proxy;

import java.util.Comparator;

/** 按 long[] 的首个元素升序比较。 */
public final class LongArrayComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        long[] rangeA = (long[]) a, rangeB = (long[]) b;
        return Long.compare(rangeA[0], rangeB[0]);
    }
}
