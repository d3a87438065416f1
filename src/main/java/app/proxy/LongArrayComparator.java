/*
 * Orders long arrays ascending by their first element only; later elements never affect the order.
 */
package app.proxy;

import java.util.Comparator;

/** 按 long[] 的首个元素升序比较。 */
public final class LongArrayComparator implements Comparator<long[]> {
    @Override
    public final int compare(long[] rangeA, long[] rangeB) {
        return Long.compare(rangeA[0], rangeB[0]);
    }
}
