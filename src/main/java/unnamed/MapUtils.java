/*
 * Builds insertion-ordered maps from IntPair arrays, sizing each map up front with mapCapacity to
 * avoid rehashing while it fills. Pairs go in by array order, so a later pair with the same first
 * value replaces the earlier value. mapOrEmpty returns the shared EmptyMap when no pairs are
 * given.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapUtils extends MapUtilsBase {
    public static LinkedHashMap linkedMapOf(IntPair... intPairArr) {
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity(intPairArr.length));
        putPairs(linkedHashMap, intPairArr);
        return linkedHashMap;
    }

    /** Initial hash map capacity that holds the given number of entries without rehashing. */
    public static int mapCapacity(int expectedSize) {
        // For example, 2 becomes 3 and 12 becomes (int)(16 + 1) = 17. Negative sizes are returned
        // unchanged, and sizes from 2^30 up become Integer.MAX_VALUE.
        if (expectedSize >= 0) {
            if (expectedSize < 3) {
                expectedSize++;
            } else if (expectedSize < 1073741824) {
                expectedSize = (int) (expectedSize / 0.75f + 1.0f);
            } else {
                expectedSize = Integer.MAX_VALUE;
            }
        }
        return expectedSize;
    }

    public static LinkedHashMap mapOf(IntPair... intPairArr) {
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity(intPairArr.length));
        putPairs(linkedHashMap, intPairArr);
        return linkedHashMap;
    }

    public static Map mapOrEmpty(IntPair... intPairArr) {
        if (intPairArr.length <= 0) {
            return EmptyMap.INSTANCE;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity(intPairArr.length));
        putPairs(linkedHashMap, intPairArr);
        return linkedHashMap;
    }

    public static final void putPairs(HashMap hashMap, IntPair[] intPairArr) {
        for (IntPair intPair : intPairArr) {
            hashMap.put(intPair.first, intPair.second);
        }
    }
}
